/*
 * Runs a single game thread that, on each pass, takes a snapshot of the key bits, switches screens
 * through a small stack, updates the frame, repaints into a centred offscreen buffer, services
 * queued sound requests and then sleeps for the rest of the frame. Key events set bits in a shared
 * static mask, and the game reads pressed, released and held keys by comparing the last two
 * snapshots. The canvas also lays out and draws scrolling text with inline tags and keeps soft-key
 * labels in a bar below the buffer. It loads packed resources and per-language string tables and
 * persists a small byte record. Most state is static, and run() sets it up in a fixed order before
 * the loop starts.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so that startThread can drive run() on its own thread. The instance fields hold the
 * text layout state, and the static fields are shared by the loop, input and drawing.
 */
public class GameCanvas extends Canvas implements Runnable {
  /**
   * Created in initSound from soundNames, and the sound index given to playSound is passed on to
   * it.
   */
  static SoundPlayer sound;
  public static final String[] soundNames =
      {"bubble", "clean", "eat", "glass_tap", "happy", "nemo_title", "ring_1", "ring_2", "ring_3", "ring_4", "sad", "warning"};
  /**
   * The live key mask, changed directly by key events; game logic reads lastKeyBits and
   * prevKeyBits instead, which updateKeys refreshes once per frame.
   */
  public static int keyBits = 0;
  public static int lastKeyBits = 0;
  public static int prevKeyBits = 0;
  private boolean layoutReady;
  // Per token: 0 start, 1 type (0 line break, 1 word, 2 tag), 2 length, 3 tag kind, 4 tag value
  private int[][] tokens;
  // Per line: 0 start, 1 end, 2 height, 3 blank flag, 4.. segment widths
  private int[][] lines;
  private String text;
  private TextRenderer[] textRenderers;
  private int tokenCapacity;
  private int lineCapacity;
  private int tokenCount;
  private int lineCount;
  private int parsePos;
  private int firstLine;
  private boolean hasMoreLines;
  private int arrowSize;
  private int alignment;
  private int fontMode;
  private int fontStyle;
  private int currentToken;
  private int nextTokenSearch;
  private long pressStartTime;
  private int tokenType;
  private int tokenValue;
  private int iconIndex;
  private int tabCount;
  public int iconWidth;
  public int iconHeight;
  public int arrowColor;
  public boolean needsRepaint;
  public int layoutWidth;
  public int layoutHeight;
  public int contentHeight;
  public static long timer;
  /**
   * Queued action codes for updateSound: 5 is volume, 8 and 9 are options and 10 is a full stop;
   * soundRequest uses 2 for play and 6 for stop.
   */
  public static int soundAction;
  public static int soundRequest;
  public static int requestedSound;
  public static boolean requestedLoop;
  public static int currentSound;
  public static boolean currentLoop;
  public static boolean soundOff;
  public static boolean soundStarted;
  public static boolean paused;
  private static boolean resetFlag;
  public static int volume;
  public static int prevVolume;
  protected static Command currentCommand;
  protected static Displayable softKeyTarget;
  public static GameCanvas instance;
  public static int[] menuItems;
  public static int menuCount;
  public static int menuIndex;
  public static StringBuffer textBuffer;
  public static boolean softKeysDirty;
  public static boolean softKeysPending;
  public static boolean wasSoftKeysPending;
  public static boolean repaintAll;
  public static boolean nextRepaintAll;
  public static boolean recordCreated;
  public static Graphics screenGraphics;
  public static Graphics offGraphics;
  protected static String[] strings;
  public static int screenWidth;
  public static int screenHeight;
  public static int viewWidth;
  public static int viewHeight;
  public static int viewOffsetX;
  public static int viewOffsetY;
  public static Image offscreenImage;
  /**
   * Sixteen rows of x, y, width and height; row 0 is the full-screen base and clipDepth indexes
   * the current top.
   */
  private static int[][] clipStack;
  private static int clipDepth;
  public static boolean hidden;
  public boolean running;
  public static long frameTicks;
  private static long lastFrameTime;
  private static long currentTime;
  private static long targetFps;
  private static boolean initialized;
  public static int nextScreen;
  public static int currentScreen;
  public static int previousScreen;
  public static int unusedCounter;
  public static int stateTime;
  /**
   * Screens are stored from index 1 up to 15, and screenStackSize indexes the top entry.
   */
  public static int[] screenStack;
  public static int screenStackSize;
  public Command[] softCommands;
  static final byte[][] fontData;
  public static BitmapFont font;
  /**
   * Slot 0 holds the left command and slot 1 the right one, as addCommand files them by command
   * type.
   */
  protected static Command[] softKeys;
  private static final int[] cheatCode;
  private int cheatIndex;
  private boolean cheatActivated;
  public static boolean cheatToggled;
  SectionFile textLoader;
  static int languageIndex;
  static int languageCount;
  static String[] languageCodes;
  static String[] languageNames;
  static boolean firstRun;
  /**
   * The persisted record buffer of 82 bytes; its last byte holds the chosen language index.
   */
  public static byte[] saveData;

  /**
   * Clearing all three masks stops a key that is held across a hide or a screen change from
   * reading as pressed or held in the next frame.
   */
  public static void resetKeys() {
    keyBits = 0;
    lastKeyBits = 0;
    prevKeyBits = 0;
  }

  /**
   * Number keys map to bits 1 to 512 in order, star to 1024 and pound to 2048, and the game
   * actions map to up 4096, left 8192, right 16384, down 32768 and fire 65536. Codes 6/-6 and 7/-7
   * set no bit; they pick the left or right soft key command.
   */
  public void pressKey(int key) {
    switch (key) {
      case -7:
      case 7:
        selectRightSoftKey();
        return;
      case -6:
      case 6:
        selectLeftSoftKey();
        return;
      case KEY_POUND:
        addKeyBits(2048);
        return;
      case KEY_STAR:
        addKeyBits(1024);
        return;
      case KEY_NUM0:
        addKeyBits(1);
        return;
      case KEY_NUM1:
        addKeyBits(2);
        return;
      case KEY_NUM2:
        addKeyBits(4);
        return;
      case KEY_NUM3:
        addKeyBits(8);
        return;
      case KEY_NUM4:
        addKeyBits(16);
        return;
      case KEY_NUM5:
        addKeyBits(32);
        return;
      case KEY_NUM6:
        addKeyBits(64);
        return;
      case KEY_NUM7:
        addKeyBits(128);
        return;
      case KEY_NUM8:
        addKeyBits(256);
        return;
      case KEY_NUM9:
        addKeyBits(512);
        return;
      default:
        // Any other code is looked up as a game action, and a code that getGameAction rejects with
        // an exception is dropped.
        try {
          switch (getGameAction(key)) {
            case UP:
              addKeyBits(4096);
              return;
            case DOWN:
              addKeyBits(32768);
              return;
            case RIGHT:
              addKeyBits(16384);
              return;
            case LEFT:
              addKeyBits(8192);
              return;
            case FIRE:
              addKeyBits(65536);
              return;
          }
        } catch (Exception e) {
          return;
        }
    }
  }

