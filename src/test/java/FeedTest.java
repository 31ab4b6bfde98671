/*
 * Plays the feeding game through Care, Feed, a food menu and a hint page. The falling food is word
 * 0 of gameObjects, written by both the test and the game thread. Its state sits in bits 30-33,
 * read by Activities.state: the waits treat 0 as sinking, 1 as landed and 3 as eaten. Tests either
 * let the fish reach the food or move the food onto the fish's hit point. They then compare tummy
 * and energy once the game returns to the tank.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Feeding (game type 2); each test starts in the tank or on the main menu and ends in the tank. */
public class FeedTest {
  /** From the tank through Care, Feed and the food menu into the feeding game. */
  private static void feed(int food) throws Exception {
    Activities.careMenu();
    Emulator.choose(1);
    Emulator.waitForMenu(17);
    Emulator.choose(food);
    Emulator.waitForMenu(28);
    Emulator.key(Emulator.FIRE);
    Emulator.waitForScreen(18, 5000);
    Emulator.waitFor("the food", 5000, () -> AquariumScreen.gameObjects[0] != 0L);
  }

  /** Puts the sinking item at (x, y), where the game thread keeps moving it. */
  private static void placeFood(int x, int y) throws InterruptedException {
    // Packs 1 in bit 0, x from bit 4, y from bit 14, the chosen food from bit 24, 6 from bit 26
    // and 1 in bit 38; state bits 30-33 are left zero, so the item is sinking again.
    final long moved = 1L | (long) x << 4 | (long) y << 14 | (long) AquariumScreen.pickIndex << 24 | 6L << 26 | 1L << 38;
    AquariumScreen.gameObjects[0] = moved;
    // The game thread keeps moving the item from there, so callers repeat the placement until the
    // state they wait for shows.
    Thread.sleep(60);
  }

  private static int tummyAfterMeal(int hoursSinceLastMeal, int favourite, int food) throws Exception {
    AquariumScreen.favoriteFood = favourite;
    feed(food + 1);
    AquariumScreen.tummy = 10;
    int hour = AquariumScreen.hour;
    // The last meal is set the given number of hours away, adding instead of subtracting when the
    // hour is smaller: at hour 3 with 8 hours it becomes 11.
    AquariumScreen.lastFeedHour = hour >= hoursSinceLastMeal ? hour - hoursSinceLastMeal : hour + hoursSinceLastMeal;
    // Up to 50 placements on the fish's hitX and hitY, stopping as soon as the food is eaten.
    for (int i = 0; i < 50 && Activities.state(AquariumScreen.gameObjects[0]) != 3; i++) {
      placeFood(AquariumScreen.fish.hitX, AquariumScreen.fish.hitY);
    }
    Emulator.waitForScreen(9, 10000);
    assertEquals(AquariumScreen.hour, AquariumScreen.lastFeedHour);
    // The gain is measured against the tummy of 10 set before the meal.
    return AquariumScreen.tummy - 10;
  }

  @Test
  public void theFishFollowsTheSinkingFoodEatsItAndTheGameReturnsToTheTank() throws Exception {
    AquariumScreen.favoriteFood = 0;
    feed(2);
    // Food menu item 2 is stored as pickIndex 1.
    assertEquals(1, AquariumScreen.pickIndex);
    AquariumScreen.energy = 10;
    AquariumScreen.tummy = 10;
    AquariumScreen.lastFeedHour = AquariumScreen.hour;
    Emulator.waitFor("the food to be eaten", 40000, () -> Activities.state(AquariumScreen.gameObjects[0]) == 3);
    Emulator.waitForScreen(9, 10000);
    // Starting from energy 10 and tummy 10, with the last meal this hour, the meal leaves energy
    // 70 and tummy 55.
    assertEquals(70, AquariumScreen.energy);
    assertEquals(55, AquariumScreen.tummy);
  }

  @Test
  public void aFishAtItsRightLimitReachesFoodSinkingRightOfTheMiddle() throws Exception {
    feed(1);
    Emulator.waitFor("the fish to follow", 10000, () -> (AquariumScreen.stateFlags & 0x80) != 0);
    placeFood(75, 0);
    Actor fish = AquariumScreen.fish;
    // Holds the fish at its right limit, y 72, until its startX settles there; it places the fish
    // at least once and gives up after 20 tries of 60 ms.
    for (int i = 0; i < 20 && (i == 0 || fish.startX != fish.maxX); i++) {
      fish.clearActions();
      fish.setPosition(fish.maxX, 72);
      Thread.sleep(60);
    }
    Emulator.waitFor("the food to be eaten", 30000, () -> Activities.state(AquariumScreen.gameObjects[0]) == 3);
    Emulator.waitForScreen(9, 10000);
  }

  @Test
  public void aMealFillsTheTummyByTheHoursSinceTheLastAndTheFavouriteFood() throws Exception {
    // Worked gains: 12 hours gives +40; 8 hours gives +50, or +60 with the favourite food; 2 hours
    // with the favourite gives +50.
    assertEquals("ten hours or more", 40, tummyAfterMeal(12, 0, 1));
    assertEquals("seven to nine hours, favourite", 60, tummyAfterMeal(8, 2, 2));
    assertEquals("seven to nine hours", 50, tummyAfterMeal(8, 2, 0));
    assertEquals("less than seven hours, favourite", 50, tummyAfterMeal(2, 1, 1));
  }

  @Test
  public void foodThatLandsUneatenIsPutBack() throws Exception {
    feed(1);
    // The food is dropped on the side away from the fish, at y 112, so it lands before the fish
    // can reach it.
    int far = AquariumScreen.fish.hitX > 60 ? 10 : 110;
    for (int i = 0; i < 50 && Activities.state(AquariumScreen.gameObjects[0]) == 0; i++) {
      placeFood(far, 112);
    }
    Emulator.waitFor("the item to land", 5000, () -> Activities.state(AquariumScreen.gameObjects[0]) == 1);
    // A landed item is replaced by a new one near the top, with y under 20 and counts[0] back at
    // 1.
    Emulator.waitFor("a new item at the top", 5000, () -> AquariumScreen.counts[0] == 1
        && AquariumScreen.gameObjects[0] != 0L && (AquariumScreen.gameObjects[0] >> 14 & 0x3ff) < 20);
    Emulator.key(Emulator.SOFT_RIGHT);
    Emulator.waitForScreen(9, 5000);
  }
}
