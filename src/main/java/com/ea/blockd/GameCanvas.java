/*
 * Connects the MIDlet to a BlockBoardScreen and runs the game around it. It builds fonts and
 * images once, then passes keys and paint to the screen while running is true. A frame loop runs
 * on a thread that exists only while the canvas is shown. Menus are LCDUI Lists handled in
 * commandAction, which starts, continues, pauses, ends or leaves a game. A game ends through
 * saveProgress, which only sets gameOver, so endGame runs once on the loop thread. Everything is
 * kept in the record store "game": record 1 holds seven ints of bests, and record 2 holds the mode
 * byte followed by the board screen's save data.
 */
package com.ea.blockd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Runs the screen: the game loop, keys, the title and in-game menus, the result and the records
 * kept in RMS. Record 1 holds the records, record 2 the saved game (empty when there is none).
 */
final class GameCanvas extends Canvas implements Runnable, CommandListener {
   static final int PROGRESS_RECORD = 1;
   static final int GAME_RECORD = 2;
   /**
    * Lines of strings.txt, loaded once and shared; indexes 0..15 name the menus and the result
    * texts used below.
    */
   static String[] strings;
   BlockdMIDlet midlet;
   Display display;
   BlockBoardScreen screen;
   Image bottomBar;
   Image titleImage;
   Image loadingBar;
   Image panelImage;
   GameFont smallFont;
   GameFont messageFont;
   GameFont headerFont;
   GameFont hudFont;
   SoundPlayer audio = new SoundPlayer();
   boolean firstRun;
   int bestScore;
   int bestLevel;
   int bestCombo;
   int bestChain;
   int bestEndless;
   int bestEndlessLevel;
   int bestChainB;
   String leftLabel;
   String rightLabel;
   String bonusText;
   /**
    * Time in milliseconds until which drawOverlay shows bonusText.
    */
   long bonusUntil = 0L;
   /**
    * Cleared through setInputEnabled; the loop sets it again on each frame while the screen awaits
    * no drop.
    */
   boolean inputEnabled = true;
   boolean running;
   boolean gameOver;
   Thread loop;
   List titleMenu;
   List gameMenu;

