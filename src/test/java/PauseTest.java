/*
 * Starts a round, then pauses and resumes with the left soft key and checks that the clock stood
 * still. It then pauses through the MIDlet's pauseApp and leaves to the main menu with the right
 * soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{

   /**
    * PAUSE stops the clock and RESUME goes on from there; losing focus pauses too, and MENU goes
    * back to the main menu.
    */
   @Test
   public void pauseStopsTheClockAndMenuLeaves()
   {
      PhotoSpotCanvas canvas = GameHarness.launchToMenu();
      GameHarness.startGame();
      GameHarness.sleep(1000);

      GameHarness.key(-6);
      assertEquals(4, GameHarness.get("gamePhase"));
      assertEquals((byte) 11, GameHarness.get("softKeyLeft"));
      // While paused, stateStartTime holds the milliseconds already played, here at least the one
      // second slept.
      long elapsed = (Long) GameHarness.get("stateStartTime");
      assertTrue(elapsed >= 1000);

      GameHarness.sleep(1500);
      // After 1.5 seconds the game must still be paused.
      assertEquals(4, GameHarness.get("gamePhase"));

      GameHarness.key(-6);
      assertEquals(1, GameHarness.get("gamePhase"));
      long resumed = System.currentTimeMillis() - (Long) GameHarness.get("lastKeyTime");
      // Resuming sets lastKeyTime back by the time already played, so the clock goes on within a
      // second of where it stopped.
      assertTrue(resumed >= elapsed && resumed < elapsed + 1000);

      ((RenePhotoSpot) MIDletBridge.getCurrentMIDlet()).pauseApp();
      assertEquals(4, GameHarness.get("gamePhase"));
      assertFalse((Boolean) GameHarness.get("active"));

      canvas.showNotify();
      GameHarness.key(-7);
      GameHarness.waitForStep((byte) 3, 2000);
      // The game is back in the main menu, not in the high-score view.
      assertFalse((Boolean) GameHarness.get("highScoreMode"));
   }
}
