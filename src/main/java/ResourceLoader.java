/*
 * Reads entries packed into the single resource "/r", using the index in "/r.o", which holds one
 * big-endian four-byte end offset per entry. The constructor decodes the index once, loadBytes
 * turns an entry number into a start and length and reads that slice, and loadImage builds an
 * Image from it or copies it from the static cache when the number lies in the cached range. Every
 * read goes through one static 1024-byte buffer shared by all instances.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class ResourceLoader {

    private int[] offsets;

    private static byte[] cache = null;
    
    private static byte[] buffer = new byte[1024];
    
    private static int cacheStart;
    private static int cacheEnd;
    
    
    public ResourceLoader() {
    	
        try 
        {    
            // At most 1024 index bytes are read, so at most 256 entries are known.
            byte[] indexBytes = readResource("/r.o", 0, 1024);
            
            if (indexBytes != null) 
	        {
	            int count = indexBytes.length >> 2;
	            int pos = 0;
	
	            offsets = new int[count];
	            
	            for (int i = 0; i < count; i++) 
	            {
	                offsets[i] = (indexBytes[pos++] & 0xff) << 24;
	                offsets[i] |= (indexBytes[pos++] & 0xff) << 16;
	                offsets[i] |= (indexBytes[pos++] & 0xff) << 8;
	                offsets[i] |= indexBytes[pos++] & 0xff;
	            }
	        }
        } 
        catch (IOException e) { /*
                 * cannot load resource file
                 * 
                 */
        }
        
        System.gc();
    }

    // read length bytes of a resource file, starting at startIndex
    private byte[] readResource(String name, int startIndex, int length) throws IOException {
    	
        InputStream inputStream      = getClass().getResourceAsStream(name);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        // startindex (offset)
        if (startIndex > 0) {
            // The stream is not positioned directly; the bytes before startIndex are read into the
            // buffer and dropped, at most 1024 per call.
            int toSkip = startIndex;
            while (toSkip > 0) {
                int toRead = 1024;
                if (toSkip < toRead) toRead = toSkip;
                toSkip -= inputStream.read(buffer, 0, toRead);
            }
        }
        
        // read
        int toRead = length;
        while (toRead > 0) {
    
            int nextChunkSize = 1024;
            int readLen = 0;
    
            if (toRead < nextChunkSize) nextChunkSize = toRead;
    
            readLen = inputStream.read(buffer, 0, nextChunkSize);
    
            // A read of zero bytes or end of stream ends the loop, so the result is shorter than
            // length when the resource runs out first.
            if (readLen > 0) {
                stream.write(buffer, 0, readLen);
                toRead -= readLen;
            } else {
                toRead = 0;
            }
        }
    
        inputStream.close();
        return stream.toByteArray();
    }
    
  
    
    
    public Image loadImage(int index) {
        Image image = null;

        byte[] imageBytes;
        
        if (cache != null && index >= cacheStart && index <= cacheEnd) {
            imageBytes = loadCached(index);
        } else {
            imageBytes = this.loadBytes(index);
        }

        if (imageBytes != null) 
        {
            try {
                // An "MPNG" tag in the first four bytes marks a wrapped image: the big-endian int
                // at byte 16 is the image length and its data starts at byte 20. Other slices are
                // decoded whole, and a decoding failure returns null.
                if ((new String(imageBytes, 0, 4)).equals("MPNG")) 
                {
                    return Image.createImage(imageBytes, 20, readInt(
                            imageBytes, 16));
                }
                return Image.createImage(imageBytes, 0, imageBytes.length);
            } catch (Exception e) 
            {

            }
            
        }

        return image;
    }

    public byte[] loadBytes(int index) 
    {
    
        byte[] bytes = null;
        if (index < offsets.length) 
        {
            // Offsets are cumulative end positions, so an entry runs from the previous end to its
            // own; with offsets {100, 250, 400}, entry 0 is bytes 0 to 99 and entry 1 starts at
            // 100 with length 150.
            int offset = (index == 0) ? 0 : offsets[(index - 1)];
            int length = (index == 0) ? offsets[(index)] : (offsets[(index)] - offsets[(index - 1)]);
            try {
                bytes = readResource("/r", offset, length);               
            } catch (IOException ex) 
            {
                /*
                 * Cannot read Resource
                 * 
                 */
                bytes = null;
            }
        }
        
        return bytes;
    }

    /**
     * Big-endian, so bytes 00 00 01 2C give 300.
     */
    private static int readInt(byte[] buf, int pos) {

        int o = buf[(pos++)] & 0xff;
        o = o << 8 | buf[(pos++)] & 0xff;
        o = o << 8 | buf[(pos++)] & 0xff;
        o = o << 8 | buf[(pos++)] & 0xff;
        return o;
    }

    private byte[] loadCached(int index) {
        // localize data
        int offsetStart = (index == 0) ? 0 : offsets[(index - 1)];
        // The cache begins at the start of entry cacheStart, so an entry sits at its absolute
        // start minus that base; with offsets {100, 250, 400} and cacheStart 1, entry 2 starts at
        // 250 - 100 = 150.
        int cacheOff = (cacheStart == 0) ? 0 : offsets[(cacheStart - 1)];
        int length = (index == 0) ? offsets[(index)] : (offsets[(index)] - offsets[(index - 1)]);
        byte[] imageBytes = new byte[length];
        System.arraycopy(cache, (offsetStart - cacheOff), imageBytes, 0, length);
        return imageBytes;
    }

   
}
