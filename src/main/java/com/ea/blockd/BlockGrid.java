/*
 * Holds the board in three parallel per-cell arrays and applies its rules. It fills a level, finds
 * the same-colour group under the cursor, scores that group and marks it exploding. Each tick then
 * advances the explosion frames, removes finished cells and collapses the board. The arrays exist
 * only between create and clear, so every other method needs a board built first. The screen held
 * in screen supplies level, mode, bombs and sprites, and it receives hints, flying widgets and the
 * pointsDrawn redraw flag. The static originX, limitY and areaHeight must hold the board layout
 * before any drawing or fly call.
 */
package com.ea.blockd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The board: 10 columns of 13 rows, row 0 standing on limitY. A cell is empty (-1) or one of six
 * colours; in mode 0 it may also carry a special of kind A, B or C. Cells are stored column by
 * column, so index = column * 13 + row.
 */
final class BlockGrid {
   static final int COLUMNS = 10;
   static final int ROWS = 13;
   /**
    * Equals COLUMNS * ROWS; all three per-cell arrays and every group buffer have this length.
    */
   static final int CELLS = 130;
   /**
    * Shared by every grid; cellX, cellY and paintPieces read these to place cells, so they must be
    * set before drawing.
    */
   static int originX;
   static int areaHeight;
   static int z;
   static int limitY;
   BlockBoardScreen screen;
   Random random = new Random();
   /**
    * Null while there is no board.
    */
   byte[] cells;
   /**
    * 0 plain, 1..3 the specials of kinds A, B and C.
    */
   byte[] kinds;
   /**
    * 0 at rest, 1..4 the explosion frame plus one.
    */
   byte[] blast;
   int cursorColumn;
   int cursorRow;
   /**
    * Count of cells holding a piece that is not exploding; rebuild recomputes it.
    */
   public int piecesLeft;
   public int cleared;
   /**
    * Size of the group under the cursor, 0 when the cursor cell is empty or exploding.
    */
   public int chain;
   /**
    * Subtracted from the group size in clearGroup's score, so with 2 a pair scores 0.
    */
   public int chainBase = 2;
   /**
    * One plus the number of specials in the cursor's group.
    */
   public int multiplier = 1;
   /**
    * Each counter cycles 0..6 on tick; paintPieces uses frameC for kind 1, frameB for kind 2 and
    * frameD for kind 3.
    */
   public int frameA;
   public int frameB;
   public int frameC;
   public int frameD;
   /**
    * Points of the last clear, credited to one of three colour bands by clearGroup and read
    * through matchesA, matchesB and matchesC.
    */
   int progressA;
   int progressB;
   int progressC;
   /**
    * Ticks since the last clear or level start; at 40 in mode 0, tick starts asking the screen for
    * a hint.
    */
   int idleTicks;

   public BlockGrid(BlockBoardScreen screen) {
      this.screen = screen;
   }

   /**
    * Drops the arrays, so build must run before any method that reads cells.
    */
   public final void clear() {
      this.cells = null;
      this.kinds = null;
      this.blast = null;
      this.cursorColumn = 0;
      this.cursorRow = 0;
      this.piecesLeft = 0;
      this.cleared = 0;
      this.chain = 0;
      this.multiplier = 1;
      this.progressA = 0;
      this.progressB = 0;
      this.progressC = 0;
      this.idleTicks = 0;
   }

   public final void build() {
      if (this.cells == null) {
         this.create();
      }
   }

   /**
    * Java zero-fills new arrays, so kinds and blast already read as plain and at rest; only cells
    * needs -1.
    */
   private void create() {
      this.cells = new byte[CELLS];
      this.kinds = new byte[CELLS];
      this.blast = new byte[CELLS];

      for(int index = 0; index < CELLS; ++index) {
         this.cells[index] = -1;
      }
   }

