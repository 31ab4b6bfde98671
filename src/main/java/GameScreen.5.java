/*
 * Draws the game's sprites and overlay layers, resets per-mode state, writes a save record and
 * steps up to twenty packed entities each frame. Entities live as bit fields in the long array
 * cells. updateEntities unpacks each nonzero cell, runs a per-type state machine and packs the
 * result back. drawLayer reads the same fields to draw them, shifted from world to screen by
 * subtracting scrollOffset and maxHits. Every sprite draw goes through drawSprite, which finds a
 * frame inside a sheet image from an 8-byte record. resetState clears the cells and sets the
 * per-mode flag words that decide which layers draw and whether entities update.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file is one section of the GameScreen class. It holds the sprite and overlay drawing,
// the state save and reset, and the per-frame entity update. Members used here but declared
// in other sections of the class:
//   static void prepareSave()
//   static void spawnEntity(int, int, int)
//   void setOrigin(int, int)
//   static void computeShake(int, int, int, int, int)
//   static void drawNumber(Graphics, int, int, int, int)
public final class GameScreen extends GameCanvas {
   public static Actor bufferA = new Actor();
   public static Actor bubbleAnim = new Actor();
   public static Actor camera = new Actor();
   public static Random random = new Random();
   public static int cameraX;
   public static int cameraY;
   public static int currentSkin;
   public static int levelStage;
   public static int currentTarget;
   public static int fullness;
   public static int ammoPistol;
   public static int ammoRifle;
   public static int ammoShotgun;
   /**
    * scrollOffset and maxHits are subtracted from world x and y in drawLayer to turn world
    * positions into screen positions.
    */
   public static int scrollOffset;
   public static int maxHits;
   public static int hudWidth;
   public static int alphaLevel;
   public static Image[] sprites = new Image[22];
   public static byte[] aquariumData;
   public static byte[] dataChunkC;
   public static byte[] dataChunkD;
   public static byte[] dataChunkE;
   public static byte[] dataChunkF;
   public static byte[] commonData;
   public static byte[] dataChunkJ;
   /**
    * Save buffer of 82 bytes; saveState copies the first 81 and always replaces the last byte with
    * saveExtra.
    */
   public static byte[] saveData2 = new byte[82];
   /**
    * Indexed by a type-5 entity's 2-bit dir to colour the filled circle drawn around it.
    */
   public static final int[] colorTable = new int[]{16747520, 43264, 16712704, 820401};
   public static int gameMode;
   public static int pendingActions;
   public static int drawFlags;
   public static int eventCode;
   public static int cursorDelay;
   public static int flagsPage2;
   public static int controlFlags;
   public static int hudMode;
   public static int hudX;
   public static boolean hitPending;
   // Each cell packs one entity: type 4 bits, x 10, y 10, direction 2, delay 4, state 4,
   // tick 4, flag 2, radius 6.
   public static long[] cells = new long[20];
   /**
    * Slots 0, 1 and 2 are decremented when an entity of type 1, 2 or 3 is removed in
    * updateEntities.
    */
   public static int[] counters = new int[3];
   public static int[] counterFlags = new int[3];
   public static int frameIndex;
   public static int animFrame;
   public static int playerX;
   public static int playerY;
   public static int blinkFrame;
   public static int subTick;
   public static int sleepLength;
   public static int pauseLength;
   public static int cellWidth;
   public static int cellHeight;
   public static int halfCellWidth;
   public static int halfCellHeight;
   public static int moveStepX;
   public static int moveStepY;
   public static int ammo;
   public static int ammoLeft;
   public static int spriteW;
   public static int spriteH;
   public static int spaceX;
   public static int spaceY;
   public static int countA;
   public static int countAMax;
   public static boolean blinkState;
   public static int pickIndex;
   public static int pickTotal;
   public static int killCount;
   public static int killGoal;
   public static int lastY;
   public static long lastMoveTime;
   public static int bonusIcon;
   /**
    * Indexed by cell slot; each int holds twelve 2-bit rotation steps, read when type-5 entities
    * are drawn and advanced in updateEntities.
    */
   public static int[] entityRotations = new int[4];
   public static long lastShotTime;
   public static long lastFlipTime;
   /**
    * drawLayer reads hitX and hitY as the draw position right after each computeShake call.
    */
   public static int hitX;
   public static int hitY;
   public int hintRow;

   /**
    * Picks one of four sheets by animation range: 0-3 uses sheet 3, 4-7 sheet 4, 8-11 sheet 5 and
    * anything higher sheet 6. The frame index is frameCount times the animation's offset within
    * its range plus frame; for example, animation 9 with frameCount 4 and frame 2 uses sheet 5,
    * index 4*1+2 = 6. Flags 3 centre the sprite on x, y.
    */
   public static void drawPlayerFacing(Graphics g, int x, int y) {
      if (bufferA.animation <= 3) {
         drawSprite(g, sprites[3], dataChunkC, bufferA.frameCount * bufferA.animation + bufferA.frame, x, y, 3);
      } else if (bufferA.animation >= 4 && bufferA.animation <= 7) {
         drawSprite(g, sprites[4], dataChunkD, bufferA.frameCount * (bufferA.animation - 4) + bufferA.frame, x, y, 3);
      } else if (bufferA.animation >= 8 && bufferA.animation <= 11) {
         drawSprite(g, sprites[5], dataChunkE, bufferA.frameCount * (bufferA.animation - 8) + bufferA.frame, x, y, 3);
      } else {
         drawSprite(g, sprites[6], dataChunkF, bufferA.frameCount * (bufferA.animation - 12) + bufferA.frame, x, y, 3);
      }
   }

   /**
    * Each frame has 8 bytes at index*8. Bytes 0-1 give the frame's position inside the sheet, 2-3
    * the drawn size, 4-5 the size used for anchoring, and 6-7 an extra offset, stored in oy and
    * then ox. Flag 1 centres horizontally and 8 right-aligns. Flag 2 centres vertically and 32
    * bottom-aligns. Other bits, such as 4 and 16, leave the top-left anchor. With fw 20 and flags
    * 3, dx becomes -10.
    */
   public static void drawSprite(Graphics g, Image image, byte[] data, int index, int x, int y, int flags) {
      int dx = 0;
      int dy = 0;
      // Bytes are masked with 255 so values above 127 read as unsigned.
      int oy = data[(index << 3) + 6] & 255;
      int ox = data[(index << 3) + 7] & 255;
      int sw = data[(index << 3) + 2] & 255;
      int sh = data[(index << 3) + 3] & 255;
      int pw = data[(index << 3) + 0] & 255;
      int ph = data[(index << 3) + 1] & 255;
      int fw = data[(index << 3) + 4] & 255;
      int fh = data[(index << 3) + 5] & 255;
      // Horizontal centring is checked first, so if both 1 and 8 are set the sprite is centred.
      if ((flags & 1) == 1) {
         dx -= fw >> 1;
      } else if ((flags & 8) == 8) {
         dx -= fw;
      }

      if ((flags & 2) == 2) {
         dy -= fh >> 1;
      } else if ((flags & 32) == 32) {
         dy -= fh;
      }

      int clipX = GameCanvas.getClipX();
      int clipY = GameCanvas.getClipY();
      int clipW = GameCanvas.getClipWidth();
      int clipH = GameCanvas.getClipHeight();
      int left = x + oy + dx;
      int top = y + ox + dy;
      int width = sw;
      int height = sh;
      // Clip to the frame's rectangle, then draw the whole sheet shifted so only that frame shows.
      int clipLeft = Math.max(clipX, left);
      int clipRight = Math.min(clipX + clipW, left + width);
      int clipTop = Math.max(clipY, top);
      GameCanvas.setClip(g, clipLeft, clipTop, clipRight - clipLeft, Math.min(clipY + clipH, top + height) - clipTop);
      // Subtracting pw and ph moves the sheet so that the frame's pixel at pw, ph lands exactly on
      // left, top.
      GameCanvas.drawImage(g, image, x - pw + oy + dx, y - ph + ox + dy, 0);
      GameCanvas.resetClip(g);
   }

   /**
    * prepareSave runs first so saveData2 holds current values before it is copied.
    */
   public static void saveState() {
      prepareSave();
      byte[] temp = new byte[saveData2.length];

      for(int i = 0; i < saveData2.length - 1; ++i) {
         temp[i] = saveData2[i];
      }

      // saveExtra is narrowed to a byte, so only its low 8 bits are stored.
      temp[saveData2.length - 1] = (byte)GameCanvas.saveExtra;
      GameCanvas.loadRecord(temp, saveData2.length);
   }

   /**
    * Clears all twenty entity cells and the counters, then sets the flag words and cell size for
    * gameMode 1 to 6. Any other mode keeps the previous mode's settings. Mode 2 sets no cell size,
    * and modes 1 to 3 set no ammo, so both keep earlier values. entityRotations is not cleared
    * here.
    */
   public void resetState() {
      for(int i = 0; i < 20; ++i) {
         cells[i] = 0L;
      }

      for(int i = 0; i < 3; ++i) {
         counters[i] = 0;
         counterFlags[i] = 0;
      }

      switch(gameMode) {
      case 1:
         cellWidth = 24;
         cellHeight = 34;
         cursorDelay = 0;
         flagsPage2 = 0;
         controlFlags = 96;
         drawFlags = 1;
         pendingActions = 0;
         eventCode = 2;
         animFrame = bufferA.baseDelay;
         break;
      case 2:
         cursorDelay = 0;
         flagsPage2 = 2;
         controlFlags = 0;
         drawFlags = 66;
         pendingActions = 256;
         eventCode = 2;
         counterFlags[0] = 1;
         animFrame = 10;
         break;
      case 3:
         cellWidth = 24;
         cellHeight = 24;
         cursorDelay = 0;
         flagsPage2 = 0;
         controlFlags = 1;
         drawFlags = 1;
         pendingActions = 0;
         eventCode = 2;
         animFrame = bufferA.baseDelay;
         break;
      case 4:
         // Modes 4, 5 and 6 load ammo from the pistol, rifle or shotgun count; ammoLeft copies it
         // at the end.
         ammo = ammoPistol;
         cellWidth = 24;
         cellHeight = 24;
         cursorDelay = 0;
         flagsPage2 = 2;
         controlFlags = 8;
         drawFlags = 66;
         pendingActions = 0;
         eventCode = 65;
         animFrame = 10;
         break;
      case 5:
         ammo = ammoRifle;
         cellWidth = 24;
         cellHeight = 24;
         cursorDelay = 0;
         flagsPage2 = 2;
         controlFlags = 136;
         drawFlags = 2;
         pendingActions = 0;
         eventCode = 65;
         // Only mode 5 sets countA and its maximum; in other modes countA keeps its last value.
         countA = 90;
         countAMax = countA;
         animFrame = 10;
         break;
      case 6:
         ammo = ammoShotgun;
         cellWidth = 24;
         cellHeight = 24;
         cursorDelay = 0;
         flagsPage2 = 0;
         controlFlags = 10;
         drawFlags = 2;
         pendingActions = 0;
         eventCode = 65;
         animFrame = 10;
      }

      blinkFrame = 0;
      sleepLength = 6;
      pauseLength = 3;
      subTick = 0;
      // Derived sizes follow from the cell size. With a 24 by 34 cell (mode 1), spaceX = 216,
      // spaceY = 206, halfCellWidth = 12, halfCellHeight = 17 and the move steps are 6 and 8. The
      // player starts at x 120 on row spaceY.
      spriteW = cellWidth;
      spriteH = cellHeight;
      spaceX = 240 - spriteW;
      spaceY = 240 - spriteH;
      playerX = 120;
      playerY = spaceY;
      // Both timestamps start at the current frame time, so time-based checks begin counting from
      // the reset.
      lastFlipTime = GameCanvas.frameTime;
      lastShotTime = GameCanvas.frameTime;
      halfCellWidth = cellWidth >> 1;
      halfCellHeight = cellHeight >> 1;
      moveStepX = cellWidth >> 2;
      moveStepY = cellHeight >> 2;
      ammoLeft = ammo;
      blinkState = true;
      hitPending = false;
   }

   /**
    * Layers 1, 2 and 3 take their bit flags from cursorDelay, flagsPage2 and controlFlags; any
    * other layer draws nothing. Blocks draw in a fixed order (entities, type-5 extras, text
    * banner, marker, HUD, fullness bar, player sprites), so later ones paint over earlier ones.
    */
   public void drawLayer(Graphics g, int layer) {
      if (gameMode == 0) {
         return;
      }

      int flags = 0;
      switch(layer) {
      case 1:
         flags = cursorDelay;
         break;
      case 2:
         flags = flagsPage2;
         break;
      case 3:
         flags = controlFlags;
      }

      if ((flags & 2) == 2) {
         // Empty cells (type 0) and cells whose 2-bit flag is 0 are skipped. updateEntities
         // toggles that flag to make dying entities blink.
         for(int slot = 0; slot < 20; ++slot) {
            int et = (int)(cells[slot] & 15L);
            if (et != 0) {
               int ex = (int)(cells[slot] >> 4 & 1023L) - scrollOffset;
               int ey = (int)(cells[slot] >> 14 & 1023L) - maxHits;
               int dir = (int)(cells[slot] >> 24 & 3L);
               int state = (int)(cells[slot] >> 30 & 15L);
               int flag = (int)(cells[slot] >> 38 & 3L);
               int radius = (int)(cells[slot] >> 40 & 63L);
               if (flag != 0) {
                  switch(et) {
                  case 1:
                     // Type 1 picks frame dir, or dir + 3 while in state 3.
                     int off = state == 3 ? 3 : 0;
                     drawSprite(g, sprites[11], commonData, off + dir, ex, ey, 3);
                     break;
                  case 2:
                     drawSprite(g, sprites[12], dataChunkJ, 4, ex, ey, 3);
                     break;
                  case 3:
                     // The frame offset is a 4-bit field picked from the packed constant by dir.
                     drawSprite(g, sprites[12], dataChunkJ, 0 + (4128 >> 4 * dir & 15), ex, ey, 3);
                     break;
                  case 4:
                     // Type 4 uses base frame 10 when flag is 1 and 13 otherwise. A second frame
                     // numbered by state is drawn on top when flag's high bit is set or hintRow is
                     // 13.
                     int roller = flag == 1 ? 10 : 13;
                     drawSprite(g, sprites[12], dataChunkJ, roller + (4128 >> 4 * dir & 15), ex, ey, 3);
                     if (flag >> 1 == 1 || this.hintRow == 13) {
                        drawSprite(g, sprites[12], dataChunkJ, 0 + state, ex, ey, 3);
                     }
                     break;
                  case 5:
                     // The filled circle uses radius + 33, so radius 10 gives a circle 86 pixels
                     // across.
                     if (state != 0 && (drawFlags & 32) == 32) {
                        g.setColor(colorTable[dir]);
                        g.fillArc(ex - (radius + 33), ey - (radius + 33), 2 * (radius + 33), 2 * (radius + 33), 0, 360);
                     }

                     int c = 0;

                     // t runs 0, 3, ..., 33, which is twelve steps. Step c uses the c-th 2-bit
                     // rotation from entityRotations for this slot, matching the twelve fields
                     // advanced in updateEntities.
                     for(int t = 0; t <= 35; t += 3) {
                        int rot = entityRotations[slot] >> 2 * c & 3;
                        computeShake(ex, ey, radius + 33, radius + 33, t);
                        drawSprite(g, sprites[12], dataChunkJ, 0 + 3 * dir + (4128 >> 4 * rot) & 15, hitX, hitY, 3);
                        ++c;
                     }
                  }
               }
            }
         }
      }

      if ((flags & 128) == 128) {
         for(int slot = 0; slot < 20; ++slot) {
            // Type-5 entities also get a sheet-9 sprite whose frame offset is picked from another
            // packed constant by dir.
            if ((int)(cells[slot] & 15L) == 5) {
               drawSprite(g, sprites[9], aquariumData, 13 + (38705 >> 4 * (int)(cells[slot] >> 24 & 3L) & 15), (int)(cells[slot] >> 4 & 1023L) - scrollOffset, (int)(cells[slot] >> 14 & 1023L) - maxHits, 3);
            }
         }
      }

      if ((flags & 4) == 4) {
         // The banner text depends on hudMode. Mode 1 adds the ammo count; other modes leave the
         // buffer empty.
         GameCanvas.textBuffer.setLength(0);
         switch(hudMode) {
         case 1:
            GameCanvas.textBuffer.append(GameCanvas.texts[91]);
            GameCanvas.textBuffer.append(" ");
            GameCanvas.textBuffer.append(ammo);
            break;
         case 2:
            GameCanvas.textBuffer.append(GameCanvas.texts[87]);
            break;
         case 3:
            GameCanvas.textBuffer.append(GameCanvas.texts[88]);
         }

         g.setColor(2506059);
         // The shift applies to the whole sum, so the bar starts at (alphaLevel + height - 4) / 2,
         // two pixels above the text's anchor. The bar is 4 pixels taller than the font.
         g.fillRect(0, alphaLevel + bufferA.height - 4 >> 1, hudWidth, GameCanvas.font.getHeight() + 4);
         GameCanvas.font.setStyle(1);
         GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString(), hudX, alphaLevel + bufferA.height >> 1, 17);
      }

      if ((flags & 16) == 16) {
         drawSprite(g, sprites[12], dataChunkJ, 5 + frameIndex, bufferA.posX - scrollOffset, bufferA.posY - (bufferA.height >> 1) - maxHits, 3);
      }

      if ((flags & 8) == 8) {
         drawSprite(g, sprites[11], commonData, 12, 2, 2, 20);
         int ic = -1;
         switch(gameMode) {
         case 4:
            ic = 8;
            break;
         case 5:
            ic = 14;
            if (bonusIcon != -1) {
               drawSprite(g, sprites[12], dataChunkJ, bonusIcon, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 16, 20);
            }
            break;
         case 6:
            ic = 16;
            drawNumber(g, killGoal - killCount, 1, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 16);
         }

         // ic stays -1 outside modes 4 to 6, so no mode icon is drawn then.
         if (ic != -1) {
            drawSprite(g, sprites[12], dataChunkJ, ic, GameCanvas.screenWidth - 2, 2, 24);
         }

         // Once countA falls below 10 it shows only while blinkState is true, so it blinks.
         if (countA >= 10 || blinkState) {
            drawNumber(g, countA, 3, 20, 4);
         }

         drawNumber(g, pickIndex, 2, GameCanvas.screenWidth - 90, 4);
         drawSprite(g, sprites[9], aquariumData, 23, GameCanvas.screenWidth - 62, 4, 20);
         drawNumber(g, pickTotal, 2, GameCanvas.screenWidth - 48, 4);
         drawNumber(g, ammo, 2, 2, GameCanvas.screenHeight - 16);
      }

      if ((flags & 64) == 64) {
         // Ten segments, each 21 wide, take 210 pixels. sp shares the leftover across 11 gaps and
         // se centres the row. With hudWidth 240: sp = 2, se = 6, and segment s sits at 6 + 23s.
         int sp = (hudWidth - 210) / 11;
         int se = hudWidth - 9 * sp - 210 >> 1;

         for(int s = 0; s < 10; ++s) {
            int seg;
            // Segment s is full when fullness exceeds 10s + 5, half when it exceeds 10s, else
            // empty. For fullness 23, segments 0 and 1 are full, segment 2 is half and the rest
            // are empty.
            if (fullness > s * 10 + 5) {
               seg = 13;
            } else if (fullness > s * 10) {
               seg = 14;
            } else {
               seg = 15;
            }

            drawSprite(g, sprites[11], commonData, seg, se + s * (21 + sp), alphaLevel - 1, 36);
         }
      }

      if ((flags & 1) == 1) {
         drawSprite(g, sprites[11], commonData, 9 + blinkFrame, playerX - scrollOffset, playerY - maxHits, 3);
      }

      if ((flags & 32) == 32) {
         drawSprite(g, sprites[11], commonData, 6 + blinkFrame, playerX - scrollOffset, playerY - maxHits, 3);
      }

   }

   /**
    * Does nothing unless drawFlags has bit 2. Each nonzero cell is unpacked, advanced one frame by
    * its type's state machine, then packed back or cleared.
    */
   public void updateEntities() {
      if ((drawFlags & 2) != 2) {
         return;
      }

      for(int slot = 0; slot < 20; ++slot) {
         int et = (int)(cells[slot] & 15L);
         if (et != 0) {
            int ex = (int)(cells[slot] >> 4 & 1023L);
            int ey = (int)(cells[slot] >> 14 & 1023L);
            int dir = (int)(cells[slot] >> 24 & 3L);
            int delay = (int)(cells[slot] >> 26 & 15L);
            int state = (int)(cells[slot] >> 30 & 15L);
            int tick = (int)(cells[slot] >> 34 & 15L);
            int flag = (int)(cells[slot] >> 38 & 3L);
            int radius = (int)(cells[slot] >> 40 & 63L);
            int removed = 0;
            int jitter = 0;
            switch(et) {
            case 1:
            case 2:
               switch(state) {
               case 0:
                  // In every timed state, tick counts up to delay, so a step fires once every
                  // delay + 1 calls.
                  if (tick < delay) {
                     ++tick;
                  } else {
                     tick = 0;
                     // Types 1 and 2 fall 2 pixels per step until y reaches 226. They then spawn
                     // an entity at their position and wait in state 1 with delay 15. Every y that
                     // is a multiple of 10 triggers a one-pixel sideways jitter.
                     if (ey < 226) {
                        ey += 2;
                        if (ey % 10 == 0) {
                           jitter = 1;
                        }
                     } else {
                        spawnEntity(ex, ey, 0);
                        delay = 15;
                        tick = 0;
                        state = 1;
                     }
                  }
                  break;
               case 1:
                  if (tick < delay) {
                     ++tick;
                  } else {
                     tick = 0;
                     state = 2;
                  }
                  break;
               case 2:
                  if (tick < delay) {
                     // Flag flips at ticks 0, 5 and 10, which hides and shows the entity in
                     // drawLayer. After tick 15 the entity is removed and its type's counter is
                     // decremented.
                     if (tick % 5 == 0) {
                        flag = flag == 0 ? 1 : 0;
                     }

                     ++tick;
                  } else {
                     if (et == 1) {
                        --counters[0];
                     } else {
                        --counters[1];
                     }

                     removed = 1;
                  }
                  break;
               case 3:
                  if (tick < delay) {
                     ++tick;
                  } else {
                     // State 3 ends by hiding the entity (flag 0) in state 4. State 4 has no case,
                     // so the entity stays in place.
                     flag = 0;
                     state = 4;
                  }
               }
               break;
            case 3:
               switch(state) {
               case 0:
                  // Type 3 turns its dir one step at tick 1 of each cycle and rises 2 pixels per
                  // step. At the top it enters state 2, faces dir 3, and after one more delay it
                  // is removed.
                  if (tick == 1) {
                     dir = (dir + 1) % 4;
                  }

                  if (tick < delay) {
                     ++tick;
                  } else {
                     tick = 0;
                     if (ey > 0) {
                        ey -= 2;
                        if (ey % 10 == 0) {
                           jitter = 1;
                        }
                     } else {
                        state = 2;
                     }
                  }
                  break;
               case 2:
                  if (tick < delay) {
                     dir = 3;
                     ++tick;
                  } else {
                     removed = 1;
                     --counters[2];
                  }
               }
               break;
            case 4:
               // Type 4 only cycles tick and turns dir once per cycle; it never moves or ends.
               if (tick == 1) {
                  dir = (dir + 1) % 4;
               }

               if (tick < delay) {
                  ++tick;
               } else {
                  tick = 0;
               }
               break;
            case 5:
               switch(state) {
               case 5:
                  // In state 5, the first call (radius 0) records the time, calls setOrigin and
                  // moves the player onto the entity. The radius then grows 0, 2, ..., 10 and the
                  // entity moves to state 6.
                  if (radius == 0) {
                     lastMoveTime = GameCanvas.currentTime;
                     setOrigin(6 + dir, 0);
                     playerX = ex;
                     playerY = ey;
                     lastY = ey;
                  }

                  if (radius < 10) {
                     radius += 2;
                  } else {
                     state = 6;
                  }
                  break;
               case 7:
                  // In state 7 the radius shrinks by 2 to 0. The entity then waits until
                  // currentTime is more than 1500 from lastMoveTime before entering state 8 and
                  // putting the player back at x 120.
                  if (radius > 0) {
                     radius -= 2;
                  } else if (Math.abs(lastMoveTime - GameCanvas.currentTime) > 1500L) {
                     state = 8;
                     playerX = 120;
                     playerY = 120 + bufferA.height;
                     lastY = 116;
                  }
               }

               if (tick < delay) {
                  ++tick;
               } else {
                  tick = 0;
                  int newRots = 0;

                  // Advance each of the twelve 2-bit rotation steps by one.
                  for(int i = 0; i < 12; ++i) {
                     // Fields are read from the highest (bits 22-23) down and shifted in, so each
                     // keeps its position. Each is increased by one with wraparound, so 3 becomes
                     // 0.
                     newRots <<= 2;
                     newRots |= ((entityRotations[slot] >> 2 * (11 - i) & 3) + 1) % 4;
                  }

                  entityRotations[slot] = newRots;
               }
            }

            if (jitter != 0) {
               // The masked random value mod 2 is 0 or 1, so ex moves by -1 or +1.
               ex += 2 * ((random.nextInt() & 255) % 2) - 1;
            }

            // The cell is rebuilt from zero, so a removed entity leaves 0, which reads as an empty
            // slot. Each multiplier is a power of two placing a field at bit 4, 14, 24, 26, 30,
            // 34, 38 or 40. A value wider than its field would spill into the next field.
            cells[slot] = 0L;
            if (removed == 0) {
               cells[slot] |= (long)et;
               cells[slot] |= 16L * (long)ex;
               cells[slot] |= 16384L * (long)ey;
               cells[slot] |= 16777216L * (long)dir;
               cells[slot] |= 67108864L * (long)delay;
               cells[slot] |= 1073741824L * (long)state;
               cells[slot] |= 17179869184L * (long)tick;
               cells[slot] |= 274877906944L * (long)flag;
               cells[slot] |= 1099511627776L * (long)radius;
            }
         }
      }

   }
}
