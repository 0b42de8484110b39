import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Up to fontCount bitmap fonts share one class. Each font has its own atlas image, metrics, glyph
 * table and a 256-entry map from character to glyph.
 */
public class BitmapFont  {
    
    // Images of the loaded fonts
    private Image[] images;
    
    // Data representing the loaded fonts
    private short[][] metrics;
    /**
     * Per glyph: [1] y offset, [2] width, [3] height, [4] left offset, [5] right trim, [6] and [7]
     * the atlas x and y.
     */
    private short[][][] glyphs;
    private short[][] charMap;
    private byte currentFont = -1;
    
    // Count of fonts allocated
    private byte fontCount;
    
    private Font font;
    
    public BitmapFont(byte numFonts) {
        
        fontCount = numFonts;
        
        images = new Image[fontCount];
        // Metrics slots: [0] letter spacing, [1] the width used for unmapped characters, [2] is
        // always zero, [3] line height.
        metrics = new short[fontCount][5];
        glyphs = new short[fontCount][][];
        charMap = new short[fontCount][256];
        
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
    
    /*
     * Loads the specified font into the font loader
     *
     * Header bytes: glyph count, baseline, flags, extra spacing (unused),
     * letter spacing (signed), height.
     *
     * Per glyph: image x, image y (followed by a high byte when flags is 0xff),
     * width, height, left offset (signed), right trim (signed), y offset.
     *
     * Then one character code per glyph, followed by (character code, glyph index)
     * pairs for characters that reuse an already loaded glyph.
     */
    public void loadGlyphs(byte fontId, Image image, byte[] data) {
        
        images[fontId] = image;
        
        // Read & store the general text data
        int index = 0;
        
        // The glyph count is read as one unsigned byte, so a font holds at most 255 glyphs.
        short numGlyphs = (short)(data[index++] & 0xff);
        glyphs[fontId] = new short[numGlyphs][8];
        
        short baseline = (short)(data[index++] & 0xff);
        short flags = (short)(data[index++] & 0xff);
        short extra = (short)(data[index++] & 0xff);
        // Letter spacing is kept signed, so it can pull glyphs closer together.
        short space = (short)(data[index++]);
        short height = (short)(data[index++] & 0xff);
        
        // Read & store the glyph specific metrics & locations
        for (int i = 0; i < numGlyphs; i++) {
            
            // Read & store the glyph's position on the image
            glyphs[fontId][i][6] = (short)(data[index++] & 0xff);
            glyphs[fontId][i][7] = (short)(data[index++] & 0xff);
            
            // Handle larger image offsets, 256+ pixels
            if (flags == 0xff) glyphs[fontId][i][7] |= (short)(data[index++] & 0xff) << 8;
            
            // Read & store the glyph's size and offsets
            glyphs[fontId][i][2] = (short)(data[index++] & 0xff);
            glyphs[fontId][i][3] = (short)(data[index++] & 0xff);
            // The two offsets are kept signed because they shift the pen in either direction.
            glyphs[fontId][i][4] = (short)(data[index++]);
            glyphs[fontId][i][5] = (short)(data[index++]);
            glyphs[fontId][i][1] = (short)(data[index++] & 0xff);
        }
        // Every code starts as -1, which means unmapped. Only the codes listed in the data become
        // drawable.
        for (int i = 0; i < charMap[fontId].length; i++) charMap[fontId][i] = -1;
        
        // Map the characters onto the glyph number
        for (short i = 0; i < numGlyphs; i++) charMap[fontId][(short)(data[index++] & 0xff)] = i;
        
        // Now handle cases where a character maps to an already rendered glyph
        while (index < data.length) charMap[fontId][(short)(data[index++] & 0xff)] = (short)(data[index++] & 0xff);
        
        // Now compute the rest of the metrics
        metrics[fontId][1] = (short)(byte)(height / 3);
        // The line height is the font's height.
        metrics[fontId][3] = (short)(byte)height;
        metrics[fontId][2] = 0;
        metrics[fontId][0] = space;
    }
    public void setStyle(byte fontId) {
        
        currentFont = fontId;
    }
    public byte getCurrent() {
        
        return currentFont;
    }
  
    
    public short getLineHeight() {
        
        return metrics[currentFont][3];
    }
    public short getHeight(byte fontId) {
        
        return metrics[fontId][3];
    }
    
    public int measureWidth(String string) {
        
        return stringWidth(currentFont, string);
    }
    
    public int stringWidth(byte fontId, String string) {
        
        if (string == null) return 0;
        
        int totalWidth = 0;
        
        int currWidth = 0;
        
        short glyph;
        
        // Determine the width
        for (int i = 0; i < string.length(); i++) {
            
            // Get the actual glyph to measure
            glyph = (string.charAt(i) >= charMap[fontId].length) ? -1 : charMap[fontId][string.charAt(i)];
            
            // Add this character's width
            if (glyph == -1) {
                // Unmapped character, counted as a space
                totalWidth += metrics[fontId][1];
            }
            else {					
                // The advance equals width minus left offset minus right trim, and letter spacing
                // is then added. Unmapped characters get no spacing.
                currWidth = (glyph < 0) ? metrics[fontId][1] : (int)(glyphs[fontId][glyph][2] - glyphs[fontId][glyph][5] - glyphs[fontId][glyph][4]);
                totalWidth +=  currWidth + metrics[fontId][0];
            }
        }
        
        return totalWidth;
    }
    
   //////////////////////////////////////////
   // drawstring
    public void drawString(Graphics g, String string, int x, int y, int align) {
        
        drawStyledString(g, currentFont, string, x, y, align);
    }
    
    public void drawStyledString(Graphics g, byte fontId, String string, int x, int y, int align) {
        
        // Drawing is skipped until a font has been selected, because currentFont starts at -1.
        if (fontId < 0) return;
        // Fix the location based on the anchoring technique
        if ((align & Graphics.HCENTER) == Graphics.HCENTER) x -= (stringWidth(fontId, string) >> 1);
        if ((align & Graphics.VCENTER) == Graphics.VCENTER) y -= (metrics[fontId][3] >> 1);
        if ((align & Graphics.RIGHT) == Graphics.RIGHT) x -= stringWidth(fontId, string);
        if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) y -= metrics[fontId][3];
        
        short glyph;
        
        // Draw this string
        for (int i = 0; i < string.length(); i++) {
            
            // Get the actual glyph to draw
            glyph = (string.charAt(i) >= charMap[fontId].length) ? -1 : charMap[fontId][string.charAt(i)];
            
            // Add this character
            if (glyph == -1) x += metrics[fontId][1]; // Space
            else {  
                // Subtracting the left offset lets a glyph with a negative offset start right of
                // the pen, and a positive one start left of it.
                int penX = x - ((glyph < 0) ? 0 : glyphs[fontId][glyph][4]); // Sub negative offset
                x = penX + (drawGlyph(g, fontId, glyph, penX, y) - ((glyph < 0) ? 0 : glyphs[fontId][glyph][5]) + metrics[fontId][0]); // Add pen advance (in pixels), then extra horizontal spacing
            }
        }
    }
    
