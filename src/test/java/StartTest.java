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
}