   /**
    * Fills every cell with one of 3 + level colours, six at most.
    */
   public final void startLevel(int level) {
      // Replaces the arrays, so specials and explosions of an earlier board are gone.
      this.create();
      // Level 0 gives colours 0..2, level 2 gives 0..4, and from level 3 on all six colours 0..5
      // are used.
      int colours = Math.min(3 + level, 6);

      for(int index = 0; index < CELLS; ++index) {
         this.cells[index] = (byte)this.random.nextInt(colours);
      }

      this.idleTicks = 0;
   }

   public final void startDrop(int countA, int countB, int countC) {
      this.startLevel(this.screen.level);
      this.placeSpecials(countA, 1);
      this.placeSpecials(countB, 2);
      this.placeSpecials(countC, 3);
   }

   /**
    * Retries random cells until count unmarked ones are found, so count must not exceed the
    * unmarked cells left, or the loop cannot end.
    */
   private void placeSpecials(int count, int kind) {
      while(count > 0) {
         int index = this.random.nextInt(CELLS);
         if (this.kinds[index] == 0) {
            this.kinds[index] = (byte)kind;
            --count;
         }
      }
   }

   public final void rebuild() {
      this.piecesLeft = 0;

      for(int index = 0; index < CELLS; ++index) {
         // Exploding cells still hold their colour, so blast must be checked as well.
         if (this.cells[index] >= 0 && this.blast[index] == 0) {
            ++this.piecesLeft;
         }
      }

      this.updateChain();
   }

   private boolean isPiece(int index) {
      return this.cells[index] >= 0 && this.blast[index] == 0;
   }

   /**
    * Collects the same-colour group (4-neighbour, no exploding cells) that holds index into group
    * and returns its size; 0 when index holds no piece.
    */
   private int findGroup(int index, int[] group) {
      if (!this.isPiece(index)) {
         return 0;
      }

      // A fresh visited set for each call; group doubles as the breadth-first queue, with next
      // walking it while size grows.
      boolean[] seen = new boolean[CELLS];
      byte colour = this.cells[index];
      int size = 1;
      group[0] = index;
      seen[index] = true;

      for(int next = 0; next < size; ++next) {
         int cell = group[next];
         int column = cell / ROWS;
         int row = cell % ROWS;

         for(int side = 0; side < 4; ++side) {
            // Sides 0 and 1 step one column left and right; sides 2 and 3 step one row down and
            // up.
            int neighbourColumn = column + (side == 0 ? -1 : side == 1 ? 1 : 0);
            int neighbourRow = row + (side == 2 ? -1 : side == 3 ? 1 : 0);
            // neighbour can be out of range here, but the bounds tests come first in the && chain,
            // so seen and isPiece only ever get valid indexes.
            int neighbour = neighbourColumn * ROWS + neighbourRow;
            if (neighbourColumn >= 0 && neighbourColumn < COLUMNS && neighbourRow >= 0 && neighbourRow < ROWS
                  && !seen[neighbour] && this.isPiece(neighbour) && this.cells[neighbour] == colour) {
               seen[neighbour] = true;
               group[size++] = neighbour;
            }
         }
      }

      return size;
   }

