/*
 * Runs the shared MIDlet from Emulator.midlet through its real display and game-loop thread.
 * Because the loop runs on its own thread, every helper polls with waitUntil. choose waits for a
 * list to be current, selects an entry and fires SELECT_COMMAND as the device would. Each test
 * ends its game so the next one starts from the title menu.
 */
package com.ea.blockd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * The canvas's jobs through the real MIDlet, its menus and its game loop.
 */
public class CanvasJobsTest {
   static void waitUntil(String what, BooleanSupplier condition) throws Exception {
      // 600 tries of 25 ms give up after about 15 seconds.
      for(int tries = 0; tries < 600; ++tries) {
         if (condition.getAsBoolean()) {
            return;
         }

         Thread.sleep(25L);
      }

      fail("timed out waiting until " + what);
   }

   static boolean has(List list, String item) {
      for(int index = 0; index < list.size(); ++index) {
         // Reference comparison: item must be the very String the list holds, and here that is a
         // GameCanvas.strings entry.
         if (list.getString(index) == item) {
            list.setSelectedIndex(index, true);
            return true;
         }
      }

      return false;
   }

   static void choose(List list, String item) throws Exception {
      GameCanvas canvas = Emulator.midlet().canvas;
      waitUntil(item + " is shown", () -> Emulator.current() == list);
      assertTrue(item, has(list, item));
      canvas.commandAction(List.SELECT_COMMAND, list);
   }

   static BlockBoardScreen play(int item) throws Exception {
      GameCanvas canvas = Emulator.midlet().canvas;
      choose(canvas.titleMenu, GameCanvas.strings[item]);
      // Waits past the drop, so keys sent next are not held back by awaitingDrop.
      waitUntil("the board is shown", () -> canvas.screen.state == 6 && canvas.screen.boardVisible && !canvas.screen.awaitingDrop);
      return canvas.screen;
   }

   static void menu(int item) throws Exception {
      GameCanvas canvas = Emulator.midlet().canvas;
      // The game menu is expected to become current after key code -7, and choose then drives it.
      canvas.keyPressed(-7);
      choose(canvas.gameMenu, GameCanvas.strings[item]);
   }

   /**
    * Waits for the result, reads it and dismisses it as its OK key does.
    */
   static String result() throws Exception {
      waitUntil("the result is shown", () -> Emulator.current() instanceof Alert);
      String result = ((Alert)Emulator.current()).getString();
      // Sets the title menu directly, so the next test starts from it.
      Display.getDisplay(Emulator.midlet()).setCurrent(Emulator.midlet().canvas.titleMenu);
      return result;
   }

   static String endGame() throws Exception {
      menu(7);
      return result();
   }

   @Test
   public void titleMenuStartsEitherMode() throws Exception {
      BlockBoardScreen screen = play(2);
      assertEquals(1, screen.getMode());
      // Input is turned off by hand, and the loop is expected to turn it back on once the drop is
      // confirmed.
      screen.canvas.setInputEnabled(false);
      waitUntil("the loop lets keys through once the drop is confirmed", () -> screen.canvas.inputEnabled);
      endGame();
      assertEquals(0, play(1).getMode());
      assertTrue(Emulator.current() instanceof GameCanvas);
      endGame();
   }

   @Test
   public void menuResumesAndShowsHelp() throws Exception {
      BlockBoardScreen screen = play(2);
      menu(5);
      long elapsed = screen.elapsed;
      // 200 ms more of elapsed game time shows the loop resumed after menu item 5.
      waitUntil("the loop runs again", () -> screen.elapsed > elapsed + 200);
      // Set to 1 so the test can see menu item 6 reset it to 0.
      BlockBoardScreen.menuStepB = 1;
      menu(6);
      assertTrue(screen.paused);
      assertEquals(0, BlockBoardScreen.menuStepB);
      waitUntil("the first page is drawn", () -> screen.menuNext == 1);
      // Each key code -7 turns a help page. One more press after the last page resumes play.
      screen.canvas.keyPressed(-7);
      waitUntil("the last page is drawn", () -> screen.helpDone);
      screen.canvas.keyPressed(-7);
      assertFalse("the last help page resumes", screen.paused);
      endGame();
   }

   @Test
   public void finishedGameShowsItsResultAndKeepsTheRecords() throws Exception {
      BlockBoardScreen screen = play(1);
      screen.score = 123456;
      // Forcing the time to 0 makes the loop end the game. The result alert should carry the score
      // and strings[12].
      screen.timeLeft = 0;
      String result = result();
      assertTrue(result, result.indexOf("123456") >= 0 && result.indexOf(GameCanvas.strings[12]) >= 0);
      // A fresh canvas reads the records back, showing that the best score and the first-run flag
      // were stored.
      GameCanvas restarted = new GameCanvas(Emulator.midlet());
      assertEquals(123456, restarted.bestScore);
      assertFalse(restarted.firstRun);
      assertFalse("no saved game is left", has(restarted.showTitle(false), GameCanvas.strings[3]));
   }

   @Test
   public void saveAndQuitThenContinueBringsTheGameBack() throws Exception {
      BlockBoardScreen screen = play(2);
      screen.canvas.keyPressed(-7);
      screen.level = 4;
      screen.score = 777;
      byte[] cells = (byte[])screen.grid.cells.clone();
      // Menu item 8 saves and quits, which resets the score. Title item 3 then restores mode,
      // level, score and cells.
      choose(screen.canvas.gameMenu, GameCanvas.strings[8]);
      assertEquals(0, screen.score);
      choose(screen.canvas.titleMenu, GameCanvas.strings[3]);
      waitUntil("the board is back", () -> screen.state == 6 && screen.boardVisible);
      assertEquals(1, screen.getMode());
      assertEquals(4, screen.level);
      assertEquals(777, screen.score);
      assertArrayEquals(cells, screen.grid.cells);
      assertTrue(endGame().indexOf("777") >= 0);
      // The MIDlet keeps the same canvas object across save and continue.
      assertSame(screen.canvas, Emulator.midlet().canvas);
   }
}
