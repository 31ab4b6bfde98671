/*
 * Runs one frame of a set of timed mini-games: reading movement and confirm keys, resolving each
 * press once its short animation finishes, and driving the intro, play and outro phases of every
 * round. All state is static and shared, with most of it packed into bit fields: `drawFlags`,
 * `pendingActions`, `eventCode` and `controlFlags` hold phase and request bits, while `cells` and
 * `sparkSlots` pack positions and counters into single numbers. `update2` fixes the order within a
 * frame: `updatePlayer` sets request bits from input, `updateStage` turns finished requests into
 * effects and queued `bufferA` commands, and `updatePhase` advances the round phase and calls the
 * update for the current `gameMode`. A bit set in one method is usually cleared by a later one, so
 * the order matters when bits are added or moved.
 */
import java.util.Random;

/**
 * Every field is static, so all instances read and write one shared game state.
 */
public final class GameScreen extends GameCanvas {
    /**
     * Indexes into `counters` and `counterFlags`, one per kind of falling object that
     * `updateEntities2` can spawn.
     */
    private static final short COUNTER_TYPE_A = 0;
    private static final short COUNTER_TYPE_B = 1;
    private static final short COUNTER_TYPE_C = 2;
    /**
     * Object types stored in the low 4 bits of a `cells` entry; because each is non-zero, a live
     * entry never equals 0, and 0 marks a free slot.
     */
    private static final short TYPE_BOSS = 1;
    private static final short TYPE_ITEM_A = 2;
    private static final short TYPE_ITEM_B = 3;

    private static final int STAT_HP = 1;
    private static final int STAT_MASTERY = 9;

    public static final int FLAG_STARTED = 1;
    public static final int FLAG_ALIVE = 2;
    public static final int FLAG_RENDERING = 4;
    /**
     * The PREPARING, PREPARED and CONFIRMED bits are shared by the intro stage (eventCode bit 1)
     * and the outro stage (bit 4), and TIME_OUT is the trigger that starts either one.
     */
    private static final int EVENT_CODE_PREPARING = 8;
    private static final int EVENT_CODE_PREPARED = 16;
    private static final int EVENT_CODE_CONFIRMED = 32;
    private static final int EVENT_CODE_TIME_OUT = 64;
    /**
     * 68 is TIME_OUT | 4. Assigning it outright clears the play bit 2, stops the per-mode updates
     * and starts the outro on the next `updatePhase`.
     */
    private static final int EVENT_CODE_EXIT = 68;
    private static final int CONTROL_FLAG_ALIVE = 1;

    public static Actor bufferA = new Actor();
    public static Actor bubbleAnim = new Actor();
    public static Actor camera = new Actor();
    public static Random random = new Random();

    /**
     * Each entry packs a charge count in bits 0–3, x in bits 4–13 and y in bits 14–23; a value of
     * 0 is an empty slot.
     */
    public static int[] sparkSlots = new int[20];

    public static int frameTick;
    public static int cameraY;
    public static int lastFactor;
    public static int lastBucket;
    public static int pendingAction2;

    public static int queueLength;
    public static int levelStage;
    public static int currentTarget;
    public static int clock;
    public static int comboCount;
    public static int accumulator;
    public static int roundIndex;
    public static int dailyCount;
    public static int maxHits;
    public static int screenWidth;
    public static int alphaLevel;

    public static int[] keyBindings = new int[18];
    public static byte[] saveData2 = new byte[82];

    public static int gameMode;

    /**
     * Holds up to seven 9-bit zone masks, newest in bits 0–8, shifted up by 9 on every mode 3
     * press.
     */
    public static long visitedCells;
    public static int pendingActions;
    public static int drawFlags;

    public static int eventCode;
    public static int cursorDelay;
    public static int controlFlags;
    public static int hudMode;
    public static int hudX;

    public static boolean hitPending;
    public static long hitStart;

    /**
     * Packed objects: type in bits 0–3, x in 4–13, y in 14–23, variant in 24–25, step in 26–29,
     * timer or phase in 30–33, special in 34–37 and a 2-bit state in 38–39. Modes 5 and 6 read
     * only some of these fields.
     */
    public static long[] cells = new long[20];
    /**
     * `counters[k]` counts live objects of kind k, and spawning stops once it reaches
     * `counterFlags[k]`.
     */
    public static int[] counters = new int[3];
    public static int[] counterFlags = new int[3];

    public static int frameIndex;
    public static int blinkCount;
    public static int animFrame;

    public static int lastPlayerX;
    public static int lastPlayerY;
    public static int playerX;
    public static int playerY;

    public static int blinkFrame;
    public static int subTick;

    public static int sleepLength;
    public static int pauseLength;

    public static int halfCellWidth;
    public static int halfCellHeight;
    public static int moveStepX;
    public static int moveStepY;

    public static int ammo;
    public static int ammoLeft;
    public static int spaceY;
    public static int countA;
    public static int countAMax;

