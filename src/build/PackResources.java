import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Build step: packs the resource folder's files NN.* in index order into the resource pack "r",
 * and writes their end offsets to "r.o" as 4-byte big-endian ints, the form ResourceLoader reads.
 * Every index from 0 up to the highest must be present.
 */
public class PackResources
{

   /**
    * Takes the resource folder as the first argument and the output folder as the second.
    */
   public static void main(String[] theArgs) throws IOException
   {
      File[] files = new File(theArgs[0]).listFiles();
      File[] entries = new File[files.length];

      for (int i = 0; i < files.length; i++)
      {
         String name = files[i].getName();
         // The index is the part of the name before the first dot, so "07.png" goes to slot 7. A
         // name with no dot, or an index not below the file count, throws.
         entries[Integer.parseInt(name.substring(0, name.indexOf('.')))] = files[i];
      }

      ByteArrayOutputStream pack = new ByteArrayOutputStream();
      ByteArrayOutputStream offsets = new ByteArrayOutputStream();

      for (int i = 0; i < entries.length; i++)
      {
         if (entries[i] == null)
         {
            throw new IOException("resource " + i + " is missing");
         }

         pack.write(Files.readAllBytes(entries[i].toPath()));

         // Offsets are cumulative: entries of 10 and 5 bytes give 10 then 15.
         int end = pack.size();
         // Big-endian, most significant byte first.
         offsets.write(new byte[] {(byte) (end >>> 24), (byte) (end >>> 16), (byte) (end >>> 8), (byte) end});
      }

      // mkdirs lets the output folder be created on a first build.
      new File(theArgs[1]).mkdirs();
      Files.write(new File(theArgs[1], "r").toPath(), pack.toByteArray());
      Files.write(new File(theArgs[1], "r.o").toPath(), offsets.toByteArray());
   }
}
