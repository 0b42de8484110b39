import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * BitmapFont on the pack's font data (entry 4): header glyph count, baseline, flags, extra,
 * spacing, height, then seven bytes a glyph and one character code a glyph.
 */
public class BitmapFontTest
{
   /**
    * Entry 4 of the pack is the font data.
    */
   private final byte[] data = new ResourceLoader().loadBytes(4);
   private final BitmapFont font = new BitmapFont((byte) 1);


   public BitmapFontTest()
   {
      font.loadGlyphs((byte) 0, null, data);
      font.setStyle((byte) 0);
   }


   /**
    * Width less left offset and right trim, the pen advance of theChar's glyph.
    */
   private int advance(char theChar)
   {
      // The glyph count is read unsigned, so it ranges up to 255.
      int count = data[0] & 0xff;

      for (int g = 0; g < count; g++)
      {
         // Character codes follow all the seven-byte records, one unsigned byte each, so only
         // codes up to 255 are found.
         if ((data[6 + count * 7 + g] & 0xff) == theChar)
         {
            // Width is unsigned, while the offset and trim are signed. Width 10, offset 1 and trim
            // 2 give an advance of 7.
            return (data[6 + g * 7 + 2] & 0xff) - data[6 + g * 7 + 4] - data[6 + g * 7 + 5];
         }
      }
      throw new IllegalArgumentException("" + theChar);
   }


   @Test
   public void measuresGlyphAdvancesSpacingAndLineHeight()
   {
      // Spacing is added once after every mapped glyph, including the last.
      int spacing = data[4];
      int height = data[5];

      assertEquals(advance('W') + advance('i') + advance(' ') + 3 * spacing, font.measureWidth("Wi "));
      // An unmapped character takes the space width, a third of the height, with no spacing.
      assertEquals(advance('W') + spacing + height / 3, font.measureWidth("W\u00e9"));
      assertEquals(height, font.getLineHeight());
   }


   @Test
   public void anchorsMoveThePen()
   {
      int width = font.measureWidth("A");
      int[] topLeft = firstGlyph(Graphics.TOP | Graphics.LEFT);

      int[] centre = firstGlyph(Graphics.TOP | Graphics.HCENTER);
      // HCENTER moves the pen left by half the width, rounded down.
      assertEquals(topLeft[0] - width / 2, centre[0]);
      assertEquals(topLeft[1], centre[1]);

      assertEquals(topLeft[0] - width, firstGlyph(Graphics.TOP | Graphics.RIGHT)[0]);
      // BOTTOM raises the pen by the line height, header byte 5.
      assertEquals(topLeft[1] - data[5], firstGlyph(Graphics.BOTTOM | Graphics.LEFT)[1]);
   }


   /**
    * Draws "A" at 100, 100 and returns where its glyph went.
    */
   private int[] firstGlyph(int theAnchor)
   {
      GameHarness.Recorder recorder = new GameHarness.Recorder(font);

      font.drawString(recorder, "A", 100, 100, theAnchor);
      return recorder.glyphDraws.get(0);
   }
}