   private int specialsIn(int[] group, int size) {
      int count = 0;

      for(int index = 0; index < size; ++index) {
         if (this.kinds[group[index]] != 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Clears the screen's pointsDrawn only when chain or multiplier actually changed, so the score
    * preview is redrawn once per change.
    */
   private void updateChain() {
      int[] group = new int[CELLS];
      int size = this.findGroup(this.cursorIndex(), group);
      // An empty cursor cell gives size 0 and a lone piece size 1; without specials both give
      // multiplier 1.
      int specials = 1 + this.specialsIn(group, size);
      if (size != this.chain || specials != this.multiplier) {
         this.chain = size;
         this.multiplier = specials;
         this.screen.pointsDrawn = false;
      }
   }

   /**
    * Index of a cell with a same-colour neighbour above or to the right, or -1 when no move is
    * left.
    */
   private int findMove() {
      // Going upward through the indexes, index + 1 is the cell above and index + ROWS the cell in
      // the next column, so each adjacent pair is tested once.
      for(int index = 0; index < CELLS; ++index) {
         if (this.isPiece(index)) {
            // The row test keeps index + 1 from wrapping onto row 0 of the next column.
            if (index % ROWS < ROWS - 1 && this.isPiece(index + 1) && this.cells[index + 1] == this.cells[index]) {
               return index;
            }

            if (index + ROWS < CELLS && this.isPiece(index + ROWS) && this.cells[index + ROWS] == this.cells[index]) {
               return index;
            }
         }
      }

      return -1;
   }

   public final boolean hasMove() {
      return this.findMove() >= 0;
   }

   /**
    * Only groups of two or more clear; their cells are marked exploding here and emptied later by
    * tick.
    */
   public final boolean clearGroup() {
      int[] group = new int[CELLS];
      int size = this.findGroup(this.cursorIndex(), group);
      if (size < 2) {
         return false;
      }

      this.multiplier = 1 + this.specialsIn(group, size);
      // With chainBase 2, a group of 5 holding one special scores (5 - 2) * (5 - 2) * 10 * 2 =
      // 180.
      this.cleared = (size - this.chainBase) * (size - this.chainBase) * 10 * this.multiplier;
      int colour = this.cells[group[0]];
      // Colours 0..1 credit progressA, 2..3 progressB and 4..5 progressC; the other two bands are
      // zeroed, so each clear credits only one.
      this.progressA = colour < 2 ? this.cleared : 0;
      this.progressB = colour == 2 || colour == 3 ? this.cleared : 0;
      this.progressC = colour > 3 ? this.cleared : 0;

      for(int index = 0; index < size; ++index) {
         this.blast[group[index]] = 1;
      }

      this.idleTicks = 0;
      // rebuild takes the exploding cells out of piecesLeft at once and updates the preview for
      // the cursor.
      this.rebuild();
      return true;
   }

   public final int matchesA() {
      return this.progressA;
   }

   public final int matchesB() {
      return this.progressB;
   }

   public final int matchesC() {
      return this.progressC;
   }

   /**
    * Called once a frame. A marked cell shows blast frames 0..3 and is emptied on the fourth tick
    * after marking, because blast climbs 1 to 4 and cells already at 4 are cleared.
    */
   public final void tick() {
      this.frameA = (this.frameA + 1) % 7;
      this.frameB = (this.frameB + 1) % 7;
      this.frameC = (this.frameC + 1) % 7;
      this.frameD = (this.frameD + 1) % 7;
      boolean removed = false;

      for(int index = 0; index < CELLS; ++index) {
         if (this.blast[index] >= 4) {
            this.cells[index] = -1;
            this.kinds[index] = 0;
            this.blast[index] = 0;
            removed = true;
         } else if (this.blast[index] > 0) {
            ++this.blast[index];
         }
      }

      if (removed) {
         // The collapse runs only after removals; the preview is refreshed afterwards because the
         // cursor cell may now hold another piece.
         this.collapse();
         this.updateChain();
      }

      // Thanks to the && order, idleTicks counts only in mode 0 while nothing explodes and no drop
      // is awaited. Once it reaches 40, hintShow is called every tick while moves remain.
      if (this.screen.mode == 0 && !this.isExploding() && !this.screen.awaitingDrop && ++this.idleTicks >= 40 && this.hasMove()) {
         this.screen.hintShow();
      }
   }

   /**
    * Lets pieces fall down their columns, then closes up every empty column from the right.
    */
   private void collapse() {
      // target counts the non-empty columns found so far. It never passes column, and row never
      // passes source, so each copy writes to an index already read.
      int target = 0;

      for(int column = 0; column < COLUMNS; ++column) {
         int row = 0;

         for(int source = 0; source < ROWS; ++source) {
            int from = column * ROWS + source;
            // Cells that are still exploding keep a colour, so they move along with their blast
            // state.
            if (this.cells[from] >= 0) {
               this.moveCell(from, target * ROWS + row++);
            }
         }

         if (row > 0) {
            for(; row < ROWS; ++row) {
               this.moveCell(-1, target * ROWS + row);
            }

            ++target;
         }
      }

      // Columns from target on are emptied, since their pieces have already been copied left.
      for(int index = target * ROWS; index < CELLS; ++index) {
         this.moveCell(-1, index);
      }
   }

   /**
    * Moves the cell at from to to; from -1 empties to.
    */
   private void moveCell(int from, int to) {
      // All three arrays move together, so a piece keeps its special and its explosion frame.
      this.cells[to] = from < 0 ? -1 : this.cells[from];
      this.kinds[to] = from < 0 ? 0 : this.kinds[from];
      this.blast[to] = from < 0 ? 0 : this.blast[from];
   }

   public final boolean isExploding() {
      for(int index = 0; index < CELLS; ++index) {
         if (this.blast[index] > 0) {
            return true;
         }
      }

      return false;
   }

   public final boolean isSettled() {
      return !this.isExploding();
   }

   public final void moveCursor(int dx, int dy) {
      // Clamped to the board, so a step past an edge leaves the cursor where it is; the preview is
      // refreshed either way.
      this.cursorColumn = Math.max(0, Math.min(COLUMNS - 1, this.cursorColumn + dx));
      this.cursorRow = Math.max(0, Math.min(ROWS - 1, this.cursorRow + dy));
      this.updateChain();
   }

   private int cursorIndex() {
      return this.cursorColumn * ROWS + this.cursorRow;
   }

   public final int cursorX() {
      return cellX(this.cursorIndex());
   }

   public final int cursorY() {
      return cellY(this.cursorIndex());
   }

   /**
    * A cell's top-left, relative to the board's top-left.
    */
   private static int cellX(int index) {
      // Cells are 12 pixels square; column 3 starts at originX + 36.
      return originX + index / ROWS * 12;
   }

   private static int cellY(int index) {
      // Rows grow upward from limitY: row 0 spans limitY - 12 to limitY, and row 12 starts at
      // limitY - 156.
      return limitY - (index % ROWS + 1) * 12;
   }

   /**
    * On a piece, the 3 x 3 cells around the cursor explode and the screen checks the board again.
    */
   public final boolean useBomb() {
      // An empty or exploding cursor cell does nothing and returns false.
      if (!this.isPiece(this.cursorIndex())) {
         return false;
      }

      for(int column = this.cursorColumn - 1; column <= this.cursorColumn + 1; ++column) {
         for(int row = this.cursorRow - 1; row <= this.cursorRow + 1; ++row) {
            // Off-board positions are skipped, so a bomb in a corner hits at most 4 cells.
            if (column >= 0 && column < COLUMNS && row >= 0 && row < ROWS && this.isPiece(column * ROWS + row)) {
               this.blast[column * ROWS + row] = 1;
            }
         }
      }

      // While awaitingDrop is set, the canvas loop stops re-enabling input and tick shows no
      // hints.
      this.screen.awaitingDrop = true;
      this.rebuild();
      return true;
   }

   /**
    * Removes the top piece of the rightmost column, so no other piece has to move.
    */
   public final boolean takeLeftover() {
      // Exploding cells are passed over; nothing needs to collapse because no piece sits above the
      // one taken.
      for(int index = CELLS - 1; index >= 0; --index) {
         if (this.isPiece(index)) {
            this.fly(index);
            this.moveCell(-1, index);
            this.rebuild();
            return true;
         }
      }

      return false;
   }

   /**
    * Empties every cell, exploding ones included, but counts and flies only live pieces; fly must
    * come before moveCell erases the colour.
    */
   public final int clearRemaining(boolean fly) {
      int count = 0;

      for(int index = 0; index < CELLS; ++index) {
         if (this.isPiece(index)) {
            ++count;
            if (fly) {
               this.fly(index);
            }
         }

         this.moveCell(-1, index);
      }

      this.rebuild();
      return count;
   }

   private void fly(int index) {
      // Passes the piece colour, its screen position and two random values, in -3..3 and -6..-2.
      this.screen.addWidget(new Widget(this.cells[index], this.screen.boardX + cellX(index), this.screen.boardY + cellY(index),
            this.random.nextInt(7) - 3, -2 - this.random.nextInt(5)));
   }

   public final void paintPieces(Graphics graphics, int left, int top) {
      graphics.setColor(0);
      // 120 is 10 columns of 12 pixels; the fill makes empty cells show black.
      graphics.fillRect(left + originX, top, 120, areaHeight);

      for(int index = 0; index < CELLS; ++index) {
         if (this.cells[index] >= 0) {
            int cellX = left + cellX(index);
            int cellY = top + cellY(index);
            if (this.blast[index] > 0) {
               // An exploding cell shows explosion frame blast - 1, from 0 to 3, in place of the
               // piece.
               this.screen.explosionSprite.setFrame(this.blast[index] - 1, 0);
               this.screen.explosionSprite.draw(graphics, cellX, cellY);
            } else {
               graphics.drawImage(this.screen.pieceImages[this.cells[index]], cellX, cellY, Graphics.TOP | Graphics.LEFT);
               // Each special kind picks its own sprite row and animation counter before the
               // shared draw below.
               if (this.kinds[index] == 1) {
                  this.screen.specialSprites.setFrame(5, this.frameC);
               } else if (this.kinds[index] == 2) {
                  this.screen.specialSprites.setFrame(1, this.frameB);
               } else if (this.kinds[index] == 3) {
                  this.screen.specialSprites.setFrame(2, this.frameD);
               }

               if (this.kinds[index] != 0) {
                  this.screen.specialSprites.draw(graphics, cellX, cellY);
               }
            }
         }
      }
   }

   public final void paintCursor(Graphics graphics, int left, int yLimit) {
      this.screen.markerSprite.setFrame(0, 0);
      this.screen.markerSprite.draw(graphics, left + this.cursorX(), yLimit);
   }

   public final void paintShadow(Graphics graphics, int left, int yLimit) {
      if (this.screen.bombs > 0) {
         graphics.setColor(0xFFFFFF);
         // The 36-pixel box starts one cell left of the cursor and at the top of the row above it,
         // outlining the 3 x 3 bomb reach; it is drawn only while bombs remain.
         graphics.drawRect(left + this.cursorX() - 12, yLimit - (this.cursorRow + 2) * 12, 35, 35);
      }
   }

   public final void paintHint(Graphics graphics, int left, int yLimit) {
      int[] group = new int[CELLS];
      // The first move is looked up again on every call and its whole group is outlined; when no
      // move is left, size is 0 and nothing is drawn.
      int move = this.findMove();
      int size = move < 0 ? 0 : this.findGroup(move, group);
      graphics.setColor(0xFFFFFF);

      for(int index = 0; index < size; ++index) {
         graphics.drawRect(left + cellX(group[index]), yLimit - limitY + cellY(group[index]), 10, 10);
      }
   }

   /**
    * Exploding cells are written as empty and fall into place on load.
    */
   public final void save(DataOutputStream out) {
      try {
         // The layout is 130 pairs of colour and kind in cell order, then cursor column and row:
         // 262 bytes in all. Write errors are ignored.
         for(int index = 0; index < CELLS; ++index) {
            out.writeByte(this.isPiece(index) ? this.cells[index] : -1);
            // The kind of an exploding cell is written as it is, but load's collapse drops it,
            // because empty cells are not moved.
            out.writeByte(this.kinds[index]);
         }

         out.writeByte(this.cursorColumn);
         out.writeByte(this.cursorRow);
      } catch (Exception e) {
      }
   }

   public final void load(DataInputStream in) {
      // clear resets the counters and the cursor; chain, multiplier and piecesLeft keep these
      // reset values until a later rebuild.
      this.clear();
      this.create();

      try {
         for(int index = 0; index < CELLS; ++index) {
            this.cells[index] = in.readByte();
            this.kinds[index] = in.readByte();
         }

         this.cursorColumn = in.readByte();
         this.cursorRow = in.readByte();
         // Closes the gaps left by cells that were exploding when the game was saved.
         this.collapse();
      } catch (IOException e) {
         // On a short or failed read the board is dropped again, leaving cells null.
         this.clear();
      }
   }
}
