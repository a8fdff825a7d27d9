/*
 * Pins down StringUtil by example. null, blank and padded "del" are not valid URLs. split keeps
 * the empty piece between two separators. longestLine keeps the first line on a tie, so "three"
 * wins over "four!", both five characters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the more-games pages' text helper. */
public class StringUtilTest {

  @Test
  public void aUrlIsUsableUnlessMissingEmptyOrDel() {
    assertFalse(StringUtil.isValid(null));
    assertFalse(StringUtil.isValid(" "));
    assertFalse(StringUtil.isValid(" del "));
    assertTrue(StringUtil.isValid("http://localhost/x"));
  }

  @Test
  public void linesAreSplitCountedAndTheLongestFound() {
    assertArrayEquals(new String[] {"a", "", "bc"}, StringUtil.split("a##bc", "#"));
    assertEquals(3, StringUtil.countLines("one\ntwo\nthree"));
    assertEquals("three", StringUtil.longestLine("one\nthree\nfour!"));
  }
}