  /**
   * Uses the same bit table as pressKey; soft key codes clear nothing because they never set a
   * bit.
   */
  public void releaseKey(int key) {
    switch (key) {
      case KEY_POUND:
        clearKeyBits(2048);
        return;
      case KEY_STAR:
        clearKeyBits(1024);
        return;
      case KEY_NUM0:
        clearKeyBits(1);
        return;
      case KEY_NUM1:
        clearKeyBits(2);
        return;
      case KEY_NUM2:
        clearKeyBits(4);
        return;
      case KEY_NUM3:
        clearKeyBits(8);
        return;
      case KEY_NUM4:
        clearKeyBits(16);
        return;
      case KEY_NUM5:
        clearKeyBits(32);
        return;
      case KEY_NUM6:
        clearKeyBits(64);
        return;
      case KEY_NUM7:
        clearKeyBits(128);
        return;
      case KEY_NUM8:
        clearKeyBits(256);
        return;
      case KEY_NUM9:
        clearKeyBits(512);
        return;
      default:
        try {
          switch (getGameAction(key)) {
            case UP:
              clearKeyBits(4096);
              return;
            case DOWN:
              clearKeyBits(32768);
              return;
            case RIGHT:
              clearKeyBits(16384);
              return;
            case LEFT:
              clearKeyBits(8192);
              return;
            case FIRE:
              clearKeyBits(65536);
              return;
          }
        } catch (Exception e) {
          return;
        }
    }
  }

  public static void addKeyBits(int mask) {
    keyBits |= mask;
  }

  public static void clearKeyBits(int mask) {
    keyBits &= ~mask;
  }

  /**
   * Runs once at the top of each loop pass, so every check in that frame sees the same snapshot.
   * Bit 8388608 is cleared from the live mask right after the copy, so when it is set it appears
   * in only one snapshot.
   */
  public void updateKeys() {
    prevKeyBits = lastKeyBits;
    lastKeyBits = keyBits;
    clearKeyBits(8388608);
  }

  public static boolean isKeyPressed(int mask) {
    // True only on the first frame a key is down: for NUM2 (4), prev 0 and last 4 give 4 & ~0 & 4
    // = 4, and on the next frame prev is 4, which gives 0.
    return (lastKeyBits & ~prevKeyBits & mask) != 0;
  }

  public static boolean isKeyReleased(int mask) {
    // True only on the one frame after the key goes up, the mirror of isKeyPressed.
    return (~lastKeyBits & prevKeyBits & mask) != 0;
  }

  public static boolean isKeyHeld(int mask) {
    return (lastKeyBits & mask) != 0;
  }

  /**
   * Zero capacities make the next layoutText start again from the default table sizes.
   */
  private void resetLayout() {
    layoutReady = false;
    tokenCapacity = 0;
    lineCapacity = 0;
    pressStartTime = -1L;
  }

  /**
   * Wraps the single renderer in an array; layoutText reads only the first renderer's height, for
   * the arrow size and for a closing blank line.
   */
  public void showText(String newText, TextRenderer renderer, int width, int height) {
    TextRenderer[] renderers = new TextRenderer[]{renderer};
    layoutText(newText, renderers, width, height);
  }

