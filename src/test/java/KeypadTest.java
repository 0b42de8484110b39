import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeypadTest
{

   /**
    * The on-screen keypad's squares, a third of the screen wide and half that tall, in four rows
    * at the bottom: DEL removes, a key tapped again within a second moves to its next letter, and
    * OK confirms.
    */
   @Test
   public void tapsTypeAndConfirmTheName()
   {
      GameHarness.launchToMenu();
      playTheLastRound();

      for (int i = 0; i < 4; i++)
      {
         // (60, 610) is the left square of the bottom row, DEL.
         GameHarness.tap(60, 610);
      }
      assertEquals(" ", GameHarness.get("nameInput"));

      // (180, 430) is the middle square of the top row. The second tap within a second turns its
      // first letter into the next.
      GameHarness.tap(180, 430);
      GameHarness.tap(180, 430);
      assertEquals("B ", GameHarness.get("nameInput"));

      // (300, 610) is the right square of the bottom row, OK.
      GameHarness.tap(300, 610);
      GameHarness.waitForStep((byte) 3, 2000);
      assertTrue((Boolean) GameHarness.get("highScoreMode"));
      assertEquals("B ", GameHarness.get("playerName"));

      // The next game offers that name, with the caret right after it.
      GameHarness.key(-7);
      playTheLastRound();
      assertEquals(1, GameHarness.get("nameCaret"));
   }


   /**
    * Starts a game at its last round and places the four markers with fire, up to name entry.
    */
   private static void playTheLastRound()
   {
      GameHarness.startGame();
      // Index 18 is the last of the 19 rounds.
      GameHarness.set("roundIndex", 18);
      for (int i = 0; i < 4; i++)
      {
         // Each fire places one of the four markers.
         GameHarness.key(-5);
      }
      GameHarness.next();
      GameHarness.waitFor("name entry", () -> (Integer) GameHarness.get("gamePhase") == 2, 2000);
   }
}
