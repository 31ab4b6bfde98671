/*
 * Sets happiness to 42, takes main menu item 6 and confirms it on screen 35. It then checks that
 * the game loop stops at screen -9, that the emulator leaves the MIDlet, and that byte 16 of
 * record 1 in store "nemoq" holds 42.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitSavesEndsTheLoopAndDestroysTheMidlet() throws Exception {
    Emulator.start();
    AquariumScreen.happiness = 42;
    Emulator.choose(6);
    Emulator.waitForMenu(35);
    assertEquals(GameCanvas.strings[23], GameCanvas.strings[AquariumScreen.menuTitle]);
    Emulator.key(Emulator.FIRE);
    Emulator.waitFor("the game loop to end", 5000, () -> !NemoMidlet.gameScreen.running);
    assertEquals(-9, GameCanvas.currentScreen);
    Emulator.waitFor("the emulator to leave the MIDlet", 5000, () -> MIDletBridge.getCurrentMIDlet() != NemoMidlet.midlet);
    RecordStore store = RecordStore.openRecordStore("nemoq", false);
    assertEquals(42, store.getRecord(1)[16]);
    store.closeRecordStore();
  }
}
