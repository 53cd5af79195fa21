/*
 * Draws and measures text in one font and colour. The same extra character spacing is used for
 * both, so the centred and right-aligned positions computed from stringWidth match what is drawn.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A system font drawn in one colour. spacing adds pixels between characters; when it is not 0 the
 * string is drawn a character at a time.
 */
final class GameFont {
   Font font;
   int color;
   int spacing = 0;

   GameFont(Font font, int color) {
      this.font = font;
      this.color = color;
   }

   public final void drawString(Graphics graphics, String text, int x, int y) {
      graphics.setFont(this.font);
      graphics.setColor(this.color);
      if (this.spacing == 0) {
         graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
         for(int index = 0; index < text.length(); ++index) {
            char character = text.charAt(index);
            graphics.drawChar(character, x, y, Graphics.TOP | Graphics.LEFT);
            // Advances by each character's width plus spacing, the same amount stringWidth counts
            // per character.
            x += this.font.charWidth(character) + this.spacing;
         }
      }
   }

   /**
    * align 0 draws from x, 1 centres on x and 2 ends at x.
    */
   public final void drawString(Graphics graphics, String text, int x, int y, int align) {
      if (align == 1) {
         // Half the width, rounded down by the shift: a 25-pixel string centred on 100 starts at
         // 88.
         x -= this.stringWidth(text) >> 1;
      } else if (align == 2) {
         x -= this.stringWidth(text);
      }

      this.drawString(graphics, text, x, y);
   }

   public final int stringWidth(String text) {
      // Counts spacing once for every character, including the last one.
      return this.font.stringWidth(text) + this.spacing * text.length();
   }

   public final int getHeight() {
      return this.font.getHeight();
   }
}
