/*
 * One banner page: a centred image, an optional caption below it, and a blinking line that is
 * drawn only while the URL passes StringUtil.isValid. PageCache builds three of these, and each
 * counts as available unless its URL is null or reads DEL.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageOption implements Screen {

  private Image image = null;
  private String imageText1 = null;
  private String imageText2 = null;
  /**
   * Frames painted so far; it drives the blink.
   */
  private int cnt;

  public ImageOption(boolean format, int width, int height, Image imgBanner, String url, String text1, String text2) {
    this.fullscreen = format;
    this.height = height;
    this.width = width;
    image = imgBanner;
    imageUrl = url;
    imageText1 = text1;
    imageText2 = text2;
  }
  private boolean fullscreen = false;
  private String imageUrl = null;
  private int height = 0;
  private int width = 0;

  public final void paint(Graphics g) {
    cnt++;
    g.setClip(0, 0, width, height);
    if (!fullscreen) {
      g.drawImage(image, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
      if (StringUtil.isValid(imageUrl)) {
        // cnt % 16 above 7 shows the text for 8 frames, then hides it for 8.
        if (cnt % 16 > 7) {
          StringUtil.drawOutlinedText(g, imageText2, width >> 1, height >> 1, 0xff0101, 0xffffff);
        }
      }
      if (imageText1 != null) {
        // The caption starts a quarter of the way into the space below the image: height 320 and
        // image height 200 give y2 260 and h 60, so the text top is at 275.
        int y2 = (height >> 1) + (image.getHeight() >> 1);
        int h = height - y2;

        StringUtil.drawText(g, 0xfafafa, imageText1, 0x101fa, width / 2, y2 + h / 4, Graphics.TOP | Graphics.HCENTER, false);
      }
    } else {
      g.drawImage(image, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
      if (StringUtil.isValid(imageUrl)) {
        if (cnt % 16 > 7) {
          StringUtil.drawOutlinedText(g, imageText2, width >> 1, (height >> 1) + 20, 0xff0101, 0xffffff);
        }
      }
    }
  }

  public final boolean isAvailable() {
    if (imageUrl == null) {
      return false;
    }
    // Case and surrounding spaces are ignored, so " del " also hides the page.
    if (imageUrl.toUpperCase().trim().equals("DEL")) {
      return false;
    } else {
      return true;
    }
  }

  public final String getUrl() {
    return imageUrl;
  }

  /**
   * A banner has a single item, so there is nothing to move through.
   */
  public final void moveNext() {
  }

  public final void movePrevious() {
  }
}
