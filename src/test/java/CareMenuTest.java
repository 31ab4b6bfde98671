/*
 * Plays the care menu in the emulator. It checks the five item ids and that item 2 goes through
 * hint page 28 to screen 20 and back to the tank. Then, with hints turned off in saveBytes[0],
 * item 3 opens screen 19 directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The care menu: its items, each activity behind its hint page, and no hint with hints off. */
public class CareMenuTest {
  @Test
  public void careMenuOpensEachActivityBehindItsHintUnlessHintsAreOff() throws Exception {
    Emulator.toAquarium();
    // Here soft left opens the activity menu, as fire does in Activities.careMenu, and digit 1
    // then soft left takes its first item.
    Emulator.key(Emulator.SOFT_LEFT);
    Emulator.waitForMenu(15);
    Emulator.digit(1);
    Emulator.key(Emulator.SOFT_LEFT);
    Emulator.waitForMenu(13);
    int[] items = new int[GameCanvas.menuCount];
    System.arraycopy(GameCanvas.menuItems, 0, items, 0, items.length);
    assertArrayEquals(new int[] {37, 47, 38, 36, 8}, items);
    Emulator.choose(2);
    Emulator.waitForMenu(28);
    // The hint page records screen 20 as the screen that fire leads to.
    assertEquals(20, AquariumScreen.hintNextScreen);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(20, 5000);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForScreen(9, 5000);

    // With the hints byte at 0, the cleaning item below skips page 28 and goes straight to screen
    // 19.
    AquariumScreen.saveBytes[0] = 0;
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(15);
    Emulator.choose(1);
    Emulator.waitForMenu(13);
    Emulator.choose(3);
    Emulator.waitForScreen(19, 5000);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForScreen(9, 5000);
  }
}
