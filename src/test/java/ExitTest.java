/*
 * Checks that the right soft key in the main menu ends the game: another MIDlet becomes current,
 * the game thread has stopped and painting is switched off.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{

   @Test
   public void rightSoftKeyInTheMenuEndsTheMidlet() throws Exception
   {
      GameHarness.launchToMenu();
      MIDlet game = MIDletBridge.getCurrentMIDlet();

      GameHarness.key(-7);

      // The game must give way within three seconds.
      GameHarness.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != game, 3000);
      assertFalse(((Thread) GameHarness.field(RenePhotoSpot.class, "gameThread").get(null)).isAlive());
      assertFalse(RenePhotoSpot.bReadyToPaint);
   }
}
