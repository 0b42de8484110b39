import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

public class HelpTest
{

   /**
    * The help text, wrapped and drawn a line under a line, scrolls between 0 and its end and
    * goes back to the menu.
    */
   @Test
   public void showsScrollsAndLeavesTheHelp() throws Exception
   {
      PhotoSpotCanvas canvas = GameHarness.launchToMenu();
      int lineHeight = new ResourceLoader().loadBytes(4)[5];
      // Pack entry 49 holds the help text. %VERS% is replaced by the version before the text is
      // shown.
      String text = new String(new ResourceLoader().loadBytes(49), "UTF-8").replace("%VERS%", "1.0.00");

      // Down twice, then fire, picks HELP, the third menu item.
      GameHarness.key(-2);
      GameHarness.key(-2);
      GameHarness.key(-5);
      assertTrue((Boolean) GameHarness.get("helpMode"));

      assertEquals(text, GameHarness.get("helpText"));
      short[] starts = (short[]) GameHarness.get("helpLineStarts");
      assertEquals(0, starts[0]);
      assertEquals(text.length(), starts[starts.length - 1]);

      // Rows between the title and the soft key are the first lines, line j at j line heights
      // down. Blank lines draw no row.
      GameHarness.Recorder painted = GameHarness.painted();
      ArrayList<Map.Entry<Integer, String>> rows = new ArrayList<Map.Entry<Integer, String>>(painted.rows().entrySet());
      assertEquals("HELP", rows.get(0).getValue());
      // The title is the first text drawn, centred on the screen.
      ArrayList<int[]> glyphs = painted.glyphDraws;
      // Glyph 3 is the title's last letter. Its right edge plus the first glyph's left edge equals
      // the screen width when the title is centred.
      assertTrue(Math.abs(glyphs.get(0)[0] + glyphs.get(3)[0] + glyphs.get(3)[2] - 360) <= 6);
      assertEquals("BACK", rows.get(rows.size() - 1).getValue());
      assertTrue(rows.size() > 20);
      // j walks the wrapped lines and k walks the rows between the title and BACK.
      for (int j = 0, k = 1; k < rows.size() - 1; j++)
      {
         // Whitespace is removed because spaces draw no glyph.
         String line = text.substring(starts[j], starts[j + 1]).replaceAll("\\s", "");

         if (line.length() > 0)
         {
            assertEquals(line, rows.get(k).getValue());
            // Blank lines still take their line height.
            assertEquals(rows.get(1).getKey() + j * lineHeight, (int) rows.get(k++).getKey());
         }
      }

      // The view is the panel height computed as drawMenuScreen does.
      int view = 640 - 2 * lineHeight - 37 - ((javax.microedition.lcdui.Image) GameHarness.get("panelImage")).getHeight() + 144;
      // With lineHeight 20, 50 starts and a view of 400, the end is 2 * (1000 - 400) = 1200.
      int end = 2 * (lineHeight * starts.length - view);

      // Down held scrolls, a drag up runs into the end and a drag down back to 0.
      canvas.keyPressed(-2);
      GameHarness.sleep(300);
      canvas.keyReleased(-2);
      assertTrue((Integer) GameHarness.get("helpScrollPos") > 0);

      drag(canvas, 500, 300);
      GameHarness.waitFor("the end of the text", () -> (Integer) GameHarness.get("helpScrollPos") == end, 1000);
      // Waiting again checks that the scroll stays at the end and does not run past it.
      GameHarness.sleep(300);
      assertEquals(end, GameHarness.get("helpScrollPos"));

      drag(canvas, 100, 500);
      GameHarness.waitFor("the top", () -> (Integer) GameHarness.get("helpScrollPos") == 0, 1000);
      GameHarness.sleep(300);
      assertEquals(0, GameHarness.get("helpScrollPos"));

      GameHarness.key(-7);
      assertFalse((Boolean) GameHarness.get("helpMode"));
      // Leaving restores the menu's right soft key, 7.
      assertEquals((byte) 7, GameHarness.get("softKeyRight"));
   }


   private static void drag(PhotoSpotCanvas theCanvas, int theFromY, int theToY)
   {
      theCanvas.pointerPressed(180, theFromY);
      GameHarness.sleep(GameHarness.FRAME);
      theCanvas.pointerDragged(180, theToY);
      GameHarness.sleep(GameHarness.FRAME);
      theCanvas.pointerReleased(180, theToY);
      GameHarness.sleep(GameHarness.FRAME);
   }
}
