/*
 * Starts the game at its main menu and checks the menu's string indexes, the pixels the emulator
 * displays and the sizes of packed data entries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;

public class StartTest {
  @Test
  public void reachesTheMainMenuWithItsSixItems() throws Exception {
    Emulator.start();
    assertEquals(4, GameCanvas.currentScreen);
    int[] items = new int[6];
    System.arraycopy(GameCanvas.menuItems, 0, items, 0, 6);
    // Menu entries are indexes into GameCanvas.strings, so items[1], which is 1, names Options.
    assertArrayEquals(new int[] {0, 1, 13, 21, 22, 23}, items);
    assertEquals("Options", GameCanvas.strings[items[1]]);
    assertEquals(GameCanvas.strings[27], GameCanvas.softKeys[0].getLabel());
  }

  @Test
  public void theDisplayShowsWhatTheGameDrewIntoItsBuffer() throws Exception {
    Emulator.start();
    // The emulator keeps its display context in a private field. Reflection reads it to reach the
    // image that the headless display component shows.
    Field context = Common.class.getDeclaredField("emulatorContext");
    context.setAccessible(true);
    Image display = ((NoUiDisplayComponent) ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator()))
        .getDisplayComponent()).getDisplayImage();
    int[] pixels = new int[GameCanvas.viewWidth * GameCanvas.viewHeight];
    // Only the game's view rectangle, at its offset, is read.
    display.getRGB(pixels, 0, GameCanvas.viewWidth, GameCanvas.viewOffsetX, GameCanvas.viewOffsetY, GameCanvas.viewWidth,
        GameCanvas.viewHeight);
    Set<Integer> colours = new HashSet<Integer>();
    for (int pixel : pixels) {
      colours.add(pixel);
    }
    // At least four distinct colours means that more than a blank screen or a single fill reached
    // the display.
    assertTrue("the tank, the title and the menu bar", colours.size() >= 4);
  }

  @Test
  public void eachPackedDataEntryHoldsTheFramesDrawnFromIt() throws Exception {
    Emulator.start();
    // aquarium, information, game_common, gauge, and the fish as loadData maps them in dat.wad
    int[] indexes = {0, 1, 2, 3, 21};
    int[] frames = {39, 11, 16, 6, 45};
    for (int i = 0; i < indexes.length; i++) {
      // Each frame takes eight array elements, e.g. the aquarium's 39 frames give 312.
      assertEquals(frames[i] * 8, Emulator.game().loadData(null, indexes[i]).length);
    }
  }
}
