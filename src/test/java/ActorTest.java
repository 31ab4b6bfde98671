/*
 * Drives one Actor directly, without the emulator, on a 120 by 118 play area, and advances it by
 * adding 40 to the shared GameCanvas.frameTicks before each update. The tests check four things: a
 * queued move is packed with its target held to the fish's limits, the queue stops filling at
 * twenty, a mood change made during a move shows only after the move ends, and following a point
 * leaves the fish beside it and facing it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The fish's command queue and moves, on the 120 by 118 play area of the emulator's phone. */
public class ActorTest {
  private Actor fish;

  @Before
  public void setUp() {
    AquariumScreen.playWidth = 120;
    AquariumScreen.playHeight = 118;
    fish = new Actor();
    fish.setPosition(60, 60);
    fish.setup(0, true);
    fish.setMood(100);
  }

  /**
   * Each frame is 40 ticks of game time, so run(200) covers 8000 ticks.
   */
  private void run(int frames) {
    for (int i = 0; i < frames; i++) {
      GameCanvas.frameTicks += 40;
      fish.update();
    }
  }

  @Test
  public void movesAreClampedToTheAreaAndTheQueueHoldsTwenty() {
    fish.queueAction(4, 500, 0, 10);
    long move = fish.commandQueue[0];
    // The packed move keeps its target x in bits 3-12 and its y in bits 13-22, so x 500 must come
    // back as maxX and y 0 as minY.
    assertEquals(fish.maxX, (int) (move >> 3 & 1023));
    assertEquals(fish.minY, (int) (move >> 13 & 1023));
    for (int i = 0; i < 25; i++) {
      fish.queueAction(1, 1, 0, 0);
    }
    // Twenty-six actions were queued, yet the top index stops at 19, the last of twenty slots.
    assertEquals(19, fish.queueTop);
  }

  @Test
  public void aMoveEndsAtItsTargetAndAMoodChangeDuringItWaitsForTheEnd() {
    fish.queueAction(4, 70, 60, 10);
    run(1);
    fish.setMood(40);
    // Just after the change the value is still 30, since the move to (70, 60) is under way.
    assertEquals(30, fish.resetDuration);
    run(200);
    assertFalse(fish.isBusy());
    assertEquals(70, fish.posX);
    assertEquals(60, fish.posY);
    // Once the move has ended the new mood applies: 30 + 60 / 3 = 50.
    assertEquals(30 + 60 / 3, fish.resetDuration);
  }

  @Test
  public void followingPutsTheFishBesideTheTargetFacingIt() {
    fish.setPosition(50, 60);
    fish.followTo(40, 60, false, false);
    run(300);
    // Coming from x 50, the fish stops half its width right of x 40, with action 5, and the point
    // (40, 74) lies within 6 of it.
    assertEquals(40 + fish.width / 2, fish.posX);
    assertEquals(5, fish.action);
    assertTrue("the fish's mouth is at the target", fish.isNear(40, 60 + 14, 6));
  }
}
