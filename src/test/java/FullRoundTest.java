/*
 * Plays the first round through the harness and checks the score it ends with, then that round 2
 * took its piece sheet and layout from the pack. The layout is read as a piece count, a big-endian
 * board width, then twelve bytes a piece holding six big-endian shorts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FullRoundTest
{

   /**
    * All four found: the seconds left count up as a further bonus, and NEXT starts round 2 from
    * pack entries 8 and 9.
    */
   @Test
   public void allFoundAddsTheCountdownBonusAndNextStartsRoundTwo()
   {
      GameHarness.launchToMenu();
      GameHarness.startGame();

      for (int slot = 0; slot < 4; slot++)
      {
         GameHarness.placeOn(slot);
      }
      long left = GameHarness.secondsLeftAtTheEnd();
      long bonus = (Long) GameHarness.get("timeBonus");
      // This thread reads the clock a moment after the game did, so the game's count may be one
      // more: 12 seconds seen allows a bonus of 140 or 150.
      assertTrue(bonus == 20 + 10 * left || bonus == 20 + 10 * (left + 1));

      GameHarness.next();
      // With a bonus of 140 the score must be 4 * 140 + 12 * 14 = 728.
      assertEquals(4 * bonus + (bonus - 20) / 10 * (bonus / 10), (long) (Integer) GameHarness.get("score"));

      GameHarness.waitFor("round 2", () -> (Integer) GameHarness.get("roundIndex") == 1
              && (Integer) GameHarness.get("gamePhase") == 1, 2000);
      ResourceLoader pack = new ResourceLoader();
      Image sheet = pack.loadImage(8);
      byte[] layout = pack.loadBytes(9);
      short[][] rects = (short[][]) GameHarness.get("pieceRects");

      int[] expectedPixel = new int[1], pixel = new int[1];
      // Pixel 1,1 of the sheet loaded straight from the pack must match the game's own sheet.
      sheet.getRGB(expectedPixel, 0, 1, 1, 1, 1, 1);
      ((Image) GameHarness.get("pieceSheet")).getRGB(pixel, 0, 1, 1, 1, 1, 1);
      assertEquals(expectedPixel[0], pixel[0]);
      assertEquals(layout[0], rects.length);
      assertEquals(((layout[1] & 0xff) << 8) | (layout[2] & 0xff), GameHarness.get("boardWidth"));
      for (int i = 0; i < rects.length; i++)
      {
         short[] expected = new short[6];

         for (int v = 0; v < 6; v++)
         {
            // Piece i's value v sits at bytes 5 + 12i + 2v and the next one: piece 1, value 2 is
            // bytes 21 and 22.
            expected[v] = (short) (((layout[5 + i * 12 + v * 2] & 0xff) << 8) | (layout[6 + i * 12 + v * 2] & 0xff));
         }
         assertArrayEquals(expected, rects[i]);
      }
   }
}
