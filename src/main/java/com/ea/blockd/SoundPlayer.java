/*
 * Records the end time of each tone it starts, so isPlaying() answers from the clock alone without
 * asking the media system.
 */
package com.ea.blockd;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Plays each sound id as one tone: ids 1..20 climb the scale from middle C, and higher ids last
 * longer.
 */
final class SoundPlayer {
   long playingUntil = 0L;

   public final void play(int id) {
      // Example: id 4 lasts 80 + 40 = 120 ms.
      int duration = 80 + id * 10;
      this.playingUntil = System.currentTimeMillis() + duration;

      try {
         Manager.playTone(60 + id, duration, 80);
      } catch (MediaException e) {
      }
   }

   public final boolean isPlaying() {
      return System.currentTimeMillis() < this.playingUntil;
   }
}
