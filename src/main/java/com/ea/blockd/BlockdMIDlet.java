/*
 * Creates the canvas on the first start and opens the title menu; on later starts it restores
 * whatever was shown at the last pause. Pausing and destroying both store a running game without
 * ending it.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the title menu the first time and, after a pause, what was shown before it.
 * A game in play is saved whenever the phone pauses or ends the application.
 */
public final class BlockdMIDlet extends MIDlet {
   GameCanvas canvas;
   Displayable current;

   protected final void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
         this.canvas.showTitle(true);
      } else if (this.current != null) {
         Display.getDisplay(this).setCurrent(this.current);
      }
   }

   protected final void pauseApp() {
      // Remembered so the next startApp shows the same menu, alert or canvas again.
      this.current = Display.getDisplay(this).getCurrent();
      this.canvas.saveGame(false);
   }

   protected final void destroyApp(boolean unconditional) {
      this.canvas.saveGame(false);
   }
}
