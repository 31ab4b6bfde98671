/*
 * Runs a virtual-pet simulation on static shared state. advance() runs every frame: it animates
 * packed event bubbles, drives a wandering state machine whose coordinates feed bufferA, chains
 * the three Actors, takes timed actions off a nibble queue and toggles a blink flag. findNextTag()
 * runs a 60-step clock on a statInterval-millisecond tick. It decays or boosts clamped stats
 * through adjustStat and queues reactions at fixed clock values. Bits of `flags` gate the queue,
 * pickup syncing, blinking, clock advance and the growth screen, and setDefaults supplies the
 * intervals both loops read.
 */
import java.util.Random;

public final class GameScreen
		extends GameCanvas {

	public static Actor bufferA = new Actor();
	public static Actor bubbleAnim = new Actor();
	public static Actor camera = new Actor();
	public static Random random = new Random();
	// Each pickup packs count (bits 0-3), x (bits 4-13) and y (bits 14-23)
	public static int[] pickups = new int[20];
	/**
	 * Level stage (0..4) for each of the 24 steps of currentTarget. resetLayout rerolls it and
	 * findNextTag reads it.
	 */
	public static byte[] levels = new byte[24];
	// Each event packs x, timer, direction, lane, kind, frame counter and flag into bit fields
	public static long[] events = new long[20];
	public static int slotTotal;
	public static long lastPhaseTime;
	public static int phase;
	public static int slotCount;
	public static long frameCount2;
	public static int position;
	public static int height;
	public static int target;
	public static int step;
	public static int state2;
	public static int hoverIndex2;
	public static int minPosition;
	public static int minHeight;
	public static int maxPosition;
	public static int maxHeight;
	public static long inputBits;
	public static int statInterval;
	public static int clockStep;
	public static int actionDuration;
	public static int levelStage;
	public static boolean brighten;
	public static int lastFactor;
	public static int lastBucket;
	public static long flagBits;
	/**
	 * Action currently shown, or -1 for none. It is cleared actionDuration ms after being taken
	 * from the queue.
	 */
	public static int pendingAction2;
	/**
	 * Queue of 4-bit actions, oldest in the low nibble. queueLength holds the index of the newest
	 * nibble, so below 0 means empty.
	 */
	public static long actionQueue;
	public static int queueLength;
	public static int ageStage;
	public static int currentTarget;
	public static int clock;
	public static int comboCount;
	public static int fullness;
	public static int dailyScore;
	public static int dailyCounter;
	public static int growth;
	public static int previousGrowth;
	public static int mood;
	public static int energy;
	public static int vitality;
	public static int dayCount;
	public static int lowEnergyTicks;
	public static int lowMoodTicks;
	public static int extremeLevelTicks;
	public static int maxWidth;
	public static int bitCount;
	public static int layout;
	public static int[] keyBindings = new int[18];
	public static TextRenderer[] fonts = new TextRenderer[2];
	public static byte[] bloatSmallData;
	public static byte[] saveData2 = new byte[82];
	public static int loadedMask;
	public static int saveSize;
	public static byte[] buffer;
  private static final byte[]
		 curveTable = new byte[] {100, 100, 100, 100, 75, 75, 50, 50, 25, 25, 0, 0, 0, 0, 0, 0, 25, 25, 50, 50, 75, 75, 100, 100};
  public static final int[]
		 stepOffsets = new int[] {0, 14, 16, 18};
	public static int auxValue;
	public static boolean blinkState;
	public static long lastFlipTime;
	public static long flags;
	public int hintRow;

	public void advance() {
		// phase cycles 0, 1, 2, moving one step once more than 100 ms have passed. Math.abs keeps
		// a backwards clock from stalling it.
		if (Math.abs(GameCanvas.tickTime - lastPhaseTime) > 100L) {
			phase = (phase + 1) % 3;
			lastPhaseTime = GameCanvas.tickTime;
		}
		if (ageStage != 2) {
			// Spawns every 5000 ms at ageStage 0 and every 1000 ms at other stages. ageStage 2
			// never spawns.
			slotCount = (ageStage == 0) ? 5000 : 1000;
			if (Math.abs(GameCanvas.tickTime - frameCount2) > slotCount) {
				// The last argument is 1 for 52 of the 256 byte values, which are the multiples of
				// 5, so about one spawn in five.
				spawnEvent(146, 51 + 153, (random.nextInt() & 0xFF) % 5 == 0 ? 1 : 0);
				frameCount2 = GameCanvas.tickTime;
			}
		}
		for (int i = 0; i < 20; i++) {
			long packedEvent = events[i];
			if (packedEvent != 0L) {
				// Field layout: x in bits 0-9, timer in 10-19, dir in 20-21, lane in 22-25, kind
				// in 26-29, frames in 30-37 and flag in 38-39. A word of 0 marks a free slot.
				int posX = (int) packedEvent & 0x3FF;
				int timer = (int) (packedEvent >> 10) & 0x3FF;
				int dir = (int) (packedEvent >> 20) & 0x3;
				int lane = (int) (packedEvent >> 22) & 0xF;
				int kind = (int) (packedEvent >> 26) & 0xF;
				int frames = (int) (packedEvent >> 30) & 0xFF;
				int flag = (int) (packedEvent >> 38) & 0x3;
				boolean done = false;
				switch (kind) {
				case 0:
					// While timer runs, x jitters by -1 or +1 on every tenth tick. dir advances
					// every third tick, as frames counts 2, 1, 0 and then resets. At zero the
					// event switches to kind 1 with 10 frames.
					if (timer > 0) {
						timer--;
						if (timer % 10 == 0) {
							posX += 2 * (((random.nextInt() & 0xFF) % 2)) - 1;
						}
						if (frames > 0) {
							frames--;
						} else {
							frames = 2;
							dir = (dir + 1) % 4;
						}
					} else {
						frames = 10;
						kind = 1;
					}
					break;
				case 1:
					// Kind 1 holds dir 3 for its remaining frames, then frees the slot. Kinds
					// other than 0 and 1 are repacked unchanged.
					if (frames > 0) {
						frames--;
						dir = 3;
					} else {
						done = true;
					}
					break;
				}
				events[i] = done ? 0L
					 : ((long) posX | (long) timer << 10 | (long) dir << 20 | (long) lane << 22 | (long) kind << 26 | (long) frames << 30 | (long) flag << 38);
			}
		}
		// state2 0 picks a behaviour; 1 waits; 2 climbs; 3 takes one step; 4 and 5 walk off the
		// left or right edge; 6 and 7 walk back in to target.
		switch (state2) {
			case 0:
				step = 0;
				// The draw gives 1 to 4. A 4 matches no case, so the creature stays idle for that
				// frame.
				switch (1 + (random.nextInt() & 255) % 4) {
					case 1:
						state2 = 1;
						hoverIndex2 = 10 + 2 * (((random.nextInt() & 0xFF) % 10));
						break;
					case 2:
						// Climbs for only 26 of 256 draws, and only if the full 48-pixel climb
						// stays below maxHeight.
						if ((random.nextInt() & 0xFF) % 10 == 0 && height + 48 < maxHeight) {
							state2 = 2;
							hoverIndex2 = 2;
						}
						break;
					case 3:
						state2 = 3;
						hoverIndex2 = (random.nextInt() & 0xFF) % 8;
						break;
				}
				break;
			case 1:
				if (hoverIndex2 > 0) {
					hoverIndex2--;
					step = 0;
				} else {
					state2 = 0;
				}
				break;
			case 2:
				if (hoverIndex2 > 0) {
					hoverIndex2--;
				} else {
					hoverIndex2 = 2;
					// Adds one stepOffsets entry every third tick. After step reaches 4 the climb
					// ends and the state returns to idle.
					if (step <= 3) {
						height += stepOffsets[step++];
					} else {
						state2 = 0;
					}
				}
				break;
			case 3:
				// hoverIndex2, 0..7 from case 3, selects a 2-bit field of each constant.
				// Subtracting 1 gives a move of -1 to 2 on each axis, clamped to the min and max
				// bounds.
				position = Math.max(minPosition, Math.min(position + ((27200 >> 2 * hoverIndex2) & 3) - 1, maxPosition));
				height = Math.max(minHeight, Math.min(height + ((1700 >> 2 * hoverIndex2) & 3) - 1, maxHeight));
				hoverIndex2 = 20;
				state2 = 1;
				// Reaching maxHeight starts an exit walk toward the nearer side of x 120. The walk
				// moves one pixel per 16 frames, as hoverIndex2 counts 15 down to 0 before each
				// move.
				if (height == maxHeight) {
					hoverIndex2 = 15;
					state2 = (position < 120) ? 4 : 5;
				}
				break;
			case 4:
				if (hoverIndex2 > 0) {
					hoverIndex2--;
				} else {
					hoverIndex2 = 15;
					// Once position reaches -24 the creature drops to minHeight and picks a target
					// from minPosition to minPosition+119. State 6 then walks it rightward back
					// in. Case 5 mirrors this past x 264.
					if (position + 24 > 0) {
						position--;
					} else {
						target = minPosition + (random.nextInt() & 0xFF) % 120;
						state2 = 6;
						height = minHeight;
					}
				}
				break;
			case 5:
				if (hoverIndex2 > 0) {
					hoverIndex2--;
				} else {
					hoverIndex2 = 15;
					if (position - 24 < 240) {
						position++;
					} else {
						target = minPosition + (random.nextInt() & 0xFF) % 120;
						state2 = 7;
						height = minHeight;
					}
				}
				break;
			case 6:
				if (hoverIndex2 > 0) {
					hoverIndex2--;
				} else {
					hoverIndex2 = 15;
					if (position < target) {
						position++;
					} else {
						state2 = 0;
					}
				}
				break;
			case 7:
				if (hoverIndex2 > 0) {
					hoverIndex2--;
				} else {
					hoverIndex2 = 15;
					if (position > target) {
						position--;
					} else {
						state2 = 0;
					}
				}
				break;
		}
		// Order matters here. bubbleAnim gets camera's coordinates from before camera updates,
		// while camera then gets bubbleAnim's freshly updated ones.
		bubbleAnim.setPrevPosition(camera.x, camera.y);
		bubbleAnim.update();
		camera.setPrevPosition(bubbleAnim.x, bubbleAnim.y);
		camera.update();
		bufferA.setPrevPosition(position, height);
		bufferA.update();
		updateWave();

		// An action is taken from the low nibble only when none is showing. flagBits records when
		// it was taken, so each action lasts actionDuration ms, 3000 by default.
		if ((flags & 0x100000L) == 1048576L) {
			if (queueLength >= 0) {
				if (pendingAction2 == -1) {
					pendingAction2 = (int) (actionQueue & 0xFL);
					actionQueue >>= 4;
					queueLength--;
					flagBits = GameCanvas.tickTime;
				}
			} else {
				queueLength = -1;
			}
			if (pendingAction2 != -1 && Math.abs(GameCanvas.tickTime - flagBits) > actionDuration) {
				pendingAction2 = -1;
			}
		}
		reset2((flags & 0x20000000L) == 536870912L);
		if ((flags & 0x400000L) == 4194304L) {
			// Flips blinkState at most once every 500 ms while bit 0x400000 is set.
			if (Math.abs(GameCanvas.tickTime - lastFlipTime) > 500L) {
				lastFlipTime = GameCanvas.tickTime;
				blinkState = !blinkState;
			}
		}
	}

	public boolean isIdle() {
		// The non-short-circuit | makes isBusy run on all three Actors, even after one reports
		// busy.
		return !(bufferA.isBusy() | bubbleAnim.isBusy() | camera.isBusy());
	}

	public void onIdle() {
	}

	public void findNextTag() {
		// Acts once per statInterval ms. If bit 0x200000 is clear, clock does not advance and the
		// same case repeats on every interval.
		if (Math.abs(GameCanvas.tickTime - inputBits) > statInterval) {
			if ((flags & 0x200000L) == 2097152L) {
				clock = (clock + clockStep) % 60;
			}
			switch (clock) {
				case 0:
					int tmpD = 0;
					// Buckets: 2 for 66..100, 1 for 33..65, 0 otherwise. The same banding is used
					// for mood, vitality and fullness below.
					int lastLevel = ((energy >= 66 ? 1 : 0) & (energy <= 100 ? 1 : 0)) != 0 ? 2 : (((energy >= 33 ? 1 : 0) & (energy <= 65 ? 1 : 0)) != 0 ? 1 : 0);
					if (lastLevel == 0) {
						lowEnergyTicks++;
					}

					int lastLevel2 = ((mood >= 66 ? 1 : 0) & (mood <= 100 ? 1 : 0)) != 0 ? 2 : (((mood >= 33 ? 1 : 0) & (mood <= 65 ? 1 : 0)) != 0 ? 1 : 0);
					if (lastLevel2 == 0) {
						lowMoodTicks++;
					}

					// Kind 2 lowers vitality, so high fullness drains it by 8, medium by 4 and low
					// not at all.
					if (((fullness >= 66 ? 1 : 0) & (fullness <= 100 ? 1 : 0)) != 0) {
						adjustStat(2, 8);
					} else if (((fullness >= 33 ? 1 : 0) & (fullness <= 65 ? 1 : 0)) != 0) {
						adjustStat(2, 4);
					}

					int lastLevel3 = ((vitality >= 66 ? 1 : 0) & (vitality <= 100 ? 1 : 0)) != 0 ? 2 : (((vitality >= 33 ? 1 : 0) & (vitality <= 65 ? 1 : 0)) != 0 ? 1 : 0);
					// High vitality gives energy +1 and mood -2. Medium gives -6 and -4, and low
					// gives -12 and -8.
					switch (lastLevel3) {
						case 2:
							adjustStat(5, 1);
							adjustStat(10, 2);
							break;
						case 1:
							adjustStat(6, 6);
							adjustStat(10, 4);
							break;
						default:
							adjustStat(6, 12);
							adjustStat(10, 8);
							break;
					}

					// Stages 0 and 4 count as extreme and score 0. Stages 1 and 3 score 1, and
					// stage 2 scores 2 and is the only stage that raises vitality.
					switch (levelStage) {
						case 0:
							tmpD = 0;
							extremeLevelTicks++;
							adjustStat(8, 1);
							adjustStat(2, 10);
							break;
						case 1:
							tmpD = 1;
							adjustStat(8, 1);
							adjustStat(2, 16);
							break;
						case 2:
							tmpD = 2;
							adjustStat(1, 5);
							break;
						case 3:
							tmpD = 1;
							adjustStat(7, 1);
							adjustStat(2, 14);
							break;
						case 4:
							tmpD = 0;
							extremeLevelTicks++;
							adjustStat(7, 2);
							adjustStat(2, 20);
							break;
					}

					// Wrapping to 0 closes a day. Growth rises by 6 if dailyScore is 61..192,
					// otherwise it falls by 6. The counters are then cleared and levels rerolled.
					currentTarget = (currentTarget + 1) % 24;
					switch (currentTarget) {
						case 0:
							if (((dailyScore > 60 ? 1 : 0) & (dailyScore <= 192 ? 1 : 0)) != 0) {
								adjustStat(3, 6);
							} else {
								adjustStat(4, 6);
							}
							dailyCounter = 0;
							dailyScore = 0;
							dayCount++;
							resetLayout();
							break;
					}

					// A ±100 call pins growth to 100 or 0 through the clamp in adjustStat.
					if (hintRow == 16) {
						adjustStat(3, 100);
					} else if (hintRow == 15) {
						adjustStat(4, 100);
					}
					adjustStat(2, 5);
					bufferA.setEnergy(energy);
					// Each tick adds at most 2+2+2+2 = 8, so a 24-step day peaks at 192, the top
					// of the accepted range.
					dailyScore += lastLevel + lastLevel2 + lastLevel3 + tmpD;
					saveState();
					break;
				case 5:
					// Clock values 5, 20, 35 and 50 queue reactions to the current stage, mood,
					// vitality and energy band.
					if (levelStage == 0) {
						queueAction(5);
					} else if (levelStage == 4) {
						queueAction(6);
					}
					break;
				case 20:
					if (mood < 33) {
						queueAction(3);
					}
					break;
				case 35:
					if (vitality < 33) {
						queueAction(4);
					}
					break;
				case 50:
					if (((energy >= 66 ? 1 : 0) & (energy <= 100 ? 1 : 0)) != 0) {
						queueAction(0);
					} else if (((energy >= 33 ? 1 : 0) & (energy <= 65 ? 1 : 0)) != 0) {
						queueAction(1);
					} else {
						queueAction(2);
					}
					break;
			}
			inputBits = GameCanvas.tickTime;
		}
		// When the fullness quarter (0..4) or the step factor changes, applyFlags runs first with
		// bits 0x1004 cleared, then with them set.
		if (lastBucket != fullness / 25 || lastFactor != curveTable[currentTarget]) {
			applyFlags(loadedMask & ~0x1004);
			applyFlags(loadedMask | 0x1004);
		}
		lastBucket = fullness / 25;
		lastFactor = curveTable[currentTarget];
		if ((flags & 0x40000000L) == 1073741824L) {
			// Within 0..100 only 0 and 100 are multiples of 100. Each opens screen 32, with
			// brighten true only at 100.
			if (growth % 100 == 0) {
				brighten = (growth == 100);
				GameCanvas.setScreen(32);
			}
			// Passing 75 at ageStage 0 jumps straight to stage 2, which also stops event spawning
			// in advance().
			if (growth > 75 && ageStage == 0) {
				ageStage = 2;
				saveState();
			}
		}
		levelStage = levels[currentTarget];
		// comboCount shifts the stage by comboCount-2, clamped to 0..4. For example, a level of 3
		// with comboCount 0 gives 1, and with comboCount 5 gives 4.
		if (comboCount < 2) {
			levelStage = Math.max(0, levelStage - (2 - comboCount));
		} else if (comboCount > 2) {
			levelStage = Math.min(4, levelStage + (comboCount - 2));
		}
	}

	private void resetLayout() {
		for (int idx = 0; idx < 24; idx++) {
			// idx/3 picks a 3-bit base from the constant for each block of three steps. The random
			// 2-bit field of 36 gives 0, 1 or 2, so subtracting 1 adds -1, 0 or +1 before clamping
			// to 0..4.
			levels[idx] = (byte) Math.max(0, Math.min(((2737800 >> ((idx / 3) * 3)) & 7) + ((36 >> (2 * ((random.nextInt() & 0xFF) % 3))) & 3) - 1, 4));
		}
	}

	private void reset2(boolean forceSync) {
		slotTotal = 0;
		for (int idx = 0; idx < 20; idx++) {
			if (pickups[idx] != 0) {
				slotTotal += pickups[idx] & 15;
			}
		}
		// Picks random slots and adds or removes one unit at a time until the count total equals
		// fullness. Twenty slots of at most 5 hold 100, which is exactly the fullness ceiling. New
		// pickups need maxX > minX and maxY > minY, or the modulo divides by zero.
		while ((forceSync) && (fullness != slotTotal)) {
			int idx = (random.nextInt() & 0xFF) % 20;
			int cnt = pickups[idx] & 15;
			int rowBits = pickups[idx] >> 4 & 1023;
			int colBits = pickups[idx] >> 14 & 1023;
			if (fullness < slotTotal) {
				if (cnt > 0) {
					cnt--;
					slotTotal--;
				}
				if (cnt == 0) {
					// A slot whose count drops to 0 loses its coordinates too, so the word becomes
					// 0 and reads as free.
					rowBits = colBits = 0;
				}
			} else if (fullness > slotTotal) {
				if (pickups[idx] == 0) {
					cnt = 1;
					rowBits = bufferA.minX + (random.nextInt() & 0xFF) % (bufferA.maxX - bufferA.minX);
					colBits = bufferA.minY + (random.nextInt() & 0xFF) % (bufferA.maxY - bufferA.minY);
					slotTotal++;
				} else if (cnt < 5) {
					cnt++;
					slotTotal++;
				}
			}
			pickups[idx] = rowBits << 4 | colBits << 14 | cnt;
		}
	}

	public void queueAction(int action) {
		// Holds at most 11 entries, nibble indices 0..10, and drops actions once full. Actions
		// above 15 would spill into the next nibble.
		if (queueLength < 10) {
			queueLength++;
			actionQueue |= (long) action << 4 * queueLength;
		}
	}

	public void adjustStat(int kind, int amount) {
		// Odd kinds raise and even kinds lower one stat, clamped to 0..100. Kinds 3 and 4 also
		// record previousGrowth. Every call, including an unknown kind, ends in saveState, so one
		// hourly tick saves many times.
		switch (kind) {
			case 1:
				vitality = Math.min(vitality + amount, 100);
				break;
			case 2:
				vitality = Math.max(0, vitality - amount);
				break;
			case 3:
				previousGrowth = growth;
				growth = Math.min(growth + amount, 100);
				break;
			case 4:
				previousGrowth = growth;
				growth = Math.max(0, growth - amount);
				break;
			case 5:
				energy = Math.min(energy + amount, 100);
				break;
			case 6:
				energy = Math.max(0, energy - amount);
				break;
			case 7:
				fullness = Math.min(fullness + amount, 100);
				break;
			case 8:
				fullness = Math.max(0, fullness - amount);
				break;
			case 9:
				mood = Math.min(mood + amount, 100);
				break;
			case 10:
				mood = Math.max(0, mood - amount);
				break;
		}
		saveState();
	}

	public void initBars() {
		// Places the three Actors at x 60, 120 and 180, all at y 60.
		bufferA.queueMove(60, 60, 0);
		bubbleAnim.queueMove(60 + 60, 60, 1);
		camera.queueMove(60 + 120, 60, 1);
	}

	public void layoutBars() {
		int posA = 0, posB = 0, posC = 0;
		// Positions depend on the pair of bufferA.type and layout. For example, type 0 with layout
		// 1 gives A 180, B 120 and C 60. Matching type and layout leaves all three at x 0.
		switch (bufferA.type) {
			case 0:
				switch (layout) {
					case 1:
						posA = 60 + 120;
						posB = 60 + 60;
						posC = 60;
						break;
					case 2:
						posA = 60 + 60;
						posB = 60 + 120;
						posC = 60;
						break;
				}
				break;
			case 1:
				switch (layout) {
					case 0:
						posA = 60 + 120;
						posB = 60 + 60;
						posC = 60;
						break;
					case 2:
						posA = 60 + 60;
						posB = 60;
						posC = 60 + 120;
						break;
				}
				break;
			case 2:
				switch (layout) {
					case 0:
						posA = 60 + 120;
						posB = 60;
						posC = 60 + 60;
						break;
					case 1:
						posA = 60 + 60;
						posB = 60;
						posC = 60 + 120;
						break;
				}
				break;
		}
		bufferA.setPosition(posA, 60);
		bufferA.queueCommand(2, 1, 300, 1);
		bufferA.queueCommand(4, 120, 120, 10);
		bubbleAnim.setPosition(posB, 60);
		bubbleAnim.queueCommand(2, 0, 150, 1);
		camera.setPosition(posC, 60);
		camera.queueCommand(2, 0, 150, 1);
	}

	public static void reset(boolean forceSync) {
		clock = 0;
		if (forceSync) {
			// Bytes 1-3 are set only when forceSync is true. Bytes 57-80 receive the current
			// levels table unchanged.
			saveData2[1] = saveData2[2] = saveData2[3] = 1;
		}
		saveData2[4] = saveData2[5] = saveData2[6] = 0;
		saveData2[7] = 8;
		saveData2[8] = 2;
		saveData2[9] = saveData2[10] = 0;
		saveData2[11] = 64;
		initSlots(-1);
		for (int idx = 0; idx < 24; idx++) {
			saveData2[57 + idx] = levels[idx];
		}
		for (int idx = 0; idx < 20; idx++) {
			pickups[idx] = 0;
		}
	}

	public static void initSlots(int slot) {
		// Three 15-byte blocks start at 12, 27 and 42. Slot 1 writes the block at 42 and slot 2
		// the one at 27. Each block starts with a random value 0..2.
		if (slot == -1 || slot == 0) {
			saveData2[12] = (byte) ((random.nextInt() & 0xFF) % 3);
			saveData2[13] = 8;
			saveData2[14] = saveData2[15] = 50;
			saveData2[16] = saveData2[17] = saveData2[18] = 75;
			saveData2[19] = saveData2[20] = saveData2[21] = saveData2[22] = saveData2[23] = saveData2[24] = saveData2[25] = saveData2[26] = 0;
		}
		if (slot == -1 || slot == 1) {
			saveData2[42] = (byte) ((random.nextInt() & 0xFF) % 3);
			saveData2[43] = 8;
			saveData2[44] = saveData2[45] = 50;
			saveData2[46] = saveData2[47] = saveData2[48] = 75;
			saveData2[49] = saveData2[50] = saveData2[51] = saveData2[52] = saveData2[53] = saveData2[54] = saveData2[55] = saveData2[56] = 0;
		}
		if (slot == -1 || slot == 2) {
			saveData2[27] = (byte) ((random.nextInt() & 0xFF) % 3);
			saveData2[28] = 8;
			saveData2[29] = saveData2[30] = 50;
			saveData2[31] = saveData2[32] = saveData2[33] = 75;
			saveData2[34] = saveData2[35] = saveData2[36] = saveData2[37] = saveData2[38] = saveData2[39] = saveData2[40] = saveData2[41] = 0;
		}
	}

	public static void initBuffers() {
		GameCanvas.initSound(GameCanvas.soundNames, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		saveSize = 35023;
		buffer = new byte[saveSize];
	}

	public boolean checkSlot(int style, int row, int col) {
		// Prefixes each of the 55 texts with "8. " and fails if any width reaches maxWidth-52.
		// Every text is measured even after a failure, and fonts[0] keeps the tested renderer.
		boolean ok = true;
		fonts[0] = new TextRenderer(style, row, col);
		for (int line = 0; line < 33 + 11 + 11; line++) {
			GameCanvas.textBuffer.setLength(0);
			GameCanvas.textBuffer.append("8").append(". ").append(GameCanvas.gameTexts[line]);
			if (fonts[0].measureWidth(GameCanvas.textBuffer.toString()) >= maxWidth - 52) {
				ok = false;
			}
		}
		return ok;
	}

	public void setupCaches() {
		// Tries the third argument 16, then 0, and falls back to 8 without measuring.
		if (checkSlot(0, 0, 16)) {
			fonts[0] = new TextRenderer(0, 0, 16);
			fonts[1] = new TextRenderer(0, 1, 16);
		} else if (checkSlot(0, 0, 0)) {
			fonts[0] = new TextRenderer(0, 0, 0);
			fonts[1] = new TextRenderer(0, 1, 0);
		} else {
			fonts[0] = new TextRenderer(0, 0, 8);
			fonts[1] = new TextRenderer(0, 1, 8);
		}
	}

	public void setDefaults() {
		// These defaults give a 1000 ms stat tick, a clock step of 1 and 3000 ms per shown action.
		statInterval = 1000;
		clockStep = 1;
		actionDuration = 3000;
		keyBindings[0] = 40960;
		keyBindings[1] = 20480;
		keyBindings[2] = 1024;
		keyBindings[3] = 65536;
		keyBindings[4] = 0;
		keyBindings[5] = 1;
		keyBindings[6] = 66560;
		keyBindings[7] = 1024;
		keyBindings[8] = 0;
		keyBindings[9] = 8208;
		keyBindings[10] = 16448;
		keyBindings[11] = 4100;
		keyBindings[12] = 33024;
		keyBindings[13] = 2;
		keyBindings[14] = 8;
		keyBindings[15] = 128;
		keyBindings[16] = 512;
		keyBindings[17] = 65568;
	}

}  // end class GameScreen