    private int drawGlyph(Graphics g, byte fontId, int glyph, int x, int y) {
        
        if (glyph < 0 || glyph >= glyphs[fontId].length) return metrics[fontId][1];
        
        
        // Save the clip
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        
        // Draw the image
        int w = glyphs[fontId][glyph][2];
        int h = glyphs[fontId][glyph][3];
        int drawWidth = w;
        // The glyph's y offset moves it down from the top of the line.
        int imageY = y + glyphs[fontId][glyph][1];
        
        // Glyphs that lie fully outside the current clip are skipped without changing the clip.
        if ((x + w >= ox) && (imageY + h >= oy) && (x < ox + ow) && (imageY < oy + oh)) {
            
            // Setup the clip and draw position from the clip
            int clipX = x;
            int clipY = imageY;
            if (x < ox) {
                
                clipX = ox;
                w -= ox - x;
            }
            if (imageY < oy) {
                
                clipY = oy;
                h -= oy - imageY;
            }
            if (clipX + w > ox + ow) w = ox + ow - clipX;
            if (clipY + h > oy + oh) h = oy + oh - clipY;
            
            // Clip & draw the image
            g.setClip(clipX, clipY, w, h);
            g.drawImage(images[fontId], x - glyphs[fontId][glyph][6], imageY - glyphs[fontId][glyph][7], Graphics.TOP | Graphics.LEFT);
            // The caller's clip is put back after each glyph.
            g.setClip(ox, oy, ow, oh);
        }
        return drawWidth;
    }
    
    public void release() {
        
        for (int i = 0; i < fontCount; i++) {
            
            images[i] = null;
            metrics[i] = null;
            glyphs[i] = null;
        }
        images = null;
        metrics = null;
        glyphs = null;
    }
}
