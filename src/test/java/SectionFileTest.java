/*
 * Reads sections of the game's text resources through SectionFile and compares them with the lines
 * those files hold. The cases cover CRLF and LF line ends, a missing section and a missing file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SectionFile on the game's own text files, which have CRLF line ends, and on one with LF. */
public class SectionFileTest {
  @Test
  public void readsEachSectionsNonBlankLinesWithoutTheirLineEnds() throws Exception {
    SectionFile font = new SectionFile("/xfont.txt");
    assertArrayEquals(new String[] {"~ 1"}, font.getSection("char"));
    assertArrayEquals(new String[] {"6,"}, font.getSection("width"));
    String[] texts = new SectionFile("/text__en.txt").getSection("game");
    // Index 8 and the last index, 98, pin down the order of the game section's 99 lines.
    assertEquals(99, texts.length);
    assertEquals("Back", texts[8]);
    assertEquals("Pause", texts[98]);
  }

  @Test
  public void readsFilesWithPlainLineEndsAndEmptyLines() throws Exception {
    assertArrayEquals(new String[] {"x", "y"}, new SectionFile("/lf.txt").getSection("a"));
  }

  @Test
  public void aMissingSectionGivesAPlaceholderAndAMissingFileFails() throws Exception {
    assertArrayEquals(new String[] {"null: game"}, new SectionFile("/lang.txt").getSection("game"));
    // The IOException handler does not catch the AssertionError, so the test fails if construction
    // succeeds.
    try {
      new SectionFile("/text__xx.txt");
      throw new AssertionError("no exception");
    } catch (java.io.IOException expected) {
    }
  }
}
