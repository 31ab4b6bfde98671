/** Ways into the activities from the tank, as a player takes them. */
final class Activities {
  private Activities() {
  }

  /** From the tank (or the main menu) through the activity menu to the care menu. */
  static void careMenu() throws Exception {
    Emulator.toAquarium();
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(15);
    Emulator.choose(1);
    Emulator.waitForMenu(13);
  }

  /** The numbered care item, through its hint page. */
  static void care(int item, int screen) throws Exception {
    careMenu();
    Emulator.choose(item);
    Emulator.waitForMenu(28);
    Emulator.key(Emulator.SOFT_LEFT);
    Emulator.waitForScreen(screen, 5000);
  }

  static int state(long object) {
    return (int) (object >> 30 & 0xf);
  }
}