    public static boolean blinkState;
    public static int pickIndex;
    public static int pickTotal;

    public static int baseX;
    public static int baseY;
    public static int killCount;
    public static int killGoal;
    public static int lastY;
    public static int targetSlot;
    /**
     * Two bits per step name one of the cells 0–3, with step i at bits 2i..2i+1; for example, 9
     * (binary 1001) means cell 1 and then cell 2.
     */
    public static long pattern;

    public static int selectedCell;
    public static int bonusIcon;
    public static int dropInterval;

    public static long phaseStartTime;
    public static long lastShotTime;
    public static long alarmStart;
    public static long lastFlipTime;

    private static boolean needsRedraw;

    /**
     * Turns key state into player position and request bits for the current mode, then runs the
     * countdown, the alarm blink and the pattern replay timers. A move is only read while
     * FLAG_STARTED is set, but the timers run on every call.
     */
    public void updatePlayer() {
        if ((drawFlags & FLAG_STARTED) == FLAG_STARTED) {
            switch (gameMode) {
            case 1:
            case 3:
            case 4:
                // Bindings 9–12 are left, right, up and down, and 13–16 are the diagonals. Several
                // can add up in one frame, so holding left and up-left moves two steps left.
                if (GameCanvas.isKeyHeld(keyBindings[9])) {
                    playerX -= moveStepX;
                }
                if (GameCanvas.isKeyHeld(keyBindings[10])) {
                    playerX += moveStepX;
                }
                if (GameCanvas.isKeyHeld(keyBindings[11])) {
                    playerY -= moveStepY;
                }
                if (GameCanvas.isKeyHeld(keyBindings[12])) {
                    playerY += moveStepY;
                }
                // diagonal keys
                if (GameCanvas.isKeyHeld(keyBindings[13])) {
                    playerX -= moveStepX;
                    playerY -= moveStepY;
                }
                if (GameCanvas.isKeyHeld(keyBindings[14])) {
                    playerX += moveStepX;
                    playerY -= moveStepY;
                }
                if (GameCanvas.isKeyHeld(keyBindings[15])) {
                    playerX -= moveStepX;
                    playerY += moveStepY;
                }
                if (GameCanvas.isKeyHeld(keyBindings[16])) {
                    playerX += moveStepX;
                    playerY += moveStepY;
                }
                // Keeps the player's centre at least half a cell inside a box `screenWidth` wide
                // and `alphaLevel` high.
                if (playerX < halfCellWidth) {
                    playerX = halfCellWidth;
                } else if (playerX > screenWidth - halfCellWidth) {
                    playerX = screenWidth - halfCellWidth;
                }
                if (playerY < halfCellHeight) {
                    playerY = halfCellHeight;
                } else if (playerY > alphaLevel - halfCellHeight) {
                    playerY = alphaLevel - halfCellHeight;
                }
                // The confirm key stores where the press happened and sets pending bit 1.
                // `updateStage` resolves the press later against these stored coordinates, not the
                // live ones.
                if (GameCanvas.isKeyPressed(keyBindings[17])) {
                    lastPlayerX = playerX;
                    lastPlayerY = playerY;
                    pendingActions |= 1;
                    if ((controlFlags & 1) == 1) {
                        setOrigin(3, 0);
                    } else if ((controlFlags & 0x20) == 32) {
                        setOrigin(1, 0);
                    }
                    // Starts a one-second vibration that `update2` stops once `hitStart` is 1000
                    // ms old.
                    if (gameMode == 3 && saveData2[2] == 1) {
                        hitPending = true;
                        hitStart = GameCanvas.tickTime;
                    }
                }
                break;
            case 5: {
                // Checks run in order, so when several diagonals are held the last one wins; for
                // example, 13 and 16 together choose 3.
                int choice = -1;
                if (GameCanvas.isKeyHeld(keyBindings[13])) {
                    choice = 0;
                }
                if (GameCanvas.isKeyHeld(keyBindings[14])) {
                    choice = 1;
                }
                if (GameCanvas.isKeyHeld(keyBindings[15])) {
                    choice = 2;
                }
                if (GameCanvas.isKeyHeld(keyBindings[16])) {
                    choice = 3;
                }
                // Pending bit 4 means a press has already been resolved, so further choices are
                // ignored until it is cleared.
                if (choice != -1 && (pendingActions & 4) != 4) {
                    // Snaps the player to the chosen cell's packed x (bits 4–13) and y (bits
                    // 14–23).
                    playerX = (int) (cells[choice] >> 4 & 0x3ffL);
                    playerY = (int) (cells[choice] >> 14 & 0x3ffL);
                    lastPlayerX = playerX;
                    lastPlayerY = playerY;
                    targetSlot = choice;
                    pendingActions |= 1;
                }
                break;
            }
            case 6:
                // Grid moves happen once per key press in steps of baseX+42 or baseY+42. With
                // baseX 0 the columns sit at 21, 63, 105 and 147, four positions in all.
                if (GameCanvas.isKeyPressed(keyBindings[11])) {
                    playerY -= baseY + 42;
                }
                if (GameCanvas.isKeyPressed(keyBindings[12])) {
                    playerY += baseY + 42;
                }
                if (GameCanvas.isKeyPressed(keyBindings[9])) {
                    playerX -= baseX + 42;
                }
                if (GameCanvas.isKeyPressed(keyBindings[10])) {
                    playerX += baseX + 42;
                }
                // The upper bound equals the first column plus three steps: 21+baseX+3*(baseX+42)
                // = 21+4*baseX+126.
                if (playerX < baseX + 21) {
                    playerX = baseX + 21;
                } else if (playerX > 21 + 4 * baseX + 126) {
                    playerX = 21 + 4 * baseX + 126;
                }
                if (playerY < baseY + 21) {
                    playerY = baseY + 21;
                } else if (playerY > 21 + 4 * baseY + 126) {
                    playerY = 21 + 4 * baseY + 126;
                }
                if (GameCanvas.isKeyPressed(keyBindings[17])) {
                    lastPlayerX = playerX;
                    lastPlayerY = playerY;
                    pendingActions |= 1;
                    setOrigin(3, 0);
                }
                break;
            default:
                break;
            }
        }
        updateControls();
        // countdown ticks every second blink
        if ((drawFlags & FLAG_RENDERING) == FLAG_RENDERING && Math.abs(GameCanvas.frameTimer - lastFlipTime) > 500L) {
            lastFlipTime = GameCanvas.frameTimer;
            blinkState = !blinkState;
            if (blinkState) {
                if (countA > 0) {
                    countA--;
                } else {
                    eventCode = EVENT_CODE_EXIT;
                    drawFlags &= ~FLAG_RENDERING;
                }
            }
        }
        // Bit 8 is the alarm set by a type 2 hit. For 1000 ms it advances `frameIndex` through 0,
        // 1, 2 every 6 calls, and then clears itself and bit 0x10 of `cursorDelay`.
        if ((drawFlags & 8) == 8) {
            if (Math.abs(GameCanvas.tickTime - alarmStart) < 1000L) {
                blinkCount++;
                if (blinkCount % 6 == 0) {
                    frameIndex = (frameIndex + 1) % 3;
                }
            } else {
                cursorDelay &= ~0x10;
                drawFlags &= ~8;
            }
        }
        // replays the pattern cell by cell
        if ((drawFlags & 0x10) == 16) {
            if (selectedCell < pickTotal) {
                drawFlags |= 0x20;
                // Reads the cell for replay step `selectedCell` from the 2-bit `pattern` entries.
                int slot = (int) (pattern >> 2 * selectedCell & 3L);
                int phase = (int) (cells[slot] >> 30 & 0xfL);
                // The phase lives in bits 30–33. This block moves 0 to 5 and 6 to 7, and moves 8
                // back to 0, which also advances to the next step; other values are left as they
                // are.
                switch (phase) {
                case 0:
                    phase = 5;
                    break;
                case 6:
                    phase = 7;
                    break;
                case 8:
                    phase = 0;
                    selectedCell++;
                    break;
                default:
                    break;
                }
                // 0x3c0000000 covers bits 30–33, so only the phase field is replaced.
                cells[slot] &= ~0x3c0000000L;
                cells[slot] |= (long) phase << 30;
            } else {
                // When replay ends, input is enabled again (control bit 1, STARTED and RENDERING)
                // and the step index is rewound for the next replay.
                drawFlags &= ~0x20;
                drawFlags &= ~0x10;
                controlFlags |= 1;
                drawFlags |= 5;
                selectedCell = 0;
            }
        }
    }

