/*
 * Plays the ring memory game through keypad digits and checks the level, sequence length, stats
 * and time that the game keeps in AquariumScreen. Each pick goes through ring, which waits for
 * stateFlags bit 4 to rise and fall while the fish swims. Each round starts only after
 * waitForInput sees the playback end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ring memory game (game type 5): activity menu, Games, Ring game, its hint, then rounds. */
public class RingGameTest {
  /**
   * The four keypad corners, indexed by the ring number held in the low two bits of sequence.
   */
  private static final int[] RING_KEYS = {1, 3, 7, 9};

  private static void waitForInput() throws InterruptedException {
    // Input is open when modeFlags has both bits 1 and 4 set, stateFlags bit 4 is clear and the
    // fish is idle.
    Emulator.waitFor("the rings to be played back", 30000,
        () -> (AquariumScreen.modeFlags & 5) == 5 && (AquariumScreen.stateFlags & 4) == 0 && !AquariumScreen.fish.isBusy());
  }

  private static void ring(int index) throws Exception {
    Emulator.digit(RING_KEYS[index]);
    Emulator.waitFor("the pick", 3000, () -> (AquariumScreen.stateFlags & 4) == 4);
    Emulator.waitFor("the fish to swim to the ring and back", 10000, () -> (AquariumScreen.stateFlags & 4) == 0);
  }

  @Test
  public void roundsGrowWithTheLevelAndTheReachedLevelIsKept() throws Exception {
    Emulator.toAquarium();
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(15);
    Emulator.choose(2);
    Emulator.waitForMenu(21);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(28);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(23, 5000);
    assertEquals(1, AquariumScreen.level);
    waitForInput();
    assertEquals(1, AquariumScreen.sequenceLength);
    // Zeroed stats and a known clock make the round's reward exact: happiness goes from 0 to 50
    // and energy from 0 to 100.
    AquariumScreen.happiness = 0;
    AquariumScreen.energy = 0;
    AquariumScreen.timeLeft = 50;
    ring((int) (AquariumScreen.sequence & 3));
    Emulator.waitFor("level 2", 15000, () -> AquariumScreen.level == 2);
    assertEquals(50, AquariumScreen.happiness);
    assertEquals(100, AquariumScreen.energy);
    assertTrue("a cleared round gives time back", AquariumScreen.timeLeft > 48);

    waitForInput();
    assertEquals(2, AquariumScreen.sequenceLength);
    int time = AquariumScreen.timeLeft;
    // Picks the ring after the right one, wrapping 3 to 0, so the pick is always wrong.
    ring(((int) (AquariumScreen.sequence & 3) + 1) % 4);
    assertTrue("a wrong ring costs 5 seconds", AquariumScreen.timeLeft <= time - 5);
    assertEquals(0, AquariumScreen.hits);

    // Running the clock out ends the game with result 3, and the reached level 2 must then be
    // saved.
    AquariumScreen.timeLeft = 0;
    Emulator.waitFor("the time-up banner", 5000, () -> AquariumScreen.resultKind == 3);
    Emulator.waitForScreen(9, 15000);
    assertEquals(2, AquariumScreen.savedLevel);
  }
}
