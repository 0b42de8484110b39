/*
 * Checks the packed resources against the loose files in src/main/res, index by index: it picks
 * the file named with the index, keeps a running end offset, compares it with the next int in
 * /r.o, then compares the loader's bytes with the file's bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ResourcePackTest
{

   /**
    * Each entry is its resource file, packed in index order from byte 0, and every entry the code
    * loads as an image decodes.
    */
   @Test
   public void entriesFollowTheOffsetsAndImagesDecode() throws Exception
   {
      GameHarness.launch();
      ResourceLoader loader = new ResourceLoader();
      DataInputStream offsets = new DataInputStream(ResourceLoader.class.getResourceAsStream("/r.o"));
      File[] files = new File("src/main/res").listFiles();
      int end = 0;

      assertEquals(53, files.length);
      for (int i = 0; i < files.length; i++)
      {
         // For example, index 3 gives "03.".
         String prefix = String.format("%02d.", i);
         File file = null;

         for (File f : files)
         {
            // If no name matches, file stays null and reading it fails.
            file = f.getName().startsWith(prefix) ? f : file;
         }
         byte[] data = Files.readAllBytes(file.toPath());

         end += data.length;
         // Each offset is an entry's end, so sizes 10 and 5 give 10, then 15.
         assertEquals(end, offsets.readInt());
         assertArrayEquals(file.getName(), data, loader.loadBytes(i));

         if (file.getName().endsWith(".png"))
         {
            assertNotNull(file.getName(), loader.loadImage(i));
         }
      }
   }
}