    /**
     * Resolves a confirmed press once its short delay has run out, by updating scores, objects and
     * queued `bufferA` animations for the current mode. It then handles any follow-up request bits
     * in `pendingActions`, each of which is cleared once it has been handled.
     */
    public void updateStage() {
        if ((pendingActions & 1) == 1) {
            (subTick)++;
            if (subTick >= sleepLength) {
                subTick = 0;
                blinkFrame++;
            }
            if (blinkFrame >= pauseLength) {
                blinkFrame = 0;
                subTick = 0;
                pendingActions &= ~1;

                // Resolves only during play (eventCode bit 2) and only when no earlier press is
                // already resolved (pending bit 4).
                if ((pendingActions & 4) != 4 && (eventCode & 2) == 2) {
                    switch (gameMode) {
                    case 1: {
                        for (int index = 0; index < 20; index++) {
                            if (sparkSlots[index] != 0) {
                                int charges = sparkSlots[index] & 0xf;
                                int posX = (sparkSlots[index] >> 4) & 0x3ff;
                                int posY = (sparkSlots[index] >> 14) & 0x3ff;
                                // The hit box reaches 13 px either side in x and 14 px in y
                                // around the stored press point.
                                if (lastPlayerX >= posX - 13 && lastPlayerX < posX + 13 && lastPlayerY >= posY - 14
                                        && lastPlayerY < posY + 14) {
                                    if (charges > 0) {
                                        charges--;
                                        adjustStat(8, 1);
                                    }
                                    // An emptied spark is repacked with zero position and zero
                                    // charges, so the whole entry becomes 0 and the slot counts as
                                    // free.
                                    if (charges == 0) {
                                        posX = 0;
                                        posY = 0;
                                    }
                                    sparkSlots[index] = (posX << 4) | (posY << 14) | charges;
                                }
                            }
                        }
                        pendingActions |= 0x8;
                        break;
                    }
                    case 3: {
                        // Splits the screen into 80 px cells folded into a 3×3 grid and makes a
                        // one-bit mask; for example, a press at (170, 90) gives column 2 and row
                        // 1, so bit 5, mask 32.
                        int zone = 1 << ((lastPlayerX / 80) % 3 + 3 * ((lastPlayerY / 80) % 3));

                        // how many moves ago this zone was last visited
                        int posX = -1;
                        int count = 0;
                        // Every match overwrites `posX`, so it ends as the oldest matching entry,
                        // or -1 if the zone is not in the last seven.
                        while (count < 7) {
                            if (zone == (int) (visitedCells >> (count * 9) & 0x1ff))
                                posX = count;
                            count++;
                        }
                        // Pushes the new zone into the low 9 bits; the oldest entry moves past the
                        // seven that are read.
                        visitedCells = visitedCells << 9;
                        visitedCells &= ~0x1ffL;
                        visitedCells |= zone;
                        // A zone not visited in the last seven presses gives stat 5 +25 and HP
                        // +60; a repeat among the four newest entries gives only HP +50.
                        if (posX == -1) {
                            adjustStat(5, 25);
                            adjustStat(STAT_HP, 60);
                        } else if (posX >= 0 && posX <= 3) {
                            adjustStat(STAT_HP, 50);
                        } else {
                            adjustStat(STAT_HP, 60);
                        }
                        pendingActions |= 0x2;
                        int charges = 0;
                        // Spawns two pairs of particles at random x in 0–239 near y 230.
                        while (charges < 2) {
                            spawnParticle((random.nextInt() & 0xff) % 240, 230, 1);
                            spawnParticle((random.nextInt() & 0xff) % 240, 233, 0);
                            charges++;
                        }
                        GameScreen.needsRedraw = true;

                        break;
                    }
                    case 4:
                        pendingActions |= 0x10;
                        break;
                    case 5:
                        pendingActions |= 0x400;
                        break;
                    case 6: {
                        pendingActions |= 0x200;

                        // Finds a cell among the first 16 whose state is 1 within 21 px of the
                        // press; when several match, the highest index wins.
                        int count = -1;
                        int zone = 0;
                        while (zone < 16) {
                            int posX = (int) (cells[zone] >> 4 & 0x3ff);
                            int posY = (int) (cells[zone] >> 14 & 0x3ff);
                            if ((int) (cells[zone] >> 38 & 3) == 1) {
                                if (Math.abs(lastPlayerX - posX) < 21 && Math.abs(lastPlayerY - posY) < 21)
                                    count = zone;
                            }
                            zone++;
                        }
                        if (count != -1) {
                            if (killCount < killGoal) {
                                killCount++;
                            }
                            // Moves the state field from 1 to 2 by clearing bit 38 and setting bit
                            // 39, so the same cell cannot be hit twice.
                            cells[count] &= ~0x4000000000L;
                            cells[count] |= 0x8000000000L;
                        }
                        bufferA.queueCommand(3, 6, 0, 0);
                        // The argument is 500 once the goal is reached and 100 before that.
                        bufferA.queueCommand(1, killCount < killGoal ? 100 : 500, 0, 1);
                        break;
                    }
                    default:
                        break;
                    }
                    // Marks the press as resolved. In this class only the bit 8 handler below and
                    // the round start clear it.
                    pendingActions |= 0x4;
                }
            }
        }
        // Chain 0x100 → 0x40 → 0x80: once the one kind-A object is far enough down relative to
        // `bufferA.minY`, the buffer is reset and then keeps hopping toward that object whenever
        // it is idle.
        if ((pendingActions & 0x100) == 256 && counters[0] == 1
                && (int) ((cells[0] >> 14) & 0x3ff) - maxHits > (bufferA.minY >> 1)) {
            pendingActions &= ~0x100;
            pendingActions |= 0x40;
        }
        if ((pendingActions & 0x40) == 64) {
            bufferA.reset();
            bufferA.queueCommand(4, 120, 120, animFrame);
            bufferA.queueCommand(2, 2, 2, 2);
            pendingActions &= ~0x40;
            pendingActions |= 0x80;
        }
        if ((pendingActions & 0x80) == 128 && !bufferA.isBusy()) {
            bufferA.queueHop((int) ((cells[0] >> 4) & 0x3ff), (int) ((cells[0] >> 14) & 0x3ff), false, false);
        }
        // Mode 3 follow-up. The press counts as on target when it lies strictly within 33 px of
        // (146, 204), and the queued sequence depends on that, `bufferA.active` and `levelStage`.
        if ((pendingActions & 0x2) == 0x2) {
            int flag = 33;
            int keyDown = 0;
            if (Math.abs(lastPlayerX - 146) < flag && Math.abs(lastPlayerY - 204) < flag)
                keyDown = 1;
            bufferA.reset();
            if (keyDown == 0 && !bufferA.active && levelStage == 1) {
                bufferA.queueCommand(2, 1, 200, 1);
                bufferA.queueCommand(3, 4, 0, 0);
                bufferA.queueCommand(3, 1, 0, 0);
            } else {
                bufferA.queueCommand(2, 3, 2, 2);
                if (bufferA.type == 2)
                    bufferA.queueCommand(2, 3, 0, 2);
            }
            bufferA.queueCommand(4, lastPlayerX, lastPlayerY, animFrame);
            if (keyDown != 0 && bufferA.active && levelStage == 2) {
                bufferA.queueCommand(2, 0, 0, 1);
                bufferA.queueCommand(3, 5, 0, 0);
                bufferA.queueCommand(3, 0, 0, 0);
            } else {
                bufferA.queueCommand(1, 1, 2, 0);
            }
            bufferA.queueCommand(3, 6, 0, 0);
            pendingActions &= ~0x2;
        }
        // Mode 1 follow-up. Clearing 0xc also drops bit 4, which lets the next press resolve.
        if ((pendingActions & 0x8) == 0x8) {
            spawnParticle(lastPlayerX, lastPlayerY, 1);
            spawnParticle(lastPlayerX, lastPlayerY - 2, 0);
            pendingActions &= ~0xc;
        }
        if ((pendingActions & 0x10) == 0x10) {
            bufferA.queueHop(lastPlayerX, lastPlayerY, gameMode == 3, true);
            bufferA.queueCommand(3, 6, 0, 0);
            pendingActions &= ~0x10;
        }
        // Mode 5 check: a press matching the expected pattern step advances `pickIndex`, while a
        // wrong one shows icon 13 and takes 5 from the `countA` countdown.
        if ((pendingActions & 0x400) == 1024) {
            int patternCell = (int) ((pattern >> 2 * pickIndex) & 0x03);
            if (patternCell == targetSlot) {
                bonusIcon = 12;
                pickIndex++;
            } else {
                bonusIcon = 13;
                countA -= 5;
            }
            bufferA.queueCommand(3, 8, targetSlot, 0);
            bufferA.queueCommand(4, lastPlayerX, lastPlayerY, 5);
            bufferA.queueCommand(3, 9, targetSlot, 0);
            bufferA.queueCommand(4, 120, 120, 5);
            bufferA.queueCommand(2, patternCell == targetSlot ? 2 : 14, 500, 1);
            bufferA.queueCommand(2, 1, 0, 1);
            bufferA.queueCommand(3, 6, 0, 0);
            pendingActions &= ~0x400;
        }
    }

