import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet as MicroEmulator does, inside the test JVM, and drives its canvas with
 * key and pointer events a frame or more apart, each one taken by the game before the next, even
 * while its thread waits in the sound player. The game keeps its state in static fields, so a test
 * class starts it once.
 */
public class GameHarness
{

   /**
    * A little more than one 50 ms frame.
    */
   static final int FRAME = 70;


   static PhotoSpotCanvas launch()
   {
      // A 360 x 640 screen. Tap coordinates in the tests and the Recorder's starting clip assume
      // it.
      Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "360", "640", "RenePhotoSpot"});
      waitFor("the canvas", () -> canvas() != null, 5000);
      return canvas();
   }


   /**
    * Starts the game and skips the splash and the logo with a key press each.
    */
   static PhotoSpotCanvas launchToMenu()
   {
      launch();
      // Screen 1 is the splash, 2 the logo and 3 the menu.
      waitForStep((byte) 1, 10000);
      key(-5);
      waitForStep((byte) 2, 5000);
      key(-5);
      waitForStep((byte) 3, 5000);
      return canvas();
   }


   /**
    * Takes START in the menu and waits for the first round's play.
    */
   static void startGame()
   {
      key(-5);
      // Screen 4 with phase 1 is a round in play.
      waitFor("a round", () -> (Byte) get("screenId") == 4 && (Integer) get("gamePhase") == 1, 5000);
   }


   /**
    * Taps the middle of the altered piece of answer slot theSlot on the lower board, a pixel off
    * where the aim already is, since a tap must move it.
    */
   static void placeOn(int theSlot)
   {
      // slotPieces maps an answer slot to a piece index. The rectangle's first four values are x,
      // y, width and height on the board.
      short[] rect = ((short[][]) get("pieceRects"))[((byte[]) get("slotPieces"))[theSlot]];
      int x = (Integer) get("boardX") + rect[0] + rect[2] / 2;
      // viewOffsetY is subtracted to turn board coordinates into screen ones.
      int y = (Integer) get("boardY") + rect[1] + rect[3] / 2 - (Integer) get("viewOffsetY");

      tap(x + (x == (Integer) get("aimX") && y == (Integer) get("aimY") ? 1 : 0), y);
   }


   /**
    * Waits for the round to end and returns the whole seconds left then, as this thread saw them:
    * the game's own count may be one more.
    */
   static long secondsLeftAtTheEnd()
   {
      waitFor("the round's end", () -> (Integer) get("gamePhase") == 3, 35000);
      // A round lasts 30 seconds from lastKeyTime, and the division rounds down: 12.4 s gone gives
      // 18.
      return 30 - (System.currentTimeMillis() - (Long) get("lastKeyTime")) / 1000;
   }


   /**
    * Waits for the reveal and the count to end, then takes NEXT.
    */
   static void next()
   {
      // Left soft key 3 is NEXT.
      waitFor("NEXT", () -> (Byte) get("softKeyLeft") == 3, 10000);
      key(-6);
   }


   static PhotoSpotCanvas canvas()
   {
      return (PhotoSpotCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }


   /**
    * Waits until theScreen has passed its loading step.
    */
   static void waitForStep(byte theScreen, long theTimeout)
   {
      waitFor("screen " + theScreen,
              () -> (Byte) get("screenId") == theScreen && (Byte) get("screenStep") >= 1, theTimeout);
   }


   static void waitFor(String theWhat, BooleanSupplier theCondition, long theTimeout)
   {
      long end = System.currentTimeMillis() + theTimeout;

      while (!theCondition.getAsBoolean())
      {
         // The deadline is checked only after the condition fails, so a condition met at the
         // deadline still passes.
         if (System.currentTimeMillis() > end)
         {
            throw new AssertionError("timed out waiting for " + theWhat);
         }
         // The condition is polled every 10 ms. Any exception it throws ends the wait.
         sleep(10);
      }
   }


   static void sleep(long theMillis)
   {
      try
      {
         Thread.sleep(theMillis);
      }
      catch (InterruptedException e)
      {
         throw new RuntimeException(e);
      }
   }


   static void key(int theCode)
   {
      PhotoSpotCanvas c = canvas();

      c.keyPressed(theCode);
      // The key is held for a frame and then until the game clears keyBits[0]. A release before
      // the game polls would lose the press.
      sleep(FRAME);
      waitFor("the key to be taken", () -> ((long[]) get(c, "keyBits"))[0] == 0, 5000);
      c.keyReleased(theCode);
      sleep(FRAME);
   }


   static void tap(int theX, int theY)
   {
      PhotoSpotCanvas c = canvas();

      c.pointerPressed(theX, theY);
      sleep(FRAME);
      c.pointerReleased(theX, theY);
      sleep(FRAME);
      // Bit 2 of inputFlags stays set until the game has handled the tap.
      waitFor("the tap to be taken", () -> ((Integer) get(c, "inputFlags") & 2) == 0, 5000);
   }


   static Field field(Class<?> theClass, String theName)
   {
      try
      {
         Field f = theClass.getDeclaredField(theName);
         f.setAccessible(true);
         return f;
      }
      catch (NoSuchFieldException e)
      {
         throw new RuntimeException(e);
      }
   }


   /**
    * Reads a field of the canvas, static or not.
    */
   static Object get(String theName)
   {
      return get(canvas(), theName);
   }


   static Object get(Object theTarget, String theName)
   {
      try
      {
         // getDeclaredField looks only at the target's own class, never its superclasses.
         Field f = field(theTarget.getClass(), theName);
         return f.get(Modifier.isStatic(f.getModifiers()) ? null : theTarget);
      }
      catch (IllegalAccessException e)
      {
         throw new RuntimeException(e);
      }
   }


   static void set(String theName, Object theValue)
   {
      try
      {
         Field f = field(PhotoSpotCanvas.class, theName);
         f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas(), theValue);
      }
      catch (IllegalAccessException e)
      {
         throw new RuntimeException(e);
      }
   }


   /**
    * Calls a method of theTarget by name, whatever its access.
    */
   static Object call(Object theTarget, String theName, Object... theArgs)
   {
      // The first declared method with a matching name and argument count is taken. Overloads with
      // the same count are not told apart.
      for (Method m : theTarget.getClass().getDeclaredMethods())
      {
         if (m.getName().equals(theName) && m.getParameterCount() == theArgs.length)
         {
            try
            {
               m.setAccessible(true);
               return m.invoke(theTarget, theArgs);
            }
            catch (Exception e)
            {
               // Exceptions thrown by the invoked method also arrive here, wrapped in
               // InvocationTargetException.
               throw new RuntimeException(e);
            }
         }
      }
      throw new IllegalArgumentException(theName);
   }


   /**
    * Paints the canvas once on the event thread, where MicroEmulator paints it, and returns the
    * text it drew with the bitmap font: one row a line, keyed by the line's top.
    */
   static TreeMap<Integer, String> rows()
   {
      return painted().rows();
   }


   /**
    * Paints the canvas once on the event thread and returns the glyphs it drew.
    */
   static Recorder painted()
   {
      Recorder recorder = new Recorder((BitmapFont) get("font"));
      CountDownLatch done = new CountDownLatch(1);

      // Painting off the event thread could race MicroEmulator's own painting.
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() ->
      {
         canvas().paint(recorder);
         done.countDown();
      });
      try
      {
         // The wait has no timeout, so it blocks until the event thread runs the paint.
         done.await();
      }
      catch (InterruptedException e)
      {
         throw new RuntimeException(e);
      }
      return recorder;
   }


   /**
    * A Graphics that keeps the clip and records every glyph drawn from font 0's atlas. A glyph is
    * drawn with the clip set to its own rectangle, so the clip and the image offset name it.
    */
   static class Recorder extends Graphics
   {
      /**
       * The clip starts as the whole 360 x 640 screen.
       */
      private int clipX, clipY, clipW = 360, clipH = 640;
      private final BitmapFont font;
      private final Image atlas;
      final ArrayList<int[]> glyphDraws = new ArrayList<int[]>();


      Recorder(BitmapFont theFont)
      {
         font = theFont;
         atlas = ((Image[]) get(theFont, "images"))[0];
      }


      public void setClip(int theX, int theY, int theW, int theH)
      {
         clipX = theX;
         clipY = theY;
         clipW = theW;
         clipH = theH;
      }


      public int getClipX()
      {
         return clipX;
      }


      public int getClipY()
      {
         return clipY;
      }


      public int getClipWidth()
      {
         return clipW;
      }


      public int getClipHeight()
      {
         return clipH;
      }


      public void setColor(int theRgb)
      {
      }


      public void fillRect(int theX, int theY, int theW, int theH)
      {
      }


      public void drawImage(Image theImage, int theX, int theY, int theAnchor)
      {
         // Only atlas draws with a non-empty clip are recorded. A glyph draw sets its clip first.
         if (theImage == atlas && clipW > 0)
         {
            // Entries 0 to 3 hold the clip. Entries 4 and 5 give the clip's offset into the atlas,
            // the glyph's source position.
            glyphDraws.add(new int[] {clipX, clipY, clipW, clipH, clipX - theX, clipY - theY});
         }
      }


      /**
       * Whole glyphs only: one cut by the clip matches no glyph and is left out.
       */
      TreeMap<Integer, String> rows()
      {
         short[][] glyphs = ((short[][][]) get(font, "glyphs"))[0];
         short[] charMap = ((short[][]) get(font, "charMap"))[0];
         TreeMap<Integer, TreeMap<Integer, Character>> lines = new TreeMap<Integer, TreeMap<Integer, Character>>();

         for (int[] d : glyphDraws)
         {
            for (int g = 0; g < glyphs.length; g++)
            {
               // The glyph must match the atlas position (6, 7) and the size (2, 3). Value 1 is
               // then subtracted from the clip's y to give the row's top.
               if (glyphs[g][6] == d[4] && glyphs[g][7] == d[5] && glyphs[g][2] == d[2] && glyphs[g][3] == d[3])
               {
                  int top = d[1] - glyphs[g][1];
                  char c = 0;

                  // The lowest character code mapped to glyph g is taken.
                  while (charMap[c] != g)
                  {
                     c++;
                  }
                  // Glyphs of a row are keyed by x, so the row reads left to right in any draw
                  // order.
                  lines.computeIfAbsent(top, k -> new TreeMap<Integer, Character>()).put(d[0], c);
                  break;
               }
            }
         }

         TreeMap<Integer, String> result = new TreeMap<Integer, String>();

         // The TreeMap orders rows from top to bottom.
         for (Integer top : lines.keySet())
         {
            StringBuilder text = new StringBuilder();

            for (Character c : lines.get(top).values())
            {
               text.append(c);
            }
            result.put(top, text.toString());
         }
         return result;
      }
   }
}
