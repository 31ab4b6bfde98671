/** Ways into the activities from the tank, as a player takes them. */
final class Activities {
  private Activities() {
  }

  /** Tank, activity menu, Care, then the numbered care item and its hint page. */
  static void care(int item, int screen) throws Exception {
    if (GameCanvas.currentScreen != 9) {
      Emulator.toAquarium();
    }
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(15);
    Emulator.digit(1);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(13);
    Emulator.digit(item);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(28);
    Emulator.key(Emulator.SOFT_LEFT);
    Emulator.waitForScreen(screen, 5000);
  }

  static int state(long object) {
    return (int) (object >> 30 & 0xf);
  }
}