  /**
   * Splits the text into tokens, then wraps them into lines no wider than layoutWidth - 2. The
   * tables start at 200 tokens and 50 lines and double when full, and the grown sizes carry over
   * to the next call. On return, layoutReady is true only if both passes ran to the end.
   */
  public void layoutText(String newText, TextRenderer[] renderers, int width, int height) {
    // clearText drops the old tables and marks the layout not ready, so drawText draws nothing
    // until this call completes.
    clearText();
    if (tokenCapacity == 0 && lineCapacity == 0) {
      tokenCapacity = 200;
      lineCapacity = 50;
    }

    layoutHeight = height;
    layoutWidth = width;
    textRenderers = renderers;
    needsRepaint = true;
    // The tables are allocated at the current capacities, which can be larger than the defaults
    // after an earlier long text.
    tokens = new int[tokenCapacity][5];
    lines = new int[lineCapacity][8];
    tokenCount = 0;
    lineCount = 0;
    currentToken = 0;
    contentHeight = 0;
    iconWidth = 0;
    iconHeight = 0;
    fontStyle = 0;
    iconIndex = 0;
    tokenType = 0;
    tokenValue = 0;
    tabCount = 0;
    parsePos = 0;
    firstLine = 0;
    hasMoreLines = false;
    arrowColor = 16711680;
    // drawText reserves arrowSize * 2 + 4 pixels for the arrows when the text has to scroll.
    arrowSize = renderers[0].getHeight() / 2;
    text = newText;
    int textLength = text.length();
    boolean inWord = false;
    int wordLength = 0;

    // Split the text into words, line breaks and <...> tags
    parsePos = 0;
    while (parsePos < textLength) {
      char c = text.charAt(parsePos);
      // A newline closes any open word and then becomes a type 0 token of length 1.
      if (c == '\n') {
        if (inWord) {
          inWord = false;
          finishToken(wordLength);
          wordLength = 0;
        }

        if (!addToken(parsePos, 0)) {
          return;
        }

        finishToken(1);
      } else if (c == '<') {
        if (inWord) {
          inWord = false;
          finishToken(wordLength);
        }

        if (!addToken(parsePos, 2)) {
          return;
        }

        int tagLength;
        char ch = text.charAt(++parsePos);
        // For "<a?>", l gives alignment 4, r gives 8 and c gives 1, the values drawText tests; any
        // other letter keeps the previous tokenValue. These tags also mark a segment boundary
        // within the line.
        if (ch == 'a') {
          tokenType = 2;
          char option = text.charAt(++parsePos);
          if (option == 'l') {
            tokenValue = 4;
          } else if (option == 'r') {
            tokenValue = 8;
          } else if (option == 'c') {
            tokenValue = 1;
          }

          setTokenAttr(tokenType, tokenValue);
          tagLength = 4;
        } else if (ch == 'w') {
          char option = text.charAt(++parsePos);
          tokenType = 5;
          if (option == 'l') {
            tokenValue = 0;
          } else {
            tokenValue = 1;
          }

          setTokenAttr(tokenType, tokenValue);
          tagLength = 4;
        } else if (ch != 'c' && ch != 'f' && ch != 'd') {
          for (tagLength = 2; text.charAt(parsePos) != '>'; ++tagLength) {
            ++parsePos;
          }

          // Steps back one so that the shared ++parsePos below lands on '>', and the loop's own
          // increment then moves past it.
          --parsePos;
          setTokenAttr(6, 0);
        } else {
          if (ch == 'c') {
            tokenType = 1;
          } else if (ch == 'd') {
            tokenType = 4;
          } else {
            tokenType = 3;
          }

          ++parsePos;

          int digitCount;
          for (digitCount = 0; text.charAt(parsePos + digitCount) != '>'; ++digitCount) {
          }

          tokenValue = Integer.parseInt(text.substring(parsePos, parsePos + digitCount), ch == 'c' ? 16 : 10);
          // Leaves parsePos on the last digit, so the ++parsePos below reaches '>'.
          parsePos += digitCount - 1;
          setTokenAttr(tokenType, tokenValue);
          tagLength = 1 + digitCount + 2;
        }

        ++parsePos;
        finishToken(tagLength);
        wordLength = 0;
      } else if (c <= ' ' && (c != ' ' || parsePos == 0 || text.charAt(parsePos - 1) != ' ')) {
        if (wordLength > 0) {
          inWord = false;
          if (c == ' ') {
            ++wordLength;
          }

          finishToken(wordLength);
          wordLength = 0;
        }
      } else if (c == '\\' && parsePos + 1 < textLength && text.charAt(parsePos + 1) == 'n') {
        if (inWord) {
          inWord = false;
          finishToken(wordLength);
          wordLength = 0;
        }

        if (!addToken(parsePos, 0)) {
          return;
        }

        finishToken(2);
        ++parsePos;
      } else if (inWord) {
        ++wordLength;
      } else {
        inWord = true;
        wordLength = 1;
        if (!addToken(parsePos, 1)) {
          return;
        }
      }

      ++parsePos;
    }

    // Text that ends inside a word still closes that token.
    if (inWord) {
      finishToken(wordLength);
    }

    // Break the tokens into lines that fit the view width
    int wordWidth = 0;
    boolean wrap = true;
    boolean hasTags = false;
    lines[lineCount][0] = 0;
    lines[lineCount][3] = 0;
    int lineWidth = 0;
    int lineHeight = font.getLineHeight() + 5;

    for (int index = 0; index < tokenCount; ++index) {
      int type = tokens[index][1];
      int start = tokens[index][0];
      int length = tokens[index][2];
      if (type == 2) {
        int attr = tokens[index][3];
        int value = tokens[index][4];
        if (attr == 5) {
          wrap = value == 1;
        } else if (attr == 4) {
          // An icon tag adds its measured width, and the line takes the height of its tallest icon
          // or font.
          measureIcon(value);
          lineWidth += iconWidth;
          lineHeight = iconHeight > lineHeight ? iconHeight : lineHeight;
        } else if (attr == 2) {
          // Alignment tags cut the line into segments. If the line is 30 wide at the first tag and
          // 50 at the second, segment 0 is 30 and segment 1 is 50 - 30 = 20, and addLine stores
          // the last segment the same way. Columns 4 to 7 leave room for four segment widths per
          // line.
          int segmentWidth = lineWidth;

          for (int tab = 0; tab < tabCount; ++tab) {
            segmentWidth -= lines[lineCount][4 + tab];
          }

          lines[lineCount][4 + tabCount] = segmentWidth;
          ++tabCount;
        } else if (attr == 3) {
          fontStyle = value;
          int fontHeight = font.getLineHeight();
          lineHeight = fontHeight > lineHeight ? fontHeight : lineHeight;
        }

        // hasTags stops a line that holds only tags from being treated as a blank line at the next
        // break.
        hasTags = true;
      } else {
        if (type == 1) {
          wordWidth = font.measureWidth(text.substring(start, start + length));
        }

        // A break on an empty line with no tags makes a blank line (flag 1) of plain font height,
        // without the +5. Otherwise the line ends where the previous token ends, and the next line
        // starts after the break.
        if (type == 0) {
          if (lineWidth <= 0 && !hasTags) {
            lines[lineCount][0] = start;
            if (!addLine(1, 0, font.getLineHeight(), start + length, start + length)) {
              return;
            }
          } else if (!addLine(0, lineWidth, lineHeight, tokens[index - 1][0] + tokens[index - 1][2], start + length)) {
            return;
          }

          hasTags = false;
          lineWidth = 0;
          lineHeight = font.getLineHeight() + 5;
        } else if (!wrap && lineWidth + wordWidth >= layoutWidth - 2 || wordWidth >= layoutWidth - 2) {
          // Break the word between characters
          for (int charIndex = 0; charIndex < length; ++charIndex) {
            int charWidth = font.getCharWidth(text.charAt(start + charIndex));
            if (lineWidth + charWidth > layoutWidth - 2) {
              if (!addLine(0, lineWidth, lineHeight, start + charIndex, start + charIndex)) {
                return;
              }

              hasTags = false;
              lineWidth = charWidth;
              lineHeight = font.getLineHeight() + 5;
            } else {
              lineWidth += charWidth;
            }
          }
        } else if (lineWidth + font.measureWidth(text.substring(start, length + start)) < layoutWidth - 2) {
          lineWidth += wordWidth;
        } else {
          if (!addLine(0, lineWidth, lineHeight, start, start)) {
            return;
          }

          lineWidth = font.measureWidth(text.substring(start, length + start));
          hasTags = false;
          lineHeight = font.getLineHeight() + 5;
        }
      }

      // The last token closes the final line. A trailing break on an empty line gives a blank line
      // sized by the first renderer rather than by the font.
      if (index == tokenCount - 1) {
        if (type != 0) {
          if (!addLine(0, lineWidth, lineHeight, start + length, start + length)) {
            return;
          }
        } else if (lineWidth <= 0 && !hasTags) {
          lines[lineCount][0] = start;
          if (!addLine(1, 0, textRenderers[0].getHeight(), start + length, start + length)) {
            return;
          }
        } else if (!addLine(0, lineWidth, lineHeight, tokens[index - 1][0] + tokens[index - 1][2], start + length)) {
          return;
        }
      }
    }

    layoutReady = true;
  }

  /**
   * When the table is full it doubles, the rows are copied, and the old table is released with a
   * System.gc() call before the larger one replaces it. Only start and type are written here;
   * tokenCount stays put until finishToken.
   */
  private boolean addToken(int start, int type) {
    if (tokenCount == tokenCapacity) {
      tokenCapacity *= 2;
      int[][] grown = new int[tokenCapacity][5];

      for (int row = 0; row < tokenCount; ++row) {
        for (int col = 0; col < 5; ++col) {
          grown[row][col] = tokens[row][col];
        }
      }

      tokens = null;
      System.gc();
      tokens = grown;
    }

    tokens[tokenCount][0] = start;
    tokens[tokenCount][1] = type;
    return true;
  }

  /**
   * Writes into the row that addToken opened, so it must run between addToken and finishToken.
   */
  private void setTokenAttr(int kind, int value) {
    tokens[tokenCount][3] = kind;
    tokens[tokenCount][4] = value;
  }

