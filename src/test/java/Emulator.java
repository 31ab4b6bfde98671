import java.io.File;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator with no window, on the system class loader
 * so that the test sees the game's statics, and plays it through the emulator's key events.
 */
final class Emulator {
  // Key codes as the emulator's default phone sends them
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int STAR = 42, POUND = 35;

  private static boolean started;

  private Emulator() {
  }

  /** Starts the game and waits for the main menu with its items and texts loaded. */
  static void start() throws Exception {
    launch();
    waitForScreen(4, 30000);
    waitFor("main menu items", 5000,
        () -> GameCanvas.menuCount == 6 && GameCanvas.strings != null && AquariumScreen.menuActive);
  }

  /** Starts the game once per JVM and returns at once. */
  static synchronized void launch() {
    if (!started) {
      started = true;
      final String manifest = new File("target/classes/META-INF/MANIFEST.MF").getAbsolutePath();
      Thread host = new Thread(() -> Headless.main(
          new String[] {"--rms", "memory", "--appclassloader", "system", "NemoMidlet", "--propertiesjad", manifest}));
      host.setDaemon(true);
      host.start();
    }
  }

  static AquariumScreen game() {
    return (AquariumScreen) NemoMidlet.gameScreen;
  }

  /** A private field of the game canvas, such as the laid-out text of a page. */
  static Object canvasField(String name) throws Exception {
    Field field = GameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(NemoMidlet.gameScreen);
  }

  /**
   * From the main menu into the tank, through the hint page that comes first with hints on; in the
   * tank already, it stays there.
   */
  static void toAquarium() throws Exception {
    if (GameCanvas.currentScreen == 9) {
      return;
    }
    start();
    choose(1);
    if (AquariumScreen.saveBytes[0] == 1) {
      waitForMenu(28);
      key(FIRE);
    }
    waitForScreen(9, 10000);
  }

  /** From the tank back to the main menu, through the activity menu's Main menu item. */
  static void tankToMainMenu() throws Exception {
    key(FIRE);
    waitForMenu(15);
    choose(5);
    waitForMenu(4);
  }

  static void key(int code, int times) throws InterruptedException {
    for (int i = 0; i < times; i++) {
      key(code);
    }
  }

  /** One press and release, each held for frames of the game loop so that it sees both. */
  static void key(int code) throws InterruptedException {
    MIDletBridge.getMIDletAccess(NemoMidlet.midlet).getDisplayAccess().keyPressed(code);
    frames(3);
    MIDletBridge.getMIDletAccess(NemoMidlet.midlet).getDisplayAccess().keyReleased(code);
    frames(3);
  }

  /** Waits for the game loop to start the given number of frames (each at most half a second). */
  private static void frames(int count) throws InterruptedException {
    for (int i = 0; i < count; i++) {
      long frame = GameCanvas.frameTicks;
      for (int wait = 0; wait < 50 && GameCanvas.frameTicks == frame; wait++) {
        Thread.sleep(10);
      }
    }
  }

  /** Takes the numbered item of a menu: its digit, then fire. */
  static void choose(int number) throws InterruptedException {
    digit(number);
    key(FIRE);
  }

  /** Presses a digit key 0-9. */
  static void digit(int digit) throws InterruptedException {
    key('0' + digit);
  }

  static void waitForScreen(int screen, long millis) throws InterruptedException {
    waitFor("screen " + screen, millis, () -> GameCanvas.currentScreen == screen && GameCanvas.nextScreen == -1
        && AquariumScreen.pendingImages == 0L && AquariumScreen.pendingData == 0L);
    // The soft keys of a screen are set on the frame after its files are in.
    frames(3);
  }

  /** Waits for a menu screen to finish its opening slide so that it takes keys. */
  static void waitForMenu(int screen) throws InterruptedException {
    waitForScreen(screen, 10000);
    waitFor("menu on screen " + screen, 10000,
        () -> AquariumScreen.menuActive && AquariumScreen.menuReady && AquariumScreen.transitionFlags == 0);
  }

  static void waitFor(String what, long millis, Condition condition) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.currentScreen + ", next "
            + GameCanvas.nextScreen + ", running " + NemoMidlet.gameScreen.running + ")");
      }
      Thread.sleep(20);
    }
  }

  interface Condition {
    boolean holds();
  }
}
