/*
 * Loads the game's graphics and data one resource at a time from bit masks of pending work, and
 * builds the 256-colour palette that every loaded image is recoloured with. Callers set bits in
 * pendingPalettes, pendingImages and pendingData, then call loadPending repeatedly; each call
 * clears one bit and stores the result in a static slot, and bit 1024 of stateFlags is raised once
 * all three masks are empty. buildPalette merges a shared palette and a screen palette into
 * palette, and loadImage splices that palette into each PNG it rebuilds, so palette work has to
 * finish before image work. drawNumber draws fixed-width digit strings from the aquarium sheet.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
   public static Actor firstActor = new Actor();
   public static Actor secondActor = new Actor();
   /**
    * Percentage weights from 0 to 100, indexed by currentTarget, so currentTarget must stay in
    * 0..23. buildPalette uses the entry as the share of one colour set in a blend, and 100 minus
    * it as the share of the other.
    */
   private static final byte[] curveTable = new byte[]{100, 100, 100, 100, 75, 75, 50, 50, 25, 25, 0, 0, 0, 0, 0, 0, 25, 25, 50, 50, 75, 75, 100, 100};
   public static int stage;
   public static int clockStep;
   public static boolean won;
   public static int currentTarget;
   /**
    * Read only in quarter steps as fullness / 25. buildPalette mixes in 0 to 4 quarters of the
    * variant colours, so values 0..100 cover that whole range.
    */
   public static int fullness;
   /**
    * Incremented once by every readFile and every loadImage call.
    */
   public static int frameCount;
   /**
    * Slot table shared by all screens. Several resources load into the same slot (3 to 8, 12, 14
    * to 16, 20, 21), so the last one loaded replaces the earlier one.
    */
   public static Image[] images = new Image[22];
   public static byte[] aquariumData;
   /**
    * These four data slots pair with image slots 3 to 6. Each alternative character set loads into
    * the same four, so only one set is held at a time.
    */
   public static byte[] characterData1;
   public static byte[] characterData2;
   public static byte[] characterData3;
   public static byte[] characterData4;
   public static byte[] firstFriendData;
   public static byte[] secondFriendData;
   public static byte[] gameCommonData;
   public static byte[] miniGameData;
   public static byte[] hudData;
   public static byte[] starfishData;
   public static byte[] treasureChestData;
   public static byte[] menuData;
   public static byte[] tankAnimationData;
   public static byte[] endSceneCharacterData;
   /**
    * Each set bit is a resource still to load. loadPending clears one bit per call in the fixed
    * order of its else-if chain, not in bit order.
    */
   public static long pendingImages;
   public static long pendingData;
   public static long pendingPalettes;
   /**
    * 256 RGB triples of three bytes each. loadImage copies all 768 bytes into every rebuilt
    * image's palette chunk.
    */
   public static byte[] palette = new byte[768];
   public static byte[] commonPalette;
   public static byte[] screenPalette;
   /**
    * Reused scratch buffer for every rebuilt PNG. It must be allocated before loadImage runs and
    * be big enough for the largest image; an index past its end lands in loadImage's catch and
    * gives null.
    */
   public static byte[] pngBuffer;
   /**
    * Bit 1024 is set by loadPending once every pending mask is zero.
    */
   public static long stateFlags;

   // Loads one pending resource per call; sets a state flag once nothing is left to load.
   public void loadPending() {
      // Collects garbage first, so memory held by the resource just replaced can be freed before
      // the next one is read.
      System.gc();
      // Bits are cleared with the complement of the bit: -3L is ~2L, so &= -3L drops bit 2 and
      // keeps every other bit. The shared palette comes first because the merge branch below reads
      // it.
      if((pendingPalettes & 2L) == 2L) {
         commonPalette = readFile("common.pal");
         pendingPalettes &= -3L;
      } else if((pendingPalettes & 1L) == 1L) {
         screenPalette = readFile("logo.pal");
         pendingPalettes &= -2L;
      } else if((pendingPalettes & 4L) == 4L) {
         screenPalette = readFile("endscene_win_bg.pal");
         pendingPalettes &= -5L;
      } else if((pendingPalettes & 8L) == 8L) {
         screenPalette = readFile("endscene_lose_bg.pal");
         pendingPalettes &= -9L;
      } else if((pendingPalettes & 16L) == 16L) {
         screenPalette = readFile("tank_shipwreck.pal");
         pendingPalettes &= -17L;
      } else if((pendingPalettes & 32L) == 32L) {
         screenPalette = readFile("tank_volcano.pal");
         pendingPalettes &= -33L;
      } else if((pendingPalettes & 64L) == 64L) {
         // Reached only after every palette-file bit is clear, because those branches come first.
         // It also comes before every image branch, so images are rebuilt with the merged colours.
         buildPalette();
         pendingPalettes &= -65L;
      } else if((pendingImages & 1L) == 1L) {
         images[0] = loadImage("logo_disney.png");
         pendingImages &= -2L;
      } else if((pendingImages & 2L) == 2L) {
         images[1] = loadImage("logo_hudson.png");
         pendingImages &= -3L;
      } else if((pendingImages & 4L) == 4L) {
         images[2] = loadImage("logo_upstart.png");
         pendingImages &= -5L;
      } else if((pendingImages & 8L) == 8L) {
         images[9] = loadImage("aquarium.png");
         pendingImages &= -9L;
      } else if((pendingData & 1L) == 1L) {
         aquariumData = readFile("aquarium.dat");
         pendingData &= -2L;
      } else if((pendingImages & 16L) == 16L) {
         images[18] = loadImage("starfish.png");
         pendingImages &= -17L;
      } else if((pendingData & 2L) == 2L) {
         starfishData = readFile("starfish.dat");
         pendingData &= -3L;
      } else if((pendingImages & 32L) == 32L) {
         images[19] = loadImage("treasure_chest.png");
         pendingImages &= -33L;
      } else if((pendingData & 4L) == 4L) {
         treasureChestData = readFile("treasure_chest.dat");
         pendingData &= -5L;
      } else if((pendingImages & 64L) == 64L) {
         images[13] = loadImage("menu.png");
         pendingImages &= -65L;
      } else if((pendingData & 8L) == 8L) {
         menuData = readFile("menu.dat");
         pendingData &= -9L;
      } else if((pendingImages & 128L) == 128L) {
         // The title logo tries the language-matched file first and the other file as a fallback.
         // If both fail, images[17] keeps its previous value, and the bit is still cleared below,
         // so a failed title is not retried.
         if(languageCodes[languageIndex].equals("es")) {
            try {
               images[17] = Image.createImage("/title__es.png");
            } catch (Exception primaryFailure) {
               try {
                  images[17] = Image.createImage("/titlelogo.png");
               } catch (Exception fallbackFailure) {
                  ;
               }
            }
         } else {
            try {
               images[17] = Image.createImage("/titlelogo.png");
            } catch (Exception primaryFailure) {
               try {
                  images[17] = Image.createImage("/title__es.png");
               } catch (Exception fallbackFailure) {
                  ;
               }
            }
         }

         pendingImages &= -129L;
      } else if((pendingImages & 256L) == 256L) {
         images[10] = loadImage("crush.png");
         pendingImages &= -257L;
      } else if((pendingImages & 512L) == 512L) {
         images[3] = loadImage("nemo1.png");
         pendingImages &= -513L;
      } else if((pendingImages & 1024L) == 1024L) {
         images[4] = loadImage("nemo2.png");
         pendingImages &= -1025L;
      } else if((pendingImages & 2048L) == 2048L) {
         images[5] = loadImage("nemo3.png");
         pendingImages &= -2049L;
      } else if((pendingImages & 4096L) == 4096L) {
         images[6] = loadImage("nemo4.png");
         pendingImages &= -4097L;
      } else if((pendingData & 16L) == 16L) {
         characterData1 = readFile("nemo1.dat");
         pendingData &= -17L;
      } else if((pendingData & 32L) == 32L) {
         characterData2 = readFile("nemo2.dat");
         pendingData &= -33L;
      } else if((pendingData & 64L) == 64L) {
         characterData3 = readFile("nemo3.dat");
         pendingData &= -65L;
      } else if((pendingData & 128L) == 128L) {
         characterData4 = readFile("nemo4.dat");
         pendingData &= -129L;
      } else if((pendingImages & 8192L) == 8192L) {
         images[7] = loadImage("bloat_small.png");
         pendingImages &= -8193L;
      } else if((pendingData & 256L) == 256L) {
         firstFriendData = readFile("bloat_small.dat");
         pendingData &= -257L;
      } else if((pendingImages & 16384L) == 16384L) {
         images[8] = loadImage("gill_small.png");
         pendingImages &= -16385L;
      } else if((pendingData & 512L) == 512L) {
         secondFriendData = readFile("gill_small.dat");
         pendingData &= -513L;
      } else if((pendingImages & 2097152L) == 2097152L) {
         // An alternative character set that reuses image slots 3 to 6 and characterData1..4. If
         // bits for two sets are pending together, the set whose branches come later overwrites
         // the earlier one.
         images[3] = loadImage("gill1.png");
         pendingImages &= -2097153L;
      } else if((pendingImages & 4194304L) == 4194304L) {
         images[4] = loadImage("gill2.png");
         pendingImages &= -4194305L;
      } else if((pendingImages & 8388608L) == 8388608L) {
         images[5] = loadImage("gill3.png");
         pendingImages &= -8388609L;
      } else if((pendingImages & 16777216L) == 16777216L) {
         images[6] = loadImage("gill4.png");
         pendingImages &= -16777217L;
      } else if((pendingData & 65536L) == 65536L) {
         characterData1 = readFile("gill1.dat");
         pendingData &= -65537L;
      } else if((pendingData & 131072L) == 131072L) {
         characterData2 = readFile("gill2.dat");
         pendingData &= -131073L;
      } else if((pendingData & 262144L) == 262144L) {
         characterData3 = readFile("gill3.dat");
         pendingData &= -262145L;
      } else if((pendingData & 524288L) == 524288L) {
         characterData4 = readFile("gill4.dat");
         pendingData &= -524289L;
      } else if((pendingImages & 33554432L) == 33554432L) {
         images[7] = loadImage("bloat_small.png");
         pendingImages &= -33554433L;
      } else if((pendingData & 1048576L) == 1048576L) {
         firstFriendData = readFile("bloat_small.dat");
         pendingData &= -1048577L;
      } else if((pendingImages & 67108864L) == 67108864L) {
         images[8] = loadImage("nemo_small.png");
         pendingImages &= -67108865L;
      } else if((pendingData & 2097152L) == 2097152L) {
         secondFriendData = readFile("nemo_small.dat");
         pendingData &= -2097153L;
      } else if((pendingImages & 32768L) == 32768L) {
         // A third character set on the same shared slots; it comes last in the chain, so it wins
         // over the other two when several are pending.
         images[3] = loadImage("bloat1.png");
         pendingImages &= -32769L;
      } else if((pendingImages & 65536L) == 65536L) {
         images[4] = loadImage("bloat2.png");
         pendingImages &= -65537L;
      } else if((pendingImages & 131072L) == 131072L) {
         images[5] = loadImage("bloat3.png");
         pendingImages &= -131073L;
      } else if((pendingImages & 262144L) == 262144L) {
         images[6] = loadImage("bloat4.png");
         pendingImages &= -262145L;
      } else if((pendingData & 1024L) == 1024L) {
         characterData1 = readFile("bloat1.dat");
         pendingData &= -1025L;
      } else if((pendingData & 2048L) == 2048L) {
         characterData2 = readFile("bloat2.dat");
         pendingData &= -2049L;
      } else if((pendingData & 4096L) == 4096L) {
         characterData3 = readFile("bloat3.dat");
         pendingData &= -4097L;
      } else if((pendingData & 8192L) == 8192L) {
         characterData4 = readFile("bloat4.dat");
         pendingData &= -8193L;
      } else if((pendingImages & 524288L) == 524288L) {
         images[7] = loadImage("gill_small.png");
         pendingImages &= -524289L;
      } else if((pendingData & 16384L) == 16384L) {
         firstFriendData = readFile("gill_small.dat");
         pendingData &= -16385L;
      } else if((pendingImages & 1048576L) == 1048576L) {
         images[8] = loadImage("nemo_small.png");
         pendingImages &= -1048577L;
      } else if((pendingData & 32768L) == 32768L) {
         secondFriendData = readFile("nemo_small.dat");
         pendingData &= -32769L;
      } else if((pendingImages & 134217728L) == 134217728L) {
         images[14] = loadImage("information.png");
         pendingImages &= -134217729L;
      } else if((pendingData & 4194304L) == 4194304L) {
         hudData = readFile("information.dat");
         pendingData &= -4194305L;
      } else if((pendingImages & 268435456L) == 268435456L) {
         images[11] = loadImage("game_common.png");
         pendingImages &= -268435457L;
      } else if((pendingData & 8388608L) == 8388608L) {
         gameCommonData = readFile("game_common.dat");
         pendingData &= -8388609L;
      } else if((pendingImages & 536870912L) == 536870912L) {
         // The mini-game sheets all share images[12] and miniGameData, so only one mini-game's
         // assets are resident at a time.
         images[12] = loadImage("game_food.png");
         pendingImages &= -536870913L;
      } else if((pendingData & 16777216L) == 16777216L) {
         miniGameData = readFile("game_food.dat");
         pendingData &= -16777217L;
      } else if((pendingImages & 1073741824L) == 1073741824L) {
         images[12] = loadImage("game_memory.png");
         pendingImages &= -1073741825L;
      } else if((pendingData & 33554432L) == 33554432L) {
         miniGameData = readFile("game_memory.dat");
         pendingData &= -33554433L;
      } else if((pendingImages & 2147483648L) == 2147483648L) {
         images[12] = loadImage("game_rings.png");
         pendingImages &= -2147483649L;
      } else if((pendingData & 67108864L) == 67108864L) {
         miniGameData = readFile("game_rings.dat");
         pendingData &= -67108865L;
      } else if((pendingImages & 4294967296L) == 4294967296L) {
         // The two tank backgrounds share slot 15, and their animations share slot 16 and
         // tankAnimationData.
         images[15] = loadImage("tank_volcano.png");
         pendingImages &= -4294967297L;
      } else if((pendingImages & 8589934592L) == 8589934592L) {
         images[15] = loadImage("tank_shipwreck.png");
         pendingImages &= -8589934593L;
      } else if((pendingImages & 17179869184L) == 17179869184L) {
         images[16] = loadImage("tank_volcano_animation.png");
         pendingImages &= -17179869185L;
      } else if((pendingData & 134217728L) == 134217728L) {
         tankAnimationData = readFile("tank_volcano_animation.dat");
         pendingData &= -134217729L;
      } else if((pendingImages & 34359738368L) == 34359738368L) {
         images[16] = loadImage("tank_shipwreck_animation.png");
         pendingImages &= -34359738369L;
      } else if((pendingData & 268435456L) == 268435456L) {
         tankAnimationData = readFile("tank_shipwreck_animation.dat");
         pendingData &= -268435457L;
      } else if((pendingImages & 68719476736L) == 68719476736L) {
         images[14] = loadImage("gauge.png");
         pendingImages &= -68719476737L;
      } else if((pendingData & 536870912L) == 536870912L) {
         hudData = readFile("gauge.dat");
         pendingData &= -536870913L;
      } else if((pendingImages & 137438953472L) == 137438953472L) {
         // End-scene backgrounds share slot 20, and each character's win and lose art shares slot
         // 21 and endSceneCharacterData.
         images[20] = loadImage("endscene_win_bg.png");
         pendingImages &= -137438953473L;
      } else if((pendingImages & 274877906944L) == 274877906944L) {
         images[20] = loadImage("endscene_lose_bg.png");
         pendingImages &= -274877906945L;
      } else if((pendingImages & 549755813888L) == 549755813888L) {
         images[21] = loadImage("endscene_win_nemo.png");
         pendingImages &= -549755813889L;
      } else if((pendingImages & 1099511627776L) == 1099511627776L) {
         images[21] = loadImage("endscene_lose_nemo.png");
         pendingImages &= -1099511627777L;
      } else if((pendingData & 1073741824L) == 1073741824L) {
         endSceneCharacterData = readFile("endscene_win_nemo.dat");
         pendingData &= -1073741825L;
      } else if((pendingData & 2147483648L) == 2147483648L) {
         endSceneCharacterData = readFile("endscene_lose_nemo.dat");
         pendingData &= -2147483649L;
      } else if((pendingImages & 2199023255552L) == 2199023255552L) {
         images[21] = loadImage("endscene_win_gill.png");
         pendingImages &= -2199023255553L;
      } else if((pendingImages & 4398046511104L) == 4398046511104L) {
         images[21] = loadImage("endscene_lose_gill.png");
         pendingImages &= -4398046511105L;
      } else if((pendingData & 4294967296L) == 4294967296L) {
         endSceneCharacterData = readFile("endscene_win_gill.dat");
         pendingData &= -4294967297L;
      } else if((pendingData & 8589934592L) == 8589934592L) {
         endSceneCharacterData = readFile("endscene_lose_gill.dat");
         pendingData &= -8589934593L;
      } else if((pendingImages & 8796093022208L) == 8796093022208L) {
         images[21] = loadImage("endscene_win_bloat.png");
         pendingImages &= -8796093022209L;
      } else if((pendingImages & 17592186044416L) == 17592186044416L) {
         images[21] = loadImage("endscene_lose_bloat.png");
         pendingImages &= -17592186044417L;
      } else if((pendingData & 17179869184L) == 17179869184L) {
         endSceneCharacterData = readFile("endscene_win_bloat.dat");
         pendingData &= -17179869185L;
      } else if((pendingData & 34359738368L) == 34359738368L) {
         endSceneCharacterData = readFile("endscene_lose_bloat.dat");
         pendingData &= -34359738369L;
      }

      // Checked after every call, including a call that found nothing to load, so the ready flag
      // is also raised when nothing was pending at all.
      if(pendingImages == 0L && pendingData == 0L && pendingPalettes == 0L) {
         stateFlags |= 1024L;
         System.gc();
      }

   }

   // First 128 colours come from the common palette, the rest from the screen palette (tinted per screen).
   public void buildPalette() {
      for(int i = 0; i < 256; ++i) {
         if(i < 128) {
            palette[i * 3 + 0] = commonPalette[i * 3 + 0];
            palette[i * 3 + 1] = commonPalette[i * 3 + 1];
            palette[i * 3 + 2] = commonPalette[i * 3 + 2];
         } else {
            int r;
            int g;
            int b;
            switch(currentScreen) {
            // Screens 1 and 33 take the first 384 bytes of screenPalette unchanged.
            case 1:
            case 33:
               palette[i * 3 + 0] = screenPalette[(i - 128) * 3 + 0];
               palette[i * 3 + 1] = screenPalette[(i - 128) * 3 + 1];
               palette[i * 3 + 2] = screenPalette[(i - 128) * 3 + 2];
               break;
            case 32:
               // Masking with 255 turns Java's signed bytes into 0..255 before the arithmetic.
               r = screenPalette[(i - 128) * 3 + 0] & 255;
               g = screenPalette[(i - 128) * 3 + 1] & 255;
               b = screenPalette[(i - 128) * 3 + 2] & 255;
               // Example with r = g = b = 100. If won, R = 50*400/100 = 200 and G = B = 150. If
               // not won, R = 5*700/100 = 35, G = 35, and B = 25*400/100 = 100. Math.min caps each
               // result at 255 before the byte cast.
               palette[i * 3 + 0] = won?(byte)Math.min(255, 50 * (2 * r + g + b) / 100):(byte)Math.min(255, 5 * (5 * r + g + b) / 100);
               palette[i * 3 + 1] = won?(byte)Math.min(255, 50 * (r + g + b) / 100):(byte)Math.min(255, 5 * (r + g + 5 * b) / 100);
               palette[i * 3 + 2] = won?(byte)Math.min(255, 50 * (r + g + b) / 100):(byte)Math.min(255, 25 * (r + g + 2 * b) / 100);
               break;
            default:
               r = screenPalette[(i - 128) * 3 + 0] & 255;
               g = screenPalette[(i - 128) * 3 + 1] & 255;
               b = screenPalette[(i - 128) * 3 + 2] & 255;
               // Base colour from the lower half of screenPalette, plus a variant with red lowered
               // by 32 (floored at 0), green raised by 64 (capped at 255) and no blue.
               int targetR = Math.max(0, r - 32);
               int targetG = Math.min(255, g + 64);
               int targetB = 0;
               // Reads at i * 3 with i >= 128, which is bytes 384..767, so this case needs a full
               // 768-byte screenPalette, unlike the cases above.
               int blendR = screenPalette[i * 3 + 0] & 255;
               int blendG = screenPalette[i * 3 + 1] & 255;
               int blendB = screenPalette[i * 3 + 2] & 255;
               // A second variant built from the upper-half colour: its red value moves into
               // green, red becomes zero, and blue is kept.
               int shiftedG = blendR;
               int shiftedR = 0;
               int shiftedB = blendB;
               // Each value blends curveTable[currentTarget] percent of the upper-half colour with
               // the remaining percent of the base. Example: weight 75, blendR 200, r 100 gives
               // (15000 + 2500) / 100 = 175. grey4..grey6 blend the two variants the same way.
               int grey1 = (curveTable[currentTarget] * blendR + (100 - curveTable[currentTarget]) * r) / 100;
               int grey2 = (curveTable[currentTarget] * blendG + (100 - curveTable[currentTarget]) * g) / 100;
               int grey3 = (curveTable[currentTarget] * blendB + (100 - curveTable[currentTarget]) * b) / 100;
               int grey4 = (curveTable[currentTarget] * shiftedR + (100 - curveTable[currentTarget]) * targetR) / 100;
               int grey5 = (curveTable[currentTarget] * shiftedG + (100 - curveTable[currentTarget]) * targetG) / 100;
               int grey6 = (curveTable[currentTarget] * shiftedB + (100 - curveTable[currentTarget]) * targetB) / 100;
               // fullness / 25 sets how many quarters of the variant blend are used. Fullness 50
               // gives (2*grey4 + 2*grey1) / 4, an even mix; fullness 0 keeps grey1 alone. The &
               // 255 keeps only the low byte.
               palette[i * 3 + 0] = (byte)((fullness / 25 * grey4 + (4 - fullness / 25) * grey1) / 4 & 255);
               palette[i * 3 + 1] = (byte)((fullness / 25 * grey5 + (4 - fullness / 25) * grey2) / 4 & 255);
               palette[i * 3 + 2] = (byte)((fullness / 25 * grey6 + (4 - fullness / 25) * grey3) / 4 & 255);
            }
         }
      }

   }

   /**
    * Counts the call in frameCount and returns whatever loadResource yields for the path,
    * unchanged.
    */
   public byte[] readFile(String path) {
      ++frameCount;
      return loadResource(path);
   }

   // Rebuilds a PNG from a stripped resource: signature, stored header chunk, the current palette as PLTE, then the rest.
   public Image loadImage(String name) {
      ++frameCount;
      Object ret = null;
      System.gc();

      try {
         // Writes into the shared pngBuffer, so each call overwrites the bytes of the previous
         // image; the Image is built from the buffer before this method returns.
         byte[] buffer = pngBuffer;
         buffer[0] = -119;
         buffer[1] = 80;
         buffer[2] = 78;
         buffer[3] = 71;
         buffer[4] = 13;
         buffer[5] = 10;
         buffer[6] = 26;
         buffer[7] = 10;
         int i = 8;
         // The path is made absolute with a leading slash. A missing resource gives a null stream,
         // so the first read throws and the catch returns null.
         InputStream is = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
         int crc = 0;
         int len = 0;

         int n;
         // The stored length is four bytes, big-endian: bytes 0, 0, 0, 25 give 25. At end of
         // stream read returns -1, and & 255 turns that into 255.
         for(n = 0; n < 4; ++n) {
            len = len << 8 | is.read() & 255;
         }

         // Copies the stored header bytes unchanged, directly after the eight signature bytes.
         for(n = 0; n < len; ++n) {
            int t = is.read();
            buffer[i++] = (byte)(t & 255);
         }

         // Writes the chunk length 0x00000300 = 768 big-endian, followed by the four chunk-type
         // bytes, as the PNG chunk layout requires.
         buffer[i++] = 0;
         buffer[i++] = 0;
         buffer[i++] = 3;
         buffer[i++] = 0;
         buffer[i++] = 80;
         buffer[i++] = 76;
         buffer[i++] = 84;
         buffer[i++] = 69;
         System.arraycopy(palette, 0, buffer, i, 768);
         i += 768;
         n = 0;
         if(currentScreen != 33) {
            n = 4 * (curveTable[currentTarget] / 25) + 20 * (fullness / 25);
         }

         // The CRC covers the four type bytes plus the 768 palette bytes, 772 in all, which start
         // 772 bytes before i. The result is written big-endian right after them.
         crc = (int)computeCrc32(buffer, i - 772, 772);
         buffer[i++] = (byte)(crc >> 24 & 255);
         buffer[i++] = (byte)(crc >> 16 & 255);
         buffer[i++] = (byte)(crc >> 8 & 255);
         buffer[i++] = (byte)(crc & 255);

         // Copies the remaining chunks unchanged up to the end of the stream.
         while((n = is.read()) != -1) {
            buffer[i++] = (byte)(n & 255);
         }

         is.close();
         is = null;
         ret = Image.createImage(buffer, 0, i);
      } catch (Throwable ignored) {
         ;
      }

      // Frees the temporary stream and decoder garbage before the next resource is loaded.
      System.gc();
      return (Image)ret;
   }

   /**
    * Always draws exactly dm digits of n from images[9] with aquariumData, using sprite frame 13 +
    * digit. Digit i, counting from the ones digit, goes at y + (dm - i - 1) * 14. Example, n = 47
    * and dm = 3: 7 at y + 28, 4 at y + 14, and a padding 0 at y. Negative n draws as zeros, and
    * digits beyond dm are dropped.
    */
   public static void drawNumber(Graphics g, int n, int dm, int y, int frame) {
      n = Math.max(n, 0);

      for(int i = 0; i < dm; ++i) {
         // n - n / 10 * 10 equals n mod 10 because n is never negative here.
         drawSprite(g, images[9], aquariumData, 13 + n - n / 10 * 10, y + (dm - i - 1) * 14, frame, 20);
         n /= 10;
      }

   }

}
