/*
 * Runs one play session on a 208 × 208 screen. It loads its images one step per frame, then runs a
 * per-frame state machine in updateFrame, reacts to keys in handleKey and draws the board and the
 * side HUD in paint. The states are 1 and 8 for loading (8 when restored from a save), 2 for the
 * tutorial check, 3 for the countdown, 4 and 5 for the level start, 6 for play and 7 for the timed
 * game's end. Mode 0 is played against a clock and a block quota and fills three match bars. Mode
 * 1 spends shots and bombs and pays out awards in steps. The *Drawn flags record which HUD parts
 * are already on screen, so any code that changes a shown value clears the matching flag. save and
 * load must read and write the fields in the same order.
 */
package com.ea.blockd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BlockBoardScreen {
   /**
    * Bit flags that recordBest ORs together to report which personal bests were beaten, e.g. a new
    * score and a new level give 3.
    */
   public static byte FLAG_SCORE = 1;
   public static byte FLAG_LEVEL = 2;
   public static byte FLAG_STREAK = 4;
   /**
    * Static, so it is shared by every instance. It is the wait in ms between drop checks while
    * awaitingDrop is set, and armDrop sets it to 100.
    */
   static long dropDelay = 100L;
   GameCanvas canvas;
   BlockGrid grid;
   /**
    * 0 selects the timed game with a block quota and match bars, 1 the shot-based game with bombs
    * and awards. Most update and HUD branches test this value.
    */
   byte mode = 0;
   /**
    * Current step of the updateFrame state machine: 1 and 8 load, 2 checks the tutorial, 3 counts
    * down, 4 and 5 start the level, 6 plays, 7 shows the end of a timed game.
    */
   byte state = 0;
   String statusText;
   Image topBar = null;
   Image hudImage = null;
   /**
    * Set while loading when the ghud image is shorter than 104 px. paintHud then tiles it three
    * times instead of drawing it once.
    */
   boolean compactHud;
   Image blockImage = null;
   Image pointsBar = null;
   Image wildBar = null;
   Image wildHud = null;
   Image boxBar = null;
   Image timerBar = null;
   SpriteSheet hudIcons = null;
   SpriteSheet barSprites = null;
   SpriteSheet cursorSprite = null;
   SpriteSheet heartSprite = null;
   public SpriteSheet pieceSprites = null;
   public SpriteSheet specialSprites = null;
   public SpriteSheet explosionSprite = null;
   public SpriteSheet markerSprite = null;
   /**
    * Six 11 × 11 tiles cut from the first row of the pieces sheet during loading stage 5.
    */
   Image[] pieceImages = new Image[6];
   /**
    * Mode 0 clock in ms, counted down by updateFrame. It goes back to 120000 whenever the block
    * quota is met.
    */
   int timeLeft = 120000;
   /**
    * Mode 0 blocks still to clear. Clear points and perfect-clear bonuses count it down, and at 0
    * or below it refills to the raised quota.
    */
   int blocksLeft = 5000;
   /**
    * Grows by 1000 each time blocksLeft runs out. A perfect clear pays 20 % of it.
    */
   int blockQuota = 5000;
   public int level = 0;
   public int bonusCount = 0;
   public int bonusValue = 0;
   public int score = 0;
   /**
    * Mode 1 bombs. checkBonusThreshold adds one per 10000 points while fewer than 9 are held, and
    * paintHud draws them in a 3 × 3 grid.
    */
   public int bombs = 0;
   /**
    * Mode 1 budget of shots. useBonus and finishTurn charge it for leftover pieces, the hearts
    * icon reflects it, and at 0 the game ends once the spending phase finishes.
    */
   public int shotsLeft = 0;
   /**
    * Score that earns the next bomb. It moves up 10000 each time it is reached.
    */
   public int nextBonusScore = 0;
   /**
    * Flags returned by the last recordBest call.
    */
   byte pendingResult = 0;
   /**
    * Pixel widths of the three match bars, set as progress / 42, so at most 19 px for a progress
    * below 800.
    */
   int widthA = 0;
   int widthB = 0;
   int widthC = 0;
   /**
    * Completed 800-point bars per colour, capped at 5 by addMatches and passed to grid.startDrop
    * when a level ends.
    */
   int matchA = 0;
   int matchB = 0;
   int matchC = 0;
   /**
    * Points inside the current bar, kept below 800 by addMatches.
    */
   int progressA = 0;
   int progressB = 0;
   int progressC = 0;
   long lastBonusLevel = 0L;
   long bonusBlinkUntil = 0L;
   /**
    * -1 means the countdown has not started. Steps 0 to 2 show the three countdown strings, and 3
    * ends it.
    */
   byte countdownStep = -1;
   long countdownStart;
   String countdownText;
   /**
    * Set when an award is running. In mode 0 it only shows a message for 3 s; in mode 1 it drives
    * the stepwise payout of pendingBonus.
    */
   boolean bonusActive = false;
   boolean bonusBlink = true;
   long bonusStart = 0L;
   long bonusTick = 0L;
   String bonusText;
   boolean overlayShown = true;
   boolean blinkOn = true;
   long overStart = 0L;
   long blinkTick = 0L;
   /**
    * Game clock in ms. Only updateFrame advances it, by at most 500 ms per frame, and every timer
    * field in this class is compared against it.
    */
   long elapsed;
   long lastFrameTime = System.currentTimeMillis();
   public boolean hintPending = false;
   /**
    * Set by armDrop and cleared by confirmDrop. While it is set, the cursor and clear keys are
    * ignored.
    */
   public boolean awaitingDrop;
   /**
    * elapsed value at the last drop check. The next check waits until dropDelay ms have passed
    * since it.
    */
   long dropTimer;
   /**
    * Left edge of the 120-px wide grid, centred between the screen edge and the HUD.
    */
   int boardX;
   int boardY;
   int boardHeight;
   int boardWidth;
   long lastTimeTick = 0L;
   boolean redrawNeeded = false;
   long lastCursorTick = 0L;
   int cursorDelay = 500;
   int flashDelay = 0;
   boolean newBest = false;
   boolean flashOn = false;
   boolean showMessage = false;
   boolean boardVisible = false;
   long messageStart = 0L;
   long flashStart = 0L;
   String message;
   /**
    * Mode 1 award still to be paid into the score, 1000 × (level + 1) when a level is cleared with
    * no pieces left.
    */
   int pendingBonus = 1000;
   /**
    * Mode 1 phase in which leftover pieces are spent against shots, one useBonus call every 800
    * ms.
    */
   boolean spendPending = false;
   long spendStart = 0L;
   boolean spent = false;
   /**
    * When true, useBonus spends one leftover at a time. A key press during spending, once combo is
    * above 0, sets it false so the rest is cleared in one go.
    */
   boolean keepSpending = true;
   /**
    * Set false by any key during a mode 1 payout, which makes updateFrame pay the remaining award
    * at once.
    */
   boolean keepBonus = true;
   boolean resumeFlag = false;
   boolean timeShown;
   boolean fastMode;
   long lastTimeBlink = 0L;
   /**
    * Live Widget objects, drawn over the board and removed by pruneWidgets once they report not
    * alive.
    */
   Vector widgets = new Vector();
   /**
    * When false, the mode 0 clock, the drop checks and the movement keys are held. A triggered
    * widget sets it back to true.
    */
   boolean timerRunning = true;
   boolean helpPending;
   boolean paused;
   /**
    * Set by paintMenu on the last help page. The soft key only closes the pause screen while it is
    * true.
    */
   boolean helpDone;
   /**
    * Static help page per mode, so the help position survives between sessions in one run.
    */
   static int menuStepA = 0;
   static int menuStepB = 0;
   /**
    * Help step that paintMenu marks as next. handleKey copies it into menuStepA or menuStepB after
    * the last text page.
    */
   int menuNext;
   /**
    * Text page shown within the current help step. paintMessage sets menuCount to the number of
    * wrapped pages.
    */
   int menuIndex;
   int menuCount = 1;
   static boolean helpShownB = false;
   static boolean helpShownA = false;
   /**
    * Static and saved with the game. These stay true until the tutorial check in state 2 has run
    * for the mode.
    */
   public static boolean tutorialA = true;
   public static boolean tutorialB = true;
   /**
    * Loading step from 0 to 11. paintHud also uses it to size the loading bar.
    */
   byte stage;
   long animTick;
   /**
    * Mode 1: true when the grid still held pieces when the round ran out of moves. This picks
    * between an award or spending phase and going straight to the next level.
    */
   boolean canRetry = true;
   boolean firstBonus;
   /**
    * Dirty flags for the HUD, bars and background. false means the part is drawn on the next
    * paint, after which the flag is set again.
    */
   boolean hudDrawn;
   boolean bottomBarDrawn;
   boolean levelLabelDrawn;
   boolean pointsDrawn;
   boolean bonusPanelDrawn;
   boolean blocksDrawn;
   boolean heartsDrawn;
   boolean gaugeDrawn;
   boolean backgroundDrawn;
   /**
    * Static counter shown in the spending message. It is reset to 1 when a spending phase ends or
    * a session is reset.
    */
   static int spinCount = 1;
   /**
    * Leftovers taken one at a time in mode 1. Once it is above 0, a key press switches spending to
    * bulk.
    */
   int combo = 0;

   public BlockBoardScreen(GameCanvas canvas) {
      this.canvas = canvas;
      // The grid keeps a reference back to this screen.
      this.grid = new BlockGrid(this);
   }

   public final byte getMode() {
      return this.mode;
   }

   /**
    * Restores session defaults, including the mode 1 starting stock of 3 bombs, 30 shots and a
    * first bomb at 10000 points. It leaves mode, state, elapsed and the loaded images untouched.
    * It empties the widget list and clears the bars, so any widget still animating is dropped.
    */
   final void reset() {
      this.bonusActive = false;
      this.awaitingDrop = false;
      this.timeLeft = 120000;
      this.blocksLeft = 5000;
      this.blockQuota = 5000;
      this.level = 0;
      this.bonusCount = 0;
      this.bonusValue = 0;
      this.score = 0;
      this.redrawNeeded = false;
      this.newBest = false;
      this.flashOn = false;
      this.showMessage = false;
      this.messageStart = 0L;
      this.flashStart = 0L;
      this.lastTimeTick = 0L;
      this.widthA = 0;
      this.widthB = 0;
      this.widthC = 0;
      this.matchA = 0;
      this.matchB = 0;
      this.matchC = 0;
      this.progressA = 0;
      this.progressB = 0;
      this.progressC = 0;
      this.countdownStep = -1;
      this.boardVisible = false;
      this.bombs = 3;
      this.shotsLeft = 30;
      this.nextBonusScore = 10000;
      this.spendPending = false;
      this.spent = false;
      this.keepSpending = true;
      this.keepBonus = true;
      this.resumeFlag = false;
      spinCount = 1;
      this.combo = 0;
      this.paused = false;
      this.helpDone = true;
      this.menuNext = 0;
      this.menuIndex = 0;
      this.menuCount = 1;
      this.helpPending = false;
      this.canRetry = true;
      this.firstBonus = true;
      this.timeShown = true;
      this.clearBars();
      this.widgets.removeAllElements();
      this.timerRunning = true;
      this.hudDrawn = false;
      this.bottomBarDrawn = false;
      this.levelLabelDrawn = false;
      this.pointsDrawn = false;
      this.bonusPanelDrawn = false;
      this.blocksDrawn = false;
      this.heartsDrawn = false;
      this.gaugeDrawn = false;
      this.backgroundDrawn = false;
      this.fastMode = false;
      this.hintPending = false;
      this.lastBonusLevel = 0L;
      this.bonusBlinkUntil = 0L;
   }

   /**
    * Clears the grid before the counters and sets stage to 0, so loading runs again. Images loaded
    * by an earlier session are kept, because each loading step only loads what is still null.
    */
   public final void start(byte mode, boolean restored) {
      this.grid.clear();
      this.reset();
      this.mode = mode;
      if (restored) {
         // A restored game goes through the same loading steps, but stage 11 sends it straight to
         // play instead of the tutorial and countdown.
         this.state = 8;
      } else {
         this.state = 1;
      }

      this.stage = 0;
      this.canvas.setStatus(null, GameCanvas.strings[61]);
      this.hudDrawn = false;
      this.bottomBarDrawn = false;
      this.levelLabelDrawn = false;
      this.pointsDrawn = false;
      this.bonusPanelDrawn = false;
      this.blocksDrawn = false;
      this.heartsDrawn = false;
      this.gaugeDrawn = false;
      this.backgroundDrawn = false;
      this.lastBonusLevel = 0L;
      this.bonusBlinkUntil = 0L;
   }

   /**
    * Moves every timer base to the current elapsed time, so the gap since the last update does not
    * count as play time or trigger animations at once. It also picks the soft-key labels for the
    * paused or running state and forces a full redraw.
    */
   public final void resume() {
      long now = this.elapsed;
      this.lastTimeTick = now;
      this.lastCursorTick = now;
      this.animTick = now;
      this.spendStart = now;
      this.lastTimeBlink = now;
      if (this.paused) {
         this.canvas.setStatus(GameCanvas.strings[62], GameCanvas.strings[63]);
      } else {
         this.canvas.setStatus(null, GameCanvas.strings[61]);
      }

      this.hudDrawn = false;
      this.bottomBarDrawn = false;
      this.levelLabelDrawn = false;
      this.pointsDrawn = false;
      this.bonusPanelDrawn = false;
      this.blocksDrawn = false;
      this.heartsDrawn = false;
      this.gaugeDrawn = false;
      this.backgroundDrawn = false;
      this.lastBonusLevel = 0L;
      this.bonusBlinkUntil = 0L;
   }

   /**
    * In mode 1 with no shots left, the result is recorded at once. Otherwise canRetry records
    * whether the grid has pieces left before the drop is armed.
    */
   public final void startRound() {
      long now = this.elapsed;
      this.lastTimeTick = now;
      this.lastCursorTick = now;
      this.animTick = now;
      this.spendStart = now;
      this.lastTimeBlink = now;
      if (this.paused) {
         this.canvas.setStatus(GameCanvas.strings[62], GameCanvas.strings[63]);
      } else {
         this.canvas.setStatus(null, GameCanvas.strings[61]);
      }

      // Mode 0 only arms a drop when grid.hasMove() reports false. Otherwise play continues on the
      // restored grid.
      if (this.mode == 0) {
         if (!this.grid.hasMove()) {
            this.armDrop();
         }
      } else if (this.mode == 1) {
         if (this.shotsLeft <= 0) {
            // Progress is saved before the result flags are recorded.
            this.canvas.saveProgress();
            this.pendingResult = this.recordBest();
         } else if (!this.grid.hasMove()) {
            if (this.grid.piecesLeft > 0) {
               this.canRetry = true;
            } else {
               this.canRetry = false;
            }

            this.armDrop();
         }
      }

      // Everything is marked dirty so the whole screen is repainted after the round starts.
      this.hudDrawn = false;
      this.bottomBarDrawn = false;
      this.levelLabelDrawn = false;
      this.pointsDrawn = false;
      this.bonusPanelDrawn = false;
      this.blocksDrawn = false;
      this.heartsDrawn = false;
      this.gaugeDrawn = false;
      this.backgroundDrawn = false;
   }

   public final void updateFrame() {
      // Uses wall-clock time only for the frame delta.
      long now = System.currentTimeMillis();
      int delta = (int)(now - this.lastFrameTime);
      // A long stall, for example 3 s in the background, advances the game clock by only 500 ms,
      // so the timer cannot drop sharply in one frame.
      if (delta > 500) {
         delta = 500;
      }

      this.elapsed += delta;
      this.lastFrameTime = now;
      long time = this.elapsed;
      switch(this.state) {
      case 1:
      case 8:
         // Resources are loaded one step per frame.
         switch(this.stage) {
         case 0:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 0%").toString();
            if (this.topBar == null) {
               this.topBar = ResourceLoader.loadImage("gtopbar");
            }

            if (this.blockImage == null) {
               this.blockImage = ResourceLoader.loadImage("block-w");
            }

            ++this.stage;
            break;
         case 1:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 10%").toString();
            ++this.stage;
            break;
         case 2:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 20%").toString();
            if (this.hudIcons == null) {
               this.hudIcons = new SpriteSheet("ghudicons", 1, 3);
            }

            ++this.stage;
            break;
         case 3:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 30%").toString();
            if (this.cursorSprite == null) {
               this.cursorSprite = new SpriteSheet("cursor-w", 6, 1);
            }

            ++this.stage;
            break;
         case 4:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 40%").toString();
            if (this.heartSprite == null) {
               this.heartSprite = new SpriteSheet("heart-w", 4, 1);
            }

            if (this.hudImage == null) {
               this.hudImage = ResourceLoader.loadImage("ghud");
               // A HUD image under 104 px high is tiled in paintHud instead of drawn once.
               if (this.hudImage.getHeight() < 104) {
                  this.compactHud = true;
               }
            }

            ++this.stage;
            break;
         case 5:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 50%").toString();
            if (this.pieceSprites == null) {
               this.pieceSprites = new SpriteSheet("pieces", 7, 4);
               // Each pass draws the sheet 11 px further left into an 11 × 11 image, so the
               // visible part moves to the next tile: offsets 0, -11, -22 and so on.
               int offsetX = 0;

               // Cuts six 11 × 11 tiles from the first sprite row by shifting the draw offset 11
               // px left each time.
               for(int index = 0; index < 6; ++index) {
                  this.pieceImages[index] = Image.createImage(11, 11);
                  Graphics pieceGraphics = this.pieceImages[index].getGraphics();
                  pieceGraphics.setColor(0);
                  pieceGraphics.fillRect(0, 0, 11, 11);
                  pieceGraphics.drawImage(this.pieceSprites.image, offsetX, 0, Graphics.TOP | Graphics.LEFT);
                  offsetX -= 11;
               }
            }

            ++this.stage;
            break;
         case 6:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 60%").toString();
            if (this.specialSprites == null) {
               this.specialSprites = new SpriteSheet("special", 10, 7);
            }

            if (this.explosionSprite == null) {
               this.explosionSprite = new SpriteSheet("explosion", 4, 1);
            }

            ++this.stage;
            break;
         case 7:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 70%").toString();
            if (this.timerBar == null) {
               this.timerBar = ResourceLoader.loadImage("h_bar_heart");
            }

            if (this.markerSprite == null) {
               this.markerSprite = new SpriteSheet("marker", 6, 3);
            }

            ++this.stage;
            break;
         case 8:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 80%").toString();
            if (this.wildBar == null) {
               this.wildBar = ResourceLoader.loadImage("h_bar_wild");
            }

            if (this.wildHud == null) {
               this.wildHud = ResourceLoader.loadImage("hud_wild_bar");
            }

            ++this.stage;
            break;
         case 9:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 90%").toString();
            if (this.barSprites == null) {
               this.barSprites = new SpriteSheet("gprbars", 1, 3);
            }

            if (this.pointsBar == null) {
               this.pointsBar = ResourceLoader.loadImage("h_bar_points");
            }

            ++this.stage;
            break;
         case 10:
            this.statusText = (new StringBuffer()).append(GameCanvas.strings[50]).append(" 100%").toString();
            if (this.boxBar == null) {
               this.boxBar = ResourceLoader.loadImage("h_bar_box");
            }

            ++this.stage;
            break;
         case 11:
            // Places the board under the top bar and above the bottom bar, left of the HUD. For
            // example, with a 44-px HUD, boardX = (208 − 44 − 120) / 2 = 22.
            this.boardY = this.topBar.getHeight();
            this.boardHeight = 208 - this.topBar.getHeight() - this.canvas.bottomBar.getHeight();
            this.boardWidth = 208 - this.hudImage.getWidth();
            this.boardX = (208 - this.hudImage.getWidth() - 120) / 2;
            this.grid.build();
            BlockGrid.originX = 0;
            BlockGrid.areaHeight = this.boardHeight;
            BlockGrid.z = BlockGrid.originX;
            // Lowest row position for the cursor and shadow: the area height minus 14 px, e.g. 166
            // for a 180-px area.
            BlockGrid.limitY = BlockGrid.areaHeight - 1 - 12 - 1;
            // A restored session skips the tutorial and countdown. In mode 0 its match bars are
            // refilled from the counts the grid reports.
            if (this.state == 8) {
               this.state = 6;
               this.grid.rebuild();
               if (this.mode == 0) {
                  this.addMatches(this.grid.matchesA(), this.grid.matchesB(), this.grid.matchesC());
               }

               this.redrawNeeded = true;
               this.startRound();
               this.boardVisible = true;
            } else {
               this.state = 2;
            }

            // Runs for both branches once all resources are in place.
            this.canvas.finishLoading();
            break;
         default:
            break;
         }

         return;
      case 2:
         // The tutorial flags are static, so this check runs once per process per mode. On a first
         // run, helpPending makes confirmDrop pause at the first drop and show the help pages. Mode
         // 1 skips the countdown.
         if (this.mode == 0) {
            if (tutorialA) {
               if (this.canvas.firstRun) {
                  menuStepA = 0;
                  this.helpPending = true;
               }

               tutorialA = false;
            }
         } else if (this.mode == 1 && tutorialB) {
            if (this.canvas.firstRun) {
               menuStepB = 0;
               this.helpPending = true;
            }

            tutorialB = false;
         }

         // Only the timed mode counts down; mode 1 goes straight to the level start.
         this.state = this.mode == 0 ? (byte)3 : (byte)4;
         return;
      case 3:
         // Step 0 starts at once. Each later step comes more than 1000 ms after the previous one,
         // so the countdown lasts a little over 3 s before state 4.
         if (this.countdownStep < 3) {
            if (this.countdownStep < 0) {
               this.countdownStep = 0;
               this.countdownStart = this.elapsed;
               this.countdownText = GameCanvas.strings[47];
               this.canvas.playSound(12);
            } else if (this.elapsed - this.countdownStart > 1000L) {
               ++this.countdownStep;
               this.countdownStart = this.elapsed;
               if (this.countdownStep == 1) {
                  this.countdownText = GameCanvas.strings[48];
                  this.canvas.playSound(12);
               }

               if (this.countdownStep == 2) {
                  this.countdownText = GameCanvas.strings[49];
                  this.canvas.playSound(13);
               }
            }
         } else {
            this.countdownStep = -1;
            this.state = 4;
            this.countdownText = null;
         }

         // The board background is blanked every frame so the old countdown text does not stay
         // behind the new one.
         this.backgroundDrawn = false;
         return;
      case 4:
         // Starts the first level, level 0, for both modes.
         this.grid.startLevel(0);
         this.grid.rebuild();
         this.canvas.playSound(7);
         this.state = 5;
         this.backgroundDrawn = false;
         return;
      case 5:
         // Moves all timers to now, so time spent loading and counting down is not taken off the
         // clock.
         this.lastTimeTick = time;
         this.lastCursorTick = time;
         this.animTick = time;
         this.lastTimeBlink = time;
         this.cursorSprite.setRange(0, 2);
         this.cursorSprite.setFrame(0, 0);
         dropDelay = 20L;
         this.armDrop();
         this.state = 6;
         this.backgroundDrawn = false;
         return;
      case 6:
         // While paused nothing below runs. elapsed still advances, so unpause rebases the timers
         // through resume.
         if (this.paused) {
            return;
         }

         // The cursor blinks faster as time runs out: above 60 s frames 0–2 every 500 ms, from 60
         // s frames 2–4 every 350 ms, and from 30 s frames 4–6 every 250 ms.
         if (this.mode == 1) {
            this.cursorDelay = 350;
            this.cursorSprite.setRange(0, 2);
            if (time - this.lastCursorTick >= this.cursorDelay) {
               this.lastCursorTick = time;
               this.cursorSprite.nextFrame();
            }
         } else if (this.mode == 0) {
            if (this.timeLeft <= 30000) {
               this.cursorDelay = 250;
               this.cursorSprite.setRange(4, 6);
            } else if (this.timeLeft <= 60000) {
               this.cursorDelay = 350;
               this.cursorSprite.setRange(2, 4);
            } else {
               this.cursorDelay = 500;
               this.cursorSprite.setRange(0, 2);
            }

            if (time - this.lastCursorTick >= this.cursorDelay) {
               this.lastCursorTick = time;
               this.cursorSprite.nextFrame();
            }

            // Below 30 s timeShown toggles every 500 ms, and below 10 s every 250 ms; it decides
            // whether the time is drawn. Above 30 s it stays true.
            if (this.timeLeft <= 10000) {
               this.flashDelay = 250;
               this.fastMode = true;
            } else if (this.timeLeft <= 30000) {
               this.flashDelay = 500;
               this.fastMode = true;
            } else {
               this.timeShown = true;
               this.fastMode = false;
            }

            if (this.fastMode && time - this.lastTimeBlink >= this.flashDelay) {
               this.lastTimeBlink = time;
               this.timeShown = !this.timeShown;
            }

            // Whole seconds left, rounded down, e.g. 59999 ms gives 59. lastBonusLevel makes the
            // warning sound play once for each of 60, 30, 15 and 10.
            long seconds = this.timeLeft / 1000;
            if ((seconds == 60L || seconds == 30L || seconds == 15L || seconds == 10L) && seconds != this.lastBonusLevel) {
               this.lastBonusLevel = seconds;
               this.canvas.playSound(1);
            }

            // In the last 5 s a tick sound plays whenever the time is visible and no sound is
            // already playing.
            if (seconds <= 5L && this.timeShown && !this.canvas.audio.isPlaying()) {
               this.canvas.playSound(2);
            }
         }

         if (this.bonusActive) {
            // In mode 0 the award text blinks every 500 ms and is removed after 3 s. The points
            // were already added when the clear happened.
            if (this.mode == 0) {
               if (time - this.bonusStart >= 3000L) {
                  this.bonusActive = false;
               }

               if (time - this.bonusTick >= 500L) {
                  this.bonusBlink = !this.bonusBlink;
                  this.bonusTick = time;
               }
            } else if (this.pendingBonus > 0) {
               if (time - this.bonusTick >= 500L) {
                  int step = 50 * (this.level + 1);
                  if (this.firstBonus) {
                     this.canvas.playSound(11);
                     this.firstBonus = false;
                  }

                  if (this.pendingBonus >= step) {
                     this.pendingBonus -= step;
                     this.score += step;
                  } else {
                     this.score += this.pendingBonus;
                     this.pendingBonus = 0;
                  }

                  // The text shows what is still to be paid after this step.
                  this.bonusText = (new StringBuffer()).append("+").append(this.pendingBonus).append(" ").append(GameCanvas.strings[51]).toString();
                  this.bonusTick = time;
               }

               // keepBonus is set false by a key press, which pays the rest at once. The next
               // frame then takes the branch that starts the next level.
               if (!this.keepBonus) {
                  this.score += this.pendingBonus;
                  this.pendingBonus = 0;
               }

               // Each payout step can cross a 10000-point line and earn a bomb, which restarts the
               // message timers.
               if (this.checkBonusThreshold()) {
                  this.messageStart = time;
                  this.flashStart = time;
                  this.canvas.playSound(4);
               }
            } else {
               // The award is fully paid, so the next level starts and a new drop is armed.
               this.firstBonus = true;
               this.bonusActive = false;
               this.bonusBlink = false;
               this.keepBonus = true;
               this.levelLabelDrawn = false;
               dropDelay = 20L;
               this.grid.startLevel(++this.level);
               this.canvas.playSound(7);
               this.armDrop();
               this.canvas.setInputEnabled(false);
            }
         }

         // A message stays for 3 s. A new best also toggles flashOn every 500 ms, switching
         // between the message and the best-score text.
         if (this.showMessage) {
            if (time - this.messageStart >= 3000L) {
               this.showMessage = false;
               this.newBest = false;
               this.message = null;
            } else if (this.newBest && time - this.flashStart >= 500L) {
               this.flashOn = !this.flashOn;
               this.flashStart = time;
            }
         }

         // The grid animates every 250 ms. In mode 0 a pending hint is cleared on the first tick
         // where the grid no longer reports settled.
         if (time - this.animTick >= 250L) {
            this.animTick = time;
            this.grid.tick();
            if (this.mode == 0 && this.hintPending && !this.grid.isSettled()) {
               this.dropTimer = dropDelay;
               this.hintPending = false;
            }
         }

         // While a hint is pending, the clock, the drop check and widget cleanup below are
         // skipped.
         if (this.hintPending) {
            return;
         }

         if (this.mode == 0) {
            // lastTimeTick is updated even while the timer is held, so a hold is never charged to
            // the clock later.
            if (this.timerRunning) {
               this.timeLeft = (int)(this.timeLeft - (time - this.lastTimeTick));
            }

            this.lastTimeTick = time;
            // Time is up: the board is hidden, the remaining pieces are cleared and state 7 shows
            // the time-up text and any widgets still running.
            if (this.timeLeft <= 0) {
               this.boardVisible = false;
               this.timeLeft = 0;
               this.timeShown = true;
               this.fastMode = false;
               this.canvas.setStatus(null, null);
               this.bottomBarDrawn = false;
               this.state = 7;
               this.newBest = false;
               this.flashOn = false;
               this.showMessage = false;
               this.overStart = time;
               this.blinkTick = time;
               this.overlayShown = true;
               this.grid.clearRemaining(true);
               this.canvas.playSound(14);
            }
         }

         int widgetCount = this.widgets.size();

         // Any triggered widget restarts the timer and the drop wait.
         for(int index = 0; index < widgetCount; ++index) {
            if (((Widget)this.widgets.elementAt(index)).isTriggered()) {
               this.timerRunning = true;
               this.dropTimer = dropDelay;
            }
         }

         // While pieces are still exploding, awaitingDrop stays set and the check repeats every
         // dropDelay ms, with dropTimer moved to now.
         if (this.awaitingDrop && this.timerRunning && time - this.dropTimer >= dropDelay) {
            this.dropTimer = time;
            if (!this.grid.isExploding()) {
               this.confirmDrop();
               // In mode 0 a board with no moves left while time remains moves to the next level.
               // The completed bar counts are passed to startDrop, and then updateBars empties
               // them.
               if (this.mode == 0) {
                  if (!this.grid.hasMove() && this.timeLeft > 0) {
                     ++this.level;
                     this.levelLabelDrawn = false;
                     dropDelay = 20L;
                     this.grid.startDrop(this.matchB, this.matchA, this.matchC);
                     this.canvas.playSound(5);
                     this.updateBars();
                     this.armDrop();
                     this.canvas.setInputEnabled(false);
                  }
               } else if (this.canRetry) {
                  if (!this.grid.hasMove()) {
                     if (this.grid.piecesLeft == 0) {
                        this.pendingBonus = 1000 * (this.level + 1);
                        this.bonusActive = true;
                        this.bonusBlink = true;
                        this.bonusTick = this.bonusStart = this.elapsed;
                        this.bonusText = (new StringBuffer()).append("+").append(this.pendingBonus).append(" ").append(GameCanvas.strings[51]).toString();
                     } else {
                        this.spendPending = true;
                        this.spendStart = time;
                     }
                  }
               } else {
                  this.canRetry = true;
                  dropDelay = 20L;
                  this.grid.startLevel(++this.level);
                  this.canvas.playSound(7);
                  this.armDrop();
                  this.canvas.setInputEnabled(false);
               }
            }

            // Runs after every check, including those that only waited for explosions to end.
            this.grid.rebuild();
         }

         // Spends leftovers every 800 ms, one at a time or all at once as keepSpending decides.
         // When no pieces remain, resumeFlag hands over to the block below.
         if (this.mode == 1 && this.spendPending && time - this.spendStart >= 800L) {
            this.spendStart = time;
            this.useBonus(this.keepSpending);
            this.grid.rebuild();
            if (this.grid.piecesLeft <= 0) {
               this.resumeFlag = true;
               this.spendPending = false;
               this.spent = false;
               spinCount = 1;
            }
         }

         // After spending, the game goes on to the next level while shots remain. Otherwise the
         // board is hidden, the result is recorded and progress is saved.
         if (this.mode == 1 && this.resumeFlag) {
            this.backgroundDrawn = false;
            if (this.shotsLeft > 0) {
               this.levelLabelDrawn = false;
               dropDelay = 20L;
               this.grid.startLevel(++this.level);
               this.canvas.playSound(7);
               this.armDrop();
               this.grid.rebuild();
               this.canvas.setInputEnabled(false);
            } else {
               this.boardVisible = false;
               this.canvas.setStatus(null, null);
               this.bottomBarDrawn = false;
               this.newBest = false;
               this.flashOn = false;
               this.showMessage = false;
               this.pendingResult = this.recordBest();
               this.canvas.saveProgress();
            }

            this.resumeFlag = false;
         }

         // Removes widgets that are no longer alive, once per playing frame.
         this.pruneWidgets();
         return;
      case 7:
         // The time-up text blinks every 500 ms for 5 s. After that, once no widget is alive, the
         // result is recorded and progress saved.
         this.timeShown = true;
         this.backgroundDrawn = false;
         if (time - this.overStart >= 5000L) {
            this.overlayShown = false;
         }

         if (time - this.blinkTick >= 500L) {
            this.blinkOn = !this.blinkOn;
            this.blinkTick = time;
         }

         if (!this.overlayShown && !this.hasWidgets()) {
            this.pendingResult = this.recordBest();
            this.canvas.saveProgress();
         }
         break;
      default:
         break;
      }

   }

   public final void handleKey(int key) {
      // Keys are ignored while loading (states 1 and 8) and during the countdown (state 3).
      if (this.state != 8 && this.state != 1) {
         if (this.state != 3) {
            switch(key) {
            case -11:
            case -6:
               // The left soft key only acts while the board is shown and play is paused. It
               // closes the pause screen at once.
               if (this.boardVisible && this.state == 6 && this.paused) {
                  this.menuIndex = 0;
                  this.menuCount = 1;
                  this.unpause();
                  this.canvas.closeMenu();
               }
               break;
            case -7:
               if (this.boardVisible) {
                  if (this.state == 6 && !this.paused) {
                     // While playing, the right soft key opens the menu.
                     this.canvas.openMenu();
                  } else if (this.state == 6 && this.paused) {
                     // While paused, this key pages through the help text. On the last page the
                     // help step advances to menuNext. The game unpauses only after paintMenu has
                     // reached its final step and set helpDone.
                     if (this.menuIndex < this.menuCount - 1) {
                        ++this.menuIndex;
                     } else {
                        this.menuIndex = 0;
                        this.menuCount = 1;
                        if (this.mode == 0) {
                           menuStepA = this.menuNext;
                        } else {
                           menuStepB = this.menuNext;
                        }

                        if (this.helpDone) {
                           this.unpause();
                           this.canvas.closeMenu();
                        }
                     }
                  }
               }
               break;
            case -5:
            // The negative codes are device key codes.
            case Canvas.KEY_NUM5:
               // A clear needs the game unpaused, no drop pending and the timer running, and
               // grid.clearGroup() must accept it. The points in grid.cleared then pick a praise
               // tier, e.g. 3500 gives the third tier with a 500-point popup.
               if (!this.paused && !this.awaitingDrop && this.timerRunning && this.grid.clearGroup()) {
                  this.score += this.grid.cleared;
                  if (this.grid.cleared >= 12000) {
                     this.message = GameCanvas.strings[54];
                     this.canvas.playSound(20);
                     this.canvas.showBonusPoints(1000);
                     this.showMessage = true;
                  } else if (this.grid.cleared >= 6000) {
                     this.message = GameCanvas.strings[55];
                     this.canvas.playSound(20);
                     this.canvas.showBonusPoints(750);
                     this.showMessage = true;
                  } else if (this.grid.cleared >= 3000) {
                     this.message = GameCanvas.strings[56];
                     this.canvas.playSound(19);
                     this.canvas.showBonusPoints(500);
                     this.showMessage = true;
                  } else if (this.grid.cleared >= 1000) {
                     this.message = GameCanvas.strings[57];
                     this.canvas.playSound(18);
                     this.canvas.showBonusPoints(500);
                     this.showMessage = true;
                  } else if (this.grid.cleared >= 300) {
                     this.message = GameCanvas.strings[58];
                     this.canvas.playSound(17);
                     this.canvas.showBonusPoints(250);
                     this.showMessage = true;
                  } else if (this.grid.cleared >= 100) {
                     this.message = GameCanvas.strings[59];
                     this.canvas.playSound(16);
                     this.showMessage = true;
                  } else {
                     // Below 100 points there is no praise, and any message already showing is
                     // hidden.
                     this.canvas.playSound(15);
                     this.showMessage = false;
                  }

                  if (this.mode == 0) {
                     // A clear that leaves no pieces pays 20 % of the current quota, e.g.
                     // 1000 for a quota of 5000. The same amount also counts against blocksLeft.
                     if (this.grid.piecesLeft == 0) {
                        this.bonusActive = true;
                        this.bonusTick = this.bonusStart = this.elapsed;
                        ++this.bonusCount;
                        this.bonusValue = this.blockQuota * 20 / 100;
                        this.bonusText = (new StringBuffer()).append(" +").append(this.bonusValue).append(" ").append(GameCanvas.strings[51]).toString();
                        this.score += this.bonusValue;
                        this.blocksLeft -= this.bonusValue;
                        this.canvas.showBonusPoints(1000);
                     }

                     // Clear points count against the quota after any perfect-clear bonus. For
                     // example, with quota 5000 and 400 left, a 600-point clear reaches −200: the
                     // clock refills to 120000 and the quota and blocksLeft become 6000.
                     this.blocksLeft -= this.grid.cleared;
                     this.addMatches(this.grid.matchesA(), this.grid.matchesB(), this.grid.matchesC());
                     if (this.blocksLeft <= 0) {
                        this.timeLeft = 120000;
                        this.fastMode = false;
                        this.cursorDelay = 500;
                        this.cursorSprite.setRange(0, 2);
                        this.blockQuota += 1000;
                        this.blocksLeft = this.blockQuota;
                        // Kept to five digits for the HUD field.
                        if (this.blocksLeft > 99999) {
                           this.blocksLeft = 99999;
                        }
                     }

                     // A chain above the stored best for this mode updates the best and shows the
                     // flashing new-best message.
                     if (this.grid.cleared > this.canvas.bestChain) {
                        this.canvas.bestChain = this.grid.cleared;
                        this.showMessage = true;
                        this.newBest = true;
                     }

                     this.blocksDrawn = false;
                  } else {
                     if (this.grid.cleared > this.canvas.bestChainB) {
                        this.canvas.bestChainB = this.grid.cleared;
                        this.showMessage = true;
                        this.newBest = true;
                     }

                     // In mode 1 clear points can earn a bomb at each 10000-point line.
                     if (this.checkBonusThreshold()) {
                        this.canvas.playSound(4);
                     }
                  }

                  // Both timers start together so the message shows for the full 3 s.
                  if (this.showMessage) {
                     this.flashStart = this.messageStart = this.elapsed;
                  }

                  // Every successful clear arms a drop, so input stays locked until the next drop
                  // check confirms it.
                  dropDelay = 100L;
                  this.armDrop();
               }
               break;
            case -4:
            case Canvas.KEY_NUM6:
               // Cursor keys share the same locks as the clear key: paused, drop pending or timer
               // held.
               if (!this.paused && !this.awaitingDrop && this.timerRunning) {
                  this.grid.moveCursor(1, 0);
               }
               break;
            case -3:
            case Canvas.KEY_NUM4:
               if (!this.paused && !this.awaitingDrop && this.timerRunning) {
                  this.grid.moveCursor(-1, 0);
               }
               break;
            case -2:
            case Canvas.KEY_NUM8:
               if (!this.paused && !this.awaitingDrop && this.timerRunning) {
                  this.grid.moveCursor(0, -1);
               }
               break;
            case -1:
            case Canvas.KEY_NUM2:
               if (!this.paused && !this.awaitingDrop && this.timerRunning) {
                  this.grid.moveCursor(0, 1);
               }
               break;
            case Canvas.KEY_NUM1:
               // Key '1', mode 1 only. A bomb is used up only when grid.useBomb() returns true.
               if (!this.paused && !this.spendPending && this.bombs > 0 && this.mode == 1 && this.grid.useBomb()) {
                  --this.bombs;
                  this.gaugeDrawn = false;
                  this.canvas.playSound(3);
               }
               break;
            default:
               break;
            }

            // This runs after every key in mode 1, including keys the switch ignores. During
            // spending it switches to the bulk clear once combo is above 0, and during a payout it
            // makes the rest pay out at once.
            if (this.mode == 1) {
               if (this.spendPending && this.grid.piecesLeft > 0 && this.combo > 0) {
                  this.keepSpending = false;
               }

               if (this.bonusActive && this.pendingBonus > 0) {
                  this.keepBonus = false;
               }
            }

         }
      }
   }

   public final void paint(Graphics graphics) {
      // The first paint after a reset of backgroundDrawn blanks the whole board area. Later paints
      // blank only the strips left and right of the 120-px grid.
      graphics.setColor(0);
      if (!this.backgroundDrawn) {
         graphics.fillRect(0, this.boardY, this.boardWidth, this.boardHeight);
         this.backgroundDrawn = true;
      } else {
         graphics.fillRect(0, this.boardY, this.boardX, this.boardHeight);
         graphics.fillRect(this.boardX + 120, this.boardY, this.boardWidth - this.boardX - 120, this.boardHeight);
      }

      this.paintHud(graphics);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // Board drawing is clipped to the area left of the HUD, the one blanked above, so flying
      // pieces never draw over the HUD; the caller's clip is restored at the end.
      graphics.setClip(0, this.boardY, this.boardWidth, this.boardHeight);
      switch(this.state) {
      case 3:
         if (this.countdownText != null) {
            // Text is centred in the 164-px board: subtraction binds tighter than >>, so for a
            // 60-px string the x is (164 − 60) / 2 = 52.
            this.canvas.smallFont.drawString(graphics, this.countdownText, 164 - this.canvas.smallFont.stringWidth(this.countdownText) >> 1, 100);
         }
         break;
      case 6:
         // Pieces are always drawn. While paused the cursor, hint, widgets and award text are left
         // out and the help menu is drawn on top.
         this.grid.paintPieces(graphics, this.boardX, this.boardY);
         if (!this.paused) {
            if (this.mode == 1) {
               this.grid.paintShadow(graphics, this.boardX, this.boardY + BlockGrid.limitY);
            }

            this.grid.paintCursor(graphics, this.boardX, this.boardY + BlockGrid.limitY);
            if (this.hintPending) {
               this.grid.paintHint(graphics, this.boardX, this.boardY + BlockGrid.limitY);
            }

            if (this.redrawNeeded) {
               this.paintCursor(graphics);
            }

            this.paintWidgets(graphics);
            if (this.bonusActive && this.bonusBlink) {
               this.canvas.messageFont.drawString(graphics, GameCanvas.strings[64], 164 - this.canvas.messageFont.stringWidth(GameCanvas.strings[64]) >> 1, 85);
               this.canvas.messageFont.drawString(graphics, this.bonusText, 164 - this.canvas.messageFont.stringWidth(this.bonusText) >> 1, 100);
            }
         }

         if (this.paused) {
            this.paintMenu(graphics);
         }

         // The spending message shows spinCount, which useBonus raises as leftovers are taken.
         if (this.spendPending) {
            this.canvas.messageFont.drawString(graphics, GameCanvas.strings[66], 164 - this.canvas.messageFont.stringWidth(GameCanvas.strings[66]) >> 1, 85);
            String spinText = (new StringBuffer()).append("[").append(spinCount).append(GameCanvas.strings[67]).toString();
            this.canvas.messageFont.drawString(graphics, spinText, 164 - this.canvas.messageFont.stringWidth(spinText) >> 1, 100);
         }
         break;
      case 7:
         // In state 7 only the blinking time-up text and the remaining widgets are drawn on the
         // board.
         if (this.blinkOn) {
            this.canvas.messageFont.drawString(graphics, GameCanvas.strings[65], 164 - this.canvas.messageFont.stringWidth(GameCanvas.strings[65]) >> 1, 100);
         }

         this.paintWidgets(graphics);
         break;
      default:
         break;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   final void paintCursor(Graphics graphics) {
      // Draws the cursor sprite at the grid's cursor position, offset by the board origin.
      this.cursorSprite.draw(graphics, this.boardX + this.grid.cursorX(), this.boardY + this.grid.cursorY());
   }

   /**
    * Draws either the loading screen or the top bar, side HUD and mode-specific panels. Each block
    * is skipped while its dirty flag says it is already on screen.
    */
   private void paintHud(Graphics graphics) {
      if (this.state != 1 && this.state != 8) {
         graphics.drawImage(this.topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
         if (!this.bottomBarDrawn) {
            graphics.drawImage(this.canvas.bottomBar, 0, 208 - this.canvas.bottomBar.getHeight(), Graphics.TOP | Graphics.LEFT);
            this.bottomBarDrawn = true;
         }

         if (!this.hudDrawn) {
            if (this.compactHud) {
               // A short HUD image is tiled down the side panel.
               int areaHeight = 208 - this.canvas.bottomBar.getHeight() - this.topBar.getHeight();
               int tileHeight = this.hudImage.getHeight();
               // The remainder of the area height divided by the tile height pushes the three
               // tiles down so they end flush with the bottom of the area.
               int offset = areaHeight % tileHeight;
               graphics.drawImage(this.hudImage, 164, offset + 11, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(this.hudImage, 164, offset + 11 + tileHeight, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(this.hudImage, 164, offset + 11 + tileHeight + tileHeight, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawImage(this.hudImage, 164, 11, Graphics.TOP | Graphics.LEFT);
            }

            this.hudDrawn = true;
         }
      } else {
         // Loading screen: background, title, and a bar revealed 12 px per stage by clipping, e.g.
         // 48 px at stage 5.
         this.canvas.paintBackground(graphics);
         if (this.canvas.titleImage != null) {
            graphics.drawImage(this.canvas.titleImage, 208 - this.canvas.titleImage.getWidth() >> 1, 50, Graphics.TOP | Graphics.LEFT);
         }

         int barX = 208 - this.canvas.loadingBar.getWidth() >> 1;
         graphics.setClip(barX, 80, (this.stage - 1) * 12, this.canvas.loadingBar.getHeight());
         graphics.drawImage(this.canvas.loadingBar, barX, 80, Graphics.TOP | Graphics.LEFT);
         // Restores a full-screen clip after the loading bar.
         graphics.setClip(0, 0, 208, 208);
         if (this.statusText != null) {
            this.canvas.messageFont.drawString(graphics, this.statusText, 208 - this.canvas.messageFont.stringWidth(this.statusText) >> 1, 100);
         }
      }

      if (this.state != 1 && this.state != 8) {
         // The top line shows a running message or the flashing new-best text. Otherwise it shows
         // the score label and value, centred as one string using headerFont widths.
         if (this.showMessage) {
            String text;
            if (this.newBest && this.flashOn) {
               text = GameCanvas.strings[60];
            } else if (this.message != null) {
               text = this.message;
            } else {
               text = "";
            }

            this.canvas.messageFont.drawString(graphics, text, 208 - this.canvas.messageFont.stringWidth(text) >> 1, -4);
         } else {
            String scoreText = String.valueOf(this.score);
            int labelWidth = this.canvas.headerFont.stringWidth(GameCanvas.strings[38]);
            int labelX = 208 - labelWidth - this.canvas.headerFont.stringWidth(scoreText) >> 1;
            this.canvas.hudFont.drawString(graphics, GameCanvas.strings[38], labelX, -3);
            this.canvas.messageFont.drawString(graphics, scoreText, labelX + labelWidth, -5);
         }

         if (!this.levelLabelDrawn) {
            graphics.drawImage(this.pointsBar, 164, 11, Graphics.TOP | Graphics.LEFT);
            String levelText = String.valueOf(this.level + 1);
            // Label and level number are centred together in the 44-px column at x 164. The number
            // is drawn 2 px after the label.
            int valueX = 164 + (44 - this.canvas.headerFont.stringWidth((new StringBuffer()).append(GameCanvas.strings[43]).append(levelText).toString()) >> 1) + this.canvas.headerFont.stringWidth(GameCanvas.strings[43]);
            this.canvas.headerFont.drawString(graphics, GameCanvas.strings[43], 164 + (44 - this.canvas.headerFont.stringWidth((new StringBuffer()).append(GameCanvas.strings[43]).append(levelText).toString()) >> 1), 8);
            this.canvas.messageFont.drawString(graphics, levelText, valueX + 2, 8);
            this.levelLabelDrawn = true;
         }

         if (!this.pointsDrawn) {
            graphics.drawImage(this.boxBar, 164, 28, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.pointsBar, 164, 50, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.pointsBar, 164, 61, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.blockImage, 168, 31, Graphics.TOP | Graphics.LEFT);
            this.canvas.hudFont.drawString(graphics, "X", 182, 30);
            String chainText;
            // A chain below 2 shows as 0. Otherwise the points are the square of chain −
            // chainBase, e.g. chain 7 with base 2 shows 25.
            if (this.grid.chain < 2) {
               chainText = "0";
            } else {
               chainText = String.valueOf(this.grid.chain);
            }

            int spacing = this.canvas.hudFont.spacing;
            // spacing is narrowed to −1 for this string only and then restored, because the font
            // object is shared.
            this.canvas.hudFont.spacing = -1;
            this.canvas.hudFont.drawString(graphics, chainText, 189, 30);
            this.canvas.hudFont.spacing = spacing;
            String chainPoints;
            if (this.grid.chain < 2) {
               chainPoints = "0";
            } else {
               chainPoints = String.valueOf((this.grid.chain - this.grid.chainBase) * (this.grid.chain - this.grid.chainBase));
            }

            this.canvas.hudFont.drawString(graphics, chainPoints, 204, 49, 2);
            // The multiplier suffix appears only when the multiplier is above 1.
            String multiplierText = this.grid.multiplier <= 1 ? GameCanvas.strings[46]
                  : (new StringBuffer()).append(GameCanvas.strings[46]).append("*").append(this.grid.multiplier).toString();
            this.canvas.hudFont.drawString(graphics, multiplierText, 204, 60, 2);
            this.pointsDrawn = true;
         }
      }

      // Mode 0 panel: three bars in the order C, A, B from the top, each with its icon and
      // completed count. Each bar is filled by clipping a sprite to its width.
      if (this.mode == 0 && this.state != 1 && this.state != 8) {
         if (!this.bonusPanelDrawn) {
            if (this.wildBar != null) {
               graphics.drawImage(this.wildBar, 164, 77, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(0);
            graphics.fillRect(177, 80, 21, 10);
            graphics.fillRect(177, 92, 21, 10);
            graphics.fillRect(177, 104, 21, 10);
            this.hudIcons.setFrame(0, 1);
            this.hudIcons.draw(graphics, 165, 80);
            this.hudIcons.setFrame(0, 0);
            this.hudIcons.draw(graphics, 165, 92);
            this.hudIcons.setFrame(0, 2);
            this.hudIcons.draw(graphics, 165, 104);
            this.canvas.hudFont.drawString(graphics, String.valueOf(this.matchC), 200, 78);
            this.canvas.hudFont.drawString(graphics, String.valueOf(this.matchA), 200, 90);
            this.canvas.hudFont.drawString(graphics, String.valueOf(this.matchB), 200, 102);
            this.barSprites.setFrame(0, 0);
            graphics.setClip(177, 80, this.widthC, 9);
            this.barSprites.paint(graphics, 177, 81);
            this.barSprites.setFrame(0, 1);
            graphics.setClip(177, 92, this.widthA, 9);
            this.barSprites.paint(graphics, 177, 93);
            this.barSprites.setFrame(0, 2);
            graphics.setClip(177, 104, this.widthB, 9);
            this.barSprites.paint(graphics, 177, 105);
            graphics.setClip(0, 0, 208, 208);
            this.bonusPanelDrawn = true;
         }

         // Kept at 0 or above so the time never shows a negative value.
         if (this.timeLeft < 0) {
            this.timeLeft = 0;
         }

         // Formats as m:ss, e.g. 75400 ms gives 75 s, shown as "1:15", and 9000 ms shows "0:09".
         int totalSeconds = this.timeLeft / 1000;
         int minutes = totalSeconds / 60;
         int seconds = totalSeconds % 60;
         String timeText;
         if (seconds < 10) {
            timeText = (new StringBuffer()).append(minutes).append(":0").append(seconds).toString();
         } else {
            timeText = (new StringBuffer()).append(minutes).append(":").append(seconds).toString();
         }

         graphics.drawImage(this.timerBar, 164, 156, Graphics.TOP | Graphics.LEFT);
         this.canvas.headerFont.drawString(graphics, GameCanvas.strings[45], 164 + (44 - this.canvas.headerFont.stringWidth(GameCanvas.strings[45]) >> 1), 155);
         // timeShown toggles in the last 30 s to blink the time. While paused the time is always
         // shown.
         if (this.timeShown || this.paused) {
            this.canvas.smallFont.drawString(graphics, timeText, 164 + (44 - this.canvas.smallFont.stringWidth(timeText) >> 1), 167);
         }

         if (!this.blocksDrawn) {
            graphics.drawImage(this.timerBar, 164, 123, Graphics.TOP | Graphics.LEFT);
            this.canvas.headerFont.drawString(graphics, GameCanvas.strings[44], 164 + (44 - this.canvas.headerFont.stringWidth(GameCanvas.strings[44]) >> 1), 122);
            String blocksText = String.valueOf(this.blocksLeft);
            // Five-digit values are drawn in messageFont with tighter spacing, with the old
            // spacing restored afterwards.
            if (this.blocksLeft > 9999) {
               int spacing = this.canvas.messageFont.spacing;
               this.canvas.messageFont.spacing = -1;
               this.canvas.messageFont.drawString(graphics, blocksText, 164 + (44 - this.canvas.messageFont.stringWidth(blocksText) >> 1), 134);
               this.canvas.messageFont.spacing = spacing;
            } else {
               this.canvas.smallFont.drawString(graphics, blocksText, 164 + (44 - this.canvas.smallFont.stringWidth(blocksText) >> 1), 134);
            }

            this.blocksDrawn = true;
         }
      } else if (this.mode == 1 && this.state != 1 && this.state != 8) {
         if (!this.heartsDrawn) {
            graphics.drawImage(this.timerBar, 164, 86, Graphics.TOP | Graphics.LEFT);
            // Heart frame rises as shots run out: (shots + 9) / 10 rounds up to tens, so 30 to 21
            // shots give frame 0, 20 gives 1, 1 gives 2 and 0 gives 3.
            int heartFrame = 3 - (this.shotsLeft + 9) / 10;
            this.heartSprite.setFrame(heartFrame, 0);
            int heartX = 164 + (44 - this.heartSprite.width() >> 1);
            int heartY = 86 + (this.timerBar.getHeight() - this.heartSprite.height() >> 1);
            this.heartSprite.draw(graphics, heartX, heartY);
            String shotsText = String.valueOf(this.shotsLeft);
            this.canvas.smallFont.drawString(graphics, shotsText, heartX + (this.heartSprite.width() - this.canvas.smallFont.stringWidth(shotsText) >> 1), heartY + (this.heartSprite.height() - this.canvas.smallFont.getHeight() >> 1) - 2);
            this.heartsDrawn = true;
         }

         if (!this.gaugeDrawn) {
            graphics.drawImage(this.wildHud, 164, 127, Graphics.TOP | Graphics.LEFT);
            this.canvas.hudFont.drawString(graphics, GameCanvas.strings[91], 164 + (this.wildHud.getWidth() - this.canvas.hudFont.stringWidth(GameCanvas.strings[91]) >> 1), 126);
            int spacing = this.canvas.hudFont.spacing;
            this.canvas.hudFont.spacing = -1;
            this.canvas.hudFont.drawString(graphics, GameCanvas.strings[92], 168, 173);
            this.canvas.hudFont.drawString(graphics, "1", 200, 173);
            this.canvas.hudFont.spacing = spacing;
            this.gaugeDrawn = true;
         }

         // Bombs are drawn left to right in rows of three, 12 px apart, e.g. 4 bombs fill one row
         // and one icon of the next. They use an animated frame for 2 s after a bomb is earned.
         if (this.bombs > 0) {
            int remaining = this.bombs;
            boolean done = false;
            if (this.elapsed > this.bonusBlinkUntil) {
               this.specialSprites.setFrame(8, 5);
            } else {
               this.specialSprites.setFrame(0, this.grid.frameA);
            }

            for(int row = 0; row < 3 && !done; ++row) {
               for(int column = 0; column < 3; ++column) {
                  this.specialSprites.draw(graphics, 169 + column * 12, 139 + row * 12);
                  if (--remaining == 0) {
                     done = true;
                     break;
                  }
               }
            }
         }
      }

      if (this.boardVisible) {
         this.canvas.drawOverlay(graphics);
      }

   }

   public final void hintShow() {
      // Sets hintPending. updateFrame then holds the clock and drop checks, and paint draws the
      // hint until the grid is no longer settled.
      this.hintPending = true;
   }

   /**
    * Locks input until the next drop check at least dropDelay ms later finds no explosion and
    * calls confirmDrop.
    */
   private void armDrop() {
      this.awaitingDrop = true;
      this.dropTimer = this.elapsed;
      dropDelay = 100L;
   }

   /**
    * helpPending is consumed here, so the first-run help appears once, at the first confirmed drop.
    */
   public final void confirmDrop() {
      // Pausing here shows the help pages at once.
      if (this.helpPending) {
         this.pause();
         this.helpPending = false;
      }

      this.boardVisible = true;
      this.awaitingDrop = false;
      this.dropTimer = 0L;
      // Makes the next paint draw the cursor again.
      this.redrawNeeded = true;
   }

   /**
    * Called when a mode 0 level ends. A bar that reached 5 completions is emptied; the others keep
    * their partial progress. The counts are then cleared, because grid.startDrop has already used
    * them.
    */
   private void updateBars() {
      if (this.matchA >= 5) {
         this.progressA = 0;
         this.widthA = 0;
      } else {
         this.progressA %= 800;
         this.widthA = this.progressA / 42;
      }

      this.matchA = 0;
      if (this.matchB >= 5) {
         this.progressB = 0;
         this.widthB = 0;
      } else {
         this.progressB %= 800;
         this.widthB = this.progressB / 42;
      }

      this.matchB = 0;
      if (this.matchC >= 5) {
         this.progressC = 0;
         this.widthC = 0;
      } else {
         this.progressC %= 800;
         this.widthC = this.progressC / 42;
      }

      this.matchC = 0;
      this.bonusPanelDrawn = false;
   }

   /**
    * Empties all three bars and marks the bar panel for redraw.
    */
   private void clearBars() {
      this.widthA = 0;
      this.widthB = 0;
      this.widthC = 0;
      this.matchA = 0;
      this.matchB = 0;
      this.matchC = 0;
      this.progressA = 0;
      this.progressB = 0;
      this.progressC = 0;
      this.bonusPanelDrawn = false;
   }

   /**
    * The first argument feeds bar B and the second bar A. Every 800 points completes a bar, up to
    * 5. For example, progressB 700 plus 250 gives one more completion, progressB 150 and a 3-px
    * bar.
    */
   public final void addMatches(int deltaB, int deltaA, int deltaC) {
      this.progressA += deltaA;
      this.progressB += deltaB;
      this.progressC += deltaC;
      if (this.progressB >= 800) {
         this.matchB += this.progressB / 800;
         this.progressB %= 800;
      }

      if (this.matchB >= 5) {
         this.matchB = 5;
         this.widthB = 19;
      }

      this.widthB = this.progressB / 42;
      if (this.progressA >= 800) {
         this.matchA += this.progressA / 800;
         this.progressA %= 800;
      }

      if (this.matchA >= 5) {
         this.matchA = 5;
         this.widthA = 19;
      }

      this.widthA = this.progressA / 42;
      if (this.progressC >= 800) {
         this.matchC += this.progressC / 800;
         this.progressC %= 800;
      }

      if (this.matchC >= 5) {
         this.matchC = 5;
         this.widthC = 19;
      }

      this.widthC = this.progressC / 42;
      this.bonusPanelDrawn = false;
   }

   public final void addWidget(Widget widget) {
      // Each widget draws from the piece sheet and is limited to the board area left of the HUD.
      widget.setSprite(this.pieceSprites);
      widget.setBounds(0, this.boardY, 164, this.boardHeight);
      this.widgets.addElement(widget);
   }

   public final void paintWidgets(Graphics graphics) {
      int count = this.widgets.size();

      for(int index = 0; index < count; ++index) {
         ((Widget)this.widgets.elementAt(index)).draw(graphics);
      }

   }

   /**
    * Removes widgets that are not alive. After a removal the scan steps back one place so the
    * element that shifted into the slot is not skipped.
    */
   public final void pruneWidgets() {
      int index = 0;

      while(index < this.widgets.size()) {
         if (!((Widget)this.widgets.elementAt(index)).isAlive()) {
            this.widgets.removeElementAt(index);
            if (index > 0) {
               --index;
            }
            continue;
         }

         ++index;
      }
   }

   /**
    * True as long as any widget still reports alive. State 7 waits on this before it records the
    * result.
    */
   public final boolean hasWidgets() {
      int count = this.widgets.size();

      for(int index = 0; index < count; ++index) {
         if (((Widget)this.widgets.elementAt(index)).isAlive()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Compares this session with the stored bests for the current mode and raises any it beats. It
    * returns the OR of the matching flags; mode 1 has no streak best.
    */
   public final byte recordBest() {
      byte flags = 0;
      if (this.mode == 0) {
         if (this.score > this.canvas.bestScore) {
            this.canvas.bestScore = this.score;
            flags = FLAG_SCORE;
         }

         if (this.level > this.canvas.bestLevel) {
            this.canvas.bestLevel = this.level;
            flags |= FLAG_LEVEL;
         }

         if (this.bonusCount > this.canvas.bestCombo) {
            this.canvas.bestCombo = this.bonusCount;
            flags |= FLAG_STREAK;
         }
      } else {
         if (this.score > this.canvas.bestEndless) {
            this.canvas.bestEndless = this.score;
            flags = FLAG_SCORE;
         }

         if (this.level > this.canvas.bestEndlessLevel) {
            this.canvas.bestEndlessLevel = this.level;
            flags |= FLAG_LEVEL;
         }
      }

      return flags;
   }

   /**
    * With single set, one grid.takeLeftover is attempted; each success adds to combo and
    * spinCount and costs one shot, never going below 0. Otherwise all remaining pieces are cleared
    * at once, and their count is taken from shotsLeft (clamped at 0) and added to spinCount. spent
    * limits this bulk path to once per spending phase.
    */
   public final void useBonus(boolean single) {
      if (single) {
         this.spent = false;
         // Takes a shot only when a leftover was actually taken.
         if (this.grid.takeLeftover()) {
            ++this.combo;
            ++spinCount;
            this.canvas.playSound(8);
            if (this.shotsLeft > 0) {
               --this.shotsLeft;
               this.heartsDrawn = false;
            }
         }
      } else if (!this.spent) {
         this.canvas.playSound(9);
         // The number of pieces cleared at once is charged as shots.
         int removed = this.grid.clearRemaining(true);
         this.timerRunning = true;
         this.shotsLeft -= removed;
         this.heartsDrawn = false;
         if (this.shotsLeft <= 0) {
            this.shotsLeft = 0;
            this.heartsDrawn = false;
         }

         this.keepSpending = true;
         spinCount += removed;
         this.spent = true;
      }

      // Either path can cross a 10000-point line and earn a bomb.
      if (this.checkBonusThreshold()) {
         this.flashStart = this.messageStart = this.elapsed;
         this.canvas.playSound(4);
      }

   }

   /**
    * Loops so that one large gain crosses several lines. For example, at 25000 points with the
    * next line at 10000, two bombs are granted and the next line becomes 30000. Each bomb granted
    * restarts the 2-s icon blink.
    */
   public final boolean checkBonusThreshold() {
      boolean reached = false;

      while(this.score >= this.nextBonusScore) {
         this.message = GameCanvas.strings[68];
         this.showMessage = true;
         reached = true;
         this.nextBonusScore += 10000;
         if (this.bombs < 9) {
            ++this.bombs;
            this.gaugeDrawn = false;
            this.bonusBlinkUntil = this.elapsed + 2000L;
         }
      }

      return reached;
   }

   public final void pause() {
      // helpDone false keeps the soft key from closing the help until paintMenu reaches its last
      // step.
      this.helpDone = false;
      this.paused = true;
      this.canvas.setStatus(GameCanvas.strings[62], GameCanvas.strings[63]);
      this.bottomBarDrawn = false;
      this.backgroundDrawn = false;
   }

   /**
    * Clears paused and then calls resume, so the timers are rebased and the play labels restored.
    */
   public final void unpause() {
      this.helpDone = false;
      this.paused = false;
      this.backgroundDrawn = false;
      this.resume();
   }

   /**
    * Draws the current help step for the mode, a text panel and a gold frame around the HUD part
    * it explains. It sets menuNext to the following step. The last step of each mode, step 3 in
    * mode 0 and step 1 in mode 1, sets helpDone so the soft key can close the help.
    */
   public final void paintMenu(Graphics graphics) {
      if (this.mode == 0) {
         int frameWidth = this.timerBar.getWidth() - 2;
         switch(menuStepA) {
         case 0:
            this.paintMessage(graphics, GameCanvas.strings[69], 0);
            int frameHeight = 39;
            if (this.wildBar != null) {
               frameHeight = this.wildBar.getHeight();
            }

            paintRoundedFrame(graphics, 164, 75, frameWidth + 2, frameHeight + 2);
            this.menuNext = 1;
            break;
         case 1:
            this.paintMessage(graphics, GameCanvas.strings[70], 1);
            paintRoundedFrame(graphics, 164, 78, frameWidth + 4, 14);
            this.menuNext = 2;
            break;
         case 2:
            this.paintMessage(graphics, GameCanvas.strings[71], 2);
            paintRoundedFrame(graphics, 164, 90, frameWidth + 4, 14);
            this.menuNext = 3;
            break;
         case 3:
            this.paintMessage(graphics, GameCanvas.strings[72], 3);
            paintRoundedFrame(graphics, 164, 102, frameWidth + 4, 14);
            this.helpDone = true;
            helpShownA = true;
            break;
         default:
            break;
         }
      } else {
         int frameWidth = this.timerBar.getWidth() - 2 + 1;
         switch(menuStepB) {
         case 0:
            paintRoundedFrame(graphics, 164, 125, frameWidth, this.wildHud.getHeight() + 4 - 2);
            this.paintMessage(graphics, GameCanvas.strings[73], 4);
            this.menuNext = 1;
            break;
         case 1:
            this.paintMessage(graphics, GameCanvas.strings[74], 0);
            paintRoundedFrame(graphics, 164, 84, frameWidth, this.timerBar.getHeight() + 2);
            this.helpDone = true;
            helpShownB = true;
            break;
         default:
            break;
         }
      }

      // Dirty flags are cleared so the next frame redraws the HUD over the frame drawn for this
      // step.
      this.hudDrawn = false;
      this.levelLabelDrawn = false;
      this.pointsDrawn = false;
      this.bonusPanelDrawn = false;
      this.blocksDrawn = false;
      this.heartsDrawn = false;
      this.gaugeDrawn = false;
   }

   public final void paintMessage(Graphics graphics, String text, int iconType) {
      // Wraps the text to 130 px with one line fewer than fit in the board height. For example, a
      // 170-px board and a 10-px font give pages of 16 lines. menuIndex picks the page and
      // menuCount records how many there are.
      String[][] pages = ResourceLoader.wrapText(text, 130, (this.boardHeight - this.canvas.messageFont.getHeight()) / this.canvas.messageFont.getHeight(), this.canvas.messageFont);
      String[] lines = pages[this.menuIndex];
      this.menuCount = pages.length;
      int panelHeight = this.canvas.messageFont.getHeight() * (lines.length + 1);
      int lineHeight = this.canvas.messageFont.getHeight();
      // The addition happens before the shift, so panelY is (boardY + boardHeight − panelHeight) /
      // 2. For example, 11 + 170 − 60 = 121 gives 60.
      int panelY = this.boardY + (this.boardHeight - panelHeight) >> 1;
      this.canvas.drawPanel(graphics, this.canvas.panelImage, 10, panelY, 150, panelHeight, 44, 44, 13, 13);
      int lineY = panelY + (lineHeight >> 1);
      if (iconType == 0) {
         for(int index = 0; index < lines.length; ++index) {
            this.canvas.messageFont.drawString(graphics, lines[index], 20, lineY);
            lineY += lineHeight;
         }
      } else {
         // updateFrame returns early while paused, so the grid animation is ticked here to keep
         // the help icons moving.
         if (this.elapsed - this.animTick >= 250L) {
            this.animTick = this.elapsed;
            this.grid.tick();
         }

         for(int index = 0; index < lines.length; ++index) {
            // An '@' in the line marks where the icon is drawn.
            int markerIndex = lines[index].indexOf('@');
            if (markerIndex < 0) {
               this.canvas.messageFont.drawString(graphics, lines[index], 20, lineY);
            } else {
               String before = lines[index].substring(0, markerIndex);
               int markerWidth = this.canvas.messageFont.stringWidth("@");
               int iconX = 20 + this.canvas.messageFont.stringWidth(before);
               this.canvas.messageFont.drawString(graphics, before, 20, lineY);
               this.canvas.messageFont.drawString(graphics, lines[index].substring(markerIndex + 1), iconX + markerWidth, lineY);
               int column = 0;
               int row = 0;
               // iconType picks the sprite column, and the grid's animation frame for that icon
               // picks the row. Type 0 never reaches this path.
               switch(iconType) {
               case 1:
                  column = 2;
                  row = this.grid.frameD;
                  break;
               case 2:
                  column = 1;
                  row = this.grid.frameB;
                  break;
               case 3:
                  column = 5;
                  row = this.grid.frameC;
                  break;
               case 4:
                  column = 0;
                  row = this.grid.frameA;
                  break;
               default:
                  break;
               }

               if (this.elapsed - this.animTick >= 250L) {
                  this.animTick = this.elapsed;
                  this.grid.tick();
               }

               this.specialSprites.setFrame(column, row);
               this.specialSprites.draw(graphics, iconX + (markerWidth - this.specialSprites.width() >> 1), lineY + lineHeight - this.specialSprites.height());
            }

            lineY += lineHeight;
         }
      }

   }

   /**
    * Draws a rounded frame in two passes and restores the caller's clip. The first pass draws two
    * outlines 1 px apart in 0xFFBE00; the second draws one outline inset by 1 px in 0xFFCE00.
    */
   public static final void paintRoundedFrame(Graphics graphics, int x, int y, int width, int height) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // The clip allows 2 px of extra width and 20 px of extra height so the outlines are not cut
      // at the frame edge.
      graphics.setClip(x, y, width + 2, height + 20);
      int color = 0xFFBE00;

      for(int inset = 0; inset < 2; ++inset) {
         graphics.setColor(color);
         if (inset < 1) {
            graphics.drawRoundRect(x + inset + 1, y + inset, width - 2 * inset - 2, height - 2 * inset, 16, 16);
         }

         graphics.drawRoundRect(x + inset, y + inset, width - 2 * inset, height - 2 * inset, 16, 16);
         // Raises the green component for the second pass.
         color += 0x1000;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Writes the shared header of level (one byte), score and both tutorial flags, then the
    * mode-specific counters, then the grid. The order and types must match load. An exception
    * stops the counters part way, but the grid is still written.
    */
   public final void save(DataOutputStream out, byte saveMode, boolean clearAfter) {
      try {
         out.writeByte(this.level);
         out.writeInt(this.score);
         out.writeBoolean(tutorialA);
         out.writeBoolean(tutorialB);
         if (saveMode == 0) {
            out.writeInt(this.timeLeft);
            out.writeInt(this.blocksLeft);
            out.writeInt(this.blockQuota);
            out.writeInt(this.matchA);
            out.writeInt(this.matchB);
            out.writeInt(this.matchC);
            out.writeInt(this.progressA);
            out.writeInt(this.progressB);
            out.writeInt(this.progressC);
            out.writeInt(this.bonusCount);
         } else {
            out.writeInt(this.bonusCount);
            out.writeInt(this.bonusValue);
            out.writeInt(this.bombs);
            out.writeInt(this.shotsLeft);
            out.writeInt(this.nextBonusScore);
         }
      } catch (Exception e) {
      }

      this.grid.save(out);
      // clearAfter leaves a fresh session behind once the data is written.
      if (clearAfter) {
         this.reset();
         this.grid.clear();
      }

   }

   /**
    * Resets everything before reading, so a stream that ends early leaves the unread fields at
    * their reset defaults. saveMode and mode must agree with the values used when saving.
    */
   public final void load(DataInputStream in, byte mode) {
      this.grid.clear();
      this.reset();
      this.mode = mode;

      try {
         // readByte sign-extends, so level is restored as written only while it fits in a signed
         // byte.
         this.level = in.readByte();
         this.score = in.readInt();
         tutorialA = in.readBoolean();
         tutorialB = in.readBoolean();
         if (mode == 0) {
            this.timeLeft = in.readInt();
            this.blocksLeft = in.readInt();
            this.blockQuota = in.readInt();
            this.matchA = in.readInt();
            this.matchB = in.readInt();
            this.matchC = in.readInt();
            this.progressA = in.readInt();
            this.progressB = in.readInt();
            this.progressC = in.readInt();
            this.bonusCount = in.readInt();
         } else {
            this.bonusCount = in.readInt();
            this.bonusValue = in.readInt();
            this.bombs = in.readInt();
            this.shotsLeft = in.readInt();
            this.nextBonusScore = in.readInt();
         }
      } catch (IOException e) {
      }

      this.grid.load(in);
   }

   /**
    * In mode 1, pays any pending award and charges the pieces left as shots (clamped at 0)
    * before the result is recorded.
    */
   final void finishTurn() {
      // A running award is added in full instead of stepwise.
      if (this.mode == 1) {
         if (this.bonusActive && this.pendingBonus > 0) {
            this.score += this.pendingBonus;
            this.pendingBonus = 0;
         }

         if (this.spendPending) {
            // Leftover pieces are charged as shots all at once, and the grid's count is set to 0
            // so they are not charged again.
            this.shotsLeft -= this.grid.piecesLeft;
            this.grid.piecesLeft = 0;
            this.heartsDrawn = false;
            if (this.shotsLeft > 0) {
               this.levelLabelDrawn = false;
            } else {
               this.shotsLeft = 0;
            }
         }
      }

      // The result flags are recorded for both modes, even when nothing in mode 1 was pending.
      this.pendingResult = this.recordBest();
   }
}
