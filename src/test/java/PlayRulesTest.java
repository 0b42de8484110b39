import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, called on the running game's canvas while it waits in the menu.
 */
public class PlayRulesTest
{
   /**
    * One canvas for all tests, so a field one test sets stays set for the next.
    */
   private static PhotoSpotCanvas canvas;


   @BeforeClass
   public static void start()
   {
      canvas = GameHarness.launchToMenu();
   }


   /**
    * Hue and brightness recolour the backdrop's palette, and the rebuilt PNG carries the new
    * palette's checksum, so that it decodes.
    */
   @Test
   public void tintRewritesThePaletteAndItsChecksum()
   {
      GameHarness.call(canvas, "setPngData", new ResourceLoader().loadBytes(2));
      GameHarness.call(canvas, "resetColorParams");
      GameHarness.call(canvas, "setColorParam", (byte) 3, (short) 120);
      assertNotNull(GameHarness.call(canvas, "createTintedImage"));

      byte[] original = (byte[]) GameHarness.get("pngData");
      byte[] tinted = (byte[]) GameHarness.get("pngBuffer");
      int type = (Integer) GameHarness.get("pngPaletteOffset");
      int length = (Integer) GameHarness.get("paletteLength");
      CRC32 crc = new CRC32();
      // pngPaletteOffset points at the chunk type, and the checksum covers the type and the data:
      // length + 4 bytes.
      crc.update(tinted, type, length + 4);
      // The stored checksum is big-endian and follows the data. The first byte is masked as a long
      // so it cannot sign-extend.
      long stored = ((tinted[type + length + 4] & 0xffL) << 24) | ((tinted[type + length + 5] & 0xff) << 16)
              | ((tinted[type + length + 6] & 0xff) << 8) | (tinted[type + length + 7] & 0xff);

      assertEquals(crc.getValue(), stored);
      assertFalse(Arrays.equals(Arrays.copyOfRange(original, type + 4, type + 4 + length),
              Arrays.copyOfRange(tinted, type + 4, type + 4 + length)));

      // Brightness 512, where the splash fade starts, turns every entry white.
      GameHarness.call(canvas, "resetColorParams");
      // tinted is still the buffer read above, so this holds only if the image is rebuilt into
      // that same array.
      GameHarness.call(canvas, "setColorParam", (byte) 8, (short) 512);
      assertNotNull(GameHarness.call(canvas, "createTintedImage"));
      for (int i = type + 4; i < type + 4 + length; i++)
      {
         // Every palette byte, red, green and blue alike, is 255.
         assertEquals((byte) 255, tinted[i]);
      }

      // A PNG without a palette is decoded as it is.
      GameHarness.call(canvas, "setPngData", new ResourceLoader().loadBytes(1));
      // -1 marks a PNG with no palette chunk.
      assertEquals(-1, GameHarness.get("pngPaletteOffset"));
      assertNotNull(GameHarness.call(canvas, "createTintedImage"));
   }


   @Test
   public void adjustHsvShiftsHueAndValue()
   {
      // Red is turned 120 degrees to green, and blue 240 + 120 wraps to 0, red. Value -55 takes
      // 255 to 200.
      assertArrayEquals(new byte[] {0, (byte) 255, 0}, hsv(255, 0, 0, 120, 0, 0));
      assertArrayEquals(new byte[] {(byte) 255, 0, 0}, hsv(0, 0, 255, 120, 0, 0));
      assertArrayEquals(new byte[] {(byte) 200, 0, 0}, hsv(255, 0, 0, 0, 0, -55));
      // A gray has no hue to turn.
      assertArrayEquals(new byte[] {(byte) 128, (byte) 128, (byte) 128}, hsv(128, 128, 128, 90, 0, 0));
   }


   private static byte[] hsv(int theR, int theG, int theB, int theHue, int theSaturation, int theValue)
   {
      byte[] colour = {(byte) theR, (byte) theG, (byte) theB};
      // adjustHsv rewrites the three bytes from offset 0 in place.
      GameHarness.call(canvas, "adjustHsv", colour, 0, theHue, theSaturation, theValue);
      return colour;
   }


