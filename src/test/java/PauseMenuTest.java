import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu of an activity: Resume keeps the activity as it was, Aquarium ends it. */
public class PauseMenuTest {
  @Test
  public void resumeKeepsTheActivityAndAquariumEndsIt() throws Exception {
    Activities.care(4, 16);
    Emulator.key(Emulator.RIGHT, 2);
    int x = AquariumScreen.cursorX;
    Emulator.key(Emulator.STAR);
    Emulator.waitForMenu(11);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(16, 5000);
    assertEquals("not restarted", x, AquariumScreen.cursorX);
    assertEquals(3, AquariumScreen.gameType);
    Emulator.key(Emulator.STAR);
    Emulator.waitForMenu(11);
    Emulator.choose(2);
    Emulator.waitForScreen(9, 5000);
    assertEquals(0, AquariumScreen.gameType);
  }
}
