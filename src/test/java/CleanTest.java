/*
 * Puts 30 units of slime in the tank, waits until the tank reports them as slimeTotal, and then
 * enters the cleaning game through Care item 3. The test checks that right and digit 1 move the
 * sponge cursor. It then puts the cursor on the first blob and expects one unit off for each blob
 * whose box holds that point, both in the game and in the tank afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cleaning (game type 1): Care, Clean, its hint, then the sponge. */
public class CleanTest {
  @Test
  public void theSpongeMovesByKeysAndScrubsTheSlimeUnderIt() throws Exception {
    Emulator.toAquarium();
    AquariumScreen.slime = 30;
    Emulator.waitFor("the slime in the tank", 2000, () -> AquariumScreen.slimeTotal == 30);
    Activities.care(3, 19);
    int x = AquariumScreen.cursorX, y = AquariumScreen.cursorY;
    Emulator.key(Emulator.RIGHT);
    assertTrue(AquariumScreen.cursorX > x);
    Emulator.digit(1);
    assertTrue(AquariumScreen.cursorY < y);

    // Each slimeSpots word is 0 when empty and otherwise packs x in bits 4-13 and y in bits 14-23.
    int slot = 0;
    while (AquariumScreen.slimeSpots[slot] == 0) {
      slot++;
    }
    int blobX = AquariumScreen.slimeSpots[slot] >> 4 & 0x3ff, blobY = AquariumScreen.slimeSpots[slot] >> 14 & 0x3ff;
    int under = 0;
    for (int i = 0; i < 20; i++) {
      int bx = AquariumScreen.slimeSpots[i] >> 4 & 0x3ff, by = AquariumScreen.slimeSpots[i] >> 14 & 0x3ff;
      // A blob counts as under the sponge when the point is from 6 left to 5 right and from 7
      // above to 6 below its centre, so the chosen blob always counts.
      if (AquariumScreen.slimeSpots[i] != 0 && blobX >= bx - 6 && blobX < bx + 6 && blobY >= by - 7 && blobY < by + 7) {
        under++;
      }
    }
    AquariumScreen.cursorX = blobX;
    AquariumScreen.cursorY = blobY;
    Emulator.digit(5);
    Emulator.waitFor("the scrub", 2000, () -> AquariumScreen.slime < 30);
    // The pause lets the scrub finish on the game thread before the exact amount is compared.
    Thread.sleep(200);
    assertEquals("one unit off each blob under the sponge", 30 - under, AquariumScreen.slime);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForScreen(9, 5000);
    assertEquals(30 - under, AquariumScreen.slimeTotal);
  }
}