   @Test
   public void shuffleGivesAPermutation()
   {
      byte[] indices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
      GameHarness.call(canvas, "shuffle", (Object) indices);
      // After sorting, the same ten values mean nothing was lost or doubled.
      Arrays.sort(indices);
      assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, indices);
   }


   /**
    * A tap on the lower board moves the aim when it differs from it in x or in y alone.
    */
   @Test
   public void aTapInTheAimsColumnOrRowMovesIt()
   {
      // The board spans x 20..320 and y 300..500, with the aim in its middle at (170, 400). (170,
      // 450) shares x, and then (100, 450) shares the new y.
      GameHarness.set("boardX", 20);
      GameHarness.set("boardY", 300);
      GameHarness.set("viewWidth", 300);
      GameHarness.set("viewHeight", 200);
      GameHarness.set("aimX", 170);
      GameHarness.set("aimY", 400);

      assertTrue((Boolean) GameHarness.call(canvas, "trySetAim", 170, 450));
      assertTrue((Boolean) GameHarness.call(canvas, "trySetAim", 100, 450));
      assertEquals(100, GameHarness.get("aimX"));
   }


   /**
    * A placement counts for the first slot whose piece it falls in, with 5 pixels to spare.
    */
   @Test
   public void placePieceAtTakesTheSlackAndFillsTheSlotHit()
   {
      // Piece 0 spans 100..120, so with 5 pixels of slack (95, 124) hits it, and slot 1, which
      // holds piece 0, records 3, the placedCount. The tap at (125, 125) leaves slotAnswers as
      // they are.
      GameHarness.set("pieceRects", new short[][] {{100, 100, 20, 20, 0, 0}, {10, 10, 20, 20, 0, 0},
              {200, 10, 20, 20, 0, 0}, {10, 200, 20, 20, 0, 0}});
      GameHarness.set("slotPieces", new byte[] {2, 0, 1, 3});
      GameHarness.set("slotAnswers", new byte[] {-1, -1, -1, -1});
      GameHarness.set("placedCount", (byte) 3);

      GameHarness.call(canvas, "placePieceAt", 95, 124);
      GameHarness.call(canvas, "placePieceAt", 125, 125);
      assertArrayEquals(new byte[] {-1, 3, -1, -1}, (byte[]) GameHarness.get("slotAnswers"));
   }


   /**
    * The masks the screens test join the bits keyCodeToAction gives.
    */
   @Test
   public void keyMasksJoinTheirKeys()
   {
      for (int digit = 0; digit <= 9; digit++)
      {
         assertEquals(digit + 1, action(Canvas.KEY_NUM0 + digit));
      }
      // 8200 = 1 << 13 | 1 << 3. KEY_NUM2 gives action 3 by the loop above, so UP gives 13.
      assertEquals(8200, bit(Canvas.UP) | bit(Canvas.KEY_NUM2));
      assertEquals(16896, bit(Canvas.DOWN) | bit(Canvas.KEY_NUM8));
      assertEquals(32800, bit(Canvas.LEFT) | bit(Canvas.KEY_NUM4));
      assertEquals(65664, bit(Canvas.RIGHT) | bit(Canvas.KEY_NUM6));
      assertEquals(10485824, bit(-6) | bit(Canvas.FIRE) | bit(Canvas.KEY_NUM5));
      // -5 and FIRE give the same mask, so they share one bit.
      assertEquals(10485824, bit(-6) | bit(-5) | bit(Canvas.KEY_NUM5));
      assertEquals(16781312, bit(-7) | bit(Canvas.KEY_POUND));
      assertEquals(33554432, bit(-8));
   }


   private static int action(int theKeyCode)
   {
      // keyCodeToAction returns a short.
      return (Short) GameHarness.call(canvas, "keyCodeToAction", theKeyCode);
   }


   private static int bit(int theKeyCode)
   {
      return 1 << action(theKeyCode);
   }
}
