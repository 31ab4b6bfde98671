/*
 * Plays the main menu (screen 4) and the tank's activity menu (screen 15). The tests check where
 * each item leads and that soft right, star or a chosen item come back. They also check how keys
 * move GameCanvas.menuIndex, which is zero-based while digits count from 1. Each menu keeps its
 * own selection when a screen opened from it closes, but opens on its first item after it was left
 * by Back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu and activity menu, and the rules all menus share; each test starts on the main menu. */
public class MenusTest {
  /**
   * Takes the numbered item and waits until the menu on the given screen takes keys.
   */
  private static void select(int number, int screen) throws Exception {
    Emulator.choose(number);
    Emulator.waitForMenu(screen);
  }

  /**
   * Copies the live item ids, as many as menuCount gives.
   */
  private static int[] items() {
    int[] items = new int[GameCanvas.menuCount];
    System.arraycopy(GameCanvas.menuItems, 0, items, 0, items.length);
    return items;
  }

  @Test
  public void mainMenuItemsLeadToTheirScreens() throws Exception {
    Emulator.start();
    select(2, 5);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForMenu(4);
    select(3, 7);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForMenu(4);
    Emulator.choose(4);
    Emulator.waitForScreen(31, 5000);
    assertEquals(21, AquariumScreen.menuTitle);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(4);
    // Exit opens confirm menu 35, whose item 2 returns to the main menu while the game keeps
    // running.
    select(6, 35);
    select(2, 4);
    Emulator.toAquarium();
    Emulator.tankToMainMenu();
  }

  @Test
  public void keysMoveJumpSelectAndEachMenuKeepsItsSelection() throws Exception {
    Emulator.start();
    Emulator.digit(1);
    // Right and up move forward, left and down move back: digit 1 then right gives index 1, up
    // gives 2, and left then down returns to 0.
    Emulator.key(Emulator.RIGHT);
    assertEquals(1, GameCanvas.menuIndex);
    Emulator.key(Emulator.UP);
    assertEquals(2, GameCanvas.menuIndex);
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.DOWN);
    assertEquals(0, GameCanvas.menuIndex);
    Emulator.key(Emulator.DOWN);
    // Down from index 0 wraps to 5, the last of six items, and right from 5 wraps back to 0.
    assertEquals("wraps to the last item", 5, GameCanvas.menuIndex);
    Emulator.key(Emulator.RIGHT);
    assertEquals("and back to the first", 0, GameCanvas.menuIndex);
    Emulator.digit(9);
    // Digit 9 with only six items clamps to index 5.
    assertEquals("a digit past the last item takes the last", 5, GameCanvas.menuIndex);
    Emulator.digit(3);
    // Soft left opens the item selected by digit 3, the help menu, instead of going back.
    Emulator.key(Emulator.SOFT_LEFT);
    Emulator.waitForMenu(7);
    assertEquals(0, GameCanvas.menuIndex);
    Emulator.choose(4);
    Emulator.waitForScreen(31, 5000);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForMenu(7);
    assertEquals("help remembers its topic", 3, GameCanvas.menuIndex);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForMenu(4);
    assertEquals("the main menu remembers Help", 2, GameCanvas.menuIndex);
    select(3, 7);
    assertEquals("a menu left by Back opens on its first item", 0, GameCanvas.menuIndex);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForMenu(4);
  }

  @Test
  public void activityMenuLeadsToItsScreensAndBackOrStarReturnToTheTank() throws Exception {
    Emulator.toAquarium();
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(15);
    assertArrayEquals(new int[] {24, 25, 26, 1, 51, 8}, items());
    select(1, 13);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForMenu(15);
    // Item 2 opens screen 21 and item 4 opens screen 27, whose own item 4 returns to 15; item 6
    // goes to the tank.
    select(2, 21);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForMenu(15);
    select(4, 27);
    select(4, 15);
    Emulator.choose(6);
    Emulator.waitForScreen(9, 5000);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(15);
    Emulator.key(Emulator.STAR);
    Emulator.waitForScreen(9, 5000);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(15);
    Emulator.choose(3);
    Emulator.waitForScreen(14, 5000);
    // Screen 14, opened by item 3, closes on digit 0 back to the tank.
    Emulator.digit(0);
    Emulator.waitForScreen(9, 5000);
    Emulator.tankToMainMenu();
  }
}