  /**
   * Stores the length and advances tokenCount, which closes the row.
   */
  private void finishToken(int length) {
    tokens[tokenCount++][2] = length;
  }

  /**
   * Stores the blank flag, height and end offset, and sets the final segment to the full width
   * minus the earlier segments. Growth happens before the next line's start is written into row
   * lineCount, so a spare row always exists at index lineCount; drawText reads that row before its
   * bound check. tabCount restarts at 0 for each line.
   */
  private boolean addLine(int blank, int width, int height, int end, int nextStart) {
    lines[lineCount][3] = blank;
    int segmentWidth = width;

    for (int tab = 0; tab < tabCount; ++tab) {
      segmentWidth -= lines[lineCount][4 + tab];
    }

    lines[lineCount][4 + tabCount] = segmentWidth;
    lines[lineCount][2] = height;
    // contentHeight adds up the line heights, and drawText compares it with layoutHeight to decide
    // whether scroll arrows are needed.
    contentHeight += height;
    lines[lineCount++][1] = end;
    if (lineCount == lineCapacity) {
      lineCapacity *= 2;
      int[][] grown = new int[lineCapacity][8];

      for (int row = 0; row < lineCount; ++row) {
        for (int col = 0; col < 8; ++col) {
          grown[row][col] = lines[row][col];
        }
      }

      lines = null;
      System.gc();
      lines = grown;
    }

    lines[lineCount][0] = nextStart;
    tabCount = 0;
    return true;
  }

  /**
   * After this, drawText does nothing until layoutText runs to completion again.
   */
  public void clearText() {
    tokens = null;
    lines = null;
    textRenderers = null;
    layoutReady = false;
  }

  /**
   * The body is empty, so iconWidth and iconHeight keep the values layoutText set, and icon tags
   * add no width.
   */
  public void measureIcon(int index) {
  }

  public void drawIcon(Graphics graphics, int index, int x, int y) {
  }

  /**
   * Tag state such as font page, alignment and icon is rebuilt on every draw by replaying tags
   * from the start of the token list, because scrolling can skip lines that hold tags.
   */
  public void drawText(Graphics graphics, int x, int y) {
    if (layoutReady) {
      fontStyle = 0;
      font.setPageIndex(1);
      int tagPos = 0;
      alignment = 4;
      nextTokenSearch = 0;
      currentToken = -1;
      boolean hasTag = findNextTag();

      // Apply the tags that come before the first visible line
      while (hasTag && tokens[currentToken][0] < lines[firstLine][0]) {
        applyTokenAction();
        hasTag = findNextTag();
      }

      // An up-pointing arrow (direction 2) is drawn at the top whenever the view has scrolled.
      if (firstLine != 0) {
        drawArrow(graphics, x + layoutWidth / 2, y + 1, 2, arrowSize, arrowColor);
      }

      int remaining;
      int lineY;
      // With layoutHeight 100 and arrowSize 6, 100 - 12 - 4 = 84 pixels remain for text, starting
      // 12 pixels below y.
      if (contentHeight <= layoutHeight) {
        remaining = contentHeight;
        lineY = y + 4;
      } else {
        remaining = layoutHeight - arrowSize * 2 - 2 - 2;
        lineY = y + arrowSize + 2 + 4;
      }

      int lineX = x + 1;
      int lineHeight = lines[firstLine][2];

      int row;
      // Rows are drawn while the remaining height still fits the next line's height, so a line
      // that would be cut off is left out.
      for (row = 0; remaining >= lineHeight; ++row) {
        int lineStart = lines[firstLine + row][0];
        int lineEnd = lines[firstLine + row][1];
        if (firstLine + row == lineCount) {
          break;
        }

        if (currentToken > -1) {
          tagPos = tokens[currentToken][0];
        }

        // Each row starts from segment 0, placed by the alignment carried over from earlier tags.
        // Centred gives layoutWidth / 2 - width / 2, so width 100 and segment 40 give 30; right
        // gives layoutWidth - 1 - width; left gives 1.
        tabCount = 0;
        if (alignment == 1) {
          lineX = layoutWidth / 2 - lines[firstLine + row][4 + tabCount] / 2;
        } else if (alignment == 8) {
          lineX = layoutWidth - 1 - lines[firstLine + row][4 + tabCount];
        } else if (alignment == 4) {
          lineX = 1;
        }

        lineX += x;
        // A row holding the next tag is drawn piece by piece with anchor 20 (Graphics.TOP |
        // Graphics.LEFT). A tag ahead of pos means text up to the tag or line end is drawn. A tag
        // behind pos means the rest of the line is drawn. A tag at pos is applied, and pos then
        // skips its length.
        if (hasTag && tagPos < lineEnd && tagPos >= lineStart) {
          int pos = lineStart;
          while (pos < lineEnd) {
            if (lineEnd > pos && tagPos < pos || tagPos > pos) {
              int end = lineEnd;
              if (tagPos < lineEnd && tagPos > pos) {
                end = tagPos;
              }

              font.drawString(graphics, text.substring(pos, end), lineX, lineY, 20);
              lineX += font.measureWidth(text.substring(pos, end));
              pos = end;
              continue;
            }

            applyTokenAction();
            if (tokens[currentToken][3] == 4) {
              drawIcon(graphics, iconIndex, lineX, lineY);
              measureIcon(iconIndex);
              lineX += iconWidth;
            } else if (tokens[currentToken][3] == 2) {
              if (alignment == 1) {
                lineX = layoutWidth / 2 - lines[firstLine + row][4 + tabCount] / 2;
              } else if (alignment == 8) {
                lineX = layoutWidth - 1 - lines[firstLine + row][4 + tabCount];
              } else if (alignment == 4) {
                lineX = 1;
              }

              lineX += x;
            }

            pos = tagPos + tokens[currentToken][2];
            hasTag = findNextTag();
            tagPos = tokens[currentToken][0];
          }
        } else if (lines[firstLine + row][3] == 0) {
          font.drawString(graphics, text.substring(lineStart, lineEnd), lineX, lineY, 20);
        }

        remaining -= lineHeight;
        lineY += lineHeight;
        if (firstLine + row + 1 < lineCount) {
          lineHeight = lines[firstLine + row + 1][2];
        }
      }

      // hasMoreLines is set when drawing stopped before the last line, and scrollDown only moves
      // while it is set.
      if (firstLine + row == lineCount) {
        hasMoreLines = false;
      } else {
        hasMoreLines = true;
      }

      if (hasMoreLines) {
        // A down-pointing arrow is drawn in the strip reserved at the bottom.
        int arrowY = y + layoutHeight - (arrowSize * 2 + 2) + arrowSize;
        drawArrow(graphics, x + layoutWidth / 2, arrowY, 0, arrowSize, arrowColor);
      }

      needsRepaint = false;
    }
  }

