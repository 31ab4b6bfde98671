/*
 * Drives the pet-care side of the game through the Emulator helper: each test enters the tank,
 * sends keys, waits for the screen or menu number they lead to, and reads AquariumScreen's static
 * fields directly. All tests share that static game state, so each one returns to screen 9, the
 * tank, before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tank and the screens reached from it by keys; each test starts and ends in the tank. */
public class PetCareTest {
  @Test
  public void tankRunsTheClockAndTheFishWandersByItself() throws Exception {
    Emulator.toAquarium();
    // The clock is read as total minutes, e.g. 7:58 gives 478, so the wait below needs 480 or
    // more.
    final int start = AquariumScreen.hour * 60 + AquariumScreen.minute;
    final int x = AquariumScreen.fish.posX, y = AquariumScreen.fish.posY;
    // The test drives neither the fish nor the clock, so both waits pass only if the game loop
    // moves them on its own.
    Emulator.waitFor("the fish to wander", 15000,
        () -> AquariumScreen.fish.posX != x || AquariumScreen.fish.posY != y);
    Emulator.waitFor("two game minutes", 4000, () -> AquariumScreen.hour * 60 + AquariumScreen.minute >= start + 2);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(15);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForScreen(9, 5000);
  }

  @Test
  public void statusOpensWithZeroAndLeavesWithFireOrBack() throws Exception {
    Emulator.toAquarium();
    Emulator.digit(0);
    Emulator.waitForScreen(14, 5000);
    assertNotNull("status sheet", AquariumScreen.images[14]);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(9, 5000);
    Emulator.key(Emulator.SOFT_LEFT);
    Emulator.waitForMenu(15);
    Emulator.choose(3);
    Emulator.waitForScreen(14, 5000);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForScreen(9, 5000);
  }

  @Test
  public void lightSettingStaysWithinItsRangeAndTheMoodFollowsIt() throws Exception {
    Emulator.toAquarium();
    Emulator.key(Emulator.UP);
    Emulator.waitForScreen(20, 5000);
    // Three presses must land on 4, the top of the setting's range.
    Emulator.key(Emulator.RIGHT, 3);
    assertEquals(4, AquariumScreen.lightSetting);
    // The game recomputes light after the key is handled, so the check waits briefly. At setting
    // 4, light is the hour's schedule value plus 2, capped at 4, e.g. schedule 3 gives 4.
    Thread.sleep(100);
    assertEquals(Math.min(4, AquariumScreen.daySchedule[AquariumScreen.hour] + 2), AquariumScreen.light);
    Emulator.digit(4);
    // Four presses left from wherever digit 4 put the setting must stop at 0, not go below it.
    Emulator.key(Emulator.LEFT, 4);
    assertEquals(0, AquariumScreen.lightSetting);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(9, 5000);
    Thread.sleep(100);
    assertEquals(0, AquariumScreen.lightSetting);
    // At setting 0, light is the schedule value minus 2, floored at 0, e.g. schedule 1 gives 0.
    assertEquals(Math.max(0, AquariumScreen.daySchedule[AquariumScreen.hour] - 2), AquariumScreen.light);
    Emulator.digit(2);
    Emulator.waitForScreen(20, 5000);
    // Two presses of 6 take the setting from 0 to 2, and leaving with the right soft key keeps it.
    Emulator.digit(6);
    Emulator.digit(6);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForScreen(9, 5000);
    assertEquals(2, AquariumScreen.lightSetting);
  }

  @Test
  public void pauseKeepsTheTankAsItWasAndComesBackWhenTheCanvasIsHidden() throws Exception {
    Emulator.toAquarium();
    Emulator.key(Emulator.STAR);
    Emulator.waitForScreen(12, 5000);
    assertEquals(GameCanvas.strings[35], GameCanvas.softKeys[0].getLabel());
    int minutes = AquariumScreen.hour * 60 + AquariumScreen.minute;
    // This wait is long enough for a running clock to move, so an unchanged reading shows that the
    // pause holds it.
    Thread.sleep(1500);
    assertEquals("the clock stands still", minutes, AquariumScreen.hour * 60 + AquariumScreen.minute);
    Emulator.key(Emulator.STAR);
    Emulator.waitForScreen(9, 5000);
    int resumed = AquariumScreen.hour * 60 + AquariumScreen.minute;
    // One minute of slack covers a tick that lands between the resume and this read.
    assertTrue("the clock goes on from where it stood", resumed == minutes || resumed == minutes + 1);

    // Hiding the canvas, as MIDP does when the screen is taken away, must bring back pause screen
    // 12; FIRE then resumes.
    NemoMidlet.gameScreen.hideNotify();
    Emulator.waitForScreen(12, 5000);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(9, 5000);
  }
}
