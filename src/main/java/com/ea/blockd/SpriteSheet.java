/*
 * Cuts a loaded image into a grid of equal frames and shows one frame by offsetting the whole
 * image so that cell lands at the target point. setFrame or nextFrame choose the cell. draw clips
 * to the frame rectangle and then restores the clip, while paint leaves clipping to the caller.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into columns x rows equal frames. nextFrame() cycles the column over first .. end -
 * 1 of the range.
 */
final class SpriteSheet {
   public Image image;
   int frameWidth;
   int frameHeight;
   int column = 0;
   int row = 0;
   int first = 0;
   int end;

   public SpriteSheet(String name, int columns, int rows) {
      this.image = ResourceLoader.loadImage(name);
      // Integer division: a 75-pixel-wide image over 6 columns gives 12-pixel frames and drops the
      // 3 leftover pixels.
      this.frameWidth = this.image.getWidth() / columns;
      this.frameHeight = this.image.getHeight() / rows;
      // The default range covers every column of the sheet, from first = 0.
      this.end = columns;
   }

   public final void setFrame(int column, int row) {
      this.column = column;
      this.row = row;
   }

   public final void setRange(int first, int end) {
      this.first = first;
      this.end = end;
   }

   public final void nextFrame() {
      // A column that setFrame put below first also snaps back to first, so from column 0 with
      // range 4..6 the steps run 4, 5, 4.
      if (++this.column >= this.end || this.column < this.first) {
         this.column = this.first;
      }
   }

   public final int width() {
      return this.frameWidth;
   }

   public final int height() {
      return this.frameHeight;
   }

   /**
    * Draws the current frame only; the caller's clip is restored afterwards.
    */
   public final void draw(Graphics graphics, int x, int y) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(x, y, this.frameWidth, this.frameHeight);
      this.paint(graphics, x, y);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Places the whole image so the current frame lands at x, y; only the caller's clip limits it.
    */
   public final void paint(Graphics graphics, int x, int y) {
      graphics.drawImage(this.image, x - this.column * this.frameWidth, y - this.row * this.frameHeight, Graphics.TOP | Graphics.LEFT);
   }
}
