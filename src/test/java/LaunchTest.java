/*
 * Launches the game fresh and goes through splash and logo to the menu. It then checks the menu
 * items, the soft keys and the drawn labels, and that the "opt" store holds one record of 33 zero
 * bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LaunchTest
{

   /**
    * Splash, logo and main menu, the first two skipped by a key press and a tap.
    */
   @Test
   public void startsThroughSplashAndLogoToTheMenu() throws Exception
   {
      GameHarness.launch();

      GameHarness.waitForStep((byte) 1, 10000);
      // 53 is KEY_NUM5, and the tap is the centre of the 360 by 640 screen.
      GameHarness.key(53);
      GameHarness.waitForStep((byte) 2, 1000);
      GameHarness.tap(180, 320);
      GameHarness.waitForStep((byte) 3, 1000);

      assertArrayEquals(new byte[] {4, 9, 8}, (byte[]) GameHarness.get("menuItems"));
      assertEquals((byte) 0, GameHarness.get("softKeyLeft"));
      assertEquals((byte) 7, GameHarness.get("softKeyRight"));
      // The soft-key labels share one line top, so they join into the last row.
      assertEquals("[START, HIGHSCORES, HELP, SELECTEXIT]",
              new ArrayList<String>(GameHarness.rows().values()).toString());

      RecordStore store = RecordStore.openRecordStore("opt", false);
      assertArrayEquals(new byte[33], store.getRecord(1));
      store.closeRecordStore();
   }
}