    /**
     * Drives the round state machine kept in `eventCode`. Bit 1 runs the intro: it sets up the
     * round, slides the HUD to the centre, holds for a second, slides it off and then enters play
     * (bit 2). Bit 2 calls the per-mode update, and bit 4 runs the outro the same way and then
     * starts the next round or ends the game.
     */
    public void updatePhase() {
        if ((eventCode & 1) == 1) {
            // Round setup, which runs once because TIME_OUT is swapped for PREPARING. It happens
            // in the same call as the first slide step below.
            if ((eventCode & EVENT_CODE_TIME_OUT) == EVENT_CODE_TIME_OUT) {
                bufferA.setEnabled(false);
                bufferA.reset();
                if (ammo == ammoLeft)
                    bufferA.queueCommand(4, 120, 120, animFrame);
                bufferA.queueCommand(2, 1, 1, 2);
                pickIndex = pickTotal = 0;
                hudMode = 1;
                hudX = 0;
                controlFlags |= 4;
                eventCode &= ~EVENT_CODE_TIME_OUT;
                eventCode |= EVENT_CODE_PREPARING;
                pendingActions = 0;
                blinkFrame = 0;
                sleepLength = pauseLength = 3;
                subTick = 0;
                blinkState = true;
                startRound();
                // Mode 6 starts on the third grid column and row (index 2): 21+(baseX+42)*2 =
                // 21+3*baseX+84.
                if (gameMode == 6) {
                    playerX = 21 + baseX * 3 + 28 * 3;
                    playerY = 21 + baseY * 3 + 28 * 3;
                } else {
                    playerX = 120;
                    playerY = spaceY;
                    lastY = 116;
                }
            }
            if ((eventCode & EVENT_CODE_PREPARING) == EVENT_CODE_PREPARING) {
                // Slides `hudX` by at most 40 per call; with `screenWidth` 240 it goes 0, 40, 80,
                // 120, and the next call starts the one-second hold.
                if (hudX < screenWidth >> 1) {
                    hudX += Math.min((screenWidth >> 1) - hudX, 40);
                } else {
                    hudX = screenWidth >> 1;
                    phaseStartTime = GameCanvas.tickTime;
                    eventCode &= ~EVENT_CODE_PREPARING;
                    eventCode |= EVENT_CODE_PREPARED;
                }
            }
            if ((eventCode & EVENT_CODE_PREPARED) == EVENT_CODE_PREPARED) {
                if (Math.abs(GameCanvas.tickTime - phaseStartTime) > 1000) {
                    eventCode &= ~EVENT_CODE_PREPARED;
                    eventCode |= EVENT_CODE_CONFIRMED;
                }
            }
            // The HUD slides off to `screenWidth`; play only starts once `bufferA` has finished
            // its queued commands, so this step may repeat for several calls.
            if ((eventCode & EVENT_CODE_CONFIRMED) == EVENT_CODE_CONFIRMED) {
                if (hudX < screenWidth) {
                    hudX += Math.min(screenWidth - hudX, 40);
                } else {
                    controlFlags &= ~4;
                    if (!bufferA.isBusy()) {
                        // Clearing 0x21 drops CONFIRMED and the intro bit and leaves the game in
                        // play.
                        eventCode &= ~0x21;
                        eventCode |= 2;
                        // Mode 5 starts with input off and the pattern replay (draw bit 0x10)
                        // running, and `updatePlayer` turns input on when the replay finishes.
                        switch (gameMode) {
                        case 5:
                            controlFlags &= ~CONTROL_FLAG_ALIVE;
                            drawFlags &= ~(FLAG_STARTED + FLAG_RENDERING);
                            drawFlags |= 0x10;
                            break;
                        default:
                            controlFlags |= CONTROL_FLAG_ALIVE;
                            drawFlags |= (FLAG_STARTED + FLAG_RENDERING);
                            break;
                        }
                    }
                }
            }
        }
        if ((eventCode & 2) == 2) {
            switch (gameMode) {
            case 2:
            case 4:
                updateEntities2();
                break;
            case 5:
                updateBoss();
                break;
            case 6:
                updateRunner();
                break;
            default:
                break;
            }
        }
        if ((eventCode & 4) == 4) {
            if ((eventCode & EVENT_CODE_TIME_OUT) == EVENT_CODE_TIME_OUT) {
                boolean passed = false;
                // Modes 4 and 6 pass when every required pick is done, and mode 5 needs an exact
                // match with a time bonus of twice `ammo`, capped at `countAMax`; any other mode
                // counts as not passed.
                switch (gameMode) {
                case 4:
                case 6:
                    passed = pickIndex >= pickTotal;
                    break;
                case 5:
                    passed = pickIndex == pickTotal;
                    if (pickIndex == pickTotal) {
                        countA = Math.min(countA + ammo * 2, countAMax);
                    }
                    break;
                default:
                    break;
                }
                hudMode = passed ? 2 : 3;
                setOrigin(hudMode == 2 ? 4 : 10, 0);
                bufferA.setEnabled(false);
                bufferA.reset();
                if (gameMode == 4)
                    bufferA.queueCommand(4, 120, 120, animFrame);
                bufferA.queueCommand(2, hudMode == 2 ? 2 : 14, 1, 2);
                hudX = 0;
                controlFlags &= ~CONTROL_FLAG_ALIVE;
                controlFlags |= 4;
                eventCode &= ~EVENT_CODE_TIME_OUT;
                eventCode |= EVENT_CODE_PREPARING;
                drawFlags &= ~FLAG_STARTED;
            }
            if ((eventCode & EVENT_CODE_PREPARING) == EVENT_CODE_PREPARING) {
                if (hudX < screenWidth >> 1) {
                    hudX += Math.min((screenWidth >> 1) - hudX, 40);
                } else {
                    hudX = screenWidth >> 1;
                    phaseStartTime = GameCanvas.tickTime;
                    eventCode &= ~EVENT_CODE_PREPARING;
                    eventCode |= EVENT_CODE_PREPARED;
                }
            }
            if ((eventCode & EVENT_CODE_PREPARED) == EVENT_CODE_PREPARED) {
                if (Math.abs(GameCanvas.tickTime - phaseStartTime) > 1000) {
                    eventCode &= ~EVENT_CODE_PREPARED;
                    eventCode |= EVENT_CODE_CONFIRMED;
                }
            }
            if ((eventCode & EVENT_CODE_CONFIRMED) == EVENT_CODE_CONFIRMED) {
                if (hudX < screenWidth) {
                    hudX += Math.min(screenWidth - hudX, 40);
                } else {
                    controlFlags &= ~4;
                    if (!bufferA.isBusy()) {
                        // A passed round resets draw flags, and in mode 4 it also enables spawning
                        // with 0x40. It sets eventCode to 65 (TIME_OUT | 1), so the next call sets
                        // up a new round, and it raises `ammo`, which makes falling objects
                        // faster.
                        if (hudMode == 2) {
                            drawFlags = FLAG_ALIVE;
                            if (gameMode == 4)
                                drawFlags |= 0x40;
                            eventCode = 65;
                            ammo++;
                            adjustStat(STAT_HP, 60);
                            adjustStat(5, 50);
                        } else {
                            endRound();
                        }
                        // Runs for both outcomes, so a passed round adds 120 HP in total.
                        adjustStat(STAT_HP, 60);
                    }
                }
            }
        }
    }

