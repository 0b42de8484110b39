import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class PhotoSpotCanvas extends FullCanvas implements Runnable
{

   private static boolean          quit                 = false;


   /**
    * Determines whether the game is in focus or not.
    */
   private static boolean          active               = true;


   /**
    * Delay to get 20 fps.
    */
   private static int              frameDelay           = 50;


   /**
    * Time at which the frame ended.
    */
   private static long             frameEndTime;


   /**
    * Time at which the frame started.
    */
   private static long             frameStartTime;


   private static ResourceLoader   resources;

   private static BitmapFont        font;

   private static StringTable      stringTable;

   private static byte[]           menuItems;
   private static byte             menuMode;
   private static int              splashX, splashY;
   private static byte             menuCursor           = 0;
   private static byte             prevMenuCursor       = 0;
   private static Image            backgroundImage;
   private static Image            headerImage;
   private static boolean          helpMode             = false;
   private static boolean          highScoreMode         = false;
   private static String           helpText             = null;
   private static short[]          helpLineStarts;
   private static int              helpScrollPos        = 0;
   private static int              helpScrollVel        = 0;
   private static String           playerName           = "NAME";
   private static String[]         highScoreNames;   
   private static int[]            highScores;
   private static int              nameCaret;
   private static int              maxNameLength        = 5;
   private static byte             pressedKey           = -1;
   private static byte             lastKey              = -1;
   private static boolean          softKeysHidden       = false;
   private static boolean          keyRepeating         = false;
   private static boolean          reverseCycle         = false;
   private static String           nameInput            = "";
   /**
    * Multi-tap characters for keys 0..9, indexed by pressedKey. Each string ends with its key's
    * digit.
    */
   private static final String[]   keypadChars          = {" 0", ".,?!'\"-()@/_1",
                                                            "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
   private static byte             charIndex;
   private static long             lastKeyTime;
   private static int              gridCol              = 0;
   private static int              gridRow              = 0;
   private static boolean          nameConfirmed        = false;
   private static int              gamePhase            = 0;

   private static int              aimX                 = -1;
   private static int              aimY                 = -1;
   private static int              aimOffsetX           = 0;
   private static int              aimOffsetY           = 0;
   private static int              aimStep              = 2;

   /**
    * Round length in seconds. It is also the unit for timeBonus and the time bar.
    */
   private static int              roundSeconds         = 30;
   private static int              roundIndex           = 0;
   private static int              score                = 0;
   private static byte             placedCount          = 4;
   private static byte             revealedCount        = 0;
   /**
    * Aim points of the placements, x then y, in placement order.
    */
   private static int[]            placedPoints         = new int[8];
   private static long             currentTime;
   private static long             timeBonus;
   private boolean                 allCorrect           = true;

   private static Image            pieceSheet;
   private static Image            panelImage;
   private static int              pieceCount           = 0;
   private static int              boardWidth;
   private static int              boardHeight;
   private static short[][]        pieceRects;
   private int                     boardX;
   private int                     boardY;
   private int                     panelOffsetY;
   private int                     viewWidth;
   private int                     viewHeight;
   private int                     viewOffsetY;
   /**
    * slotPieces[i] is the piece for answer slot i. slotAnswers[i] is the placement index that hit
    * it, or -1.
    */
   private static byte[]           slotPieces           = new byte[4];
   private static byte[]           slotAnswers          = new byte[4];


   /**
    * Set to true if something is loading.
    */
   private boolean                 loading              = false;


   /**
    * The current state.
    */
   private static byte             screenId;


   /**
    * The next state. -1 if there is no next state.
    */
   private static byte             nextScreen;


   /**
    * The previous state.
    */
   private static byte             previousScreen;


   /**
    * The step in the current state.
    */
   private static byte             screenStep;


   /**
    * Number of frames since last state change.
    */
   private static int              frameCounter;


   /**
    * Number of times update was called in this state.
    */
   private static int              stateTicks;

   private static long             stateStartTime;


   /**
    * The current graphics object.
    */
   private static Graphics         graphics;


   /**
    * Color parameters for tinting the image.
    * <p>
    * 0 = red.
    * <p>
    * 1 = green.
    * <p>
    * 2 = blue.
    * <p>
    * 3 = hue.
    * <p>
    * 4 = saturation.
    * <p>
    * 5 = value.
    * <p>
    * 6 = contrast.
    * <p>
    * 7 = gray.
    * <p>
    * 8 = brightness.
    */
   private short[]                 colorParams          = new short[9];


   /**
    * The PNG data in memory.
    */
   private byte[]                  pngData;


   /**
    * The PNG data in memory (used for the buffer, only for tinting images).
    */
   private byte[]                  pngBuffer;

   private int[]                   crcTable;


   /**
    * The position of the PLTE chunk type in the PNG data. -1 indicates that no palette was
    * found.
    */
   private int                     pngPaletteOffset     = -1;


   /**
    * Length of the palette.
    */
   private int                     paletteLength        = 0;


   /**
    * CRC value of the palette chunk.
    */
   private int                     paletteCrc           = 0;


   /**
    * Number of palette entries.
    */
   private int                     paletteEntries;

   private int                     lastTintedIndex      = -2;


   /**
    * The sprites loaded into memory.
    */
   private static Image[]          spriteImages;


   /**
    * Information fore each sprite loaded in memory: 1) width of a single cell, 2) height of a
    * single cell, 3) number columns, 4) number of rows, 5) number of frames.
    */
   private static short[][]        spriteInfo;


   /**
    * The frames buffered in each animation.
    */
   private static final byte[][]   frameSequences       = {{0, 1, 2, 3, 4}, {0, 1, 2, 3},};


   /**
    * Animation states: 1) sprite, 2) sequence, 3) current frame, 4) tick interval, 5) last
    * time, 6) looping, 7) finished.
    */
   private static short[][]        animStates;


   /**
    * The number 1 in 8 bit fixed point.
    */
   private static int              fullScale            = 0x100;


   /**
    * The number 0.25 in 8 bit fixed point.
    */
   private static int              quarterScale         = 0x40;

   private static int              hitCount             = 0;

   private static int              missCount            = 0;

   private static int              moveCount            = 0;

   private static int              tapCount             = 0;

   private static int              startCount           = 0;

   private static int              endCount             = 0;


   /**
    * The random number generator.
    */
   private static Random           random               = new Random();


   private int                     pendingX             = 0, pendingY = 0;
   private int                     tapDownCount         = 0, tapUpCount = 0;
   private boolean                 soundDisabled;
   private boolean                 effectsOn;
   private boolean                 musicDisabled;
   private boolean                 alternateControls;
   private int                     pendingSound         = -1;
   private int                     prevSoundCue, nextSoundCue;
   private SoundPlayer             soundPlayer;
   private static int              lastTouchX[]         = new int[2];
   private static int              lastTouchY[]         = new int[2];
   final static byte[]             boolValues           = {0, 1};
   private static String[]         textBuffer           = new String[1];
   private RecordStore             recordStore;
   /**
    * 33 bytes. loadSettings rejects a stored record of any other length.
    */
   private static byte[]           settings             = new byte[6 * 3 + 1 + 1 + 1 + 6 + 1
                                                            + 1 + 1 + 3];
   private static boolean          storageFull          = false;
   private static int              screenWidth, screenHeight;
   private static Image            logoImage;
   private byte                    softKeyLeft          = -1;
   private byte                    softKeyRight         = -1;

   private boolean                 softKeysDirty;
   private short                   lastKeyAction;
   private short                   softBarHeight;

   private long[]                  keyBits              = new long[3];
   private long[]                  keyBitsSnapshot      = new long[3];
   private long                    pressedBits;
   private long                    heldBits;
   private static int              inputFlags, inputSnapshot;
   private static int              releaseX             = 0, releaseY = 0;
   private static int              pressX               = 0, pressY = 0;
   private static int              dragDeltaX           = 0, dragDeltaY = 0;
   private static int              dragTotalX           = 0, dragTotalY = 0;
   /**
    * 33 touch regions, of which index 32 covers the whole screen.
    */
   private static int[][]          hitRects             = new int[33][4];

   protected int                   pointerX             = 0;

   protected int                   pointerY             = 0;


   PhotoSpotCanvas()
   {
      resources = new ResourceLoader();
   }


   /**
    * Inserts a new high score into the list at the current cursor position.
    * 
    * @param theName
    *           The name to be stored.
    * @param theValue
    *           The value to be stored.
    */
   private void insertHighScore(String theName, int theValue)
   {
      // Ignore zero score.
      if (theValue <= 0)
      {
         return;
      }

      // Find out where the player score fits.
      for (int i = 0; i < 10; i++)
      {
         // This is the place?
         if (theValue > highScores[i])
         {
            // Shift the list from the bottom.
            for (int y = 0; y < 9 - i; y++)
            {
               highScores[10 - y - 1] = highScores[10 - y - 2];
               highScoreNames[10 - y - 1] = highScoreNames[10 - y - 2];
            }

            // Save the new score.
            highScores[i] = theValue;
            highScoreNames[i] = playerName;
            // Only the first matching place is filled. The test is strictly greater, so an equal
            // score ranks below existing entries.
            return;
         }
      }
   }


   /**
    * Loads the menu art and high scores, sets the soft keys for the list or the high score view,
    * and wraps the help text to the screen width minus 96.
    */
   private void initMenu()
   {
      logoImage = resources.loadImage(2);
      panelImage = resources.loadImage(5);

      splashX = (screenWidth - logoImage.getWidth()) >> 1;
      splashY = (screenHeight - logoImage.getHeight()) >> 1;

      headerImage = resources.loadImage(47);
      
      loadSprites();

      loadHighScores();
      
      // Do we show the high score?
      if (highScoreMode)
      {
         setSoftKeys((byte)-1, (byte) 1);
      }
      else
      {
         setSoftKeys((byte) 0, (byte) 7);
      }

      font.setStyle((byte) 0);

      menuMode = 2;

      // String ids of the entries in display order. Rows are 42 pixels in both setMenuHitRects
      // and drawMenuScreen.
      menuItems = new byte[] {4, 9, 8};

      helpMode = false;
      menuCursor = 0;

      // Sets touch regions 7, 8 and 9. A region index minus 7 is the menu cursor.
      setMenuHitRects(menuItems.length);

      try
      {
         helpText = new String(resources.loadBytes(49), "UTF-8");
         // replaceFirst needs %VERS% to be in the text. Without it the substring call throws, and
         // the catch below replaces the whole help text.
         helpText = replaceFirst(helpText, "%VERS%", "1.0.00");
      }
      catch (Exception ex)
      {
         helpText = "No help file found!";
      }

      helpLineStarts = stringTable.wrapText(font, helpText, screenWidth - 96);
   }


   private void drawMenuScreen()
   {
      if (logoImage == null)
      {
         return;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);

      graphics.drawImage(logoImage, splashX, splashY, Graphics.TOP | Graphics.LEFT);

      int yy = 0, xx = 0;

      // Show high score?
      if (highScoreMode)
      {
         drawStringId((byte)9, screenWidth >> 1, yy, Graphics.TOP | Graphics.HCENTER);
         
         yy += font.getLineHeight()*2;

         // Draw all 10 entries.
         for (int i = 0; i < 10; i++)
         {
            // No more entries?
            if (highScores[i] <= 0)
            {
               break;
            }

            if (yy > screenHeight - font.getLineHeight())
            {
               break;
            }

            drawText((i+1) + ".", 42, yy, Graphics.TOP | Graphics.RIGHT);
            
            drawText(highScoreNames[i], 44, yy, Graphics.TOP | Graphics.LEFT);

            drawText("" + highScores[i], screenWidth-10, yy, Graphics.TOP | Graphics.RIGHT);

            yy += font.getLineHeight();
         }
      }
      else if (helpMode)
      {
         int sbx = panelImage.getWidth() - 16;
         int sby = (screenHeight - (font.getLineHeight() * 2));
         
         int hdt = 37;
         
         int fy = sby- hdt - panelImage.getHeight() + 144;
         int sy = 4;
         int ll = (font.getLineHeight() * helpLineStarts.length) - fy;
         int i, lh;

         drawBoardPanel(fy);

         // helpScrollPos is in half pixels and is clamped to 0..2 * ll, where ll is how far the
         // text is taller than the visible area.
         if ((helpScrollPos >> 1) > ll)
         {
            helpScrollPos = (ll << 1);
            helpScrollVel = 0;
         }

         if ((helpScrollPos >> 1) < 0)
         {
            helpScrollPos = 0;
            helpScrollVel = 0;
         }
         
         xx = (screenWidth - 240) >> 1;
         yy = ((screenHeight - fy) >> 1) + 8;
         
         // Draw the header.
         drawStringId((byte) 8, xx + 120, (yy -42) + 8, Graphics.VCENTER | Graphics.HCENTER);

         // Set up the clipping rectangle.
         graphics.setClip(0, yy, screenWidth, fy);

         // helpLineStarts holds one more entry than there are lines, because line i runs from
         // entry i to entry i + 1.
         for (i = 0, lh = yy - (helpScrollPos >> 1);
             i < helpLineStarts.length - 1;
             i++, lh += font.getLineHeight())
         {
            if (lh + font.getLineHeight() < graphics.getClipY())
            {
               continue;
            }

            if (lh > graphics.getClipY() + graphics.getClipHeight())
            {
               break;
            }

            drawText(helpText.substring(helpLineStarts[i], helpLineStarts[i+1]),
                screenWidth >> 1, lh, Graphics.TOP | Graphics.HCENTER);
         }
         
         graphics.setClip(0,0,screenWidth, screenHeight);
         
         // Scroll bar.
         int lina = (font.getLineHeight() * helpLineStarts.length);
         // The thumb length is the view's share of the text height. A 200-pixel view over 400
         // pixels of text gives a 100-pixel thumb, drawn only when the text is taller than the
         // view.
         lh = (fy * fy) / lina;

         if (lh < fy)
         {
            graphics.setColor(0x000000);
            graphics.fillRect(sbx + sy * 2, yy + sy, 3, fy);
            graphics.setColor(0xffffff);
            graphics.fillRect(sbx + sy * 2, yy + sy + (fy * (helpScrollPos >> 1)) /
                (font.getLineHeight() * helpLineStarts.length), 3, lh);
         } 
      }
      else
      {
         xx =(screenWidth - 240) >> 1;
         yy = (screenHeight - (menuItems.length * 42)) >> 1;

         graphics.drawImage(headerImage, screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);

         for (int i = 0; i < menuItems.length; i++)
         {
            if (i == menuCursor)
            {
               drawSprite(0, 4, screenWidth >> 1, yy + 21, Graphics.VCENTER | Graphics.HCENTER);
            }
            drawStringIdStyled((byte) 0, menuItems[i], screenWidth >> 1, (yy + 21),
                Graphics.VCENTER | Graphics.HCENTER);

            yy += 42;
         }
      }
   }


   private void updateMenu()
   {
      byte result;

      // Do we show the high score?
      if (highScoreMode)
      {
         // Mask 16781312 is the right soft key or '#'.
         if (isTapped((byte) 5)
             || isKeyPressed(16781312))
         {
            // Return to main menu.
            highScoreMode = false;
            setSoftKeys((byte) 0, (byte) 7);
         }
         return;
      }
      else
      // Help mode?
      if (helpMode)
      {
         // A drag of d pixels sets the velocity to -4d half pixels, keys add 3 per frame, and the
         // velocity then decays by 1 each frame. A 5-pixel upward drag scrolls 19 half pixels that
         // frame.
         helpScrollVel = -getPointerDelta((byte) 5) << 2;

         if (isDirectionHeld(8200))
         {
            helpScrollVel -= 3;
         }
         else if (isDirectionHeld(16896))
         {
            helpScrollVel += 3;
         }

         if (helpScrollVel > 0)
         {
            helpScrollVel--;
         }
         else if (helpScrollVel < 0)
         {
            helpScrollVel++;
         }

         helpScrollPos += helpScrollVel;

         // Return to main menu from the help.
         if (isTapped((byte) 5)
             || isKeyPressed(16781312))
         {
            helpMode = false;
            setSoftKeys((byte) 0, (byte) 7);
         }
         return;
      }
      // List items are hit?
      else if ((result = findHitRegion((byte) 1)) >= 7 &&
          result < 7 + menuItems.length)
      {
          // Set menu item.
          prevMenuCursor = menuCursor;
          menuCursor = (byte) (result - 7);
      }

      // Move cursor up?
      if (isKeyPressed(8200))
      {
         if (menuCursor > 0)
         {
            prevMenuCursor = menuCursor;
            menuCursor--;
         }
      }
      // Move cursor down?
      else if (isKeyPressed(16896))
      {
         if (menuCursor < menuItems.length - 1)
         {
            prevMenuCursor = menuCursor;
            menuCursor++;
         }
      }
      // Proceed with selected item?
      else if (isTapped((byte) (7 + menuCursor))
          || isTapped((byte) 4)
          || isKeyPressed(10485824))
      {
         // Selection takes a tap on the current row or the left soft key area, or mask 10485824:
         // left soft key, fire or '5'.
         switch (menuItems[menuCursor])
         {

            // Start game.
            case 4:
            {
               // Nullify these to prevent them from being released.
               logoImage = null;
               headerImage = null;
               nextScreen = 4;
               break;
            }

            // Help.
            case 8:
            {
               helpMode = true;
               helpScrollPos = 0;
               helpScrollVel = 0;

               setSoftKeys((byte) -1, (byte) 1);
               break;
            }
            
            // High scores.
            case 9:
            {
               highScoreMode = true;

               setSoftKeys((byte) -1, (byte) 1);
               break;
            }

            default:
            {
               break;
            }
         }
      }
      // Quit game?
      else if (isTapped((byte) 5)
          || isKeyPressed(16781312))
      {
         // Painting is switched off before resources are released. The run loop sees quit after
         // this update and calls quitApp.
         quit = true;
         RenePhotoSpot.bReadyToPaint = false;
         releaseMenuResources();
      }
   }


   private void releaseMenuResources()
   {
      logoImage = null;
      backgroundImage = null;
      headerImage = null;

      font.release();
   }


   /**
    * Sets up the hit regions of the main menu items.
    * 
    * @param theCount
    *           The number of items.
    */
   private void setMenuHitRects(int theCount)
   {
      // 126 is three 42-pixel rows, so these regions line up with drawMenuScreen's rows only while
      // there are three items.
      int lineYoffset = 42, xx = 0, yy = (screenHeight - 126) / 2;

      for (int i = 0; i < theCount; i++)
      {
         setHitRect((byte) (7 + i), xx, yy, screenWidth, lineYoffset);
         yy += lineYoffset;
      }
   }
   
   
   private void loadHighScores()
   {
      highScoreNames = new String[10];
      highScores = new int[10];
      
      // Fill with defaults before loading.
      for (int i = 0; i < 10; i++)
      {
         highScoreNames[i] = "AAA";
         highScores[i] = 0;
      }

      // The record holds '|'-separated name and score pairs for up to ten entries. A missing
      // record keeps the defaults set above.
      byte[] data = readRecord("txt");

      if (data != null)
      {
         try
         {
            String[] lineData = stringTable.split(new String(data, "UTF-8"), '|');

            for (int i = 0, r = 0; i < 10; i++)
            {
               if (i < lineData.length && lineData[i].length() > 0)
               {
                  // Store obtained valid string.
                  highScoreNames[i] = lineData[r++];
                  
                  // Format number.
                  highScores[i] = Integer.parseInt(lineData[r++]);
               }
            }
         }
         catch (Exception ex)
         {
            // A parse error stops loading. Entries read before it stay, and the rest keep their
            // defaults.
            return;
         }
      }
   }
   
   
   private void saveHighScores()
   {
      int datLen = 20;
      
      // Calculate the total size of the scores.
      for (int i = 0; i < 10; i++)
      {
         datLen += highScoreNames[i].length()
              + ("" + highScores[i] + "").length();
      }

      byte[] tmp = new byte[datLen];
      byte[] tmp2;

      for (int i = 0, p = 0; i < 10; i++)
      {
         // Save high score name.
         tmp2 = highScoreNames[i].getBytes();
         System.arraycopy(tmp2, 0, tmp, p, highScoreNames[i].length());

         p += highScoreNames[i].length();
         tmp[p++] = (byte) '|';

         // Save high score integer.
          tmp2 = (highScores[i] + "").getBytes();
         System.arraycopy(tmp2, 0, tmp, p, (highScores[i] + "").length());

         p += (highScores[i] + "").length();
         tmp[p++] = (byte) '|';
      }
      
      // Written as name|score| ten times, the format loadHighScores splits on '|'.
      writeRecord("txt", tmp);
   }

   /**
    * One space is appended as the cell the caret sits on. Back-dating lastKeyTime by 1000 ms keeps
    * the first key press from counting as a repeat.
    */
   private void startNameEntry(String theStartString)
   {
      softKeysHidden = false;
      nameInput = theStartString + " ";
      nameCaret = nameInput.length() - 1;

      // Start watching for repeats.
      pressedKey = -1;
      lastKeyTime = System.currentTimeMillis() - 1000;
      keyRepeating = false;
   }


   /**
    * Draws nameInput with the character under the caret blinking. A name wider than the field is
    * shifted left, so its end, where the caret is, stays visible.
    */
   private void drawNameField(int xx, int yy, int ww, int hh, int just)
   {
      graphics.setClip(xx, yy, ww, hh);

      int bb = font.measureWidth(nameInput);

      // The name floats right sometimes.
      if (bb < ww)
      {
         // Centering moves the text right by half the spare width. A field of 240 and text of 100
         // give xx += 70.
         if ((just & Graphics.HCENTER) == Graphics.HCENTER)
         {
            xx -= (bb - ww) >> 1;
         }
         else if ((just & Graphics.RIGHT) == Graphics.RIGHT)
         {
            xx -= bb;
         }
      }
      else
      {
         xx -= bb - ww;
      }

      // Draw name.
      drawStyledText((byte) 0, nameInput, xx, yy, Graphics.TOP | Graphics.LEFT);

      // Find caret's x location.
      int cc = keyRepeating ? (nameCaret - 1) : nameCaret;

      // While a key is cycling, the caret has already moved past the character being chosen, so
      // that character is the one highlighted.
      bb = font.measureWidth(nameInput.substring(0, cc));

      // Blink the caret's letter.
      if (((System.currentTimeMillis() / 5) % 100) > 50)
      {
         // Time is counted in 5 ms units modulo 100, so the blink repeats every 500 ms and is lit
         // for values 51..99.
         graphics.setColor(0xFFE744);
         graphics.fillRect(xx + bb, yy, font.measureWidth(nameInput.charAt(cc) + "") + 1, hh + 1);
         drawStyledText((byte) 0, nameInput.charAt(cc) + "", xx + bb, yy,
             Graphics.TOP | Graphics.LEFT);
      }
   }


   /**
    * Handles one frame of name entry from the on-screen keypad or the phone keys. Squares are
    * numbered pp = column + row * 3. Squares 0..8 stand for keys 1..9, 9 deletes, 10 is key 0 and
    * 11 confirms.
    */
   private void updateNameEntry()
   {
      // Nullify name confirmation hit.
      nameConfirmed = false;

      // Obtain square size.
      int sqw = screenWidth / 3;
      // Squares are a third of the screen wide and half that tall, in four rows at the bottom. A
      // 240-pixel-wide screen gives 80 by 40 squares and a 160-pixel grid. drawKeypad must use the
      // same sizes.
      int sqh = sqw >> 1;

      // Obtain Y upper limit.
      int ny = screenHeight - ((sqh) * 4);

      // Press is hit?
      int pp = -1;

      // The press only records the square in gridCol and gridRow, for the release check below.
      if (((inputSnapshot & 1) == 1))
      {
         gridCol = (byte) ((getPointerX((byte) 1)) / sqw);
         gridRow = (byte) ((getPointerY((byte) 1) - ny) / sqh);
      }
      // Release hit?
      else if (((inputSnapshot & 2) == 2))
      {
         byte scol = (byte) ((getPointerX((byte) 2)) / sqw);
         byte srow = (byte) ((getPointerY((byte) 2) - ny) / sqh);

         // Only a release on the pressed square counts.
         if (srow >= 0 && gridCol == scol && gridRow == srow)
         {
            pp = scol + srow * 3;

            // Proceed with confirmation.
            nameConfirmed = pp == 11;
         }
      }

      // Treat number index as source for keypad character handles.
      pressedKey = -1;

      // Remove key is hit?
      if (pp == 9
              || isKeyPressed(32768))
      {
         // The character before the caret is dropped together with everything after it. One space
         // is then added back as the caret cell.
         if (nameCaret > 0)
         {
            // Move back one location.
            nameCaret--;

            // Remove one character from label and add free space on right.
            nameInput = nameInput.substring(0, nameCaret);

            nameInput = nameInput + " ";
         }
         // Update cursor blink cycle.
         keyRepeating = false;
      }
      // Move the caret right?
      else if (isKeyPressed(65536))
      {
         // The caret moves right up to maxNameLength. Moving onto the last cell appends a space,
         // so the caret always has a character to highlight.
         if (nameCaret < nameInput.length())
         {
            if (nameCaret < maxNameLength)
            {
               nameCaret++;
            }

            if (nameCaret == nameInput.length())
            {
               nameInput = nameInput + " ";
            }
         }
         keyRepeating = false;
      }
      // Delete the character before the caret?
      else if (isKeyPressed(33554432))
      {
         if (nameCaret > 0)
         {
            nameCaret--;
            nameInput = nameInput.substring(0, nameCaret) + nameInput.substring(nameCaret + 1);
         }
         keyRepeating = false;
      }
      // Number keys or keypad squares.
      else if (isKeyPressed(2) || pp == 10)
      {
         // Phone digits are action bits 1..10, so mask 2 is '0' and mask 1024 is '9'. Each branch
         // pairs a digit key with its keypad square.
         pressedKey = 0;
      }
      else if (isKeyPressed(4) || pp == 0)
      {
         pressedKey = 1;
      }
      else if (isKeyPressed(8) || pp == 1)
      {
         pressedKey = 2;
      }
      else if (isKeyPressed(16) || pp == 2)
      {
         pressedKey = 3;
      }
      else if (isKeyPressed(32) || pp == 3)
      {
         pressedKey = 4;
      }
      else if (isKeyPressed(64) || pp == 4)
      {
         pressedKey = 5;
      }
      else if (isKeyPressed(128) || pp == 5)
      {
         pressedKey = 6;
      }
      else if (isKeyPressed(256) || pp == 6)
      {
         pressedKey = 7;
      }
      else if (isKeyPressed(512) || pp == 7)
      {
         pressedKey = 8;
      }
      else if (isKeyPressed(1024) || pp == 8)
      {
         pressedKey = 9;
      }

      // If a key was pressed within one second, keep cycling it.
      keyRepeating = (System.currentTimeMillis() - lastKeyTime <= 1000)
              ? (!reverseCycle) : false;

      // Pressed?
      if (pressedKey != -1)
      {
         // A second press of the same key within 1000 ms of this time stamp counts as a repeat.
         lastKeyTime = System.currentTimeMillis();

         // IF not in repeat mode or pressed key is different.
         if (lastKey != pressedKey)
         {
            keyRepeating = false;
         }

         // Replace the character before the caret instead of inserting.
         boolean atLimit = true;

         // Cycle the mode 1/2.
         if (keyRepeating)
         {
            // Update character location.
            charIndex++;
            // Repeats replace the character just entered. Three quick presses of key 2 give A,
            // then B, then C. A fourth gives '2' and a fifth wraps back to A.
            charIndex %= keypadChars[lastKey].length();
         }
         else
         {
            // Start from the last character when cycling in reverse.
            if (reverseCycle)
            {
               // Reverse cycling starts on the last character, which is the digit itself.
               charIndex = (byte) (keypadChars[pressedKey].length() - 1);
            }
            else
            {
               charIndex = 0;
            }

            // Update state.
            keyRepeating = true;
            lastKey = pressedKey;
            atLimit = false;
         }

         // At the length limit the last character is replaced.
         if (!atLimit && nameCaret >= maxNameLength)
         {
            // Once the caret is at maxNameLength (5), a new key overwrites the last character
            // instead of growing the name.
            atLimit = true;
         }

         // lastKey equals pressedKey here, because a different key restarted the cycle above.
         String ch = keypadChars[lastKey].substring(charIndex, charIndex + 1);

         // Make insert position.
         if (nameCaret - (atLimit ? 1 : 0) < 0)
         {
            nameInput = ch + nameInput;
         }
         else
         {
            // At the limit the character before the caret is replaced. Otherwise the character is
            // inserted at the caret and the trailing space moves right.
            nameInput = nameInput.substring(0, nameCaret - (atLimit ? 1 : 0))
                    + ch + nameInput.substring(nameCaret);
         }

         // Update text caret.
         if (!atLimit)
         {
            nameCaret++;
         }
      }
   }


   /**
    * Same square size and top edge as updateNameEntry. Sprite 2 is cut into 3 columns and 4 rows,
    * so frame e + i * 3 lines up with square (e, i).
    */
   private void drawKeypad()
   {
      graphics.setClip(0, 0, screenWidth, screenHeight);

      int sqw = screenWidth / 3;
      int sqh = sqw >> 1;
      
      int ny = screenHeight - (sqh * 4);
      
      // Clear the keypad area.
      graphics.setColor(0x000000);
      graphics.fillRect(0, ny, screenWidth, sqh * 4);
      graphics.setColor(0xFFE744);

      for (int i = 0; i < 4; i++)
      {
         for (int e = 0; e < 3; e++)
         {
            // Fill the key square.
            graphics.fillRect((e * sqw) + 1, (i * sqh) + ny + 1, sqw - 2,
                    sqh - 2);

            // Draw character.
            drawSprite(2, e + (i * 3),
                    (e * sqw) + (sqw / 2),
                    (i * sqh) + (sqh / 2) + ny,
                    Graphics.VCENTER | Graphics.HCENTER);
         }
      }
   }


   private void initGame()
   {
      // The background is kept as raw PNG bytes, so paintGame can rebuild it with the current
      // palette tint.
      setPngData(resources.loadBytes(2));
      resetColorParams();

      panelImage = resources.loadImage(5);
      headerImage = resources.loadImage(44);

      loadSprites();

      score = 0;
      roundIndex = 0;

      setSoftKeys((byte) 10, (byte) -1);

      lastKeyTime = System.currentTimeMillis();
      gamePhase = 0;
   }


   private void paintGame()
   {
      if (pngData == null)
      {
         return;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The background is rebuilt on every paint, so a new round's hue shows at once.
      graphics.drawImage(loadTintedImage(-1), 0, 0, Graphics.TOP | Graphics.LEFT);

      switch (gamePhase)
      {

         case 1:
         {
            drawBoard(true);
            break;
         }

         // Name entry.
         case 2:
         {
            // Draw name string.
            drawNameField(0, font.getLineHeight() * 2 + font.getLineHeight() * 2, screenWidth,
                    font.getLineHeight(), Graphics.VCENTER | Graphics.HCENTER);

            graphics.setClip(0, 0, screenWidth, screenHeight);

            // Draw the touch pad.
            drawKeypad();
            break;
         }

         case 3:
         {
            drawBoard(true);

            break;
         }

         case 4:
         {
            drawBoard(false);

            // Blink the paused 1Hz.
            if ((System.currentTimeMillis() / 500) % 2 == 0)
            {
               drawStringId((byte) 10, screenWidth >> 1,
                       screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            break;
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
   }


   /**
    * Game phases are: 0 sets up a round, 1 is play, 2 is name entry, 3 is the reveal and bonus
    * count, and 4 is pause.
    */
   private void updateGame()
   {
      updateAllAnims();

      switch (gamePhase)
      {

         case 0:
         {
            // Each round shifts the background palette by a random hue of 0..254 degrees.
            setColorParam((byte) 3, (short) randomInt(255));
            loadPieceSheet(roundIndex);
            lastKeyTime = System.currentTimeMillis();
            gamePhase = 1;

            placedCount = 0;
            revealedCount = 0;

            layoutBoard();

            aimX = boardX + (viewWidth / 2);
            aimY = boardY + (viewHeight / 2);
            aimOffsetX = 0;
            aimOffsetY = 0;

            break;
         }

         case 1:
         {
            // Horizontal aim offset.
            if (isDirectionHeld(32800)
                && aimOffsetX > -5)
            {
               // Each mask joins a game action with a digit key: 32800 is LEFT or '4', 65664 is
               // RIGHT or '6', 8200 is UP or '2', and 16896 is DOWN or '8'. These are held-key
               // checks, so the offset moves every frame. The limit is tested before the step of
               // 2, so each offset ends up in -6..6.
               aimOffsetX -= aimStep;
            }
            if (isDirectionHeld(65664)
                && aimOffsetX < 5)
            {
               aimOffsetX += aimStep;
            }

            // Vertical aim offset.
            if (isDirectionHeld(8200)
                && aimOffsetY > -5)
            {
               aimOffsetY -= aimStep;
            }
            if (isDirectionHeld(16896)
                && aimOffsetY < 5)
            {
               aimOffsetY += aimStep;
            }

            // While a direction is held, its offset moves the aim, which stays on the lower board.
            trySetAim(aimX + (isDirectionHeld(32800 | 65664) ? aimOffsetX : 0),
                aimY + (isDirectionHeld(8200 | 16896) ? aimOffsetY : 0));

            boolean trySet = false;

            if (isTapped((byte) 32))
            {
               // Region 32 covers the whole screen, so any tap tries to move the aim. It only
               // succeeds inside the lower board's visible area.
               trySet = trySetAim(getPointerX((byte) 2), getPointerY((byte) 2));
            }

            // Pause the game.
            if (isTapped((byte) 4) || isKeyPressed(8388608))
            {
               // The elapsed round time is stored, not a start time, so resuming can rebuild
               // lastKeyTime and the countdown stands still during the pause.
               stateStartTime = System.currentTimeMillis() - lastKeyTime;
               gamePhase = 4;
               setSoftKeys((byte) 11, (byte) 2);
               break;
            }

            if ((trySet || isKeyPressed(10485824))
                && placedCount < 4)
            {
               // Play piece placement sound.
               playTapSound(0);

               // Two ints per placement in placement order, so the 8 entries hold the four allowed
               // placements.
               placedPoints[placedCount * 2] = aimX;

               placedPoints[placedCount * 2 + 1] = aimY;

               resetAnimTimer(placedCount);
               // Converts to full piece-sheet coordinates. The board's top-left is subtracted and
               // the rows cropped off the top of the view are added back.
               placePieceAt(aimX - boardX, aimY - boardY + viewOffsetY);
               placedCount++;
            }

            currentTime = System.currentTimeMillis();

            // All placed or time's up?
            if (placedCount != 4
                && ((currentTime - lastKeyTime) / 1000) < roundSeconds)
            {
               break;
            }

            // Reached only when all four pieces are placed or roundSeconds have elapsed.
            gamePhase = 3;
            stateStartTime = System.currentTimeMillis();

            // Nullify round buttons
            setSoftKeys((byte) -1, (byte) -1);

            // Each correct piece earns 20 plus 10 per whole second left. Finishing after 12 of 30
            // seconds gives 20 + 18 * 10 = 200.
            timeBonus = 20 + (roundSeconds
                    - ((currentTime - lastKeyTime) / 1000)) * 10;

            revealedCount = 0;
            allCorrect = true;

            // One unanswered slot clears allCorrect, which removes the per-second bonus in phase
            // 3.
            for (int i = 0; i < 4; i++)
            {
               if (slotAnswers[i] == -1)
               {
                  allCorrect = false;
                  break;
               }
            }

            break;
         }

         case 2:
         {
            updateNameEntry();

            // Done?
            if (nameConfirmed || isKeyPressed(10485760))
            {
               // Names are cut to 8 characters before they are stored.
               if (nameInput.length() > 8)
               {
                  playerName = nameInput.substring(0, 8);
               }
               else
               {
                  playerName = nameInput;
               }

               insertHighScore(playerName, score);

               saveHighScores();

               // Mark used resources for release.
               releaseGameImages();

               // Go to score viewer.
               nextScreen = 3;
               highScoreMode = true;
            }

            break;
         }

         case 3:
         {
            // Replay animations and check results.
            if (revealedCount < 4)
            {
               // One answer slot is revealed every 600 ms, and each correct slot adds timeBonus.
               if (System.currentTimeMillis() - stateStartTime > 600)
               {
                  resetAnimTimer(revealedCount);
                  resetAnimTimer((byte) (4 + revealedCount));

                  // Good answer?
                  if (slotAnswers[revealedCount] != -1)
                  {
                     score += timeBonus;
                  }

                  // Drop this piece and move to next.
                  stateStartTime = System.currentTimeMillis();
                  revealedCount++;
               }

               break;
            }

            // Remaining time left to count?
            if (((currentTime - lastKeyTime) / 1000) < roundSeconds)
            {
               // Keep obtaining the count down bonus score.
               currentTime += 1000;

               // currentTime advances one second per frame until the round length is reached, so
               // the bonus counts up quickly. With 18 seconds left and every slot correct, 18
               // frames add 200 / 10 each, 360 in total.
               if (allCorrect)
               {
                  score += timeBonus / 10;
               }

               break;
            }

            // Enable next level button.
            setSoftKeys((byte) 3, (byte) -1);

            if (isTapped((byte) 4)
                || isKeyPressed(8388608))
            {
               roundIndex++;

               // Last round done?
               if (roundIndex == 19)
               {
                  // After round index 18 the game goes to name entry. Rounds 0..18 use piece
                  // resources 6..43.
                  startNameEntry(playerName.trim());
                  nameCaret = nameInput.length() - 1;
                  nameInput = nameInput + " ";

                  // Enter name keypad.
                  gamePhase = 2;

                  setSoftKeys((byte) -1, (byte) -1);
               }
               else
               {
                  gamePhase = 0;
                  setSoftKeys((byte) 10, (byte) -1);
               }
            }
            break;
         }

         case 4:
         {
            // Resume from the point when the game was paused.
            if (isTapped((byte) 4)
                || isKeyPressed(8388608))
            {
               currentTime = System.currentTimeMillis();
               // Rebuilds the round start from the elapsed time saved when pausing, so the
               // countdown resumes where it stopped.
               lastKeyTime = currentTime - stateStartTime;
               gamePhase = 1;
               setSoftKeys((byte) 10, (byte) -1);
            }
            // MENU
            else if (isTapped((byte) 5)
                || isKeyPressed(16777216))
            {
               releaseGameImages();

               nextScreen = 3;
            }
            break;
         }
      }
   }


   private void releaseGameImages()
   {
      logoImage = null;
      backgroundImage = null;
      pieceSheet = null;
      panelImage = null;

      releaseSprites();

      clearPngData();
   }


   /**
    * Round n uses image 6 + 2n and layout data 7 + 2n. The data is a count byte, then board width
    * and height as big-endian 16-bit values. Each piece then has six big-endian 16-bit values: hit
    * x, y, width and height, and the source x and y of its image in the sheet. Ten pieces take 5 +
    * 10 * 12 = 125 bytes. The count byte is read signed and must be at least 4, because the first
    * four shuffled pieces fill the slots.
    */
   private void loadPieceSheet(int theIndex)
   {
      pieceSheet = resources.loadImage(6 + theIndex * 2);

      byte[] tmp = resources.loadBytes(7 + theIndex * 2);

      int p = 0;

      // Set the number of pieces.
      pieceCount = tmp[p++];

      // Set board width.
      boardWidth = (tmp[p++] & 0xff) << 8;
      boardWidth |= tmp[p++] & 0xff;

      // Set board height.
      boardHeight = (tmp[p++] & 0xff) << 8;
      boardHeight |= tmp[p++] & 0xff;

      pieceRects = new short[pieceCount][5 + 1];

      for (int i = 0; i < pieceCount; i++)
      {
         // Collision x.
         pieceRects[i][0] = (short) ((tmp[p++] & 0xff) << 8);
         pieceRects[i][0] |= (short) ((tmp[p++] & 0xff));

         // Collision y.
         pieceRects[i][1] = (short) ((tmp[p++] & 0xff) << 8);
         pieceRects[i][1] |= (short) ((tmp[p++] & 0xff));

         // Collision width.
         pieceRects[i][2] = (short) ((tmp[p++] & 0xff) << 8);
         pieceRects[i][2] |= (short) ((tmp[p++] & 0xff));

         // Collision height
         pieceRects[i][3] = (short) ((tmp[p++] & 0xff) << 8);
         pieceRects[i][3] |= (short) ((tmp[p++] & 0xff));

         // Source x in the sheet.
         pieceRects[i][4] = (short) ((tmp[p++] & 0xff) << 8);
         pieceRects[i][4] |= (short) ((tmp[p++] & 0xff));

         // Source y in the sheet.
         pieceRects[i][5] = (short) ((tmp[p++] & 0xff) << 8);
         pieceRects[i][5] |= (short) ((tmp[p++] & 0xff));
      }

      // Shuffle the piece order.
      byte[] index = new byte[pieceCount];

      for (byte i = 0; i < index.length; i++)
      {
         index[i] = i;
      }

      shuffle(index);

      for (int i = 0; i < 4; i++)
      {
         // Slot i asks for piece index[i], and -1 marks it as not yet found.
         slotAnswers[i] = -1;
         slotPieces[i] = index[i];
      }
   }


   /**
    * Computes boardX, boardY, viewHeight, viewOffsetY and panelOffsetY, which aiming and hit
    * testing use. drawBoard repeats this arithmetic for drawing, so the two must change together.
    */
   private void layoutBoard()
   {
      // Fit the remaining space above the soft bar.
      int ey = screenHeight - softBarHeight - 8;

      int bottomEdgeY = ey - ((panelImage.getHeight() - 144) + 37);

      // Force down align.
      bottomEdgeY &= ~1;

      // 26 pixels (124 - 98) are taken off, the rest is halved and 8 is added. bottomEdgeY 300
      // gives (300 - 26) / 2 + 8 = 145.
      int mh = bottomEdgeY - 124;

      mh += 98;
      mh >>= 1;
      mh += 8;

      // A board shorter than this space shrinks bottomEdgeY to fit it.
      if (mh > boardHeight)
      {
         bottomEdgeY = boardHeight * 2 - 16 + 124 - 98;
      }

      viewHeight = boardHeight;

      if (boardHeight > mh)
      {
         viewHeight = mh;
      }

      // A board taller than the view is cropped equally at top and bottom. A board of 200 with a
      // view of 145 crops 27 rows from the top.
      viewOffsetY = (boardHeight - viewHeight) >> 1;

      panelOffsetY = (ey - bottomEdgeY) - 37 - panelImage.getHeight() + 144;

      panelOffsetY >>= 1;
      panelOffsetY += 37;

      // The lower board sits under the upper one.
      boardY = panelOffsetY + viewHeight + 124 - 98 - 8;

      // Boards are centered horizontally and never cropped sideways.
      boardX = (screenWidth - boardWidth) >> 1;

      viewWidth = boardWidth;
   }


   private boolean trySetAim(int theX, int theY)
   {
      if ((theX != aimX
              || theY != aimY)
              && theX > boardX
              && theX < boardX + viewWidth
              && theY > boardY
              && theY < boardY + viewHeight)
      {
         aimX = theX;
         aimY = theY;
         return true;
      }
      return false;
   }


   private void placePieceAt(int theX, int theY)
   {
      // Allow some slack on all sides.
      int slack = 5;

      for (int i = 0; i < 4; i++)
      {
         int p = slotPieces[i];

         if (theX >= pieceRects[p][0] - slack
                 && theX < pieceRects[p][0] + pieceRects[p][2] + slack
                 && theY >= pieceRects[p][1] - slack
                 && theY < pieceRects[p][1] + pieceRects[p][3] + slack)
         {
            slotAnswers[i] = placedCount;

            break;
         }
      }
   }


   /**
    * Frames a content area vh tall with the 37-pixel top cap, the repeating 61-pixel band and the
    * bottom cap, then fills the area with a solid color.
    */
   private void drawBoardPanel(int vh)
   {
      // Draw the panel.
      int aw = panelImage.getWidth();
      int ah = vh + 37 + panelImage.getHeight() - 144;
      int xx = ((screenWidth - aw) >> 1) + 1;
      int yy = (screenHeight - ah) >> 1;

      // Draw the top of the panel.
      graphics.setClip(xx, yy, aw, 37);
      graphics.drawImage(panelImage, xx, yy, Graphics.TOP | Graphics.LEFT);

      yy += 37;

      // Draw the repeating panel part vertically.
      for (int ey = 0; ey < vh; ey += 61)
      {
         if (ey + 61 < vh)
         {
            graphics.setClip(xx, yy + ey,
                    aw, 61);
         }
         else
         {
            graphics.setClip(xx, yy + ey,
                    aw, vh - ey);
         }

         graphics.drawImage(panelImage, xx, yy + ey - 37,
                 Graphics.TOP | Graphics.LEFT);
      }

      int ey = yy + vh;
      int eh = panelImage.getHeight() - 144;

      graphics.setClip(xx, ey,
              aw, eh);

      graphics.drawImage(panelImage, xx, ey - 144,
              Graphics.TOP | Graphics.LEFT);

      aw -= 8;
      eh += 16;

      xx = (screenWidth - aw) >> 1;
      ey -= (vh + 8);

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0xFCD405);
      graphics.fillRect(xx, ey, aw, vh + 16);
   }


   /**
    * true draws both boards and the time bar. false draws only the upper board, which is what the
    * pause phase shows.
    */
   private void drawBoard(boolean theBothBoards)
   {
      // Evade the soft bar.
      int ey = screenHeight - softBarHeight - 8;

      int bottomEdgeY = ey - ((panelImage.getHeight() - 144) + 37);

      // Force down align.
      bottomEdgeY &= ~1;

      int mh;

      // Include lower board panel.
      if (theBothBoards)
      {
         mh = (bottomEdgeY - 124 + 98) / 2 + 8;

         if (mh > boardHeight)
         {
            bottomEdgeY = boardHeight * 2 - 16 + 124 - 98;
         }
      }
      else
      {
         mh = bottomEdgeY + 8;

         if (mh > boardHeight)
         {
            bottomEdgeY = boardHeight - 8;
         }
      }

      int aw = panelImage.getWidth();

      int yy = (ey - bottomEdgeY - 37 - panelImage.getHeight() + 144) >> 1;

      yy += 4;

      int vh = boardHeight;

      if (boardHeight > mh)
      {
         vh = mh;
      }

      int vm = (boardHeight - vh) >> 1;

      int xx = (screenWidth - boardWidth) >> 1;

      // Upper board.
      int by = yy + 37 - 4;

      graphics.setClip(xx, by, boardWidth, vh);

      graphics.drawImage(pieceSheet,
              xx,
              by - vm,
              Graphics.TOP | Graphics.LEFT);

      // Draw found pieces.
      if (gamePhase == 3)
      {
         for (int i = 0; i < revealedCount; i++)
         {
            // Good answer?
            byte p = slotAnswers[i];

            if (gamePhase == 3 && p != -1)
            {
               // Placements were recorded against the lower board. Subtracting boardY and adding
               // panelOffsetY moves the marker by the offset between the two.
               drawAnim((byte) i,
                       placedPoints[p * 2],
                       placedPoints[p * 2 + 1] - boardY + panelOffsetY,
                       Graphics.VCENTER | Graphics.HCENTER);
            }
         }
      }

      // Draw the lower board with the altered pieces.
      if (theBothBoards)
      {
         int ly = by + vh + 124 - 98 - 8;

         graphics.setClip(xx, ly, boardWidth, vh);

         graphics.drawImage(pieceSheet,
                 xx,
                 ly - vm,
                 Graphics.TOP | Graphics.LEFT);

         // The four chosen pieces are drawn over the lower board from their own source rectangles
         // in the same sheet.
         for (int i = 0; i < 4; i++)
         {
            byte p = slotPieces[i];

            drawClippedImage(pieceSheet,
                    xx + pieceRects[p][0],
                    ly + pieceRects[p][1] - vm,
                    pieceRects[p][4],
                    pieceRects[p][5],
                    pieceRects[p][2],
                    pieceRects[p][3],
                    Graphics.TOP | Graphics.LEFT);
         }

         // Draw placed answers.
         for (int i = 0; i < placedCount; i++)
         {
            if (gamePhase == 1)
            {
               drawAnim((byte) i,
                       placedPoints[i * 2],
                       placedPoints[i * 2 + 1],
                       Graphics.VCENTER | Graphics.HCENTER);
            }
            else if (gamePhase == 3)
            {
               drawSprite(0, 4,
                       placedPoints[i * 2],
                       placedPoints[i * 2 + 1],
                       Graphics.VCENTER | Graphics.HCENTER);
            }
         }
      }

      int lx = ((screenWidth - aw) >> 1) + 1;

      // Draw the top of the panel.
      graphics.setClip(lx, yy, aw, 37);
      graphics.drawImage(panelImage, lx, yy, Graphics.TOP | Graphics.LEFT);

      // Draw answer slots.
      for (int i = 0; i < 4; i++)
      {
         // Slots are one sprite-1 cell apart, starting 198 pixels into the panel.
         drawSprite(1, 0,
                 lx + 198 + (i * getSpriteValue((byte) 1, (byte) 0)),
                 yy + 5,
                 Graphics.TOP | Graphics.LEFT);
      }

      // Draw found answers.
      if (gamePhase == 3)
      {
         for (int i = 0; i < revealedCount; i++)
         {
            if (slotAnswers[i] != -1)
            {
               drawAnim((byte) (4 + i),
                       lx + 198 + i * getSpriteValue((byte) 1, (byte) 0),
                       yy + 5,
                       Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      int ty = yy + 37;

      // Draw the repeating panel part vertically.
      for (int oy = 0; oy < bottomEdgeY; oy += 61)
      {
         // The middle of the panel is a 61-pixel band taken from row 37 of the image and repeated
         // down. The last copy is clipped, so a height of 150 gives bands at 0, 61 and 122, the
         // last one 28 pixels tall.
         if (oy + 61 < bottomEdgeY)
         {
            graphics.setClip(lx, ty + oy,
                    aw, 61);
         }
         else
         {
            graphics.setClip(lx, ty + oy,
                    aw, bottomEdgeY - oy);
         }

         graphics.drawImage(panelImage, lx, ty + oy - 37,
                 Graphics.TOP | Graphics.LEFT);
      }

      // Draw the time bar between the boards.
      if (theBothBoards)
      {
         int a = 26;
         int ly = (bottomEdgeY - a) >> 1;

         graphics.setClip(lx, ty + ly, aw, a);

         // The strip is the 26 rows of the panel image that start at row 98.
         graphics.drawImage(panelImage, lx, ty + ly - 98,
                 Graphics.TOP | Graphics.LEFT);

         int bx = (screenWidth - boardWidth) >> 1;
         ly += 11;

         // The elapsed part of the round in pixels. 15 of 30 seconds on a 200-pixel board gives
         // 15000 * 200 / 1000 / 30 = 100. Marks are 3 pixels wide every 6 pixels, and the part not
         // yet elapsed, on the left, stays red.
         int xw = (int) (currentTime - lastKeyTime) * boardWidth / 1000 / roundSeconds;

         for (int i = 1; i < boardWidth; i += 6)
         {
            if (i < boardWidth - xw)
            {
               graphics.setColor(0xff0000);
            }
            else
            {
               graphics.setColor(0xFCD405);
            }

            graphics.fillRect(bx + i, ty + ly, 1 + 2, 6);
         }
      }

      // Draw the bottom of the panel.
      int py = ty + bottomEdgeY;
      int eh = panelImage.getHeight() - 144;

      graphics.setClip(lx, py,
              aw, eh);

      // The bottom cap is the part of the panel image below row 144.
      graphics.drawImage(panelImage, lx, py - 144,
              Graphics.TOP | Graphics.LEFT);

      graphics.setClip(0, 0, screenWidth, screenHeight);

      // Draw the score.
      int sy = (ey - bottomEdgeY - 37 - panelImage.getHeight() + 144) >> 1;

      drawText(score + "", lx, sy - 4, Graphics.TOP | Graphics.LEFT);
   }


   private void drawLoadingSpinner()
   {
      if (!loading)
      {
         return;
      }

      int xx, yy, ee = screenWidth >> 1, ww = ee >> 2, lx = ww >> 1;

      xx = (screenWidth - ee) >> 1;
      yy = (screenHeight - ww) >> 1;

      graphics.setColor(0);
      graphics.fillRect(xx, yy, ee, ww);
      
      for (int i = 0; i < 4; i++, xx += ww)
      {
         // Highlight one box every 128 msecs.
         if (((System.currentTimeMillis() & 0x1ff) >> 7) == i)
         {
            // (time & 0x1ff) >> 7 counts 0..3, so the highlight goes round every 512 ms.
            graphics.setColor(0xaaaaaa);
         }
         else
         {
            graphics.setColor(0xaaaa00);
         }
         graphics.fillRect(xx +lx / 2, yy +lx / 2 , lx, lx);
      }
   }


   private void drawScreen(Graphics g)
   {
      if (!active)
      {
         return;
      }

      // Canvas already disposed the graphics object?
      if (g == null)
      {
         return;
      }

      // The current graphics object.
      graphics = g;

      // First step of the state? Show the loading spinner.
      if (screenStep == 0)
      {
         // Step 0 of every screen is its loading step, so only the spinner is drawn until the
         // update moves to step 1.
         drawLoadingSpinner();
         return;
      }

      switch (screenId)
      {
         case 0:
         {
            return;
         }

         case 1:
         {
            if (logoImage != null)
            {
               graphics.setColor(0xFFFFFF);
               graphics.fillRect(0, 0, screenWidth, screenHeight);

               if (screenStep == 1)
               {
                  // During the fade the image is rebuilt from the tinted PNG on every paint, so
                  // each brightness step shows.
                  graphics.drawImage(loadTintedImage(-1), screenWidth >> 1,
                          screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
               }
               else
               {
                  graphics.drawImage(logoImage, screenWidth >> 1,
                          screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
               }
            }
            break;
         }

         case 2:
         {
            if (logoImage != null)
            {
               graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            break;
         }

         case 3:
         {
            drawMenuScreen();
            break;
         }

         case 4:
         {
            paintGame();
            break;
         }
      }

      // Draw soft keys. Handles the soft keys check inside the call.
      drawSoftKeys();
   }


   /**
    * Screens are 0 start, 1 and 2 logo screens, 3 menu and 4 game. Input is latched before any
    * pending screen change is applied.
    */
   private void updateScreen()
   {
      if (!RenePhotoSpot.bThreadInitDone)
      {
         return;
      }

      // Idling means don't update the screen.
      if (!active)
      {
         return;
      }

      // Update key and touch flags.
      latchKeys();
      snapshotInput();

      // Pending state change?
      if (nextScreen != -1)
      {
         // Change the state.
         setScreen(nextScreen);
         nextScreen = -1;

         // Reset the tick count as it is unrelated with the previous state.
         stateTicks = 0;
      }
      else
      {
         stateTicks++;
      }

      switch (screenId)
      {
         case 0:
         {
            switch (screenStep)
            {
               case 0:
               {
                  logoImage = resources.loadImage(0);
                  setPngData(resources.loadBytes(0));

                  screenStep++;
                  break;
               }

               case 1:
               {
                  nextScreen = 1;
                  break;
               }
            }
            break;
         }

         case 1:
         {
            switch (screenStep)
            {
               case 0:
               {
                  if (!loading)
                  {
                     resetColorParams();
                     // Brightness starts at 512 (offset +256, white) and drops 16 per update back
                     // to 256. That takes 16 updates, about 0.8 s at 20 frames a second.
                     setColorParam((byte) 8, (short) 512);

                     screenStep++;
                  }
                  break;
               }

               case 1:
               {
                  setColorParam((byte) 8,
                          (short) (getColorParam((byte) 8) - 16));

                  if (getColorParam((byte) 8) <= 256)
                  {
                     // The fade is done, so the raw PNG bytes are freed and the screen shows
                     // logoImage from here on.
                     screenStep++;

                     clearPngData();
                     System.gc();

                     stateStartTime = System.currentTimeMillis();
                  }

                  if (isTapped((byte) 32) || isAnyKeyPressed())
                  {
                     nextScreen = 2;
                  }

                  break;
               }

               case 2:
               {
                  if (isTapped((byte) 32) || isAnyKeyPressed())
                  {
                     nextScreen = 2;
                  }

                  else if (System.currentTimeMillis() - stateStartTime > 5000)
                  {
                     nextScreen = 2;
                  }

                  break;
               }
            }
            break;
         }

         case 2:
         {
            switch (screenStep)
            {
               case 0:
               {
                  if (!loading)
                  {
                     screenStep++;
                  }

                  stateStartTime = System.currentTimeMillis();
                  break;
               }

               case 1:
               {
                  // The logo stays for up to 3000 ms, or until a tap or a key press.
                  if (isTapped((byte) 32) || isAnyKeyPressed() || System.currentTimeMillis() - stateStartTime > 3000)
                  {
                     screenStep++;
                  }

                  break;
               }

               case 2:
               {
                  nextScreen = 3;
                  break;
               }
            }
            break;
         }

         case 3:
         {
            switch (screenStep)
            {
               case 0:
               {
                  if (!loading)
                  {
                     screenStep++;
                  }

                  break;
               }

               case 1:
               {
                  updateMenu();
                  break;
               }
            }
            break;
         }

         case 4:
         {
            switch (screenStep)
            {
               case 0:
               {
                  if (!loading)
                  {
                     screenStep++;
                  }

                  break;
               }

               case 1:
               {
                  updateGame();
                  break;
               }
            }
            break;
         }
      }
   }


   /**
    * Loads the new screen's resources on the game thread, with loading set while it runs. Screen 0
    * does its loading in its own update instead.
    */
   private void enterScreen()
   {
      if (screenId == 0)
      {
         return;
      }

      // Make it known that this state is loading any resources.
      loading = true;

      switch (screenId)
      {
         case 1:
         {
            // Sleep briefly before loading.
            try {Thread.sleep(1);} catch (Exception e) {};

            loadSettings();
            loadStringTable();
            initTextRenderer();
            clearKeyBits();
            clearInput();

            // Region 32 is the whole screen, 4 and 5 are the left and right halves of the soft key
            // bar, and 6 is a band two lines high at the top.
            setHitRect((byte) 32, 0, 0, screenWidth, screenHeight);

            setHitRect((byte) 4, 0, screenHeight - font.getHeight((byte) 0)
                    - 4, screenWidth >> 1, font.getHeight((byte) 0) + 4);

            setHitRect((byte) 5, screenWidth >> 1, screenHeight
                    - font.getHeight((byte) 0) - 4, screenWidth >> 1,
                    font.getHeight((byte) 0) + 4);
   
            setHitRect((byte) 6, 0,
                    0, screenWidth, font.getHeight((byte) 0) * 2);

            initSoundPlayer();

            settings[0] = 1;
            
            switch (settings[0])
            {
               case 0:
               {
                  effectsOn = true;
                  alternateControls = false;
                  musicDisabled = true;
                  soundDisabled = true;
                  break;
               }

               case 1:
               {
                  effectsOn = true;
                  alternateControls = false;
                  musicDisabled = false;
                  soundDisabled = false;
                  break;
               }

               case 2:
               {
                  effectsOn = false;
                  alternateControls = true;
                  musicDisabled = true;
                  soundDisabled = false;
                  break;
               }
            }
            
            setSoftKeys((byte) -1, (byte) -1);
            break;
         }

         case 2:
         {
            logoImage = resources.loadImage(1);

            splashX = (screenWidth - logoImage.getWidth()) >> 1;
            splashY = (screenHeight - logoImage.getHeight()) >> 1;
            setSoftKeys((byte) -1, (byte) -1);

            font.setStyle((byte) 0);

            break;
         }

         case 3:
         {
            // Sleep briefly before loading.
            try {Thread.sleep(1);} catch (Exception e) {};

            initMenu();

            break;
         }

         case 4:
         {
            // Sleep briefly before loading.
            try {Thread.sleep(1);} catch (Exception e) {};

            initGame();

            break;
         }
      }

      loading = false;
   }


   /**
    * Sets the current state and handles the setup for a state change. This does not draw
    * anything.
    * 
    * @param theScreen
    *           The ID of the new state.
    */
   public void setScreen(byte theScreen)
   {
      previousScreen = screenId;

      screenId = theScreen;
      screenStep = 0;

      frameCounter = 0;

      enterScreen();

      // Ask for cleaning resources before starting the new state.
      System.gc();

      // Discard any pressed keys.
      clearKeyBits();
      clearInput();
   }


   /**
    * Resets the color parameters to defaults.
    */
   private void resetColorParams()
   {
      colorParams[8] = 256;
      colorParams[7] = 256;
      colorParams[6] = 256;
      colorParams[3] = 0;
      colorParams[4] = 256;
      colorParams[5] = 256;
      colorParams[0] = 256;
      colorParams[1] = 256;
      colorParams[2] = 256;
   }


   /**
    * Sets a color adjusting parameter.
    * 
    * @param theParam
    *           The parameter ID.
    * @param theValue
    *           The new value of the parameter.
    */
   private void setColorParam(byte theParam, short theValue)
   {
      colorParams[theParam] = theValue;
   }


   /**
    * Gets a color adjusting parameter.
    * 
    * @param theParam
    *           The parameter ID.
    */
   private short getColorParam(byte theParam)
   {
      return colorParams[theParam];
   }


   private void setPngData(byte[] theData)
   {
      // The old palette offset and work buffer are dropped first, because parsePng only sets them
      // when a palette is found.
      pngData = theData;
      pngPaletteOffset = -1;
      pngBuffer = null;

      parsePng();
   }


   private void clearPngData()
   {
      pngData = null;
      pngBuffer = null;
   }


   /**
    * Finds the PLTE chunk and records its offset, length and checksum. A PNG without a palette is
    * left as it is and later decoded unchanged.
    */
   private void parsePng()
   {
      int i = 0, p = 0;

      // Scan for palette.
      for (i = 0; i < pngData.length - 3; i++)
      {
         // pngPaletteOffset ends up pointing at the four type bytes, not at the length field
         // before them.
         if (new String(pngData, i, 4).equals("PLTE"))
         {
            pngPaletteOffset = i;
            break;
         }
      }

      // No palette found?
      if (pngPaletteOffset == -1)
      {
         return;
      }

      // Find the palette size.
      i -= 4;

      // The chunk length is the big-endian 32-bit value in the four bytes just before the type.
      paletteLength = (pngData[i++] & 0xff) << 24;
      paletteLength |= (pngData[i++] & 0xff) << 16;
      paletteLength |= (pngData[i++] & 0xff) << 8;
      paletteLength |= pngData[i++] & 0xff;

      // Skip the PLTE string and the palette.
      i += 4 + paletteLength;

      // After the skip, i points at the big-endian checksum that closes the chunk.
      paletteCrc = (pngData[i++] & 0xff) << 24;
      paletteCrc |= (pngData[i++] & 0xff) << 16;
      paletteCrc |= (pngData[i++] & 0xff) << 8;
      paletteCrc |= pngData[i++] & 0xff;

      // Create a standalone buffer for the color mangling.
      pngBuffer = new byte[pngData.length];

      // Store number of entries.
      paletteEntries = paletteLength / 3;
   }


   /**
    * Builds an Image from pngData with colorParams applied to every palette entry. Only the
    * palette changes, so the cost depends on the number of entries, not on the pixel count.
    */
   private Image createTintedImage()
   {
      int i = 0;

      // No palette to alter?
      if (pngPaletteOffset == -1)
      {
         return Image.createImage(pngData, 0, pngData.length);
      }

      // Have to mangle the palette to replace values.
      System.arraycopy(pngData, 0, pngBuffer, 0, pngBuffer.length);

      // pngBuffer has just been refilled from pngData, so adjustments never compound across calls.
      // a starts at the first palette byte, right after the four type bytes.
      int a = pngPaletteOffset + 4, r = 0, g = 0, b = 0, z = 0;
      // Every parameter except hue is 8-bit fixed point with 256 as neutral, so subtracting 256
      // turns it into a signed offset. With the defaults from resetColorParams every offset is 0.
      // Hue is used as is, in degrees.
      int red = getColorParam((byte) 0) - 256;
      int green = getColorParam((byte) 1) - 256;
      int blue = getColorParam((byte) 2) - 256;
      int hue = getColorParam((byte) 3);
      int saturation = getColorParam((byte) 4) - 256;
      int value = getColorParam((byte) 5) - 256;
      int contrast = getColorParam((byte) 6) - 256;
      int gray = getColorParam((byte) 7) - 256;
      int brightness = getColorParam((byte) 8) - 256;

      // Alter colors (3 at once).
      for (i = 0; i < paletteEntries; i++)
      {
         r = (pngBuffer[a + i * 3] & 0xff) + red;
         g = (pngBuffer[a + i * 3 + 1] & 0xff) + green;
         b = (pngBuffer[a + i * 3 + 2] & 0xff) + blue;

         // Clamped before adjustHsv, which expects each channel in 0..255.
         r = r > 255 ? 255 : r;
         g = g > 255 ? 255 : g;
         b = b > 255 ? 255 : b;

         r = r < 0 ? 0 : r;
         g = g < 0 ? 0 : g;
         b = b < 0 ? 0 : b;

         pngBuffer[a + i * 3] = (byte) r;
         pngBuffer[a + i * 3 + 1] = (byte) g;
         pngBuffer[a + i * 3 + 2] = (byte) b;

         // Change hue, saturation and value.
         adjustHsv(pngBuffer, a + i * 3, hue, saturation, value);

         // Adjust.
         r = (pngBuffer[a + i * 3] & 0xff);
         g = (pngBuffer[a + i * 3 + 1] & 0xff);
         b = (pngBuffer[a + i * 3 + 2] & 0xff);

         // Grays.
         z = (r + g + b) / 3;

         // Gray pulls each channel toward the mean by gray/256. Parameter 384 gives offset 128, so
         // r 200 with mean 100 becomes 200 + ((-100 * 128) >> 8) = 150.
         r = r + ((z - r) * gray >> 8);
         g = g + ((z - g) * gray >> 8);
         b = b + ((z - b) * gray >> 8);

         // Contrasts.
         r = r + ((r - 128) * contrast + 128 >> 8);
         // Contrast scales each channel's distance from 128 by contrast/256, and the +128 rounds
         // the shift. Offset 128 and r 200 give 200 + ((72 * 128 + 128) >> 8) = 236.
         g = g + ((g - 128) * contrast + 128 >> 8);
         b = b + ((b - 128) * contrast + 128 >> 8);

         // Brightness.
         r += brightness;
         // Brightness moves all channels equally. The splash starts at parameter 512, an offset of
         // +256, which drives every entry to white after clamping.
         g += brightness;
         b += brightness;

         // Limit.
         r = r > 255 ? 255 : r;
         g = g > 255 ? 255 : g;
         b = b > 255 ? 255 : b;

         r = r < 0 ? 0 : r;
         g = g < 0 ? 0 : g;
         b = b < 0 ? 0 : b;

         pngBuffer[a + i * 3] = (byte) r;
         pngBuffer[a + i * 3 + 1] = (byte) g;
         pngBuffer[a + i * 3 + 2] = (byte) b;
      }

      // Calculate checksum (chunk + data).
      buildCrcTable();

      // A PNG chunk checksum covers the four type bytes and the data but not the length. So it
      // starts at the "PLTE" type and spans paletteLength + 4 bytes, and it has to be recomputed
      // because the palette bytes were changed.
      int crc = crc32(pngBuffer, pngPaletteOffset, paletteLength + 4);

      // Add checksum.
      i = pngPaletteOffset + paletteLength + 4;
      // The checksum field follows the type and the data and is written big-endian.
      pngBuffer[i++] = (byte) (crc >>> 24);
      pngBuffer[i++] = (byte) (0xff & (crc >> 16));
      pngBuffer[i++] = (byte) (0xff & (crc >> 8));
      pngBuffer[i++] = (byte) (0xff & crc);

      return Image.createImage(pngBuffer, 0, pngBuffer.length);
   }


   /**
    * Does an integer HSV round trip on one palette entry, with h in degrees 0..359 and s and v in
    * 0..255. theHue is added to h, and theSaturation and theValue are added to s and v. The result
    * is written back in place.
    */
   private void adjustHsv(byte[] theData, int theOffset, int theHue, int theSaturation, int theValue)
   {
      // Grab values.
      int r = theData[theOffset] & 0xff;
      int g = theData[theOffset + 1] & 0xff;
      int b = theData[theOffset + 2] & 0xff;
      int h = 0, s = 0, v = 0;

      int i;

      // HSV.
      h = 0;
      s = 0;
      v = maxOf3(r, g, b);

      i = v - minOf3(r, g, b);

      if (i > 0)
      {
         // Saturation is in 1/256 steps. When the smallest channel is 0, i equals v and s becomes
         // 256, which the clamp below reduces to 255.
         s = (i << 8) / v;

         // Each branch places h in the 60-degree sector of the largest channel. The red sector can
         // come out negative and is wrapped below.
         if (r == v)
         {
            h = 60 * (g - b) / i;
         }
         else if (g == v)
         {
            h = 60 * (2 * i + b - r) / i;
         }
         else if (b == v)
         {
            h = 60 * (4 * i + r - g) / i;
         }

         // Limit.   
         if (h < 0)
         {
            h += 360;
         }
      }

      // Make changes.
      h = (h + theHue) % 360;
      // h was wrapped at 360 just above. The hue values set in this class are 0..254, so h stays
      // non-negative and the sector a below is 0..5.
      s += theSaturation;
      v += theValue;

      // Limit.
      if (s < 0)
      {
         s = 0;
      }
      if (v < 0)
      {
         v = 0;
      }
      if (s > 255)
      {
         s = 255;
      }
      if (v > 255)
      {
         v = 255;
      }

      // RGB.
      if (s == 0)
      {
         // Zero saturation is a gray at the value level, so hue has no effect.
         r = v;
         g = v;
         b = v;
      }
      else
      {

         int a, f;
         int p, p2, t, t2;

         // a is the 60-degree sector and f the position inside it, scaled to 0..255. For example,
         // h 90 gives a = 1 and f = (30 << 8) / 60 = 128.
         a = h / 60;
         f = ((h - a * 60) << 8) / 60;
         // p is the lowest channel level, p2 falls and t rises across the sector, and t2 is the
         // peak v.
         p = v * (255 - s) >> 8;
         p2 = v * (255 - (s * f >> 8)) >> 8;
         t = v * (255 - (s * (255 - f) >> 8)) >> 8;
         t2 = v;

         switch (a)
         {
            case 0:
            {
               r = t2;
               g = t;
               b = p;
               break;
            }

            case 1:
            {
               r = p2;
               g = t2;
               b = p;
               break;
            }

            case 2:
            {
               r = p;
               g = t2;
               b = t;
               break;
            }

            case 3:
            {
               r = p;
               g = p2;
               b = t2;
               break;
            }

            case 4:
            {
               r = t;
               g = p;
               b = t2;
               break;
            }

            case 5:
            {
               r = t2;
               g = p;
               b = p2;
               break;
            }
         }
      }

      // Store the integer values again. Limit first.
      r = r > 255 ? 255 : r;
      g = g > 255 ? 255 : g;
      b = b > 255 ? 255 : b;

      r = r < 0 ? 0 : r;
      g = g < 0 ? 0 : g;
      b = b < 0 ? 0 : b;

      theData[theOffset] = (byte) r;
      theData[theOffset + 1] = (byte) g;
      theData[theOffset + 2] = (byte) b;
   }


   // Maximum and minimum of three values, used by the HSV conversion.
   private int maxOf3(int theV1, int theV2, int theV3)
   {
      int max;
      max = theV1;

      if (theV2 > max)
      {
         max = theV2;
      }

      if (theV3 > max)
      {
         max = theV3;
      }

      return max;
   }


   private int minOf3(int theV1, int theV2, int theV3)
   {
      int min;
      min = theV1;

      if (theV2 < min)
      {
         min = theV2;
      }

      if (theV3 < min)
      {
         min = theV3;
      }

      return min;
   }


   /* Generate a crc_table.  Only need to do this once. */
   private void buildCrcTable()
   {
      // The table is built once and reused by every later tint.
      if (crcTable != null)
      {
         return;
      }

      crcTable = new int[256];

      for (int n = 0; n < 256; n++)
      {
         int c = n;

         for (int k = 0; k < 8; k++)
         {
            if ((c & 1) == 1)
            {
               // This is standard CRC-32 as PNG uses it, with the reflected polynomial 0xedb88320
               // and one entry per possible byte value.
               c = 0xedb88320 ^ (c >>> 1);
            }
            else
            {
               c >>>= 1;
            }
         }

         crcTable[n] = c;
      }
   }


   /* Calculate CRC */
   private int crc32(byte[] buf, int offset, int len)
   {
      // The register starts at all ones and is inverted at the end. buildCrcTable must have run
      // first, otherwise crcTable is null.
      int c = 0xffffffff, n = 0;

      /* Run through each byte for checksum */
      while (len-- > 0)
      {
         n = buf[offset++] & 0xff;
         c = crcTable[(c ^ n) & 0xff] ^ (c >>> 8);
      }

      return ~c;
   }


   /**
    * Frames are numbered row by row. With 3 columns, frame 7 is column 1, row 2.
    */
   private static void drawSpriteFrame(Image theImage, int theIndex, int theColumns, int theCellW, int theCellH,
           int theX, int theY, int theAnchor)
   {
      drawClippedImage(theImage, theX, theY,
              (theIndex % theColumns) * theCellW,
              (theIndex / theColumns) * theCellH,
              theCellW, theCellH,
              theAnchor);
   }


   /**
    * Draws one theW by theH cell using only setClip and drawImage. The clip is narrowed to the
    * cell and the whole image is drawn shifted by theSrcX, theSrcY. Anchors are applied here,
    * because drawImage is always called with TOP | LEFT.
    */
   private static void drawClippedImage(Image theImage, int theX, int theY, int theSrcX, int theSrcY,
           int theW, int theH, int theAnchor)
   {
      // Save the clip region.
      int cx = graphics.getClipX();
      int cy = graphics.getClipY();
      int cw = graphics.getClipWidth();
      int ch = graphics.getClipHeight();

      // Adjust coordinates according to anchor.
      if ((theAnchor & Graphics.HCENTER) == Graphics.HCENTER)
      {
         theX -= theW >> 1;
      }
      if ((theAnchor & Graphics.VCENTER) == Graphics.VCENTER)
      {
         theY -= theH >> 1;
      }
      if ((theAnchor & Graphics.RIGHT) == Graphics.RIGHT)
      {
         theX -= theW;
      }
      if ((theAnchor & Graphics.BOTTOM) == Graphics.BOTTOM)
      {
         theY -= theH;
      }

      // Is it visible?
      if (theX + theW >= cx && theY + theH >= cy && theX < cx + cw && theY < cy + ch)
      {
         // The new clip is the intersection with the caller's clip and never widens it. The
         // caller's clip is restored afterwards, so callers such as drawBoard keep their board
         // clip.
         int x = theX, y = theY, clipX = x, clipY = y, clipW = theW, clipH = theH;

         // Adjust the clip.
         if (x < cx)
         {
            clipX = cx;
            clipW -= cx - x;
         }

         if (y < cy)
         {
            clipY = cy;
            clipH -= cy - y;
         }

         if (clipX + clipW > cx + cw)
         {
            clipW = cx + cw - clipX;
         }

         if (clipY + clipH > cy + ch)
         {
            clipH = cy + ch - clipY;
         }

         // Clip to the visible part of the cell.
         graphics.setClip(clipX, clipY, clipW, clipH);

         graphics.drawImage(theImage, theX - theSrcX, theY - theSrcY, Graphics.TOP | Graphics.LEFT);

         // Restore the clip.
         graphics.setClip(cx, cy, cw, ch);
      }
   }


   /**
    * -1 reuses the PNG already in pngData. Any other index loads that resource unless it was the
    * last one loaded. Starting lastTintedIndex at -2 makes the first real index always load.
    */
   private Image loadTintedImage(int theIndex)
   {
      // Load the requested image if it is not the current one.
      if (theIndex != -1 && theIndex != lastTintedIndex)
      {
         setPngData(resources.loadBytes(theIndex));
         lastTintedIndex = theIndex;
      }

      // Mangle the data.
      return createTintedImage();
   }


   private void loadSprites()
   {
      spriteImages = new Image[3];
      spriteInfo = new short[3][5];

      //                             ID, Image, Columns, Rows
      setSprite((byte) 0, resources.loadImage(45), 1, 5);
      setSprite((byte) 1, resources.loadImage(46), 4, 1);
      setSprite((byte) 2, resources.loadImage(51), 3, 4);
      initAnimStates();
   }


   /**
    * theValue selects 0 cell width, 1 cell height, 2 columns, 3 rows or 4 frame count.
    */
   private static int getSpriteValue(byte theId, byte theValue)
   {
      // Invalid or already released resources?
      if (spriteInfo == null || theId >= spriteInfo.length)
      {
         return 0;
      }

      return spriteInfo[theId][theValue];
   }


   private static void setSprite(byte theID, Image theImage, int theColumns, int theRows)
   {
      spriteImages[theID] = theImage;
      spriteInfo[theID][2] = (short) theColumns;
      spriteInfo[theID][3] = (short) theRows;
      // Cell size is the image size divided evenly, so pixels left over from the division are
      // never drawn.
      spriteInfo[theID][0] = (short) (theImage.getWidth() / theColumns);
      spriteInfo[theID][1] = (short) (theImage.getHeight() / theRows);
      spriteInfo[theID][4] = (short) (theColumns * theRows);
   }


   /**
    * Initializes the animation states.
    */
   private static void initAnimStates()
   {
      // There are eight animations. Ids 0..3 play sprite 0 with the five-frame sequence, and ids
      // 4..7 play sprite 1 with the four-frame sequence. All are one-shot with a 60 ms tick, so
      // ids 0..3 reach their last frame after 4 ticks (240 ms) and stay there.
      animStates = new short[8][5 + 2];

      for (byte i = 0; i < 4; i++)
      {
         setAnimState(i, (byte) 0, (byte) 0, false, 60);
      }

      for (byte i = 4; i < 8; i++)
      {
         setAnimState(i, (byte) 1, (byte) 1, false, 60);
      }
   }


   private static void setAnimState(byte theId, byte theImageIndex, byte theSeq, boolean theLooping, int theTickDelay)
   {
      animStates[theId][0] = theImageIndex;
      animStates[theId][1] = theSeq;
      animStates[theId][2] = 0;
      animStates[theId][3] = (short) theTickDelay;
      animStates[theId][5] = (short) (theLooping ? 1 : 0);
      animStates[theId][4] = (short) (System.currentTimeMillis() & 32767);
   }


   /**
    * Restarts an animation from its first frame.
    * 
    * @param theId
    *           The index ID of the animation sequence, which contains the frames.
    */
   private static void resetAnimTimer(byte theId)
   {
      // The frame and the start time are reset together. Resetting only the frame would let
      // updateAnim jump ahead by the time already elapsed.
      animStates[theId][2] = 0;
      animStates[theId][4] = (short) (System.currentTimeMillis() & 32767);
   }


   /**
    * Updates all animation states.
    */
   private static void updateAllAnims()
   {
      for (byte i = 0; i < 8; i++)
      {
         updateAnim(i);
      }
   }


   /**
    * Updates the animation state.
    * 
    * @param theId
    *           The ID of the animation.
    */
   private static void updateAnim(byte theId)
   {
      // Times are kept modulo 32768 so they fit a short. If the clock has wrapped since the last
      // update, 32768 is added to the current time before subtracting. For example, last 32700 and
      // now 40 give (40 | 32768) - 32700 = 108 ms. Gaps of 32768 ms or more between updates cannot
      // be told apart from shorter ones.
      short curTime = (short) (System.currentTimeMillis() & 32767), deltaTime =
              (short) ((curTime | (curTime < animStates[theId][4] ? 32768 : 0)) - animStates[theId][4]);

      // Whole ticks elapsed. With the 60 ms tick used here, 108 ms advances one frame.
      short numIntervals = (short) (deltaTime / animStates[theId][3]);

      // Clear the finished flag.
      animStates[theId][6] = 0;

      // Looping animations wrap to the first frame. The others stop on their last frame and raise
      // the finished flag, which is cleared again on the next update.
      if (animStates[theId][5] == 1)
      {
         animStates[theId][2] += numIntervals;
         animStates[theId][2] %= frameSequences[animStates[theId][1]].length;
      }
      else
      {
         animStates[theId][2] += numIntervals;

         if (animStates[theId][2] >= frameSequences[animStates[theId][1]].length)
         {
            animStates[theId][2] = (short) (frameSequences[animStates[theId][1]].length - 1);
            animStates[theId][6] = 1;
         }
      }

      // The start time moves forward by the whole ticks only, keeping the leftover milliseconds,
      // so the frame rate does not drift. For delta 108 and tick 60 the leftover is 48, so 40 - 48
      // = -8, which the step below wraps to 32760.
      animStates[theId][4] = (short) (curTime - (deltaTime - (animStates[theId][3] * numIntervals)));

      if (animStates[theId][4] < 0)
      {
         animStates[theId][4] += 32768;
      }
   }


   /**
    * Draws the animation frame.
    * 
    * @param theId
    *           The animation ID.
    * @param theX
    *           The x position.
    * @param theY
    *           The y position.
    * @param theAnchor
    *           The anchor flags.
    */
   private static void drawAnim(byte theId, int theX, int theY, int theAnchor)
   {
      drawSprite(animStates[theId][0], frameSequences[animStates[theId][1]][animStates[theId][2]], theX, theY, theAnchor);
   }


   /**
    * Draws a frame of a sprite.
    * 
    * @param theId
    *           The sprite ID.
    * @param theIndex
    *           The frame.
    * @param theX
    *           The X position.
    * @param theY
    *           The Y position.
    * @param theAnchor
    *           The anchor/alignment flags of the sprite.
    */
   private static void drawSprite(int theId, int theIndex, int theX, int theY, int theAnchor)
   {
      drawSpriteFrame(spriteImages[theId], theIndex, spriteInfo[theId][2],
              spriteInfo[theId][0], spriteInfo[theId][1], theX, theY, theAnchor);
   }


   private static void releaseSprites()
   {
      // Already released?
      if (spriteImages == null)
      {
         return;
      }

      // Nullify each image.
      for (int i = 0; i < 3; i++)
      {
         spriteImages[i] = null;
      }

      spriteImages = null;
   }


   private static int randomInt(int theModulo)
   {
      // The result is in 0..theModulo - 1, and theModulo must be positive.
      return Math.abs(random.nextInt() % theModulo);
   }


   /**
    * Each pass takes a random element from the part not yet picked at the front and moves it to
    * the end, shifting the rest left. After length passes the array is a permutation of its
    * original entries.
    */
   private static void shuffle(byte[] theIndices)
   {
      for (int i = 0; i < theIndices.length; i++)
      {
         int q = randomInt(theIndices.length - i);
         byte tmp = theIndices[q];
         System.arraycopy(theIndices, q + 1, theIndices, q, theIndices.length - q - 1);
         theIndices[theIndices.length - 1] = tmp;
      }
   }

   /**
    * Loads all strings from the string table file.
    */
   private void loadStringTable()
   {
      stringTable = new StringTable();
      stringTable.load(resources.loadBytes(48));
   }


   /**
    * Gets a string.
    * 
    * @param id
    *           The string id.
    * @return The specified string.
    */
   private String getString(int id)
   {
      // Ids 0..21 are valid, and anything else gives null.
      if (id != -1 && id < 22)
      {
         return stringTable.get(id);
      }
      else
      {
         return null;
      }
   }


   private void initTextRenderer()
   {
      font = new BitmapFont((byte) 2);
      font.loadGlyphs((byte) 0, resources.loadImage(3), resources.loadBytes(4));
      softBarHeight = font.getHeight((byte) 0);
   }

   private void drawStringId(byte theId, int x, int y, int theAnchor)
   {
      drawText(getString(theId), x, y, theAnchor);
   }


   private void drawStringIdStyled(byte theStyle, byte theId, int x, int y, int theAnchor)
   {
      drawStyledText(theStyle, getString(theId), x, y, theAnchor);
   }


   private void drawText(String theString, int x, int y, int theAnchor)
   {
      font.drawString(graphics, theString, x, y, theAnchor);
   }


   private void drawStyledText(byte theStyle, String theString, int x, int y, int theAnchor)
   {
      font.drawStyledString(graphics, theStyle, theString, x, y, theAnchor);
   }


   private String replaceFirst(String theText, String theTarget, String theReplacement)
   {
      return theText.substring(0, theText.indexOf(theTarget))
              + theReplacement + theText.substring(theText.indexOf(theTarget)
              + theTarget.length());
   }


   private void initSoundPlayer()
   {
      soundPlayer = new SoundPlayer();

      // Load the sounds.
      byte[][] sounds = new byte[1][];

      for (int i = 0; i < 1; i++)
      {
         sounds[i] = resources.loadBytes(52 + i);
      }

      soundPlayer.setSources(sounds);

      pendingSound = -1;
      alternateControls = false;
   }


   /**
    * Plays a sound.
    * 
    * @param theChannel
    *           The sound channel.
    * @param theCue
    *           The cue id.
    * @param theLoops
    *           The number of loops.
    */
   private void playSound(int theChannel, int theCue, int theLoops)
   {
      if (soundDisabled)
      {
         return;
      }

      if (musicDisabled)
      {
         return;
      }

      soundPlayer.stop();
      soundPlayer.playOnce(theCue);
   }


   /**
    * Plays a tap sound.
    * 
    * @param theCue
    *           The cue id.
    */
   private void playTapSound(int theCue)
   {
      playSound(0, theCue, 1);
   }


   /**
    * Plays a sound effect and remembers it as the pending sound.
    * 
    * @param theCue
    *           The cue id.
    */
   private void playSoundEffect(int theCue)
   {
      pendingSound = theCue;

      if (theCue < 0)
      {
         return;
      }

      if (soundDisabled)
      {
         return;
      }

      if (effectsOn)
      {
         return;
      }

      soundPlayer.playLooped(theCue);
   }


   /**
    * Restores a muted effect (the pending sound).
    */
   private void restoreSound()
   {
      prevSoundCue = nextSoundCue;
      nextSoundCue = 0;

      playSoundEffect(pendingSound);
   }


   /**
    * Loads the settings.
    */
   public void loadSettings()
   {
      settings = readRecord("opt");

      // The stored block must be exactly 33 bytes (6 * 3 + 1 + 1 + 1 + 6 + 1 + 1 + 1 + 3). Any
      // other length is replaced with zeros and written back, so changing the size discards saved
      // settings.
      if (settings == null || settings.length != 6 * 3 + 1 + 1 + 1 + 6 + 1 + 1 + 1 + 3)
      {
         // Use defaults.
         settings = new byte[6 * 3 + 1 + 1 + 1 + 6 + 1 + 1 + 1 + 3];
         // Store the defaults.
         saveSettings();
      }
   }


   /**
    * Saves the settings.
    */
   public void saveSettings()
   {
      writeRecord("opt", settings);
   }


   /**
    * Reads a record from storage.
    * 
    * @param theName
    *           The name of the storage slot.
    * @return The data.
    */
   private byte[] readRecord(String theName)
   {
      // Only record 1 of the named store is used. Any failure, including a store with no record
      // yet, gives null, and callers fall back to defaults.
      byte[] data = null;

      try
      {
         // This opens or creates the RMS.
         recordStore = RecordStore.openRecordStore(theName, true);

         // Obtain the first record from the storage.
         data = recordStore.getRecord(1);
      }
      // An exception simply means that there was no data to be loaded.
      catch (Exception ex)
      {

      }
      // Ensure that the resource is released.
      finally
      {
         try
         {
            // Free the storage.
            if (recordStore != null)
            {
               recordStore.closeRecordStore();
            }
         }
         catch
         (Exception ex)
         {

         }
      }
      return data;
   }


   /**
    * Writes a record to storage.
    * 
    * @param theName
    *           The name of the storage slot.
    * @param theData
    *           The data.
    */
   private void writeRecord(String theName, byte[] theData)
   {
      storageFull = false;

      try
      {
         // This opens or creates the RMS.
         recordStore = RecordStore.openRecordStore(theName, true);

         // setRecord fails while record 1 does not exist. The first addRecord in a new store gets
         // id 1, so later saves overwrite it.
         try
         {
            // Attempt to overwrite the data.
            recordStore.setRecord(1, theData, 0, theData.length);
         }
         catch
         (Exception ex)
         {
            // The data was not stored yet so it is added for the first time.
            recordStore.addRecord(theData, 0, theData.length);
         }
      }
      catch
      (RecordStoreFullException ex)
      {
         // Also reached when addRecord in the inner catch runs out of space, since that exception
         // escapes the inner handler.
         storageFull = true;
      }
      catch
      (Exception ex)
      {
      }
      // Ensure that the resource is released.
      finally
      {
         try
         {
            // Free the storage.
            if (recordStore != null)
            {
               recordStore.closeRecordStore();
            }
         }
         catch
         (Exception ex)
         {
         }
      }
   }


   /**
    * Determines whether a key was pressed since the last tick.
    * 
    * @param theActionMask
    *           The key bits to check.
    * @return Returns true if pressed.
    */
   boolean isKeyPressed(int theActionMask)
   {
      // Masks are sums of 1 << the indices from keyCodeToAction, so one call can accept several
      // keys.
      return (pressedBits & theActionMask) != 0;
   }


   /**
    * Determines whether a key is held down.
    * 
    * @param theActionMask
    *           The key bits to check.
    * @return Returns true if held.
    */
   boolean isDirectionHeld(int theActionMask)
   {
      // heldBits are keys still held, so callers see them every frame until release. This gives
      // aiming and scrolling their auto-repeat.
      return (heldBits & theActionMask) != 0;
   }


   boolean isAnyKeyPressed()
   {
      // True for any key pressed this frame, including unmapped keys, which set bit 0.
      return pressedBits != 0;
   }


   public int getPointerDelta(byte theAxis)
   {
      // Action here?
      if ((inputSnapshot & 4) == 4)
      {
         switch (theAxis)
         {
            // Hit X?
            case 4:
            {
               return dragDeltaX;
            }

            // Hit Y?
            case 5:
            {
               return dragDeltaY;
            }
         }
      }

      return 0;
   }


   /**
    * A tap needs a release this frame, with both the press point and the release point inside the
    * region. Sliding off the region before release cancels it.
    */
   boolean isTapped(byte theSlot)
   {
      return (isInsideRect((byte) 1, theSlot)
              && isInsideRect((byte) 2, theSlot)
              && (inputSnapshot & 2) != 0);
   }


   /**
    * The x position of a hit event.
    */
   int getPointerX(byte type)
   {
      // type is 1 for press or 2 for release. The coordinate is returned only when that event
      // happened this frame, otherwise -1.
      switch (inputSnapshot & type)
      {
         case 1:
         {
            return pressX;
         }

         case 2:
         {
            return releaseX;
         }
      }

      return -1;
   }


   /**
    * The y position of a hit event.
    */
   int getPointerY(byte type)
   {
      switch (inputSnapshot & type)
      {
         case 1:
         {
            return pressY;
         }

         case 2:
         {
            return releaseY;
         }
      }

      return -1;
   }
   
   /**
    * Finds the hit region under the pointer.
    * @return The index id of the hit region or -1 if nothing was hit.
    */
   byte findHitRegion(byte type)
   {
      // Hit triggered?
      if((inputSnapshot & type) == type)
      {
         // The lowest matching index wins, so region 32, which covers the whole screen, is reached
         // only when no other region matches.
         for (byte i = 0; i < 33; i++)
         {
            if (isInsideRect(type, i))
            {
               return i;
            }
         }         
      }

      return -1;
   }


   boolean isInsideRect(byte theEvent, byte theRegion)
   {
      int xx = -1, yy = -1;
      int touchMarginX = 0, touchMarginY = 0;

      switch (theEvent)
      {
         // Origin on press?
         case 1:
         {
            xx = pressX;
            yy = pressY;
            break;
         }

         // Origin on release?
         case 2:
         {
            xx = releaseX;
            yy = releaseY;
            break;
         }
      }

      // Edges are inclusive, so width w accepts w + 1 columns. An event type other than 1 or 2
      // tests the point (-1, -1).
      return (xx >= hitRects[theRegion][0] + touchMarginX
              && xx <= hitRects[theRegion][0] + touchMarginX + hitRects[theRegion][2]
              && yy >= hitRects[theRegion][1]
              && yy <= hitRects[theRegion][1] + hitRects[theRegion][3]);
   }


   public synchronized void snapshotInput()
   {
      // Press, release and drag (1, 2, 4) last for exactly one update. Flag 8, drag in progress,
      // carries over until the release clears it. Pointer events wait for the copy and the reset.
      inputSnapshot = inputFlags;

      // Keep only the drag-in-progress flag.
      inputFlags &= 8;
   }


   public void clearInput()
   {
      inputFlags = 0;
      inputSnapshot = 0;
   }


   /**
    * Sets the rectangle area for a region.
    * 
    * @param theRegion
    *           The region index.
    * @param theX
    *           The X position.
    * @param theY
    *           The Y position.
    * @param theWidth
    *           The region width.
    * @param theHeight
    *           The region height.
    */
   public static void setHitRect(byte theRegion, int theX, int theY, int theWidth, int theHeight)
   {
      // Valid region?
      if (theRegion < 0 || theRegion >= 33)
      {
         return;
      }

      hitRects[theRegion][0] = theX;
      hitRects[theRegion][1] = theY;
      hitRects[theRegion][2] = theWidth;
      hitRects[theRegion][3] = theHeight;

   }


   // ##############################
   // #### UNIVERSAL INPUT BELOW ###
   // ##############################


   /**
    * Latches the key flags once per tick so they can be checked as often as necessary within
    * the same tick. This should be called from the update thread.
    */
   public synchronized void latchKeys()
   {
      // keyBits[0] collects presses, [1] held keys and [2] releases. The whole update reads this
      // snapshot while key events keep arriving on the event thread; they wait for the copy and the
      // reset below, so no press falls between the two.
      for (int i = 0; i < 3; i++)
      {
         keyBitsSnapshot[i] = keyBits[i];
      }

      // Pressed and held bits for polling.
      pressedBits = keyBitsSnapshot[0];
      heldBits = keyBitsSnapshot[1];

      // Reset the press and release flags.
      keyBits[0] = 0;
      // Held bits in keyBits[1] are kept here, and keyReleased clears them.
      keyBits[2] = 0;
   }


   /**
    * Clears the key flags.
    */
   public void clearKeyBits()
   {
      for (int i = 0; i < 3; i++)
      {
         keyBitsSnapshot[i] = 0;
         keyBits[i] = 0;
      }
   }


   /**
    * Maps a key code or game action to its bit index in the key flags.
    */
   short keyCodeToAction(int theKeyCode)
   {
      // Returns a bit index. Digits '0'..'9' give 1..10, '*' gives 11 and '#' gives 12. UP, DOWN,
      // LEFT and RIGHT give 13..16 and FIRE gives 21. The raw codes -5, -6, -7 and -8 give 21, 23,
      // 24 and 25. Unknown codes give 0.
      int gameAction;
      switch (theKeyCode)
      {
         case -8:
         {
            gameAction = 25;
            break;
         }

         case -7:
         case 101:
         {
            gameAction = 24;
            break;
         }

         case -6:
         case 100:
         {
            gameAction = 23;
            break;
         }

         case 10:
         case -5:
         case 8:
         {
            gameAction = 21;
            break;
         }

         case 1:
         case 38:
         {
            gameAction = 13;
            break;
         }

         case 2:
         case 37:
         {
            gameAction = 15;
            break;
         }

         case 5:
         case 39:
         {
            gameAction = 16;
            break;
         }

         case 6:
         case 40:
         {
            gameAction = 14;
            break;
         }

         case 9:
         {
            gameAction = 17;
            break;
         }

         case 11:
         {
            gameAction = 19;
            break;
         }

         case 12:
         {
            gameAction = 20;
            break;
         }

         case 35:
         {
            gameAction = 12;
            break;
         }

         case 42:
         {
            gameAction = 11;
            break;
         }

         case 48:
         {
            gameAction = 1;
            break;
         }

         case 49:
         {
            gameAction = 2;
            break;
         }

         case 50:
         {
            gameAction = 3;
            break;
         }

         case 51:
         {
            gameAction = 4;
            break;
         }

         case 52:
         {
            gameAction = 5;
            break;
         }

         case 53:
         {
            gameAction = 6;
            break;
         }

         case 54:
         {
            gameAction = 7;
            break;
         }

         case 55:
         {
            gameAction = 8;
            break;
         }

         case 56:
         {
            gameAction = 9;
            break;
         }

         case 57:
         {
            gameAction = 10;
            break;
         }

         default:
         {
            gameAction = 0;
            break;
         }
      }

      return (short) gameAction;
   }


   /**
    * Labels sit 3 pixels in from the bottom corners, inside hit regions 4 and 5.
    */
   public void drawSoftKeys()
   {
      if (softKeyLeft == -1 && softKeyRight == -1)
      {
         return;
      }
      
      if (softKeysHidden)
      {
         return;
      }
      
      font.setStyle((byte) 0);
      int i = 3;
      
      if (softKeyLeft != -1)
      {
         drawStringId(softKeyLeft, i, screenHeight - i,
             Graphics.BOTTOM | Graphics.LEFT);
      }
      
      if (softKeyRight != -1)
      {
         drawStringId(softKeyRight, screenWidth - i, screenHeight - i,
             Graphics.BOTTOM | Graphics.RIGHT);
      }
      
   }


   void setSoftKeys(byte theLeftKey, byte theRightKey)
   {
      setSoftKey(0, theLeftKey);
      setSoftKey(1, theRightKey);
   }


   /**
    * Sets a soft key.
    * 
    * @param theSide
    *           0 (left), 1 (right).
    * @param theKey
    *           The string or -1 for inactive.
    */
   public final void setSoftKey(int theSide, byte theKey)
   {
      // theKey is a string id for getString, and -1 hides that side. Clearing an already hidden
      // side returns without marking the keys dirty.
      if (theSide == 0)
      {
         if (theKey == -1 && softKeyLeft != -1)
         {
            softKeyLeft = -1;
         }
         else if (theKey != -1)
         {
            if (softKeyLeft == -1)
            {
               softKeyLeft = theKey;
            }
            else
            {
               if (softKeyLeft != theKey)
               {
                  softKeyLeft = theKey;
               }
            }
         }
         else
         {
            return;
         }
      }
      else if (theSide == 1)
      {
         if (theKey == -1 && softKeyRight != -1)
         {
            softKeyRight = -1;
         }
         else if (theKey != -1)
         {
            if (softKeyRight == -1)
            {
               softKeyRight = theKey;
            }
            else
            {
               if (softKeyRight != theKey)
               {
                  softKeyRight = theKey;
               }
            }
         }
         else
         {
            return;
         }
      }

      // Always redraw them.
      softKeysDirty = true;
   }


   /**
    * Clamps the working screen size to at most 360 by 640, then updates and repaints once per
    * frame until quit is set.
    */
   public void run()
   {
      screenWidth = getWidth();
      screenHeight = getHeight();

      // Limit extremes.
      if (screenWidth > 360)
      {
         screenWidth = 360;
      }

      if (screenHeight > 640)
      {
         screenHeight = 640;
      }

      while (!quit)
      { // Wait the calculated frame delay.
         try
         {
            // The sleep uses the delay measured on the previous frame.
            Thread.sleep(frameDelay);
         }
         catch
         (InterruptedException errorEnc)
         {
         }

         // Store the frame start time.
         frameStartTime = System.currentTimeMillis();

         // Update the screen on the background.
         updateScreen();
         repaintIfReady();

         // Store the frame end time.
         frameEndTime = System.currentTimeMillis();

         // Get the delta.    
         frameDelay = 50 - (int) (frameEndTime - frameStartTime);

         // Slow down or even miss a frame if things to render are too heavy.
         if (frameDelay <= 0)
         {
            // Work time counts against the 50 ms budget, so 35 ms of work leaves a 15 ms sleep. An
            // overrun still sleeps 1 ms.
            frameDelay = 1;
         }
         else if (frameDelay > 50)
         {
            frameDelay = 50;
         }

         frameCounter++;
      }

      RenePhotoSpot.quitApp();
   }


   /**
    * Called when going out of focus.
    */
   protected void hideNotify()
   {
      // Run the code below only once per hide.
      if (active)
      {
         // active gates both updating and drawing, so nothing runs while the canvas is hidden.
         active = false;

         // Switch to pause if was playing the board game. 
         if (screenId == 4 && gamePhase == 1)
         {
            // Only active play is paused, with the elapsed time saved the same way the pause key
            // saves it. showNotify does not resume; play continues from the pause screen.
            gamePhase = 4;
            stateStartTime = System.currentTimeMillis() - lastKeyTime;

            setSoftKeys((byte) 11, (byte) 2);
         }

         // Mute sound when in background.
         soundPlayer.stop();

         // Discard all hit/hold states.
         clearKeyBits();
         clearInput();
      }
   }


   /**
    * Called when coming into focus.
    */
   protected void showNotify()
   {
      // Run the code below only once per show.
      if (active)
      {
         return;
      }

      active = true;

      // Resume the pending sound.
      restoreSound();

      // Discard all hit/hold states.
      clearKeyBits();
      clearInput();
   }


   /**
    * Called by the canvas on repaint(). Renders the screen.
    */
   public void paint(Graphics g)
   {
      if (RenePhotoSpot.bReadyToPaint == false)
      {
         return;
      }

      // Call drawing method.
      drawScreen(g);
   }


   /**
    * Called when a key is pressed.
    */
   protected synchronized void keyPressed(int keyCode)
   {
      // Other negative codes go through getGameAction, so they reach keyCodeToAction as game
      // actions. Codes with no game action end up on bit 0.
      if (keyCode < 0
              // Clear, select and soft keys are kept as raw codes.
              && (keyCode != -8
              && keyCode != -5
              && keyCode != -6
              && keyCode != -7))
      {
         keyCode = getGameAction(keyCode);
      }

      lastKeyAction = keyCodeToAction(keyCode);
      // The shift is done in int before widening, so action indices must stay below 31.
      keyBits[0] |= 1 << lastKeyAction;
      keyBits[1] |= 1 << lastKeyAction;
   }


   /**
    * Called when a key is released.
    */
   protected synchronized void keyReleased(int keyCode)
   {
      if (keyCode < 0
              // Clear, select and soft keys are kept as raw codes.
              && (keyCode != -8
              && keyCode != -5
              && keyCode != -6
              && keyCode != -7))
      {
         keyCode = getGameAction(keyCode);
      }

      lastKeyAction = keyCodeToAction(keyCode);
      keyBits[2] |= 1 << lastKeyAction;

      // Clearing the held bit ends the per-frame repeat of direction checks.
      keyBits[1] &= ~(1 << lastKeyAction);
   }


   // ##############################
   // ####### TOUCH INPUT BELOW ####
   // ##############################
   protected synchronized void pointerPressed(int cx, int cy)
   {
      pressX = cx;
      pressY = cy;

      dragDeltaX = 0;
      dragDeltaY = 0;

      pointerX = cx;
      pointerY = cy;

      // Mark as press.
      inputFlags |= 1;

      // Mark as in middle of move.
      inputFlags |= 8;
   }


   protected synchronized void pointerReleased(int cx, int cy)
   {
      releaseX = cx;
      releaseY = cy;

      dragTotalX = cx - pressX;
      dragTotalY = cy - pressY;

      dragDeltaX = 0;
      dragDeltaY = 0;

      // Mark as release.
      inputFlags |= 2;

      // Mark as out of middle of move.
      inputFlags &= ~8;
   }


   protected synchronized void pointerDragged(int cx, int cy)
   {
      // Deltas are relative to the previous pointer event and totals to the press. Press and
      // release reset the deltas, so each touch starts from zero.
      dragDeltaX = cx - pointerX;
      dragDeltaY = cy - pointerY;

      pointerX = cx;
      pointerY = cy;

      dragTotalX = cx - pressX;
      dragTotalY = cy - pressY;

      // Mark as move.
      inputFlags |= 4;

      // Mark as in middle of move.
      inputFlags |= 8;
   }


   private void repaintIfReady()
   {
      if (RenePhotoSpot.bReadyToPaint)
      {
         Thread.yield();
         repaint();
         // serviceRepaints waits until paint has returned, so the next update never overlaps the
         // drawing of this frame.
         serviceRepaints();
      }
   }
}
