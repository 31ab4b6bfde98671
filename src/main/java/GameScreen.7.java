/*
 * Drives screen setup and the board state of three small games, all through static fields shared
 * with GameCanvas. When the base class's updateScreen does not take a screen change, updateScreen
 * configures that screen: it writes flag words, fills keyStack with text ids for a menu, restores
 * the menu cursor and sets gameMode. initBoard then packs a board into the cells array for
 * gameMode 4, 5 or 6, scaling it by ammo, and prepareMode resets the control words per mode. In
 * mode 6, resolveMatches scores the revealed cells and finishSelection ends the round; both wait
 * while bufferA reports busy, so they must be called again until it is idle.
 */
import java.util.Random;

public final class GameScreen extends GameCanvas {
	public static int slotCount;

	public static long frameCount2;
	public static int hoverIndex;
	public static int frameTick;
	public static int minHeight;
	public static int lockDelay;
	public static int hitCount;
	public static long inputBits;
	public static int cameraX;
	public static int cameraY;
	public static boolean brighten;
	public static long flagBits;
	public static int clock;
	public static int comboCount;
	public static int fullness;
	public static int accumulator;
	public static int ammoPistol;
	public static int ammoRifle;
	public static int ammoShotgun;
	public static int scrollOffset;
	public static int maxHits;
	public static int panelWidth;
	public static int alphaLevel;
	public static int layout;
	public static int lastSlot;
	/**
	 * Reset to -1 at the start of every screen setup and set again only by the screens that assign
	 * one.
	 */
	public static int pendingLabel;
	public static int lastIndex;
	public static byte[] saveData2;
	public static long lowMask;
	public static long midMask;
	public static long highMask;
	public static int loadedMask;
	public static int cheatUnlocked;
	public static int gameMode;
	public static int pendingActions;
	public static int drawFlags;
	public static int eventCode;
	public static int cursorDelay;
	public static int flagsPage2;
	public static int controlFlags;
	/**
	 * Only the first 16 cells are laid out and scanned; the other 4 are just zeroed by initBoard.
	 * resolveMatches turns state 2 into 3 on a match and back to 1 otherwise, and the mode 6 deal
	 * writes colours only into state 0 cells.
	 */
	public static long[] cells;
	public static int[] counters;
	public static int[] counterFlags;
	public static int ammo;
	public static int countA;
	public static int pickIndex;
	public static int pickTotal;
	public static int baseX;
	public static int baseY;
	/**
	 * In the mode 6 deal it counts steps within a colour group and is zeroed afterwards;
	 * resolveMatches compares it with killGoal and zeroes it after scoring.
	 */
	public static int killCount;
	public static int killGoal;
	public static int matchCount;
	/**
	 * Colours already used by the mode 6 deal, one nibble each, stored as colour+1 so an empty
	 * nibble never equals colour 0.
	 */
	public static long seedHigh;
	/**
	 * Filled with 32 random two-bit digits, all 64 bits, so each mode 5 setup replaces the
	 * previous value entirely.
	 */
	public static long pattern;
	public static int selectedCell;
	public static int bonusIcon;
	/**
	 * Four 24-bit values, each twelve random two-bit digits, one per mode 5 cell.
	 */
	public static int[] entityRotations;
	public static int dropInterval;
	public static long flags;
	public static int renderFlags;
	/**
	 * Set by screens 11 and 12; while set, the end of updateScreen skips resetState.
	 */
	public static boolean transitionPending;
	/**
	 * Remembered menu cursors, one nibble per menu: screen 4 uses bits 0-3, screens 5 and 27 bits
	 * 4-7, screen 7 bits 8-11, screen 6 bits 12-15, screen 15 bits 16-19 and screen 13 bits 20-23;
	 * screens 3, 8 and 9 zero them all.
	 */
	public static int optionBits;
	public static int targetMode;
	public static int targetIndex;
	public static int originX;
	public static int originY;
	public static int screenId;
	public static int menuHover;
	public static int pageCount;
	public int hintRow;
	public static int startFlag;
	public static Actor bufferA;
	public static Actor bubbleAnim;
	public static Actor camera;
	public static Random random;
	public static int itemFlags;
	public static int itemId;

