/*
 * Menu page that lists game links as icon-and-text rows, centred below a logo and title. Only rows
 * whose URL passes StringUtil.isValid are drawn or can be selected. The constructor measures the
 * widest label line for the layout and picks the first valid row. moveNext and movePrevious step
 * the selection over valid rows and wrap at both ends, and getUrl returns the selected row's URL.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuPanel implements Screen {

  private Image gameLogo = null;
  private String gameTitle = null;
  private Image[] gameIcons = null;
  private String[] gameLinkNames = null;
  private String[] gameLinkUrls = null;
  private int selectedItem = 0;
  /**
   * Taken from the icon array's length; the name and URL arrays are read with the same indexes, so
   * they need at least as many entries.
   */
  private int numitems = 0;
  private int height = 0;
  private int width = 0;
  /**
   * Longest single line among all labels, counted in characters; it sets both the horizontal
   * centring and the width of the selection box.
   */
  private String widest = null;

  public MenuPanel(int width, int height, Image logo, String title, Image icons[], String urls[], String names[]) {
    this.height = height;
    this.width = width;
    gameLogo = logo;
    gameTitle = title;
    gameIcons = icons;
    gameLinkNames = names;
    gameLinkUrls = urls;
    numitems = gameIcons.length;
    // l holds the longest length so far, so on a tie the earlier label wins.
    for (int k = 0, l = 0; k < numitems; k++) {
      if (l < StringUtil.longestLine(names[k]).length()) {
        widest = StringUtil.longestLine(names[k]);
        l = widest.length();
      }
    }

    for (int i1 = 0; i1 < numitems; i1++) {
      if (!StringUtil.isValid(gameLinkUrls[i1])) {
        continue;
      }
      selectedItem = i1;
      break;
    }
  }

  public final void paint(Graphics g) {
    g.setClip(0, 0, width, height);
    int x = 0;
    int y = x;
    y += 2;

    // draw logo
    g.drawImage(gameLogo, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
    y += gameLogo.getHeight() + 3;
    StringUtil.drawText(g, 0xffffff, gameTitle, 0xff0101, width >> 1, y, Graphics.TOP | Graphics.HCENTER, false);
    // Centres the list vertically as if each enabled row were 50 px tall; the real row heights
    // come from drawItem and can differ.
    y = (height >> 1) - (countEnabled() * 50) / 2;
    // Centres a block as wide as the widest label plus 50 px.
    x = (width >> 1) - (g.getFont().stringWidth(widest) + 50) / 2;// calc startX
    ensureSelectable();//to make sure selected game is selectable


    // draw items
    for (int i = 0, yincr = 0; i < numitems; i++) {


      if (StringUtil.isValid(gameLinkUrls[i])) {

        if (i == selectedItem) {

          yincr = drawItem(g, x, y, true, gameIcons[i], gameLinkNames[i], 0xfafafa, 0);
        } else {

          yincr = drawItem(g, x, y, false, gameIcons[i], gameLinkNames[i], 0xfafafa, 0);
        }


        y += yincr;
      }
    }
  }

  /**
   * Returns the row height, which is the font height times the label's line count. When the icon
   * is taller, the height becomes the icon height plus 4 and the text starts a quarter of that
   * height down. For example, font height 12, one line and a 30 px icon give 34, with the text at
   * y + 8.
   */
  private final int drawItem(Graphics g, int x, int y, boolean sel, Image img, String text, int fgcol, int bg) {

    int preferredWidth = g.getFont().stringWidth(widest) + 7;
    int preferredHeight = g.getFont().getHeight() * StringUtil.countLines(text);
    int startX = x;
    int startY = 0;
    if (preferredHeight < img.getHeight()) {
      preferredHeight = img.getHeight() + 4;
      startX += img.getWidth() + 3;
      startY = y + (preferredHeight / 4);
    } else {
      startY = y;
      startX += img.getWidth() + 3;
    }

    //draw image
    g.drawImage(img, x, y + (preferredHeight / 2), Graphics.VCENTER | Graphics.LEFT);

    //draw item text
    StringUtil.drawText(g, fgcol, text, bg, startX, startY, Graphics.TOP | Graphics.LEFT, false);

    //draw rect around the options if selected
    if (sel) {
      // The box width comes from the widest label rather than this row's own label, so every
      // selected row gets the same width.
      g.drawRect(x - 3, y, preferredWidth + img.getWidth() + 5, preferredHeight);
    }
    return preferredHeight;
  }

  /**
   * Keeps selectedItem on a valid row before drawing. If the current row fails isValid, the first
   * valid row is taken instead; if no row passes, the selection stays where it is.
   */
  private final void ensureSelectable() {
    if (StringUtil.isValid(gameLinkUrls[selectedItem])) {
      return;
    }

    for (int i = 0; i < numitems; i++) {
      if (StringUtil.isValid(gameLinkUrls[i])) {
        selectedItem = i;
        break;
      }
    }
  }

  private final int countEnabled() {
    int val = 0;
    for (int i = 0; i < numitems; i++) {
      if (StringUtil.isValid(gameLinkUrls[i])) {
        val++;
      }
    }
    return val;
  }

  public final boolean isAvailable() {
    for (int i = 0; i < numitems; i++) {
      if (gameLinkUrls[i] == null) {
        continue;
      }
      if (StringUtil.isValid(gameLinkUrls[i])) {
        return true;
      }
    }

    return false;
  }

  public final void moveNext() {
    do {
      selectedItem++;
      if (selectedItem == numitems) {
        selectedItem = 0;
      }
    } while (!StringUtil.isValid(gameLinkUrls[selectedItem]));
  }

  public final void movePrevious() {
    do {
      selectedItem--;
      if (selectedItem < 0) {
        selectedItem = numitems - 1;
      }
    } while (!StringUtil.isValid(gameLinkUrls[selectedItem]));
  }

  public final String getUrl() {
    return gameLinkUrls[selectedItem];
  }
}
