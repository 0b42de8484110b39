/*
 * Drives the game's top-ten code through reflection. seed writes the name and score arrays, insert
 * calls insertHighScore, and list reads both arrays back as NAME=score pairs. Places beyond the
 * seeded scores hold AAA and 0, and list stops at the first zero, so those places never show.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The top ten list, on the running game's canvas while it waits in the menu.
 */
public class HighScoreRulesTest
{
   /**
    * Set once before the tests; each test seeds the list itself, so their order does not matter.
    */
   private static PhotoSpotCanvas canvas;


   @BeforeClass
   public static void start()
   {
      canvas = GameHarness.launchToMenu();
   }


   /**
    * Each given score gets the name P and its value: seed(5000) gives P5000=5000 and nine places
    * of AAA=0. Both arrays always have ten entries.
    */
   private static void seed(int... theScores)
   {
      String[] names = new String[10];
      int[] scores = new int[10];

      for (int i = 0; i < 10; i++)
      {
         names[i] = i < theScores.length ? "P" + theScores[i] : "AAA";
         scores[i] = i < theScores.length ? theScores[i] : 0;
      }
      GameHarness.set("highScoreNames", names);
      GameHarness.set("highScores", scores);
   }


   private static void insert(String theName, int theScore)
   {
      // insertHighScore stores the player's name as the game keeps it.
      GameHarness.set("playerName", theName);
      // call picks the method by its name and its two arguments.
      GameHarness.call(canvas, "insertHighScore", theName, theScore);
   }


   private static String list()
   {
      String[] names = (String[]) GameHarness.get("highScoreNames");
      int[] scores = (int[]) GameHarness.get("highScores");
      StringBuilder text = new StringBuilder();

      // An empty place ends the list.
      for (int i = 0; i < 10 && scores[i] > 0; i++)
      {
         text.append(names[i]).append('=').append(scores[i]).append(' ');
      }
      return text.toString().trim();
   }


   @Test
   public void insertKeepsTheListInOrder()
   {
      seed(5000, 4000);
      insert("TOP", 6000);
      assertEquals("TOP=6000 P5000=5000 P4000=4000", list());

      seed(5000, 4000);
      insert("LOW", 3000);
      assertEquals("P5000=5000 P4000=4000 LOW=3000", list());

      // An equal score ranks below the one kept.
      seed(5000, 4000, 3000);
      insert("TIE", 4000);
      assertEquals("P5000=5000 P4000=4000 TIE=4000 P3000=3000", list());

      // A full list: a score between the ninth and the tenth takes the tenth place.
      seed(1000, 900, 800, 700, 600, 500, 400, 300, 200, 100);
      // 150 lies between 200 and 100, so 100 drops off the end.
      insert("NEW", 150);
      assertEquals("P1000=1000 P900=900 P800=800 P700=700 P600=600 P500=500 P400=400 P300=300 P200=200 NEW=150",
              list());

      seed(5000);
      // list stops at any zero score, so this checks only that P5000 keeps the first place.
      insert("NONE", 0);
      assertEquals("P5000=5000", list());
   }


   @Test
   public void savedListReadsBackTheSame() throws Exception
   {
      seed(900, 450, 80);
      GameHarness.call(canvas, "saveHighScores");
      RecordStore store = RecordStore.openRecordStore("txt", false);
      // The record holds every place, all ten, as name|score| in rank order, in UTF-8.
      assertEquals("P900|900|P450|450|P80|80|" + "AAA|0|AAA|0|AAA|0|AAA|0|AAA|0|AAA|0|AAA|0|",
              new String(store.getRecord(1), "UTF-8"));
      store.closeRecordStore();
      // Emptying the arrays first makes the list that follows come only from the stored record.
      seed();
      GameHarness.call(canvas, "loadHighScores");

      assertEquals("P900=900 P450=450 P80=80", list());
   }
}
