/*
 * Builds three banner pages and one menu page from bundled images, MIDlet app properties and
 * entries of GameCanvas.strings, then shows one page at a time. Each paint call draws a gradient
 * background, the current page, bouncing side arrows and a footer. handleKeys switches pages while
 * skipping pages whose isAvailable is false, and it passes in-page keys to the current page.
 * Confirming a valid URL sets the static selectedUrl and selected fields. refresh chooses an
 * available page and stores a one-byte flag in a record store, and isStored reads that flag back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class PageCache {

  private RecordStore rs = null;
  private final String recordStoreName = "IGPSTORE";
  private final int recordId = 1;
  /**
   * Property names read with getAppProperty; index k pairs with bannerImageNames[k] and urls[k].
   */
  private final String[] bannerUrlProperties = {
    "URL-LMNS", "URL-MCAG", "URL-MHMP"
  };
  private final String[] bannerImageNames = {
    "/ad0", "/ad1", "/ad2"
  };
  /**
   * Index k pairs with gameImageNames[k] and gameTitles[k] to make the menu rows.
   */
  private final String[] gameUrlProperties = {
    "URL-WH", "URL-BS", "URL-ACTION", "URL-OPERATOR"
  };
  private final String[] gameImageNames = {
    "/wh", "/bs", "/category", "/operator"
  };
  private static final int NUM_ADS = 3;
  private static final int NUM_GAME_IMAGES = 4;
  private int width = 0;
  private int height = 0;
  private Image imgLeft = null;
  private Image imgRight = null;
  private Image imgLeftPressed = null;
  private Image imgRightPressed = null;
  private Image imgMenu = null;
  private Image imgSelect = null;
  private Screen[] allScreens;
  private String[] urls = null;
  private String[] gameTitles = null;
  private int currentPage = 0;
  /**
   * Three banners plus the menu page; the constructor fills exactly these slots, with the menu at
   * index 3.
   */
  private int numscreens = 4;
  public Image imgNew = null;
  /**
   * Frame counter; paintArrows moves the arrows only on every third frame.
   */
  private int cnt = 0;
  /**
   * Set together with selected by confirmSelection; nothing in this class clears either one.
   */
  public static String selectedUrl;
  public static boolean selected = false;
  private String bannerText1 = null;
  private String gameTitleMessage = null;
  private boolean movingLeft = false;
  private boolean rightPressed = false;
  private boolean leftPressed = false;
  /**
   * Arrow bounce in pixels, running from 0 to 3 and back.
   */
  private int offset = 0;
  /**
   * Frames the pressed left arrow has been shown since the last backward move.
   */
  private int leftPressedFrames = 0;
  private int rightPressedFrames = 0;

  PageCache(MIDlet midlet, int width, int height) {
    this.width = width;
    this.height = height;
    // Any exception here is printed and swallowed, which leaves later fields and pages unset.
    try {
      bannerText1 = GameCanvas.strings[132];
      gameTitleMessage = GameCanvas.strings[137];
      urls = new String[NUM_ADS];
      urls[0] = GameCanvas.strings[134];
      urls[1] = GameCanvas.strings[135];
      urls[2] = GameCanvas.strings[136];
      gameTitles = new String[NUM_GAME_IMAGES];
      gameTitles[0] = GameCanvas.strings[138];
      gameTitles[1] = GameCanvas.strings[139];
      gameTitles[2] = GameCanvas.strings[140];
      gameTitles[3] = GameCanvas.strings[141];
      allScreens = new Screen[numscreens];
      for (int k = 0; k < NUM_ADS; k++) {
        allScreens[k] = new ImageOption(false, width, height,
                Image.createImage(bannerImageNames[k]),
                midlet.getAppProperty(bannerUrlProperties[k]),
                urls[k], bannerText1);
      }
      String prop[] = new String[gameUrlProperties.length];
      for (int k1 = 0; k1 < gameUrlProperties.length; k1++) {
        prop[k1] = midlet.getAppProperty(gameUrlProperties[k1]);
      }
      Image gameImages[] = new Image[gameImageNames.length];
      for (int i2 = 0; i2 < gameImageNames.length; i2++) {
        gameImages[i2] = Image.createImage(gameImageNames[i2]);
      }

      allScreens[3] = new MenuPanel(width, height,
              Image.createImage("/glogo"),
              gameTitleMessage,
              gameImages, prop,
              gameTitles);
      imgLeft = Image.createImage("/la");
      imgRight = Image.createImage("/ra");
      imgLeftPressed = Image.createImage("/lap");
      imgRightPressed = Image.createImage("/rap");
      imgMenu = Image.createImage("/menu");
      imgSelect = Image.createImage("/select");
      imgNew = Image.createImage("/new");

      // Starts on the first available page, using the same search as selectAvailable.
      for (int l1 = 0; l1 < numscreens; l1++) {
        if (allScreens[l1].isAvailable()) {
          currentPage = l1;
          return;
        }
      }
    } catch (Exception exception) {
      System.out.println("IGP initialization Exception: " + exception);
      exception.printStackTrace();
    }
  }

  /**
   * Chooses an available page, then writes the one-byte flag unless it is already stored.
   */
  public final void refresh() {
    selectAvailable();
    saveRecord();
  }

  public final void selectAvailable() {
    for (int i = 0; i < numscreens; i++) {
      if (allScreens[i].isAvailable()) {
        currentPage = i;
        return;
      }
    }
  }

  public final boolean hasAvailable() {
    for (int i = 0; i < numscreens; i++) {
      if (allScreens[i].isAvailable()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Opens the store, creating it if it is absent, and reads record 1. If the read throws, for
   * example because record 1 does not exist yet, record stays null and the result is false.
   * Otherwise the result is true only when the first byte is 1.
   */
  public final boolean isStored() {
    byte record[] = null;
    try {
      rs = RecordStore.openRecordStore(recordStoreName, true);
      record = rs.getRecord(recordId);
      rs.closeRecordStore();
    } catch (Exception exception) {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
    }
    if (record == null) {
      return false;
    }
    if (record[0] == 1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Writes the flag only once. A fresh store gives ID 1 to its first addRecord, and that is the ID
   * isStored reads.
   */
  private final void saveRecord() {
    byte record[] = new byte[1];
    record[0] = 1;
    if (isStored()) {
      return;
    }
    try {
      rs = RecordStore.openRecordStore(recordStoreName, true);
      rs.addRecord(record, 0, record.length);
      rs.closeRecordStore();
      System.out.println("kein problem");
    } catch (Exception exception) {
      System.out.println("Record e " + exception);
    }
  }

  // Vertical gradient drawn outward from the horizontal center line in both directions
  private final void fillGradient(Graphics g, int color1, int color2) {
    int red = color1 >> 16 & 0xff;
    int green = color1 >> 8 & 0xff;
    int blue = color1 & 0xff;
    int redEnd = color2 >> 16 & 0xff;
    int greenEnd = color2 >> 8 & 0xff;
    int blueEnd = color2 & 0xff;
    // Uses 24 bands on each side of the centre, and each channel steps by (start - end) / 24 per
    // band. With the colours paint passes, red and green stay 0 while blue runs 250, 240 and so
    // on, down to 20 in the outermost band.
    int size = 24;
    int dr = (red - redEnd) / size;
    int dg = (green - greenEnd) / size;
    int db = (blue - blueEnd) / size;

    int currentRed = red;
    int currentGreen = green;
    int currentBlue = blue;

    int centerY = height >> 1;
    for (int i = 0; i < size; i++) {
      int color = (currentRed << 16) | (currentGreen << 8) | currentBlue;
      g.setColor(color);

      int offset = ((height >> 1) * i) / size;
      // One pixel more than height / 24, so rounding leaves no gaps. At height 320 each band is 14
      // px tall and bands start about 6.7 px apart, so each band overlaps the next.
      int rectHeight = (height / size) + 1;

      g.fillRect(0, centerY + offset, width, rectHeight);
      // Mirror band above the centre line: at height 320, band 0 covers y 154 to 167.
      g.fillRect(0, centerY - ((height >> 1) * (i + 1)) / size, width, rectHeight);

      currentRed -= dr;
      currentGreen -= dg;
      currentBlue -= db;
    }
  }

  public final void paint(Graphics g) {

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    cnt++;
    g.setClip(0, 0, width, height);
    fillGradient(g, 0xff0000fa, 0xff000000);


    // Only the current page is drawn; the arrows and footer are drawn on top of it.
    allScreens[currentPage].paint(g);

    paintArrows(g);
    paintFooter(g);
  }

  private final void paintFooter(Graphics g) {
    g.drawImage(imgMenu, width, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    // The select image appears only when confirmSelection would act, because both use the same
    // test.
    String url = allScreens[currentPage].getUrl();
    if (StringUtil.isValid(url)) {
      g.drawImage(imgSelect, 0, height - 2, Graphics.LEFT | Graphics.BOTTOM);
    }
  }

  /**
   * Advances with wrap-around past pages that are not available, then shows the pressed right
   * arrow for the next 3 frames.
   */
  private final void moveNext() {
    do {
      currentPage++;
      if (currentPage > numscreens - 1) {
        currentPage = 0;
      }
    } while (!allScreens[currentPage].isAvailable());
    rightPressed = true;
    rightPressedFrames = 0;
  }

  private final void movePrevious() {
    do {
      currentPage--;
      if (currentPage < 0) {
        currentPage = numscreens - 1;
      }
    } while (!allScreens[currentPage].isAvailable());
    leftPressed = true;
    leftPressedFrames = 0;
  }

  private final void paintArrows(Graphics g) {
    int centerY = height >> 1;
    // On every third frame offset steps by one and reverses at 3 and at 0, so the arrows drift up
    // to 3 px inward and back.
    if (cnt % 3 == 0) {
      if (movingLeft) {
        offset--;
      } else {
        offset++;
      }
      if (offset == 3) {
        movingLeft = true;
      } else if (offset == 0) {
        movingLeft = false;
      }
    }
    if (leftPressed) {
      g.drawImage(imgLeftPressed, 2 + offset, centerY, Graphics.VCENTER | Graphics.LEFT);
      leftPressedFrames++;
    } else {
      g.drawImage(imgLeft, 2 + offset, centerY, Graphics.VCENTER | Graphics.LEFT);
    }
    // This check runs after drawing, so the pressed image shows on 3 frames before the flag
    // clears.
    if (leftPressedFrames >= 3) {
      leftPressed = false;
    }
    if (rightPressed) {
      g.drawImage(imgRightPressed, width - (2 + offset), centerY, Graphics.RIGHT | Graphics.VCENTER);
      rightPressedFrames++;
    } else {
      g.drawImage(imgRight, width - (2 + offset), centerY, Graphics.RIGHT | Graphics.VCENTER);
    }
    if (rightPressedFrames >= 3) {
      rightPressed = false;
    }
  }

  public final void requestExit() {
    GameCanvas.screenState = 3;
  }

  public final void handleKeys(int keys) {
    // The masks are tested in this order, so when several bits are set only the first match acts:
    // confirm, exit, previous page, next page, then the current page's own next and previous.
    if ((keys & 0x101010) != 0) {
      confirmSelection();
    } else if ((keys & 0x200000) != 0) {
      requestExit();
    } else if ((keys & 0x804) != 0) {
      movePrevious();
    } else if ((keys & 0x2008) != 0) {
      moveNext();
    } else if ((keys & 0x8002) != 0) {
      allScreens[currentPage].moveNext();
    } else if ((keys & 0x201) != 0) {
      allScreens[currentPage].movePrevious();
    }
  }

  /**
   * selected is raised only for a URL that passes StringUtil.isValid.
   */
  private final void confirmSelection() {
    String url = allScreens[currentPage].getUrl();
    if (!StringUtil.isValid(url)) {
      return;
    }
    selectedUrl = allScreens[currentPage].getUrl();
    selected = true;
  }
}
