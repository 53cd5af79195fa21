/*
 * Each test builds a screen through Emulator.screen, replaces its board with a layout from
 * Emulator.board and then calls BlockGrid directly, reading its public arrays and counters, so no
 * game loop or clock takes part. Cells are indexed column * ROWS + row, and kinds is set by hand
 * before an action where a test needs a special.
 */
package com.ea.blockd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class BlockGridTest {
   @Test
   public void groupsScoreBySizeAndSpecials() throws Exception {
      BlockBoardScreen screen = Emulator.screen(0);
      // Column 0 reads 0,0,0,2 bottom-up and column 1 starts with a 0, so the cursor at 0,0 sits
      // on a group of four 0s.
      BlockGrid grid = Emulator.board(screen, "0002 01 4");
      grid.kinds[1] = 2;
      grid.moveCursor(0, 0);
      assertEquals(4, grid.chain);
      assertEquals(2, grid.multiplier);
      assertTrue(grid.clearGroup());
      // 4 pieces x 10 x multiplier 2 = 80, the same value matchesA reports.
      assertEquals(4 * 10 * 2, grid.cleared);
      assertEquals(80, grid.matchesA());
      assertEquals(0, grid.matchesB());
      // Seven pieces on the board minus the four cleared leaves 3.
      assertEquals(3, grid.piecesLeft);
      assertTrue(grid.isExploding());

      // The cursor is expected to land on a one-piece group, so clearGroup returns false and
      // cleared stays put.
      grid.moveCursor(9, 0);
      int cleared = grid.cleared;
      assertFalse("a lone piece does not clear", grid.clearGroup());
      assertEquals(cleared, grid.cleared);
      grid.moveCursor(-9, 4);
      // Once the cursor is on a cell with no group, chain reads 0.
      assertEquals(0, grid.chain);
   }

   @Test
   public void explodedPiecesFallAndEmptyColumnsClose() throws Exception {
      BlockBoardScreen screen = Emulator.screen(0);
      // Columns 1,2 / 3,3 / 4,5. Clearing the 3s empties column 1, so column 2 shifts left to
      // start at index 13 (ROWS = 13) and index 26 becomes empty.
      BlockGrid grid = Emulator.board(screen, "12 33 45");
      grid.moveCursor(1, 0);
      assertTrue(grid.clearGroup());
      // Four ticks are what the test allows for the explosion, the fall and the column shift to
      // finish.
      for(int tick = 0; tick < 4; ++tick) {
         grid.tick();
      }

      assertFalse(grid.isExploding());
      assertEquals(1, grid.cells[0]);
      assertEquals(2, grid.cells[1]);
      assertEquals("column 2 moved into the gap", 4, grid.cells[13]);
      assertEquals(5, grid.cells[14]);
      assertEquals(-1, grid.cells[26]);
   }

   @Test
   public void levelEndsWhenNoGroupIsLeft() throws Exception {
      BlockBoardScreen screen = Emulator.screen(0);
      // No two equal colours touch here, across or up and down. The next two boards have a
      // horizontal pair of 1s and a vertical pair of 1s.
      assertFalse(Emulator.board(screen, "01 10 01").hasMove());
      assertTrue(Emulator.board(screen, "01 21 30").hasMove());
      assertTrue(Emulator.board(screen, "011 234").hasMove());
   }

   @Test
   public void startDropPlacesTheEarnedSpecials() throws Exception {
      BlockBoardScreen screen = Emulator.screen(0);
      // The test expects two kind-1 and three kind-3 specials from startDrop(2, 0, 3), and no
      // empty cell left.
      screen.level = 5;
      screen.grid.startDrop(2, 0, 3);
      assertEquals(2, Emulator.count(screen.grid.kinds, 1));
      assertEquals(0, Emulator.count(screen.grid.kinds, 2));
      assertEquals(3, Emulator.count(screen.grid.kinds, 3));
      assertEquals(0, Emulator.count(screen.grid.cells, -1));
   }

   @Test
   public void leftoversFlyOffOneByOneOrAllAtOnce() throws Exception {
      BlockBoardScreen screen = Emulator.screen(1);
      BlockGrid grid = Emulator.board(screen, "01 2 3");
      // With four pieces, takeLeftover sends one off as a widget and clearRemaining(true) sends
      // the other three. After that neither call finds anything.
      assertTrue(grid.takeLeftover());
      assertEquals(3, grid.piecesLeft);
      assertEquals(1, screen.widgets.size());
      assertEquals(3, grid.clearRemaining(true));
      assertEquals(4, screen.widgets.size());
      assertFalse(grid.takeLeftover());
      assertEquals(0, grid.clearRemaining(false));
   }

   @Test
   public void bombBlowsTheThreeByThreeAroundTheCursor() throws Exception {
      BlockBoardScreen screen = Emulator.screen(1);
      // No two neighbours match on this 4x4 board, yet the bomb at 1,1 still marks all nine cells
      // of its 3x3 in blast.
      BlockGrid grid = Emulator.board(screen, "0123 1230 2301 3012");
      grid.moveCursor(1, 1);
      assertTrue(grid.useBomb());
      assertEquals(9, Emulator.count(grid.blast, 1));
      assertTrue(screen.awaitingDrop);
      grid.moveCursor(5, 0);
      // The cursor now lies where no piece is, so the bomb is refused.
      assertFalse("no piece under the cursor", grid.useBomb());
   }

   @Test
   public void saveAndLoadKeepTheBoard() throws Exception {
      BlockBoardScreen screen = Emulator.screen(0);
      BlockGrid grid = Emulator.board(screen, "0123 45");
      grid.kinds[1] = 3;
      grid.moveCursor(1, 1);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      grid.save(new DataOutputStream(bytes));
      // Cloned because grid.cells is the live array that load writes to or replaces.
      byte[] cells = (byte[])grid.cells.clone();
      grid.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertArrayEquals(cells, grid.cells);
      assertEquals(3, grid.kinds[1]);
      assertEquals(12, grid.cursorX());
      assertEquals(0, grid.matchesA());

      // Five zero bytes are too short a record, and load is expected to drop the board rather than
      // keep the old one.
      grid.load(new DataInputStream(new ByteArrayInputStream(new byte[5])));
      assertNull("a short record leaves no board", grid.cells);
   }
}
