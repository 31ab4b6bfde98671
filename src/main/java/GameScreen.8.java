/*
 * Drives the game's screen state machine on top of GameCanvas. Each frame, updateView reads key
 * state and stateFlags, runs the update steps those flags select, acts on music requests, then
 * switches on currentScreen to change screens or pass a numbered action to runAction. paint works
 * the same way: it draws flag-driven layers (pause text, loading bar, scanlines, splash images)
 * into the off-screen buffer, then draws the current screen, and flushes only when something
 * changed. updateSoftKeys gives each soft-key command the same effect as the matching key release.
 * Almost all state is static and shared, so flag bits set by one method are read by the others on
 * later frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
   /**
    * In screen 32 the scanline transition waits until this actor is no longer busy.
    */
   public static Actor sceneActor = new Actor();
   public static Actor bubbleAnim = new Actor();
   public static Actor camera = new Actor();
   public static int auxValue;
   public static int auxTimer;
   public static int auxIndex;
   public static int auxCount;
   public static int auxMode;
   public static int sceneNumber;
   public static long savedTime;
   public static int panRight;
   public static int optionLevel;
   /**
    * hungry, happiness and day are drawn on screen 14 as columns of ten cells. Cell i is lit when
    * the value is above i*10, so any value above 90 lights every cell.
    */
   public static int hungry;
   public static int pressKeyTimer;
   public static int auxStep;
   /**
    * happinessBar places a marker on a 0..100 scale along the screen-14 line. Whether it is at
    * least hungryBar decides which sprite frame the marker uses.
    */
   public static int happinessBar;
   public static int hungryBar;
   public static int day;
   public static int happiness;
   public static int tummyBar;
   public static int escapeBar;
   public static int auxLimit;
   public static int auxDelta;
   public static int auxOffset;
   public static int barX;
   public static int boxLen;
   public static int boxOffset;
   public static int maxBossDamage;
   public static int clockMinutes;
   public static int winW;
   public static int winH;
   /**
    * The loading bar is drawn only when loadTotal is above 1. A loadTotal of 0 ends the loading
    * display on the next paint.
    */
   public static int loadTotal;
   public static int loadProgress;
   public static int clockTimer;
   /**
    * Screen 37 compares this value with settings[5] and moves on only when the two are equal.
    */
   public static int syncedSetting;
   /**
    * -1 means no label is requested. shownSoftKeyTextId holds the last id applied, so
    * setSoftKeyLabels runs once per change and not on every frame.
    */
   public static int softKeyTextId;
   public static int shownSoftKeyTextId;
   /**
    * Each entry is a key mask passed to isKeyJustReleased. Index 3 is the key most screens advance
    * on; 11 and 12 scroll; 10 and 9 raise and lower optionLevel; 7 and 8 leave the result screens.
    */
   public static int[] keycodes = new int[18];
   public static Image[] menuImage = new Image[22];
   public static TextRenderer[] textRenderer = new TextRenderer[2];
   /**
    * Layout positions as x,y pairs. Entries 20/21 anchor the centered texts, 0 to 9 are the
    * screen-14 sprites, 11 is the base of its columns, and 12 to 15 are the ends of its bar line.
    */
   public static int[] widgetCoords = new int[24];
   public static byte[] midiBuffer;
   public static byte[] soundBuffer;
   public static byte[] bubbleBuffer;
   public static boolean needsFlush;
   /**
    * Bytes 1, 2 and 3 are toggled by applyOption. Byte 3 also gates music, and byte 5 is checked
    * by screen 37.
    */
   public static byte[] settings = new byte[82];
   /**
    * When any of these three masks is non-zero, updateView hands the frame to loadKeys and does no
    * other work.
    */
   public static long keysPressed;
   public static long keysHeld;
   public static long keysReleased;
   public static int dialogSelection;
   public static int activeGame;
   /**
    * Bit mask read on every frame: updateView checks 65536, 16384, 16777216, 1048576, 262144,
    * 67108864 and 524288, and paint checks 1, 2, 4, 32, 64, 128, 256, 512 and 1024.
    */
   public static long stateFlags;
   /**
    * Bits read by paint and updateView: 1 clears the screen or a text band, 4 draws the
    * gameTexts[89] line, 8 clears the screen stack once, 16 blanks both surfaces, and 32 shows the
    * gameTexts[90] banner.
    */
   public static int viewFlags;
   /**
    * Set by restoreScene to the screen it replaced with screen 12, and reset to 0 when screen 12
    * is left.
    */
   public static int pausedScreen;
   /**
    * soundRequested is what other code asks for; soundPlaying is what updateView last acted on.
    * The music block runs only while the two differ.
    */
   public static int soundRequested;
   public static int soundTrack;
   /**
    * When one track replaces another, requestedPriority is compared with playingPriority.
    */
   public static int requestedPriority;
   public static int soundPlaying;
   public static int lastSoundTrack;
   public static int playingPriority;
   /**
    * Screens 37 and 39 return here when they finish.
    */
   public static int returnScene;
   /**
    * scanlineOffset moves the scanline pattern one pixel per frame while stateFlags bit 67108864
    * is set. scanlineSpacing is the gap between lines, and it must be positive or the drawing loop
    * in paint never advances.
    */
   public static int scanlineOffset;
   public static int scanlineSpacing;
   public int tickCounter;
   public long randomLong;
   /**
    * runAction does nothing while this is false, so key presses and soft keys on action screens
    * are ignored.
    */
   public static boolean actionsEnabled;
   /**
    * Set to 99, 100 or 101 by chooseTier.
    */
   public static int selectedTier;

   /**
    * Returns true on every path. If the superclass reports that it handled the frame, none of the
    * logic below runs.
    */
   public boolean updateView() {
      // When tickCounter equals 14, this forces a collection and stores the heap in use (total
      // minus free memory) in randomLong.
      if (this.tickCounter == 14) {
         System.gc();
         this.randomLong = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
      }

      if (super.updateView()) {
         return true;
      } else {
         // Key input is handled on its own frame: loadKeys runs and the method returns before the
         // flag steps, the music logic and the screen switch.
         if (keysPressed != 0L || keysHeld != 0L || keysReleased != 0L) {
            this.loadKeys();
            return true;
         } else {
            // Bit 8 is cleared straight away, so the screen stack is cleared only once per
            // request.
            if ((viewFlags & 8) == 8) {
               clearScreenStack();
               viewFlags &= -9;
            }

            // The one-character placeholder marks "no label". The length check below then skips
            // setSoftKey unless a real text was chosen.
            String softKeyLabel = " ";
            if (isMenuScreen()) {
               softKeyLabel = gameTexts[8];
            }

            if (currentScreen == 9) {
               softKeyLabel = gameTexts[104];
            }

            // A requested text id wins over the per-screen label, but it is applied only when it
            // differs from the one already shown.
            if (softKeyTextId != -1 && shownSoftKeyTextId != softKeyTextId) {
               this.setSoftKeyLabels(gameTexts[softKeyTextId], " ");
               shownSoftKeyTextId = softKeyTextId;
            } else if (softKeyLabel.length() > 1) {
               this.setSoftKey(2, softKeyLabel);
            }

            // Each set bit runs one update step, always in this order. A frame with several bits
            // set runs them all in sequence.
            if ((stateFlags & 65536L) == 65536L) {
               this.updateMenu();
            }

            if ((stateFlags & 16384L) == 16384L) {
               this.advance();
            }

            if ((stateFlags & 16777216L) == 16777216L) {
               this.onIdle();
            }

            if ((stateFlags & 1048576L) == 1048576L) {
               this.findNextTag();
            }

            if ((stateFlags & 262144L) == 262144L) {
               this.update2();
            }

            if ((stateFlags & 67108864L) == 67108864L) {
               // Each frame moves the scanline pattern down by one pixel. Screen 32 waits for this
               // to reach scanlineSpacing.
               ++scanlineOffset;
            }

            if ((stateFlags & 524288L) == 524288L) {
               // After a scroll, the view is marked for repaint and a collection is forced. Only
               // one direction is handled per frame, and up is checked first.
               if (isKeyJustReleased(keycodes[11])) {
                  this.scrollUp();
                  super.needsRepaint = true;
                  System.gc();
               } else if (isKeyJustReleased(keycodes[12])) {
                  this.scrollDown();
                  super.needsRepaint = true;
                  System.gc();
               }

               // nextRepaintAll forces a repaint even when no scroll key was released.
               super.needsRepaint = super.needsRepaint || nextRepaintAll;
            }

            // start, restart or stop the music when the requested state changes
            if (soundPlaying != soundRequested) {
               // When settings[3] is off, any request is forced to 0, so the branches below can
               // only stop the music.
               if (settings[3] == 0) {
                  soundRequested = 0;
               }

               // A fresh start stops any old music, calls setVolume(100), and then starts
               // soundTrack. Track 5 is the only one that passes true as the second argument.
               if (soundPlaying == 0 && soundRequested == 1) {
                  stopMusic();
                  setVolume(100);
                  startSelection(soundTrack, soundTrack == 5);
               }

               if (soundPlaying == 1 && soundRequested == 1 && (lastSoundTrack == soundTrack || playingPriority <= requestedPriority)) {
                  stopMusic();
                  setVolume(100);
                  startSelection(soundTrack, soundTrack == 5);
               }

               // A request of 0 while music is playing closes the current selection and does not
               // start another.
               if (soundPlaying == 1 && soundRequested == 0) {
                  closeSelection();
               }

               // Copying the request into the playing state ensures this block runs once per
               // change and not on every frame.
               soundPlaying = soundRequested;
               lastSoundTrack = soundTrack;
            }

            // Screens 0, 2, 8, 34 and 38 last a single frame and pass straight on. The others wait
            // for a key or a condition.
            switch(currentScreen) {
            case 0:
               setScreen(1);
               break;
            case 1:
               // The first screen ends on a key release or once frameTimer passes 4000. Clearing
               // stateFlags bit 1 stops the splash drawing in paint.
               if (isKeyJustReleased(keycodes[3]) || frameTimer > 4000) {
                  stateFlags &= -2L;
                  setScreen(2);
               }
               break;
            case 2:
               setScreen(3);
               break;
            case 3:
               // Clearing firstRun means the language screen (50) is offered only once. Later
               // visits to screen 3 go straight to 4.
               if (firstRun && languageCount > 1) {
                  setScreen(50);
                  firstRun = false;
               } else {
                  setScreen(4);
               }
               break;
            case 4:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(4);
               }
               break;
            case 5:
            case 27:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(1);
               }
               break;
            case 6:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(12);
               }
               break;
            case 7:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(11);
               }
               break;
            case 8:
               setScreen(9);
               break;
            case 9:
               // A raw mask of 1024 is checked here, not a keycodes entry. It leads to screen 30
               // when cheatToggled is set, otherwise to screen 12.
               if (isKeyJustPressed(1024)) {
                  if (cheatToggled) {
                     setScreen(30);
                  } else {
                     setScreen(12);
                  }
               }

               if (isKeyJustReleased(keycodes[3])) {
                  setScreen(15);
               }

               if (isKeyJustReleased(keycodes[11])) {
                  setScreen(20);
               }

               if (isKeyJustReleased(keycodes[5])) {
                  setScreen(14);
               }
               break;
            case 11:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(2);
               }
               break;
            case 12:
               if (isKeyJustReleased(keycodes[7]) || isKeyJustReleased(keycodes[3])) {
                  // -769 clears bits 256 and 512. This drops the gameTexts[31] overlay and the
                  // loading condition that paint checks.
                  stateFlags &= -769L;
                  if ((viewFlags & 64) == 64) {
                     // When viewFlags bit 64 is set, bits 1 and 4 are set again, so the next paint
                     // clears a band and draws the gameTexts[89] line.
                     viewFlags |= 5;
                  }

                  // pausedScreen is reset before popScreen, so a later restoreScene can record a
                  // new screen.
                  pausedScreen = 0;
                  popScreen();
               }
               break;
            case 13:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(9);
               }
               break;
            case 14:
               // Both key masks are OR-ed into one argument.
               if (isKeyJustReleased(keycodes[3] | keycodes[5])) {
                  onConfirm();
               }
               break;
            case 15:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(8);
               }
               break;
            case 16:
            case 18:
            case 19:
            case 22:
            case 23:
            case 24:
               if (isKeyJustReleased(keycodes[7])) {
                  setScreen(11);
               } else if (isKeyJustReleased(keycodes[8])) {
                  setScreen(12);
               }
               break;
            case 17:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(5);
               }
               break;
            case 20:
               if (isKeyJustReleased(keycodes[10])) {
                  // optionLevel is clamped to 0..4 and saved after every step. For example,
                  // pressing up at 4 leaves it at 4 but still calls persist.
                  optionLevel = Math.min(optionLevel + 1, 4);
                  this.persist();
               }

               if (isKeyJustReleased(keycodes[9])) {
                  optionLevel = Math.max(0, optionLevel - 1);
                  this.persist();
               }

               if (isKeyJustReleased(keycodes[3])) {
                  this.proceed();
               }
               break;
            case 21:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(3);
               }
               break;
            case 25:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(7);
               }
               break;
            case 26:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(6);
               }
               break;
            case 28:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(10);
               }
               break;
            case 30:
               this.updateInput();
               break;
            case 31:
               if (isKeyJustReleased(keycodes[3])) {
                  popScreen();
               }
               break;
            case 32:
               // Once the actor is idle, an offset of 0 starts the transition. An offset equal to
               // scanlineSpacing means the pattern has moved one full gap, so the screen advances.
               if (!sceneActor.isBusy()) {
                  if (scanlineOffset == 0) {
                     // Clears bits 16384 (advance) and 2 (drawStatus). 67108928 is 67108864 plus
                     // 64, which starts the per-frame offset step and the scanline drawing.
                     stateFlags &= ~0x4002L;
                     stateFlags |= 67108928L;
                  } else if (scanlineOffset == scanlineSpacing) {
                     setScreen(33);
                  }
               }

               // The key skips the transition at any point.
               if (isKeyJustReleased(keycodes[3])) {
                  setScreen(33);
               }
               break;
            case 33:
               if (isKeyJustReleased(keycodes[3])) {
                  setScreen(34);
               }
               break;
            case 34:
               setScreen(3);
               break;
            case 35:
            case 36:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(13);
               }
               break;
            case 37:
               // While the value differs from settings[5], this waits for isIdle before moving to
               // 38. When they already match, it returns to returnScene at once.
               if (syncedSetting != settings[5]) {
                  if (this.isIdle()) {
                     setScreen(38);
                  }
               } else {
                  setScreen(returnScene);
               }
               break;
            case 38:
               setScreen(39);
               break;
            case 39:
               if (this.isIdle()) {
                  // Clearing bit 32 removes the gameTexts[90] banner before returning.
                  viewFlags &= -33;
                  setScreen(returnScene);
               }
               break;
            case 50:
               if (isKeyJustReleased(keycodes[3])) {
                  this.runAction(50);
               }
               break;
            default:
               break;
            }

            return true;
         }
      }
   }

   /**
    * Always returns true. needsFlush collects whether any layer drew something, so flushBuffer is
    * called once at the end.
    */
   public boolean paint(Graphics realGraphics, Graphics bufferGraphics) {
      needsFlush = false;
      // Bit 16 blanks both the real and buffer surfaces, then clears itself so this happens once.
      if ((viewFlags & 16) == 16) {
         realGraphics.setColor(0);
         realGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
         viewFlags &= -17;
         needsFlush = true;
      }

      // Fills the four margins around the buffer area (top, bottom, left, right) on the real
      // surface, using the offsets and screenHeight.
      if (paused) {
         realGraphics.setColor(1646115);
         realGraphics.fillRect(-offsetX, -offsetY, this.getWidth(), offsetY);
         realGraphics.fillRect(-offsetX, bufferHeight, this.getWidth(), screenHeight - (offsetY + bufferHeight));
         realGraphics.fillRect(-offsetX, 0, offsetX, bufferHeight);
         realGraphics.fillRect(bufferWidth, 0, offsetX, bufferHeight);
      }

      if (!super.paint(realGraphics, bufferGraphics)) {
         // Screen 12 clears only one line-height band that ends at widgetCoords[21], where the
         // text below is drawn. Other screens clear the whole buffer.
         if ((viewFlags & 1) == 1) {
            if (currentScreen == 12) {
               int lineHeight = font.getHeight();
               int top = widgetCoords[21] - lineHeight;
               bufferGraphics.setColor(0);
               bufferGraphics.fillRect(0, top, bufferWidth, lineHeight);
            } else {
               bufferGraphics.setColor(0);
               bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            }
         }

         if ((viewFlags & 4) == 4) {
            textBuffer.setLength(0);
            textBuffer.append(gameTexts[89]);
            font.setStyle(1);
            // Anchor 33 is Graphics.BOTTOM | HCENTER, so the text is centered on x with its bottom
            // edge at widgetCoords[21].
            font.drawString(bufferGraphics, textBuffer.toString(), widgetCoords[20], widgetCoords[21], 33);
         }

         // This overlay returns early and skips every later layer and the per-screen drawing.
         if ((stateFlags & 256L) == 256L) {
            textBuffer.setLength(0);
            textBuffer.append(gameTexts[31]);
            font.setStyle(1);
            font.drawString(bufferGraphics, textBuffer.toString(), widgetCoords[20], widgetCoords[21], 33);
            flushBuffer();
            return true;
         }

         // loading progress bar
         if ((stateFlags & 128L) == 128L && (stateFlags & 512L) == 512L) {
            if (loadTotal > 1) {
               // The height is 10/180 of the buffer height, capped at 4 px. A 181 px buffer gives
               // 10, capped to 4; a 55 px buffer gives 540/180 = 3.
               int barHeight = Math.min(4, 10 * (bufferHeight - 1) / 180);
               bufferGraphics.setColor(2506059);
               bufferGraphics.fillRect(0, bufferHeight - barHeight - 1, bufferWidth - 1, barHeight);
               bufferGraphics.setColor(12443639);
               // Fill width is proportional to progress: 3 of 6 steps on a 129 px buffer gives
               // 3*128/6 = 64 px. The loadTotal > 1 check above keeps the divisor non-zero.
               bufferGraphics.fillRect(0, bufferHeight - barHeight - 1, loadProgress * (bufferWidth - 1) / loadTotal, barHeight);
               bufferGraphics.setColor(0);
               bufferGraphics.drawRect(0, bufferHeight - barHeight - 1, bufferWidth - 1, barHeight);
            }

            // -1537 clears stateFlags bits 512 and 1024, which ends loading mode. -24 clears
            // viewFlags bits 1, 2, 4 and 16.
            if (loadTotal == 0 || (stateFlags & 1024L) == 1024L) {
               stateFlags &= -1537L;
               viewFlags &= -24;
            }

            flushBuffer();
            return true;
         }

         // drawStatus, drawPanel and paintOverlay are clipped to winW by winH. popClip must follow
         // them so the layers below are not clipped.
         setClipRect(bufferGraphics, 0, 0, winW, winH);
         if ((stateFlags & 2L) == 2L) {
            this.drawStatus(bufferGraphics);
         }

         if ((stateFlags & 32L) == 32L) {
            this.drawPanel(bufferGraphics);
         }

         if ((stateFlags & 4L) == 4L) {
            this.paintOverlay(bufferGraphics);
         }

         popClip(bufferGraphics);
         if ((stateFlags & 64L) == 64L) {
            bufferGraphics.setColor(0);

            // Draws a black horizontal line every scanlineSpacing pixels down to winH, shifted by
            // scanlineOffset. This pattern moves as updateView raises the offset.
            for(int i = 0; i < winH; i += scanlineSpacing) {
               bufferGraphics.drawLine(0, scanlineOffset + i, bufferWidth, scanlineOffset + i);
            }

            needsFlush = true;
         }

         // splash images shown one after another
         if ((stateFlags & 1L) == 1L) {
            // Frames before 2000 show image 0 on black, 2000 to 2999 show image 1 on white, and
            // 3000 onward show image 2 on black. All are centered with anchor 3 (HCENTER |
            // VCENTER).
            if (frameTimer < 2000) {
               bufferGraphics.setColor(0);
               bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
               drawImage(bufferGraphics, menuImage[0], bufferWidth >> 1, bufferHeight >> 1, 3);
            } else if (frameTimer >= 2000 && frameTimer < 3000) {
               bufferGraphics.setColor(16777215);
               bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
               drawImage(bufferGraphics, menuImage[1], bufferWidth >> 1, bufferHeight >> 1, 3);
            } else if (frameTimer >= 3000) {
               bufferGraphics.setColor(0);
               bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
               drawImage(bufferGraphics, menuImage[2], bufferWidth >> 1, bufferHeight >> 1, 3);
            }

            needsFlush = true;
         }

         // Bit 32 draws a band at (winH - 4) >> 1, which is 98 for winH 200, one text height plus
         // 4 px tall. The gameTexts[90] line sits in it using anchor 17 (HCENTER | TOP).
         if ((viewFlags & 32) == 32) {
            bufferGraphics.setColor(2506059);
            bufferGraphics.fillRect(0, winH - 4 >> 1, winW, textRenderer[1].getHeight() + 4);
            textBuffer.setLength(0);
            textBuffer.append(gameTexts[90]);
            font.setStyle(1);
            font.drawString(bufferGraphics, textBuffer.toString(), winW >> 1, winH >> 1, 17);
         }

         switch(currentScreen) {
         case 0:
            // setColor uses only the low 24 bits, so this value paints black.
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            flushBuffer();
            break;
         case 14:
            // Sprite frames 0 to 4 of menuImage[14] are placed from the bubbleBuffer frame data at
            // widgetCoords pairs 0/1 to 8/9.
            drawSprite(bufferGraphics, menuImage[14], bubbleBuffer, 0, widgetCoords[0], widgetCoords[1], 3);
            drawSprite(bufferGraphics, menuImage[14], bubbleBuffer, 1, widgetCoords[2], widgetCoords[3], 3);
            drawSprite(bufferGraphics, menuImage[14], bubbleBuffer, 2, widgetCoords[4], widgetCoords[5], 17);
            drawSprite(bufferGraphics, menuImage[14], bubbleBuffer, 3, widgetCoords[6], widgetCoords[7], 17);
            drawSprite(bufferGraphics, menuImage[14], bubbleBuffer, 4, widgetCoords[8], widgetCoords[9], 17);

            for(int i = 0; i < 10; ++i) {
               // Columns rise 12 px per cell from widgetCoords[11]. Lit cells use frames 8, 9 and
               // 10, and unlit cells use frame 7. For example, happiness 35 lights cells 0 to 3.
               drawSprite(bufferGraphics, menuImage[14], bubbleBuffer, happiness > i * 10?8:7, widgetCoords[4], widgetCoords[11] - i * 12, 33);
               drawSprite(bufferGraphics, menuImage[14], bubbleBuffer, hungry > i * 10?9:7, widgetCoords[6], widgetCoords[11] - i * 12, 33);
               drawSprite(bufferGraphics, menuImage[14], bubbleBuffer, day > i * 10?10:7, widgetCoords[8], widgetCoords[11] - i * 12, 33);
            }

            bufferGraphics.setColor(0);
            bufferGraphics.drawLine(widgetCoords[12], widgetCoords[13], widgetCoords[14], widgetCoords[15]);
            // The marker's x is the line start plus 8, plus happinessBar% of the line length minus
            // 16. A line from 10 to 110 with happinessBar 50 puts it at 18 + 50*84/100 = 60.
            drawSprite(bufferGraphics, menuImage[14], bubbleBuffer, happinessBar >= hungryBar?6:5, widgetCoords[12] + 8 + happinessBar * (widgetCoords[14] - widgetCoords[12] - 16) / 100, widgetCoords[13], 3);
            needsFlush = true;
            break;
         case 30:
            this.drawCheatMenu(bufferGraphics);
            needsFlush = true;
            break;
         default:
            break;
         }
      }

      if (needsFlush) {
         flushBuffer();
      }

      return true;
   }

   /**
    * Always returns true. Screens are handled only when the superclass did not take the command.
    */
   public boolean updateSoftKeys() {
      int handled = 0;
      if (!super.updateSoftKeys()) {
         switch(currentScreen) {
         case 0:
            handled = 1;
            break;
         case 1:
            // Labels are matched with == against gameTexts entries, so a command matches only if
            // its label is the very String object from gameTexts.
            if (softKeyCommand.getLabel() == gameTexts[29]) {
               stateFlags &= -2L;
               setScreen(2);
            }

            handled = 1;
            break;
         case 2:
            handled = 1;
            break;
         case 4:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(4);
            }

            handled = 1;
            break;
         case 5:
         case 27:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(1);
            }

            handled = 1;
            break;
         case 6:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(12);
            }

            handled = 1;
            break;
         case 7:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(11);
            }

            handled = 1;
            break;
         case 9:
            if (softKeyCommand.getLabel() == gameTexts[30]) {
               setScreen(15);
            }

            if (softKeyCommand.getLabel() == gameTexts[104]) {
               setScreen(12);
               int chosen = 1;
            }

            handled = 1;
            break;
         case 11:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(2);
            }

            handled = 1;
            break;
         case 12:
            if (softKeyCommand.getLabel() == gameTexts[32]) {
               stateFlags &= -769L;
               if ((viewFlags & 64) == 64) {
                  viewFlags |= 5;
               }

               pausedScreen = 0;
               popScreen();
            }

            handled = 1;
            break;
         case 13:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(9);
            }

            handled = 1;
            break;
         case 14:
            if (softKeyCommand.getLabel() == gameTexts[8]) {
               onConfirm();
            }

            handled = 1;
            break;
         case 15:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(8);
            }

            handled = 1;
            break;
         case 16:
         case 18:
         case 19:
         case 22:
         case 23:
         case 24:
            if (softKeyCommand.getLabel() == gameTexts[8]) {
               onConfirm();
            }

            handled = 1;
            break;
         case 17:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(5);
            }

            handled = 1;
            break;
         case 20:
            if (softKeyCommand.getLabel() == gameTexts[8]) {
               this.proceed();
            }

            handled = 1;
            break;
         case 21:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(3);
            }

            handled = 1;
            break;
         case 25:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(7);
            }

            handled = 1;
            break;
         case 26:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(6);
            }

            handled = 1;
            break;
         case 28:
            if (softKeyCommand.getLabel() == gameTexts[28]) {
               this.runAction(10);
            }

            handled = 1;
            break;
         case 31:
            if (softKeyCommand.getLabel() == gameTexts[8]) {
               popScreen();
            }

            handled = 1;
            break;
         case 32:
            if (softKeyCommand.getLabel() == gameTexts[28]) {
               setScreen(33);
            }

            handled = 1;
            break;
         case 33:
            if (softKeyCommand.getLabel() == gameTexts[28]) {
               setScreen(34);
            }

            handled = 1;
            break;
         case 35:
         case 36:
            if (softKeyCommand.getLabel() == gameTexts[27]) {
               this.runAction(13);
            }

            handled = 1;
            break;
         case 50:
            if (softKeyCommand.getLabel() == gameTexts[103]) {
               this.runAction(50);
            }

            handled = 1;
            break;
         default:
            break;
         }

         // Every screen that isMenuScreen accepts is given the gameTexts[8] label in updateView,
         // and that label opens menu 2 here.
         if (isMenuScreen() && softKeyCommand.getLabel() == gameTexts[8]) {
            this.openMenu(2, -1);
            handled = 1;
         }

         // Clearing the command and its target once a screen has handled it means the same command
         // is not processed again.
         if (handled != 0) {
            softKeyCommand = null;
            softKeyTarget = null;
         }
      }

      return true;
   }

   /**
    * Moves to screen 12 and remembers the screen it replaced, unless nextScreen is already 12 or
    * is already recorded. The music request is dropped and the track set to -1, so the next
    * updateView stops playback.
    */
   public void restoreScene() {
      if (pausedScreen != nextScreen && nextScreen != 12) {
         pausedScreen = nextScreen;
         soundRequested = 0;
         soundTrack = -1;
         setScreen(12);
      }
   }

   /**
    * These are the screens that get the gameTexts[8] soft-key label and open menu 2 from it.
    */
   public boolean isMenuScreen() {
      switch(currentScreen) {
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
    * Maps each action code to a handler: codes 1 to 13 and 50 come from the screen switches in
    * updateView and updateSoftKeys. Unknown codes do nothing.
    */
   public void runAction(int action) {
      if (actionsEnabled) {
         switch(action) {
         case 1:
            this.applyOption();
            break;
         case 2:
            this.confirmChoice();
            break;
         case 3:
            this.chooseTier();
            break;
         case 4:
            this.initScreen2();
            break;
         case 5:
            this.handleTrainingAction();
            break;
         case 6:
            this.handleDoorAction();
            break;
         case 7:
            this.handleCheckAction();
            break;
         case 8:
            this.handleStatAction();
            break;
         case 9:
            this.handleTimeAction();
            break;
         case 10:
            this.handleEscapeAction();
            break;
         case 11:
            this.handleStatusAction();
            break;
         case 12:
            this.handleSlimeAction();
            break;
         case 13:
            this.handleToggleAction();
            break;
         case 50:
            this.restoreSelection();
            break;
         default:
            break;
         }
      }
   }

   /**
    * Runs for screens 5 and 27. cursorY selects the entry, so it must already hold the highlighted
    * row.
    */
   public void applyOption() {
      int option = cursorY;
      // with a single language the language entry is hidden, so later entries shift by one
      if (languageCount == 1) {
         // With one language, cursorY 4 becomes option 5, which opens menu 34 and does not cycle
         // languages.
         option += option > 3?1:0;
      }

      switch(option) {
      case 0:
         // Options 0 to 2 flip settings bytes 1, 3 and 2 between 0 and 1, and save the result
         // straight away.
         settings[1] = (byte)(settings[1] == 1?0:1);
         this.persist();
         break;
      case 1:
         settings[3] = (byte)(settings[3] == 1?0:1);
         this.persist();
         // The new request is picked up by the music block in the next updateView, which starts or
         // stops playback.
         if (settings[3] == 1) {
            soundRequested = 1;
         } else {
            soundRequested = 0;
         }
         break;
      case 2:
         settings[2] = (byte)(settings[2] == 1?0:1);
         this.persist();
         break;
      case 3:
         dialogSelection = 0;
         // The second argument is 35 when called from screen 5 and 36 otherwise.
         this.openMenu(34, currentScreen == 5?35:36);
         break;
      case 4:
         // The language index wraps around: with 3 languages, index 2 goes to 3 and is reset to 0.
         if (++languageIndex >= languageCount) {
            languageIndex = 0;
         }

         this.loadTexts(languageIndex);
         this.saveLanguage(languageIndex);
         // The soft-key labels are set again from the newly loaded text table so they appear in
         // the new language.
         if (softKeyTextId != -1) {
            this.setSoftKeyLabels(gameTexts[softKeyTextId], " ");
         }
         break;
      case 5:
         this.openMenu(34, -1);
         break;
      default:
         break;
      }

   }

   /**
    * cursorY is used directly as the language index. The chosen texts are loaded and saved, then
    * the flow goes on to screen 4, as screen 3 does when no choice is needed.
    */
   public void restoreSelection() {
      languageIndex = cursorY;
      this.loadTexts(languageIndex);
      this.saveLanguage(languageIndex);
      setScreen(4);
   }

   /**
    * Runs for screen 11. Row 0 reopens menu 2. Row 1 first resets any active game, then opens menu
    * 2 with screen 8, which passes straight on to screen 9.
    */
   public void confirmChoice() {
      switch(cursorY) {
      case 0:
         this.openMenu(2, -1);
         break;
      case 1:
         if (activeGame != 0) {
            resetMode();
         }

         this.openMenu(2, 8);
         break;
      default:
         break;
      }

   }

   /**
    * Rows 0 to 2 set the tier to 99, 100 or 101 and open screens 22, 23 or 24. In updateView those
    * screens lead to 11 or 12 on keycodes 7 and 8. Row 3 reopens menu 2 and leaves selectedTier
    * unchanged.
    */
   public void chooseTier() {
      switch(cursorY) {
      case 0:
         selectedTier = 99;
         this.openMenu(2, 22);
         break;
      case 1:
         selectedTier = 100;
         this.openMenu(2, 23);
         break;
      case 2:
         selectedTier = 101;
         this.openMenu(2, 24);
         break;
      case 3:
         this.openMenu(2, -1);
         break;
      default:
         break;
      }

   }
}