  /**
   * Kind 2 also advances tabCount, which selects the next segment width. Kinds 1 and 3 both pick
   * font page 0 when fontMode is 0 and page 1 otherwise, and fontStyle is only stored. Kinds 5 and
   * 6 change nothing while drawing.
   */
  private void applyTokenAction() {
    int kind = tokens[currentToken][3];
    int value = tokens[currentToken][4];
    if (kind == 2) {
      alignment = value;
      ++tabCount;
    } else if (kind == 1) {
      fontMode = value;
      if (fontMode == 0) {
        font.setPageIndex(0);
      } else {
        font.setPageIndex(1);
      }
    } else if (kind == 3) {
      fontStyle = value;
      if (fontMode == 0) {
        font.setPageIndex(0);
      } else {
        font.setPageIndex(1);
      }
    } else if (kind == 4) {
      iconIndex = value;
    }

  }

  /**
   * Scans forward from nextTokenSearch for the next type 2 token. When none is left, currentToken
   * keeps the last tag found.
   */
  private boolean findNextTag() {
    if (currentToken >= tokenCount) {
      return false;
    } else {
      for (int index = nextTokenSearch; index < tokenCount; ++index) {
        if (tokens[index][1] == 2) {
          currentToken = index;
          nextTokenSearch = currentToken + 1;
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Directions 0 and 2 draw size + 1 horizontal rows, and 1 and 3 draw vertical rows at half the
   * size. For direction 0 with size 3, the first row runs from x-3 to x+3, and each following row
   * is one pixel shorter per side and one lower, ending in a single point.
   */
  public void drawArrow(Graphics graphics, int x, int y, int direction, int size, int color) {
    graphics.setColor(color);
    if (direction == 0) {
      y -= size;
    } else if (direction == 1) {
      x -= size;
      size /= 2;
    } else if (direction == 3) {
      x += size;
      size /= 2;
    }

    for (int step = 0; step <= size; ++step) {
      if (direction == 0) {
        graphics.drawLine(x - size + step, y + size + step, x + size - step, y + size + step);
      } else if (direction == 2) {
        graphics.drawLine(x - size + step, y + size - step, x + size - step, y + size - step);
      } else if (direction == 1) {
        graphics.drawLine(x + step, y + size / 2 + step, x + step, y + size / 2 - step);
      } else if (direction == 3) {
        graphics.drawLine(x - step, y + size / 2 + step, x - step, y + size / 2 - step);
      }
    }

  }

  /**
   * The repaint flag is set even when already at the top.
   */
  public void scrollUp() {
    if (firstLine > 0) {
      --firstLine;
    }

    needsRepaint = true;
  }

  /**
   * hasMoreLines comes from the last drawText, so this only advances once the current view has
   * been drawn.
   */
  public void scrollDown() {
    if (hasMoreLines) {
      ++firstLine;
    }

    needsRepaint = true;
  }

  /**
   * -1 marks that no sound is requested or current.
   */
  private static void resetSoundState() {
    soundRequest = 0;
    soundAction = 0;
    requestedSound = -1;
    requestedLoop = false;
    currentSound = -1;
    currentLoop = false;
    soundStarted = false;
    paused = false;
    resetFlag = false;
  }

  /**
   * Only queues the request; updateSound starts it later on the game thread.
   */
  public static void playSound(int index, boolean loop) {
    timer = 0L;
    soundRequest = 2;
    requestedSound = index;
    requestedLoop = loop;
  }

  public static void stopSound() {
    soundRequest = 6;
    requestedSound = -1;
  }

  /**
   * prevVolume keeps the old value so that checkVolumeChange can tell when the volume crosses 0.
   */
  public static void setVolume(int value) {
    soundAction = 5;
    prevVolume = volume;
    volume = value;
  }

  /**
   * Runs one queued action per frame: 8 and 9 are options, 5 is a change in volume and 10 is a full
   * stop. With no action queued, it handles a pending sound request.
   */
  public static void updateSound() {
    if (soundAction == 8) {
      handleOption(true);
      soundAction = 0;
    } else if (soundAction == 9) {
      handleOption(false);
      soundAction = 0;
    } else if (soundAction == 5) {
      checkVolumeChange();
      soundAction = 0;
    } else if (soundAction == 10) {
      stopMusic();
      resetSoundState();
      soundAction = 0;
    } else {
      switch (soundRequest) {
        case 2:
          // When the player is STARTED and the same looping sound is already current, it is left
          // playing. Otherwise the sound is stopped and the request is kept, so it runs again next
          // frame.
          if (sound.getStatus() == Player.STARTED) {
            if (soundStarted && requestedSound == currentSound && currentLoop) {
              break;
            }

            stopMusic();
            return;
          }

          // startSound(true) copies the requested sound and loop flag into the current ones before
          // playing.
          startSound(true);
          soundStarted = true;
          break;
        case 6:
          stopMusic();
          soundStarted = false;
      }

      // The request is cleared after a start or stop; the early return above skips this line, so
      // the request is kept.
      soundRequest = 0;
      requestedSound = -1;
    }

  }

  /**
   * args and data are not read here, and the volume starts at 75.
   */
  public static void initSound(String[] args, byte[] data) {
    resetSoundState();
    sound = new SoundPlayer(soundNames);
    volume = 75;
  }

  /**
   * The sound is only started when sound is on and the volume is above 0. With store false, the
   * current sound is played again.
   */
  private static void startSound(boolean store) {
    paused = false;
    if (store) {
      currentSound = requestedSound;
      currentLoop = requestedLoop;
    }

    if (!soundOff && volume > 0) {
      if (currentLoop) {
        sound.playLoop(currentSound);
      } else {
        sound.playOnce(currentSound);
      }
    }

  }

  /**
   * Also marks the sound paused.
   */
  public static void stopMusic() {
    paused = true;
    sound.stop();
  }

  private static void handleOption(boolean enabled) {
  }

  /**
   * Music stops when the volume reaches 0 and starts again with the current sound when the volume
   * goes back above 0.
   */
  private static void checkVolumeChange() {
    // For example, setVolume(0) from 75 stops the music, and setVolume(50) from 0 restarts the
    // current sound through startSound(false).
    if (volume == 0 && prevVolume > 0) {
      stopMusic();
    } else if (volume > 0 && prevVolume == 0) {
      if (currentSound != -1) {
        startSound(false);
      }
    } else if (volume <= 100) {
    }

  }

  /**
   * On first use the store is empty, so data is written as record 1 and recordCreated is set.
   * Later calls read record 1 back into data. Any exception is ignored and leaves data as it was.
   */
  public static void loadRecord(byte[] data, int length) {
    try {
      RecordStore store = RecordStore.openRecordStore("nemoq", true);
      if (store.getNumRecords() == 0) {
        recordCreated = true;
        store.addRecord(data, 0, length);
      } else {
        recordCreated = false;
        store.getRecord(1, data, 0);
      }

      store.closeRecordStore();
    } catch (Exception e) {
    }

  }

  /**
   * Relies on record 1 existing, as loadRecord ensures; otherwise setRecord throws and the
   * exception is ignored.
   */
  public static void updateRecord(byte[] data, int length) {
    try {
      RecordStore store = RecordStore.openRecordStore("nemoq", true);
      store.setRecord(1, data, 0, length);
      store.closeRecordStore();
    } catch (Exception e) {
    }

  }

  public void paint(Graphics graphics) {
    // The repaint flags are taken for this paint and cleared, so that requests made during the
    // paint carry over to the next frame.
    softKeysPending = repaintAll;
    repaintAll = false;
    wasSoftKeysPending = nextRepaintAll;
    nextRepaintAll = false;
    if (graphics != null) {
      screenGraphics = graphics;
      if (offGraphics != null) {
        // drawScreen renders the frame into the offscreen buffer, and flushBuffer then copies it
        // into the centred view. The translation is reset afterwards, so the soft key bar uses
        // screen coordinates.
        screenGraphics.translate(viewOffsetX, viewOffsetY);
        drawScreen(screenGraphics, offGraphics);
        flushBuffer();
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        // The bar below screenHeight is filled black, with the left label 2 pixels from the left
        // edge and the right label right-aligned 2 pixels from the right edge.
        if (softKeysPending || softKeysDirty) {
          screenGraphics.setClip(0, 0, getWidth(), getHeight());
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, screenHeight, getWidth(), getHeight() - screenHeight);
          if (font == null) {
            return;
          }

          font.setPageIndex(1);
          if (softKeys[0] != null) {
            font.drawString(graphics, softKeys[0].getLabel(), 2, screenHeight - 1, 20);
          }

          if (softKeys[1] != null) {
            int labelWidth = font.measureWidth(softKeys[1].getLabel());
            font.drawString(graphics, softKeys[1].getLabel(), getWidth() - labelWidth - 2, screenHeight - 1, 20);
          }

          softKeysDirty = false;
        }

        softKeysPending = false;
        wasSoftKeysPending = false;
        // After the key sequence completes, the whole screen is filled white for one frame, and
        // the next paint redraws everything.
        if (cheatActivated) {
          screenGraphics.setColor(255, 255, 255);
          screenGraphics.fillRect(0, 0, getWidth(), getHeight());
          cheatActivated = false;
          repaintAll = true;
          nextRepaintAll = false;
        }

      }
    }
  }

  public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
    if (image != null) {
      graphics.drawImage(image, x, y, anchor);
    }

  }

  /**
   * The clip is set while the view translation is in effect, so the copy lands inside the centred
   * view.
   */
  public static void flushBuffer() {
    if (screenGraphics != null) {
      screenGraphics.setClip(0, 0, viewWidth, viewHeight);
      screenGraphics.drawImage(offscreenImage, 0, 0, 20);
    }

  }

  protected void keyPressed(int key) {
    // The key sequence is checked first, and the key still goes on to normal handling.
    checkCheatKey(key);
    pressKey(key);
  }

  protected void keyReleased(int key) {
    releaseKey(key);
  }

  protected void onActive(boolean active) {
  }

  /**
   * Vibrates for 200 ms, and errors are ignored; stopVibrate passes 0 to end it.
   */
  protected void vibrate() {
    try {
      NemoMidlet.display.vibrate(200);
    } catch (Exception e) {
    }

  }

  protected void stopVibrate() {
    NemoMidlet.display.vibrate(0);
  }

  /**
   * Rebuilds the offscreen buffer and the base clip through initScreen.
   */
  public void sizeChanged(int w, int h) {
    if (screenWidth != w || screenHeight != h) {
      initScreen();
    }

  }

  /**
   * Only records the rectangle; clipTo also applies it to the Graphics. Pushes beyond depth 15 are
   * ignored, to fit the 16-row stack.
   */
  public static void pushClip(int x, int y, int width, int height) {
    if (clipDepth < 15) {
      ++clipDepth;
      clipStack[clipDepth][0] = x;
      clipStack[clipDepth][1] = y;
      clipStack[clipDepth][2] = width;
      clipStack[clipDepth][3] = height;
    }

  }

  public static void clipTo(Graphics graphics, int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
    pushClip(x, y, width, height);
  }

  /**
   * Restores the entry below the top, so each clipTo should be matched by one popClip.
   */
  public static void popClip(Graphics graphics) {
    --clipDepth;
    graphics.setClip(clipStack[clipDepth][0], clipStack[clipDepth][1], clipStack[clipDepth][2], clipStack[clipDepth][3]);
  }

  /**
   * A null Graphics only resets the stack, as initScreen does before any Graphics exists.
   */
  public static void resetClip(Graphics graphics) {
    clipDepth = 0;
    clipStack[clipDepth][0] = 0;
    clipStack[clipDepth][1] = 0;
    clipStack[clipDepth][2] = screenWidth;
    clipStack[clipDepth][3] = screenHeight;
    if (graphics != null) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }

  }

  /**
   * These four read the rectangle at the current top of the clip stack.
   */
  public static int clipX() {
    return clipStack[clipDepth][0];
  }

  public static int clipY() {
    return clipStack[clipDepth][1];
  }

  public static int clipWidth() {
    return clipStack[clipDepth][2];
  }

  public static int clipHeight() {
    return clipStack[clipDepth][3];
  }

  /**
   * The bottom font line is kept for soft key labels. The buffer is at most 240 by 240 and is
   * centred; for example, a width of 320 gives viewOffsetX 40.
   */
  public void initScreen() {
    screenWidth = getWidth();
    screenHeight = getHeight() - font.getLineHeight();
    viewWidth = screenWidth > 240 ? 240 : screenWidth;
    viewHeight = screenHeight > 240 ? 240 : screenHeight;
    viewOffsetX = screenWidth - viewWidth >> 1;
    viewOffsetY = screenHeight - viewHeight >> 1;
    // The new buffer replaces the old one, and repaintAll forces the next paint to redraw
    // everything.
    offscreenImage = Image.createImage(viewWidth, viewHeight);
    offGraphics = offscreenImage.getGraphics();
    resetClip(null);
    repaintAll = true;
  }

  /**
   * Only sets a flag; the loop then stops music, clears keys and forces a full repaint on the game
   * thread.
   */
  public void hideNotify() {
    hidden = true;
  }

  public void showNotify() {
  }

  /**
   * Sleeps for whatever is left of the frame. At 25 fps that is 1000 / 25 = 40 ms, and at 0 fps it
   * is 100 ms. updateFrame sets lastFrameTime each frame.
   */
  private synchronized void throttle() {
    // lastFrameTime is taken in updateFrame, before the repaint, so drawing and sound time count
    // toward the frame.
    currentTime = System.currentTimeMillis();
    long elapsed = currentTime - lastFrameTime;
    long frameDuration;
    if (0L != targetFps) {
      frameDuration = 1000L / targetFps;
    } else {
      frameDuration = 100L;
    }

    long delay;
    if (elapsed < frameDuration) {
      delay = frameDuration - elapsed;
    } else {
      delay = 0L;
    }

    if (delay > 0L) {
      try {
        Thread.sleep(delay);
      } catch (Exception e) {
      }
    }

  }

  /**
   * Full-screen mode failures are ignored, and one loop thread is started.
   */
  public void startThread() {
    try {
      setFullScreenMode(true);
    } catch (Exception e) {
    }

    (new Thread(this)).start();
  }

  public void run() {
    // One-time setup in a fixed order. The font must exist before initScreen reads its line
    // height, clipStack before resetClip writes to it, and screenStack before setScreen pushes
    // onto it.
    if (!initialized) {
      try {
        Thread.sleep(0L);
      } catch (Exception e) {
      }

      targetFps = 25L;
      instance = this;
      clipStack = new int[16][4];
      screenStack = new int[16];
      nextScreen = 0;
      currentScreen = -1;
      previousScreen = -1;
      running = true;
      softCommands = new Command[2];
      softKeysPending = true;
      wasSoftKeysPending = true;
      softKeysDirty = true;
      resetLayout();
      font = new BitmapFont(fontData);
      font.load("xfont.png", "xfont.txt");
      font.setLetterSpacing(2);
      font.setYOffset(1);
      resetKeys();
      initScreen();
      screenStackSize = 0;
      initLanguage();
      setScreen(0);
      // Sets the frame time so that the first throttle measures from this point.
      lastFrameTime = currentTime = System.currentTimeMillis();
      initialized = true;
    }

    while (running) {
      updateKeys();
      updateSoftKeys();
      // A pending screen switch runs prepareScreen, shifts the current screen to previous, runs
      // updateScreen and then forces a full repaint.
      if (nextScreen != -1) {
        prepareScreen();
        previousScreen = currentScreen;
        currentScreen = nextScreen;
        nextScreen = -1;
        updateScreen();
        repaintAll = true;
        nextRepaintAll = false;
      }

      updateFrame();
      if (hidden) {
        stopMusic();
        onHidden();
        resetKeys();
        repaintAll = true;
        needsRepaint = true;
        nextRepaintAll = true;
        softKeysDirty = true;
        hidden = false;
      }

      // serviceRepaints makes paint finish within this pass, before the sound update and the
      // sleep.
      repaint();
      serviceRepaints();
      updateSound();
      throttle();
      // stateTime advances by 40 per pass whatever time has actually passed, which matches the 40
      // ms frame at 25 fps.
      stateTime += 40;
    }

    // The loop ends when updateFrame clears running on screen -9, and the application then exits.
    if (!running) {
      NemoMidlet.getMidlet().notifyDestroyed();
    }

  }

  public static void clearScreenStack() {
    screenStackSize = 0;
  }

  /**
   * The index is increased before the store, so pushes fill entries 1 to 15. A full stack ignores
   * the push and leaves nextScreen unchanged.
   */
  public static void pushScreen(int screen) {
    if (screenStackSize < 15) {
      ++screenStackSize;
      screenStack[screenStackSize] = screen;
      nextScreen = screen;
    }

  }

  /**
   * With A and B on the stack (size 2), goBack leaves size 1 and sets nextScreen to A. The bottom
   * entry is never popped, so at size 1 the same screen is entered again.
   */
  public static void goBack() {
    if (screenStackSize > 1) {
      --screenStackSize;
    }

    nextScreen = screenStack[screenStackSize];
  }

  /**
   * Restarts stateTime so that the new screen counts from 0.
   */
  public static void setScreen(int screen) {
    stateTime = 0;
    pushScreen(screen);
  }

  public boolean updateScreen() {
    boolean handled = false;
    unusedCounter = 0;

    return handled;
  }

  /**
   * Sets lastFrameTime and frameTicks. Screen -9 stops music and clears running, then falls
   * through to return.
   */
  public boolean updateFrame() {
    boolean handled = false;
    lastFrameTime = System.currentTimeMillis();
    frameTicks = lastFrameTime;
    switch (currentScreen) {
      case -9:
        stopMusic();
        running = false;
      default:
        return handled;
    }
  }

  public boolean prepareScreen() {
    boolean handled = false;

    return handled;
  }

  public boolean drawScreen(Graphics graphics, Graphics buffer) {
    boolean handled = false;
    switch (currentScreen) {
      default:
        return handled;
    }
  }

  /**
   * A pending command stays in currentCommand and the result is false; the result is true only
   * when no command is pending.
   */
  public boolean updateSoftKeys() {
    boolean handled = false;
    if (currentCommand != null) {
      if (handled) {
        currentCommand = null;
        softKeyTarget = null;
      }
    } else {
      handled = true;
    }

    return handled;
  }

  /**
   * When the left label equals strings[8], the two labels swap sides so that label ends up in the
   * right slot. strings must already be loaded.
   */
  void setSoftKeys(String left, String right) {
    if (left.equals(strings[8])) {
      String swap = left;
      left = right;
      right = swap;
    }

    setSoftKey(1, left);
    setSoftKey(2, right);
  }

  /**
   * Slots are 1-based. The command is only replaced when the label changes, so an unchanged label
   * does not mark the soft keys dirty.
   */
  public void setSoftKey(int slot, String label) {
    --slot;
    if (softCommands[slot] == null || !softCommands[slot].getLabel().equals(label)) {
      if (softCommands[slot] != null) {
        removeCommand(softCommands[slot]);
      }

      // The left slot uses type OK and the right uses type CANCEL, and addCommand puts them in
      // softKeys 0 and 1.
      softCommands[slot] = new Command(label, slot == 0 ? Command.OK : Command.CANCEL, 1);
      addCommand(softCommands[slot]);
    }

  }

  /**
   * A null command is ignored, but the soft keys are still marked for redraw.
   */
  public void addCommand(Command command) {
    if (command != null) {
      switch (command.getCommandType()) {
        case Command.SCREEN:
        case Command.OK:
        case Command.ITEM:
          softKeys[0] = command;
          break;
        case Command.BACK:
        case Command.CANCEL:
        case Command.HELP:
        case Command.STOP:
        case Command.EXIT:
          softKeys[1] = command;
      }
    }

    softKeysDirty = true;
  }

  public void removeCommand(Command command) {
    if (command == softKeys[0]) {
      softKeys[0] = null;
    } else if (command == softKeys[1]) {
      softKeys[1] = null;
    }

    softKeysDirty = true;
  }

  /**
   * Stores the command for updateSoftKeys to pick up on the next frame.
   */
  public static void selectLeftSoftKey() {
    currentCommand = softKeys[0];
    softKeyTarget = null;
  }

  public static void selectRightSoftKey() {
    currentCommand = softKeys[1];
    softKeyTarget = null;
  }

  public void onHidden() {
  }

  public static byte[] loadResource(String name) {
    // The '/' prefix resolves the name from the root of the application's resources.
    return readPackedBytes(instance.getClass().getResourceAsStream('/' + name));
  }

  /**
   * Returns the packed file as a stream at the start of entry index. Each entry is laid out as
   * readPackedBytes reads it, so the entries before it are skipped by their block counts.
   */
  public static InputStream openPackedResource(String name, int index) {
    InputStream stream = instance.getClass().getResourceAsStream('/' + name);

    try {
      for (int entry = 0; entry < index; ++entry) {
        // Header bytes 0 and 3 give 3 * 8 = 24 bytes to skip for that entry.
        int size = ((stream.read() << 8) + stream.read()) * 8;
        readFully(stream, new byte[size], size);
      }
    } catch (Exception e) {
    }

    return stream;
  }

  /**
   * Header bytes 1 and 0 give 256 blocks, so 2048 bytes are read. Returns null if anything fails
   * before the array is created.
   */
  public static byte[] readPackedBytes(InputStream stream) {
    byte[] data = null;

    try {
      DataInputStream input = new DataInputStream(stream);
      // Two-byte header holds the size in units of 8 bytes
      int blocks = (input.read() << 8) + input.read();
      data = new byte[blocks * 8];
      readFully(input, data, data.length);
      input.close();
      stream = null;
      System.gc();
    } catch (Exception e) {
    }

    return data;
  }

  /**
   * Stops when the buffer is full or the stream ends; errors are ignored and leave the buffer
   * partly filled.
   */
  public static void readFully(InputStream stream, byte[] buffer, int length) {
    try {
      int offset = 0;

      int read;
      do {
        read = stream.read(buffer, offset, length - offset);
        offset += read;
      } while (read != -1 && offset < length);
    } catch (Exception e) {
    }

  }

  /**
   * Raw key codes are matched in order against cheatCode. A wrong key resets the index to 0
   * without checking it again as a first key. A full match toggles cheatToggled and sets
   * cheatActivated for the white flash in paint.
   */
  private void checkCheatKey(int key) {
    if (cheatCode[cheatIndex] == key) {
      if (cheatIndex == cheatCode.length - 1) {
        cheatToggled = !cheatToggled;
        cheatActivated = true;
        cheatIndex = 0;
      } else {
        ++cheatIndex;
      }
    } else {
      cheatIndex = 0;
    }

  }

  public void initLanguage() {
    // The first run follows the device locale, and later runs use the saved index.
    firstRun = isFirstRun();
    loadLanguages();
    if (languageCount == 1) {
      languageIndex = 0;
    } else if (!firstRun) {
      languageIndex = loadLanguage();
    } else {
      String locale = System.getProperty("microedition.locale");
      if (locale == null) {
        languageIndex = 0;
      } else {
        // Picks the first language code that is a prefix of the locale, so "fr-FR" matches "fr";
        // with no match, language 0 is used.
        for (languageIndex = 0; languageIndex < languageCount && !locale.startsWith(languageCodes[languageIndex]); ++languageIndex) {
        }

        if (languageIndex >= languageCount) {
          languageIndex = 0;
        }
      }
    }

    loadTexts(languageIndex);
  }

  public void loadLanguages() {
    try {
      textLoader = new SectionFile("lang.txt");
    } catch (Exception e) {
    }

    // Each entry reads "code,name" and is split at its first comma.
    String[] entries = textLoader.getSection("lang");
    textLoader.sections.clear();
    textLoader = null;
    languageCodes = new String[entries.length];
    languageNames = new String[entries.length];
    int count = 0;
    DataInputStream stream = null;

    for (int index = 0; index < entries.length; ++index) {
      int comma = entries[index].indexOf(",");
      languageCodes[count] = entries[index].substring(0, comma);
      languageNames[count] = entries[index].substring(comma + 1, entries[index].length());

      // Only keep languages whose text file exists
      try {
        // For a missing text file getResourceAsStream returns null, so close throws, count does
        // not advance and the next entry reuses the slot.
        stream = new DataInputStream(this.getClass().getResourceAsStream("/text__" + languageCodes[count] + ".txt"));
        stream.close();
        stream = null;
        System.gc();
        ++count;
      } catch (Exception e) {
      }
    }

    // Only the first languageCount slots of the two arrays are valid.
    languageCount = count;
    stream = null;
    System.gc();
  }

  /**
   * The old texts are dropped before the new file is read, to free memory. If loading fails,
   * strings stays null.
   */
  public void loadTexts(int index) {
    String suffix = "__" + languageCodes[index];

    try {
      if (strings != null) {
        strings = null;
        System.gc();
      }

      textLoader = new SectionFile("/text" + suffix + ".txt");
      strings = textLoader.getSection("game");
      textLoader.sections.clear();
      textLoader = null;
      System.gc();
    } catch (Exception e) {
    }

  }

  /**
   * Returns true when the store holds no records or any step fails; reading record 1 confirms the
   * record can be read.
   */
  public boolean isFirstRun() {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("nemoq", true);
      if (store.getNumRecords() == 0) {
        store.closeRecordStore();
        return true;
      } else {
        store.getRecord(1);
        store.closeRecordStore();
        return false;
      }
    } catch (Exception e) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception e1) {
      }

      return true;
    }
  }

  /**
   * Reads the whole record first, so the other bytes are written back unchanged with the new index
   * at byte 81.
   */
  public void saveLanguage(int index) {
    loadRecord(saveData, saveData.length);
    saveData[81] = (byte) index;
    updateRecord(saveData, saveData.length);
  }

  public int loadLanguage() {
    // The byte is signed, so the stored index comes back as read.
    loadRecord(saveData, saveData.length);
    return saveData[81];
  }

  static {
    menuItems = new int[16];
    textBuffer = new StringBuffer();
    recordCreated = false;
    fontData = new byte[][] {new byte[] {0, 0, 0, -1, -1, -1, -91, -39, -97, -35, 0, 0, 0, 2},
        new byte[] {-1, -1, -1, -1, -1, -1, 85, 124, -11, 108, 0, 0, 0, 2}};
    softKeys = new Command[3];
    // Raw key codes compared one by one in checkCheatKey.
    cheatCode = new int[] {42, 42, 54, 52, 50, 54, 53, 51, 42, 42};
    cheatToggled = false;
    languageIndex = 0;
    // 82 bytes, matching the record length that loadRecord and updateRecord use.
    saveData = new byte[82];
  }
}
