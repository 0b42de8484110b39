import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{

   /**
    * With the null sound device, placing a marker starts the tap sound's player, and its end of
    * media brings it back to prefetched, even after a looped sound was refused meanwhile.
    */
   @Test
   public void placingAMarkerPlaysTheTapSound()
   {
      PhotoSpotCanvas canvas = GameHarness.launchToMenu();
      GameHarness.startGame();
      SoundPlayer sound = (SoundPlayer) GameHarness.get("soundPlayer");

      // Key code 53 is KEY_NUM5, which places a marker at the aim.
      canvas.keyPressed(53);
      GameHarness.waitFor("the tap sound", () -> sound.getState() == Player.STARTED, 1000);
      canvas.keyReleased(53);
      assertEquals((byte) 1, GameHarness.get("placedCount"));
      // The refused loop must not disturb the tap sound, which still plays to its end below.
      assertFalse(sound.playLooped(0));

      GameHarness.waitFor("its end of media", () -> sound.getState() == Player.PREFETCHED, 3000);
   }
}
