/*
 * Writes a three-entry "txt" record right after launch, goes through splash and logo to the menu,
 * opens the high-score view and checks the rows it draws, their spacing, and that the pound key
 * leaves the view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreViewTest
{

   @Test
   public void listsTheStoredScoresInOrder() throws Exception
   {
      GameHarness.launch();
      RecordStore store = RecordStore.openRecordStore("txt", true);
      byte[] record = "ANNA|900|BEN|450|CORA|80|".getBytes("UTF-8");
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();

      GameHarness.waitForStep((byte) 1, 10000);
      GameHarness.key(-5);
      GameHarness.waitForStep((byte) 2, 1000);
      GameHarness.key(-5);
      GameHarness.waitForStep((byte) 3, 1000);
      // Down once, then fire, takes the second menu item.
      GameHarness.key(-2);
      GameHarness.key(-5);
      assertTrue((Boolean) GameHarness.get("highScoreMode"));

      int lineHeight = new ResourceLoader().loadBytes(4)[5];
      ArrayList<Map.Entry<Integer, String>> rows = new ArrayList<Map.Entry<Integer, String>>(GameHarness.rows().entrySet());
      // Rank, name and score share one row, read without the gap between them.
      String[] expected = {"HIGHSCORES", "1.ANNA900", "2.BEN450", "3.CORA80", "BACK"};

      assertEquals(expected.length, rows.size());
      for (int i = 0; i < expected.length; i++)
      {
         assertEquals(expected[i], rows.get(i).getValue());
      }
      // The three score lines must each be one line height below the last.
      for (int i = 2; i < 4; i++)
      {
         assertEquals(lineHeight, rows.get(i).getKey() - rows.get(i - 1).getKey());
      }

      // 35 is KEY_POUND, which the key masks join with the right soft key.
      GameHarness.key(35);
      assertFalse((Boolean) GameHarness.get("highScoreMode"));
   }
}