   GameCanvas(BlockdMIDlet midlet) {
      this.midlet = midlet;
      this.display = Display.getDisplay(midlet);
      this.setFullScreenMode(true);
      if (strings == null) {
         strings = readStrings();
      }

      this.bottomBar = ResourceLoader.loadImage("bottombar");
      this.titleImage = ResourceLoader.loadImage("title");
      this.loadingBar = ResourceLoader.loadImage("loading");
      this.panelImage = ResourceLoader.loadImage("panel");
      this.smallFont = new GameFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF);
      this.messageFont = new GameFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
      this.headerFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFF00);
      this.hudFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFF00);
      this.screen = new BlockBoardScreen(this);
      this.loadProgress();
   }

   /**
    * Reads UTF-8 text and splits it at \n, dropping \r so both line endings work. A read error
    * keeps the lines read so far. The last line is always added, so a file ending in a newline
    * gives a final empty string.
    */
   private static String[] readStrings() {
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();

      try {
         InputStreamReader reader = new InputStreamReader(GameCanvas.class.getResourceAsStream("/strings.txt"), "UTF-8");

         int character;
         while((character = reader.read()) >= 0) {
            if (character == '\n') {
               lines.addElement(line.toString());
               line.setLength(0);
            } else if (character != '\r') {
               line.append((char)character);
            }
         }

         reader.close();
      } catch (IOException e) {
      }

      lines.addElement(line.toString());
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public final void run() {
      // Runs only while this thread is the current loop: hideNotify or endGame setting loop to
      // null, or showNotify starting a new thread, ends it after the current frame.
      while(this.loop == Thread.currentThread()) {
         long start = System.currentTimeMillis();
         this.screen.updateFrame();
         if (!this.screen.awaitingDrop) {
            this.inputEnabled = true;
         }

         // Checked after updateFrame, so a game ended during the frame is finished here; the
         // return leaves this thread once endGame is done.
         if (this.gameOver) {
            this.endGame();
            return;
         }

         this.repaint();
         this.serviceRepaints();

         try {
            // Aims at one frame per 40 ms: a 15 ms frame sleeps 25 ms, and a slow frame still
            // sleeps at least 10 ms.
            Thread.sleep(Math.max(10L, 40L - (System.currentTimeMillis() - start)));
         } catch (InterruptedException e) {
         }
      }
   }

   protected final void paint(Graphics graphics) {
      if (this.running) {
         this.screen.paint(graphics);
      }
   }

   protected final void keyPressed(int keyCode) {
      if (this.running && this.inputEnabled) {
         this.screen.handleKey(keyCode);
      }
   }

   /**
    * Another screen may have drawn over the canvas, so every cached HUD part is redrawn.
    */
   protected final void showNotify() {
      if (this.running) {
         this.screen.resume();
         this.loop = new Thread(this);
         this.loop.start();
      }
   }

   protected final void hideNotify() {
      this.loop = null;
   }

   public final void playSound(int id) {
      this.audio.play(id);
   }

   public final void setStatus(String left, String right) {
      this.leftLabel = left;
      this.rightLabel = right;
   }

   public final void drawOverlay(Graphics graphics) {
      // Drawn for a 208-pixel screen: the bar sits at the bottom, the right label ends at x 206
      // and the bonus is centred on 104.
      int top = 208 - this.bottomBar.getHeight();
      graphics.drawImage(this.bottomBar, 0, top, Graphics.TOP | Graphics.LEFT);
      if (this.leftLabel != null) {
         this.smallFont.drawString(graphics, this.leftLabel, 2, top + 2);
      }

      if (this.rightLabel != null) {
         this.smallFont.drawString(graphics, this.rightLabel, 206, top + 2, 2);
      }

      if (System.currentTimeMillis() < this.bonusUntil) {
         this.hudFont.drawString(graphics, this.bonusText, 104, top + 2, 1);
      }
   }

   public final void showBonusPoints(int points) {
      this.bonusText = (new StringBuffer()).append("+").append(points).toString();
      // For example, 150 points shows +150 for one second.
      this.bonusUntil = System.currentTimeMillis() + 1000L;
   }

   public final void paintBackground(Graphics graphics) {
      graphics.setColor(0x202050);
      graphics.fillRect(0, 0, 208, 208);
   }

   /**
    * Draws a width x height box from a nine-part image: corners as they are, edges and middle
    * repeated.
    */
   public final void drawPanel(Graphics graphics, Image image, int x, int y, int width, int height, int imageWidth, int imageHeight, int cornerWidth, int cornerHeight) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();

      // Each axis is cut into a start corner, repeated middle pieces and an end corner. For each
      // piece the clip is narrowed to it and the image is shifted so the wanted part lands at x +
      // left.
      for(int top = 0; top < height; top += partLength(top, height, imageHeight, cornerHeight)) {
         for(int left = 0; left < width; left += partLength(left, width, imageWidth, cornerWidth)) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(x + left, y + top, partLength(left, width, imageWidth, cornerWidth), partLength(top, height, imageHeight, cornerHeight));
            graphics.drawImage(image, x + left - partSource(left, width, imageWidth, cornerWidth), y + top - partSource(top, height, imageHeight, cornerHeight), Graphics.TOP | Graphics.LEFT);
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Where in the image the piece at offset comes from: 0 for the start corner, imageSize - corner
    * once offset reaches size - corner, otherwise the middle just after the start corner.
    */
   private static int partSource(int offset, int size, int imageSize, int corner) {
      if (offset == 0) {
         return 0;
      } else {
         return offset >= size - corner ? imageSize - corner : corner;
      }
   }

   /**
    * With imageSize 24, corner 8 and size 40, the pieces start at 0, 8, 16, 24 and 32, each 8
    * long, which fills all 40.
    */
   private static int partLength(int offset, int size, int imageSize, int corner) {
      if (offset != 0 && offset < size - corner) {
         return Math.min(imageSize - 2 * corner, size - corner - offset);
      } else {
         return corner;
      }
   }

   public final void finishLoading() {
      this.titleImage = null;
      this.inputEnabled = true;
   }

   public final void setInputEnabled(boolean on) {
      this.inputEnabled = on;
   }

   public final void openMenu() {
      // A new list each time; its four positions match the cases in commandAction.
      this.gameMenu = new List(strings[15], List.IMPLICIT);
      this.gameMenu.append(strings[5], null);
      this.gameMenu.append(strings[6], null);
      this.gameMenu.append(strings[7], null);
      this.gameMenu.append(strings[8], null);
      this.gameMenu.setCommandListener(this);
      this.display.setCurrent(this.gameMenu);
   }

   /**
    * Showing the canvas again while it is shown would stop the loop, so that is skipped.
    */
   public final void closeMenu() {
      if (this.display.getCurrent() != this) {
         this.display.setCurrent(this);
      }
   }

   /**
    * Only marks the game over; the loop ends it once.
    */
   public final void saveProgress() {
      this.gameOver = true;
   }

   /**
    * Stops the game, keeps the records, drops the saved game and shows the result.
    */
   final void endGame() {
      // running false stops paint and keys; loop null stops the frame loop even when the game is
      // ended from the menu.
      this.running = false;
      this.gameOver = false;
      this.loop = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(this.bestScore);
         out.writeInt(this.bestLevel);
         out.writeInt(this.bestCombo);
         out.writeInt(this.bestChain);
         out.writeInt(this.bestEndless);
         out.writeInt(this.bestEndlessLevel);
         out.writeInt(this.bestChainB);
         this.writeRecord(PROGRESS_RECORD, bytes.toByteArray());
         // firstRun is cleared only once the bests have been built without error.
         this.firstRun = false;
      } catch (IOException e) {
      }

      // In RMS an empty record reads back as null, so the title menu leaves out Continue.
      this.writeRecord(GAME_RECORD, new byte[0]);
      // The level is shown counting from 1.
      StringBuffer text = (new StringBuffer()).append(strings[10]).append(" ").append(this.screen.score).append("\n").append(strings[11]).append(" ").append(this.screen.level + 1);
      if ((this.screen.pendingResult & BlockBoardScreen.FLAG_SCORE) != 0) {
         text.append("\n").append(strings[12]);
      }

      if ((this.screen.pendingResult & BlockBoardScreen.FLAG_LEVEL) != 0) {
         text.append("\n").append(strings[13]);
      }

      if ((this.screen.pendingResult & BlockBoardScreen.FLAG_STREAK) != 0) {
         text.append("\n").append(strings[14]);
      }

      Alert result = new Alert(strings[9], text.toString(), null, AlertType.INFO);
      result.setTimeout(Alert.FOREVER);
      // The alert stays until it is dismissed, then the rebuilt title menu is shown.
      this.display.setCurrent(result, this.showTitle(false));
   }

   private void loadProgress() {
      byte[] data = this.readRecord(PROGRESS_RECORD);
      // A missing record 1 marks the first run; a short record keeps the ints read before the
      // failure.
      this.firstRun = data == null;
      if (data != null) {
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            this.bestScore = in.readInt();
            this.bestLevel = in.readInt();
            this.bestCombo = in.readInt();
            this.bestChain = in.readInt();
            this.bestEndless = in.readInt();
            this.bestEndlessLevel = in.readInt();
            this.bestChainB = in.readInt();
         } catch (IOException e) {
         }
      }
   }

   /**
    * Writes the game in play to RMS so Continue brings it back; clearAfter also ends it.
    */
   final void saveGame(boolean clearAfter) {
      // Only a running game in screen state 6 is written; otherwise the stored game is left as it
      // is.
      if (this.running && this.screen.state == 6) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            // The mode byte comes first, so Continue can read it and startGame can skip it when
            // loading.
            out.writeByte(this.screen.getMode());
         } catch (IOException e) {
         }

         this.screen.save(out, this.screen.getMode(), clearAfter);
         this.writeRecord(GAME_RECORD, bytes.toByteArray());
      }
   }

   /**
    * Opens the store, creating it if needed; any failure returns null, the same as a missing
    * record.
    */
   private byte[] readRecord(int id) {
      try {
         RecordStore store = RecordStore.openRecordStore("game", true);
         byte[] data = null;
         if (id < store.getNextRecordID()) {
            data = store.getRecord(id);
         }

         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   private void writeRecord(int id, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore("game", true);

         // setRecord needs an existing id, so empty records are added until id exists; writing
         // record 2 into a new store also creates an empty record 1.
         while(store.getNextRecordID() <= id) {
            store.addRecord(null, 0, 0);
         }

         store.setRecord(id, data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Builds the title menu; Continue is there only while a game is saved.
    */
   final List showTitle(boolean show) {
      // Rebuilt on every call, so Continue appears only if a saved game exists at that moment.
      this.titleMenu = new List(strings[0], List.IMPLICIT);
      this.titleMenu.append(strings[1], null);
      this.titleMenu.append(strings[2], null);
      if (this.readRecord(GAME_RECORD) != null) {
         this.titleMenu.append(strings[3], null);
      }

      this.titleMenu.append(strings[4], null);
      this.titleMenu.setCommandListener(this);
      if (show) {
         this.display.setCurrent(this.titleMenu);
      }

      return this.titleMenu;
   }

   final void startGame(byte mode, byte[] saved) {
      this.screen.start(mode, saved != null);
      if (saved != null) {
         // Skips the leading mode byte, which the screen's load does not read.
         this.screen.load(new DataInputStream(new ByteArrayInputStream(saved, 1, saved.length - 1)), mode);
      }

      this.gameOver = false;
      this.running = true;
      this.display.setCurrent(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (displayable == this.titleMenu) {
         String item = this.titleMenu.getString(this.titleMenu.getSelectedIndex());
         // Items are matched by their text, because the positions shift when Continue is absent.
         if (item.equals(strings[1])) {
            this.startGame((byte)0, null);
         } else if (item.equals(strings[2])) {
            this.startGame((byte)1, null);
         } else if (item.equals(strings[3])) {
            byte[] saved = this.readRecord(GAME_RECORD);
            this.startGame(saved[0], saved);
         } else {
            this.midlet.notifyDestroyed();
         }
      } else if (displayable == this.gameMenu) {
         switch(this.gameMenu.getSelectedIndex()) {
         case 0:
            this.closeMenu();
            break;
         case 1:
            if (this.screen.getMode() == 0) {
               BlockBoardScreen.menuStepA = 0;
            } else {
               BlockBoardScreen.menuStepB = 0;
            }

            this.screen.pause();
            this.closeMenu();
            break;
         case 2:
            // The screen finishes its turn before the bests and the result are written.
            this.screen.finishTurn();
            this.endGame();
            break;
         case 3:
            // Stores the game and then ends the screen's play, so Continue on the title menu can
            // bring it back.
            this.saveGame(true);
            this.running = false;
            this.showTitle(true);
            break;
         default:
            break;
         }
      }
   }
}
