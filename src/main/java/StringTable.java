import java.util.Vector;

public class StringTable {

    private static byte keypadNumberNow = 0;
    
    private static String [] lines;


    public void load(byte[] bytes) {
    	
    	try 
    	{
    		Thread.sleep(1);
    		
    		// Lines are split on '\n' only. If decoding fails, the previous lines are kept.
    		lines = split(new String(bytes, 0, bytes.length, "UTF-8"), '\n');
            
        } catch (Exception e) 
        {
        	
        }
    }

    public String get(int id) {
        return lines[id];
    }
    
    public String[] split(String string, char delimiter) {
        int pos = 0;
        int len = string.length();
        int newpos;
        Vector strings = new Vector();

        while (true) 
        {
            newpos = string.indexOf((int) delimiter, pos);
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
        short[] topTextNeedBuffered = new short[string.length() + 2];

        int charBlockWith = 0;
        
        int currentChar = 0;

        int lastSpaceX = -1;
        
        char mode = 0;
        
        short startX = 0;
        int newLineOpt = 0;
        short endX = 0;

        for (currentChar = 0, endX = 1; currentChar < string.length(); currentChar++, endX++)
        {
            
            mode      = string.charAt(currentChar);

            if (mode == ' ')
            {
                
                lastSpaceX = currentChar;
                
            }
            
            if ((mode != '|' && mode != 10))
            {   
                
                // The width checked here belongs to the line up to the previous character, so a
                // break happens only after the line has already gone past maxWidth.
                if (charBlockWith > maxWidth)
                {

                    // When the line has a space, the break goes just after the last space. When it
                    // has none, the break falls before the previous character, where it still fit.
                    if (lastSpaceX > startX)
                    {
                        newLineOpt ++;
                        topTextNeedBuffered[newLineOpt] = (short)(lastSpaceX + 1);

                        startX = (short)(lastSpaceX + 1);
                        
                    }
                    else
                    {

                        newLineOpt ++;
                        topTextNeedBuffered[newLineOpt] = (short)(currentChar - 1);
                        startX = (short)(currentChar - 1);

                    }
                    lastSpaceX = -1;

                }
                
            } 
            else
            {
                
                newLineOpt ++;
                topTextNeedBuffered[newLineOpt] = endX;
                
                startX = endX;
                lastSpaceX = -1;
                
            }

            // The line from startX up to and including the current character is measured again on
            // every character.
            charBlockWith = font.stringWidth(font.getCurrent(), new String(((string.substring(startX, endX))).getBytes()));
        }
        
        newLineOpt ++;
        topTextNeedBuffered[newLineOpt] = (short) string.length();
 
        short[] values = new short[(newLineOpt+1)];
        System.arraycopy(topTextNeedBuffered, 0, values, 0, newLineOpt+1);
        
        return values;
    }
}
