import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clock's rules, run through updateClock on the main menu, where the game loop leaves the
 * clock alone. Each game minute is one tick; minute 0 closes the hour.
 */
public class ClockRulesTest {
  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
  }

  private static void tick(int hour, int minute, int light) {
    AquariumScreen.hour = hour;
    AquariumScreen.minute = minute;
    AquariumScreen.light = light;
    AquariumScreen.lastTickTime = GameCanvas.frameTicks - 2000;
    Emulator.game().updateClock();
  }

  private static void stats(int happiness, int tummy, int energy, int slime) {
    AquariumScreen.happiness = happiness;
    AquariumScreen.tummy = tummy;
    AquariumScreen.energy = energy;
    AquariumScreen.slime = slime;
  }

  @Test
  public void anHourChangesTheStatsByMoodEnergyAndSlime() {
    stats(80, 50, 70, 70);
    AquariumScreen.careScore = 0;
    AquariumScreen.unhappyHours = AquariumScreen.hungryHours = AquariumScreen.badLightHours = 0;
    tick(10, 0, 0);
    assertEquals(11, AquariumScreen.hour);
    // slime 70 drains 8 energy first, so energy 62 is in the middle band: happiness -6, tummy -4
    assertEquals(74, AquariumScreen.happiness);
    assertEquals(46, AquariumScreen.tummy);
    // light 0: a bad-light hour, slime -1 and energy -10, then 5 energy for the hour
    assertEquals(62 - 10 - 5, AquariumScreen.energy);
    assertEquals(69, AquariumScreen.slime);
    assertEquals(1, AquariumScreen.badLightHours);
    assertEquals(2 + 1 + 1 + 0, AquariumScreen.careScore);

    stats(20, 20, 20, 10);
    tick(11, 0, 2);
    assertEquals(1, AquariumScreen.unhappyHours);
    assertEquals(1, AquariumScreen.hungryHours);
    assertEquals(8, AquariumScreen.happiness);
    assertEquals(12, AquariumScreen.tummy);
    assertEquals(20 + 5 - 5, AquariumScreen.energy);
    assertEquals(4 + 2, AquariumScreen.careScore);

    stats(50, 90, 90, 40);
    tick(12, 0, 4);
    assertEquals(51, AquariumScreen.happiness);
    assertEquals(88, AquariumScreen.tummy);
    assertEquals(90 - 4 - 20 - 5, AquariumScreen.energy);
    assertEquals(42, AquariumScreen.slime);
    assertEquals(2, AquariumScreen.badLightHours);
  }

  @Test
  public void midnightMovesEscapeByTheDaysCareAndStartsANewDay() {
    stats(50, 50, 50, 0);
    AquariumScreen.escape = 50;
    AquariumScreen.careScore = 61;
    int days = AquariumScreen.dayCount;
    tick(23, 0, 2);
    assertEquals(0, AquariumScreen.hour);
    assertEquals(56, AquariumScreen.escape);
    assertEquals(days + 1, AquariumScreen.dayCount);
    assertEquals(0, AquariumScreen.lastFeedHour);
    // the day's score starts again from the points of the hour that closed it
    assertEquals(1 + 1 + 1 + 2, AquariumScreen.careScore);

    AquariumScreen.careScore = 60;
    tick(23, 0, 2);
    assertEquals(50, AquariumScreen.escape);
    assertEquals(56, AquariumScreen.escapePrev);
  }

  @Test
  public void thoughtsAreQueuedAtTheirMinutes() {
    AquariumScreen.lastThought = -1;
    AquariumScreen.thoughtQueue = 0;
    stats(80, 20, 20, 0);
    tick(9, 50, 2);
    tick(9, 20, 2);
    tick(9, 35, 2);
    tick(9, 5, 0);
    tick(9, 5, 3);
    assertEquals(4, AquariumScreen.lastThought);
    // oldest in the low nibble: happy, hungry, tired, too dark, too bright
    assertEquals(0x65430L, AquariumScreen.thoughtQueue);
  }
}
