/*
 * Holds the whole game's shared state in static fields, saves and restores player progress through
 * the 82-byte playerData record, sets up the tanks and the level, builds the end-of-game text and
 * draws the play field and the end scene. Progress moves in two steps. initLevel reads the record
 * and then calls loadPlayerData, which unpacks it into the static fields. savePlayerData packs
 * those fields back into the same array using the same byte map. Drawing reads the same statics
 * that the setup methods fill, so initTanks and initLevel must run before drawGame shows a level.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
    /**
     * The three tanks are static, so every GameScreen instance and every static helper here reads
     * and moves the same Actor objects.
     */
    public static Actor player = new Actor();
    public static Actor firstEnemy = new Actor();
    public static Actor secondEnemy = new Actor();
    public static Random random = new Random();
    /**
     * Each non-zero entry packs a frame in bits 0..3, x in bits 4..13 and y in bits 14..23. A zero
     * entry is an empty slot that drawGame skips.
     */
    public static int[] pickups = new int[20];
    /**
     * Mirrors bytes 57..80 of playerData. loadPlayerData copies into it and savePlayerData copies
     * back.
     */
    public static byte[] unlockFlags = new byte[24];
    /**
     * Packs x in bits 0..9, y in bits 10..19, a phase in bits 20..21 and a type from bit 38. A
     * value of 0 marks a free slot for addMarker and is skipped when drawing.
     */
    public static long[] markers = new long[20];
    public static int roundCount;
    public static long levelStartTime;
    public static int propFrame;
    public static long lastMoveTime;
    public static int spawnCount;
    public static long lastSpawnTime;
    public static int itemX;
    public static int itemY;
    public static int itemType;
    public static int itemFrame;
    public static int itemTimer;
    public static int itemTicks;
    public static int itemMinX;
    public static int itemMinY;
    public static int itemMaxX;
    public static int itemMaxY;
    public static long lastItemTime;
    public static int shotCount;
    public static int hitCount;
    public static int missCount;
    public static int hudIndicator;
    public static boolean won;
    public static int lastCommand;
    public static int lastTarget;
    public static long commandTime;
    public static int pendingCommand;
    public static long targetTime;
    public static int pendingTarget;
    public static int baseState;
    public static int hour;
    public static int minute;
    public static int unlockedLevel;
    public static int currentLevel;
    public static int totalScore;
    public static int tankLevel;
    public static int tankWins;
    public static int tankLosses;
    public static int tankUpgrades;
    public static int tankWeapon;
    public static int tankHealth;
    public static int tankBonus;
    public static int reward;
    public static int attackPoints;
    public static int defensePoints;
    public static int speedPoints;
    public static int playerLives;
    public static int firstEnemyLives;
    public static int secondEnemyLives;
    public static int cameraX;
    public static int cameraY;
    public static int fieldWidth;
    public static int fieldHeight;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int propX;
    public static int propY;
    public static int playerTankType;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuCount;
    public static int[] levelData = new int[18];
    public static Image[] images = new Image[22];
    public static TextRenderer[] fonts = new TextRenderer[2];
    public static int[] levelMetrics = new int[24];
    public static byte[] spriteFrames;
    public static byte[] tankFrames;
    public static byte[] bulletFrames;
    public static byte[] explosionFrames;
    public static byte[] smokeFrames;
    public static byte[] firstEnemyFrames;
    public static byte[] secondEnemyFrames;
    public static byte[] waterFrames;
    public static byte[] lavaFrames;
    public static byte[] debrisFrames;
    public static byte[] itemFrames;
    public static byte[] baseFrames;
    public static byte[] menuFrames;
    public static byte[] propFrames;
    public static byte[] endSceneFrames;
    public static boolean frameDrawn;
    /**
     * Byte 0 is set to 1 once saved and byte 5 picks the tank slot. Bytes 6..11 hold the shared
     * header, three 15-byte tank slots sit at 12, 27 and 42, and bytes 57..80 hold the unlock
     * flags.
     */
    public static byte[] playerData = new byte[82];
    public static long pauseTime;
    public static long resumeTime;
    public static long lastFrameTime;
    public static int frameCounter;
    public static int loadStep;
    public static byte[] palette = new byte[768];
    public static byte[] levelMap;
    public static byte[] collisionMap;
    public static int paletteIndex;
    public static byte[] soundData;
    private static final byte[] fadeCurve = {100, 100, 100, 100, 75, 75, 50, 50, 25, 25, 0, 0, 0, 0, 0, 0, 25, 25, 50, 50, 75,
            75, 100, 100};
    private static final int[] arcTable = {6553650, 6488122, 6291523, 6094923, 5767250, 5374040, 4915293, 4391008, 3801187,
            3276900};
    public static final int[] teamColors = {16747520, 43264, 16712704, 820401};
    public static final int[] paletteOffsets = {0, 14, 16, 18};
    public static final String[] paletteFiles = {"common.pal", "endscene_lose_bg.pal", "endscene_win_bg.pal",
            "tank_shipwreck.pal", "tank_volcano.pal"};
    public static int shakeAmount;
    public static long shakeTime;
    public static int eventFlags;
    public static int bonusFlags;
    public static int powerFlags;
    public static int primaryFlags;
    public static int secondaryFlags;
    public static int weaponFlags;
    public static int shieldFlags;
    public static int statusFlags;
    public static boolean paused;
    public static long pauseStart;
    /**
     * Bits 30..33 of an entry are rewritten by applyEffect for effects 8 and 9. Other bits are
     * left as they were.
     */
    public static long[] objects = new long[20];
    public static int[] enemyScores = new int[3];
    public static int[] enemyStates = new int[3];
    public static int aimAngle;
    public static int aimPower;
    public static int shotX;
    public static int shotY;
    public static int shotSpeedX;
    public static int shotSpeedY;
    public static int shotTimer;
    public static int windStrength;
    public static int windDirection;
    public static int gravity;
    public static int impactX;
    public static int impactY;
    public static int impactRadius;
    public static int blastFrame;
    public static int blastTimer;
    public static int turnTimer;
    public static int turnOwner;
    public static int turnCount;
    public static int cursorX;
    public static int cursorY;
    public static int cursorSpeed;
    public static int scrollX;
    public static int scrollY;
    public static int targetCameraX;
    public static int targetCameraY;
    public static boolean clockVisible;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int hintIndex;
    public static int hintTimer;
    public static int messageIndex;
    public static int messageTimer;
    public static int dialogState;
    public static long dialogTime;
    public static int flashCount;
    public static long flashTime;
    public static int blinkCount;
    public static long blinkTime;
    public static int vibrateCount;
    public static int soundIndex;
    public static int[] keyStates = new int[4];
    public static int keyPressed;
    public static long keyTime;
    public static long touchTime;
    public static long idleTime;
    public static long gameTime;
    public static long displayFlags;
    public static int layerMask;
    public static boolean soundEnabled;
    public static int volume;
    public static int musicTrack;
    public static int soundTrack;
    public static int screenId;
    public static int screenParam;
    public static int nextScreen;
    public static int previousScreen;
    public static int transitionStep;
    public static int transitionTimer;
    public static int loadingProgress;
    public static int loadingTotal;
    public static int menuItem;
    public static int menuItemCount;
    private static byte[] nameBuffer = new byte[40];
    private static short recordVersion;
    private static short recordSize;
    private static boolean dataLoaded;
    private static boolean dataChanged;
    /**
     * A value of 12 makes drawGame overlay the aiming crosshair on the player.
     */
    public int gameState;
    public int subState;
    public long stateTime;
    public static int[] teamScores = new int[4];
    public static int[] teamKills = new int[4];
    public static int[] teamDeaths = new int[4];
    public static int[] teamShots = new int[4];
    public static int[] teamHits = new int[4];
    public static boolean soundPlaying;
    public static boolean musicPlaying;
    public static int effectX;
    public static int effectY;
    public static int effectFrame;
    public static int effectTimer;
    public static int bonusX;
    public static int bonusY;
    public static int bonusType;
    public static int bonusTimer;
    public static int bombX;
    public static int bombY;
    public static int bombFrame;
    public static int bombTimer;
    public static long[] eventQueue = new long[256];
    public static boolean eventQueueFull;

    // playerData[5] selects which of the three per-tank slots is read and written.
    public static void loadPlayerData() {
        // Header bytes are copied as signed bytes, so each field is restored only within
        // -128..127.
        baseState = playerData[6];
        hour = playerData[7];
        unlockedLevel = playerData[8];
        currentLevel = playerData[9];
        // The score is stored high byte first. For example, 300 is saved as bytes 1 and 44 and
        // read back as 1 << 8 | 44 = 300. The high byte is not masked, so its sign extends, and
        // values above 32767 come back negative.
        totalScore = playerData[10] << 8 | playerData[11] & 0xFF;
        // The slots are not in slot order in the array: slot 0 uses bytes 12..26, slot 2 uses
        // 27..41 and slot 1 uses 42..56. savePlayerData must keep this exact map or the slots
        // swap.
        switch (playerData[5]) {
            case 0: {
                tankLevel = playerData[12];
                tankWins = playerData[13];
                tankLosses = playerData[14];
                tankUpgrades = playerData[15];
                tankWeapon = playerData[16];
                tankHealth = playerData[17];
                tankBonus = playerData[18];
                // The four 16-bit stats use the same high-byte-first packing and signed range as
                // totalScore.
                reward = playerData[19] << 8 | playerData[20] & 0xFF;
                attackPoints = playerData[21] << 8 | playerData[22] & 0xFF;
                defensePoints = playerData[23] << 8 | playerData[24] & 0xFF;
                speedPoints = playerData[25] << 8 | playerData[26] & 0xFF;
                break;
            }
            case 1: {
                tankLevel = playerData[42];
                tankWins = playerData[43];
                tankLosses = playerData[44];
                tankUpgrades = playerData[45];
                tankWeapon = playerData[46];
                tankHealth = playerData[47];
                tankBonus = playerData[48];
                reward = playerData[49] << 8 | playerData[50] & 0xFF;
                attackPoints = playerData[51] << 8 | playerData[52] & 0xFF;
                defensePoints = playerData[53] << 8 | playerData[54] & 0xFF;
                speedPoints = playerData[55] << 8 | playerData[56] & 0xFF;
                break;
            }
            case 2: {
                tankLevel = playerData[27];
                tankWins = playerData[28];
                tankLosses = playerData[29];
                tankUpgrades = playerData[30];
                tankWeapon = playerData[31];
                tankHealth = playerData[32];
                tankBonus = playerData[33];
                reward = playerData[34] << 8 | playerData[35] & 0xFF;
                attackPoints = playerData[36] << 8 | playerData[37] & 0xFF;
                defensePoints = playerData[38] << 8 | playerData[39] & 0xFF;
                speedPoints = playerData[40] << 8 | playerData[41] & 0xFF;
                break;
            }
            // Any other slot value leaves the tank fields holding whatever they held before. The
            // header and unlock flags are still loaded.
            default:
                break;
        }
        // Bytes 57..80 fill all 24 unlock flags one for one.
        for (int i = 0; i < 24; ++i) {
            unlockFlags[i] = playerData[57 + i];
        }
    }

    public static void savePlayerData() {
        // Marks the record as written. initLevel treats a zero here as a record that was never
        // saved and rebuilds the defaults.
        playerData[0] = 1;
        // The casts keep only the low 8 bits. For example, an hour of 200 would be stored and read
        // back as -56.
        playerData[6] = (byte)baseState;
        playerData[7] = (byte)hour;
        playerData[8] = (byte)unlockedLevel;
        playerData[9] = (byte)currentLevel;
        // Splits the score into high and low bytes. For example, 300 becomes 300 >> 8 = 1 and 300
        // & 0xFF = 44.
        playerData[10] = (byte)(totalScore >> 8 & 0xFF);
        playerData[11] = (byte)(totalScore & 0xFF);
        // Uses the same non-sequential slot map as loadPlayerData, so a slot saved here is read
        // back from the same bytes.
        switch (playerData[5]) {
            case 0: {
                playerData[12] = (byte)tankLevel;
                playerData[13] = (byte)tankWins;
                playerData[14] = (byte)tankLosses;
                playerData[15] = (byte)tankUpgrades;
                playerData[16] = (byte)tankWeapon;
                playerData[17] = (byte)tankHealth;
                playerData[18] = (byte)tankBonus;
                playerData[19] = (byte)(reward >> 8 & 0xFF);
                playerData[20] = (byte)(reward & 0xFF);
                playerData[21] = (byte)(attackPoints >> 8 & 0xFF);
                playerData[22] = (byte)(attackPoints & 0xFF);
                playerData[23] = (byte)(defensePoints >> 8 & 0xFF);
                playerData[24] = (byte)(defensePoints & 0xFF);
                playerData[25] = (byte)(speedPoints >> 8 & 0xFF);
                playerData[26] = (byte)(speedPoints & 0xFF);
                break;
            }
            case 1: {
                playerData[42] = (byte)tankLevel;
                playerData[43] = (byte)tankWins;
                playerData[44] = (byte)tankLosses;
                playerData[45] = (byte)tankUpgrades;
                playerData[46] = (byte)tankWeapon;
                playerData[47] = (byte)tankHealth;
                playerData[48] = (byte)tankBonus;
                playerData[49] = (byte)(reward >> 8 & 0xFF);
                playerData[50] = (byte)(reward & 0xFF);
                playerData[51] = (byte)(attackPoints >> 8 & 0xFF);
                playerData[52] = (byte)(attackPoints & 0xFF);
                playerData[53] = (byte)(defensePoints >> 8 & 0xFF);
                playerData[54] = (byte)(defensePoints & 0xFF);
                playerData[55] = (byte)(speedPoints >> 8 & 0xFF);
                playerData[56] = (byte)(speedPoints & 0xFF);
                break;
            }
            case 2: {
                playerData[27] = (byte)tankLevel;
                playerData[28] = (byte)tankWins;
                playerData[29] = (byte)tankLosses;
                playerData[30] = (byte)tankUpgrades;
                playerData[31] = (byte)tankWeapon;
                playerData[32] = (byte)tankHealth;
                playerData[33] = (byte)tankBonus;
                playerData[34] = (byte)(reward >> 8 & 0xFF);
                playerData[35] = (byte)(reward & 0xFF);
                playerData[36] = (byte)(attackPoints >> 8 & 0xFF);
                playerData[37] = (byte)(attackPoints & 0xFF);
                playerData[38] = (byte)(defensePoints >> 8 & 0xFF);
                playerData[39] = (byte)(defensePoints & 0xFF);
                playerData[40] = (byte)(speedPoints >> 8 & 0xFF);
                playerData[41] = (byte)(speedPoints & 0xFF);
                break;
            }
            // With an unknown slot, only the header and unlock flags are written.
            default:
                break;
        }
        for (int i = 0; i < 24; ++i) {
            playerData[57 + i] = unlockFlags[i];
        }
    }

    public static void applyEffect(final int effect, final int parameter) {
        // The marker is queued once after the switch, so effects 1, 2 and 3 share one addMarker
        // call.
        boolean showMarker = false;
        switch (effect) {
            // Effects 0 and 1 both change baseState before calling updateBase. Only effect 1 also
            // adds a marker. initTanks later promotes state 1 to 2.
            case 0: {
                baseState = 1;
                updateBase();
                break;
            }
            case 1: {
                showMarker = true;
                baseState = 2;
                updateBase();
                break;
            }
            // Effects 2 and 3 only add the marker. Effects 4, 5 and values above 10 fall through
            // to default and change nothing.
            case 2:
            case 3: {
                showMarker = true;
                break;
            }
            case 6: {
                eventFlags &= ~4;
                break;
            }
            case 7: {
                eventFlags &= ~0x20;
                break;
            }
            case 8:
            case 9: {
                // Bit 2 is cleared in both flag words before one is set, so afterwards exactly one
                // of them holds it. The parameter indexes objects and must be 0..19.
                secondaryFlags &= ~2;
                primaryFlags &= ~2;
                // bits 30..33 of the object hold its owner state
                long cleared = objects[parameter] & ~0x3c0000000L;
                long updated;
                // The 4-bit field at bits 30..33 ends as 5 for effect 8 (bits 30 and 32) and 7 for
                // effect 9 (bits 30, 31 and 32). Every other bit of the entry is kept.
                if (effect == 8) {
                    primaryFlags |= 2;
                    updated = cleared | 0x140000000L;
                } else {
                    secondaryFlags |= 2;
                    updated = cleared | 0x1c0000000L;
                }
                objects[parameter] = updated;
                break;
            }
            case 10: {
                resetRound();
                break;
            }
            default:
                break;
        }
        // The marker goes to (146, 204), the same point where drawGame draws the base and where
        // initTanks sets the player's home.
        if (showMarker) {
            addMarker(146, 204, 1);
        }
    }

    // Stores x in bits 0..9, y in bits 10..19 and the type from bit 38 in the first free slot.
    public static void addMarker(final int x, final int y, final int type) {
        // Takes the first zero slot. If all 20 are used, the marker is silently dropped.
        for (int i = 0; i < 20; ++i) {
            if (markers[i] == 0L) {
                // x is not masked, so x and y must stay within 0..1023 or they spill into the next
                // field. A marker packing to 0 would look like a free slot and never be drawn.
                markers[i] = x | (long)y << 10 | (long)type << 38;
                break;
            }
        }
    }

    public void initTanks() {
        player.init(playerTankType, true);
        // Game mode 3 always starts the player at 100. Other modes use the health restored from
        // the saved tank slot.
        player.setHealth(GameCanvas.gameMode == 3 ? 100 : tankHealth);
        player.reset();
        player.setActive(true);
        player.setTarget(fieldWidth >> 1, fieldHeight >> 1);
        player.setHome(146, 204);
        // A base left in state 1 by applyEffect is advanced to 2 when the tanks are set up.
        if (baseState == 1) {
            baseState = 2;
        }
        // The two enemies take the two tank types the player did not pick. For example, player
        // type 1 gives enemies 0 and 2. An unknown player type leaves both enemies at type 0.
        int firstType = 0;
        int secondType = 0;
        switch (playerTankType) {
            case 0: {
                firstType = 1;
                secondType = 2;
                break;
            }
            case 1: {
                firstType = 0;
                secondType = 2;
                break;
            }
            case 2: {
                firstType = 0;
                secondType = 1;
                break;
            }
            default:
                break;
        }
        firstEnemy.init(firstType, false);
        secondEnemy.init(secondType, false);
        // The enemies aim at each other, using the positions they hold before reset is called on
        // them.
        firstEnemy.setTarget(secondEnemy.posX, secondEnemy.posY);
        secondEnemy.setTarget(firstEnemy.posX, firstEnemy.posY);
        firstEnemy.setActive(true);
        secondEnemy.setActive(true);
        firstEnemy.setHealth(100);
        secondEnemy.setHealth(100);
        firstEnemy.reset();
        secondEnemy.reset();
    }

    public void initLevel() {
        // -1 means "none". drawGame draws the command icon only when pendingCommand is not -1.
        pendingCommand = -1;
        pendingTarget = -1;
        lastCommand = -1;
        lastTarget = -1;
        // All three timers start from the same tick, so elapsed times in the level are measured
        // from one moment.
        levelStartTime = GameCanvas.tickTime;
        lastSpawnTime = GameCanvas.tickTime;
        lastMoveTime = GameCanvas.tickTime;
        playerLives = 1;
        firstEnemyLives = 1;
        secondEnemyLives = 1;
        // Seeding from the tick gives a different item position each level.
        random.setSeed(GameCanvas.tickTime);
        // Bounds run from 24 to 216. Only the low byte of each random int is used, taken modulo
        // 192, so the item lands in 24..215. For example, a low byte of 200 gives 200 % 192 = 8
        // and itemX = 32.
        itemMinX = 24;
        itemMinY = 24;
        itemMaxX = 240 - itemMinX;
        itemMaxY = 240 - itemMinY;
        itemX = itemMinX + (random.nextInt() & 0xFF) % (itemMaxX - itemMinX);
        itemY = itemMinY + (random.nextInt() & 0xFF) % (itemMaxY - itemMinY);
        itemFrame = 0;
        itemTimer = 0;
        // fieldWidth and fieldHeight must already be set, since the start positions are fractions
        // of them. The player starts at the centre and the enemies at one third and two thirds
        // across.
        player.setPosition(fieldWidth >> 1, fieldHeight >> 1);
        firstEnemy.setPosition(fieldWidth / 3, fieldHeight / 3);
        secondEnemy.setPosition(2 * fieldWidth / 3, fieldHeight / 3);
        // If byte 0 is still zero after loading, nothing was ever saved. Defaults are built and
        // progress is reset before reading.
        GameCanvas.loadRecord(playerData, playerData.length);
        if (playerData[0] == 0) {
            initDefaultData();
            resetProgress(true);
        }
        // Runs last so that either the stored or the freshly built record is unpacked into the
        // static fields.
        loadPlayerData();
    }

    public void showEndScreen() {
        // Screen 4 is chosen on a win and screen 10 on a loss. The text built below goes into the
        // shared textBuffer, which is cleared first.
        setScreen(won ? 4 : 10, 0);
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("<ac>");
        if (won) {
            GameCanvas.textBuffer.append(GameCanvas.gameTexts[78]).append("\n\n").append(GameCanvas.gameTexts[73]);
        } else {
            GameCanvas.textBuffer.append(GameCanvas.gameTexts[72]);
        }
        GameCanvas.textBuffer.append("\n\n");
        // Tank types 0..2 pick texts 10..12. Any other type adds nothing but the space that
        // follows.
        switch (player.tankType) {
            case 0: {
                GameCanvas.textBuffer.append(GameCanvas.gameTexts[10]);
                break;
            }
            case 1: {
                GameCanvas.textBuffer.append(GameCanvas.gameTexts[11]);
                break;
            }
            case 2: {
                GameCanvas.textBuffer.append(GameCanvas.gameTexts[12]);
                break;
            }
            default:
                break;
        }
        GameCanvas.textBuffer.append(" ");
        GameCanvas.textBuffer.append(won ? GameCanvas.gameTexts[75] : GameCanvas.gameTexts[74]);
        // Only a win reports the reward number with its label.
        if (won) {
            GameCanvas.textBuffer.append(reward);
            GameCanvas.textBuffer.append(" ");
            GameCanvas.textBuffer.append(GameCanvas.gameTexts[76]);
            GameCanvas.textBuffer.append("\n");
        }
        GameCanvas.textBuffer.append("\n");
        if (won) {
            GameCanvas.textBuffer.append(GameCanvas.gameTexts[77]);
        } else {
            switch (player.tankType) {
                case 0: {
                    GameCanvas.textBuffer.append(GameCanvas.gameTexts[10]);
                    break;
                }
                case 1: {
                    GameCanvas.textBuffer.append(GameCanvas.gameTexts[11]);
                    break;
                }
                case 2: {
                    GameCanvas.textBuffer.append(GameCanvas.gameTexts[12]);
                    break;
                }
                default:
                    break;
            }
            GameCanvas.textBuffer.append(" ");
            // On a tie the checks favour attack, then defense, then speed. For example, attack 5,
            // defense 5 and speed 3 picks texts 80 and 83. The same choice selects both phrases,
            // so they always match.
            int max = Math.max(attackPoints, Math.max(defensePoints, speedPoints));
            if (max == attackPoints) {
                GameCanvas.textBuffer.append(GameCanvas.gameTexts[80]);
            } else if (max == defensePoints) {
                GameCanvas.textBuffer.append(GameCanvas.gameTexts[81]);
            } else if (max == speedPoints) {
                GameCanvas.textBuffer.append(GameCanvas.gameTexts[82]);
            }
            GameCanvas.textBuffer.append(" ");
            GameCanvas.textBuffer.append(GameCanvas.gameTexts[79]);
            GameCanvas.textBuffer.append(" ");
            if (max == attackPoints) {
                GameCanvas.textBuffer.append(GameCanvas.gameTexts[83]);
            } else if (max == defensePoints) {
                GameCanvas.textBuffer.append(GameCanvas.gameTexts[84]);
            } else if (max == speedPoints) {
                GameCanvas.textBuffer.append(GameCanvas.gameTexts[85]);
            }
        }
        ((GameCanvas) this).showMessage(GameCanvas.textBuffer.toString(), fonts[1], fieldWidth, fieldHeight >> 1);
    }

    public void drawGame(final Graphics graphics) {
        // The whole field is cleared to black before drawing. Layers are then drawn back to front,
        // so later calls cover earlier ones.
        graphics.setColor(0);
        graphics.fillRect(0, 0, fieldWidth, fieldHeight);
        // The background is drawn relative to the camera. Anchor 17 equals Graphics.HCENTER |
        // Graphics.TOP.
        GameCanvas.drawImage(graphics, images[15], (GameCanvas.paintWidth >> 1) - cameraX, -cameraY, 17);
        drawFrame(graphics, images[16], propFrames, propFrame, propX - cameraX, propY - cameraY, 20);
        // Each enemy frame is direction * framesPerDirection + animFrame. For example, direction 2
        // with 4 frames per direction and animFrame 1 gives frame 9.
        drawFrame(graphics, images[7], firstEnemyFrames, firstEnemy.direction * firstEnemy.framesPerDirection + firstEnemy.animFrame, firstEnemy.posX - cameraX, firstEnemy.posY - cameraY, 3);
        drawFrame(graphics, images[8], secondEnemyFrames, secondEnemy.direction * secondEnemy.framesPerDirection + secondEnemy.animFrame, secondEnemy.posX - cameraX, secondEnemy.posY - cameraY, 3);
        // frame 12 is revealed through a clip that grows as the player nears the lower band
        if (player.posY > levelMetrics[16] && player.posY < 240 - levelMetrics[17]) {
            // For example, with levelMetrics[17] = 20, levelMetrics[18] = 40 and player.posY =
            // 200: distance = 20, clipHeight = 10 - 5 = 5 and clipWidth = 64 - 32 = 32.
            // levelMetrics[18] must be non-zero whenever this branch runs.
            int distance = 240 - levelMetrics[17] - player.posY;
            int clipHeight = 10 - distance * 10 / levelMetrics[18];
            int clipWidth = 64 - distance * 64 / levelMetrics[18];
            GameCanvas.pushClip(graphics, player.posX - (clipWidth >> 1) - cameraX, 240 - levelMetrics[19] - (clipHeight >> 1) - cameraY, clipWidth, clipHeight);
            drawFrame(graphics, images[9], spriteFrames, 12, player.posX - cameraX, 240 - levelMetrics[19] - cameraY, 3);
            GameCanvas.popClip(graphics);
        } else if (player.posY >= 240 - levelMetrics[17]) {
            drawFrame(graphics, images[9], spriteFrames, 12, player.posX - cameraX, 240 - levelMetrics[19] - cameraY, 3);
        }
        // The base frame index is baseState itself, so applyEffect and initTanks change the base
        // sprite directly.
        drawFrame(graphics, images[19], baseFrames, baseState, 146 - cameraX, 204 - cameraY, 3);
        for (int i = 0; i < 20; ++i) {
            long marker = markers[i];
            if (marker != 0L) {
                // Unpacks the fields addMarker stored. Type 0 draws frame 11, type 1 derives its
                // frame from the phase and other types use frame 0.
                int markerX = (int)(marker & 0x3FFL);
                int markerY = (int)(marker >> 10 & 0x3FFL);
                int phase = (int)(marker >> 20 & 3L);
                int type = (int)(marker >> 38 & 3L);
                int frame = 0;
                switch (type) {
                    case 0: {
                        frame = 11;
                        break;
                    }
                    case 1: {
                        frame = 7 + (4128 >> 4 * phase) & 0xF;
                        break;
                    }
                    default:
                        break;
                }
                drawFrame(graphics, images[9], spriteFrames, frame, markerX - cameraX, markerY - cameraY, 3);
            }
        }
        // Bit 0x800 gates three extra layers: layer 1 is drawn under the player, layer 2 over the
        // player and layer 3 over the pickups.
        if ((displayFlags & 0x800L) == 2048L) {
            drawLayer(graphics, 1);
        }
        if (player.alive) {
            drawPlayer(graphics, player.posX - cameraX, player.posY - cameraY);
            // The crosshair uses aimX and aimY without subtracting the camera, so they are treated
            // as screen coordinates spanning the whole paint area.
            if (gameState == 12) {
                graphics.setColor(0);
                graphics.drawLine(player.aimX, 0, player.aimX, GameCanvas.paintHeight);
                graphics.drawLine(0, player.aimY, GameCanvas.paintWidth, player.aimY);
            }
        }
        if ((displayFlags & 0x800L) == 2048L) {
            drawLayer(graphics, 2);
        }
        drawEffects(graphics);
        // A backdrop frame 27 is drawn first, then the icon chosen by the low 4 bits of
        // pendingCommand (frames 0..15) is drawn over it.
        if (player.alive && (displayFlags & 0x10L) == 16L && pendingCommand != -1) {
            drawFrame(graphics, images[9], spriteFrames, 27, player.posX - cameraX, player.posY - cameraY, 33);
            int icon = pendingCommand & 0xF;
            drawFrame(graphics, images[9], spriteFrames, 0 + icon, player.posX - cameraX, player.posY - cameraY, 33);
        }
        // itemFrame % 4 cycles the item through four frames.
        drawFrame(graphics, images[18], itemFrames, itemFrame % 4, itemX - cameraX, itemY - cameraY, 3);
        // each pickup packs frame (bits 0..3), x (bits 4..13) and y (bits 14..23)
        if ((displayFlags & 0x2000L) == 8192L) {
            for (int i = 0; i < 20; ++i) {
                if (pickups[i] != 0) {
                    // The stored frame value is offset by 33. For example, a value of 1 draws
                    // sprite 34.
                    drawFrame(graphics, images[9], spriteFrames, 34 + (pickups[i] & 0xF) - 1, (pickups[i] >> 4 & 0x3FF) - cameraX,
                            (pickups[i] >> 14 & 0x3FF) - cameraY, 3);
                }
            }
        }
        if ((displayFlags & 0x800L) == 2048L) {
            drawLayer(graphics, 3);
        }
        // Bit 8 turns on the whole HUD: the clock and the indicator in the top-right corner.
        if ((displayFlags & 8L) == 8L) {
            // With bit 0x400000 set, the clock shows only while clockVisible is true and its
            // separator stays lit. With the bit clear, the clock is always shown and the separator
            // appears only on even minutes.
            if ((displayFlags & 0x400000L) != 4194304L || clockVisible) {
                // Frame 25 is used for hours 8 through 19 and frame 26 otherwise.
                drawFrame(graphics, images[9], spriteFrames, hour >= 8 && hour < 20 ? 25 : 26, 2, 2, 20);
                drawNumber(graphics, hour, 2, 20, 4);
                if ((displayFlags & 0x400000L) == 4194304L || minute % 2 == 0) {
                    drawFrame(graphics, images[9], spriteFrames, 24, 48, 4, 20);
                }
                drawNumber(graphics, minute, 2, 54, 4);
            }
            // Anchor 24 equals Graphics.TOP | Graphics.RIGHT, which pins both frames to the right
            // edge. The indicator frame is 29 + hudIndicator, drawn over frame 28.
            drawFrame(graphics, images[9], spriteFrames, 28, GameCanvas.paintWidth - 1, 1, 24);
            drawFrame(graphics, images[9], spriteFrames, 29 + hudIndicator, GameCanvas.paintWidth - 1, 1, 24);
        }
        // Set only after every layer has been drawn.
        frameDrawn = true;
    }

    public void drawEndScene(final Graphics graphics) {
        graphics.setColor(0);
        // Only the top half is cleared here. The bottom half is cleared just before the message is
        // drawn.
        graphics.fillRect(0, 0, fieldWidth, fieldHeight >> 1);
        GameCanvas.drawImage(graphics, images[20], GameCanvas.paintWidth >> 1, 0, 17);
        drawFrame(graphics, images[21], endSceneFrames, 0, GameCanvas.paintWidth >> 1, 0, 17);
        // When the inherited message is visible, the lower half is blanked so the text is drawn on
        // black below the scene image.
        if (super.messageVisible) {
            graphics.setColor(0);
            graphics.fillRect(0, fieldHeight >> 1, fieldWidth, fieldHeight >> 1);
            ((GameCanvas) this).drawMessage(graphics, 0, fieldHeight >> 1);
        }
        frameDrawn = true;
    }
}
