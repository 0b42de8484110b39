import java.util.Vector;

public class StringTable {

    /**
     * Both fields are static, so every StringTable shares one set of lines.
     */
    private static byte keypadNumberNow = 0;
    
    private static String [] lines;


    /**
     * Until a load succeeds, lines stays null and get throws NullPointerException.
     */
    public void load(byte[] bytes) {
    	
    	try 
    	{
    		// An interrupt here also lands in the catch and leaves lines unchanged.
    		Thread.sleep(1);
    		
    		// Lines are split on '\n' only. If decoding fails, the previous lines are kept.
    		lines = split(new String(bytes, 0, bytes.length, "UTF-8"), '\n');
            
        } catch (Exception e) 
        {
        	
        }
    }

    public String get(int id) {
        // An id outside the loaded lines throws ArrayIndexOutOfBoundsException.
        return lines[id];
    }
    
    /**
     * "a\n\nb\n" gives {"a", "", "b"}, and an empty string gives an empty array.
     */
    public String[] split(String string, char delimiter) {
        int pos = 0;
        int len = string.length();
        int newpos;
        Vector strings = new Vector();

        while (true) 
        {
            newpos = string.indexOf(delimiter, pos);
            if (newpos == -1) break;
            strings.addElement(string.substring(pos, newpos));
            pos = newpos + 1;
        }
        
        // An empty final segment is dropped, but empty lines between delimiters are kept.
        if ((len - pos) > 0) strings.addElement(string.substring(pos, len));
        
        String[] ret = new String[strings.size()];strings.copyInto(ret);

        strings = null;

        System.gc();
        
        return ret;
    }
    
    // returns the start offsets of the wrapped lines, followed by the string length
    public short[] wrapText(BitmapFont font, String string, int maxWidth)
    {
 
        // Every character adds at most one line break, and the end adds one more.
        short[] lineStarts = new short[string.length() + 2];

        int lineWidth = 0;
        
        int currentChar = 0;

        int lastSpace = -1;
        
        char ch = 0;
        
        short lineStart = 0;
        int lineCount = 0;
        short lineEnd = 0;

        // lineEnd always stays one past currentChar, so substring(lineStart, lineEnd) includes the
        // current character.
        for (currentChar = 0, lineEnd = 1; currentChar < string.length(); currentChar++, lineEnd++)
        {
            
            ch = string.charAt(currentChar);

            if (ch == ' ')
            {
                
                lastSpace = currentChar;
                
            }
            
            // '|' and '\n' (10) force a break. The separator stays at the end of the old line, and
            // the new line starts just after it.
            if ((ch != '|' && ch != 10))
            {   
                
                // The width checked here belongs to the line up to the previous character, so a
                // break happens only after the line has already gone past maxWidth.
                if (lineWidth > maxWidth)
                {

                    // When the line has a space, the break goes just after the last space. When it
                    // has none, the break falls before the previous character, where it still fit.
                    if (lastSpace > lineStart)
                    {
                        lineCount ++;
                        lineStarts[lineCount] = (short)(lastSpace + 1);

                        lineStart = (short)(lastSpace + 1);
                        
                    }
                    else
                    {

                        lineCount ++;
                        lineStarts[lineCount] = (short)(currentChar - 1);
                        lineStart = (short)(currentChar - 1);

                    }
                    lastSpace = -1;

                }
                
            } 
            else
            {
                
                lineCount ++;
                lineStarts[lineCount] = lineEnd;
                
                lineStart = lineEnd;
                lastSpace = -1;
                
            }

            // The line from lineStart up to and including the current character is measured again
            // on every character.
            lineWidth = font.stringWidth(font.getCurrent(), new String(string.substring(lineStart, lineEnd).getBytes()));
        }
        
        // lineStarts[0] is never written and stays 0, so the result always starts with 0.
        lineCount ++;
        lineStarts[lineCount] = (short) string.length();
 
        // "ab|cd" with room to spare gives {0, 3, 5}, and an empty string gives {0, 0}. Offsets
        // are shorts, so the text must stay under 32768 chars.
        short[] values = new short[(lineCount+1)];
        System.arraycopy(lineStarts, 0, values, 0, lineCount+1);
        
        return values;
    }
}
