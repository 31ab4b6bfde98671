import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void reachesTheMainMenuWithItsSixItems() throws Exception {
    Emulator.start();
    assertEquals(4, GameCanvas.currentScreen);
    int[] items = new int[6];
    System.arraycopy(GameCanvas.menuItems, 0, items, 0, 6);
    assertArrayEquals(new int[] {0, 1, 13, 21, 22, 23}, items);
    assertEquals("Options", GameCanvas.strings[items[1]]);
    assertEquals(GameCanvas.strings[27], GameCanvas.softKeys[0].getLabel());
  }

  @Test
  public void eachPackedDataEntryHoldsTheFramesDrawnFromIt() throws Exception {
    Emulator.start();
    // aquarium, information, game_common, gauge, and the fish as loadData maps them in dat.wad
    int[] indexes = {0, 1, 2, 3, 21};
    int[] frames = {39, 11, 16, 6, 45};
    for (int i = 0; i < indexes.length; i++) {
      assertEquals(frames[i] * 8, Emulator.game().loadData(null, indexes[i]).length);
    }
  }
}
