/*
 * Loads PNG images from the root of the jar by name and breaks text into pages of lines that fit a
 * width in a given font. A missing image throws a RuntimeException rather than returning null.
 */
package com.ea.blockd;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class ResourceLoader {
   public static Image loadImage(String name) {
      try {
         return Image.createImage((new StringBuffer()).append("/").append(name).append(".png").toString());
      } catch (IOException e) {
         throw new RuntimeException((new StringBuffer()).append("missing image ").append(name).toString());
      }
   }

   /**
    * Splits text at spaces into lines no wider than width; a word wider than that stands alone on
    * its line. The lines are grouped into pages of at most maxLines, and there is always a page.
    */
   public static String[][] wrapText(String text, int width, int maxLines, GameFont font) {
      Vector lines = new Vector();
      String line = null;
      int start = 0;

      // The <= lets the text after the last space be read as a word; start then passes the end of
      // the text and the loop stops.
      while(start <= text.length()) {
         // 32 is the space character.
         int end = text.indexOf(32, start);
         if (end < 0) {
            end = text.length();
         }

         String word = text.substring(start, end);
         start = end + 1;
         // Runs of spaces, and leading or trailing ones, give empty words, which are skipped.
         if (word.length() == 0) {
            continue;
         }

         if (line == null) {
            line = word;
         } else if (font.stringWidth((new StringBuffer()).append(line).append(" ").append(word).toString()) <= width) {
            line = (new StringBuffer()).append(line).append(" ").append(word).toString();
         } else {
            lines.addElement(line);
            line = word;
         }
      }

      // Text with no words still gives one empty line.
      if (line != null || lines.size() == 0) {
         lines.addElement(line == null ? "" : line);
      }

      // Rounds up: 7 lines with maxLines 3 give 3 pages holding 3, 3 and 1 lines.
      String[][] pages = new String[(lines.size() + maxLines - 1) / maxLines][];

      for(int page = 0; page < pages.length; ++page) {
         int count = Math.min(maxLines, lines.size() - page * maxLines);
         pages[page] = new String[count];

         for(int index = 0; index < count; ++index) {
            pages[page][index] = (String)lines.elementAt(page * maxLines + index);
         }
      }

      return pages;
   }
}
