/*
 * midlet() boots the emulator on first use and caches it, so every test class shares one MIDlet
 * and its in-memory record stores. screen() builds a second canvas whose screen the test advances
 * with frame(). frame() fakes elapsed time by backdating lastFrameTime before each update and
 * paint. board() then overwrites that screen's grid with a chosen layout.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless device (RMS in memory) and drives screens
 * frame by frame on a game clock of its own.
 */
final class Emulator {
   static BlockdMIDlet midlet;
   static Graphics graphics = null;

   /**
    * synchronized with the null check, so concurrent first calls boot the emulator only once.
    */
   static synchronized BlockdMIDlet midlet() throws Exception {
      if (midlet == null) {
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[] {"--appclassloader", "system", "com.ea.blockd.BlockdMIDlet"});
         midlet = (BlockdMIDlet)MIDletBridge.getCurrentMIDlet();
         // Cleared before the title menu is awaited, so no game a test starts sees them set.
         BlockBoardScreen.tutorialA = false;
         BlockBoardScreen.tutorialB = false;
         waitFor(midlet.canvas.titleMenu);
         // An offscreen 208 x 208 image gives frame() something to paint on.
         graphics = Image.createImage(208, 208).getGraphics();
      }

      return midlet;
   }

   /**
    * A canvas the emulator never shows, so no loop runs and the test owns the clock.
    */
   static BlockBoardScreen screen(int mode) throws Exception {
      BlockBoardScreen screen = new GameCanvas(midlet()).screen;
      screen.start((byte)mode, false);
      // Runs 500 ms frames until state 6 is reached with no drop pending, the point where tests
      // can play.
      while(screen.state != 6 || screen.awaitingDrop) {
         frame(screen, 500);
      }

      return screen;
   }

   /**
    * One frame that took the given time: update, then paint (which moves flying pieces).
    */
   static void frame(BlockBoardScreen screen, int milliseconds) {
      // Backdating the last frame makes updateFrame see exactly this much time pass: four 250 ms
      // frames make one second of game time.
      screen.lastFrameTime = System.currentTimeMillis() - milliseconds;
      screen.updateFrame();
      screen.paint(graphics);
   }

   static void frames(BlockBoardScreen screen, int count, int milliseconds) {
      for(int index = 0; index < count; ++index) {
         frame(screen, milliseconds);
      }
   }

   /**
    * Lays a board out: columns left to right split by spaces, each bottom-up, a digit a colour and
    * '.' an empty cell.
    */
   static BlockGrid board(BlockBoardScreen screen, String layout) {
      BlockGrid grid = screen.grid;
      grid.clear();
      // clear and build give a fresh cell array before the layout is written. rebuild runs only
      // after the cells are written.
      grid.build();
      String[] columns = layout.split(" ");
      for(int column = 0; column < columns.length; ++column) {
         for(int row = 0; row < columns[column].length(); ++row) {
            char cell = columns[column].charAt(row);
            // '.' becomes -1, the empty value, and '3' becomes 3. Column c, row r lands at c *
            // ROWS + r.
            grid.cells[column * BlockGrid.ROWS + row] = (byte)(cell == '.' ? -1 : cell - '0');
         }
      }

      grid.rebuild();
      return grid;
   }

   static int count(byte[] cells, int value) {
      int count = 0;
      for(int index = 0; index < cells.length; ++index) {
         if (cells[index] == value) {
            ++count;
         }
      }

      return count;
   }

   static Displayable current() {
      return Display.getDisplay(midlet).getCurrent();
   }

   static void waitFor(Displayable displayable) throws Exception {
      // Up to 200 x 25 ms, about 5 seconds. On timeout it returns quietly, unlike waitUntil.
      for(int tries = 0; tries < 200 && current() != displayable; ++tries) {
         Thread.sleep(25L);
      }
   }
}
