/*
 * Works the help menu on screen 7 and the text page on screen 31. The tests read the canvas's
 * private text and firstLine fields to see which string ends each page and how far it has
 * scrolled. They also scan the screen buffer for one colour to tell that icons were drawn, lay out
 * a text with a leading space, and open the About page from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help topics, credits and About on page 31; each test starts and ends on the main menu. */
public class HelpTest {
  private static String page() throws Exception {
    return (String) Emulator.canvasField("text");
  }

  /** Whether a pixel of the given colour was drawn into the screen buffer. */
  private static boolean drawn(int rgb) {
    // Copies the whole view out of offscreenImage with a row stride of viewWidth, and masks off
    // alpha before each comparison.
    int[] pixels = new int[GameCanvas.viewWidth * GameCanvas.viewHeight];
    GameCanvas.offscreenImage.getRGB(pixels, 0, GameCanvas.viewWidth, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
    for (int pixel : pixels) {
      if ((pixel & 0xffffff) == rgb) {
        return true;
      }
    }
    return false;
  }

  private static void open(int number) throws Exception {
    Emulator.choose(number);
    Emulator.waitForScreen(31, 5000);
  }

  @Test
  public void eachTopicOpensItsPageWhichScrollsAndDrawsItsIcons() throws Exception {
    Emulator.start();
    Emulator.choose(3);
    Emulator.waitForMenu(7);
    // String ids for topics 1 to 5 in order; each page must end with its string.
    int[] texts = {66, 67, 92, 95, 68};
    for (int topic = 0; topic < texts.length; topic++) {
      open(topic + 1);
      assertTrue(page().endsWith(GameCanvas.strings[texts[topic]]));
      // Even topics leave by fire and odd ones by soft right, so both ways back are tried.
      Emulator.key(topic % 2 == 0 ? Emulator.FIRE : Emulator.SOFT_RIGHT);
      Emulator.waitForMenu(7);
    }

    open(1);
    assertEquals(0, Emulator.canvasField("firstLine"));
    Emulator.key(Emulator.DOWN);
    Emulator.digit(8);
    assertEquals("the long page scrolls down", 2, Emulator.canvasField("firstLine"));
    Emulator.key(Emulator.UP);
    assertEquals(1, Emulator.canvasField("firstLine"));
    Emulator.digit(2);
    Emulator.digit(2);
    assertEquals("not above its top", 0, Emulator.canvasField("firstLine"));
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(7);

    open(2);
    // The pause gives the game loop time to draw the page before the buffer is scanned.
    Thread.sleep(200);
    assertEquals("icon 11 is laid out at its size", 17, NemoMidlet.gameScreen.iconWidth);
    assertTrue("the status icons come from the information sheet", drawn(0x5ac8fa));
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(7);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForMenu(4);
  }

  @Test
  public void aTextMayStartWithASpace() throws Exception {
    Emulator.start();
    // Passes as long as laying out the text does not throw; the screen built here is never shown.
    new AquariumScreen().showText(" " + GameCanvas.strings[66], AquariumScreen.systemFonts[0], 100, 100);
  }

  @Test
  public void aboutShowsTheSuiteNameAndVersionFromTheManifest() throws Exception {
    Emulator.start();
    open(5);
    assertEquals(22, AquariumScreen.menuTitle);
    String text = page();
    // The page joins the suite name, string 71 and the version from the manifest that launch
    // passes as the JAD.
    assertTrue(text, text.indexOf("Pet Aquarium\n" + GameCanvas.strings[71] + " 1.0.0") >= 0);
    assertTrue(text.endsWith(GameCanvas.strings[70]));
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForMenu(4);
    open(4);
    assertTrue(page().endsWith(GameCanvas.strings[69]));
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(4);
  }
}
