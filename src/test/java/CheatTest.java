/*
 * Types a ten-key sequence to set GameCanvas.cheatToggled, after a first try whose last key is
 * wrong. It then uses cheat screen 30, opened by star in the tank. Two rights and fire raise
 * happiness from 50 to 60. Four lefts and digit 5 set tickInterval 0 and minuteStep 5. Pound
 * leaves the screen with nothing changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
  /**
   * The sequence is star, star, six digits, star, star; typing all but the last key and then 7
   * must leave the cheat off.
   */
  private static final int[] SEQUENCE = {Emulator.STAR, Emulator.STAR, '6', '4', '2', '6', '5', '3', Emulator.STAR, Emulator.STAR};

  @Test
  public void theKeySequenceOpensTheCheatScreenWhoseOptionsChangeThePet() throws Exception {
    Emulator.start();
    for (int i = 0; i < SEQUENCE.length - 1; i++) {
      Emulator.key(SEQUENCE[i]);
    }
    Emulator.key('7');
    assertFalse("a wrong key starts the sequence again", GameCanvas.cheatToggled);
    for (int key : SEQUENCE) {
      Emulator.key(key);
    }
    assertTrue(GameCanvas.cheatToggled);
    Emulator.toAquarium();
    AquariumScreen.happiness = 50;
    Emulator.key(Emulator.STAR);
    Emulator.waitForScreen(30, 5000);
    Emulator.key(Emulator.RIGHT, 2);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(9, 5000);
    assertEquals(60, AquariumScreen.happiness);

    Emulator.key(Emulator.STAR);
    Emulator.waitForScreen(30, 5000);
    Emulator.key(Emulator.LEFT, 4);
    Emulator.digit(5);
    Emulator.waitForScreen(9, 5000);
    assertEquals("time fast", 0, AquariumScreen.tickInterval);
    assertEquals(5, AquariumScreen.minuteStep);
    Emulator.key(Emulator.STAR);
    Emulator.waitForScreen(30, 5000);
    Emulator.key(Emulator.POUND);
    Emulator.waitForScreen(9, 5000);
    assertEquals("# leaves without a change", 0, AquariumScreen.tickInterval);
  }
}
