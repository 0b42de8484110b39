import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringTableTest
{
   private final StringTable table = new StringTable();


   @Test
   public void splitKeepsInnerEmptySegmentsAndDropsAnEmptyLastOne()
   {
      // Only the one empty segment at the end is dropped. "a|b||" keeps the inner empty one and
      // loses the last.
      assertArrayEquals(new String[] {"a", "", "b"}, table.split("a||b|", '|'));
      assertArrayEquals(new String[] {"a", "b", ""}, table.split("a|b||", '|'));
   }


   /**
    * wrapText gives the start of every line and then the text's length.
    */
   @Test
   public void wrapBreaksAtForcedBreaksSpacesAndWideWords()
   {
      BitmapFont font = new BitmapFont((byte) 1);
      font.loadGlyphs((byte) 0, null, new ResourceLoader().loadBytes(4));
      font.setStyle((byte) 0);

      // '\n' and '|' end a line after themselves.
      assertArrayEquals(new short[] {0, 3, 6, 8}, table.wrapText(font, "ab\ncd|ef", 1000));

      // Once "aaa bb" passes the width, the line breaks after its last space.
      assertArrayEquals(new short[] {0, 4, 7}, table.wrapText(font, "aaa bbb", font.measureWidth("aaa b")));

      // A word with no space is broken where it still fits the width.
      assertArrayEquals(new short[] {0, 3, 6, 9, 12}, table.wrapText(font, "mmmmmmmmmmmm", font.measureWidth("mmm")));

      // Letters whose low byte is a newline, a bar or a space break nothing.
      assertArrayEquals(new short[] {0, 6}, table.wrapText(font, "\u010aa\u017cb\u0120c", 1000));

      // More than 199 breaks.
      assertEquals(302, table.wrapText(font, new String(new char[300]).replace('\0', '|'), 1000).length);
   }
}
