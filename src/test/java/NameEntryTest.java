import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NameEntryTest
{

   /**
    * A whole game of 19 rounds, then a name typed by multi-tap with a correction by CLEAR: the
    * score is kept in the "txt" record and shown in the high-score view.
    */
   @Test
   public void aWholeGameEndsInTheTopTen() throws Exception
   {
      GameHarness.launchToMenu();
      GameHarness.startGame();

      for (int round = 0; round < 19; round++)
      {
         final int index = round;
         // Each round is waited for in play before its slots are tapped.
         GameHarness.waitFor("round " + round, () -> (Integer) GameHarness.get("roundIndex") == index
                 && (Integer) GameHarness.get("gamePhase") == 1, 3000);
         for (int slot = 0; slot < 4; slot++)
         {
            GameHarness.placeOn(slot);
         }
         GameHarness.next();
      }
      GameHarness.waitFor("name entry", () -> (Integer) GameHarness.get("gamePhase") == 2, 2000);
      int score = (Integer) GameHarness.get("score");
      assertTrue(score > 0);

      // CLEAR four times takes back the offered NAME.
      for (int i = 0; i < 4; i++)
      {
         GameHarness.key(-8);
      }
      GameHarness.key(50);
      GameHarness.key(50);
      // Waiting past the one-second multi-tap window fixes the letter, so the next key starts a
      // new one.
      GameHarness.sleep(1100);
      // Key 54 pressed three times moves through its letters to O.
      GameHarness.key(54);
      GameHarness.key(54);
      GameHarness.key(54);
      GameHarness.sleep(1100);
      // Key 51 adds a letter that CLEAR then takes back.
      GameHarness.key(51);
      GameHarness.key(-8);
      assertEquals("BO  ", GameHarness.get("nameInput"));

      GameHarness.key(-6);
      GameHarness.waitForStep((byte) 3, 2000);
      assertTrue((Boolean) GameHarness.get("highScoreMode"));

      RecordStore store = RecordStore.openRecordStore("txt", false);
      // The new score heads a fresh list, so the record starts with it, followed by an empty
      // place.
      assertTrue(new String(store.getRecord(1), "UTF-8").startsWith("BO  |" + score + "|AAA|0|"));
      store.closeRecordStore();
      // The row reads place, name and score with no spaces.
      assertTrue(GameHarness.rows().containsValue("1.BO" + score));
   }
}
