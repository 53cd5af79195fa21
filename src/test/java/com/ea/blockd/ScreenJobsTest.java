/*
 * Sends key codes to handleKey and advances time with Emulator.frame, then checks score, level,
 * hint, hearts, bombs and game end on the real board and canvas. Boards come from Emulator.board.
 * Mode 0 is the timed game and mode 1 the endless one, whose misses cost hearts counted in
 * shotsLeft.
 */
package com.ea.blockd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The screen's jobs with the real canvas and board, on a game clock the test moves.
 */
public class ScreenJobsTest {
   @Test
   public void timedGameMovesTheCursorAndScoresAClear() throws Exception {
      BlockBoardScreen screen = Emulator.screen(0);
      // Columns 1 / 0,0,0,0,2 / 1. After key -4 and key 2 the cursor sits at pixel x 12, 24 pixels
      // above limitY, on the four 0s.
      BlockGrid grid = Emulator.board(screen, "1 00002 1");
      screen.handleKey(-4);
      screen.handleKey(Canvas.KEY_NUM2);
      assertEquals(12, grid.cursorX());
      assertEquals(BlockGrid.limitY - 24, grid.cursorY());
      screen.handleKey(Canvas.KEY_NUM5);
      // Four 0s at 10 points each give 40.
      assertEquals(40, screen.score);
      assertEquals(4960, screen.blocksLeft);
      assertTrue(screen.awaitingDrop);
      screen.handleKey(-3);
      assertEquals("keys wait for the drop", 12, grid.cursorX());
   }

   @Test
   public void clearedLevelStartsTheNextWithEarnedSpecials() throws Exception {
      BlockBoardScreen screen = Emulator.screen(0);
      Emulator.board(screen, "00 1 2");
      // Preset counts: the next level's kind-1 count follows matchB (2) and its kind-2 count
      // follows matchA (1), and matchB then resets.
      screen.matchA = 1;
      screen.matchB = 2;
      screen.handleKey(Canvas.KEY_NUM5);
      // Six 250 ms frames cover the explosion and the level change.
      Emulator.frames(screen, 6, 250);
      assertEquals(1, screen.level);
      assertEquals("kind A from the B count", 2, Emulator.count(screen.grid.kinds, 1));
      assertEquals(1, Emulator.count(screen.grid.kinds, 2));
      assertEquals(0, screen.matchB);
   }

   @Test
   public void hintShowsAfterTenIdleSecondsAndClearsOnAMove() throws Exception {
      BlockBoardScreen screen = Emulator.screen(0);
      Emulator.board(screen, "00 12 21");
      // 39 frames of 250 ms make 9.75 s, short of the 10 s hint delay. Two more frames pass it.
      Emulator.frames(screen, 39, 250);
      assertFalse(screen.hintPending);
      Emulator.frames(screen, 2, 250);
      assertTrue(screen.hintPending);
      screen.handleKey(Canvas.KEY_NUM5);
      Emulator.frame(screen, 250);
      assertFalse(screen.hintPending);
   }

   @Test
   public void timeUpClearsTheBoardAndEndsTheGame() throws Exception {
      BlockBoardScreen screen = Emulator.screen(0);
      // A 200 ms frame with 100 ms left runs the clock out, and all 130 pieces fly off as widgets.
      screen.timeLeft = 100;
      Emulator.frame(screen, 200);
      assertEquals(7, screen.state);
      assertEquals(0, screen.grid.piecesLeft);
      assertEquals(130, screen.widgets.size());
      // 49 frames of 100 ms make 4.9 s. The banner must outlast that and be gone by 5.1 s.
      Emulator.frames(screen, 49, 100);
      assertFalse("the banner stays 5 s", screen.canvas.gameOver);
      Emulator.frames(screen, 2, 100);
      assertTrue(screen.canvas.gameOver);
   }

   @Test
   public void endlessClearedBoardPaysTheLevelAward() throws Exception {
      BlockBoardScreen screen = Emulator.screen(1);
      // One pair of 0s, so one clear empties the board. The 1000 award is split between what is
      // already paid and pendingBonus.
      Emulator.board(screen, "00");
      screen.handleKey(Canvas.KEY_NUM5);
      Emulator.frames(screen, 6, 250);
      assertTrue(screen.bonusActive);
      int paid = screen.score;
      assertEquals(1000, paid + screen.pendingBonus);
      // Each 500 ms frame pays 50 of the bonus. Key 0 then settles the rest at once.
      Emulator.frame(screen, 500);
      assertEquals(paid + 50, screen.score);
      screen.handleKey(Canvas.KEY_NUM0);
      Emulator.frames(screen, 3, 500);
      assertEquals(1000, screen.score);
      assertEquals(1, screen.level);
      assertEquals(130, screen.grid.piecesLeft);
   }

   @Test
   public void leftoversCostHeartsOneByOneThenAllAtOnce() throws Exception {
      BlockBoardScreen screen = Emulator.screen(1);
      // Four lone pieces remain after the 0s. The first leftover costs one heart (30 to 29), then
      // key 0 takes the other three together (26).
      Emulator.board(screen, "00 1 2 3 4");
      screen.handleKey(Canvas.KEY_NUM5);
      Emulator.frames(screen, 6, 250);
      assertTrue(screen.spendPending);
      Emulator.frames(screen, 2, 500);
      assertEquals(29, screen.shotsLeft);
      screen.handleKey(Canvas.KEY_NUM0);
      Emulator.frames(screen, 2, 500);
      assertEquals(26, screen.shotsLeft);
      assertEquals(1, screen.level);
   }

   @Test
   public void endlessGameEndsWhenTheHeartsAreGone() throws Exception {
      BlockBoardScreen screen = Emulator.screen(1);
      Emulator.board(screen, "00 1 2");
      // With one heart left, the first leftover ends the endless game.
      screen.shotsLeft = 1;
      screen.handleKey(Canvas.KEY_NUM5);
      Emulator.frames(screen, 6, 250);
      Emulator.frames(screen, 5, 500);
      assertEquals(0, screen.shotsLeft);
      assertTrue(screen.canvas.gameOver);
   }

   @Test
   public void bombsComeEveryTenThousandPointsAndKeyOneUsesOne() throws Exception {
      BlockBoardScreen screen = Emulator.screen(1);
      Emulator.board(screen, "0000000 1111111 2222222");
      // Starting just below 10000, the seven-piece clear is expected to bring bombs to 4.
      screen.score = 9800;
      screen.handleKey(Canvas.KEY_NUM5);
      assertEquals(4, screen.bombs);
      Emulator.frames(screen, 6, 250);
      screen.grid.moveCursor(1, 1);
      screen.handleKey(Canvas.KEY_NUM1);
      assertEquals(3, screen.bombs);
      // The 0 column is gone, so only two filled columns fall inside the 3x3 around 1,1, giving 6
      // cells. 14 minus 6 leaves 8.
      assertEquals(6, Emulator.count(screen.grid.blast, 1));
      Emulator.frames(screen, 6, 250);
      assertEquals(8, screen.grid.piecesLeft);
   }
}
