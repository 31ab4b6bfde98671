/*
 * Animates and draws a menu overlay. openMenu turns a bitmask of requested slides into start,
 * target and speed values for four shared animation slots. updateMenu steps those slots each tick
 * and, once all four are idle, either reads selection keys or carries out the queued screen
 * change. paintOverlay draws the bar, labels, panels and frames chosen by bits of the long state
 * field, at the slots' current positions. Everything is static and shared, so openMenu refuses new
 * work until updateMenu has cleared pendingMask. finishToken formats the label text that
 * paintOverlay draws, and a table-driven CRC-32 routine sits alongside.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    /**
     * After a selection change, updateMenu queues two steps on it when state bit 0x8000 is set.
     */
    public static Actor bufferA = new Actor();
    public static Actor bubbleAnim = new Actor();
    public static Actor effectAnim = new Actor();
    public static int offsetX2;
    public static int hoverIndex2;
    public static int clockStep;
    public static int lastPlayerX;
    public static int scrollOffset;
    public static int menuTimer;
    /**
     * Only indices 0, 1 and 2 are read here: previous row, next row, and the close key in
     * updateMenu.
     */
    public static int[] keyBindings = new int[18];
    public static Image[] images = new Image[22];
    public static BitmapFont[] fonts = new BitmapFont[2];
    public static int[] layoutCoords = new int[24];
    public static byte[] objectData;
    public static byte[] bubbleData;
    public static byte[] dataChunkN;
    public static boolean overlayDrawn;
    /**
     * Read here at indices 1, 2 and 3, where a value of 1 selects gameTexts[39] as a label suffix;
     * index 1 also enables the help text in openMenu.
     */
    public static byte[] optionStates = new byte[82];
    public static int menuCounter;
    /**
     * Bit flags; paintOverlay tests bits above 31, so every mask is written as a long literal,
     * since an int literal such as 0x80000000 is negative and would sign-extend when widened to
     * long.
     */
    public static long state;
    /**
     * Six 4-bit fields, each holding the cursor row of one options screen, written by openMenu.
     */
    public static int optionBits;
    /**
     * Four animation slots share these parallel arrays: slot 0 moves the bar and its border, slot
     * 1 the outgoing label, slot 2 the incoming label, and slot 3 the images drawn for state bits
     * 0x100000000 and 0x800000000; itemMode is 0 idle, 1 right, 2 left, 3 down, 4 up.
     */
    public static int[] itemX = new int[4];
    public static int[] itemY = new int[4];
    public static int[] itemMode = new int[4];
    public static int[] itemTarget = new int[4];
    public static int[] itemSpeed = new int[4];
    /**
     * True once all four slots are idle; updateMenu reads keys only then, and openMenu sets it
     * false.
     */
    public static boolean moving;
    public static boolean panelOpen;
    /**
     * Bits of the transition in progress; while non-zero, openMenu returns at once.
     */
    public static int pendingMask;
    public static int prevSel;
    /**
     * Slot 0's starting y, which paintOverlay uses to turn slot 0's progress into the bar's width.
     */
    public static int targetY;
    public static int curSel;
    /**
     * Number of 28-pixel rows the bar and the bufferA path sit above the bottom; when it is 1,
     * paintOverlay also draws the settled label.
     */
    public static int startFlag;
    /**
     * gameTexts index of a body text that openMenu shows once and then resets to 0.
     */
    public static int itemCode;
    public static int animFrame2;
    public static int shownHelp;
    public static int savedMode;
    /**
     * Applied when the transition ends: 0 stays on the screen, -1 pops it, and any other value
     * goes to setScreen.
     */
    public static int nextAction;
    public static int itemId;
    /**
     * Filled on the first crc32 call; crcTableReady records that it is built.
     */
    public static long[] crcTable = new long[256];
    public static boolean crcTableReady;

    /**
     * Writes "n. name" into textBuffer for key stack entry index, with n one-based; a negative
     * entry selects languageNames[100 + entry], otherwise gameTexts. On screens 5 and 27, rows 0
     * to 2 get ": " plus gameTexts[39] or [40] by toggle state, and row 4 gets the current
     * language name.
     */
    private static void finishToken(int index) {
        textBuffer.setLength(0);
        textBuffer.append(1 + index);
        textBuffer.append(". ");
        String name = keyStack[index] < 0 ? languageNames[100 + keyStack[index]] : gameTexts[keyStack[index]];
        switch (currentScreen) {
            case 5:
            case 27: {
                textBuffer.append(name);
                // entries after the fourth shift by one when languageCount is 1
                if (languageCount == 1) index += index > 3 ? 1 : 0;
                // The number is appended before the shift, so with one language, row 4 is labelled
                // "5." but maps to 5 and gets no suffix.
                if (index == 0) {
                    textBuffer.append(": ");
                    textBuffer.append(optionStates[1] == 1 ? gameTexts[39] : gameTexts[40]);
                } else if (index == 1) {
                    textBuffer.append(": ");
                    textBuffer.append(optionStates[3] == 1 ? gameTexts[39] : gameTexts[40]);
                } else if (index == 2) {
                    textBuffer.append(": ");
                    textBuffer.append(optionStates[2] == 1 ? gameTexts[39] : gameTexts[40]);
                } else if (index == 4) {
                    textBuffer.append(": ");
                    textBuffer.append(languageNames[languageIndex]);
                }
                break;
            }
            default: {
                textBuffer.append(name);
                break;
            }
        }
    }

    /**
     * Draws a panel with a 6-pixel tiled border from images[13] frames in dataChunkN: it fills the
     * inner rectangle inset by 6, places four corner tiles, then steps edge tiles 6 pixels apart.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        int rgb = 0xbddff7;
        graphics.setColor(rgb);
        graphics.fillRect(x + 6, y + 6, w - 12, h - 12);
        drawSprite(graphics, images[13], dataChunkN, 0x5, x, y, 0x0);
        drawSprite(graphics, images[13], dataChunkN, 0x7, x + w - 0x6, y, 0x0);
        drawSprite(graphics, images[13], dataChunkN, 0xb, x, y + h - 0x6, 0x0);
        drawSprite(graphics, images[13], dataChunkN, 0xd, x + w - 0x6, y + h - 0x6, 0x0);
        int k = x + 0x6;
        // The do-while draws at least one tile per edge even when w is 12 or less; when w-12 is
        // not a multiple of 6 the last tile reaches past x+w-6, as with w 20, which puts tiles at
        // x+6 and x+12.
        do {
            drawSprite(graphics, images[13], dataChunkN, 0x6, k, y, 0x0);
            drawSprite(graphics, images[13], dataChunkN, 0xc, k, y + h - 0x6, 0x0);
            k += 0x6;
        } while (k < x + w - 0x6);
        int l = y + 0x6;
        do {
            drawSprite(graphics, images[13], dataChunkN, 0x8, x, l, 0x0);
            drawSprite(graphics, images[13], dataChunkN, 0xa, (x + w) - 0x6, l, 0x0);
            l += 0x6;
        } while (l < y + h - 0x6);
    }

    public void paintOverlay(Graphics g) {
        // Bit 0x40000000 suppresses the whole overlay; updateMenu sets it when leaving a screen.
        if ((state & 0x40000000L) == 0x40000000L) return;

        if ((state & 0x80000000L) == 0x80000000L) {
            // DRAW ITEM NAMEBOX
            if (itemId != -1) {
                int barX = 0, barWidth = screenW, barY, barHeight, textY, offX = 0;
                g.setColor(0x263d4b);
                barHeight = fonts[0].getHeight() + 6;
                // The bar sits startFlag rows of 28 pixels above the bottom; for example, font
                // height 10 and startFlag 1 give barHeight 16 and barY screenH - 44.
                barY = screenH - (barHeight + startFlag * 28);
                textY = barY + 3;

                // A side swap (bit 4 or 8) counts as animating, so the bar background is still
                // filled.
                offX = ((pendingMask & 0xc) != 0) ? 1 : 0;
                // The rising bar widens with slot 0's progress: openMenu sets targetY to screenH
                // and the target to screenH-28, so at itemY[0] = screenH-14 the width is
                // 14*screenW/28, half the screen.
                if ((pendingMask & 1) == 1) {
                    barX = 0;
                    barWidth = (((targetY - itemY[0]) * screenW) / (targetY - itemTarget[0]));
                    offX = 1;
                }
                // Falling bar: slot 0 runs from screenH-28 to screenH, so barX grows from 0 to
                // screenW and the bar shrinks toward the right; if bits 1 and 2 are both set, this
                // one wins.
                if ((pendingMask & 2) == 2) {
                    barX = (((itemY[0] - targetY) * screenW) / (itemTarget[0] - targetY));
                    barWidth = screenW - barX;
                    offX = 1;
                }

                if ((panelOpen || (offX == 1)) && currentScreen != 4)
                    g.fillRect(barX, barY, barWidth, barHeight);

                // The name appears only while the bar is not sliding up or down.
                if ((pendingMask & 3) == 0) {
                    // DRAW ITEM NAME
                    textBuffer.setLength(0);
                    textBuffer.append(gameTexts[itemId]);
                    menuFont.setAlignment(1);
                    menuFont.drawString(g, textBuffer.toString(), screenW >> 1, textY, Graphics.HCENTER | Graphics.TOP);

                    // DRAW CURSOR
                    if (currentScreen == 17 && cursorY < 3) {
                        g.setColor(0x263d4b);
                        g.fillRect(((screenW - 26 - 2) >> 1), barY - 30, 28, 30);

                        drawSprite(g, images[11], objectData, 0 + cursorY, (screenW >> 1), barY - 29, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }

            // Vertical offset that centres a menu-font line in a 28-pixel row; a font height of 12
            // gives 8.
            int dialogY = (28 - menuFont.getHeight()) >> 1;

            // DRAW BORDER
            int i = 26;
            do {
                drawSprite(g, images[13], dataChunkN, 0x2, i, itemY[0], 0);
                i += 26;
            } while (i < screenW - 26);

            // DRAW PREVIOUS TEXT
            finishToken(prevSel);
            menuFont.setAlignment(0);
            if (startFlag == 1) menuFont.drawString(g, textBuffer.toString(), itemX[1], itemY[1] + dialogY, Graphics.HCENTER | Graphics.TOP);

            // DRAW ANIMATING TEXT L/R
            if ((pendingMask & 0xc) != 0) {
                finishToken(curSel);
                menuFont.drawString(g, textBuffer.toString(), itemX[2], itemY[2] + dialogY, Graphics.HCENTER | Graphics.TOP);
            }

            // DRAW DIALOG BORDERS
            drawSprite(g, images[13], dataChunkN, (pendingMask & 4) == 4 ? 0x1 : 0x0, 0, itemY[0], 0);
            drawSprite(g, images[13], dataChunkN, (pendingMask & 8) == 8 ? 0x3 : 0x4, screenW - 26, itemY[0], 0);
        }

        if ((state & 0x100000000L) == 0x100000000L)
            drawImage(g, images[17], screenW >> 1, itemY[3], Graphics.HCENTER | Graphics.TOP);

        // images[10] follows slot 3, while the layoutCoords panel with its text appears only after
        // updateMenu has set panelOpen.
        if ((state & 0x800000000L) == 0x800000000L) {
            if (panelOpen) {
                drawFrame(g, layoutCoords[0], layoutCoords[1], layoutCoords[2], layoutCoords[3]);
                // DRAW TEXT
                drawText(g, layoutCoords[0] + 2, layoutCoords[1] + 2);
            }
            drawImage(g, images[10], itemX[3], itemY[3], Graphics.TOP | Graphics.LEFT);
        }

        // Frame 0 plus frame 1+scrollOffset, both centred on slot 0's y.
        if ((state & 0x1000000000L) == 0x1000000000L) {
            drawSprite(g, images[14], bubbleData, 0x0, screenW >> 1, itemY[0], Graphics.VCENTER | Graphics.HCENTER);
            drawSprite(g, images[14], bubbleData, 0x1 + scrollOffset, screenW >> 1, itemY[0], Graphics.VCENTER | Graphics.HCENTER);
        }

        // DIALOG BG
        if ((state & 0x200000000L) == 0x200000000L && needRepaintAll) {
            drawFrame(g, 0, 0, screenW, screenH);
            drawText(g, 2, 2);
        }

        if ((state & 0x400000000L) == 0x400000000L)
            drawFrame(g, 0, 0, screenW, screenH);

        overlayDrawn = true;
    }

    /**
     * Starts a transition: it records the mask, chooses nextAction, optionally lays out body or
     * help text, seeds each slot named by the mask, and saves the cursor row. A call made while a
     * transition is pending is dropped, mask and target screen included.
     */
    public void openMenu(int mask, int returnToScreen) {
        if (pendingMask != 0) return;
        panelOpen = false;
        pendingMask = mask;
        if (itemCode != 0) {
            textBuffer.setLength(0);
            textBuffer.append("<c000000><ac>").append(gameTexts[itemId]).append("\n\n");
            textBuffer.append("<al>");
            // For code 70 the body is preceded by the MIDlet-Name and MIDlet-Version application
            // properties, with gameTexts[71] between them; a missing version is left out.
            if (itemCode == 70) {
                String s = NemoMidlet.getInstance().getAppProperty("MIDlet-Name");
                if (s.equals("Nemos Aquarium")) {
                    s = "Nemo's Aquarium";
                }
                textBuffer.append(s);
                textBuffer.append("\n");
                textBuffer.append(gameTexts[71]);
                textBuffer.append(" ");
                s = NemoMidlet.getInstance().getAppProperty("MIDlet-Version");
                if (s != null) {
                    textBuffer.append(s);
                }
                textBuffer.append("\n\n");
            }

            textBuffer.append(gameTexts[itemCode]);
            showText(textBuffer.toString(), fonts[0], screenW - 4, screenH - 4);

            itemCode = 0;
        }

        // screen 29 means: go back to the screen saved before the help text
        if (animFrame2 != 0) {
            // Help text is shown only when option 1 is on; the transition then goes to screen 28
            // and keeps the requested screen in savedMode. For example, openMenu(m, 6) sets
            // nextAction 28 and savedMode 6, and a later openMenu(m, 29) sets nextAction 6.
            if (optionStates[1] == 1) {
                textBuffer.setLength(0);
                textBuffer.append("<c000000>").append(gameTexts[animFrame2]);
                addLine(0, 10, 10, 160, 90);
                showText(textBuffer.toString(), fonts[0], layoutCoords[2] - 4, layoutCoords[3] - 4);
                savedMode = returnToScreen;
                nextAction = 28;
                shownHelp = animFrame2;
            } else nextAction = returnToScreen == 29 ? savedMode : returnToScreen;
            animFrame2 = 0;
        } else nextAction = returnToScreen == 29 ? savedMode : returnToScreen;

        // Bar rises: slot 0 moves from screenH to screenH-28 at 15 pixels a step, slot 1 copies it
        // so the label rises with the bar, and targetY keeps the start for paintOverlay's width
        // ratio.
        if ((pendingMask & 1) == 1) {
            prevSel = cursorY;

            itemX[0] = screenW >> 1;
            itemMode[0] = 4;
            itemY[0] = screenH;
            itemSpeed[0] = 15;
            itemTarget[0] = screenH - 28;

            itemMode[1] = itemMode[0];
            itemTarget[1] = itemTarget[0];
            itemSpeed[1] = itemSpeed[0];
            itemX[1] = itemX[0];
            itemY[1] = itemY[0];
            targetY = itemY[0];
        }

        // The reverse of the rise, from screenH-28 down to screenH; prevSel is left as it is.
        if ((pendingMask & 2) == 2) {
            itemX[0] = screenW >> 1;
            itemMode[0] = 3;
            itemY[0] = (screenH - 28);
            itemTarget[0] = screenH;
            itemSpeed[0] = 15;

            itemMode[1] = itemMode[0];
            itemTarget[1] = itemTarget[0];
            itemSpeed[1] = itemSpeed[0];
            itemX[1] = itemX[0];
            itemY[1] = itemY[0];
            targetY = itemY[0];
        }

        // Swap to the right: slot 1 moves the old label from the centre until its left edge
        // reaches screenW, and slot 2 brings the new label from just off the left edge to the
        // centre, both at 40 pixels a step.
        if ((pendingMask & 4) == 4) {
            String prevName = keyStack[prevSel] < 0 ? languageNames[100 + keyStack[prevSel]] : gameTexts[keyStack[prevSel]];
            String nextName = keyStack[curSel] < 0 ? languageNames[100 + keyStack[curSel]] : gameTexts[keyStack[curSel]];

            itemMode[1] = 1;
            itemX[1] = screenW >> 1;
            itemTarget[1] = screenW + (fonts[0].measureWidth(prevName) >> 1);
            itemSpeed[1] = 40;
            itemY[1] = screenH - 28;

            itemMode[2] = 1;
            itemX[2] = -(fonts[0].measureWidth(nextName) >> 1);
            itemTarget[2] = screenW >> 1;
            itemSpeed[2] = 40;
            itemY[2] = screenH - 28;
        }

        // Mirror of the right swap: the old label leaves past the left edge and the new one enters
        // from the right.
        if ((pendingMask & 8) == 8) {
            String prevName = keyStack[prevSel] < 0 ? languageNames[100 + keyStack[prevSel]] : gameTexts[keyStack[prevSel]];
            String nextName = keyStack[curSel] < 0 ? languageNames[100 + keyStack[curSel]] : gameTexts[keyStack[curSel]];
            itemMode[1] = 2;
            itemX[1] = screenW >> 1;
            itemTarget[1] = -(fonts[0].measureWidth(prevName) >> 1);
            itemSpeed[1] = 40;
            itemY[1] = screenH - 28;

            itemMode[2] = 2;
            itemX[2] = screenW + (fonts[0].measureWidth(nextName) >> 1);
            itemTarget[2] = screenW >> 1;
            itemSpeed[2] = 40;
            itemY[2] = screenH - 28;
        }

        // Slot 3 masks: 0x10 drops it from y -80 to 0, 0x20 lifts it back, 0x40 slides it from
        // screenW-80 out to screenW, and 0x80 slides it back in.
        if ((pendingMask & 0x10) == 0x10) {
            itemX[3] = 0;
            itemMode[3] = 3;
            itemY[3] = -80;
            itemTarget[3] = 0;
            itemSpeed[3] = 15;
        }

        if ((pendingMask & 0x20) == 0x20) {
            itemX[3] = 0;
            itemMode[3] = 4;
            itemY[3] = 0;
            itemTarget[3] = -80;
            itemSpeed[3] = 15;
        }

        if ((pendingMask & 0x40) == 0x40) {
            itemMode[3] = 1;
            itemX[3] = screenW - 80;
            itemTarget[3] = screenW;
            itemSpeed[3] = 40;
            itemY[3] = screenH - 80;
        }

        if ((pendingMask & 0x80) == 0x80) {
            itemMode[3] = 2;
            itemX[3] = screenW;
            itemTarget[3] = screenW - 80;
            itemSpeed[3] = 40;
            itemY[3] = screenH - 80;
        }

        // Bits 0x100 and 0x200 move slot 0 between 28 pixels below the screen and mid-height at 30
        // a step, overwriting any slot 0 values set by bits 1 or 2.
        if ((pendingMask & 0x100) == 0x100) {
            itemX[0] = 0;
            itemMode[0] = 4;
            itemY[0] = screenH + 28;
            itemTarget[0] = screenH >> 1;
            itemSpeed[0] = 30;
        }

        if ((pendingMask & 0x200) == 0x200) {
            itemX[0] = 0;
            itemMode[0] = 3;
            itemY[0] = screenH >> 1;
            itemTarget[0] = screenH + 28;
            itemSpeed[0] = 30;
        }

        // each options screen keeps its cursor position in its own 4 bits of optionBits
        switch (currentScreen) {
            case 4: {
                optionBits &= ~0xf;
                break;
            }
            case 5:
            case 27: {
                optionBits &= ~0xf0;
                break;
            }
            case 6: {
                optionBits &= ~0xf000;
                break;
            }
            case 7: {
                optionBits &= ~0xf00;
                break;
            }
            case 13: {
                optionBits &= ~0xf00000;
                break;
            }
            case 15: {
                optionBits &= ~0xf0000;
                break;
            }
        }
        // The field is always cleared but refilled only when returnToScreen is not -1, so closing
        // with -1 forgets the row; for example, cursorY 3 on screen 6 stores 0x3000, and a row
        // above 15 would spill into the next field.
        if (returnToScreen != -1) {
            switch (currentScreen) {
                case 4: {
                    optionBits |= cursorY << 0;
                    break;
                }
                case 27:
                case 5: {
                    optionBits |= cursorY << 4;
                    break;
                }
                case 6: {
                    optionBits |= cursorY << 12;
                    break;
                }
                case 7: {
                    optionBits |= cursorY << 8;
                    break;
                }
                case 13: {
                    optionBits |= cursorY << 20;
                    break;
                }
                case 15: {
                    optionBits |= cursorY << 16;
                    break;
                }
            }
        }
        // Input stays ignored until updateMenu sees all four slots idle again.
        moving = false;
    }

    /**
     * Advances slot i one step toward its target by at most itemSpeed, with Math.min preventing
     * overshoot; the mode returns to 0 only on the call after the target is reached. For example,
     * y 320, target 292 and speed 15 give 305, then 292, then idle on the third call.
     */
    private static void checkCheatKey(int i) {
        if (itemMode[i] == 0) return;
        switch (itemMode[i]) {
            case 1: {
                if (itemX[i] < itemTarget[i]) {
                    itemX[i] = itemX[i] + Math.min(itemTarget[i] - itemX[i], itemSpeed[i]);
                } else {
                    itemMode[i] = 0;
                }
                return;
            }
            case 2: {
                if (itemX[i] > itemTarget[i]) {
                    itemX[i] = itemX[i] - Math.min(itemX[i] - itemTarget[i], itemSpeed[i]);
                } else {
                    itemMode[i] = 0;
                }
                return;
            }
            case 3: {
                if (itemY[i] < itemTarget[i]) {
                    itemY[i] = itemY[i] + Math.min(itemTarget[i] - itemY[i], itemSpeed[i]);
                } else {
                    itemMode[i] = 0;
                }
                return;
            }
            case 4: {
                if (itemY[i] > itemTarget[i]) {
                    itemY[i] = itemY[i] - Math.min(itemY[i] - itemTarget[i], itemSpeed[i]);
                } else {
                    itemMode[i] = 0;
                }
                return;
            }
        }
    }

    /**
     * Run each tick. While a transition runs, it steps the slots and finishes the transition once
     * they all stop; once settled, it handles keys for the selection bar and returns.
     */
    public void updateMenu() {
        int direction, i;
        if (moving) {
            if ((state & 0x80000000L) == 0x80000000L) {
                direction = 0;

                // Previous row wraps from 0 to cursorX - 1, with cursorX used as the row count;
                // next wraps from the last row back to 0.
                if (isKeyJustReleased(keyBindings[0])) {
                    prevSel = cursorY;
                    if (cursorY <= 0) cursorY = cursorX - 1;
                    else cursorY--;
                    curSel = cursorY;
                    nextRepaintAll = true;
                    direction = 1;
                    // nextAction 0 keeps the current screen, so only the label swap plays.
                    openMenu(4, 0);
                } else if (isKeyJustReleased(keyBindings[1])) {
                    prevSel = cursorY;
                    if (cursorY >= cursorX - 1) cursorY = 0;
                    else cursorY++;
                    curSel = cursorY;
                    nextRepaintAll = true;
                    direction = 2;
                    openMenu(8, 0);
                } else {
                    // Key masks 2 to 512 pick rows 0 to 8 directly; the close key is checked only
                    // when none of them was released.
                    i = -1;
                    if (isKeyJustReleased(2)) i = 0;
                    else if (isKeyJustReleased(4)) i = 1;
                    else if (isKeyJustReleased(8)) i = 2;
                    else if (isKeyJustReleased(16)) i = 3;
                    else if (isKeyJustReleased(32)) i = 4;
                    else if (isKeyJustReleased(64)) i = 5;
                    else if (isKeyJustReleased(128)) i = 6;
                    else if (isKeyJustReleased(256)) i = 7;
                    else if (isKeyJustReleased(512)) i = 8;
                    else if (isKeyJustPressed(keyBindings[2]) && (state & 0x20000L) == 0x20000L) {
                        // Close slides the bar down if it is shown and lifts slot 3 if image 17 is
                        // shown. With mask 0 no slot moves, so the next update finds all slots
                        // idle and pops the screen at once.
                        int mask = 0;
                        if ((state & 0x80000000L) == 0x80000000L)
                            mask |= 2;
                        if ((state & 0x100000000L) == 0x100000000L)
                            mask |= 0x20;
                        openMenu(mask, -1);
                        return;
                    }
                    // Clamps to the last row, and -1 stays -1; picking the row already shown
                    // updates the selection and repaint flag with no animation.
                    i = Math.min(i, cursorX - 1);
                    if (i != -1) {
                        cursorY = i;
                        curSel = i;
                        nextRepaintAll = true;
                        if (cursorY < prevSel) {
                            direction = 1;
                            openMenu(4, 0);
                        } else if (cursorY > prevSel) {
                            direction = 2;
                            openMenu(8, 0);
                        }
                    }
                }
                // The two queued steps start at an edge and end at the centre, (startFlag+1)*28
                // pixels above the bottom: direction 1 starts from the left edge, direction 2 from
                // the right.
                if ((state & 0x8000L) == 0x8000L) {
                    switch (direction) {
                        case 1: {
                            bufferA.reset();
                            bufferA.queueCommand(4, 0, screenH - (2 + startFlag - 1) * 28, 5);
                            bufferA.queueCommand(4, screenW >> 1, screenH - (2 + startFlag - 1) * 28, 5);
                            break;
                        }
                        case 2: {
                            bufferA.reset();
                            bufferA.queueCommand(4, screenW, screenH - (2 + startFlag - 1) * 28, 5);
                            bufferA.queueCommand(4, screenW >> 1, screenH - (2 + startFlag - 1) * 28, 5);
                            break;
                        }
                    }
                }
            }
            return;
        }

        direction = 0;
        // direction is reused here to count idle slots; moving becomes true only when all four are
        // idle.
        for (i = 0; i < 4; i++) {
            checkCheatKey(i);
            if (itemMode[i] == 0) ++direction;
        }
        moving = direction == 4;
        if (moving) {
            // After a swap, the incoming label becomes the settled one: slot 1 takes slot 2's
            // position and prevSel follows, so paintOverlay draws it as the previous text.
            if ((pendingMask & 0xc) != 0) {
                prevSel = curSel;

                itemX[1] = itemX[2];
                itemY[1] = itemY[2];
            }
            // The panel stays visible after a bar rise, a side swap or a slot 3 slide-in, and is
            // hidden after any other transition.
            panelOpen = ((pendingMask & 1) == 1)
                    || ((pendingMask & 4) == 4)
                    || ((pendingMask & 8) == 8)
                    || ((pendingMask & 0x80) == 0x80);
            // Clearing the mask lets openMenu accept the next transition.
            pendingMask = 0;
            switch (nextAction) {
                case 0: {
                    break;
                }
                case -1: {
                    prevSel = 0;
                    curSel = 0;
                    // Leaving clears overlay bits 0x80000000 through 0x800000000 and sets
                    // 0x40000000, so paintOverlay draws nothing while that bit stays set; bit
                    // 0x1000000000 is kept.
                    state &= ~0xf80000000L;
                    state |= 0x40000000L;
                    popScreen();
                    break;
                }
                default: {
                    prevSel = 0;
                    curSel = 0;
                    state &= ~0xf80000000L;
                    state |= 0x40000000L;
                    setScreen(nextAction);
                    break;
                }
            }
        }
    }

    // table for CRC-32 with the reflected polynomial 0xEDB88320
    private static void buildCrcTable() {
        // Each entry is byte n put through eight shift-and-xor rounds. Since >> binds tighter than
        // ^, the value is shifted before the xor, and the long type keeps it as an unsigned 32-bit
        // number.
        for (int n = 0; n < 256; n++) {
            long value = n;
            for (int k = 0; k < 8; k++) {
                if ((value & 1L) != 0L) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }
            crcTable[n] = value;
        }
        crcTableReady = true;
    }

    /**
     * CRC-32 over length bytes from offset: preset to all ones, one table lookup per byte, then a
     * final inversion. For example, the ASCII bytes "123456789" give 0xCBF43926, and length 0
     * returns 0; the table is built lazily on the first call.
     */
    public static long crc32(byte[] data, int offset, int length) {
        long crc = 0xffffffffL;
        if (!crcTableReady) {
            buildCrcTable();
        }
        for (int n = 0; n < length; n++) {
            // A byte sign-extends when widened, but masking with 0xff after the xor keeps the
            // index within 0 to 255.
            crc = crcTable[(int) ((crc ^ data[n + offset]) & 0xffL)] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }
}
