/*
 * Forces the escape value to an end from the tank and follows the game through screen 32 to result
 * page 33. The page's laid-out text is read from the canvas's private text field. At 100 the page
 * must hold string 78 and the day count between strings 75 and 76. At 0 it must hold string 72 and
 * the worst cause with its advice. Fire on the result page returns to the main menu with a new
 * pet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Escape at 100 or 0 ends the game with its result page; each test starts on the main menu. */
public class EndGameTest {
  private static String resultText() throws Exception {
    return (String) Emulator.canvasField("text");
  }

  /**
   * A new pet starts at escape 50, happiness 75 and day 0.
   */
  private static void startsOver() throws Exception {
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(4);
    assertEquals(50, AquariumScreen.escape);
    assertEquals(75, AquariumScreen.happiness);
    assertEquals(0, AquariumScreen.dayCount);
  }

  @Test
  public void escapeAt100SwimsOffAndCountsTheDays() throws Exception {
    Emulator.toAquarium();
    AquariumScreen.dayCount = 12;
    AquariumScreen.escape = 100;
    Emulator.waitForScreen(32, 5000);
    // No key is pressed on screen 32 in this test, so the wait for page 33 is allowed 20 seconds;
    // the other test presses fire instead.
    Emulator.waitForScreen(33, 20000);
    String text = resultText();
    assertTrue(text, text.indexOf(GameCanvas.strings[78]) >= 0);
    assertTrue(text, text.indexOf(GameCanvas.strings[75] + 12 + " " + GameCanvas.strings[76]) >= 0);
    startsOver();
  }

  @Test
  public void escapeAt0NamesTheWorstCauseAndItsAdvice() throws Exception {
    Emulator.toAquarium();
    AquariumScreen.unhappyHours = 3;
    AquariumScreen.hungryHours = 9;
    AquariumScreen.badLightHours = 9;
    AquariumScreen.escape = 0;
    Emulator.waitForScreen(32, 5000);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(33, 5000);
    String text = resultText();
    assertTrue(text, text.indexOf(GameCanvas.strings[72]) >= 0);
    // Hunger and light are tied at 9 hours, both above unhappiness at 3, and the expected text
    // puts hunger's strings first.
    assertTrue("ties go to hunger before light: " + text,
        text.indexOf(GameCanvas.strings[81] + " " + GameCanvas.strings[79] + " " + GameCanvas.strings[84]) >= 0);
    startsOver();
  }
}
