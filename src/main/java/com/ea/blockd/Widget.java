/*
 * Moves one sprite frame along a falling path, one step per draw, and reports once when it has
 * left a bounding rectangle. setSprite and setBounds must come before draw or isAlive, which read
 * both.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Graphics;

/**
 * A piece flying off the board: each draw moves it one step and gravity bends its path down.
 */
final class Widget {
   SpriteSheet sprite;
   int frame;
   int x;
   int y;
   int speedX;
   int speedY;
   int boundsX;
   int boundsY;
   int boundsWidth;
   int boundsHeight;
   boolean triggered = false;

   Widget(int frame, int x, int y, int speedX, int speedY) {
      this.frame = frame;
      this.x = x;
      this.y = y;
      this.speedX = speedX;
      this.speedY = speedY;
   }

   public final void setSprite(SpriteSheet sprite) {
      this.sprite = sprite;
   }

   public final void setBounds(int x, int y, int width, int height) {
      this.boundsX = x;
      this.boundsY = y;
      this.boundsWidth = width;
      this.boundsHeight = height;
   }

   public final void draw(Graphics graphics) {
      this.sprite.setFrame(this.frame, 0);
      this.sprite.draw(graphics, this.x, this.y);
      // The position moves after drawing, so the first draw shows the start point. speedY grows by
      // one per draw: starting speeds -3, -2, -1 lift it 6 pixels before it turns and falls.
      this.x += this.speedX;
      this.y += this.speedY;
      ++this.speedY;
   }

   public final boolean isAlive() {
      // An overlap test with open edges: a sprite whose right edge equals boundsX counts as gone.
      return this.x + this.sprite.width() > this.boundsX && this.x < this.boundsX + this.boundsWidth
            && this.y + this.sprite.height() > this.boundsY && this.y < this.boundsY + this.boundsHeight;
   }

   /**
    * True on the one call after the widget has left its bounds.
    */
   public final boolean isTriggered() {
      if (this.triggered || this.isAlive()) {
         return false;
      }

      this.triggered = true;
      return true;
   }
}
