/*
 * Runs a virtual pet aquarium on top of GameCanvas as a screen state machine. updateScreen sets up
 * a screen once when it is entered, updateFrame runs each frame's logic and keys, drawScreen
 * paints, and updateSoftKeys handles soft key commands. Nearly all state is static and shared, and
 * screenFlags chooses which update and paint steps run on the current screen. Pet stats live in
 * fields that storeStats packs into saveBytes and loadStats unpacks, and saveToStore writes
 * saveBytes to the record store. Assets are queued as bits by requestAssets and loaded one per
 * frame by loadNextAsset, while mini games keep packed longs in gameObjects driven by updateGame
 * and updateObjects.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AquariumScreen extends GameCanvas {
    /**
     * The single Actor shared by every screen. The aquarium, the menus, the mini games and the
     * result screens all steer it through queued actions and read its busy state to know when a
     * sequence has finished.
     */
    public static Actor fish = new Actor();
    /**
     * Seeded from frameTicks in initPositions. Callers take (nextInt() & 0xff) % n: the mask keeps
     * the value at 0..255 and non-negative before the modulo, so the result lies in 0..n-1.
     */
    public static Random random = new Random();
    /**
     * Twenty slime spots packed as described at updateSlime, with 0 marking a free slot.
     * updateSlime keeps the amounts summing to slime, and the cleaning game takes one unit off
     * each spot it hits.
     */
    public static int[] slimeSpots = new int[20];
    /**
     * Light value 0..4 for each hour of the day. generateSchedule builds it, storeStats copies it
     * to saveBytes 56..79, and updateClock reads the current hour's entry.
     */
    public static byte[] daySchedule = new byte[24];
    /**
     * Twenty visual effects packed as described at addEffect. A zero entry is a free slot:
     * addEffect fills the first one and updateAquarium zeroes an entry when its effect ends.
     */
    public static long[] effects = new long[20];
    /**
     * Sum of the amounts in slimeSpots, recounted from the slots at the start of each updateSlime
     * call.
     */
    public static int slimeTotal;
    /**
     * Wander target handed to the fish on every updateAquarium call. initPositions picks it once
     * inside minX..maxX and minY..maxY.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Bounds for the wander target on the 120 by 120 world; initPositions sets them to 12 and 108.
     */
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;
    /**
     * frameTicks at the last clock tick. updateClock ticks when more than tickInterval ms have
     * passed since this value.
     */
    public static long lastTickTime;
    /**
     * Milliseconds between clock ticks: 1000 from initTables and from the normal-time cheat item,
     * 0 from the fast item, which ticks on every frame.
     */
    public static int tickInterval;
    /**
     * Minutes added per clock tick, 1 normally and 5 in fast mode. With 5, minute returns to 0
     * every twelve ticks and still passes 5, 20, 35 and 50.
     */
    public static int minuteStep;
    /**
     * How long a thought bubble stays up, 3000 ms from initTables. updateAquarium clears
     * currentThought once this much time has passed since thoughtTime.
     */
    public static int thoughtDuration;
    /**
     * Light level 0..4 shown in the HUD and scored by the hourly tick. updateClock recomputes it
     * from daySchedule and lightSetting on every call.
     */
    public static int light;
    /**
     * Outcome chosen by updateClock when escape reaches 0 or 100, true only at 100. It picks the
     * reaction, sound and text on screens 32 and 33.
     */
    public static boolean won;
    /**
     * Level values kept by updateClock: lightLevel from lightTable by hour and slimeLevel as slime
     * / 25. initPositions sets both to -1.
     */
    public static int lightLevel;
    public static int slimeLevel;
    /**
     * frameTicks when currentThought was put up.
     */
    public static long thoughtTime;
    /**
     * Thought shown in the bubble, -1 when none. Its low nibble selects the thought sprite in
     * paintAquarium.
     */
    public static int currentThought;
    /**
     * Pending thoughts, one per nibble, with the oldest in the low nibble. lastThought indexes the
     * newest.
     */
    public static long thoughtQueue;
    public static int lastThought;
    /**
     * Mode value saved in saveBytes[5]. onEvent sets 1 or 2, setupFish turns 1 into 2, updateClock
     * sets 2 once escape passes 75 while it is 0, and the cheat items set 0 or 2.
     */
    public static int pendingMode;
    /**
     * Game hour 0..23, saved in saveBytes[6]; resetSave starts it at 8. minute is not saved, and
     * resetSave sets it to 0.
     */
    public static int hour;
    public static int minute;
    /**
     * Light preference 0..4 changed on screen 20 and saved in saveBytes[7]. 2 leaves the schedule
     * as it is; each step away shifts light by one.
     */
    public static int lightSetting;
    /**
     * Slime 0..100, saved in saveBytes[8]. updateSlime spreads it over slimeSpots, and the gauges
     * show it in tenths.
     */
    public static int slime;
    /**
     * Care points for the current day, saved big-endian in saveBytes[9..10]. Each hourly tick adds
     * up to 8, so a full day adds at most 192. At midnight a total above 60 and at most 192 raises
     * escape; anything else lowers it. resetSave starts it at 64.
     */
    public static int careScore;
    /**
     * Random food 0..2 set by ensureDefaults. Feeding the food whose pickIndex matches gives the
     * larger tummy gain and the happy reaction.
     */
    public static int favoriteFood;
    /**
     * Hour of the last meal. The gap to the current hour sets how much a meal fills tummy, and
     * midnight sets it back to 0.
     */
    public static int lastFeedHour;
    /**
     * Progress 0..100, starting at 50 and moved by 6 at each midnight; reaching 100 or 0 ends the
     * run through screen 32. escapePrev holds the value before the last change, which picks the
     * arrow on the info screen.
     */
    public static int escape;
    public static int escapePrev;
    /**
     * tummy, happiness and energy run 0..100 and start at 75. adjustStat clamps them, and
     * updateClock scores them in bands 0..32, 33..65 and 66..100.
     */
    public static int tummy;
    public static int happiness;
    public static int energy;
    /**
     * Midnights passed, shown in the winning text on screen 33.
     */
    public static int dayCount;
    /**
     * Hours spent with happiness, tummy or light in their worst band. The largest of the three
     * counters picks the losing text in showResultScreen.
     */
    public static int unhappyHours;
    public static int hungryHours;
    public static int badLightHours;
    /**
     * Memory game level kept between visits. endLevel stores level here for game 5, initLevel
     * restores it, and initPositions sets it to 1.
     */
    public static int savedLevel;
    /**
     * Camera offset subtracted from every world coordinate when painting; screen 0 sets it to 0.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Play area size: the screen size capped at 120 by 118, set on screen 0.
     */
    public static int playWidth;
    public static int playHeight;
    /**
     * Items queued by requestAssets and items loaded so far. loadData and loadImage count each
     * load, and drawScreen sizes the progress bar from their ratio.
     */
    public static int loadTotal;
    public static int loadCount;
    /**
     * Fish index used for the fish sprite group and stats. setupFish passes it to the fish, and
     * screens 37 to 39 compare it with saveBytes[4] to decide on a swap.
     */
    public static int selectedFish;
    /**
     * saveBytes[3] at the last visit to screen 8; a different value there makes screen 8 reload
     * the tank background.
     */
    public static int loadedTank;
    /**
     * String index for the left soft key that updateFrame applies, -1 for none. shownSoftKey
     * remembers the applied index so the keys are rebuilt only when it changes.
     */
    public static int softKeyLabel;
    public static int shownSoftKey;
    /**
     * Key masks passed to the GameCanvas key checks. The code uses 0 and 1 for previous and next
     * menu item, 3 to choose, 9 to 12 for left, right, up and down, 13 to 16 for the four
     * diagonals, and 17 as the action key.
     */
    public static int[] keyCodes = new int[18];
    /**
     * Loaded images by slot: 0 to 2 splash logos, 3 fish sheet, 9 aquarium sprites, 11 mini game
     * sprites, 14 info or gauge sheet, 15 tank background, 17 title image. requestAssets sets a
     * slot to null when its group is dropped.
     */
    public static Image[] images = new Image[22];
    /**
     * Text renderers built in initTables: plain at 0, bold at 1.
     */
    public static TextRenderer[] systemFonts = new TextRenderer[2];
    /**
     * Six rectangles of four ints in view pixels filled by setLayoutRect. Other code reads entries
     * directly, such as 20 and 21 for the loading text, 12 to 15 for the escape bar and 16 to 19
     * for the tank floor.
     */
    public static int[] layout = new int[24];
    /**
     * Frame tables for the sprite sheets, 8 bytes per frame in the layout drawSprite reads.
     */
    public static byte[] spriteData;
    public static byte[] nemoData;
    public static byte[] commonData;
    public static byte[] infoData;
    /**
     * Cleared at the start of drawScreen and set by each painter that draws, so afterwards it
     * tells whether this frame painted anything.
     */
    public static boolean dirtyPaint;
    /**
     * Persistent state: bytes 0 to 2 are options (0 hints, 2 sound), 3 the tank, 4 the fish, 5 to
     * 25 the stats packed by storeStats, and 56 to 79 the day schedule. saveToStore writes it to
     * the record store.
     */
    public static byte[] saveBytes = new byte[81];
    /**
     * Bit queues of pending images, data files and other items. loadNextAsset clears one bit per
     * call, and updateFrame does nothing else while any bit is set.
     */
    public static long pendingImages;
    public static long pendingData;
    public static long pendingOther;
    /**
     * Asset groups currently held, using the same bits as requestAssets' argument. A group's bit
     * is set as soon as it is queued, before it has loaded.
     */
    public static int loadedFlags;
    /**
     * 0 when the confirm screen resets the save, 1 when it leads to screen 10.
     */
    public static int confirmMode;
    /**
     * Indexed by hour in updateClock to give lightLevel.
     */
    private static final byte[] lightTable = {100, 100, 100, 100, 75, 75, 50, 50, 25, 25, 0, 0, 0, 0, 0, 0, 25, 25,
            50, 50, 75, 75, 100, 100};
    private static final int[] curve = {6553650, 6488122, 6291523, 6094923, 5767250, 5374040, 4915293, 4391008,
            3801187, 3276900};
    /**
     * Fill and ring colors for memory game cells, indexed by an object's 2-bit color.
     */
    public static final int[] colors = {16747520, 43264, 16712704, 820401};
    /**
     * Sound file names handed to GameCanvas.initSound by initDefaults.
     */
    public static final String[] assetNames = {"bubble.bin", "clean.bin", "eat.bin", "glass_tap.bin", "happy.bin",
            "nemo_title.bin", "ring_1.bin", "ring_2.bin", "ring_3.bin", "ring_4.bin", "sad.bin", "warning.bin"};
    /**
     * Active mini game: 0 none, 1 cleaning slime spots, 2 feeding, 3 tapping a 3 by 3 grid, 5
     * repeating a sequence. initLevel, updateGame and endLevel branch on it.
     */
    public static int gameType;
    /**
     * The last seven tapped cells of game 3, each a 9-bit mask, newest in the low bits.
     */
    public static long gridState;
    /**
     * Requests handled by updateGame: 1 action animation, 2 fish swims to the tap, 4 an action is
     * resolving, 8 tap effects, 0x10 follow the tap, 0x20 pause feed collisions, 0x40 and 0x80
     * send the fish to food and follow it, 0x100 wait for the first food, 0x400 check a memory
     * pick.
     */
    public static int stateFlags;
    /**
     * Running systems: 1 input, 2 updateObjects, 4 countdown timer, 8 pick flash, 0x10 sequence
     * playback, 0x20 filled circles during playback, 0x40 food spawning.
     */
    public static int modeFlags;
    /**
     * Round phases: 1 intro, 2 play, 4 result. Within intro and result, 0x40 starts the phase,
     * then 8 slides the banner in, 0x10 holds it and 0x20 slides it out.
     */
    public static int phaseFlags;
    /**
     * Contents of the three overlay layers drawn by paintLevelOverlay: layer 1 behind the fish,
     * layer 2 over the fish, layer 3 over the slime. Bits: 1 and 0x20 two cursor styles, 2
     * objects, 4 banner, 8 HUD, 0x40 slime gauge, 0x80 cell markers.
     */
    public static int backLayerFlags;
    public static int midLayerFlags;
    public static int frontLayerFlags;
    /**
     * Banner text: 1 shows the level number, 2 success, 3 failure.
     */
    public static int resultKind;
    /**
     * Banner x, moved 7 px per frame by the intro and result phases.
     */
    public static int slideX;
    /**
     * Twenty game objects packed as described at paintLevelOverlay; 0 is a free slot.
     */
    public static long[] gameObjects;
    /**
     * Live objects and the cap per spawn kind. updateFeedGame spawns a kind only while its count
     * is below its limit, and objects lower the count when removed.
     */
    public static int[] counts;
    public static int[] limits;
    /**
     * Food chosen on the food menu, 0..2; the pick flash also cycles it through 0..2.
     */
    public static int pickIndex;
    public static int flashTicks;
    /**
     * Move duration the fish uses during game actions, taken from fish.resetDuration or set to 10.
     */
    public static int fishMoveDuration;
    /**
     * Cursor position saved when the action fires. The action resolves at this point, not at the
     * live cursor.
     */
    public static int dragX;
    public static int dragY;
    public static int cursorX;
    public static int cursorY;
    /**
     * Cursor animation: animFrame advances every animDelay frames, and the action resolves when it
     * reaches animLength.
     */
    public static int animFrame;
    public static int animTick;
    public static int animDelay;
    public static int animLength;
    /**
     * Cursor size. Half of it is the clamp margin, a quarter the step per held frame.
     */
    public static int cursorW;
    public static int cursorH;
    public static int halfW;
    public static int halfH;
    public static int quarterW;
    public static int quarterH;
    /**
     * Memory game level, which is also a round's sequence length. startLevel holds the level the
     * screen began at.
     */
    public static int level;
    public static int startLevel;
    public static int cursorWPrev;
    public static int cursorHPrev;
    public static int cursorStartY;
    /**
     * Seconds left and their cap, both 90 when game 5 starts.
     */
    public static int timeLeft;
    public static int timeMax;
    /**
     * Toggled every 500 ms. It paces the countdown, the low-time blink and the clock blink.
     */
    public static boolean blink;
    /**
     * Correct memory picks this round and the number of steps needed.
     */
    public static int hits;
    public static int sequenceLength;
    /**
     * Cell size initSpecial uses to place the 2 by 2 grid.
     */
    public static int cellW;
    public static int cellH;
    /**
     * frameTicks when a cell started lighting during playback; the cell goes back to idle 1500 ms
     * later.
     */
    public static long flashStart;
    /**
     * Cell the player picked, 0..3.
     */
    public static int pickedIndex;
    /**
     * Memory sequence, 2 bits per step with step 0 in the lowest bits. playbackIndex is the step
     * being shown.
     */
    public static long sequence;
    public static int playbackIndex;
    /**
     * Twelve 2-bit values per memory cell that updateObjects rotates.
     */
    public static int[] cellPatterns;
    public static int spawnInterval;
    /**
     * Start times for the banner hold, food spawns, the pick flash and the blink timers.
     */
    public static long bannerTime;
    public static long spawnTime;
    public static long flashTime;
    public static long lastBlink;
    /**
     * Per-screen switches set in updateScreen that choose which update and paint steps run; for
     * example 2 paints the aquarium, 0x4000 updates it, 0x100000 runs the clock and 0x40000 runs
     * updateGame.
     */
    public static long screenFlags;
    /**
     * Paint requests: 1 clears the view, 4 shows the loading text, 8 clears the screen stack once,
     * 0x10 blanks both buffers, 0x20 shows the fish-swap banner.
     */
    public static int paintFlags;
    /**
     * Set on entering screen 11 or 12. The next other screen clears it and skips initLevel, so a
     * paused game resumes instead of restarting.
     */
    public static boolean dialogPending;
    /**
     * Last selection of each menu screen, in its own nibble.
     */
    public static int menuMemory;
    /**
     * Sound requests: soundWanted 1 plays soundTrack, 0 stops. soundCur is what updateFrame last
     * acted on, and any difference triggers the sound logic.
     */
    public static int soundWanted;
    public static int soundTrack;
    public static int soundLimit;
    public static int soundCur;
    public static int soundTrackPrev;
    public static int soundCounter;
    /**
     * Screen to open after a fish intro finishes.
     */
    public static int returnScreen;
    /**
     * Line shift and spacing for the screen 32 wipe.
     */
    public static int wipeOffset;
    public static int wipeStep;
    /**
     * Result of curvePoint.
     */
    public static int curveX;
    public static int curveY;
    /**
     * Selected cheat item 0..11, wrapping at both ends.
     */
    public int cheatItem;
    /**
     * Anchor points for the menu animation: 0 is the menu bar, 1 the item label, 3 the title
     * image.
     */
    public static int[] menuX;
    public static int[] menuY;
    /**
     * menuReady is false right after a transition starts and waits for updateMenu; menuActive lets
     * selectMenuItem act.
     */
    public static boolean menuReady;
    public static boolean menuActive;
    /**
     * Transition bits from startTransition. A nonzero value blocks another transition until
     * updateMenu finishes this one.
     */
    public static int transitionFlags;
    /**
     * Item shown on the menu bar; targetItem is the item it shows once a slide ends.
     */
    public static int shownItem;
    public static int transitionStart;
    public static int targetItem;
    /**
     * 1 or 2 rows per menu label, chosen on screen 0.
     */
    public static int menuLines;
    /**
     * String index of the text page built by the next startTransition, then reset to 0.
     */
    public static int infoText;
    /**
     * Extra asset bits for the screen 31 text page.
     */
    public static int extraLoadFlags;
    /**
     * String index of the hint shown before the next screen when hints are on; hintNextScreen
     * holds that next screen.
     */
    public static int hintText;
    public static int hintNextScreen;
    /**
     * Screen the pending transition opens: -1 goes back, 0 stays.
     */
    public static int transitionTarget;
    /**
     * String index of the menu title, -1 for none.
     */
    public static int menuTitle;

    static {
        gameObjects = new long[20];
        counts = new int[3];
        limits = new int[3];
        cellPatterns = new int[4];
        menuX = new int[4];
        menuY = new int[4];
    }

    public AquariumScreen() {
    }

    /**
     * Unpacks the fields from saveBytes. Two-byte values are big-endian: the high byte keeps its
     * sign and only the low byte is masked, so bytes 0 and 64 give careScore 64.
     */
    public static final void loadStats() {
        pendingMode = saveBytes[5];
        hour = saveBytes[6];
        lightSetting = saveBytes[7];
        slime = saveBytes[8];
        careScore = saveBytes[9] << 8 | saveBytes[10] & 0xff;
        // The per-fish fields are read only for fish 0; for any other value of saveBytes[4] they
        // keep their current values.
        switch (saveBytes[4]) {
            case 0:
                favoriteFood = saveBytes[11];
                lastFeedHour = saveBytes[12];
                escape = saveBytes[13];
                escapePrev = saveBytes[14];
                tummy = saveBytes[15];
                happiness = saveBytes[16];
                energy = saveBytes[17];
                dayCount = saveBytes[18] << 8 | saveBytes[19] & 0xff;
                unhappyHours = saveBytes[20] << 8 | saveBytes[21] & 0xff;
                hungryHours = saveBytes[22] << 8 | saveBytes[23] & 0xff;
                badLightHours = saveBytes[24] << 8 | saveBytes[25] & 0xff;
                break;
            default:
                break;
        }
        // Day schedule, one byte per hour at 56..79.
        for (int i = 0; i < 24; i++) {
            daySchedule[i] = saveBytes[56 + i];
        }
    }

    /**
     * Packs the fields into saveBytes in the same layout loadStats reads. Nothing reaches the
     * record store until saveToStore.
     */
    public static final void storeStats() {
        saveBytes[5] = (byte) pendingMode;
        saveBytes[6] = (byte) hour;
        saveBytes[7] = (byte) lightSetting;
        saveBytes[8] = (byte) slime;
        // High byte first, matching loadStats.
        saveBytes[9] = (byte) (careScore >> 8 & 0xff);
        saveBytes[10] = (byte) (careScore & 0xff);
        switch (saveBytes[4]) {
            case 0:
                saveBytes[11] = (byte) favoriteFood;
                saveBytes[12] = (byte) lastFeedHour;
                saveBytes[13] = (byte) escape;
                saveBytes[14] = (byte) escapePrev;
                saveBytes[15] = (byte) tummy;
                saveBytes[16] = (byte) happiness;
                saveBytes[17] = (byte) energy;
                saveBytes[18] = (byte) (dayCount >> 8 & 0xff);
                saveBytes[19] = (byte) (dayCount & 0xff);
                saveBytes[20] = (byte) (unhappyHours >> 8 & 0xff);
                saveBytes[21] = (byte) (unhappyHours & 0xff);
                saveBytes[22] = (byte) (hungryHours >> 8 & 0xff);
                saveBytes[23] = (byte) (hungryHours & 0xff);
                saveBytes[24] = (byte) (badLightHours >> 8 & 0xff);
                saveBytes[25] = (byte) (badLightHours & 0xff);
                break;
            default:
                break;
        }
        for (int i = 0; i < 24; i++) {
            saveBytes[56 + i] = daySchedule[i];
        }
    }

    /**
     * Handles numbered events, with index naming a gameObjects slot for 8 and 9. 0 and 1 set
     * pendingMode and save, 1 also shows a heart, 6 and 7 release the stateFlags locks 4 and 0x20,
     * 8 and 9 move a memory cell to a layer, and 10 leaves the game.
     */
    public static final void onEvent(int event, int index) {
        boolean showHeart = false;
        switch (event) {
            case 0:
                pendingMode = 1;
                save();
                break;
            case 1:
                showHeart = true;
                pendingMode = 2;
                save();
                break;
            case 6:
                // Clearing 4 lets updateGame accept the next action.
                stateFlags &= ~4;
                break;
            case 7:
                // Clearing 0x20 lets updateFeedGame run its collision checks again.
                stateFlags &= ~0x20;
                break;
            case 8:
            case 9:
                {
                    // Only one layer draws the objects, so both object bits are cleared before one
                    // is set.
                    midLayerFlags &= ~2;
                    backLayerFlags &= ~2;
                    // Clears the 4-bit state at bit 30. 0x140000000 is state 5, which makes
                    // updateObjects grow the ring; 0x1c0000000 is state 7, which shrinks it. Event
                    // 8 draws the cells behind the fish, event 9 over it.
                    long object = gameObjects[index] & ~0x3c0000000L;
                    if (event == 8) {
                        backLayerFlags |= 2;
                        object |= 0x140000000L;
                    } else {
                        midLayerFlags |= 2;
                        object |= 0x1c0000000L;
                    }
                    gameObjects[index] = object;
                    break;
                }
            case 10:
                exitScene();
                break;
            default:
                break;
        }
        if (showHeart) {
            // Same point as the fish anchor set in setupFish.
            addEffect(73, 102, 1);
        }
    }

    // Effects pack x (10 bits), y (10), frame (2), counter (4), state (4), life (8) and type (2, at bit 38).
    public static final void addEffect(int x, int y, int type) {
        // Takes the first free slot; with all 20 in use the effect is dropped. frame, counter,
        // state and life start at 0, and x and y are not masked, so they must fit in 10 bits.
        for (int i = 0; i < 20; i++) {
            if (effects[i] == 0L) {
                effects[i] = x | (long) y << 10 | (long) type << 38;
                return;
            }
        }
    }

    /**
     * Prepares the fish for the aquarium: type from selectedFish, centred wander target and
     * anchor. On screen 3 it shows full mood regardless of happiness.
     */
    public final void setupFish() {
        fish.setup(selectedFish, true);
        fish.setMood(GameCanvas.currentScreen == 3 ? 100 : happiness);
        fish.clearActions();
        fish.setControlled(true);
        fish.setWanderTarget(playWidth >> 1, playHeight >> 1);
        fish.setAnchor(73, 102);
        // A pending mode 1 becomes 2 here; the change reaches saveBytes on the next save.
        if (pendingMode == 1) {
            pendingMode = 2;
        }
    }

    /**
     * Resets thought and level state and picks the fish's wander target. Worked: a random byte of
     * 200 gives targetX 12 + 200 % 96 = 20.
     */
    public final void initPositions() {
        currentThought = -1;
        lastThought = -1;
        lightLevel = -1;
        slimeLevel = -1;
        savedLevel = 1;
        // Seeding with frameTicks gives each visit a different random sequence.
        random.setSeed(GameCanvas.frameTicks);
        minX = 12;
        minY = 12;
        maxX = 120 - minX;
        maxY = 120 - minY;
        targetX = minX + (random.nextInt() & 0xff) % (maxX - minX);
        targetY = minY + (random.nextInt() & 0xff) % (maxY - minY);
        fish.setPosition(playWidth >> 1, playHeight >> 1);
    }

    /**
     * Builds the end screen: the fish plays a won or lost reaction, and the text names the fish
     * type and either the days survived or the problem with the most hours. The per-fish stats are
     * then reset and saved.
     */
    public final void showResultScreen() {
        fish.clearActions();
        fish.setControlled(false);
        fish.setPosition(playWidth >> 1, playHeight >> 2);
        fish.setMood(100);
        // Three queued states: 1, then the won (2) or lost (14) reaction, then back to 1.
        fish.queueAction(Actor.COMMAND_STATE, 1, 2, 2);
        fish.queueAction(Actor.COMMAND_STATE, won ? 2 : 14, 3, 2);
        fish.queueAction(Actor.COMMAND_STATE, 1, 0, 2);
        requestSound(won ? 4 : 10, 0);
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("<ac>");
        if (won) {
            GameCanvas.textBuffer.append(GameCanvas.strings[78]).append("\n\n").append(GameCanvas.strings[73]);
        } else {
            GameCanvas.textBuffer.append(GameCanvas.strings[72]);
        }
        GameCanvas.textBuffer.append("\n\n");
        switch (fish.type) {
            case 0:
                GameCanvas.textBuffer.append(GameCanvas.strings[10]);
                break;
            case 1:
                GameCanvas.textBuffer.append(GameCanvas.strings[11]);
                break;
            case 2:
                GameCanvas.textBuffer.append(GameCanvas.strings[12]);
                break;
            default:
                break;
        }
        GameCanvas.textBuffer.append(" ");
        GameCanvas.textBuffer.append(won ? GameCanvas.strings[75] : GameCanvas.strings[74]);
        if (won) {
            GameCanvas.textBuffer.append(dayCount);
            GameCanvas.textBuffer.append(" ");
            GameCanvas.textBuffer.append(GameCanvas.strings[76]);
            GameCanvas.textBuffer.append("\n");
        }
        GameCanvas.textBuffer.append("\n");
        if (won) {
            GameCanvas.textBuffer.append(GameCanvas.strings[77]);
        } else {
            switch (fish.type) {
                case 0:
                    GameCanvas.textBuffer.append(GameCanvas.strings[10]);
                    break;
                case 1:
                    GameCanvas.textBuffer.append(GameCanvas.strings[11]);
                    break;
                case 2:
                    GameCanvas.textBuffer.append(GameCanvas.strings[12]);
                    break;
                default:
                    break;
            }
            GameCanvas.textBuffer.append(" ");
            int worst;
            // Ties go to unhappy first, then hungry. Worked: unhappy 3, hungry 5 and badLight 5
            // give worst 5, and hungryHours matches first.
            if ((worst = Math.max(unhappyHours, Math.max(hungryHours, badLightHours))) == unhappyHours) {
                GameCanvas.textBuffer.append(GameCanvas.strings[80]);
            } else if (worst == hungryHours) {
                GameCanvas.textBuffer.append(GameCanvas.strings[81]);
            } else if (worst == badLightHours) {
                GameCanvas.textBuffer.append(GameCanvas.strings[82]);
            }
            GameCanvas.textBuffer.append(" ");
            GameCanvas.textBuffer.append(GameCanvas.strings[79]);
            GameCanvas.textBuffer.append(" ");
            if (worst == unhappyHours) {
                GameCanvas.textBuffer.append(GameCanvas.strings[83]);
            } else if (worst == hungryHours) {
                GameCanvas.textBuffer.append(GameCanvas.strings[84]);
            } else if (worst == badLightHours) {
                GameCanvas.textBuffer.append(GameCanvas.strings[85]);
            }
        }
        showText(GameCanvas.textBuffer.toString(), systemFonts[0], playWidth, playHeight >> 1);
        // The order matters. ensureDefaults resets the stats bytes (fish type 0 only), loadStats
        // copies them into the fields, and save writes the fields back.
        ensureDefaults(fish.type);
        loadStats();
        save();
    }

    /**
     * Paints the tank inside the play area clip in a fixed order, so later items cover earlier
     * ones: background, floor sprite, effects, layer 1, fish, layer 2, thought bubble, slime,
     * layer 3, then the clock and light HUD.
     */
    public final void paintAquarium(Graphics graphics) {
        GameCanvas.clipTo(graphics, 0, 0, playWidth, playHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, playWidth, playHeight);
        // Anchor 17 is HCENTER | TOP, so the background centres on the view and shifts with the
        // camera.
        graphics.drawImage(images[15], (GameCanvas.viewWidth >> 1) - cameraX, -cameraY, 17);
        // layout[16], [17] and [19] come from screen 2's setLayoutRect(4, ...).
        if (fish.posY > layout[16] && fish.posY < 120 - layout[17]) {
            drawSprite(graphics, images[9], spriteData, 12, fish.posX - cameraX, 120 - layout[19] - cameraY, 3);
        } else if (fish.posY >= 120 - layout[17]) {
            drawSprite(graphics, images[9], spriteData, 12, fish.posX - cameraX, 120 - layout[19] - cameraY, 3);
        }
        // Effect type 0 uses sprite 11; type 1 takes its sprite from a packed constant indexed by
        // frame.
        for (int i = 0; i < 20; i++) {
            long effect;
            if ((effect = effects[i]) != 0L) {
                int x = (int) (effect & 0x3ffL);
                int y = (int) (effect >> 10 & 0x3ffL);
                int frame = (int) (effect >> 20 & 3L);
                int type = (int) (effect >> 38 & 3L);
                int sprite = 0;
                switch (type) {
                    case 0:
                        sprite = 11;
                        break;
                    case 1:
                        sprite = 7 + (4128 >> 4 * frame) & 0xf;
                        break;
                    default:
                        break;
                }
                drawSprite(graphics, images[9], spriteData, sprite, x - cameraX, y - cameraY, 3);
            }
        }
        if ((screenFlags & 0x800L) == 0x800L) {
            paintLevelOverlay(graphics, 1);
        }
        if (fish.active) {
            drawFish(graphics, fish.posX - cameraX, fish.posY - cameraY);
        }
        if ((screenFlags & 0x800L) == 0x800L) {
            paintLevelOverlay(graphics, 2);
        }
        // Bubble sprite 27 with the thought sprite on top. Anchor 33 is HCENTER | BOTTOM, so both
        // sit above the fish's position.
        if (fish.active && (screenFlags & 0x10L) == 0x10L && currentThought != -1) {
            drawSprite(graphics, images[9], spriteData, 27, fish.posX - cameraX, fish.posY - cameraY, 33);
            int thought = currentThought & 0xf;
            drawSprite(graphics, images[9], spriteData, 0 + thought, fish.posX - cameraX, fish.posY - cameraY, 33);
        }
        if ((screenFlags & 0x2000L) == 0x2000L) {
            for (int i = 0; i < 20; i++) {
                if (slimeSpots[i] != 0) {
                    // Amounts 1..5 select sprites 34..38.
                    drawSprite(graphics, images[9], spriteData, 34 + (slimeSpots[i] & 0xf) - 1,
                            (slimeSpots[i] >> 4 & 0x3ff) - cameraX, (slimeSpots[i] >> 14 & 0x3ff) - cameraY, 3);
                }
            }
        }
        if ((screenFlags & 0x800L) == 0x800L) {
            paintLevelOverlay(graphics, 3);
        }
        if ((screenFlags & 8L) == 8L) {
            // With blink mode (0x400000) the whole clock flashes with blink; otherwise it stays up
            // and the colon shows on even minutes only, once per game minute.
            if ((screenFlags & 0x400000L) != 4194304L || blink) {
                // Sprite 25 for hours 8 to 19, sprite 26 for the rest.
                drawSprite(graphics, images[9], spriteData, hour >= 8 && hour < 20 ? 25 : 26, 2, 2, 20);
                drawNumber(graphics, hour, 2, 11, 3);
                if ((screenFlags & 0x400000L) == 0x400000L || minute % 2 == 0) {
                    drawSprite(graphics, images[9], spriteData, 24, 25, 3, 20);
                }
                drawNumber(graphics, minute, 2, 31, 3);
            }
            drawSprite(graphics, images[9], spriteData, 28, GameCanvas.viewWidth - 1, 1, 24);
            // Light 0..4 selects sprites 29 to 33, drawn on top of frame 28.
            drawSprite(graphics, images[9], spriteData, 29 + light, GameCanvas.viewWidth - 1, 1, 24);
        }
        GameCanvas.popClip(graphics);
        dirtyPaint = true;
    }

    /**
     * Paints the fish at its raw position, with no camera offset, and the prepared text over a
     * black play area.
     */
    public final void paintPaused(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, playWidth, playHeight);
        drawFish(graphics, fish.posX, fish.posY);
        drawText(graphics, 0, playHeight >> 1);
        dirtyPaint = true;
    }

    /**
     * Per-frame aquarium logic: animates effects, steers and updates the fish, shows queued
     * thoughts, syncs slime spots and toggles blink every 500 ms.
     */
    public final void updateAquarium() {
        for (int i = 0; i < 20; i++) {
            long effect;
            if ((effect = effects[i]) != 0L) {
                int x = (int) effect & 0x3ff;
                int y = (int) (effect >> 10 & 0x3ffL);
                int frame = (int) (effect >> 20 & 3L);
                int counter = (int) (effect >> 22 & 0xfL);
                int state = (int) (effect >> 26 & 0xfL);
                int life = (int) (effect >> 30 & 0xffL);
                int type = (int) (effect >> 38 & 3L);
                boolean remove = false;
                // State 0 rises 1 px a call, stepping 1 px sideways at random whenever y hits a
                // multiple of 10. life counts 2, 1, 0, so frame advances every third call. At y 0
                // it switches to state 1, which holds frame 3 for 10 calls and then frees the
                // slot.
                switch (state) {
                    case 0:
                        if (y > 0) {
                            y--;
                            if (y % 10 == 0) {
                                x += 2 * ((random.nextInt() & 0xff) % 2) - 1;
                            }
                            if (life > 0) {
                                life--;
                                break;
                            }
                            life = 2;
                            frame = (frame + 1) % 4;
                            break;
                        }
                        life = 10;
                        state = 1;
                        break;
                    case 1:
                        if (life > 0) {
                            life--;
                            frame = 3;
                            break;
                        }
                        remove = true;
                        break;
                    default:
                        break;
                }
                // Repacks every field, so counter and type survive unchanged.
                effects[i] = remove ? 0L
                        : x | (long) y << 10 | (long) frame << 20 | (long) counter << 22 | (long) state << 26
                        | (long) life << 30 | (long) type << 38;
            }
        }
        fish.setWanderTarget(targetX, targetY);
        fish.update();
        // Thoughts advance only on screens that also run the clock (0x100000).
        if ((screenFlags & 0x100000L) == 0x100000L) {
            if (lastThought >= 0) {
                if (currentThought == -1) {
                    // Thoughts leave from the low nibble. The right shift moves the next one down,
                    // while lastThought keeps pointing at the newest.
                    currentThought = (int) (thoughtQueue & 0xfL);
                    thoughtQueue >>= 4;
                    lastThought--;
                    thoughtTime = GameCanvas.frameTicks;
                }
            } else {
                lastThought = -1;
            }
            // After thoughtDuration ms the bubble clears, so the next queued thought shows on the
            // following frame.
            if (currentThought != -1 && Math.abs(GameCanvas.frameTicks - thoughtTime) > thoughtDuration) {
                currentThought = -1;
            }
        }
        // Spots change only while 0x20000000 is set; slimeTotal is recounted either way.
        updateSlime((screenFlags & 0x20000000L) == 0x20000000L);
        if ((screenFlags & 0x400000L) == 0x400000L && Math.abs(GameCanvas.frameTicks - lastBlink) > 500L) {
            lastBlink = GameCanvas.frameTicks;
            blink = !blink;
        }
    }

    public final void updateFish() {
        fish.update();
    }

    /**
     * Advances the game clock. After each tick check it recomputes slimeLevel, lightLevel and
     * light and checks whether escape has ended the run.
     */
    public final void updateClock() {
        // One tick per tickInterval ms, 1000 by default. Each tick is a game minute, so a game
        // hour passes in one real minute. The cheat's interval 0 ticks on every frame.
        if (Math.abs(GameCanvas.frameTicks - lastTickTime) > tickInterval) {
            // Minutes advance only while 0x200000 is set.
            if ((screenFlags & 0x200000L) == 0x200000L) {
                minute = (minute + minuteStep) % 60;
            }
            // Runs once per tick with the new minute: minute 0 runs the hourly update, and minutes
            // 5, 20, 35 and 50 may queue a thought.
            switch (minute) {
                case 0:
                    {
                        // Happiness, tummy, energy and light each score 0..2, and the sum goes to
                        // careScore. Worked: happiness 50, tummy 80, energy 70 and light 2 add 1 +
                        // 2 + 2 + 2 = 7.
                        int lightScore = 0;
                        int happyScore;
                        if (happiness >= 66 & happiness <= 100) {
                            happyScore = 2;
                        } else if (happiness >= 33 & happiness <= 65) {
                            happyScore = 1;
                        } else {
                            happyScore = 0;
                            unhappyHours++;
                        }
                        int tummyScore;
                        if (tummy >= 66 & tummy <= 100) {
                            tummyScore = 2;
                        } else if (tummy >= 33 & tummy <= 65) {
                            tummyScore = 1;
                        } else {
                            tummyScore = 0;
                            hungryHours++;
                        }
                        // High slime costs 8 energy an hour and medium slime 4.
                        if (slime >= 66 & slime <= 100) {
                            adjustStat(2, 8);
                        } else if (slime >= 33 & slime <= 65) {
                            adjustStat(2, 4);
                        }
                        int energyScore;
                        // Energy bands also change happiness and tummy: high gives happiness +1
                        // and tummy -2, medium -6 and -4, low -12 and -8. The bands use energy as
                        // it was before this hour's light and base costs.
                        if (energy >= 66 & energy <= 100) {
                            energyScore = 2;
                            adjustStat(5, 1);
                            adjustStat(10, 2);
                        } else if (energy >= 33 & energy <= 65) {
                            energyScore = 1;
                            adjustStat(6, 6);
                            adjustStat(10, 4);
                        } else {
                            energyScore = 0;
                            adjustStat(6, 12);
                            adjustStat(10, 8);
                        }
                        // light still holds its value 0..4 from the previous tick. 2 is the
                        // only value with no penalty, and 0 or 4 counts a bad-light hour.
                        switch (light) {
                            case 0:
                                lightScore = 0;
                                badLightHours++;
                                adjustStat(8, 1);
                                adjustStat(2, 10);
                                break;
                            case 1:
                                lightScore = 1;
                                adjustStat(8, 1);
                                adjustStat(2, 16);
                                break;
                            case 2:
                                lightScore = 2;
                                adjustStat(1, 5);
                                break;
                            case 3:
                                lightScore = 1;
                                adjustStat(7, 1);
                                adjustStat(2, 14);
                                break;
                            case 4:
                                lightScore = 0;
                                badLightHours++;
                                adjustStat(7, 2);
                                adjustStat(2, 20);
                                break;
                            default:
                                break;
                        }
                        // At midnight a careScore above 60 and at most 192 raises escape by 6;
                        // otherwise escape drops by 6. The day's counters reset and a new light
                        // schedule is drawn.
                        hour = (hour + 1) % 24;
                        switch (hour) {
                            case 0:
                                if (careScore > 60 & careScore <= 192) {
                                    adjustStat(3, 6);
                                } else {
                                    adjustStat(4, 6);
                                }
                                lastFeedHour = 0;
                                careScore = 0;
                                dayCount++;
                                generateSchedule();
                                break;
                            default:
                                break;
                        }
                        // Every hour costs 5 energy on top of the light effects.
                        adjustStat(2, 5);
                        fish.setMood(happiness);
                        // Added after the midnight reset, so the midnight hour's score counts
                        // toward the new day.
                        careScore += happyScore + tummyScore + energyScore + lightScore;
                        save();
                        break;
                    }
                // Minute 5 remarks on light 0 or light 3 with thoughts 5 and 6.
                case 5:
                    if (light == 0) {
                        queueThought(5);
                        break;
                    }
                    if (light == 3) {
                        queueThought(6);
                    }
                    break;
                case 20:
                    if (tummy < 33) {
                        queueThought(3);
                    }
                    break;
                case 35:
                    if (energy < 33) {
                        queueThought(4);
                    }
                    break;
                // The happiness band picks thought 0, 1 or 2.
                case 50:
                    if (happiness >= 66 & happiness <= 100) {
                        queueThought(0);
                        break;
                    }
                    if (happiness >= 33 & happiness <= 65) {
                        queueThought(1);
                        break;
                    }
                    queueThought(2);
                    break;
                default:
                    break;
            }
            // Set only after a tick, so frames in between leave the clock alone.
            lastTickTime = GameCanvas.frameTicks;
        }
        slimeLevel = slime / 25;
        lightLevel = lightTable[hour];
        // escape is clamped to 0..100, so escape % 100 == 0 means 0 or 100, and won is true only
        // for 100.
        if ((screenFlags & 0x40000000L) == 0x40000000L) {
            if (escape % 100 == 0) {
                won = escape == 100;
                GameCanvas.setScreen(32);
            }
            // Once escape passes 75, pendingMode 0 becomes 2 and is saved.
            if (escape > 75 && pendingMode == 0) {
                pendingMode = 2;
                save();
            }
        }
        // lightSetting 2 keeps the scheduled value. Each step away from 2 shifts light by one,
        // clamped to 0..4. Schedule 3 with setting 0 gives 1; with setting 4 it gives 4.
        light = daySchedule[hour];
        if (lightSetting < 2) {
            light = Math.max(0, light - (2 - lightSetting));
            return;
        }
        if (lightSetting > 2) {
            light = Math.min(4, light + (lightSetting - 2));
        }
    }

    /**
     * For each hour adds a 3-bit base value and a random offset, subtracts 1 and clamps to 0..4.
     * The base comes from a constant shifted by (i / 3) * 3, so each block of three hours shares a
     * base; the offset is a 2-bit field of 36 chosen by a random 0..2.
     */
    private final void generateSchedule() {
        for (int i = 0; i < 24; i++) {
            daySchedule[i] = (byte) Math.max(0,
                    Math.min((2737800 >> i / 3 * 3 & 7) + (36 >> 2 * ((random.nextInt() & 0xff) % 3) & 3) - 1, 4));
        }
    }

    // Slime spots pack the amount (4 bits), x (10 bits, at 4) and y (10 bits, at 14).
    private final void updateSlime(boolean active) {
        // slimeTotal is recounted from the slots on every call. The loop below then moves the slots
        // toward slime one unit at a time.
        slimeTotal = 0;
        for (int i = 0; i < 20; i++) {
            if (slimeSpots[i] != 0) {
                slimeTotal += slimeSpots[i] & 0xf;
            }
        }
        // Each pass changes one random slot, so the loop can take several passes on empty or full
        // slots before slime is matched. Twenty slots of at most 5 hold 100, the largest slime
        // value, so the target is always reachable.
        while (active && slime != slimeTotal) {
            int slot = (random.nextInt() & 0xff) % 20;
            int amount = slimeSpots[slot] & 0xf;
            int x = slimeSpots[slot] >> 4 & 0x3ff;
            int y = slimeSpots[slot] >> 14 & 0x3ff;
            if (slime < slimeTotal) {
                if (amount > 0) {
                    amount--;
                    slimeTotal--;
                }
                // An emptied slot also gets x and y of 0, so it packs to 0 and counts as free.
                if (amount == 0) {
                    x = 0;
                    y = 0;
                }
            } else if (slime > slimeTotal) {
                // A new spot gets amount 1 at a random point inside the fish's bounds; an existing
                // spot grows by one up to 5.
                if (slimeSpots[slot] == 0) {
                    amount = 1;
                    x = fish.minX + (random.nextInt() & 0xff) % (fish.maxX - fish.minX);
                    y = fish.minY + (random.nextInt() & 0xff) % (fish.maxY - fish.minY);
                    slimeTotal++;
                } else if (amount < 5) {
                    amount++;
                    slimeTotal++;
                }
            }
            slimeSpots[slot] = x << 4 | y << 14 | amount;
        }
    }

    public final void queueThought(int thought) {
        // lastThought is the index of the newest thought, -1 when empty. Each thought takes a
        // nibble, so indexes 0 to 10 allow eleven queued thoughts; more are dropped.
        if (lastThought < 10) {
            lastThought++;
            thoughtQueue |= (long) thought << 4 * lastThought;
        }
    }

    /**
     * Changes one stat by amount and clamps it to 0..100: 1 and 2 raise and lower energy, 3 and 4
     * escape, 5 and 6 happiness, 7 and 8 slime, 9 and 10 tummy. The escape codes keep the old
     * value in escapePrev, and every call saves.
     */
    public final void adjustStat(int stat, int amount) {
        switch (stat) {
            case 1:
                energy = Math.min(energy + amount, 100);
                break;
            case 2:
                energy = Math.max(0, energy - amount);
                break;
            case 3:
                escapePrev = escape;
                escape = Math.min(escape + amount, 100);
                break;
            case 4:
                escapePrev = escape;
                escape = Math.max(0, escape - amount);
                break;
            case 5:
                happiness = Math.min(happiness + amount, 100);
                break;
            case 6:
                happiness = Math.max(0, happiness - amount);
                break;
            case 7:
                slime = Math.min(slime + amount, 100);
                break;
            case 8:
                slime = Math.max(0, slime - amount);
                break;
            case 9:
                tummy = Math.min(tummy + amount, 100);
                break;
            case 10:
                tummy = Math.max(0, tummy - amount);
                break;
            default:
                break;
        }
        save();
    }

    /**
     * Starts the swim-off that screen 37 waits for before screen 38 swaps the fish.
     */
    public final void prepareSwap() {
        fish.queueMove(30, 30, 0);
    }

    public final void showFishIntro() {
        // Only startX differs: on fish type 0, fish 1 starts at 90 and fish 2 at 60; every other
        // case starts at 0.
        int startX = 0;
        switch (fish.type) {
            case 0:
                switch (selectedFish) {
                    case 1:
                        startX = 90;
                        fish.setPosition(startX, 30);
                        fish.queueAction(Actor.COMMAND_STATE, 1, 300, 1);
                        fish.queueAction(Actor.COMMAND_MOVE, 60, 60, 10);
                        return;
                    case 2:
                        startX = 60;
                        fish.setPosition(startX, 30);
                        fish.queueAction(Actor.COMMAND_STATE, 1, 300, 1);
                        fish.queueAction(Actor.COMMAND_MOVE, 60, 60, 10);
                        return;
                    default:
                        fish.setPosition(startX, 30);
                        fish.queueAction(Actor.COMMAND_STATE, 1, 300, 1);
                        fish.queueAction(Actor.COMMAND_MOVE, 60, 60, 10);
                        return;
                }
            default:
                break;
        }
        fish.setPosition(startX, 30);
        fish.queueAction(Actor.COMMAND_STATE, 1, 300, 1);
        fish.queueAction(Actor.COMMAND_MOVE, 60, 60, 10);
    }

    public final boolean isIdle() {
        return !fish.isBusy();
    }

    /**
     * Writes starting values into saveBytes; full also sets the option bytes 0 to 2 to 1. Tank 0
     * and fish 0 are chosen, hour 8, light setting 2, and careScore bytes 0 and 64 give 64. The
     * current daySchedule is copied in and all slime spots are cleared; callers run loadStats to
     * move the values into fields.
     */
    public static final void resetSave(boolean full) {
        minute = 0;
        if (full) {
            saveBytes[0] = 1;
            saveBytes[1] = 1;
            saveBytes[2] = 1;
        }
        saveBytes[3] = 0;
        saveBytes[4] = 0;
        saveBytes[5] = 0;
        saveBytes[6] = 8;
        saveBytes[7] = 2;
        saveBytes[8] = 0;
        saveBytes[9] = 0;
        saveBytes[10] = 64;
        ensureDefaults(-1);
        for (int i = 0; i < 24; i++) {
            saveBytes[56 + i] = daySchedule[i];
        }
        for (int i = 0; i < 20; i++) {
            slimeSpots[i] = 0;
        }
    }

    /**
     * Writes the starting per-fish stats for fish 0; -1 is the value resetSave passes. Any other
     * fish type leaves the bytes unchanged.
     */
    public static final void ensureDefaults(int fishType) {
        if (fishType == -1 || fishType == 0) {
            // Favourite food is a random 0..2.
            saveBytes[11] = (byte) ((random.nextInt() & 0xff) % 3);
            saveBytes[12] = 8;
            saveBytes[13] = 50;
            saveBytes[14] = 50;
            saveBytes[15] = 75;
            saveBytes[16] = 75;
            saveBytes[17] = 75;
            saveBytes[18] = 0;
            saveBytes[19] = 0;
            saveBytes[20] = 0;
            saveBytes[21] = 0;
            saveBytes[22] = 0;
            saveBytes[23] = 0;
            saveBytes[24] = 0;
            saveBytes[25] = 0;
        }
    }

    /**
     * Fresh defaults come before initTables reads the stored record on screen 0.
     */
    public static final void initDefaults() {
        resetSave(true);
        GameCanvas.initSound(assetNames, null);
    }

    /**
     * Sets fonts, clock timing and key masks, then loads the first 80 bytes of the stored record
     * into saveBytes.
     */
    public final void initTables() {
        systemFonts[0] = new TextRenderer(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        systemFonts[1] = new TextRenderer(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        tickInterval = 1000;
        minuteStep = 1;
        thoughtDuration = 3000;
        keyCodes[0] = 40960;
        keyCodes[1] = 20480;
        keyCodes[2] = 1024;
        keyCodes[3] = 65536;
        keyCodes[4] = 0;
        keyCodes[5] = 1;
        keyCodes[6] = 66560;
        keyCodes[7] = 1024;
        keyCodes[8] = 0;
        keyCodes[9] = 8208;
        keyCodes[10] = 16448;
        keyCodes[11] = 4100;
        keyCodes[12] = 33024;
        keyCodes[13] = 2;
        keyCodes[14] = 8;
        keyCodes[15] = 128;
        keyCodes[16] = 512;
        keyCodes[17] = 65568;
        GameCanvas.loadRecord(saveBytes, 80);
    }

    /**
     * Syncs held asset groups with wanted: first drops groups not wanted, then queues groups
     * wanted but not held, then counts the queued bits. Worked: 6185 is 0x1829, which queues
     * sprites (8), fish (0x20) and tank (0x800); bits 1 and 0x1000 have no branch here. Each call
     * restarts the queues, dropping anything not yet loaded.
     */
    public final void requestAssets(int wanted) {
        shownSoftKey = -1;
        setSoftKeys(" ", " ");
        pendingImages = 0L;
        pendingData = 0L;
        pendingOther = 0L;
        screenFlags |= 0x200L;
        // Nulling the slots lets the collector reclaim the old images before loadNextAsset loads
        // others. Groups 0x40 and 0x2000 both use images[14] and infoData.
        if ((wanted & 4) == 0 && (loadedFlags & 4) != 0) {
            images[0] = null;
            images[1] = null;
            images[2] = null;
            loadedFlags &= ~4;
        }
        if ((wanted & 8) == 0 && (loadedFlags & 8) != 0) {
            images[9] = null;
            spriteData = null;
            images[17] = null;
            loadedFlags &= ~8;
        }
        if ((wanted & 0x20) == 0 && (loadedFlags & 0x20) != 0) {
            images[3] = null;
            nemoData = null;
            loadedFlags &= ~0x20;
        }
        if ((wanted & 0x40) == 0 && (loadedFlags & 0x40) != 0) {
            images[14] = null;
            infoData = null;
            loadedFlags &= ~0x40;
        }
        if ((wanted & 0x80) == 0 && (loadedFlags & 0x80) != 0) {
            images[11] = null;
            commonData = null;
            loadedFlags &= ~0x80;
        }
        if ((wanted & 0x800) == 0 && (loadedFlags & 0x800) != 0) {
            images[15] = null;
            loadedFlags &= ~0x800;
        }
        if ((wanted & 0x2000) == 0 && (loadedFlags & 0x2000) != 0) {
            images[14] = null;
            infoData = null;
            loadedFlags &= ~0x2000;
        }
        // loadedFlags is set as the group is queued, so a second call before loading finishes does
        // not queue it again.
        if ((wanted & 4) != 0 && (loadedFlags & 4) == 0) {
            pendingImages |= 7L;
            loadedFlags |= 4;
        }
        if ((wanted & 8) != 0 && (loadedFlags & 8) == 0) {
            pendingImages |= 8L;
            pendingData |= 1L;
            pendingImages |= 0x80L;
            loadedFlags |= 8;
        }
        if ((wanted & 0x20) != 0 && (loadedFlags & 0x20) == 0) {
            // Queuing the fish group also reloads stats; only fish 0 queues files here.
            loadStats();
            switch (selectedFish) {
                case 0:
                    pendingImages |= 0x200L;
                    pendingData |= 0x10L;
                    break;
                default:
                    break;
            }
            loadedFlags |= 0x20;
        }
        if ((wanted & 0x40) != 0 && (loadedFlags & 0x40) == 0) {
            pendingImages |= 0x8000000L;
            pendingData |= 0x400000L;
            loadedFlags |= 0x40;
        }
        if ((wanted & 0x80) != 0 && (loadedFlags & 0x80) == 0) {
            pendingImages |= 0x10000000L;
            pendingData |= 0x800000L;
            loadedFlags |= 0x80;
        }
        if ((wanted & 0x800) != 0 && (loadedFlags & 0x800) == 0) {
            // Only tank 0 queues an image here.
            switch (saveBytes[3]) {
                case 0:
                    pendingImages |= 0x100000000L;
                    break;
                default:
                    break;
            }
            loadedFlags |= 0x800;
        }
        if ((wanted & 0x2000) != 0 && (loadedFlags & 0x2000) == 0) {
            pendingImages |= 0x1000000000L;
            pendingData |= 0x20000000L;
            loadedFlags |= 0x2000;
        }
        loadCount = 0;
        loadTotal = 0;
        // Counts every set bit across the three queues.
        for (int bit = 0; bit < 64; bit++) {
            if ((pendingImages >> bit & 1L) == 1L) {
                loadTotal++;
            }
            if ((pendingData >> bit & 1L) == 1L) {
                loadTotal++;
            }
            if ((pendingOther >> bit & 1L) == 1L) {
                loadTotal++;
            }
        }
    }

    // Loads one pending asset per call so the progress bar can advance between frames.
    public final void loadNextAsset() {
        System.gc();
        // The order of this chain is the load order. pendingOther bits are only cleared, with
        // nothing loaded for them.
        if ((pendingOther & 2L) == 2L) {
            pendingOther &= ~2L;
        } else if ((pendingOther & 1L) == 1L) {
            pendingOther &= ~1L;
        } else if ((pendingOther & 4L) == 4L) {
            pendingOther &= ~4L;
        } else if ((pendingOther & 8L) == 8L) {
            pendingOther &= ~8L;
        } else if ((pendingOther & 0x10L) == 0x10L) {
            pendingOther &= ~0x10L;
        } else if ((pendingOther & 0x20L) == 0x20L) {
            pendingOther &= ~0x20L;
        } else if ((pendingOther & 0x40L) == 0x40L) {
            pendingOther &= ~0x40L;
        } else if ((pendingImages & 1L) == 1L) {
            images[0] = loadImage("logo_disney.png");
            pendingImages &= ~1L;
        } else if ((pendingImages & 2L) == 2L) {
            images[1] = loadImage("logo_hudson.png");
            pendingImages &= ~2L;
        } else if ((pendingImages & 4L) == 4L) {
            images[2] = loadImage("logo_upstart.png");
            pendingImages &= ~4L;
        } else if ((pendingImages & 8L) == 8L) {
            images[9] = loadImage("aquarium.png");
            pendingImages &= ~8L;
        } else if ((pendingData & 1L) == 1L) {
            spriteData = loadData("aquarium.dat", 0);
            pendingData &= ~1L;
        } else if ((pendingImages & 0x80L) == 0x80L) {
            // Tries one title image and falls back to a second; if both fail, images[17] keeps its
            // earlier value.
            try {
                images[17] = Image.createImage("/title__es.png");
            } catch (Exception e) {
                try {
                    images[17] = Image.createImage("/titlelogo.png");
                } catch (Exception e2) {}
            }
            pendingImages &= ~0x80L;
        } else if ((pendingImages & 0x200L) == 0x200L) {
            images[3] = loadImage("nemo1.png");
            pendingImages &= ~0x200L;
        } else if ((pendingData & 0x10L) == 0x10L) {
            nemoData = loadData("nemo1.dat", 21);
            pendingData &= ~0x10L;
        } else if ((pendingImages & 0x200000L) == 0x200000L) {
            images[3] = loadImage("gill1.png");
            pendingImages &= ~0x200000L;
        } else if ((pendingData & 0x10000L) == 0x10000L) {
            nemoData = loadData("gill1.dat", 22);
            pendingData &= ~0x10000L;
        } else if ((pendingImages & 0x8000L) == 0x8000L) {
            images[3] = loadImage("bloat1.png");
            pendingImages &= ~0x8000L;
        } else if ((pendingData & 0x400L) == 0x400L) {
            nemoData = loadData("bloat1.dat", 23);
            pendingData &= ~0x400L;
        } else if ((pendingImages & 0x8000000L) == 0x8000000L) {
            images[14] = loadImage("information.png");
            pendingImages &= ~0x8000000L;
        } else if ((pendingData & 0x400000L) == 0x400000L) {
            infoData = loadData("information.dat", 1);
            pendingData &= ~0x400000L;
        } else if ((pendingImages & 0x10000000L) == 0x10000000L) {
            images[11] = loadImage("game_common.png");
            pendingImages &= ~0x10000000L;
        } else if ((pendingData & 0x800000L) == 0x800000L) {
            commonData = loadData("game_common.dat", 2);
            pendingData &= ~0x800000L;
        } else if ((pendingImages & 0x100000000L) == 0x100000000L) {
            images[15] = loadImage("tank_volcano.png");
            pendingImages &= ~0x100000000L;
        } else if ((pendingImages & 0x200000000L) == 0x200000000L) {
            images[15] = loadImage("tank_shipwreck.png");
            pendingImages &= ~0x200000000L;
        } else if ((pendingImages & 0x1000000000L) == 0x1000000000L) {
            images[14] = loadImage("gauge.png");
            pendingImages &= ~0x1000000000L;
        } else if ((pendingData & 0x20000000L) == 0x20000000L) {
            infoData = loadData("gauge.dat", 3);
            pendingData &= ~0x20000000L;
        }
        // Flag 0x400 tells drawScreen the queue is empty so the loading bar can close.
        if (pendingImages == 0L && pendingData == 0L && pendingOther == 0L) {
            screenFlags |= 0x400L;
            System.gc();
        }
    }

    // Maps a data index to its entry in dat.wad.
    public final byte[] loadData(String filename, int index) {
        loadCount++;
        // -1 reads the named file. Any other index subtracts the number of indexes below it that
        // have no entry. Worked: 3 stays entry 3, while 21 skips 17 and gives entry 4.
        if (index != -1) {
            int skipped = 0;
            if (index >= 4) {
                skipped += 6;
            }
            if (index >= 10) {
                skipped++;
            }
            if (index >= 11) {
                skipped++;
            }
            if (index >= 12) {
                skipped += 3;
            }
            if (index >= 15) {
                skipped++;
            }
            if (index >= 16) {
                skipped++;
            }
            if (index >= 17) {
                skipped++;
            }
            if (index >= 18) {
                skipped++;
            }
            if (index >= 19) {
                skipped++;
            }
            if (index >= 20) {
                skipped++;
            }
            if (index >= 22) {
                skipped++;
            }
            if (index >= 23) {
                skipped++;
            }
            // The filename is not used on this path.
            return GameCanvas.readPackedBytes(GameCanvas.openPackedResource("dat.wad", index - skipped));
        }
        return GameCanvas.loadResource(filename);
    }

    /**
     * Loads "/" + filename, printing the stack trace and returning null on failure. gc is
     * requested before and after the decode.
     */
    public final Image loadImage(String filename) {
        loadCount++;
        Image img = null;
        System.gc();
        try {
            img = Image.createImage(new StringBuffer().append("/").append(filename).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        return img;
    }

    /**
     * Draws len digits right to left with digit sprites 13..22 spaced 7 px, padding with zeros and
     * dropping higher digits: 7 with len 2 shows 07, and 123 shows 23. Negative values show as
     * zeros.
     */
    public static final void drawNumber(Graphics g, int val, int len, int x, int y) {
        int rest = Math.max(val, 0);
        for (int i = 0; i < len; i++) {
            drawSprite(g, images[9], spriteData, 13 + rest - rest / 10 * 10, x + (len - i - 1) * 7, y, 20);
            rest /= 10;
        }
    }

    /**
     * Sheet frame = action * frameCount + frame; anchor 3 centres it on the point.
     */
    public static final void drawFish(Graphics g, int x, int y) {
        drawSprite(g, images[3], nemoData, fish.action * fish.frameCount + fish.frame, x, y, 3);
    }

    // Each frame uses 8 bytes: source x, source y, width, height, anchor width, anchor height, offset x, offset y.
    public static final void drawSprite(Graphics g, Image img, byte[] data, int n, int x, int y, int anchor) {
        int offx = data[(n << 3) + 6] & 0xFF;
        int offy = data[(n << 3) + 7] & 0xFF;
        int pw = data[(n << 3) + 2] & 0xFF;
        int ph = data[(n << 3) + 3] & 0xFF;
        int px = data[(n << 3) + 0] & 0xFF;
        int py = data[(n << 3) + 1] & 0xFF;
        int anchorW = data[(n << 3) + 4] & 0xFF;
        int anchorH = data[(n << 3) + 5] & 0xFF;
        // HCENTER moves left by half anchorW and RIGHT by all of it; VCENTER and BOTTOM do the
        // same vertically with anchorH. Other anchors draw from the top-left.
        int dx = 0;
        int dy = 0;
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            dx = 0 - (anchorW >> 1);
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            dx = 0 - anchorW;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            dy = 0 - (anchorH >> 1);
        } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            dy = 0 - anchorH;
        }
        // Draws the whole sheet under the current clip intersected with the frame's box. Worked:
        // source (10, 20), an 8 by 6 frame and anchor box, no offset, drawn at (50, 40) with
        // anchor 3: dx -4 and dy -3, box (46, 37) to (54, 43), sheet placed at (36, 17).
        int clipX = GameCanvas.clipX();
        int clipY = GameCanvas.clipY();
        int clipW = GameCanvas.clipWidth();
        int clipH = GameCanvas.clipHeight();
        int left = x + offx + dx;
        int top = y + offy + dy;
        int clipLeft = Math.max(clipX, left);
        int clipRight = Math.min(clipX + clipW, left + pw);
        int clipTop = Math.max(clipY, top);
        GameCanvas.clipTo(g, clipLeft, clipTop, clipRight - clipLeft, Math.min(clipY + clipH, top + ph) - clipTop);
        g.drawImage(img, x - px + offx + dx, y - py + offy + dy, 0);
        // Restores the clip pushed by clipTo.
        GameCanvas.popClip(g);
    }

    /**
     * Packs the fields, copies bytes 0..79 into a new array as long as saveBytes, and passes that
     * array to updateRecord.
     */
    public static final void saveToStore() {
        storeStats();
        byte[] saveVar = new byte[saveBytes.length];
        for (int i = 0; i < 80; i++) {
            saveVar[i] = saveBytes[i];
        }
        GameCanvas.updateRecord(saveVar, saveBytes.length);
    }

    /**
     * Refreshes saveBytes in memory only; screen 10 and the options close item call saveToStore.
     */
    public static final void save() {
        storeStats();
    }

    /**
     * Clears game objects and counters, sets cursor, layers and modes for gameType, and places the
     * cursor at the bottom centre. Worked: cursorH 17 gives cursorStartY 103, and cursorW 12 gives
     * 3 px steps with a 6 px margin. Game 2 keeps the previous cursor size.
     */
    public final void initLevel() {
        for (int i = 0; i < 20; i++) {
            gameObjects[i] = 0L;
        }
        for (int i = 0; i < 3; i++) {
            counts[i] = 0;
            limits[i] = 0;
        }
        switch (gameType) {
            case 1:
                cursorW = 12;
                cursorH = 17;
                backLayerFlags = 0;
                midLayerFlags = 0;
                // 96 is 0x20 | 0x40: the second cursor style and the slime gauge.
                frontLayerFlags = 96;
                modeFlags = 1;
                stateFlags = 0;
                phaseFlags = 2;
                fishMoveDuration = fish.resetDuration;
                break;
            case 2:
                backLayerFlags = 0;
                midLayerFlags = 2;
                frontLayerFlags = 0;
                // 66 is 2 | 0x40: objects update and food spawns. stateFlags 0x100 waits for the
                // first food, and limits[0] of 1 allows one food at a time.
                modeFlags = 66;
                stateFlags = 256;
                phaseFlags = 2;
                limits[0] = 1;
                fishMoveDuration = 10;
                break;
            case 3:
                cursorW = 12;
                cursorH = 12;
                backLayerFlags = 0;
                midLayerFlags = 0;
                // Front layer bit 1 shows the first cursor style.
                frontLayerFlags = 1;
                modeFlags = 1;
                stateFlags = 0;
                phaseFlags = 2;
                fishMoveDuration = fish.resetDuration;
                break;
            case 5:
                level = savedLevel;
                cursorW = 12;
                cursorH = 12;
                backLayerFlags = 0;
                midLayerFlags = 2;
                // 136 is 8 | 0x80: HUD and cell markers. phaseFlags 65 is 1 | 0x40, so the round
                // opens with its intro instead of play.
                frontLayerFlags = 136;
                modeFlags = 2;
                stateFlags = 0;
                phaseFlags = 65;
                timeLeft = 90;
                timeMax = timeLeft;
                fishMoveDuration = 10;
                break;
            default:
                break;
        }
        animFrame = 0;
        animDelay = 6;
        animLength = 3;
        animTick = 0;
        cursorWPrev = cursorW;
        cursorHPrev = cursorH;
        cursorStartY = 120 - cursorHPrev;
        cursorX = 60;
        cursorY = cursorStartY;
        // Blink timing here uses stateTime, the clock updateGame's countdown compares against.
        lastBlink = GameCanvas.stateTime;
        spawnTime = GameCanvas.frameTicks;
        halfW = cursorW >> 1;
        halfH = cursorH >> 1;
        quarterW = cursorW >> 2;
        quarterH = cursorH >> 2;
        startLevel = level;
        blink = true;
    }

    // Game objects pack type (4 bits), x (10, at 4), y (10, at 14), color (2, at 24), delay (4, at 26),
    // state (4, at 30), counter (4, at 34), visibility (2, at 38) and radius (6, at 40).
    public final void paintLevelOverlay(Graphics g, int layer) {
        // Draws nothing outside a mini game; otherwise draws the items enabled in the given
        // layer's flags.
        if (gameType == 0) {
            return;
        }
        int layerFlags = 0;
        switch (layer) {
            case 1:
                layerFlags = backLayerFlags;
                break;
            case 2:
                layerFlags = midLayerFlags;
                break;
            case 3:
                layerFlags = frontLayerFlags;
                break;
            default:
                break;
        }
        if ((layerFlags & 2) == 2) {
            for (int i = 0; i < 20; i++) {
                int type;
                if ((type = (int) (gameObjects[i] & 0xfL)) != 0) {
                    int x = (int) (gameObjects[i] >> 4 & 0x3ffL) - cameraX;
                    int y = (int) (gameObjects[i] >> 14 & 0x3ffL) - cameraY;
                    int color = (int) (gameObjects[i] >> 24 & 3L);
                    int state = (int) (gameObjects[i] >> 30 & 0xfL);
                    int visible = (int) (gameObjects[i] >> 38 & 3L);
                    int radius = (int) (gameObjects[i] >> 40 & 0x3fL);
                    if (visible != 0) {
                        switch (type) {
                            case 1:
                                {
                                    // Eaten food (state 3) uses frames 3..5 instead of 0..2.
                                    int base = state == 3 ? 3 : 0;
                                    drawSprite(g, images[11], commonData, base + color, x, y, 3);
                                    break;
                                }
                            case 5:
                                // A cell fills while playback runs (0x20) and it is not idle. The
                                // ring is drawn twice, 1 px apart. Worked: radius 0 gives a 32 px
                                // circle and radius 10 a 52 px one.
                                if (state != 0 && (modeFlags & 0x20) == 0x20) {
                                    g.setColor(colors[color]);
                                    g.fillArc(x - (radius + 16), y - (radius + 16), 2 * (radius + 16),
                                            2 * (radius + 16), 0, 360);
                                }
                                g.setColor(colors[color]);
                                g.drawArc(x - (radius + 16), y - (radius + 16), 2 * (radius + 16), 2 * (radius + 16),
                                        0, 360);
                                g.drawArc(x - (radius + 1 + 16), y - (radius + 1 + 16), 2 * (radius + 1 + 16),
                                        2 * (radius + 1 + 16), 0, 360);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        if ((layerFlags & 0x80) == 0x80) {
            for (int i = 0; i < 20; i++) {
                if ((int) (gameObjects[i] & 0xfL) == 5) {
                    // Marker sprite per cell color, taken from a packed constant.
                    drawSprite(g, images[9], spriteData, 13 + (38705 >> 4 * (int) (gameObjects[i] >> 24 & 3L) & 0xf),
                            (int) (gameObjects[i] >> 4 & 0x3ffL) - cameraX,
                            (int) (gameObjects[i] >> 14 & 0x3ffL) - cameraY, 3);
                }
            }
        }
        // Banner text on a band whose top sits about 2 px above the text; both are placed around
        // (playHeight + fish.height) / 2, with the text centred on slideX.
        if ((layerFlags & 4) == 4) {
            GameCanvas.textBuffer.setLength(0);
            switch (resultKind) {
                case 1:
                    GameCanvas.textBuffer.append(GameCanvas.strings[91]);
                    GameCanvas.textBuffer.append(" ");
                    GameCanvas.textBuffer.append(level);
                    break;
                case 2:
                    GameCanvas.textBuffer.append(GameCanvas.strings[87]);
                    break;
                case 3:
                    GameCanvas.textBuffer.append(GameCanvas.strings[88]);
                    break;
                default:
                    break;
            }
            g.setColor(2506059);
            g.fillRect(0, playHeight + fish.height - 4 >> 1, playWidth, getLineHeight() + 4);
            systemFonts[1].color = 16777215;
            systemFonts[1].drawText(g, GameCanvas.textBuffer.toString(), slideX, playHeight + fish.height >> 1, 17);
        }
        // HUD: clock icon, time left blinking below 10, hits, a separator and sequenceLength at
        // the top, and the level at the bottom left.
        if ((layerFlags & 8) == 8) {
            drawSprite(g, images[11], commonData, 12, 2, 2, 20);
            if (timeLeft >= 10 || blink) {
                drawNumber(g, timeLeft, 3, 11, 4);
            }
            drawNumber(g, hits, 2, GameCanvas.viewWidth - 46, 4);
            drawSprite(g, images[9], spriteData, 23, GameCanvas.viewWidth - 32, 4, 20);
            drawNumber(g, sequenceLength, 2, GameCanvas.viewWidth - 25, 4);
            drawNumber(g, level, 2, 2, GameCanvas.viewHeight - 9);
        }
        // Ten pips: full when slime exceeds i * 10 + 5, half when it exceeds i * 10, else empty.
        // Worked: slime 27 gives pips 0 and 1 full, pip 2 half and the rest empty; with playWidth
        // 120 the gap is 0 and pips start at x 5.
        if ((layerFlags & 0x40) == 0x40) {
            int gap = (playWidth - 110) / 11;
            int startX = playWidth - 9 * gap - 110 >> 1;
            for (int i = 0; i < 10; i++) {
                int frame;
                if (slime > i * 10 + 5) {
                    frame = 13;
                } else if (slime > i * 10) {
                    frame = 14;
                } else {
                    frame = 15;
                }
                drawSprite(g, images[11], commonData, frame, startX + i * (11 + gap), playHeight - 1, 36);
            }
        }
        // Cursor frames 9..11 for layer bit 1 and 6..8 for bit 0x20, stepped by animFrame.
        if ((layerFlags & 1) == 1) {
            drawSprite(g, images[11], commonData, 9 + animFrame, cursorX - cameraX, cursorY - cameraY, 3);
        }
        if ((layerFlags & 0x20) == 0x20) {
            drawSprite(g, images[11], commonData, 6 + animFrame, cursorX - cameraX, cursorY - cameraY, 3);
        }
    }

    /**
     * Steps each object's state machine once per frame while modeFlags has bit 2, then repacks it;
     * a removed object becomes 0.
     */
    public final void updateObjects() {
        if ((modeFlags & 2) != 2) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            int type;
            if ((type = (int) (gameObjects[i] & 0xfL)) != 0) {
                int x = (int) (gameObjects[i] >> 4 & 0x3ffL);
                int y = (int) (gameObjects[i] >> 14 & 0x3ffL);
                int color = (int) (gameObjects[i] >> 24 & 3L);
                int delay = (int) (gameObjects[i] >> 26 & 0xfL);
                int state = (int) (gameObjects[i] >> 30 & 0xfL);
                int counter = (int) (gameObjects[i] >> 34 & 0xfL);
                int visible = (int) (gameObjects[i] >> 38 & 3L);
                int radius = (int) (gameObjects[i] >> 40 & 0x3fL);
                boolean remove = false;
                boolean wiggle = false;
                switch (type) {
                    case 1:
                    case 2:
                        // Falling food: state 0 falls 2 px every delay + 1 frames until y 113,
                        // then bubbles and waits 15 frames in state 1. State 2 blinks every 5
                        // frames for 15 frames, then removes the object and lowers its kind's
                        // count. State 3, eaten, hides after its delay and becomes 4, which
                        // updateFeedGame scores.
                        switch (state) {
                            case 0:
                                if (counter < delay) {
                                    counter++;
                                    break;
                                }
                                counter = 0;
                                if (y < 113) {
                                    y += 2;
                                    if (y % 10 == 0) {
                                        wiggle = true;
                                    }
                                    break;
                                }
                                addEffect(x, y, 0);
                                delay = 15;
                                counter = 0;
                                state = 1;
                                break;
                            case 1:
                                if (counter < delay) {
                                    counter++;
                                    break;
                                }
                                counter = 0;
                                state = 2;
                                break;
                            case 2:
                                if (counter < delay) {
                                    if (counter % 5 == 0) {
                                        visible = visible == 0 ? 1 : 0;
                                    }
                                    counter++;
                                    break;
                                }
                                if (type == 1) {
                                    counts[0]--;
                                } else {
                                    counts[1]--;
                                }
                                remove = true;
                                break;
                            case 3:
                                if (counter < delay) {
                                    counter++;
                                    break;
                                }
                                visible = 0;
                                state = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        {
                            // Memory cell: state 5 grows the ring 2 per frame up to 10, playing
                            // the color's sound and moving the cursor on its first frame. State 7
                            // shrinks it to 0 and, 1500 ms after flashStart, becomes 8 with the
                            // cursor reset. States 6 and 8 wait for updateGame's playback.
                            switch (state) {
                                case 5:
                                    if (radius == 0) {
                                        flashStart = GameCanvas.frameTicks;
                                        requestSound(6 + color, 0);
                                        cursorX = x;
                                        cursorY = y;
                                    }
                                    if (radius < 10) {
                                        radius += 2;
                                        break;
                                    }
                                    state = 6;
                                    break;
                                case 7:
                                    if (radius > 0) {
                                        radius -= 2;
                                        break;
                                    }
                                    if (Math.abs(flashStart - GameCanvas.frameTicks) > 1500L) {
                                        state = 8;
                                        cursorX = 60;
                                        cursorY = 60 + fish.height;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Every delay + 1 frames each 2-bit value of the cell's pattern steps
                            // by one, 3 wrapping to 0.
                            if (counter < delay) {
                                counter++;
                                break;
                            }
                            counter = 0;
                            int pattern = 0;
                            for (int cell = 0; cell < 12; cell++) {
                                pattern = pattern << 2 | ((cellPatterns[i] >> 2 * (11 - cell) & 3) + 1) % 4;
                            }
                            cellPatterns[i] = pattern;
                            break;
                        }
                    default:
                        break;
                }
                // Applied after the state machine, so the sideways step uses the new y.
                if (wiggle) {
                    x += 2 * ((random.nextInt() & 0xff) % 2) - 1;
                }
                gameObjects[i] = remove ? 0L
                        : type | (long) x << 4 | (long) y << 14 | (long) color << 24 | (long) delay << 26
                        | (long) state << 30 | (long) counter << 34 | (long) visible << 38 | (long) radius << 40;
            }
        }
    }

    /**
     * Per-frame mini game logic: reads input, runs objects, timer, flash and playback, resolves
     * finished action animations, drives the fish, and runs the intro, play and result phases. The
     * stateFlags bits are one-shot requests that each block clears when it acts.
     */
    public final void updateGame() {
        if ((modeFlags & 1) == 1) {
            switch (gameType) {
                case 1:
                case 3:
                    // Held keys move the cursor a quarter of its size per frame, diagonals on both
                    // axes, then it is clamped so half the cursor stays inside the play area.
                    if (GameCanvas.isKeyHeld(keyCodes[9])) {
                        cursorX -= quarterW;
                    }
                    if (GameCanvas.isKeyHeld(keyCodes[10])) {
                        cursorX += quarterW;
                    }
                    if (GameCanvas.isKeyHeld(keyCodes[11])) {
                        cursorY -= quarterH;
                    }
                    if (GameCanvas.isKeyHeld(keyCodes[12])) {
                        cursorY += quarterH;
                    }
                    if (GameCanvas.isKeyHeld(keyCodes[13])) {
                        cursorX -= quarterW;
                        cursorY -= quarterH;
                    }
                    if (GameCanvas.isKeyHeld(keyCodes[14])) {
                        cursorX += quarterW;
                        cursorY -= quarterH;
                    }
                    if (GameCanvas.isKeyHeld(keyCodes[15])) {
                        cursorX -= quarterW;
                        cursorY += quarterH;
                    }
                    if (GameCanvas.isKeyHeld(keyCodes[16])) {
                        cursorX += quarterW;
                        cursorY += quarterH;
                    }
                    if (cursorX < halfW) {
                        cursorX = halfW;
                    } else if (cursorX > playWidth - halfW) {
                        cursorX = playWidth - halfW;
                    }
                    if (cursorY < halfH) {
                        cursorY = halfH;
                    } else if (cursorY > playHeight - halfH) {
                        cursorY = playHeight - halfH;
                    }
                    // The press saves the cursor as the action point and starts the cursor
                    // animation; the action itself resolves when the animation ends.
                    if (GameCanvas.isKeyPressed(keyCodes[17])) {
                        dragX = cursorX;
                        dragY = cursorY;
                        stateFlags |= 1;
                        if ((frontLayerFlags & 1) == 1) {
                            requestSound(3, 0);
                        } else if ((frontLayerFlags & 0x20) == 0x20) {
                            requestSound(1, 0);
                        }
                        if (gameType == 3 && saveBytes[1] == 1) {}
                    }
                    break;
                case 5:
                    {
                        // Diagonal keys pick cells 0..3 in initSpecial's order, top-left to
                        // bottom-right; when several are held, the later check wins. Picks are
                        // ignored while one is resolving (stateFlags 4).
                        int slot = -1;
                        if (GameCanvas.isKeyHeld(keyCodes[13])) {
                            slot = 0;
                        }
                        if (GameCanvas.isKeyHeld(keyCodes[14])) {
                            slot = 1;
                        }
                        if (GameCanvas.isKeyHeld(keyCodes[15])) {
                            slot = 2;
                        }
                        if (GameCanvas.isKeyHeld(keyCodes[16])) {
                            slot = 3;
                        }
                        if (slot != -1 && (stateFlags & 4) != 4) {
                            cursorX = (int) (gameObjects[slot] >> 4 & 0x3ffL);
                            cursorY = (int) (gameObjects[slot] >> 14 & 0x3ffL);
                            dragX = cursorX;
                            dragY = cursorY;
                            pickedIndex = slot;
                            stateFlags |= 1;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        updateObjects();
        // Each full blink cycle of about 1000 ms takes a second off. At 0 the result phase starts
        // (68 is 4 | 0x40) and the timer stops.
        if ((modeFlags & 4) == 4 && Math.abs(GameCanvas.stateTime - lastBlink) > 500L) {
            lastBlink = GameCanvas.stateTime;
            blink = !blink;
            if (blink) {
                if (timeLeft > 0) {
                    timeLeft--;
                } else {
                    phaseFlags = 68;
                    modeFlags &= ~4;
                }
            }
        }
        // For 1000 ms after flashTime pickIndex cycles every 6 frames; after that the flash layer
        // and mode bit are cleared.
        if ((modeFlags & 8) == 8) {
            if (Math.abs(GameCanvas.frameTicks - flashTime) < 1000L) {
                flashTicks++;
                if (flashTicks % 6 == 0) {
                    pickIndex = (pickIndex + 1) % 3;
                }
            } else {
                backLayerFlags &= ~0x10;
                modeFlags &= ~8;
            }
        }
        // Drives one cell per step: idle 0 to grow 5, grown 6 to shrink 7, done 8 back to 0 with
        // the next step. updateObjects moves 5 to 6 and 7 to 8. After the last step the cursor,
        // input and timer turn on (5 is 1 | 4).
        if ((modeFlags & 0x10) == 0x10) {
            if (playbackIndex < sequenceLength) {
                modeFlags |= 0x20;
                int cell = (int) (sequence >> 2 * playbackIndex & 3L);
                int state;
                switch (state = (int) (gameObjects[cell] >> 30 & 0xfL)) {
                    case 0:
                        state = 5;
                        break;
                    case 6:
                        state = 7;
                        break;
                    case 8:
                        state = 0;
                        playbackIndex++;
                        break;
                    default:
                        break;
                }
                gameObjects[cell] &= ~0x3c0000000L;
                gameObjects[cell] |= (long) state << 30;
            } else {
                modeFlags &= ~0x20;
                modeFlags &= ~0x10;
                frontLayerFlags |= 1;
                modeFlags |= 5;
                playbackIndex = 0;
            }
        }
        // The animation lasts animDelay * animLength frames, 18 with 6 and 3. The action then
        // resolves once, provided no earlier action is pending and the game is in play.
        if ((stateFlags & 1) == 1) {
            animTick++;
            if (animTick >= animDelay) {
                animTick = 0;
                animFrame++;
            }
            if (animFrame >= animLength) {
                animFrame = 0;
                animTick = 0;
                stateFlags &= ~1;
                if ((stateFlags & 4) != 4 && (phaseFlags & 2) == 2) {
                    switch (gameType) {
                        case 1:
                            {
                                for (int slot = 0; slot < 20; slot++) {
                                    if (slimeSpots[slot] != 0) {
                                        int amount = slimeSpots[slot] & 0xf;
                                        int x = slimeSpots[slot] >> 4 & 0x3ff;
                                        int y = slimeSpots[slot] >> 14 & 0x3ff;
                                        // Every spot whose 12 by 14 box holds the tap loses one
                                        // unit and one point of slime; an emptied spot frees its
                                        // slot.
                                        if (dragX >= x - 6 && dragX < x + 6 && dragY >= y - 7 && dragY < y + 7) {
                                            if (amount > 0) {
                                                amount--;
                                                adjustStat(8, 1);
                                            }
                                            if (amount == 0) {
                                                x = 0;
                                                y = 0;
                                            }
                                            slimeSpots[slot] = x << 4 | y << 14 | amount;
                                        }
                                    }
                                }
                                stateFlags |= 8;
                                break;
                            }
                        case 3:
                            {
                                // The last seven tapped cells are kept as 9-bit masks in gridState.
                                int cellBit = 1 << dragX / 40 % 3 + 3 * (dragY / 40 % 3);
                                // The mask above is 1 << (col + 3 * row) on 40 px cells, since
                                // shift binds lower than +: a tap at (50, 90) is col 1, row 2,
                                // mask 128. The loop keeps the last match, which is the oldest of
                                // the seven.
                                int repeatIndex = -1;
                                for (int past = 0; past < 7; past++) {
                                    if (cellBit == (int) (gridState >> past * 9 & 0x1ffL)) {
                                        repeatIndex = past;
                                    }
                                }
                                // Shifting by 9 drops the oldest mask out of the 63 bits in use.
                                gridState <<= 9;
                                gridState &= ~0x1ffL;
                                gridState |= (long) cellBit;
                                // A cell not among the last seven gives happiness +25 and energy
                                // +60. A repeat whose oldest copy is among the four newest gives
                                // energy +50, an older one +60.
                                if (repeatIndex == -1) {
                                    adjustStat(5, 25);
                                    adjustStat(1, 60);
                                } else if (repeatIndex >= 0 && repeatIndex <= 3) {
                                    adjustStat(1, 50);
                                } else {
                                    adjustStat(1, 60);
                                }
                                // The fish then swims to the tap, with two hearts and two bubbles
                                // at the bottom.
                                stateFlags |= 2;
                                for (int n = 0; n < 2; n++) {
                                    addEffect((random.nextInt() & 0xff) % 120, 110, 1);
                                    addEffect((random.nextInt() & 0xff) % 120, 113, 0);
                                }
                                break;
                            }
                        case 5:
                            stateFlags |= 0x400;
                            break;
                        default:
                            break;
                    }
                    // Blocks further actions until cleared. Cleaning clears it at once through bit
                    // 8; otherwise onEvent(6) clears it.
                    stateFlags |= 4;
                }
            }
        }
        // Game 2 waits until its first food, in slot 0, falls below half of fish.minY on screen,
        // then sends the fish to it.
        if ((stateFlags & 0x100) == 0x100 && counts[0] == 1
                && (int) (gameObjects[0] >> 14 & 0x3ffL) - cameraY > fish.minY >> 1) {
            stateFlags &= ~0x100;
            stateFlags |= 0x40;
        }
        if ((stateFlags & 0x40) == 0x40) {
            fish.clearActions();
            fish.queueAction(Actor.COMMAND_MOVE, 60, 60, fishMoveDuration);
            fish.queueAction(Actor.COMMAND_STATE, 2, 2, 2);
            stateFlags &= ~0x40;
            stateFlags |= 0x80;
        }
        // On each idle frame the fish is pointed at slot 0's position.
        if ((stateFlags & 0x80) == 0x80 && !fish.isBusy()) {
            fish.followTo((int) (gameObjects[0] >> 4 & 0x3ffL), (int) (gameObjects[0] >> 14 & 0x3ffL), false,
                    false);
        }
        // Sends the fish to the action point, with a different lead-in when the fish is inactive
        // and pendingMode is 1. The queue ends with flag 6, the number onEvent uses to release
        // stateFlags 4.
        if ((stateFlags & 2) == 2) {
            fish.clearActions();
            if (!fish.active && pendingMode == 1) {
                fish.queueAction(Actor.COMMAND_STATE, 1, 200, 1);
                fish.queueAction(Actor.COMMAND_FLAG, 4, 0, 0);
                fish.queueAction(Actor.COMMAND_FLAG, 1, 0, 0);
            } else {
                fish.queueAction(Actor.COMMAND_STATE, 3, 2, 2);
                if (fish.type == 2) {
                    fish.queueAction(Actor.COMMAND_STATE, 3, 0, 2);
                }
            }
            fish.queueAction(Actor.COMMAND_MOVE, dragX, dragY, fishMoveDuration);
            fish.queueAction(Actor.COMMAND_DELAY, 1, 2, 0);
            fish.queueAction(Actor.COMMAND_FLAG, 6, 0, 0);
            stateFlags &= ~2;
        }
        if ((stateFlags & 8) == 8) {
            addEffect(dragX, dragY, 1);
            addEffect(dragX, dragY - 2, 0);
            stateFlags &= ~0xc;
        }
        if ((stateFlags & 0x10) == 0x10) {
            fish.followTo(dragX, dragY, gameType == 3, true);
            fish.queueAction(Actor.COMMAND_FLAG, 6, 0, 0);
            stateFlags &= ~0x10;
        }
        // Compares the pick with the sequence step at hits: a match counts a hit, a miss costs 5
        // seconds. The fish carries the pick out and back between flags 8 and 9, matching
        // onEvent's layer events, then reacts.
        if ((stateFlags & 0x400) == 0x400) {
            int expected;
            if ((expected = (int) (sequence >> 2 * hits & 3L)) == pickedIndex) {
                hits++;
            } else {
                timeLeft -= 5;
            }
            fish.queueAction(Actor.COMMAND_FLAG, 8, pickedIndex, 0);
            fish.queueAction(Actor.COMMAND_MOVE, dragX, dragY, 5);
            fish.queueAction(Actor.COMMAND_FLAG, 9, pickedIndex, 0);
            fish.queueAction(Actor.COMMAND_MOVE, 60, 60, 5);
            fish.queueAction(Actor.COMMAND_STATE, expected == pickedIndex ? 2 : 14, 500, 1);
            fish.queueAction(Actor.COMMAND_STATE, 1, 0, 1);
            fish.queueAction(Actor.COMMAND_FLAG, 6, 0, 0);
            stateFlags &= ~0x400;
        }
        // Intro phase: the start bit resets the round and builds a new sequence, then the banner
        // slides to the centre, holds 1000 ms and slides out. Worked: with playWidth 120 it passes
        // 56, reaches 63 and is clamped to 60.
        if ((phaseFlags & 1) == 1) {
            if ((phaseFlags & 0x40) == 0x40) {
                fish.setControlled(false);
                fish.clearActions();
                // The fish swims to the centre only on the first round of this visit.
                if (level == startLevel) {
                    fish.queueAction(Actor.COMMAND_MOVE, 60, 60, fishMoveDuration);
                }
                fish.queueAction(Actor.COMMAND_STATE, 1, 1, 2);
                hits = 0;
                sequenceLength = 0;
                resultKind = 1;
                slideX = 0;
                frontLayerFlags |= 4;
                phaseFlags &= ~0x40;
                phaseFlags |= 8;
                stateFlags = 0;
                animFrame = 0;
                animDelay = 3;
                animLength = 3;
                animTick = 0;
                blink = true;
                initSpecial();
                cursorX = 60;
                cursorY = cursorStartY;
            }
            if ((phaseFlags & 8) == 8) {
                if (slideX < playWidth >> 1) {
                    slideX += 7;
                } else {
                    slideX = playWidth >> 1;
                    bannerTime = GameCanvas.frameTicks;
                    phaseFlags &= ~8;
                    phaseFlags |= 0x10;
                }
            }
            if ((phaseFlags & 0x10) == 0x10 && Math.abs(GameCanvas.frameTicks - bannerTime) > 1000L) {
                phaseFlags &= ~0x10;
                phaseFlags |= 0x20;
            }
            // Once the banner is off screen and the fish is idle, play begins: game 5 starts
            // playback with input and cursor off, other games turn on the cursor, input and timer.
            if ((phaseFlags & 0x20) == 0x20) {
                if (slideX < playWidth) {
                    slideX += 7;
                } else {
                    frontLayerFlags &= ~4;
                    if (!fish.isBusy()) {
                        phaseFlags &= ~0x21;
                        phaseFlags |= 2;
                        switch (gameType) {
                            case 5:
                                frontLayerFlags &= ~1;
                                modeFlags &= ~5;
                                modeFlags |= 0x10;
                                break;
                            default:
                                frontLayerFlags |= 1;
                                modeFlags |= 5;
                                break;
                        }
                    }
                }
            }
        }
        if ((phaseFlags & 2) == 2) {
            switch (gameType) {
                case 2:
                    updateFeedGame();
                    break;
                case 5:
                    updateMemoryGame();
                    break;
                default:
                    break;
            }
        }
        // Result phase: game 5 succeeds when every step was hit and gains 2 * level seconds up to
        // timeMax. Worked: level 3 with 80 left and a cap of 90 gives 86. Other games count as
        // failure here.
        if ((phaseFlags & 4) == 4) {
            if ((phaseFlags & 0x40) == 0x40) {
                boolean success = false;
                switch (gameType) {
                    case 5:
                        success = hits == sequenceLength;
                        if (hits == sequenceLength) {
                            timeLeft = Math.min(timeLeft + 2 * level, timeMax);
                        }
                        break;
                    default:
                        break;
                }
                resultKind = success ? 2 : 3;
                requestSound(resultKind == 2 ? 4 : 10, 0);
                fish.setControlled(false);
                fish.clearActions();
                if (gameType == 4) {
                    fish.queueAction(Actor.COMMAND_MOVE, 60, 60, fishMoveDuration);
                }
                fish.queueAction(Actor.COMMAND_STATE, resultKind == 2 ? 2 : 14, 1, 2);
                slideX = 0;
                frontLayerFlags &= ~1;
                frontLayerFlags |= 4;
                phaseFlags &= ~0x40;
                phaseFlags |= 8;
                modeFlags &= ~1;
            }
            if ((phaseFlags & 8) == 8) {
                if (slideX < playWidth >> 1) {
                    slideX += 7;
                } else {
                    slideX = playWidth >> 1;
                    bannerTime = GameCanvas.frameTicks;
                    phaseFlags &= ~8;
                    phaseFlags |= 0x10;
                }
            }
            if ((phaseFlags & 0x10) == 0x10 && Math.abs(GameCanvas.frameTicks - bannerTime) > 1000L) {
                phaseFlags &= ~0x10;
                phaseFlags |= 0x20;
            }
            // After the banner leaves and the fish is idle, success starts the next level's intro
            // with energy and happiness raised, and failure leaves the game. Energy +60 follows in
            // both cases.
            if ((phaseFlags & 0x20) == 0x20) {
                if (slideX < playWidth) {
                    slideX += 7;
                    return;
                }
                frontLayerFlags &= ~4;
                if (!fish.isBusy()) {
                    if (resultKind == 2) {
                        modeFlags = 2;
                        phaseFlags = 65;
                        level++;
                        adjustStat(1, 60);
                        adjustStat(5, 50);
                    } else {
                        exitScene();
                    }
                    adjustStat(1, 60);
                }
            }
        }
    }

    /**
     * Feed game: spawns food while modeFlags has 0x40 and checks the fish against each object.
     */
    public final void updateFeedGame() {
        if (gameType == 4 && hits == sequenceLength) {
            phaseFlags = 68;
            modeFlags &= ~4;
        }
        // Every spawnInterval ms a random kind 0..2 is tried. With initLevel's limits for game 2,
        // 1, 0 and 0, only kind 0 can pass, one at a time.
        if ((modeFlags & 0x40) == 0x40 && Math.abs(GameCanvas.frameTicks - spawnTime) > spawnInterval) {
            spawnTime = GameCanvas.frameTicks;
            int kind = (random.nextInt() & 0xff) % 3;
            if (counts[kind] < limits[kind]) {
                int slot = -1;
                for (int i = 0; i < 20; i++) {
                    if (gameObjects[i] == 0L) {
                        slot = i;
                        break;
                    }
                }
                if (slot != -1) {
                    counts[kind]++;
                    int type = 0;
                    int x = 0;
                    int color = 0;
                    int delay = 0;
                    int visible = 0;
                    switch (kind) {
                        case 0:
                            type = 1;
                            x = fish.minX + (random.nextInt() & 0xff) % (fish.maxX - fish.minX);
                            // Food color is the food chosen in the menu; delay 6 makes it fall 2
                            // px every seventh frame.
                            color = gameType == 4 ? (random.nextInt() & 0xff) % 3 : pickIndex;
                            delay = gameType == 2 ? 6 : Math.max(1, (10 - level) / 3);
                            visible = 1;
                            break;
                        default:
                            break;
                    }
                    // y, state and counter start at zero.
                    gameObjects[slot] = type | (long) x << 4 | (long) color << 24 | (long) delay << 26
                            | (long) visible << 38;
                }
            }
        }
        // Collision checks wait while 0x20 is set.
        if ((stateFlags & 0x20) == 0x20) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            int type = (int) (gameObjects[i] & 0xfL);
            int x = (int) (gameObjects[i] >> 4 & 0x3ffL);
            int y = (int) (gameObjects[i] >> 14 & 0x3ffL);
            int color = (int) (gameObjects[i] >> 24 & 3L);
            int delay = (int) (gameObjects[i] >> 26 & 0xfL);
            int state = (int) (gameObjects[i] >> 30 & 0xfL);
            int counter = (int) (gameObjects[i] >> 34 & 0xfL);
            int visible = (int) (gameObjects[i] >> 38 & 3L);
            boolean spawnEffect = false;
            boolean remove = false;
            switch (type) {
                case 1:
                    // Food within 6 px is eaten and enters state 3 for 10 frames. In game 2
                    // spawning stops, the fish waits or shows its favourite reaction, and its
                    // queue ends with flag 10, onEvent's leave event. Worked: hour 18 after a meal
                    // at 8 gives gap 10, energy +60 and tummy +40; gap 8 with the favourite gives
                    // tummy +60.
                    if (fish.isNear(x, y, 6) && state == 0) {
                        counter = 0;
                        delay = 10;
                        state = 3;
                        if (gameType == 2) {
                            modeFlags &= ~0x40;
                            fish.clearActions();
                            fish.queueAction(Actor.COMMAND_DELAY, 400, 1, 0);
                            if (favoriteFood == pickIndex) {
                                fish.queueAction(Actor.COMMAND_STATE, 2, 800, 1);
                            } else {
                                fish.queueAction(Actor.COMMAND_DELAY, 600, 1, 0);
                            }
                            fish.queueAction(Actor.COMMAND_FLAG, 10, 0, 0);
                            int gap;
                            if ((gap = Math.abs(hour - lastFeedHour)) >= 10) {
                                adjustStat(1, 60);
                                adjustStat(9, 40);
                            } else if (gap >= 7 && gap <= 9) {
                                if (favoriteFood == pickIndex) {
                                    adjustStat(1, 60);
                                    adjustStat(9, 60);
                                } else {
                                    adjustStat(1, 60);
                                    adjustStat(9, 50);
                                }
                            } else if (favoriteFood == pickIndex) {
                                adjustStat(1, 60);
                                adjustStat(9, 50);
                            } else {
                                adjustStat(1, 60);
                                adjustStat(9, 45);
                            }
                            lastFeedHour = hour;
                        }
                        requestSound(2, 0);
                    }
                    // State 4, set by updateObjects after the eaten delay, scores a hit and frees
                    // the slot.
                    if (state == 4) {
                        hits++;
                        counts[0]--;
                        remove = true;
                        spawnEffect = true;
                    }
                    break;
                case 2:
                    // Type 2 within 9 px: the fish reacts, the pick flash starts, collisions pause
                    // and the object blinks out through state 2.
                    if (fish.isNear(x, y, 9)) {
                        fish.clearActions();
                        fish.queueAction(Actor.COMMAND_STATE, 3, 1, 2);
                        fish.queueAction(Actor.COMMAND_STATE, 1, 0, 1);
                        fish.queueAction(Actor.COMMAND_FLAG, 6, 0, 0);
                        fish.queueAction(Actor.COMMAND_FLAG, 7, 0, 0);
                        flashTicks = 0;
                        flashTime = GameCanvas.frameTicks;
                        backLayerFlags |= 0x10;
                        modeFlags |= 8;
                        stateFlags &= ~0x10;
                        stateFlags |= 0x20;
                        counter = 0;
                        delay = 0;
                        state = 2;
                        spawnEffect = true;
                        requestSound(11, 0);
                    }
                    break;
                case 3:
                    // Type 3 within 6 px: the fish darts to a random x and the object blinks out.
                    if (fish.isNear(x, y, 6)) {
                        int fleeX = (random.nextInt() & 0xff) % 120;
                        fish.clearActions();
                        fish.queueAction(Actor.COMMAND_MOVE, fleeX, fish.posY, 5);
                        fish.queueAction(Actor.COMMAND_FLAG, 6, 0, 0);
                        fish.queueAction(Actor.COMMAND_FLAG, 7, 0, 0);
                        stateFlags &= ~0x10;
                        stateFlags |= 0x20;
                        counter = 0;
                        delay = 0;
                        state = 2;
                        spawnEffect = true;
                        requestSound(0, 0);
                    }
                    break;
                default:
                    break;
            }
            if (spawnEffect) {
                addEffect(x, y, 0);
            }
            gameObjects[i] = remove ? 0L
                    : type | (long) x << 4 | (long) y << 14 | (long) color << 24 | (long) delay << 26
                    | (long) state << 30 | (long) counter << 34 | (long) visible << 38;
        }
    }

    /**
     * Ends the round as a success once the fish is idle and every step is hit.
     */
    public final void updateMemoryGame() {
        if (fish.isBusy()) {
            return;
        }
        if (hits == sequenceLength) {
            phaseFlags = 68;
            modeFlags &= ~4;
        }
    }

    /**
     * Stops overlays and game systems, then per game: cleaning saves, the grid game queues flags 4
     * and 1 when the fish is inactive, and the memory game stores its level.
     */
    public static final void endLevel() {
        backLayerFlags = 0;
        midLayerFlags = 0;
        frontLayerFlags = 0;
        modeFlags = 0;
        phaseFlags = 0;
        switch (gameType) {
            case 1:
                save();
                return;
            case 3:
                if (!fish.active) {
                    fish.queueAction(Actor.COMMAND_FLAG, 4, 0, 0);
                    fish.queueAction(Actor.COMMAND_FLAG, 1, 0, 0);
                    return;
                }
                break;
            case 5:
                savedLevel = level;
                break;
            default:
                break;
        }
    }

    /**
     * Game 5 only: places four cells in a 2 by 2 grid and draws a new sequence and cell patterns.
     * Worked: cellW 18 puts centres at 34 and 85 on both axes.
     */
    public final void initSpecial() {
        for (int i = 0; i < 20; i++) {
            gameObjects[i] = 0L;
        }
        switch (gameType) {
            case 5:
                {
                    cellW = 18;
                    cellH = 18;
                    int index = 0;
                    int y = cellH + 16;
                    for (int row = 0; row < 2; row++) {
                        int x = cellW + 16;
                        for (int col = 0; col < 2; col++) {
                            // Delay 1 (bit 26) and visible (bit 38).
                            gameObjects[index] = 5L | (long) x << 4 | (long) y << 14 | (long) index << 24
                                    | 0x4000000L | 0x4000000000L;
                            index++;
                            x += cellW + 33;
                        }
                        y += cellH + 33;
                    }
                    playbackIndex = 0;
                    // 32 random 2-bit steps fill all 64 bits, replacing the old sequence; a round
                    // uses only its first level steps.
                    for (int n = 0; n < 32; n++) {
                        sequence = sequence << 2 | (random.nextInt() & 0xff) % 4;
                    }
                    sequenceLength = level;
                    for (int cell = 0; cell < 4; cell++) {
                        int pattern = 0;
                        for (int n = 0; n < 12; n++) {
                            pattern = pattern << 2 | (random.nextInt() & 0xff) % 4;
                        }
                        cellPatterns[cell] = pattern;
                    }
                    break;
                }
            default:
                break;
        }
    }

    public final void requestSound(int track, int limit) {
        // Clearing soundCur makes updateFrame see a change and restart the track even if it is
        // already playing.
        soundCur = 0;
        soundWanted = 1;
        soundTrack = track;
        soundLimit = limit;
    }

    /**
     * Runs screen setup when super.updateScreen() returns false. Each case sets screenFlags,
     * sound, menu contents and assets for the screen being entered; afterwards game screens run
     * initLevel unless they follow a pause dialog.
     */
    public final boolean updateScreen() {
        if (!super.updateScreen()) {
            softKeyLabel = -1;
            switch (GameCanvas.currentScreen) {
                case 0:
                    initDefaults();
                    initTables();
                    cameraX = 0;
                    cameraY = 0;
                    playWidth = Math.min(GameCanvas.screenWidth, 120);
                    playHeight = Math.min(GameCanvas.screenHeight, 118);
                    // wipeStep is playHeight / 10 rounded up: 118 gives 12, so ten lines 12 px
                    // apart span the height.
                    wipeStep = playHeight / 10;
                    if (wipeStep * 10 < playHeight) {
                        wipeStep++;
                    }
                    menuLines = 1;
                    // Switches to two-row labels when any string 0..54, other than 33 and 34,
                    // prefixed with "8. ", is at least as wide as the play area.
                    for (int i = 0; i < 55; i++) {
                        if (i != 33 && i != 34) {
                            GameCanvas.textBuffer.setLength(0);
                            GameCanvas.textBuffer.append("8. ").append(GameCanvas.strings[i]);
                            if (systemFonts[0].stringWidth(GameCanvas.textBuffer.toString()) >= playWidth) {
                                menuLines = 2;
                                break;
                            }
                        }
                    }
                    generateSchedule();
                    loadStats();
                    break;
                case 1:
                    setLayoutRect(5, 90, 50, 0, 0);
                    screenFlags = 129L;
                    paintFlags = 5;
                    requestAssets(5);
                    softKeyLabel = 29;
                    break;
                case 2:
                    setLayoutRect(4, 80, 50, 50, 10);
                    screenFlags = 128L;
                    paintFlags = 5;
                    requestAssets(0);
                    // The first call drops every held group, such as the splash logos, and the
                    // second queues the main groups.
                    requestAssets(6185);
                    initPositions();
                    break;
                case 3:
                    screenFlags = 128L;
                    paintFlags |= 8;
                    soundWanted = 1;
                    soundTrack = 5;
                    menuMemory = 0;
                    requestAssets(6185);
                    setupFish();
                    break;
                case 4:
                    gameType = 0;
                    screenFlags = 7113662598L;
                    soundWanted = 1;
                    soundTrack = 5;
                    menuTitle = -1;
                    GameCanvas.menuItems[0] = 0;
                    GameCanvas.menuItems[1] = 1;
                    GameCanvas.menuItems[2] = 13;
                    GameCanvas.menuItems[3] = 21;
                    GameCanvas.menuItems[4] = 22;
                    GameCanvas.menuItems[5] = 23;
                    GameCanvas.menuCount = 6;
                    // Restores this menu's last selection from its nibble of menuMemory.
                    GameCanvas.menuIndex = menuMemory >> 0 & 0xf;
                    requestAssets(6185);
                    startTransition(17, 0);
                    softKeyLabel = 27;
                    break;
                case 5:
                case 27:
                    gameType = 0;
                    screenFlags = 2818793606L;
                    // Screens 5 and 27 show the same options. 5 plays music and lets the fish swim
                    // with the menu (0x8000); 27 is silent and keeps the clock and HUD running
                    // (0x300018).
                    if (GameCanvas.currentScreen == 5) {
                        soundWanted = 1;
                        soundTrack = 5;
                        screenFlags |= 0x8000L;
                    } else {
                        soundWanted = 0;
                        soundTrack = -1;
                        screenFlags |= 0x300018L;
                    }
                    menuTitle = 1;
                    GameCanvas.menuItems[0] = 2;
                    GameCanvas.menuItems[1] = 3;
                    GameCanvas.menuItems[2] = 5;
                    GameCanvas.menuItems[3] = 8;
                    GameCanvas.menuCount = 4;
                    GameCanvas.menuIndex = menuMemory >> 4 & 0xf;
                    requestAssets(6185);
                    startTransition(1, 0);
                    softKeyLabel = 27;
                    break;
                case 6:
                    gameType = 0;
                    screenFlags = 2818826374L;
                    soundWanted = 1;
                    soundTrack = 5;
                    menuTitle = 9;
                    GameCanvas.menuItems[0] = 10;
                    GameCanvas.menuItems[1] = 11;
                    GameCanvas.menuItems[2] = 12;
                    GameCanvas.menuItems[3] = 8;
                    GameCanvas.menuCount = 4;
                    GameCanvas.menuIndex = menuMemory >> 12 & 0xf;
                    requestAssets(6185);
                    startTransition(1, 0);
                    softKeyLabel = 27;
                    break;
                case 7:
                    gameType = 0;
                    screenFlags = 2818826374L;
                    soundWanted = 0;
                    soundTrack = -1;
                    menuTitle = 13;
                    GameCanvas.menuItems[0] = 14;
                    GameCanvas.menuItems[1] = 15;
                    GameCanvas.menuItems[2] = 16;
                    GameCanvas.menuItems[3] = 18;
                    GameCanvas.menuItems[4] = 20;
                    GameCanvas.menuItems[5] = 8;
                    GameCanvas.menuCount = 6;
                    GameCanvas.menuIndex = menuMemory >> 8 & 0xf;
                    requestAssets(6185);
                    startTransition(1, 0);
                    softKeyLabel = 27;
                    break;
                case 8:
                    gameType = 0;
                    screenFlags = 128L;
                    paintFlags |= 8;
                    soundWanted = 0;
                    soundTrack = -1;
                    menuMemory = 0;
                    // A changed tank drops the tank group (0x800), leaving out bits 1 and 0x1000
                    // too, so the next request reloads the background.
                    if (loadedTank != saveBytes[3] && loadedFlags != 0) {
                        requestAssets(loadedFlags & ~0x1801);
                    }
                    loadedTank = saveBytes[3];
                    requestAssets(6185);
                    setupFish();
                    fish.setControlled(true);
                    break;
                case 9:
                    menuMemory = 0;
                    gameType = 0;
                    screenFlags = 1781559450L;
                    soundWanted = 0;
                    soundTrack = -1;
                    requestAssets(6185);
                    softKeyLabel = 30;
                    break;
                case 10:
                    GameCanvas.stopSound();
                    // Writes the store before leaving through screen -9.
                    saveToStore();
                    GameCanvas.setScreen(-9);
                    break;
                case 11:
                    screenFlags = 2147680390L;
                    // The cleaning, feeding and grid games keep slime spots visible under the
                    // pause menu.
                    if (gameType == 1 || gameType == 2 || gameType == 3) {
                        screenFlags |= 0x2000L;
                    }
                    soundWanted = 0;
                    soundTrack = -1;
                    dialogPending = true;
                    menuTitle = 30;
                    GameCanvas.menuItems[0] = 35;
                    GameCanvas.menuItems[1] = 0;
                    GameCanvas.menuCount = 2;
                    GameCanvas.menuIndex = 0;
                    requestAssets(6185);
                    startTransition(1, 0);
                    softKeyLabel = 27;
                    break;
                case 12:
                    GameCanvas.resetKeys();
                    screenFlags = 768L;
                    paintFlags = 1;
                    soundWanted = 0;
                    soundTrack = -1;
                    dialogPending = true;
                    setSoftKeys(GameCanvas.strings[35], " ");
                    break;
                case 13:
                    gameType = 0;
                    screenFlags = 2821943454L;
                    soundWanted = 0;
                    soundTrack = -1;
                    menuTitle = 24;
                    GameCanvas.menuItems[0] = 37;
                    GameCanvas.menuItems[1] = 47;
                    GameCanvas.menuItems[2] = 38;
                    GameCanvas.menuItems[3] = 36;
                    GameCanvas.menuItems[4] = 8;
                    GameCanvas.menuCount = 5;
                    GameCanvas.menuIndex = menuMemory >> 20 & 0xf;
                    requestAssets(6185);
                    startTransition(1, 0);
                    softKeyLabel = 27;
                    break;
                case 14:
                    setLayoutRect(0, 28, 28, 152, 28);
                    setLayoutRect(1, 40, 150, 90, 150);
                    setLayoutRect(2, 140, 150, 0, 145);
                    setLayoutRect(3, 47, 27, 132, 27);
                    gameType = 0;
                    screenFlags = 17887682718L;
                    soundWanted = 0;
                    soundTrack = -1;
                    // 6249 adds the info sheet (0x40) to the usual 0x1829.
                    requestAssets(6249);
                    softKeyLabel = 8;
                    break;
                case 15:
                    gameType = 0;
                    screenFlags = 2821943454L;
                    soundWanted = 0;
                    soundTrack = -1;
                    menuTitle = 30;
                    GameCanvas.menuItems[0] = 24;
                    GameCanvas.menuItems[1] = 25;
                    GameCanvas.menuItems[2] = 26;
                    GameCanvas.menuItems[3] = 1;
                    GameCanvas.menuItems[4] = 51;
                    GameCanvas.menuItems[5] = 8;
                    GameCanvas.menuCount = 6;
                    GameCanvas.menuIndex = menuMemory >> 16 & 0xf;
                    requestAssets(6185);
                    startTransition(1, 0);
                    softKeyLabel = 27;
                    break;
                case 16:
                    gameType = 3;
                    screenFlags = 1882486938L;
                    soundWanted = 0;
                    soundTrack = -1;
                    // 6313 adds the mini game sprites (0x80) to the usual 0x1829.
                    requestAssets(6313);
                    softKeyLabel = 8;
                    break;
                case 17:
                    gameType = 2;
                    screenFlags = 2821943454L;
                    soundWanted = 0;
                    soundTrack = -1;
                    menuTitle = 48;
                    GameCanvas.menuItems[0] = 52;
                    GameCanvas.menuItems[1] = 53;
                    GameCanvas.menuItems[2] = 54;
                    GameCanvas.menuItems[3] = 8;
                    GameCanvas.menuCount = 4;
                    GameCanvas.menuIndex = 0;
                    requestAssets(6313);
                    startTransition(1, 0);
                    softKeyLabel = 27;
                    break;
                case 18:
                    gameType = 2;
                    screenFlags = 1748269210L;
                    soundWanted = 0;
                    soundTrack = -1;
                    requestAssets(6313);
                    softKeyLabel = 8;
                    break;
                case 19:
                    gameType = 1;
                    screenFlags = 1347713178L;
                    soundWanted = 0;
                    soundTrack = -1;
                    requestAssets(6313);
                    softKeyLabel = 8;
                    break;
                case 20:
                    gameType = 0;
                    screenFlags = 69393932446L;
                    soundWanted = 0;
                    soundTrack = -1;
                    // 14377 adds the gauge sheet (0x2000) to the usual 0x1829.
                    requestAssets(14377);
                    startTransition(256, 0);
                    softKeyLabel = 8;
                    break;
                case 21:
                    gameType = 0;
                    screenFlags = 2821943454L;
                    soundWanted = 0;
                    soundTrack = -1;
                    menuTitle = 25;
                    GameCanvas.menuItems[0] = 18;
                    GameCanvas.menuItems[1] = 8;
                    GameCanvas.menuCount = 2;
                    GameCanvas.menuIndex = 0;
                    requestAssets(6185);
                    startTransition(1, 0);
                    softKeyLabel = 27;
                    break;
                case 23:
                    gameType = 5;
                    screenFlags = 1342462082L;
                    soundWanted = 0;
                    soundTrack = -1;
                    // 7337 adds 0x80 and 0x400 to the usual 0x1829; only 0x80 has a branch in
                    // requestAssets.
                    requestAssets(7337);
                    softKeyLabel = 8;
                    break;
                case 28:
                    gameType = 0;
                    screenFlags = 34494570630L;
                    soundWanted = 0;
                    soundTrack = -1;
                    requestAssets(6201);
                    startTransition(128, 0);
                    softKeyLabel = 28;
                    break;
                case 30:
                    setSoftKeys(" ", " ");
                    shownSoftKey = 0;
                    break;
                case 31:
                    gameType = 0;
                    screenFlags = 8590459012L;
                    // Text pages add the groups chosen by handleInfoMenu.
                    requestAssets(0x1829 | extraLoadFlags);
                    softKeyLabel = 8;
                    break;
                case 32:
                    gameType = 0;
                    screenFlags = 1207976066L;
                    soundWanted = 0;
                    soundTrack = -1;
                    fish.clearActions();
                    fish.setControlled(false);
                    fish.queueAction(Actor.COMMAND_MOVE, GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, 10);
                    fish.queueAction(Actor.COMMAND_STATE, won ? 2 : 14, 1, 2);
                    fish.queueAction(Actor.COMMAND_MOVE, GameCanvas.viewWidth >> 1, won ? 0 : GameCanvas.viewHeight,
                            fish.resetDuration);
                    wipeOffset = 0;
                    softKeyLabel = 28;
                    break;
                case 33:
                    gameType = 0;
                    screenFlags = 1225261216L;
                    soundWanted = 0;
                    soundTrack = -1;
                    showResultScreen();
                    softKeyLabel = 28;
                    break;
                case 34:
                    screenFlags = 128L;
                    soundWanted = 0;
                    soundTrack = -1;
                    fish.setPosition(GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1);
                    // Stores the current stats, resets the selected fish's bytes, reloads and
                    // saves them, then selects fish 0.
                    storeStats();
                    ensureDefaults(selectedFish);
                    loadStats();
                    save();
                    selectedFish = 0;
                    break;
                case 35:
                case 36:
                    gameType = 0;
                    screenFlags = 2818793606L;
                    if (GameCanvas.currentScreen == 35) {
                        soundWanted = 1;
                        soundTrack = 5;
                        screenFlags |= 0x8000L;
                    } else {
                        soundWanted = 0;
                        soundTrack = -1;
                        screenFlags |= 0x300018L;
                    }
                    menuTitle = confirmMode == 0 ? 5 : 23;
                    GameCanvas.menuItems[0] = 6;
                    GameCanvas.menuItems[1] = 7;
                    GameCanvas.menuCount = 2;
                    GameCanvas.menuIndex = 0;
                    requestAssets(6185);
                    startTransition(1, 0);
                    softKeyLabel = 27;
                    break;
                case 37:
                    gameType = 0;
                    screenFlags = 134242434L;
                    soundWanted = 0;
                    soundTrack = -1;
                    // A swap is needed from screen 3 when the saved fish is not 0, and otherwise
                    // when selectedFish differs from the saved fish; the fish then swims off.
                    if (returnScreen == 3) {
                        if (saveBytes[4] != 0) {
                            paintFlags |= 0x20;
                            prepareSwap();
                        }
                    } else if (selectedFish != saveBytes[4]) {
                        paintFlags |= 0x20;
                        prepareSwap();
                    }
                    requestAssets(6185);
                    break;
                case 38:
                    screenFlags = 128L;
                    // A different fish drops the fish group so its sprites reload; outside the
                    // activity path the saved fish becomes selected.
                    if (selectedFish != saveBytes[4] && loadedFlags != 0) {
                        requestAssets(loadedFlags & ~0x20);
                    }
                    if (returnScreen != 3) {
                        selectedFish = saveBytes[4];
                    }
                    requestAssets(6185);
                    break;
                case 39:
                    screenFlags = 134242434L;
                    showFishIntro();
                    requestAssets(6185);
                    break;
                default:
                    break;
            }
            // dialogPending survives screens 11 and 12 and is cleared on the next screen without
            // running initLevel, so coming back from pause keeps the game state.
            if (dialogPending) {
                if (GameCanvas.currentScreen != 11 && GameCanvas.currentScreen != 12) {
                    dialogPending = false;
                }
            } else if (gameType != 0) {
                initLevel();
            }
        }
        return true;
    }

    /**
     * Per-frame logic when super.updateFrame() returns false. While assets are queued it loads one
     * and does nothing else; otherwise it refreshes soft keys, runs the update steps enabled in
     * screenFlags in a fixed order, syncs sound and handles each screen's keys.
     */
    public final boolean updateFrame() {
        if (!super.updateFrame()) {
            if (pendingImages != 0L || pendingData != 0L || pendingOther != 0L) {
                loadNextAsset();
                return true;
            }
            // Clears the screen stack once on screens that set paint flag 8.
            if ((paintFlags & 8) == 8) {
                GameCanvas.clearScreenStack();
                paintFlags &= ~8;
            }
            String rightLabel = " ";
            if (hasBackOption()) {
                rightLabel = GameCanvas.strings[8];
            }
            if (GameCanvas.currentScreen == 9) {
                rightLabel = GameCanvas.strings[98];
            }
            // Soft keys are rebuilt only when the wanted label changes; otherwise a right label
            // longer than one character is refreshed in slot 2.
            if (softKeyLabel != -1 && shownSoftKey != softKeyLabel) {
                setSoftKeys(GameCanvas.strings[softKeyLabel], rightLabel);
                shownSoftKey = softKeyLabel;
            } else if (rightLabel.length() > 1) {
                setSoftKey(2, rightLabel);
            }
            if ((screenFlags & 0x10000L) == 0x10000L) {
                updateMenu();
            }
            if ((screenFlags & 0x4000L) == 0x4000L) {
                updateAquarium();
            }
            if ((screenFlags & 0x1000000L) == 0x1000000L) {
                updateFish();
            }
            if ((screenFlags & 0x100000L) == 0x100000L) {
                updateClock();
            }
            if ((screenFlags & 0x40000L) == 0x40000L) {
                updateGame();
            }
            if ((screenFlags & 0x4000000L) == 0x4000000L) {
                wipeOffset++;
            }
            if ((screenFlags & 0x80000L) == 0x80000L) {
                if (GameCanvas.isKeyReleased(keyCodes[11])) {
                    scrollUp();
                    needsRepaint = true;
                } else if (GameCanvas.isKeyReleased(keyCodes[12])) {
                    scrollDown();
                    needsRepaint = true;
                }
                needsRepaint = needsRepaint || GameCanvas.nextRepaintAll;
            }
            // Acts only when the request changed. Sound turned off in options forces a stop; a
            // start plays soundTrack, passing true only for track 5; a playing sound stops when 0
            // is wanted.
            if (soundCur != soundWanted) {
                if (saveBytes[2] == 0) {
                    soundWanted = 0;
                }
                if (soundCur == 0 && soundWanted == 1) {
                    GameCanvas.stopMusic();
                    GameCanvas.playSound(soundTrack, soundTrack == 5);
                }
                if (soundCur == 1 && soundWanted == 1 && (soundTrackPrev == soundTrack || soundCounter <= soundLimit)) {
                    GameCanvas.stopMusic();
                    GameCanvas.playSound(soundTrack, soundTrack == 5);
                }
                if (soundCur == 1 && soundWanted == 0) {
                    GameCanvas.stopSound();
                }
                soundCur = soundWanted;
                soundTrackPrev = soundTrack;
            }
            switch (GameCanvas.currentScreen) {
                case 0:
                    GameCanvas.setScreen(1);
                    break;
                case 1:
                    // The splash advances on a key or after 4000 ms. drawScreen shows the three
                    // logo images at 0-2 s, 2-3 s and from 3 s on.
                    if (!GameCanvas.isKeyReleased(keyCodes[3]) && GameCanvas.stateTime <= 4000) {
                        break;
                    }
                    screenFlags &= ~1L;
                    GameCanvas.setScreen(2);
                    break;
                case 2:
                    GameCanvas.setScreen(3);
                    break;
                case 3:
                    if (GameCanvas.firstRun && GameCanvas.languageCount > 1) {
                        GameCanvas.setScreen(50);
                        GameCanvas.firstRun = false;
                        break;
                    }
                    GameCanvas.setScreen(4);
                    break;
                case 4:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(4);
                    }
                    break;
                case 5:
                case 27:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(1);
                    }
                    break;
                case 6:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(12);
                    }
                    break;
                case 7:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(11);
                    }
                    break;
                case 8:
                    GameCanvas.setScreen(9);
                    break;
                case 9:
                    // On the aquarium, key 1024 opens pause or, when toggled, the cheat screen;
                    // choose opens the activity menu, up the light settings and keyCodes[5] the
                    // info screen.
                    if (GameCanvas.isKeyReleased(1024)) {
                        if (GameCanvas.cheatToggled) {
                            GameCanvas.setScreen(30);
                        } else {
                            GameCanvas.setScreen(12);
                        }
                    }
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        GameCanvas.setScreen(15);
                    }
                    if (GameCanvas.isKeyReleased(keyCodes[11])) {
                        GameCanvas.setScreen(20);
                    }
                    if (GameCanvas.isKeyReleased(keyCodes[5])) {
                        GameCanvas.setScreen(14);
                    }
                    break;
                case 11:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(2);
                    }
                    break;
                case 12:
                    if (!GameCanvas.isKeyReleased(keyCodes[7]) && !GameCanvas.isKeyReleased(keyCodes[3])) {
                        break;
                    }
                    screenFlags &= ~0x300L;
                    GameCanvas.goBack();
                    break;
                case 13:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(9);
                    }
                    break;
                case 14:
                    if (GameCanvas.isKeyReleased(keyCodes[3] | keyCodes[5])) {
                        exitScene();
                    }
                    break;
                case 15:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(8);
                    }
                    break;
                case 16:
                case 18:
                case 19:
                case 23:
                    if (GameCanvas.isKeyReleased(keyCodes[7])) {
                        GameCanvas.setScreen(11);
                        break;
                    }
                    if (GameCanvas.isKeyReleased(keyCodes[8])) {
                        GameCanvas.setScreen(12);
                    }
                    break;
                case 17:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(5);
                    }
                    break;
                case 20:
                    // Right and left step lightSetting within 0..4 and save it.
                    if (GameCanvas.isKeyReleased(keyCodes[10])) {
                        lightSetting = Math.min(lightSetting + 1, 4);
                        save();
                    }
                    if (GameCanvas.isKeyReleased(keyCodes[9])) {
                        lightSetting = Math.max(0, lightSetting - 1);
                        save();
                    }
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        leaveLightSettings();
                    }
                    break;
                case 21:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(3);
                    }
                    break;
                case 28:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(10);
                    }
                    break;
                case 30:
                    updateCheat();
                    break;
                case 31:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        GameCanvas.goBack();
                    }
                    break;
                case 32:
                    // When the fish finishes, aquarium painting and updating stop and the line
                    // wipe starts; the result screen opens once wipeOffset equals wipeStep, 12
                    // frames with wipeStep 12. The choose key skips ahead.
                    if (!fish.isBusy()) {
                        if (wipeOffset == 0) {
                            screenFlags &= ~0x4002L;
                            screenFlags |= 0x4000040L;
                        } else if (wipeOffset == wipeStep) {
                            GameCanvas.setScreen(33);
                        }
                    }
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        GameCanvas.setScreen(33);
                    }
                    break;
                case 33:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        GameCanvas.setScreen(34);
                    }
                    break;
                case 34:
                    GameCanvas.setScreen(3);
                    break;
                case 35:
                case 36:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(13);
                    }
                    break;
                case 37:
                    // Waits for the swim-off before swapping the fish.
                    if (selectedFish != saveBytes[4]) {
                        if (isIdle()) {
                            GameCanvas.setScreen(38);
                        }
                        break;
                    }
                    GameCanvas.setScreen(returnScreen);
                    break;
                case 38:
                    GameCanvas.setScreen(39);
                    break;
                case 39:
                    if (isIdle()) {
                        paintFlags &= ~0x20;
                        GameCanvas.setScreen(returnScreen);
                    }
                    break;
                case 50:
                    if (GameCanvas.isKeyReleased(keyCodes[3])) {
                        selectMenuItem(50);
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Paints a frame when super.drawScreen() returns false, after optional full clears and, while
     * paused, black borders around the view. The paused message and the loading bar paint alone
     * and return; otherwise each painter enabled in screenFlags runs, then screen-specific extras.
     */
    public final boolean drawScreen(Graphics screen, Graphics graphics) {
        dirtyPaint = false;
        if ((paintFlags & 0x10) == 0x10) {
            screen.setColor(0);
            screen.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            paintFlags &= ~0x10;
            dirtyPaint = true;
        }
        if (GameCanvas.paused) {
            screen.setColor(0);
            // Four rectangles cover the screen outside the view, in screen's translated
            // coordinates.
            screen.fillRect(-GameCanvas.viewOffsetX, -GameCanvas.viewOffsetY, getWidth(), GameCanvas.viewOffsetY);
            screen.fillRect(-GameCanvas.viewOffsetX, GameCanvas.viewHeight, getWidth(),
                    GameCanvas.screenHeight - (GameCanvas.viewOffsetY + GameCanvas.viewHeight));
            screen.fillRect(-GameCanvas.viewOffsetX, 0, GameCanvas.viewOffsetX, GameCanvas.viewHeight);
            screen.fillRect(GameCanvas.viewWidth, 0, GameCanvas.viewOffsetX, GameCanvas.viewHeight);
        }
        if (!super.drawScreen(screen, graphics)) {
            if ((paintFlags & 1) == 1) {
                // On screen 12 only a band behind the message line is cleared, so the game stays
                // visible around it.
                if (GameCanvas.currentScreen == 12) {
                    int height = getLineHeight();
                    int top = layout[21] - height;
                    top += 2;
                    height += 6;
                    graphics.setColor(0);
                    graphics.fillRect(0, top, GameCanvas.viewWidth, height);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                }
            }
            if ((paintFlags & 4) == 4) {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(GameCanvas.strings[89]);
                systemFonts[0].color = -1;
                systemFonts[0].drawText(graphics, GameCanvas.textBuffer.toString(), layout[20], layout[21], 33);
            }
            if ((screenFlags & 0x100L) == 0x100L) {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(GameCanvas.strings[31]);
                systemFonts[0].color = -1;
                systemFonts[0].drawText(graphics, GameCanvas.textBuffer.toString(), layout[20], layout[21], 33);
                return true;
            }
            // While loading (flags 0x80 and 0x200) only the bar is painted and drawScreen returns
            // early. Bar height is min(4, 10 * (viewHeight - 1) / 180): a 120-tall view gives 6,
            // capped to 4.
            if ((screenFlags & 0x80L) == 0x80L && (screenFlags & 0x200L) == 0x200L) {
                if (loadTotal > 1) {
                    int barHeight = Math.min(4, 10 * (GameCanvas.viewHeight - 1) / 180);
                    graphics.setColor(2506059);
                    graphics.fillRect(0, GameCanvas.viewHeight - barHeight - 1, GameCanvas.viewWidth - 1, barHeight);
                    graphics.setColor(12443639);
                    // Worked: 2 of 5 items loaded on a 120 px view fills 2 * 119 / 5 = 47 px.
                    graphics.fillRect(0, GameCanvas.viewHeight - barHeight - 1,
                            loadCount * (GameCanvas.viewWidth - 1) / loadTotal, barHeight);
                    graphics.setColor(0);
                    graphics.drawRect(0, GameCanvas.viewHeight - barHeight - 1, GameCanvas.viewWidth - 1, barHeight);
                }
                // Loading ends when nothing was queued or loadNextAsset has set 0x400. Clearing
                // 0x600 and paint bits 0x17 restores normal painting from the next frame.
                if (loadTotal == 0 || (screenFlags & 0x400L) == 0x400L) {
                    screenFlags &= ~0x600L;
                    paintFlags &= ~0x17;
                }
                return true;
            }
            if ((screenFlags & 2L) == 2L) {
                paintAquarium(graphics);
            }
            if ((screenFlags & 0x20L) == 0x20L) {
                paintPaused(graphics);
            }
            if ((screenFlags & 4L) == 4L) {
                paintMenu(graphics);
            }
            if ((screenFlags & 0x40L) == 0x40L) {
                graphics.setColor(0);
                // Lines wipeStep apart move down a pixel each frame; after wipeStep frames they
                // have covered every row of the play area.
                for (int y = 0; y < playHeight; y += wipeStep) {
                    graphics.drawLine(0, wipeOffset + y, GameCanvas.viewWidth, wipeOffset + y);
                }
                dirtyPaint = true;
            }
            if ((screenFlags & 1L) == 1L) {
                if (GameCanvas.stateTime < 2000) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                    graphics.drawImage(images[0], GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, 3);
                } else if (GameCanvas.stateTime >= 2000 && GameCanvas.stateTime < 3000) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                    graphics.drawImage(images[1], GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, 3);
                } else if (GameCanvas.stateTime >= 3000) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                    graphics.drawImage(images[2], GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, 3);
                }
                dirtyPaint = true;
            }
            // Banner shown while a fish swap is under way.
            if ((paintFlags & 0x20) == 0x20) {
                graphics.setColor(2506059);
                graphics.fillRect(0, playHeight - 4 >> 1, playWidth, getLineHeight() + 4);
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(GameCanvas.strings[90]);
                systemFonts[1].color = 16777215;
                systemFonts[1].drawText(graphics, GameCanvas.textBuffer.toString(), playWidth >> 1, playHeight >> 1,
                        17);
            }
            switch (GameCanvas.currentScreen) {
                case 0:
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    break;
                case 14:
                    drawSprite(graphics, images[14], infoData, 0, layout[0], layout[1], 3);
                    drawSprite(graphics, images[14], infoData, 1, layout[2], layout[3], 3);
                    drawSprite(graphics, images[14], infoData, 2, layout[4], layout[5], 17);
                    drawSprite(graphics, images[14], infoData, 3, layout[6], layout[7], 17);
                    drawSprite(graphics, images[14], infoData, 4, layout[8], layout[9], 17);
                    // Three bars of ten pips 6 px apart; a pip lights when its stat exceeds i *
                    // 10, so happiness 35 lights four.
                    for (int i = 0; i < 10; i++) {
                        drawSprite(graphics, images[14], infoData, happiness > i * 10 ? 8 : 7, layout[4],
                                layout[11] - i * 6, 33);
                        drawSprite(graphics, images[14], infoData, slime > i * 10 ? 9 : 7, layout[6],
                                layout[11] - i * 6, 33);
                        drawSprite(graphics, images[14], infoData, tummy > i * 10 ? 10 : 7, layout[8],
                                layout[11] - i * 6, 33);
                    }
                    graphics.setColor(0);
                    graphics.drawLine(layout[12], layout[13], layout[14], layout[15]);
                    // The marker moves along the line between layout[12] and layout[14] with 4 px
                    // margins; sprite 6 when escape rose or held, 5 when it fell. Worked: on a 180
                    // px view, escape 50 sits at 47 + 4 + 50 * 77 / 100 = 89.
                    drawSprite(graphics, images[14], infoData, escape >= escapePrev ? 6 : 5,
                            layout[12] + 4 + escape * (layout[14] - layout[12] - 8) / 100, layout[13], 3);
                    dirtyPaint = true;
                    break;
                case 30:
                    paintCheat(graphics);
                    dirtyPaint = true;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * At least 12 px, also before the fonts exist.
     */
    public final int getLineHeight() {
        int height = 12;
        if (systemFonts != null && systemFonts[0] != null) {
            height = systemFonts[0].getHeight();
        }
        if (height < 12) {
            height = 12;
        }
        return height;
    }

    /**
     * Handles soft key commands for the current screen when super.updateSoftKeys() returns false.
     * Labels are compared with ==, which compares references, so a match needs the very String
     * object from GameCanvas.strings. A handled command is cleared so it acts once.
     */
    public final boolean updateSoftKeys() {
        boolean handled = false;
        if (!super.updateSoftKeys()) {
            switch (GameCanvas.currentScreen) {
                case 0:
                    handled = true;
                    break;
                case 1:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[29]) {
                        GameCanvas.setScreen(2);
                    }
                    handled = true;
                    break;
                case 2:
                    handled = true;
                    break;
                case 4:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[27]) {
                        selectMenuItem(4);
                    }
                    handled = true;
                    break;
                case 5:
                case 27:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[27]) {
                        selectMenuItem(1);
                    }
                    handled = true;
                    break;
                case 6:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[27]) {
                        selectMenuItem(12);
                    }
                    handled = true;
                    break;
                case 7:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[27]) {
                        selectMenuItem(11);
                    }
                    handled = true;
                    break;
                case 9:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[30]) {
                        GameCanvas.setScreen(15);
                    }
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[98]) {
                        GameCanvas.setScreen(12);
                    }
                    handled = true;
                    break;
                case 11:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[27]) {
                        selectMenuItem(2);
                    }
                    handled = true;
                    break;
                case 12:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[35]) {
                        screenFlags &= ~0x300L;
                        paintFlags |= 5;
                        GameCanvas.goBack();
                    }
                    handled = true;
                    break;
                case 13:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[27]) {
                        selectMenuItem(9);
                    }
                    handled = true;
                    break;
                case 14:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[8]) {
                        exitScene();
                    }
                    handled = true;
                    break;
                case 15:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[27]) {
                        selectMenuItem(8);
                    }
                    handled = true;
                    break;
                case 16:
                case 18:
                case 19:
                case 23:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[8]) {
                        exitScene();
                    }
                    handled = true;
                    break;
                case 17:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[27]) {
                        selectMenuItem(5);
                    }
                    handled = true;
                    break;
                case 20:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[8]) {
                        leaveLightSettings();
                    }
                    handled = true;
                    break;
                case 21:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[27]) {
                        selectMenuItem(3);
                    }
                    handled = true;
                    break;
                case 28:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[28]) {
                        selectMenuItem(10);
                    }
                    handled = true;
                    break;
                case 31:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[8]) {
                        GameCanvas.goBack();
                    }
                    handled = true;
                    break;
                case 32:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[28]) {
                        GameCanvas.setScreen(33);
                    }
                    handled = true;
                    break;
                case 33:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[28]) {
                        GameCanvas.setScreen(34);
                    }
                    handled = true;
                    break;
                case 35:
                case 36:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[27]) {
                        selectMenuItem(13);
                    }
                    handled = true;
                    break;
                case 50:
                    if (GameCanvas.currentCommand.getLabel() == GameCanvas.strings[97]) {
                        selectMenuItem(50);
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
            // The back label on menu screens closes the menu and goes back.
            if (hasBackOption() && GameCanvas.currentCommand.getLabel() == GameCanvas.strings[8]) {
                startTransition(2, -1);
                handled = true;
            }
            if (handled) {
                GameCanvas.currentCommand = null;
            }
        }
        return true;
    }

    /**
     * Moves to the pause screen when the canvas is hidden, stopping sound; does nothing if already
     * paused.
     */
    public final void onHidden() {
        if (GameCanvas.currentScreen == 12) {
            return;
        }
        soundWanted = 0;
        soundTrack = -1;
        GameCanvas.setScreen(12);
    }

    /**
     * Menu screens that show a back label.
     */
    public final boolean hasBackOption() {
        switch (GameCanvas.currentScreen) {
            case 5:
            case 6:
            case 7:
            case 13:
            case 15:
            case 17:
            case 21:
            case 25:
            case 26:
            case 27:
                return true;
            default:
                return false;
        }
    }

    /**
     * Ignored during transitions; otherwise dispatches to the handler for the given menu.
     */
    public final void selectMenuItem(int menu) {
        if (!menuActive) {
            return;
        }
        switch (menu) {
            case 1:
                handleOptionsMenu();
                return;
            case 2:
                handlePauseMenu();
                return;
            case 3:
                handleHelpMenu();
                return;
            case 4:
                handleMainMenu();
                return;
            case 5:
                handleFoodMenu();
                return;
            case 8:
                handleActivityMenu();
                return;
            case 9:
                handleGameMenu();
                return;
            case 10:
                handleResultDone();
                return;
            case 11:
                handleInfoMenu();
                return;
            case 13:
                handleConfirm();
                break;
            default:
                break;
        }
    }

    public final void handleOptionsMenu() {
        int item = GameCanvas.menuIndex;
        // Four items map to cases 0, 1, 2 and 4: hints, sound, the reset confirm, and close after
        // writing the store.
        switch (item + (item > 2 ? 1 : 0)) {
            case 0:
                saveBytes[0] = saveBytes[0] == 1 ? (byte) 0 : (byte) 1;
                save();
                return;
            case 1:
                saveBytes[2] = saveBytes[2] == 1 ? (byte) 0 : (byte) 1;
                save();
                if (saveBytes[2] == 1) {
                    soundWanted = 1;
                    return;
                }
                soundWanted = 0;
                return;
            case 2:
                confirmMode = 0;
                // Confirm screen 35 from the main options, 36 from the in-game copy.
                startTransition(34, GameCanvas.currentScreen == 5 ? 35 : 36);
                return;
            case 4:
                startTransition(34, -1);
                saveToStore();
                break;
            default:
                break;
        }
    }

    public final void handlePauseMenu() {
        switch (GameCanvas.menuIndex) {
            case 0:
                startTransition(2, -1);
                return;
            case 1:
                if (gameType != 0) {
                    endLevel();
                }
                startTransition(2, 8);
                break;
            default:
                break;
        }
    }

    public final void handleHelpMenu() {
        int item = GameCanvas.menuIndex;
        // Two items: index 0 becomes case 1 (hint 95, then screen 23) and index 1 becomes case 3
        // (back).
        int shifted = item + (item < 0 ? 0 : 1);
        switch (shifted + (shifted < 2 ? 0 : 1)) {
            case 1:
                hintText = 95;
                startTransition(2, 23);
                return;
            case 3:
                startTransition(2, -1);
                break;
            default:
                break;
        }
    }

    public final void handleMainMenu() {
        extraLoadFlags = 0;
        int item = GameCanvas.menuIndex;
        // Six items map to cases 0, 1, 3, 4, 5 and 6: fish intro into the aquarium with a random
        // hint 55..60, options, screen 7, two text pages and the quit confirm.
        switch (item + (item < 2 ? 0 : 1)) {
            case 0:
                // The clock and thought timers restart so time spent in menus is not counted.
                lastTickTime = GameCanvas.frameTicks;
                thoughtTime = GameCanvas.frameTicks;
                hintText = 55 + (random.nextInt() & 0xff) % 6;
                returnScreen = 8;
                startTransition(34, 37);
                return;
            case 1:
                startTransition(34, 5);
                return;
            case 3:
                startTransition(34, 7);
                return;
            case 4:
                menuTitle = 21;
                infoText = 69;
                startTransition(34, 31);
                return;
            case 5:
                menuTitle = 22;
                infoText = 70;
                startTransition(34, 31);
                return;
            case 6:
                confirmMode = 1;
                startTransition(34, 35);
                break;
            default:
                break;
        }
    }

    /**
     * Items 0..2 set the food and open the feed game, behind hint 62.
     */
    public final void handleFoodMenu() {
        switch (GameCanvas.menuIndex) {
            case 0:
            case 1:
            case 2:
                hintText = 62;
                pickIndex = GameCanvas.menuIndex;
                startTransition(2, 18);
                return;
            case 3:
                startTransition(2, -1);
                break;
            default:
                break;
        }
    }

    public final void handleActivityMenu() {
        int item = GameCanvas.menuIndex;
        // Six items map to cases 0, 1, 2, 5, 6 and 7: game menu, screen 21, info, silent options,
        // fish change and back.
        int shifted = item + (item < 3 ? 0 : 1);
        switch (shifted + (shifted < 4 ? 0 : 1)) {
            case 0:
                startTransition(2, 13);
                return;
            case 1:
                startTransition(2, 21);
                return;
            case 2:
                startTransition(2, 14);
                return;
            case 5:
                startTransition(2, 27);
                return;
            case 6:
                selectedFish = 0;
                returnScreen = 3;
                startTransition(2, 37);
                return;
            case 7:
                startTransition(2, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Items open the food menu, the light settings, cleaning or the grid game, or go back; the
     * last three show a hint first.
     */
    public final void handleGameMenu() {
        switch (GameCanvas.menuIndex) {
            case 0:
                startTransition(2, 17);
                return;
            case 1:
                hintText = 64;
                startTransition(2, 20);
                return;
            case 2:
                hintText = 63;
                startTransition(2, 19);
                return;
            case 3:
                hintText = 61;
                startTransition(2, 16);
                return;
            case 4:
                startTransition(2, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Target 29 resolves in startTransition to the screen saved before the hint page.
     */
    public final void handleResultDone() {
        startTransition(64, 29);
    }

    public final void handleInfoMenu() {
        extraLoadFlags = 0;
        int item = GameCanvas.menuIndex;
        int shifted = item + (item < 3 ? 0 : 1);
        // Six items map to cases 0, 1, 2, 4, 6 and 7; two pages load extra groups through
        // extraLoadFlags (73 is 0x49, 8201 is 0x2009).
        switch (shifted + (shifted < 5 ? 0 : 1)) {
            case 0:
                menuTitle = 14;
                infoText = 66;
                startTransition(2, 31);
                return;
            case 1:
                extraLoadFlags = 73;
                menuTitle = 15;
                infoText = 67;
                startTransition(2, 31);
                return;
            case 2:
                menuTitle = 16;
                infoText = 92;
                startTransition(2, 31);
                return;
            case 4:
                menuTitle = 18;
                infoText = 95;
                startTransition(2, 31);
                return;
            case 6:
                extraLoadFlags = 8201;
                menuTitle = 20;
                infoText = 68;
                startTransition(2, 31);
                return;
            case 7:
                startTransition(2, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Leaves screen 20 for the aquarium.
     */
    public final void leaveLightSettings() {
        startTransition(512, 8);
    }

    /**
     * Yes in mode 0 resets the save, keeping the option bytes, and runs the fish intro back to
     * screen 3 or 8; yes in mode 1 opens screen 10. No goes back.
     */
    public final void handleConfirm() {
        switch (GameCanvas.menuIndex) {
            case 0:
                if (confirmMode == 0) {
                    screenFlags &= ~0x100000L;
                    resetSave(false);
                    loadStats();
                    save();
                    returnScreen = GameCanvas.currentScreen == 35 ? 3 : 8;
                    startTransition(2, 37);
                    return;
                }
                startTransition(2, 10);
                return;
            case 1:
                startTransition(2, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the game, gives the fish back to player control, returns to the aquarium and saves.
     */
    public static final void exitScene() {
        endLevel();
        fish.setControlled(true);
        GameCanvas.setScreen(8);
        save();
    }

    /**
     * Icon sizes for GameCanvas with a 1 px margin on each side; an unknown icon gets 2 by 2.
     */
    public final void measureIcon(int icon) {
        super.iconHeight = 0;
        super.iconWidth = 0;
        switch (icon) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                super.iconWidth = 9;
                super.iconHeight = 9;
                break;
            case 7:
            case 8:
                super.iconWidth = 21;
                super.iconHeight = 21;
                break;
            case 9:
            case 10:
            case 11:
                super.iconWidth = 15;
                super.iconHeight = 15;
                break;
            case 12:
            case 13:
                super.iconWidth = 9;
                super.iconHeight = 9;
                break;
            case 14:
            case 15:
            case 16:
                super.iconWidth = 7;
                super.iconHeight = 21;
                break;
            default:
                break;
        }
        super.iconWidth += 2;
        super.iconHeight += 2;
    }

    /**
     * Icons 0..6 and 12..16 come from the aquarium sheet, 7..11 from images[14]. 14..16 put a
     * light frame over frame 28 as the HUD does, for light 0, 2 and 4.
     */
    public final void drawIcon(Graphics graphics, int icon, int x, int y) {
        int frame = -1;
        int overlay = -1;
        switch (icon) {
            case 0:
                frame = 0;
                break;
            case 1:
                frame = 1;
                break;
            case 2:
                frame = 2;
                break;
            case 3:
                frame = 3;
                break;
            case 4:
                frame = 4;
                break;
            case 5:
                frame = 5;
                break;
            case 6:
                frame = 6;
                break;
            case 7:
                frame = 1;
                break;
            case 8:
                frame = 0;
                break;
            case 9:
                frame = 2;
                break;
            case 10:
                frame = 3;
                break;
            case 11:
                frame = 4;
                break;
            case 12:
                frame = 25;
                break;
            case 13:
                frame = 26;
                break;
            case 14:
                frame = 28;
                overlay = 29;
                break;
            case 15:
                frame = 28;
                overlay = 31;
                break;
            case 16:
                frame = 28;
                overlay = 33;
                break;
            default:
                break;
        }
        switch (icon) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                drawSprite(graphics, images[9], spriteData, frame, x, y, 20);
                if (overlay != -1) {
                    drawSprite(graphics, images[9], spriteData, overlay, x, y, 20);
                    return;
                }
                break;
            default:
                drawSprite(graphics, images[14], infoData, frame, x, y, 20);
                break;
        }
    }

    // Coordinates are given on a 180x180 grid and scaled to the view.
    public final void setLayoutRect(int slot, int x1, int y1, int x2, int y2) {
        // Integer scaling truncates: 90 on a 120 px view gives 60.
        layout[4 * slot + 0] = x1 * GameCanvas.viewWidth / 180;
        layout[4 * slot + 1] = y1 * GameCanvas.viewHeight / 180;
        layout[4 * slot + 2] = x2 * GameCanvas.viewWidth / 180;
        layout[4 * slot + 3] = y2 * GameCanvas.viewHeight / 180;
    }

    // Each curve entry packs x in the high and y in the low 16 bits of one quarter; the rest is mirrored.
    public static final void curvePoint(int centerX, int centerY, int radiusX, int radiusY, int step) {
        // Steps 0..36 walk the four quarters; 18 - step and 36 - step run the table backwards, and
        // steps outside 0..36 index past it. Table values count as 0..100 with 50 at the centre,
        // so a stored 75 with radius 20 lands 10 px past the centre.
        if (step >= 0 && step < 9) {
            curveX = curve[step] >> 16 & 0xffff;
            curveY = curve[step] & 0xffff;
        } else if (step >= 9 && step < 18) {
            curveX = 100 - (curve[18 - step] >> 16 & 0xffff);
            curveY = curve[18 - step] & 0xffff;
        } else if (step >= 18 && step < 27) {
            curveX = 100 - (curve[step - 18] >> 16 & 0xffff);
            curveY = 100 - (curve[step - 18] & 0xffff);
        } else {
            curveX = curve[36 - step] >> 16 & 0xffff;
            curveY = 100 - (curve[36 - step] & 0xffff);
        }
        curveX = centerX + (curveX - 50) * radiusX / 50;
        curveY = centerY + (curveY - 50) * radiusY / 50;
    }

    /**
     * Left and right choose an item, wrapping; the action key applies it and goes back, and key
     * 2048 goes back without applying.
     */
    public final void updateCheat() {
        if (GameCanvas.isKeyReleased(2048)) {
            GameCanvas.goBack();
        }
        if (GameCanvas.isKeyReleased(keyCodes[17])) {
            switch (cheatItem) {
                case 0:
                    pendingMode = 0;
                    save();
                    break;
                case 1:
                    pendingMode = 2;
                    save();
                    break;
                case 2:
                    happiness = Math.min(happiness + 10, 100);
                    break;
                case 3:
                    happiness = Math.max(0, happiness - 10);
                    break;
                case 4:
                    tummy = Math.min(tummy + 10, 100);
                    break;
                case 5:
                    tummy = Math.max(0, tummy - 10);
                    break;
                case 6:
                    escapePrev = escape;
                    escape = Math.min(escape + 10, 100);
                    break;
                case 7:
                    escapePrev = escape;
                    escape = Math.max(0, escape - 10);
                    break;
                case 8:
                    slime = Math.min(slime + 10, 100);
                    save();
                    break;
                case 9:
                    slime = Math.max(0, slime - 10);
                    save();
                    break;
                case 10:
                    // Fast mode ticks every frame and adds 5 minutes; both time items restart the
                    // hour at minute 0.
                    tickInterval = 0;
                    minuteStep = 5;
                    minute = 0;
                    break;
                case 11:
                    tickInterval = 1000;
                    minuteStep = 1;
                    minute = 0;
                    break;
                default:
                    break;
            }
            GameCanvas.goBack();
        }
        if (GameCanvas.isKeyReleased(keyCodes[9])) {
            cheatItem--;
            if (cheatItem < 0) {
                cheatItem = 11;
            }
        }
        if (GameCanvas.isKeyReleased(keyCodes[10])) {
            cheatItem++;
            if (cheatItem >= 12) {
                cheatItem = 0;
            }
        }
    }

    /**
     * Shows the title and the current item's label between arrows.
     */
    public final void paintCheat(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        graphics.setColor(16777215);
        graphics.drawString("CHEAT", GameCanvas.viewWidth >> 1, 0, 17);
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("<");
        switch (cheatItem) {
            case 0:
                GameCanvas.textBuffer.append("TR CH LOCK");
                break;
            case 1:
                GameCanvas.textBuffer.append("TR CH OPEN");
                break;
            case 2:
                GameCanvas.textBuffer.append("HAPP + 10");
                break;
            case 3:
                GameCanvas.textBuffer.append("HAPP - 10");
                break;
            case 4:
                GameCanvas.textBuffer.append("TUMM + 10");
                break;
            case 5:
                GameCanvas.textBuffer.append("TUMM - 10");
                break;
            case 6:
                GameCanvas.textBuffer.append("ESC + 10");
                break;
            case 7:
                GameCanvas.textBuffer.append("ESC - 10");
                break;
            case 8:
                GameCanvas.textBuffer.append("SLIME + 10");
                break;
            case 9:
                GameCanvas.textBuffer.append("SLIME - 10");
                break;
            case 10:
                GameCanvas.textBuffer.append("TIME: FAST");
                break;
            case 11:
                GameCanvas.textBuffer.append("TIME: NORMAL");
                break;
            default:
                break;
        }
        GameCanvas.textBuffer.append(">");
        graphics.drawString(GameCanvas.textBuffer.toString(), GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1,
                17);
    }

    /**
     * Starts a menu or screen transition unless one is running. It builds a text or hint page,
     * sets anchor points per flag bit, records the menu selection and leaves menuReady false so
     * the next updateMenu completes it.
     */
    public final void startTransition(int flags, int next) {
        if (transitionFlags != 0) {
            return;
        }
        menuActive = false;
        transitionFlags = flags;
        if (infoText != 0) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append("<c000000><ac>").append(GameCanvas.strings[menuTitle]).append("\n\n<al>");
            // Page 70 shows the MIDlet-Name property, with one exact value swapped for a display
            // spelling, then the MIDlet-Version property when present.
            if (infoText == 70) {
                String appName;
                if ((appName = NemoMidlet.getMidlet().getAppProperty("MIDlet-Name")).equals("Nemos Aquarium")) {
                    appName = "Nemo's Aquarium";
                }
                GameCanvas.textBuffer.append(appName);
                GameCanvas.textBuffer.append("\n");
                GameCanvas.textBuffer.append(GameCanvas.strings[71]);
                GameCanvas.textBuffer.append(" ");
                String version;
                if ((version = NemoMidlet.getMidlet().getAppProperty("MIDlet-Version")) != null) {
                    GameCanvas.textBuffer.append(version);
                }
                GameCanvas.textBuffer.append("\n\n");
            }
            GameCanvas.textBuffer.append(GameCanvas.strings[infoText]);
            showText(GameCanvas.textBuffer.toString(), systemFonts[0], GameCanvas.viewWidth - 4, GameCanvas.viewHeight - 4);
            infoText = 0;
        }
        // With hints on, the hint page (screen 28) opens first and the real next screen waits in
        // hintNextScreen. Worked: handleGameMenu item 2 calls startTransition(2, 19) with hint 63,
        // so 28 opens; its choice calls startTransition(64, 29), which opens 19.
        if (hintText != 0 && saveBytes[0] == 1) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append("<c000000>").append(GameCanvas.strings[hintText]);
            setLayoutRect(0, 10, 10, 160, 160);
            showText(GameCanvas.textBuffer.toString(), systemFonts[0], layout[2] - 4, layout[3] - 4);
            hintNextScreen = next;
            transitionTarget = 28;
        } else {
            transitionTarget = next == 29 ? hintNextScreen : next;
        }
        hintText = 0;
        // Bit 1 opens the menu bar, bit 2 closes it, 4 and 8 slide labels, 0x10 to 0x80 place the
        // title image, and 0x100 and 0x200 place the light gauge.
        if ((transitionFlags & 1) == 1) {
            shownItem = GameCanvas.menuIndex;
            menuX[0] = GameCanvas.viewWidth >> 1;
            menuY[0] = GameCanvas.viewHeight - 14;
            menuX[1] = menuX[0];
            menuY[1] = menuY[0];
            transitionStart = menuY[0];
        }
        if ((transitionFlags & 2) == 2) {
            menuX[0] = GameCanvas.viewWidth >> 1;
            menuY[0] = GameCanvas.viewHeight;
            menuX[1] = menuX[0];
            menuY[1] = menuY[0];
            transitionStart = menuY[0];
        }
        if ((transitionFlags & 4) == 4) {
            menuX[1] = GameCanvas.viewWidth >> 1;
            menuY[1] = GameCanvas.viewHeight - 14;
            menuX[2] = GameCanvas.viewWidth >> 1;
            menuY[2] = GameCanvas.viewHeight - 14;
        }
        if ((transitionFlags & 8) == 8) {
            menuX[1] = GameCanvas.viewWidth >> 1;
            menuY[1] = GameCanvas.viewHeight - 14;
            menuX[2] = GameCanvas.viewWidth >> 1;
            menuY[2] = GameCanvas.viewHeight - 14;
        }
        if ((transitionFlags & 0x10) == 0x10) {
            menuX[3] = 0;
            menuY[3] = 0;
        }
        if ((transitionFlags & 0x20) == 0x20) {
            menuX[3] = 0;
            menuY[3] = -40;
        }
        if ((transitionFlags & 0x40) == 0x40) {
            menuX[3] = GameCanvas.viewWidth;
            menuY[3] = GameCanvas.viewHeight - 40;
        }
        if ((transitionFlags & 0x80) == 0x80) {
            menuX[3] = GameCanvas.viewWidth - 40;
            menuY[3] = GameCanvas.viewHeight - 40;
        }
        if ((transitionFlags & 0x100) == 0x100) {
            menuX[0] = 0;
            menuY[0] = GameCanvas.viewHeight >> 1;
        }
        if ((transitionFlags & 0x200) == 0x200) {
            menuX[0] = 0;
            menuY[0] = GameCanvas.viewHeight + 14;
        }
        // Each menu screen remembers its last selection in its own nibble of menuMemory.
        switch (GameCanvas.currentScreen) {
            case 4:
                menuMemory &= ~0xf;
                break;
            case 5:
            case 27:
                menuMemory &= ~0xf0;
                break;
            case 6:
                menuMemory &= ~0xf000;
                break;
            case 7:
                menuMemory &= ~0xf00;
                break;
            case 13:
                menuMemory &= ~0xf00000;
                break;
            case 15:
                menuMemory &= ~0xf0000;
                break;
            default:
                break;
        }
        // Going back (-1) leaves the nibble cleared, so the menu reopens at item 0. Worked:
        // menuIndex 3 on screen 13 stores 3 << 20.
        if (next != -1) {
            switch (GameCanvas.currentScreen) {
                case 4:
                    menuMemory |= GameCanvas.menuIndex << 0;
                    break;
                case 5:
                case 27:
                    menuMemory |= GameCanvas.menuIndex << 4;
                    break;
                case 6:
                    menuMemory |= GameCanvas.menuIndex << 12;
                    break;
                case 7:
                    menuMemory |= GameCanvas.menuIndex << 8;
                    break;
                case 13:
                    menuMemory |= GameCanvas.menuIndex << 20;
                    break;
                case 15:
                    menuMemory |= GameCanvas.menuIndex << 16;
                    break;
                default:
                    break;
            }
        }
        menuReady = false;
    }

    /**
     * Writes "n. label" into textBuffer, numbering from 1. On the options screens the first two
     * items add the on or off state of the hint and sound bytes.
     */
    private static final void buildMenuLabel(int item) {
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(1 + item);
        GameCanvas.textBuffer.append(". ");
        String label = GameCanvas.strings[GameCanvas.menuItems[item]];
        switch (GameCanvas.currentScreen) {
            case 5:
            case 27:
                {
                    GameCanvas.textBuffer.append(label);
                    int option;
                    if ((option = item + (item > 2 ? 1 : 0)) == 0) {
                        GameCanvas.textBuffer.append(": ");
                        GameCanvas.textBuffer.append(saveBytes[0] == 1 ? GameCanvas.strings[39] : GameCanvas.strings[40]);
                        return;
                    }
                    if (option == 1) {
                        GameCanvas.textBuffer.append(": ");
                        GameCanvas.textBuffer.append(saveBytes[2] == 1 ? GameCanvas.strings[39] : GameCanvas.strings[40]);
                        return;
                    }
                    if (option == 2) {
                        return;
                    }
                    break;
                }
            default:
                {
                    GameCanvas.textBuffer.append(label);
                    break;
                }
        }
    }

    /**
     * drawRect covers width + 1 by height + 1 pixels, so the border ends one pixel past the fill.
     */
    public static final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(12443639);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Paints the menu overlay: title bar, label row with arrows, and optional title image, text
     * panels and light gauge. Nothing is drawn while 0x40000000 is set.
     */
    public final void paintMenu(Graphics graphics) {
        if ((screenFlags & 0x40000000L) == 0x40000000L) {
            return;
        }
        if ((screenFlags & 0x80000000L) == 0x80000000L) {
            if (menuTitle != -1) {
                graphics.setColor(2506059);
                int barX = 0;
                int barWidth = GameCanvas.viewWidth;
                int barHeight = getLineHeight() + 3;
                int barY;
                int textY = (barY = GameCanvas.viewHeight - (menuLines * 14 + barHeight)) + 1;
                // During open (1) and close (2) the bar's width tracks menuY[0]. Open starts it
                // empty and close starts it full, since both set menuY[0] equal to
                // transitionStart.
                boolean sliding = (transitionFlags & 0xc) != 0;
                if ((transitionFlags & 1) == 1) {
                    barX = 0;
                    barWidth = (transitionStart - menuY[0]) * GameCanvas.viewWidth / transitionStart;
                    sliding = true;
                }
                if ((transitionFlags & 2) == 2) {
                    barX = (menuY[0] - transitionStart) * GameCanvas.viewWidth / -transitionStart;
                    barWidth = GameCanvas.viewWidth - barX;
                    sliding = true;
                }
                if ((menuActive || sliding) && GameCanvas.currentScreen != 4) {
                    graphics.fillRect(barX, barY, barWidth, barHeight);
                }
                if ((transitionFlags & 3) == 0) {
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(GameCanvas.strings[menuTitle]);
                    systemFonts[0].color = 16777215;
                    systemFonts[0].drawText(graphics, GameCanvas.textBuffer.toString(), GameCanvas.viewWidth >> 1, textY, 17);
                    // On the food menu a preview of the highlighted food sits above the bar.
                    if (GameCanvas.currentScreen == 17 && GameCanvas.menuIndex < 3) {
                        graphics.setColor(2506059);
                        graphics.fillRect(GameCanvas.viewWidth - 13 - 2 >> 1, barY - 16, 15, 16);
                        drawSprite(graphics, images[11], commonData, 0 + GameCanvas.menuIndex,
                                GameCanvas.viewWidth >> 1, barY - 15, 17);
                    }
                }
            }
            // Centres text in a 14 px row: a 12 px line gives an offset of 1.
            int textOffset = 14 - getLineHeight() >> 1;
            graphics.setColor(12443639);
            graphics.fillRect(0, menuY[0] - (menuLines - 1) * 14, GameCanvas.viewWidth, menuLines * 14);
            buildMenuLabel(shownItem);
            systemFonts[0].color = 2506059;
            if (menuLines == 1) {
                systemFonts[0].drawText(graphics, GameCanvas.textBuffer.toString(), menuX[1], menuY[1] + textOffset, 17);
            } else {
                // In two-row mode a label too wide for the play area splits at the first space
                // after the "n. " prefix; otherwise it splits after the prefix. Worked: "1. Clean
                // the tank" gives "1. Clean" and " the tank". The appended space is cut again by
                // length - 1.
                int split = 3;
                if (systemFonts[0].stringWidth(GameCanvas.textBuffer.toString()) >= playWidth
                        && (split = GameCanvas.textBuffer.toString().indexOf(32, 3)) == -1) {
                    split = 3;
                }
                GameCanvas.textBuffer.append(" ");
                systemFonts[0].drawText(graphics, GameCanvas.textBuffer.toString().substring(0, split), menuX[1],
                        menuY[1] + textOffset - (menuLines - 1) * 14, 17);
                systemFonts[0].drawText(graphics, GameCanvas.textBuffer.toString().substring(split,
                        GameCanvas.textBuffer.toString().length() - 1), menuX[1], menuY[1] + textOffset, 17);
            }
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append("<");
            systemFonts[0].drawText(graphics, GameCanvas.textBuffer.toString(), 1,
                    menuY[0] + textOffset - (menuLines - 1) * 7, 20);
            int rightX = GameCanvas.viewWidth;
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(">");
            systemFonts[0].drawText(graphics, GameCanvas.textBuffer.toString(), rightX,
                    menuY[0] + textOffset - (menuLines - 1) * 7, 24);
        }
        if ((screenFlags & 0x100000000L) == 0x100000000L) {
            graphics.drawImage(images[17], GameCanvas.viewWidth >> 1, menuY[3], 17);
        }
        if ((screenFlags & 0x800000000L) == 0x800000000L && menuActive) {
            drawPanel(graphics, layout[0], layout[1], layout[2], layout[3]);
            drawText(graphics, layout[0] + 2, layout[1] + 2);
        }
        if ((screenFlags & 0x1000000000L) == 0x1000000000L) {
            drawSprite(graphics, images[14], infoData, 0, GameCanvas.viewWidth >> 1, menuY[0], 3);
            drawSprite(graphics, images[14], infoData, 1 + lightSetting, GameCanvas.viewWidth >> 1, menuY[0], 3);
        }
        if ((screenFlags & 0x200000000L) == 0x200000000L && needsRepaint) {
            drawPanel(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            drawText(graphics, 2, 2);
        }
        if ((screenFlags & 0x400000000L) == 0x400000000L) {
            drawPanel(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        }
        dirtyPaint = true;
    }

    /**
     * While ready, reads menu keys: previous and next wrap, direct picks jump to an item, and back
     * closes. Otherwise it finishes the transition that was just started.
     */
    public final void updateMenu() {
        if (menuReady) {
            if ((screenFlags & 0x80000000L) == 0x80000000L) {
                int slide = 0;
                if (GameCanvas.isKeyReleased(keyCodes[0])) {
                    shownItem = GameCanvas.menuIndex;
                    if (GameCanvas.menuIndex > 0) {
                        GameCanvas.menuIndex--;
                    } else {
                        GameCanvas.menuIndex = GameCanvas.menuCount - 1;
                    }
                    targetItem = GameCanvas.menuIndex;
                    GameCanvas.nextRepaintAll = true;
                    slide = 1;
                    startTransition(4, 0);
                } else if (GameCanvas.isKeyReleased(keyCodes[1])) {
                    shownItem = GameCanvas.menuIndex;
                    if (GameCanvas.menuIndex < GameCanvas.menuCount - 1) {
                        GameCanvas.menuIndex++;
                    } else {
                        GameCanvas.menuIndex = 0;
                    }
                    targetItem = GameCanvas.menuIndex;
                    GameCanvas.nextRepaintAll = true;
                    slide = 2;
                    startTransition(8, 0);
                } else {
                    int digit = -1;
                    // Masks 2 to 512 pick items 0 to 8, matching the 1 to 9 numbering of
                    // buildMenuLabel; a pick past the end selects the last item.
                    if (GameCanvas.isKeyReleased(2)) {
                        digit = 0;
                    } else if (GameCanvas.isKeyReleased(4)) {
                        digit = 1;
                    } else if (GameCanvas.isKeyReleased(8)) {
                        digit = 2;
                    } else if (GameCanvas.isKeyReleased(16)) {
                        digit = 3;
                    } else if (GameCanvas.isKeyReleased(32)) {
                        digit = 4;
                    } else if (GameCanvas.isKeyReleased(64)) {
                        digit = 5;
                    } else if (GameCanvas.isKeyReleased(128)) {
                        digit = 6;
                    } else if (GameCanvas.isKeyReleased(256)) {
                        digit = 7;
                    } else if (GameCanvas.isKeyReleased(512)) {
                        digit = 8;
                    } else if (GameCanvas.isKeyReleased(keyCodes[2]) && (screenFlags & 0x20000L) == 0x20000L) {
                        int closeFlags = 0;
                        if ((screenFlags & 0x80000000L) == 0x80000000L) {
                            closeFlags = 2;
                        }
                        if ((screenFlags & 0x100000000L) == 0x100000000L) {
                            closeFlags |= 0x20;
                        }
                        startTransition(closeFlags, -1);
                        return;
                    }
                    int chosen;
                    if ((chosen = Math.min(digit, GameCanvas.menuCount - 1)) != -1) {
                        GameCanvas.menuIndex = chosen;
                        targetItem = chosen;
                        GameCanvas.nextRepaintAll = true;
                        if (chosen < shownItem) {
                            slide = 2;
                            startTransition(4, 0);
                        } else if (chosen > shownItem) {
                            slide = 1;
                            startTransition(8, 0);
                        }
                    }
                }
                // On screens with 0x8000 the fish swims off one side and back to the centre under
                // the menu.
                if ((screenFlags & 0x8000L) == 0x8000L) {
                    switch (slide) {
                        case 1:
                            fish.clearActions();
                            fish.queueAction(Actor.COMMAND_MOVE, 0, GameCanvas.viewHeight - (2 + menuLines - 1) * 14, 5);
                            fish.queueAction(Actor.COMMAND_MOVE, GameCanvas.viewWidth >> 1,
                                    GameCanvas.viewHeight - (2 + menuLines - 1) * 14, 5);
                            return;
                        case 2:
                            fish.clearActions();
                            fish.queueAction(Actor.COMMAND_MOVE, GameCanvas.viewWidth,
                                    GameCanvas.viewHeight - (2 + menuLines - 1) * 14, 5);
                            fish.queueAction(Actor.COMMAND_MOVE, GameCanvas.viewWidth >> 1,
                                    GameCanvas.viewHeight - (2 + menuLines - 1) * 14, 5);
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
        // menuReady is false only right after a transition starts. This call finishes it and acts
        // on transitionTarget: -1 goes back, 0 stays, anything else opens that screen.
        menuReady = true;
        if (menuReady) {
            if ((transitionFlags & 0xc) != 0) {
                shownItem = targetItem;
            }
            // A close (2) leaves menuActive false until another menu opens.
            menuActive = (transitionFlags & 1) == 1 || (transitionFlags & 4) == 4 || (transitionFlags & 8) == 8
                    || (transitionFlags & 0x80) == 0x80;
            transitionFlags = 0;
            switch (transitionTarget) {
                case -1:
                    shownItem = 0;
                    targetItem = 0;
                    // Clearing bits 31 to 35 hides the menu parts, and 0x40000000 stops paintMenu
                    // until the next screen sets its own flags.
                    screenFlags &= ~0xf80000000L;
                    screenFlags |= 0x40000000L;
                    GameCanvas.goBack();
                    return;
                case 0:
                    return;
                default:
                    shownItem = 0;
                    targetItem = 0;
                    screenFlags &= ~0xf80000000L;
                    screenFlags |= 0x40000000L;
                    GameCanvas.setScreen(transitionTarget);
                    break;
            }
        }
    }
}
