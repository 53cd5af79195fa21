/*
 * Checks two helpers against real resources of the running MIDlet: wrapping text into fixed-size
 * pages, and stepping and clipping a sprite frame.
 */
package com.ea.blockd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PartsTest {
   @Test
   public void wrapTextSplitsLinesAndPages() throws Exception {
      GameFont font = Emulator.midlet().canvas.messageFont;
      // The width fits "one two" exactly, so "three" starts the next line and two lines fill a
      // page.
      int width = font.stringWidth("one two");
      String[][] pages = ResourceLoader.wrapText("one two three unbreakableword four", width, 2, font);
      assertEquals(2, pages.length);
      assertArrayEquals(new String[] {"one two", "three"}, pages[0]);
      // A word wider than the limit gets a line of its own and is not split.
      assertArrayEquals(new String[] {"unbreakableword", "four"}, pages[1]);
      // Empty text still yields one page.
      assertEquals(1, ResourceLoader.wrapText("", width, 2, font).length);
   }

   @Test
   public void spriteSheetCyclesItsRangeAndKeepsTheClip() throws Exception {
      // Boots the MIDlet so ResourceLoader can load the image.
      Emulator.midlet();
      SpriteSheet cursor = new SpriteSheet("cursor-w", 6, 1);
      assertEquals(12, cursor.width());
      cursor.setRange(4, 6);
      // Column 0 lies below the range, so the first step jumps to 4.
      cursor.nextFrame();
      assertEquals(4, cursor.column);
      cursor.nextFrame();
      assertEquals(5, cursor.column);
      cursor.nextFrame();
      assertEquals(4, cursor.column);

      Graphics graphics = Image.createImage(50, 50).getGraphics();
      graphics.setClip(3, 4, 30, 20);
      cursor.draw(graphics, 10, 10);
      assertArrayEquals(new int[] {3, 4, 30, 20}, new int[] {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()});
   }
}
