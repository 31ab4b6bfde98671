/*
 * Taps the glass with key 5 and checks how happiness and energy change for a first tap, a repeat
 * and a tap while the fish is hidden.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tapping the glass (game type 3): Care, Tap glass, its hint, then taps on a 3 by 3 grid. */
public class TapTest {
  private static void tapAndWaitForTheFish() throws Exception {
    Emulator.digit(5);
    Emulator.waitFor("the tap", 3000, () -> (AquariumScreen.stateFlags & 4) == 4);
    Emulator.waitFor("the fish to come back", 10000, () -> (AquariumScreen.stateFlags & 4) == 0);
  }

  @Test
  public void aNewCellPleasesTheFishMoreThanARepeatAndAHiddenFishComesOut() throws Exception {
    Activities.care(4, 16);
    // Clearing gridState makes the first tap a new cell, taking happiness from 10 to 35 and energy
    // from 10 to 70.
    AquariumScreen.gridState = 0;
    AquariumScreen.happiness = 10;
    AquariumScreen.energy = 10;
    tapAndWaitForTheFish();
    assertEquals(35, AquariumScreen.happiness);
    assertEquals(70, AquariumScreen.energy);

    AquariumScreen.energy = 10;
    // The same cell again leaves happiness at 35 and raises energy by only 50.
    tapAndWaitForTheFish();
    assertEquals("a repeat of a recent cell", 35, AquariumScreen.happiness);
    assertEquals(60, AquariumScreen.energy);

    // With the fish inactive and pendingMode at 1, a tap still adds 25 happiness, and the fish
    // must come out with pendingMode at 2.
    AquariumScreen.fish.active = false;
    AquariumScreen.pendingMode = 1;
    Emulator.key(Emulator.UP, 6);
    tapAndWaitForTheFish();
    assertEquals(60, AquariumScreen.happiness);
    Emulator.waitFor("the fish to come out", 5000, () -> AquariumScreen.fish.active && AquariumScreen.pendingMode == 2);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForScreen(9, 5000);
  }
}
