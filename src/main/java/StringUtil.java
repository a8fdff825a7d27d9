import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text helpers of the "more games" pages: URL checks and multi-line text drawn with the MIDP font.
 * Lines are separated by '\n'.
 */
final class StringUtil {

  /**
   * A usable URL: not null, not empty and not "DEL" (trimmed, any case).
   */
  public static boolean isValid(String url) {
    if (url == null) {
      return false;
    }
    String s = url.trim();
    return s.length() > 0 && !s.toUpperCase().equals("DEL");
  }

  public static String[] split(String text, String separator) {
    Vector parts = new Vector();
    int start = 0;
    int end;
    while ((end = text.indexOf(separator, start)) >= 0) {
      parts.addElement(text.substring(start, end));
      start = end + separator.length();
    }
    parts.addElement(text.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  public static int countLines(String text) {
    return split(text, "\n").length;
  }

  /**
   * The line with the most characters; the first of equal ones.
   */
  public static String longestLine(String text) {
    String[] lines = split(text, "\n");
    String longest = lines[0];
    for (int i = 1; i < lines.length; i++) {
      if (lines[i].length() > longest.length()) {
        longest = lines[i];
      }
    }
    return longest;
  }

  /**
   * Draws each line of the text one font height below the last, with the anchor. The background
   * colour is drawn around the glyphs when outlined, else as a shadow one pixel down and right.
   */
  public static void drawText(Graphics g, int fg, String text, int bg, int x, int y, int anchor, boolean outlined) {
    if (text == null) {
      return;
    }
    String[] lines = split(text, "\n");
    int h = g.getFont().getHeight();
    for (int i = 0; i < lines.length; i++, y += h) {
      g.setColor(bg);
      if (outlined) {
        g.drawString(lines[i], x - 1, y, anchor);
        g.drawString(lines[i], x + 1, y, anchor);
        g.drawString(lines[i], x, y - 1, anchor);
      }
      g.drawString(lines[i], x + 1, y + 1, anchor);
      g.setColor(fg);
      g.drawString(lines[i], x, y, anchor);
    }
  }

  /**
   * Outlined text centred on the point.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline) {
    drawText(g, color, text, outline, x, y - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER, true);
  }
}
