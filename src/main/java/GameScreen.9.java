/*
 * Handles the menu choices, small animations and a debug cheat screen for a pet-care game, all on
 * a canvas subclass whose state lives mostly in shared static fields. Menu handlers read
 * GameCanvas.cursorY, update fields such as itemId, itemCode, screenId or saved bytes, then call
 * openMenu. Some handlers also call refreshView and saveState. computeShake and addLine fill the
 * hitX/hitY and hitBounds outputs that other code reads. resetWave must run before updateWave and
 * drawWave, because it builds the row table and the start position. updateInput changes the cheat
 * cursor and applies the chosen stat change; drawCheatMenu shows the current choice.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    /**
     * One generator shared by every caller; initScreen2 uses it to pick a random animation frame.
     */
    public static Random random = new Random();
    public static int screenId;
    public static int pageCount;
    public static int visibleRows;
    public static int scrollOffset;
    public static int maxHits;
    public static int itemCode;
    public static int itemId;
    public static int itemFlags;
    public static int spare;
    public static int subIndex;
    public static int loadedMask;
    public static int lockState;
    public static int escape;
    public static int prevEscape;
    public static int fullness;
    public static int happiness;
    public static int energy;
    public static int clock;
    public static int clockStep;
    public static int menuDepth;
    public static int dayCount;
    public static int cursorX2;
    public static int barHeight;
    public static int barWidth;
    public static int alphaLevel;
    public static int lastSelection;
    public static int renderFlags;
    public static int bitCount;
    public static int frameIndex;
    public static int animFrame2;
    public static int tummy;
    public static int height;
    public static int frameIndex2;
    public static int elapsedTicks;
    public static int idleTicks;

    /**
     * Both this and flagBits are seeded with GameCanvas.tickTime when the first entry of
     * initScreen2 is chosen.
     */
    public static long inputBits;
    public static long flagBits;
    public static long flags;
    public static long frameCount;

    public int hintRow;
    public int cursor;
    public long timestamp;

    /**
     * Created once at class load and shared by all instances; exitCheatScreen re-enables bufferA.
     */
    public static Actor bufferA = new Actor();
    public static Actor bubbleAnim = new Actor();
    public static Actor camera = new Actor();

    /**
     * Indexed by action: slot 9 moves the cheat cursor back, slot 10 moves it forward, and
     * releasing slot 17 applies the selected cheat.
     */
    public static int[] keyBindings = new int[18];
    /**
     * Slot 9 is drawn with aquariumData frames and slot 14 with bubbleData frames in drawIcon.
     */
    public static Image[] images = new Image[22];

    public static byte[] aquariumData;
    public static byte[] bubbleData;

    /**
     * Output of computeShake, overwritten on every call.
     */
    public static int hitX, hitY;
    /**
     * Six entries of four ints each (x1, y1, x2, y2) written by addLine, so valid indices are 0 to
     * 5.
     */
    public static int[] hitBounds = new int[24];

    /**
     * Byte 4 holds the handleCheckAction choice and byte 5 holds the handleDoorAction choice.
     */
    public static byte[] saveData2 = new byte[82];

    // Used internally for animation
    private static byte[] waveOffsets = new byte[40];
    /**
     * Vertical offset of the wave band; updateWave keeps it moving back and forth across roughly
     * -12 to 12.
     */
    private static short waveY;
    /**
     * Frames left in fast mode before updateWave switches back to the slow step and restores 45.
     */
    private static short waveTimer;
    private static boolean waveRising, waveFast;

    // Quarter-circle points packed as (x << 16) | y, in percent
    private static final int[] colorTable2 = new int[]{
        6553650, 6488122, 6291523, 6094923, 5767250, 5374040,
        4915293, 4391008, 3801187, 3276900
    };

    // ===== Menu navigation =====
    public void initScreen2() {
        // Cleared first, so an earlier choice never leaves flags behind for entries that don't set
        // them.
        itemFlags = 0;
        switch (GameCanvas.cursorY) {
            case 0:
                flagBits = GameCanvas.tickTime;
                inputBits = GameCanvas.tickTime;
                // Masking with 0xFF keeps the value between 0 and 255 even when nextInt is
                // negative, so the remainder is 0..5 and the frame falls in 55..60.
                int rand = random.nextInt() & 0xFF;
                animFrame2 = 55 + rand % 6;
                // screenId is set before openMenu is called, as in the other handlers that open
                // menu 37.
                screenId = 8;
                openMenu(34, 37);
                break;
            case 1: openMenu(34, 5); break;
            case 2: openMenu(34, 6); break;
            case 3: openMenu(34, 7); break;
            // itemId and itemCode are both set before the item menu (31) opens; entries 4 and 5
            // differ only in these two values.
            case 4: itemId = 21; itemCode = 69; openMenu(34, 31); break;
            case 5: itemId = 22; itemCode = 70; openMenu(34, 31); break;
            case 6: subIndex = 1; openMenu(34, 35); break;
        }
    }

    public void handleTrainingAction() {
        switch (GameCanvas.cursorY) {
            case 0: case 1: case 2:
                animFrame2 = 62;
                // The chosen row (0..2) is kept as frameIndex; row 3 closes with -1, and any other
                // row does nothing.
                frameIndex = GameCanvas.cursorY;
                openMenu(2, 18);
                break;
            case 3: openMenu(2, -1); break;
        }
    }

    public void handleDoorAction() {
        switch (GameCanvas.cursorY) {
            case 0: case 1: case 2:
                // The byte is written, refreshed and saved only when the choice changes, so
                // picking the current option again skips the save; screenId and the menu still
                // update in both cases.
                if (saveData2[5] != (byte) GameCanvas.cursorY) {
                    saveData2[5] = (byte) GameCanvas.cursorY;
                    refreshView();
                    saveState();
                }
                screenId = 8;
                openMenu(2, 37);
                break;
            case 3: openMenu(2, -1); break;
        }
    }

    public void handleCheckAction() {
        switch (GameCanvas.cursorY) {
            case 0: case 1:
                // Same pattern as handleDoorAction, but with no refreshView, so only the saved
                // byte changes.
                if (saveData2[4] != (byte) GameCanvas.cursorY) {
                    saveData2[4] = (byte) GameCanvas.cursorY;
                    saveState();
                }
                openMenu(2, 8);
                break;
            case 2: openMenu(2, -1); break;
        }
    }

    public void handleStatAction() {
        switch (GameCanvas.cursorY) {
            case 0: openMenu(2, 13); break;
            case 1: openMenu(2, 21); break;
            case 2: openMenu(2, 14); break;
            case 3: openMenu(2, 25); break;
            case 4: openMenu(2, 26); break;
            case 5: openMenu(2, 27); break;
            case 6:
                // Resets lastSelection before switching to screen 3, so that path starts from the
                // first entry.
                lastSelection = 0;
                screenId = 3;
                openMenu(2, 37);
                break;
            case 7: openMenu(2, -1); break;
        }
    }

    public void handleTimeAction() {
        switch (GameCanvas.cursorY) {
            case 0: openMenu(2, 17); break;
            case 1:
                animFrame2 = 64;
                openMenu(2, 20);
                break;
            case 2:
                animFrame2 = 63;
                openMenu(2, 19);
                break;
            case 3:
                animFrame2 = 61;
                openMenu(2, 16);
                break;
            case 4: openMenu(2, -1); break;
        }
    }

    public void handleEscapeAction() {
        openMenu(64, 29);
    }

    public void handleStatusAction() {
        // Entries 1 and 6 are the only ones that set itemFlags, so the reset here keeps other
        // entries at zero.
        itemFlags = 0;
        switch (GameCanvas.cursorY) {
            case 0: itemId = 14; itemCode = 66; openMenu(2, 31); break;
            case 1: itemFlags = 146; itemId = 15; itemCode = 67; openMenu(2, 31); break;
            case 2: itemId = 16; itemCode = 92; openMenu(2, 31); break;
            case 3: itemId = 17; itemCode = 99; openMenu(2, 31); break;
            case 4: itemId = 18; itemCode = 100; openMenu(2, 31); break;
            case 5: itemId = 19; itemCode = 101; openMenu(2, 31); break;
            case 6: itemFlags = 16402; itemId = 20; itemCode = 68; openMenu(2, 31); break;
            case 7: openMenu(2, -1); break;
        }
    }

    public void handleSlimeAction() {
        itemFlags = 0;
        switch (GameCanvas.cursorY) {
            case 0: itemId = 93; itemCode = 94; openMenu(2, 31); break;
            case 1: itemId = 95; itemCode = 96; openMenu(2, 31); break;
            case 2: itemId = 98; itemCode = 97; openMenu(2, 31); break;
            case 3: openMenu(2, -1); break;
        }
    }

    public void handleDelayAction() {
        openMenu(512, 8);
    }

    public void handleToggleAction() {
        switch (GameCanvas.cursorY) {
            case 0:
                if (subIndex == 0) {
                    // The mask is the complement of 1 << 20, so this clears only bit 20 of flags
                    // and keeps all other bits.
                    flags &= -1048577L;
                    // Sets bits 0 and 2 of renderFlags, keeping any that are already set.
                    renderFlags |= 5;
                    reset(false);
                    refreshView();
                    saveState();

                    if (loadedMask != 0) {
                        // The stored mask is applied first with the bits of 12354 removed, then
                        // 12370 is applied on its own; a zero mask skips the first call.
                        applyFlags(loadedMask & -12355);
                    }
                    applyFlags(12370);

                    // Goes back to screen 3 when entered from screen 35, otherwise to screen 8.
                    screenId = GameCanvas.currentScreen == 35 ? 3 : 8;
                    openMenu(2, 37);
                } else {
                    openMenu(2, 10);
                }
                break;
            case 1: openMenu(2, -1); break;
        }
    }

    public static void exitCheatScreen() {
        // Clears state and re-enables bufferA before the screen change, and saves only after
        // switching to screen 8.
        clearState();
        bufferA.setEnabled(true);
        GameCanvas.setScreen(8);
        saveState();
    }

    public void measureIcon(int index) {
        // Any index outside 0..16 leaves the size at zero, so it ends up 2 by 2 after the padding
        // below.
        iconWidth = iconHeight = 0;
        switch (index) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6:
                iconWidth = 18; iconHeight = 18; break;
            case 7: case 8:
                iconWidth = 42; iconHeight = 42; break;
            case 9: case 10: case 11:
                iconWidth = 30; iconHeight = 30; break;
            case 12: case 13:
                iconWidth = 18; iconHeight = 18; break;
            case 14: case 15: case 16:
                iconWidth = 14; iconHeight = 42; break;
        }
        // Two pixels of padding on each axis; index 8, for example, ends at 44 by 44.
        iconWidth += 2;
        iconHeight += 2;
    }

    public void drawIcon(Graphics g, int index, int startX, int startY) {
        // An index outside 0..16 keeps frame1 at -1 and falls to the default branch, which draws
        // from the bubble sheet.
        int frame1 = -1, frame2 = -1;
        switch (index) {
            case 0: frame1 = 0; break;
            case 1: frame1 = 1; break;
            case 2: frame1 = 2; break;
            case 3: frame1 = 3; break;
            case 4: frame1 = 4; break;
            case 5: frame1 = 5; break;
            case 6: frame1 = 6; break;
            case 7: frame1 = 1; break;
            case 8: frame1 = 0; break;
            case 9: frame1 = 2; break;
            case 10: frame1 = 3; break;
            case 11: frame1 = 4; break;
            case 12: frame1 = 25; break;
            case 13: frame1 = 26; break;
            // Indices 14 to 16 share base frame 28 and draw a second frame over it at the same
            // anchor.
            case 14: frame1 = 28; frame2 = 29; break;
            case 15: frame1 = 28; frame2 = 31; break;
            case 16: frame1 = 28; frame2 = 33; break;
        }
        switch (index) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6:
            case 12: case 13: case 14: case 15: case 16:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so startX and startY set the top-left
                // corner.
                drawSprite(g, images[9], aquariumData, frame1, startX, startY, 20);
                if (frame2 != -1) drawSprite(g, images[9], aquariumData, frame2, startX, startY, 20);
                break;
            default:
                drawSprite(g, images[14], bubbleData, frame1, startX, startY, 20);
                break;
        }
    }

    public void addLine(int index, int x1, int y1, int x2, int y2) {
        // Scales 180-unit layout coordinates to the buffer; with a buffer 240 wide, x1 = 90 gives
        // 90 * 240 / 180 = 120. Multiplying before dividing keeps precision, and the result is
        // truncated.
        hitBounds[index * 4    ] = x1 * GameCanvas.bufferWidth / 180;
        hitBounds[index * 4 + 1] = y1 * GameCanvas.bufferHeight / 180;
        hitBounds[index * 4 + 2] = x2 * GameCanvas.bufferWidth / 180;
        hitBounds[index * 4 + 3] = y2 * GameCanvas.bufferHeight / 180;
    }

    // Point number frame of a 36-step circle, mirrored from the quarter table and scaled around the base point
    public static void computeShake(int baseX, int baseY, int amplitudeX, int amplitudeY, int frame) {
        // Frames 0..8 read the table forward; 9..17 read it backward with x mirrored; 18..26
        // mirror both axes; 27..35 read backward with y mirrored. Only frames 0 to 36 keep the
        // table index between 0 and 9.
        if (frame >= 0 && frame < 9) {
            hitX = (colorTable2[frame] >> 16) & 0xFFFF;
            hitY = colorTable2[frame] & 0xFFFF;
        } else if (frame >= 9 && frame < 18) {
            hitX = 100 - ((colorTable2[18 - frame] >> 16) & 0xFFFF);
            hitY = colorTable2[18 - frame] & 0xFFFF;
        } else if (frame >= 18 && frame < 27) {
            hitX = 100 - ((colorTable2[frame - 18] >> 16) & 0xFFFF);
            hitY = 100 - (colorTable2[frame - 18] & 0xFFFF);
        } else {
            hitX = (colorTable2[36 - frame] >> 16) & 0xFFFF;
            hitY = 100 - (colorTable2[36 - frame] & 0xFFFF);
        }
        // Maps percent to an offset from the center (50), so 0 and 100 land at base minus and plus
        // the full amplitude, and 50 lands on the base point.
        hitX = baseX + ((hitX - 50) * amplitudeX / 50);
        hitY = baseY + ((hitY - 50) * amplitudeY / 50);
    }

    public void resetWave() {
        waveY = -12;
        waveRising = true;
        waveFast = false;
        waveTimer = 45;
        int offset = 0;
        // Sentinel -1 marks rows that the loops below skip, so the last loop can fill them.
        for (int i = 0; i < 40; ++i) waveOffsets[i] = -1;
        byte val = 0;
        // Rows 0..9 get 0, 2, ..., 18, so the top ten rows step through the source twice as fast.
        for (int i = 0; i < 10; ++i) { waveOffsets[i] = val; val = (byte)(val + 2); }
        byte step2 = 0, valBig = 20;
        for (int i = 10; i < 40; ++i) {
            // From row 10, every third row is skipped: rows 10 and 11 get 20 and 21, row 12 is
            // skipped, and rows 13 and 14 get 22 and 23.
            if (step2 == 2) { step2 = 0; continue; }
            waveOffsets[i] = valBig;
            valBig++;
            step2++;
        }
        // Each skipped row copies the row above it, so row 12 repeats 21 and stretches the lower
        // band. Row 0 is never -1 here, so i - 1 is never read out of range.
        for (int i = 0; i < 40; ++i) if (waveOffsets[i] == -1) waveOffsets[i] = waveOffsets[i - 1];
        // Row 0 is set last, after the copy pass has used its earlier value; drawWave starts at
        // row 1 and never reads it.
        waveOffsets[0] = 1;
    }

    public void drawWave(Graphics g) {
        for (int i = 1; i < 40; ++i) {
            // Rows whose target line would land above y = 1 are skipped, so the band is cut off at
            // the top while waveY is negative.
            if (waveY + i >= 1) {
                GameCanvas.setClipRect(g, 0, waveY + i, GameCanvas.bufferWidth, 1);
                // The clip limits drawing to one screen row, and subtracting waveOffsets[i] picks
                // which line of the offscreen image shows in that row.
                GameCanvas.drawImage(g, GameCanvas.offscreenImage, 0, i - waveOffsets[i], 20);
                GameCanvas.popClip(g);
            }
        }
    }

    public void updateWave() {
        if (waveRising) {
            // Slow mode moves one pixel per update and fast mode moves three, so fast mode can
            // pass the ±12 limit by up to two pixels before it turns.
            if (!waveFast) waveY++;
            else waveY += 3;
            if (waveY > 12) waveRising = false;
        } else {
            if (!waveFast) waveY--;
            else waveY -= 3;
            if (waveY < -12) waveRising = true;
        }
        if (waveFast) {
            // Fast mode lasts for the timer's count of updates, then the timer goes back to 45 and
            // movement returns to the slow step.
            if (waveTimer > 0) waveTimer--;
            else { waveTimer = 45; waveFast = false; }
        }
    }

    public void updateInput() {
        // Key mask 2048 leaves the screen without applying anything.
        if (GameCanvas.isKeyJustPressed(2048)) GameCanvas.popScreen();

        if (GameCanvas.isKeyJustReleased(keyBindings[17])) {
            // Stat changes are clamped to 0..100. Lock state and the slime value are saved at
            // once; happiness, tummy, escape and the time settings are not saved here.
            switch (cursor) {
                case 0: lockState = 0; saveState(); break;
                case 1: lockState = 2; saveState(); break;
                case 2: happiness = Math.min(happiness + 10, 100); break;
                case 3: happiness = Math.max(0, happiness - 10); break;
                case 4: tummy = Math.min(tummy + 10, 100); break;
                case 5: tummy = Math.max(0, tummy - 10); break;
                // prevEscape keeps the value from before the change so the difference stays
                // available.
                case 6: prevEscape = escape; escape = Math.min(escape + 10, 100); break;
                case 7: prevEscape = escape; escape = Math.max(0, escape - 10); break;
                case 8: energy = Math.min(energy + 10, 100); saveState(); break;
                case 9: energy = Math.max(0, energy - 10); saveState(); break;
                case 10: menuDepth = 0; clockStep = 5; clock = 0; break;
                case 11: menuDepth = 1000; clockStep = 1; clock = 0; break;
                default:
                    if (cursor >= 12 && cursor <= 17) {
                        // Entries 12 to 17 toggle hintRow between 0 and the cursor value; picking
                        // a different entry while one is active clears it to 0 instead of
                        // switching.
                        hintRow = (hintRow == 0) ? cursor : 0;
                    }
                    break;
            }
            // Every applied choice closes the cheat screen, so only one cheat runs per visit.
            GameCanvas.popScreen();
        }

        if (GameCanvas.isKeyJustPressed(keyBindings[9])) {
            cursor--;
            // The cursor wraps across the 18 entries, 0 to 17, which match the cases in
            // drawCheatMenu.
            if (cursor < 0) cursor = 17;
        }
        if (GameCanvas.isKeyJustPressed(keyBindings[10])) {
            cursor++;
            if (cursor >= 18) cursor = 0;
        }
    }

    public void drawCheatMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight);
        g.setColor(16777215);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the title is centered at the top edge.
        g.drawString("CHEAT", GameCanvas.bufferWidth >> 1, 0, 17);
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("<");
        switch (cursor) {
            case 0: GameCanvas.textBuffer.append("TR CH LOCK"); break;
            case 1: GameCanvas.textBuffer.append("TR CH OPEN"); break;
            case 2: GameCanvas.textBuffer.append("HAPP + 10"); break;
            case 3: GameCanvas.textBuffer.append("HAPP - 10"); break;
            case 4: GameCanvas.textBuffer.append("TUMM + 10"); break;
            case 5: GameCanvas.textBuffer.append("TUMM - 10"); break;
            case 6: GameCanvas.textBuffer.append("ESC + 10"); break;
            case 7: GameCanvas.textBuffer.append("ESC - 10"); break;
            case 8: GameCanvas.textBuffer.append("SLIME + 10"); break;
            case 9: GameCanvas.textBuffer.append("SLIME - 10"); break;
            case 10: GameCanvas.textBuffer.append("TIME: FAST"); break;
            case 11: GameCanvas.textBuffer.append("TIME: NORMAL"); break;
            case 12: GameCanvas.textBuffer.append("SHOW MOUTH"); break;
            case 13: GameCanvas.textBuffer.append("SHOW SYMBOLS"); break;
            // Entry 14 shows the raw timestamp value instead of a label.
            case 14: GameCanvas.textBuffer.append(timestamp); break;
            case 15: GameCanvas.textBuffer.append("REQ-ESC-L"); break;
            case 16: GameCanvas.textBuffer.append("REQ-ESC-R"); break;
            case 17: GameCanvas.textBuffer.append("REQ OFF"); break;
        }
        GameCanvas.textBuffer.append(">");
        // Uses the shared text buffer, which is cleared above, so earlier text never carries over
        // into this label.
        g.drawString(GameCanvas.textBuffer.toString(), GameCanvas.bufferWidth >> 1, GameCanvas.bufferHeight >> 1, 17);
    }
}
