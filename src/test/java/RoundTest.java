import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest
{

   /**
    * Two altered pieces found: each scores 20 plus 10 a second left, and there is no count-up.
    * Then one marker on the piece of the last slot, and the time left to run out: it scores too.
    */
   @Test
   public void scoresTheFoundPiecesOnly()
   {
      PhotoSpotCanvas canvas = GameHarness.launchToMenu();
      GameHarness.startGame();

      // A held direction key moves the aim from the middle, and it stays where the key is let go.
      int middle = (Integer) GameHarness.get("aimX");
      // Key code 54 is KEY_NUM6, and holding it moves the aim to the right.
      canvas.keyPressed(54);
      GameHarness.sleep(300);
      canvas.keyReleased(54);
      GameHarness.sleep(GameHarness.FRAME);
      int moved = (Integer) GameHarness.get("aimX");
      assertTrue(moved > middle);
      // Two more frames without the key must leave the aim where it stopped.
      GameHarness.sleep(2 * GameHarness.FRAME);
      assertEquals(moved, GameHarness.get("aimX"));

      GameHarness.placeOn(0);
      GameHarness.placeOn(1);
      int[] beside = besideTheAlteredPieces();
      // The tap also moves the aim there, so Fire puts a second marker on the same free point.
      GameHarness.tap(beside[0], beside[1]);
      // Fire places the fourth marker at the aim, the last tapped point.
      GameHarness.key(-5);

      long left = GameHarness.secondsLeftAtTheEnd();
      long bonus = (Long) GameHarness.get("timeBonus");
      // A second boundary may pass between reading the time left and scoring, so left + 1 is
      // allowed too. For example, 30 seconds left scores 320.
      assertTrue(bonus == 20 + 10 * left || bonus == 20 + 10 * (left + 1));

      GameHarness.waitFor("NEXT", () -> (Byte) GameHarness.get("softKeyLeft") == 3, 10000);
      // Only the two markers on altered pieces score. The two beside them add nothing.
      assertEquals(2 * bonus, (long) (Integer) GameHarness.get("score"));

      GameHarness.key(-6);
      GameHarness.waitFor("round 2", () -> (Integer) GameHarness.get("roundIndex") == 1
              && (Integer) GameHarness.get("gamePhase") == 1, 2000);
      // Three seconds make round 2 run out soon.
      GameHarness.set("roundSeconds", 3);
      GameHarness.placeOn(3);
      GameHarness.secondsLeftAtTheEnd();
      GameHarness.waitFor("NEXT", () -> (Byte) GameHarness.get("softKeyLeft") == 3, 10000);
      assertEquals(2 * bonus + (Long) GameHarness.get("timeBonus"), (long) (Integer) GameHarness.get("score"));
      assertEquals((byte) 4, GameHarness.get("revealedCount"));
   }


   /**
    * A point of the lower board more than the 5-pixel slack away from every altered piece.
    */
   private static int[] besideTheAlteredPieces()
   {
      short[][] rects = (short[][]) GameHarness.get("pieceRects");
      byte[] slots = (byte[]) GameHarness.get("slotPieces");
      int height = (Integer) GameHarness.get("viewHeight");
      int width = (Integer) GameHarness.get("boardWidth");

      for (int y = 2; y < height; y += 3)
      {
         for (int x = 2; x < width; x += 3)
         {
            boolean clear = true;

            for (byte slot : slots)
            {
               short[] r = rects[slot];
               // 6 is one past the 5-pixel slack, so the point lies outside it whether the bound
               // is compared with < or <=.
               clear &= x < r[0] - 6 || x > r[0] + r[2] + 6 || y < r[1] - 6 || y > r[1] + r[3] + 6;
            }
            if (clear)
            {
               return new int[] {(Integer) GameHarness.get("boardX") + x, (Integer) GameHarness.get("boardY") + y};
            }
         }
      }
      throw new AssertionError("no free point");
   }
}