	/**
	 * Does nothing while bufferA is busy, so callers must retry. Otherwise it clears bonusIcon
	 * and, once pickIndex has reached pickTotal, posts event 68 and clears bit 0x4 of drawFlags,
	 * the same ending resolveMatches applies.
	 */
	public void finishSelection() {
		if(bufferA.isBusy())
			return;
		bonusIcon = -1;
		if(pickIndex == pickTotal) {
			eventCode = 68;
			drawFlags &= -5;
		}
	}

	/**
	 * Runs only while bit 0x200 of pendingActions is set and keeps that bit until bufferA is idle,
	 * so it retries on later calls. When killCount equals killGoal it checks whether every state 2
	 * cell shares one colour. Example: killGoal 2 with revealed colours 5 and 5 gives matchRun 2,
	 * queues the scoring command and raises pickIndex; colours 5 and 7 give matchRun 1 and both
	 * cells return to state 1.
	 */
	public void resolveMatches() {
		if((pendingActions & 0x200) == 512) {
			if(!bufferA.isBusy()) {
				if(killCount == killGoal) {
					int matchColor = -1;
					int matchRun = 0;
					// Only the first revealed colour is tracked; a cell of another colour adds
					// nothing, so any mismatch leaves matchRun short of killGoal.
					for(int cell = 0; cell < 16; cell++) {
						int color = (int) ((cells[cell] >> 30) & 15L);
						if((int) ((cells[cell] >> 38) & 3L) == 2)
							if(matchColor == -1) {
								matchColor = color;
								matchRun = 1;
							} else
								if(matchColor == color)
									matchRun++;
					}

					if(matchRun == killGoal) {
						bufferA.queueCommand(2, 2, 1000, 1);
						pickIndex++;
					}
					// Queued whether or not the group matched.
					bufferA.queueCommand(2, 1, 0, 1);
					if(pickIndex == pickTotal) {
						eventCode = 68;
						drawFlags &= -5;
					}
					for(int cell = 0; cell < 16; cell++)
						if((int) ((cells[cell] >> 38) & 3L) == 2) {
							// The mask clears bit 39, taking state 2 down to 0, so OR-ing bits
							// 38-39 back in gives state 3 on a match or state 1 otherwise.
							cells[cell] &= -549755813889L;
							if(matchRun == killGoal)
								cells[cell] |= 0xc000000000L;
							else
								cells[cell] |= 0x4000000000L;
						}
					killCount = 0;
				}
				// Reached with or without a full group; clearing the pending bit makes the check
				// run once per request.
				controlFlags |= 1;
				drawFlags |= 1;
				pendingActions &= -513;
			} else {
				// While bufferA is busy the low bit of both words is held clear and the request
				// stays pending.
				controlFlags &= -2;
				drawFlags &= -2;
			}
		}
	}
	/**
	 * Clears the cursor delay and the four control words before the mode-specific step. Mode 1
	 * saves, mode 3 queues two bufferA commands only if bufferA is not already active, and modes
	 * 4, 5 and 6 each copy the current ammo into their own field.
	 */
	public static void prepareMode() {
		cursorDelay = 0;
		flagsPage2 = controlFlags = drawFlags = eventCode = 0;
		switch(gameMode) {
			case 1: // '\001'
				saveState();
				break;

			case 3: // '\003'
				if(!bufferA.active) {
					bufferA.queueCommand(3, 4, 0, 0);
					bufferA.queueCommand(3, 1, 0, 0);
				}
				break;

			case 4: // '\004'
				ammoPistol = ammo;
				break;

			case 5: // '\005'
				ammoRifle = ammo;
				break;

			case 6: // '\006'
				ammoShotgun = ammo;
				break;
		}
	}
	/**
	 * Zeroes all 20 cells first, which the mode 6 deal relies on because it fills only cells in
	 * state 0. Modes other than 4, 5 and 6 leave the board empty.
	 */
	public void initBoard() {
		for(int cell = 0; cell < 20; cell++)
			cells[cell] = 0L;

		// Cell bits: 0-3 kind, 4-13 x, 14-23 y, 24-25 index, 30-33 color, 38-39 state.
		switch(gameMode) {
			case 5: // '\005'
				baseX = 36;
				baseY = 36;
				int spare1 = 0;
				int spare2 = 0;
				int cellIndex = 0;
				// Mode 5 lays out a 2 by 2 grid: the first centre is 36+33 = 69 and each step adds
				// 36+66 = 102, giving 69 and 171 on both axes.
				int rowY = baseY + 33;
				for(int row = 0; row < 2; row++) {
					int colX = baseX + 33;
					for(int col = 0; col < 2; col++) {
						cells[cellIndex] = 5L;
						cells[cellIndex] |= (long) colX << 4;
						cells[cellIndex] |= (long) rowY << 14;
						// The cell's own index (0-3) goes into bits 24-25, followed by bit 26 and
						// state 1.
						cells[cellIndex] |= (long) cellIndex << 24;
						cells[cellIndex] |= 0x4000000L;
						cells[cellIndex] |= 0x4000000000L;
						cellIndex++;
						colX += baseX + 66;
					}

					rowY += baseY + 66;
				}

				selectedCell = 0;
				for(int index = 0; index < 32; index++)
					pattern = (pattern << 2) | ((random.nextInt() & 0xff) % 4);

				bonusIcon = -1;
				pickTotal = ammo;
				// Each rotation word is built from 12 random two-bit digits, 24 bits in all.
				for(int index = 0; index < 4; index++) {
					int value = 0;
					for(int bit = 0; bit < 12; bit++)
						value = (value << 2) | ((random.nextInt() & 0xff) % 4);

					entityRotations[index] = value;
				}

				break;

			case 4: // '\004'
				// Both values shrink with ammo until ammo 10: ammo 5 gives 180-10*2 = 160 and
				// 2000-4*100 = 1600, while ammo 10 or more fixes them at 140 and 500.
				countA = ammo >= 10 ? 140 : 180 - 10 * (ammo >> 1);
				dropInterval = ammo >= 10 ? 500 : 2000 - (ammo - 1) * 100;
				counters[0] = 0;
				counters[1] = 0;
				counters[2] = 0;
				// Example: ammo 5 gives 2, 2, 2; ammo 1 gives 1, 1, 0.
				counterFlags[0] = 1 + ammo / 3;
				counterFlags[1] = 1 + (ammo - 1) / 3;
				counterFlags[2] = ammo == 1 ? 0 : 1 + (ammo - 2) / 3;
				pickTotal = 10;
				break;

			case 6: // '\006'
				countA = ammo >= 10 ? 140 : 180 - 10 * (ammo >> 1);
				int spare3 = 0;
				spare1 = 0;
				spare2 = 0;
				cellIndex = 0;
				baseX = 14;
				baseY = 14;
				// Mode 6 uses a 4 by 4 grid: centres start at 14+21 = 35 and step by 14+42 = 56,
				// so 35, 91, 147 and 203. Each cell gets a random 0-3 in bits 24-25 and bits 26-27
				// set, but no colour and state 0.
				rowY = baseY + 21;
				for(int row = 0; row < 4; row++) {
					int colX = baseX + 21;
					for(int col = 0; col < 4; col++) {
						int piece = (random.nextInt() & 0xff) % 4;
						cells[cellIndex++] = 4L | ((long) colX << 4) | ((long) rowY << 14) | ((long) piece << 24) | 0xc000000L;
						colX += baseX + 42;
					}

					rowY += baseY + 42;
				}

				killCount = 0;
				// killGoal is the group size and matchCount the number of groups: ammo 5 gives
				// groups of 3 and 4 groups, so pairCount is 12 and the other 4 cells each get a
				// colour of their own.
				killGoal = ammo >= 10 ? 4 : 2 + (ammo - 1) / 3;
				if(ammo >= 7 && ammo < 10)
					matchCount = 11 - ammo;
				else if(ammo < 7)
					matchCount = 9 - ammo;
				else
					matchCount = 2;
				seedHigh = 0L;
				pickTotal = matchCount;
				int spare = 0;
				int value = 0;
				int pairCount = killGoal * matchCount;
				int step = 0;
				do {
					// Within the first pairCount steps a new colour is drawn only when killCount
					// has wrapped to 0, that is once per group of killGoal cells; after that every
					// step draws a new colour, so leftover cells never share one.
					if((step < pairCount && killCount == 0) || step >= pairCount) {
						// Rejection sampling over colours 0-9 against the ten nibbles of seedHigh;
						// it ends only if an unused colour remains, so a deal may use at most ten
						// colours. The formulas stay within that: ammo 3 needs 6 group colours
						// plus 4 singles, and ammo 9 needs 2 plus 8.
						do {
							value = (random.nextInt() & 0xff) % 10;
							int found = 0;
							for(int bit = 0; bit < 10; bit++)
								found |= ((seedHigh >> (bit * 4)) & 15L) != value + 1 ? 0 : 1;

							if(found == 0)
								break;
						} while(true);
						seedHigh = (seedHigh << 4) | (value + 1);
					}
					if(killCount < killGoal - 1)
						killCount++;
					else
						killCount = 0;
					int spare2b = 0;
					// Picks a random cell still in state 0; 16 steps fill 16 cells, so one is
					// always left.
					do {
						spare = (random.nextInt() & 0xff) % 16;
					} while(((cells[spare] >> 38) & 3L) != 0L);
					cells[spare] |= ((long) value << 30) | 0x4000000000L;
				} while(++step < 16);
				// killCount served only as a group counter here; zeroing it lets resolveMatches
				// start counting from 0.
				killCount = 0;
				break;
		}
	}
	/**
	 * Sets a target of mode 1 at the given index, with the origin at (originXValue, 0).
	 */
	public void setOrigin(int index, int originXValue) {
		originY = 0;
		targetMode = 1;
		targetIndex = index;
		originX = originXValue;
	}
	/**
	 * Does nothing when the base class handles the update, and always returns true. Otherwise it
	 * configures currentScreen; menu screens follow one pattern: keyStack gets text ids, cursorX
	 * the entry count, cursorY the remembered choice, then openMenu and a pendingLabel.
	 */
	public boolean updateScreen() {
		if(!super.updateScreen()) {
			pendingLabel = -1;
			switch(currentScreen) {
				case 0: // '\0'
					initBuffers();
					setDefaults();
					scrollOffset = 0;
					maxHits = 0;
					panelWidth = Math.min(bufferWidth, 240);
					alphaLevel = Math.min(bufferHeight, 240);
					// pageCount rounds up: alphaLevel 235 gives 23, and since 230 < 235 it becomes
					// 24.
					pageCount = alphaLevel / 10;
					if(pageCount * 10 < alphaLevel)
						pageCount++;
					setupCaches();
					startFlag = 1;
					onActive(true);
					resetWave();
					break;

				case 1: // '\001'
					addLine(5, 90, 50, 0, 0);
					flags = 129L;
					renderFlags = 5;
					applyFlags(11);
					pendingLabel = 29;
					break;

				case 2: // '\002'
					clearLayout();
					addLine(4, 80, 50, 50, 10);
					flags = 128L;
					renderFlags = 5;
					applyFlags(0);
					applyFlags(12371);
					break;

				case 3: // '\003'
					hintRow = 0;
					flags = 128L;
					renderFlags |= 8;
					targetMode = 1;
					targetIndex = 5;
					optionBits = 0;
					applyFlags(12371);
					resetSlots();
					break;

				case 4: // '\004'
					{
						gameMode = 0;
						flags = 7113662598L;
						targetMode = 1;
						targetIndex = 5;
						itemId = -1;
						int slot = 0;
						keyStack[slot++] = 0;
						keyStack[slot++] = 1;
						keyStack[slot++] = 9;
						keyStack[slot++] = 13;
						keyStack[slot++] = 21;
						keyStack[slot++] = 22;
						keyStack[slot++] = 23;
						// The slot counter doubles as the menu's entry count, here 7.
						cursorX = slot;
						cursorY = (optionBits >> 0) & 15;
						applyFlags(12371);
						openMenu(17, 0);
						pendingLabel = 27;
						break;
					}

				case 5: // '\005'
				case 27: // '\033'
					{
						gameMode = 0;
						flags = 2818793606L;
						if(currentScreen == 5) {
							targetMode = 1;
							targetIndex = 5;
							flags |= 0x8000L;
						} else {
							targetMode = 0;
							targetIndex = -1;
							flags |= 0x300018L;
						}
						itemId = 1;
						int slot = 0;
						keyStack[slot++] = 2;
						keyStack[slot++] = 3;
						keyStack[slot++] = 4;
						keyStack[slot++] = 5;
						// The extra language entry appears only with more than one language, and
						// cursorX counts it.
						if(languageCount > 1)
							keyStack[slot++] = 102;
						keyStack[slot++] = 8;
						cursorX = slot;
						cursorY = (optionBits >> 4) & 15;
						applyFlags(12371);
						openMenu(1, 0);
						pendingLabel = 27;
						break;
					}

				case 6: // '\006'
					gameMode = 0;
					flags = 2818826374L;
					targetMode = 1;
					targetIndex = 5;
					itemId = 9;
					keyStack[0] = 10;
					keyStack[1] = 11;
					keyStack[2] = 12;
					keyStack[3] = 8;
					cursorX = 4;
					cursorY = (optionBits >> 12) & 15;
					applyFlags(12371);
					openMenu(1, 0);
					pendingLabel = 27;
					break;

				case 7: // '\007'
					{
						gameMode = 0;
						flags = 2818826374L;
						targetMode = 0;
						targetIndex = -1;
						itemId = 13;
						int slot = 0;
						keyStack[slot++] = 14;
						keyStack[slot++] = 15;
						keyStack[slot++] = 16;
						keyStack[slot++] = 17;
						keyStack[slot++] = 18;
						keyStack[slot++] = 19;
						keyStack[slot++] = 20;
						keyStack[slot++] = 8;
						cursorX = slot;
						cursorY = (optionBits >> 8) & 15;
						applyFlags(12371);
						openMenu(1, 0);
						pendingLabel = 27;
						break;
					}

				case 8: // '\b'
					gameMode = 0;
					flags = 128L;
					renderFlags |= 8;
					targetMode = 0;
					targetIndex = -1;
					optionBits = 0;
					// -12291 is ~0x3002, so loadedMask is reapplied without those bits, and only
					// when the slot in saveData2[4] has changed.
					if(lastSlot != saveData2[4] && loadedMask != 0)
						applyFlags(loadedMask & -12291);
					lastSlot = saveData2[4];
					applyFlags(12371);
					resetSlots();
					bufferA.setEnabled(true);
					break;

				case 9: // '\t'
					optionBits = 0;
					gameMode = 0;
					flags = 1781559450L;
					targetMode = 0;
					targetIndex = -1;
					applyFlags(12371);
					pendingLabel = 30;
					break;

				case 10: // '\n'
					GameCanvas.closeSelection();
					saveState();
					GameCanvas.setScreen(-9);
					break;

				case 11: // '\013'
					flags = 2147680390L;
					if(gameMode == 1 || gameMode == 2 || gameMode == 3)
						flags |= 0x2000L;
					targetMode = 0;
					targetIndex = -1;
					transitionPending = true;
					itemId = 30;
					keyStack[0] = 35;
					keyStack[1] = 0;
					cursorX = 2;
					cursorY = 0;
					applyFlags(12371);
					openMenu(1, 0);
					pendingLabel = 27;
					break;

				case 12: // '\f'
					GameCanvas.resetInput();
					flags = 768L;
					renderFlags = 1;
					// The extra render bit and flag are added only when any of the three masks
					// holds bits.
					if(lowMask != 0L || midMask != 0L || highMask != 0L) {
						renderFlags |= 0x40;
						applyFlags(1);
					}
					targetMode = 0;
					targetIndex = -1;
					transitionPending = true;
					setSoftKeyLabels(gameTexts[32], " ");
					break;

				case 13: // '\r'
					gameMode = 0;
					flags = 2821943454L;
					targetMode = 0;
					targetIndex = -1;
					itemId = 24;
					keyStack[0] = 37;
					keyStack[1] = 47;
					keyStack[2] = 38;
					keyStack[3] = 36;
					keyStack[4] = 8;
					cursorX = 5;
					cursorY = (optionBits >> 20) & 15;
					applyFlags(12371);
					openMenu(1, 0);
					pendingLabel = 27;
					break;

				case 14: // '\016'
					addLine(0, 28, 28, 152, 28);
					addLine(1, 40, 150, 90, 150);
					addLine(2, 140, 150, 0, 145);
					addLine(3, 47, 27, 132, 27);
					gameMode = 0;
					flags = 17887682718L;
					targetMode = 0;
					targetIndex = -1;
					applyFlags(12499);
					pendingLabel = 8;
					break;

				case 15: // '\017'
					{
						gameMode = 0;
						flags = 2821943454L;
						targetMode = 0;
						targetIndex = -1;
						itemId = 30;
						int i = 0;
						keyStack[i++] = 24;
						keyStack[i++] = 25;
						keyStack[i++] = 26;
						keyStack[i++] = 49;
						keyStack[i++] = 50;
						keyStack[i++] = 1;
						keyStack[i++] = 51;
						keyStack[i++] = 8;
						cursorX = i;
						cursorY = (optionBits >> 16) & 15;
						applyFlags(12371);
						openMenu(1, 0);
						pendingLabel = 27;
						break;
					}

				case 16: // '\020'
					// Game screens 16-19 apply 0x3153, which is 0x100 above the 0x3053 the menus
					// use.
					gameMode = 3;
					flags = 1882486938L;
					targetMode = 0;
					targetIndex = -1;
					applyFlags(12627);
					pendingLabel = 8;
					break;

				case 17: // '\021'
					gameMode = 2;
					flags = 2821943454L;
					targetMode = 0;
					targetIndex = -1;
					itemId = 48;
					keyStack[0] = 52;
					keyStack[1] = 53;
					keyStack[2] = 54;
					keyStack[3] = 8;
					cursorX = 4;
					cursorY = 0;
					applyFlags(12627);
					openMenu(1, 0);
					pendingLabel = 27;
					break;

				case 18: // '\022'
					gameMode = 2;
					flags = 1748269210L;
					targetMode = 0;
					targetIndex = -1;
					applyFlags(12627);
					pendingLabel = 8;
					break;

				case 19: // '\023'
					gameMode = 1;
					flags = 1347713178L;
					targetMode = 0;
					targetIndex = -1;
					applyFlags(12627);
					pendingLabel = 8;
					break;

				case 20: // '\024'
					gameMode = 0;
					flags = 69393932446L;
					targetMode = 0;
					targetIndex = -1;
					applyFlags(28755);
					openMenu(256, 0);
					pendingLabel = 8;
					break;

				case 21: // '\025'
					{
						gameMode = 0;
						flags = 2821943454L;
						targetMode = 0;
						targetIndex = -1;
						int i = 0;
						itemId = 25;
						keyStack[i++] = 17;
						keyStack[i++] = 18;
						keyStack[i++] = 19;
						keyStack[i++] = 8;
						cursorX = i;
						cursorY = 0;
						applyFlags(12371);
						openMenu(1, 0);
						pendingLabel = 27;
						break;
					}

				case 22: // '\026'
					// Screens 22, 23 and 24 apply 0x3353, 0x3953 and 0x3553, one variant per game
					// mode 4, 5 and 6.
					gameMode = 4;
					flags = 1342462082L;
					targetMode = 0;
					targetIndex = -1;
					applyFlags(13139);
					pendingLabel = 8;
					break;

				case 23: // '\027'
					gameMode = 5;
					flags = 1342462082L;
					targetMode = 0;
					targetIndex = -1;
					applyFlags(14675);
					pendingLabel = 8;
					break;

				case 24: // '\030'
					gameMode = 6;
					flags = 1342462082L;
					targetMode = 0;
					targetIndex = -1;
					applyFlags(13651);
					pendingLabel = 8;
					break;

				case 25: // '\031'
					{
						gameMode = 0;
						flags = 2821939358L;
						targetMode = 0;
						targetIndex = -1;
						itemId = 49;
						int i = 0;
						keyStack[i++] = 41;
						keyStack[i++] = 42;
						keyStack[i++] = 8;
						cursorX = i;
						// This menu and the next restore their cursor from saveData2 rather than
						// from optionBits.
						cursorY = saveData2[4];
						applyFlags(12371);
						openMenu(1, 0);
						pendingLabel = 27;
						break;
					}

				case 26: // '\032'
					{
						gameMode = 0;
						flags = 2821939358L;
						targetMode = 0;
						targetIndex = -1;
						itemId = 46;
						int i = 0;
						keyStack[i++] = 10;
						keyStack[i++] = 11;
						keyStack[i++] = 12;
						keyStack[i++] = 8;
						cursorX = i;
						cursorY = saveData2[5];
						applyFlags(12371);
						openMenu(1, 0);
						pendingLabel = 27;
						break;
					}

				case 28: // '\034'
					gameMode = 0;
					flags = 34494570630L;
					targetMode = 0;
					targetIndex = -1;
					applyFlags(12403);
					openMenu(128, 0);
					pendingLabel = 28;
					break;

				case 30: // '\036'
					setSoftKeyLabels(" ", " ");
					lastIndex = 0;
					break;

				case 31: // '\037'
					gameMode = 0;
					flags = 8590459012L;
					// 0x3053 is the same base value the menus pass as 12371, here combined with
					// itemFlags.
					applyFlags(0x3053 | itemFlags);
					super.needsRepaint = true;
					pendingLabel = 8;
					break;

				case 32: // ' '
					gameMode = 0;
					flags = 1207976066L;
					targetMode = 0;
					targetIndex = -1;
					if(loadedMask == 0)
						applyFlags(12375);
					else {
						// -4101 is ~0x1004: loadedMask is applied first without those bits, then
						// with them forced on.
						applyFlags(loadedMask & -4101);
						applyFlags(loadedMask | 0x1004);
					}
					bufferA.reset();
					bufferA.setEnabled(false);
					// Queues three bufferA commands: type 4 at the screen centre, type 2 with 2 or
					// 14 chosen by brighten, and type 4 at the top or bottom edge, also chosen by
					// brighten.
					bufferA.queueCommand(4, screenWidth >> 1, screenHeight >> 1, 10);
					bufferA.queueCommand(2, brighten ? 2 : 14, 1, 2);
					bufferA.queueCommand(4, screenWidth >> 1, brighten ? 0 : screenHeight, bufferA.resetDuration);
					menuHover = 0;
					pendingLabel = 28;
					break;

				case 33: // '!'
					gameMode = 0;
					flags = 1225261216L;
					targetMode = 0;
					targetIndex = -1;
					renderFlags |= 5;
					if(loadedMask != 0)
						applyFlags(loadedMask & -4);
					applyFlags(32771);
					spawnActors();
					pendingLabel = 28;
					break;

				case 34: // '"'
					flags = 128L;
					targetMode = 0;
					targetIndex = -1;
					bufferA.setPosition(screenWidth >> 1, screenHeight >> 1);
					// initSlots reads layout before it is zeroed below, and saveState runs after
					// applyPending.
					initSlots(layout);
					applyPending();
					saveState();
					layout = 0;
					renderFlags |= 5;
					// -68 is ~0x43, so those three bits are left out of the reapplied mask.
					if(loadedMask != 0)
						applyFlags(loadedMask & -68);
					break;

				case 35: // '#'
				case 36: // '$'
					gameMode = 0;
					flags = 2818793606L;
					if(currentScreen == 35) {
						targetMode = 1;
						targetIndex = 5;
						flags |= 0x8000L;
					} else {
						targetMode = 0;
						targetIndex = -1;
						flags |= 0x300018L;
					}
					itemId = cheatUnlocked == 0 ? 5 : 23;
					keyStack[0] = 6;
					keyStack[1] = 7;
					cursorX = 2;
					cursorY = 0;
					applyFlags(12371);
					openMenu(1, 0);
					pendingLabel = 27;
					break;

				case 37: // '%'
					gameMode = 0;
					flags = 134242434L;
					targetMode = 0;
					targetIndex = -1;
					// On screenId 3 the bars are set up whenever saveData2[5] is nonzero;
					// elsewhere only when layout differs from it.
					if(screenId == 3) {
						if(saveData2[5] != 0) {
							renderFlags |= 0x20;
							initBars();
						}
					} else if(layout != saveData2[5]) {
						renderFlags |= 0x20;
						initBars();
					}
					applyFlags(12371);
					break;

				case 38: // '&'
					flags = 128L;
					if(layout != saveData2[5] && loadedMask != 0)
						applyFlags(loadedMask & -65);
					if(screenId != 3)
						layout = saveData2[5];
					applyFlags(12371);
					break;

				case 39: // '\''
					flags = 134242434L;
					layoutBars();
					applyFlags(12371);
					break;

				case 50: // '2'
					gameMode = 0;
					flags = 7113662598L;
					itemId = 102;
					for(int index = 0; index < languageCount; index++)
						keyStack[index] = -100 + index;
					cursorX = languageCount;
					cursorY = languageIndex;
					applyFlags(12371);
					openMenu(1, 0);
					pendingLabel = 103;
					break;

				default:
					break;
			}

			// transitionPending survives only while the screen is 11 or 12; on any other screen it
			// is cleared and resetState is skipped for that one setup.
			if(transitionPending) {
				if(currentScreen != 11 && currentScreen != 12)
					transitionPending = false;
			} else
			if(gameMode != 0)
				resetState();
		}
		return true;
	}

	static{
		// cells holds 20 longs although the boards use 16; saveData2 is read at indices 4 and 5 by
		// the screen setups.
		bufferA = new Actor();
		bubbleAnim = new Actor();
		camera = new Actor();
		random = new Random();
		saveData2 = new byte[82];
		cells = new long[20];
		counters = new int[3];
		counterFlags = new int[3];
		entityRotations = new int[4];
	}
}