    /**
     * Runs one frame in a fixed order: input, then press resolution, then phase and mode updates,
     * then the vibration timer.
     */
    public void update2() {
        updatePlayer();
        updateStage();
        updatePhase();
        if (hitPending) {
            if (Math.abs(GameCanvas.tickTime - hitStart) < 1000) {
                vibrate();
            } else {
                hitPending = false;
                stopVibrate();
            }
        }
    }

    /**
     * Spawns falling objects into free `cells` slots at a fixed interval, then checks each live
     * object against `bufferA` and applies hit effects. Free slots are marked by 0, and removal
     * writes 0 back.
     */
    public void updateEntities2() {
        // Mode 4 ends its round as soon as the required picks are done.
        if (gameMode == 4 && pickIndex >= pickTotal) {
            eventCode = EVENT_CODE_EXIT;
            drawFlags &= ~FLAG_RENDERING;
        }
        if ((drawFlags & 0x40) == 64 && Math.abs(GameCanvas.frameTimer - lastShotTime) > dropInterval) {
            lastShotTime = GameCanvas.frameTimer;
            // Picks kind 0, 1 or 2 at random; a kind already at its cap skips this spawn instead
            // of trying another kind.
            int kind = (random.nextInt() & 0xff) % 3;
            if (counters[kind] < counterFlags[kind]) {
                int slot = -1;
                int index = 0;
                while (index < 20) {
                    // Takes the first free slot; when all 20 are in use nothing is spawned and no
                    // counter changes.
                    if (cells[index] == 0) {
                        slot = index;
                        break;
                    }
                    index++;
                }
                if (slot != -1) {
                    counters[kind]++;
                    int type = 0;
                    int dir = 0;
                    int flag = 0;
                    int y = 0;
                    int animStep = 0;
                    int timer = 0;
                    int special = 0;
                    int pickupFlag = 0;
                    switch (kind) {
                    case COUNTER_TYPE_A:
                        type = TYPE_BOSS;
                        // x is drawn from [minX, maxX) by a modulo of a 0–255 value, so maxX must
                        // exceed minX or the modulo throws ArithmeticException.
                        dir = bufferA.minX + (random.nextInt() & 0xff) % (bufferA.maxX - bufferA.minX);
                        flag = 0;
                        y = gameMode == 4 ? (random.nextInt() & 0xff) % 3 : frameIndex;
                        // The step falls as `ammo` rises: ammo 1 gives 3, ammo 4 gives 2, and ammo
                        // 7 or more gives 1. Mode 2 uses a fixed 6.
                        animStep = gameMode == 2 ? 6 : Math.max(1, (10 - ammo) / 3);
                        pickupFlag = 1;
                        break;
                    case COUNTER_TYPE_B:
                        type = TYPE_ITEM_A;
                        dir = bufferA.minX + (random.nextInt() & 0xff) % (bufferA.maxX - bufferA.minX);
                        flag = 0;
                        y = 0;
                        animStep = Math.max(1, (10 - ammo) / 3);
                        pickupFlag = 1;
                        break;
                    case COUNTER_TYPE_C:
                        type = TYPE_ITEM_B;
                        dir = bufferA.minX + (random.nextInt() & 0xff) % (bufferA.maxX - bufferA.minX);
                        // Type 3 starts at y 240 and the other types at 0.
                        flag = 240;
                        y = 0;
                        animStep = Math.max(1, (10 - ammo) / 3);
                        pickupFlag = 1;
                        break;
                    default:
                        break;
                    }
                    // cell layout: type(4) x(10) y(10) variant(2) step(4) timer(4) special(4) flag(2)
                    cells[slot] = type;
                    cells[slot] |= (long) dir << 4;
                    cells[slot] |= (long) flag << 14;
                    cells[slot] |= (long) y << 24;
                    cells[slot] |= (long) animStep << 26;
                    cells[slot] |= (long) timer << 30;
                    cells[slot] |= (long) special << 34;
                    cells[slot] |= (long) pickupFlag << 38;
                }
            }
        }
        // Bit 0x20, set by a type 2 or 3 hit, freezes all objects until it is cleared.
        if ((pendingActions & 0x20) == 32)
            return;
        int x = 0;
        while (x < 20) {
            int type = (int) (cells[x] & 0xf);
            int dir = (int) ((cells[x] >> 4) & 0x3ff);
            int flag = (int) ((cells[x] >> 14) & 0x3ff);
            int y = (int) ((cells[x] >> 24) & 0x03);
            int animStep = (int) ((cells[x] >> 26) & 0xf);
            int timer = (int) ((cells[x] >> 30) & 0xf);
            int special = (int) ((cells[x] >> 34) & 0xf);
            int pickupFlag = (int) ((cells[x] >> 38) & 0x03);
            int state = 0;
            int remove = 0;
            switch (type) {
            case 1:
                // A kind-A hit is accepted only while its timer is 0; it then sets the timer to 3,
                // which blocks repeat hits.
                if (bufferA.isHit(dir, flag, 13) && timer == 0) {
                    special = 0;
                    animStep = 10;
                    timer = 3;
                    if (gameMode == 2) {
                        drawFlags &= ~0x40;
                        bufferA.reset();
                        bufferA.queueCommand(1, 400, 1, 0);
                        if (roundIndex == frameIndex) {
                            bufferA.queueCommand(2, 2, 800, 1);
                        } else {
                            bufferA.queueCommand(1, 600, 1, 0);
                        }
                        bufferA.queueCommand(3, 10, 0, 0);
                        // Mode 2 scores on the gap since the last hit: a gap of 10 or more gives
                        // mastery 40, 7–9 gives 60 or 50, and under 7 gives 50 or 45. The higher
                        // value applies when `roundIndex` equals `frameIndex`, and every case
                        // gives HP 60.
                        int count = Math.abs(currentTarget - dailyCount);
                        if (count >= 10) {
                            adjustStat(STAT_HP, 60);
                            adjustStat(STAT_MASTERY, 40);
                        } else if (count >= 7 && count <= 9) {
                            if (roundIndex == frameIndex) {
                                adjustStat(STAT_HP, 60);
                                adjustStat(STAT_MASTERY, 60);
                            } else {
                                adjustStat(STAT_HP, 60);
                                adjustStat(STAT_MASTERY, 50);
                            }
                        } else {
                            if (roundIndex == frameIndex) {
                                adjustStat(STAT_HP, 60);
                                adjustStat(STAT_MASTERY, 50);
                            } else {
                                adjustStat(STAT_HP, 60);
                                adjustStat(STAT_MASTERY, 45);
                            }
                        }
                        dailyCount = currentTarget;
                    }
                    setOrigin(2, 0);
                }
                // A timer of 4 retires the object: it counts as a pick, frees its kind-A counter
                // and clears the slot.
                if (timer == 4) {
                    pickIndex++;
                    counters[0]--;
                    remove = 1;
                    state = 1;
                }
                break;
            case 2:
                // A type 2 hit starts the one-second alarm run by `updatePlayer` and freezes
                // objects; the object stays in its slot and its counter is not lowered.
                if (bufferA.isHit(dir, flag, 16)) {
                    bufferA.reset();
                    bufferA.queueCommand(2, 3, 1, 2);
                    bufferA.queueCommand(2, 1, 0, 1);
                    bufferA.queueCommand(3, 6, 0, 0);
                    bufferA.queueCommand(3, 7, 0, 0);
                    blinkCount = 0;
                    alarmStart = GameCanvas.tickTime;
                    cursorDelay |= 0x10;
                    drawFlags |= 0x8;
                    pendingActions &= ~0x10;
                    pendingActions |= 0x20;
                    special = 0;
                    animStep = 0;
                    timer = 0x2;
                    state = 1;
                    setOrigin(11, 0);
                }
                break;
            case 3:
                if (bufferA.isHit(dir, flag, 12)) {
                    // A type 3 hit sends `bufferA` to a random x in 0–239 at its current y.
                    int dropX = (random.nextInt() & 0xff) % 240;
                    bufferA.reset();
                    bufferA.queueCommand(4, dropX, bufferA.posY, 5);
                    bufferA.queueCommand(3, 6, 0, 0);
                    bufferA.queueCommand(3, 7, 0, 0);
                    pendingActions &= ~0x10;
                    pendingActions |= 0x20;
                    special = 0;
                    animStep = 0;
                    timer = 0x2;
                    state = 1;
                    setOrigin(0, 0);
                }
                break;
            default:
                break;
            }
            // Any hit bursts particles at the object's position.
            if (state != 0)
                spawnParticle(dir, flag, 0);
            // Repacks the fields that may have changed; x and y are written back unchanged here.
            cells[x] = remove != 0 ? 0L
                            : (type | ((long) dir << 4) | ((long) flag << 14)
                            | ((long) y << 24) | ((long) animStep << 26) | ((long) timer << 30)
                            | ((long) special << 34) | ((long) pickupFlag << 38));
            x++;
        }
    }

}
