/*
 * Follows launch from the splash screen to the main menu. It checks that the logo images finish
 * loading early, that FIRE skips ahead and that the title music is requested to loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {
  @Test
  public void logosShowWhileTheirFilesLoadFireSkipsThemAndTheTitleMusicIsAskedFor() throws Exception {
    Emulator.launch();
    Emulator.waitFor("the splash", 20000, () -> GameCanvas.currentScreen == 1);
    Emulator.waitFor("the logos", 5000, () -> AquariumScreen.loadTotal == 3 && AquariumScreen.loadCount == 3 && AquariumScreen.pendingImages == 0L);
    assertNotNull(AquariumScreen.images[0]);
    assertNotNull(AquariumScreen.images[2]);
    // Loading must end within the splash's first three seconds.
    assertTrue("stateTime " + GameCanvas.stateTime, GameCanvas.stateTime < 3000);
    // The key is sent only once the canvas is shown, so that it reaches the game.
    Emulator.waitFor("the canvas to be shown", 3000, () -> NemoMidlet.gameScreen.isShown());
    Emulator.key(Emulator.FIRE);
    Emulator.waitFor("the splash to be skipped", 2000, () -> GameCanvas.currentScreen >= 2);
    Emulator.start();
    assertNotNull("title logo", AquariumScreen.images[17]);
    assertEquals(5, GameCanvas.currentSound);
    assertTrue("the title music loops", GameCanvas.currentLoop);
  }
}
