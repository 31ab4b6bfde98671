/*
 * Works the options menu (screen 5) and its reset confirmation (screen 35), and reads record 1 of
 * store "nemoq" to see what was saved. Byte 0 holds the hints option and byte 2 the sound option,
 * both mirrored in AquariumScreen.saveBytes. Options item 1 toggles hints, item 2 toggles sound,
 * item 3 asks to reset, and item 4 goes back and writes the record. The last test sets pet values
 * and passes through activity screen 27 and back. It then changes two values and restarts at
 * screen 0, so the earlier values must come back from the record.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options, reset, and what one run saves for the next; each test starts on the main menu. */
public class OptionsTest {
  /**
   * Opens the existing store only, as false asks for no new store, and closes it even when the
   * read throws.
   */
  private static byte[] record() throws Exception {
    RecordStore store = RecordStore.openRecordStore("nemoq", false);
    try {
      return store.getRecord(1);
    } finally {
      store.closeRecordStore();
    }
  }

  @Test
  public void optionsToggleHintsAndSoundAndTheBackItemWritesTheRecord() throws Exception {
    Emulator.start();
    Emulator.choose(2);
    Emulator.waitForMenu(5);
    Emulator.choose(1);
    // Item 1 turns hints from 1 to 0 and item 2 turns sound from 1 to 0; both are set back to 1
    // before the record is checked.
    assertEquals(0, AquariumScreen.saveBytes[0]);
    Emulator.choose(2);
    assertEquals(0, AquariumScreen.saveBytes[2]);
    // currentSound is cleared by hand so the check below shows that no music started while sound
    // was off.
    GameCanvas.currentSound = -1;
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForMenu(4);
    Emulator.choose(2);
    Emulator.waitForMenu(5);
    assertEquals("sound off silences the menu music", -1, GameCanvas.currentSound);
    Emulator.choose(2);
    // With sound back on, the title music (sound 5) must start within two seconds.
    Emulator.waitFor("the title music", 2000, () -> GameCanvas.currentSound == 5);
    Emulator.choose(1);
    Emulator.choose(4);
    Emulator.waitForMenu(4);
    byte[] saved = record();
    assertEquals(1, saved[0]);
    assertEquals(1, saved[2]);
  }

  @Test
  public void resetPutsThePetBackAndKeepsTheOptions() throws Exception {
    Emulator.start();
    Emulator.choose(2);
    Emulator.waitForMenu(5);
    Emulator.choose(1);
    AquariumScreen.happiness = 10;
    AquariumScreen.escape = 90;
    AquariumScreen.dayCount = 7;
    // The first reset is refused with item 2, leaving happiness at 10; the second is confirmed
    // with item 1.
    Emulator.choose(3);
    Emulator.waitForMenu(35);
    Emulator.choose(2);
    Emulator.waitForMenu(5);
    assertEquals(10, AquariumScreen.happiness);
    Emulator.choose(3);
    Emulator.waitForMenu(35);
    Emulator.choose(1);
    Emulator.waitForMenu(4);
    // Reset gives happiness 75, escape 50, day 0 and hour 8, but keeps the hints option off.
    assertEquals(75, AquariumScreen.happiness);
    assertEquals(50, AquariumScreen.escape);
    assertEquals(0, AquariumScreen.dayCount);
    assertEquals(8, AquariumScreen.hour);
    assertEquals("hints stay off", 0, AquariumScreen.saveBytes[0]);
    Emulator.choose(2);
    Emulator.waitForMenu(5);
    // Turns hints back on and writes the record with item 4, leaving the options as this test
    // found them.
    Emulator.choose(1);
    Emulator.choose(4);
    Emulator.waitForMenu(4);
  }

  @Test
  public void theNextStartContinuesWithWhatWasSaved() throws Exception {
    Emulator.toAquarium();
    AquariumScreen.happiness = 33;
    AquariumScreen.tummy = 44;
    AquariumScreen.dayCount = 5;
    AquariumScreen.escape = 61;
    AquariumScreen.careScore = 150;
    AquariumScreen.unhappyHours = 200;
    Emulator.key(Emulator.FIRE);
    Emulator.waitForMenu(15);
    Emulator.choose(4);
    Emulator.waitForMenu(27);
    Emulator.choose(4);
    Emulator.waitForMenu(15);
    // These differ from the values set before, so the checks after the restart pass only if the
    // record is read back.
    AquariumScreen.happiness = 99;
    AquariumScreen.dayCount = 0;
    // The program's start again (screen 0): defaults first, then the record read back by initTables
    GameCanvas.setScreen(0);
    Emulator.waitForMenu(4);
    assertEquals(33, AquariumScreen.happiness);
    assertEquals(44, AquariumScreen.tummy);
    assertEquals(5, AquariumScreen.dayCount);
    assertEquals(61, AquariumScreen.escape);
    // 150 does not fit a signed byte, so this shows the low byte is read back without its sign.
    assertEquals("a low byte of 128 or more", 150, AquariumScreen.careScore);
    assertEquals(200, AquariumScreen.unhappyHours);
    Emulator.toAquarium();
    assertEquals(33, AquariumScreen.happiness);
    // Ends on the main menu, where the next test expects to start.
    Emulator.tankToMainMenu();
  }
}
