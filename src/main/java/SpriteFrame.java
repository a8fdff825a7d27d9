import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds modules (4 bytes each: x, y, width and height in the source image) and frames that place
 * those modules with a transform and an offset.
 */
public final class SpriteFrame {

  public int frameId = -1;
  public byte pixels[];
  public byte mask[];
  public byte frame[][];
  public byte bufferPixels[][];
  public Image image;
  public int imageWidth;
  public int imageHeight;

  public final void release() {
    image = null;

    for (int i = 0; bufferPixels != null && i < bufferPixels.length; i++) {
      bufferPixels[i] = null;
    }

    bufferPixels = null;
    mask = null;
    pixels = null;

    for (int j = 0; frame != null && j < frame.length; j++) {
      frame[j] = null;
    }

    frame = null;
  }

  public final void read(DataInputStream dis) throws Exception {
    frameId = dis.readShort();
    // The count is in modules, and each module takes 4 bytes.
    pixels = new byte[dis.readShort() << 2];
    dis.readFully(pixels);

    short hasMask = dis.readShort();
    // Bit 0 clear means an 8-byte mask block comes before each frame. The remaining bits are the
    // frame count; for example, 7 means no masks and 3 frames.
    boolean readMask = (hasMask & 1) == 0;
    hasMask >>= 1;
    if (readMask) {
      mask = new byte[hasMask << 3];
    }

    frame = new byte[hasMask][];

    for (int i = 0; i < hasMask; i++) {

      if (readMask) {
        dis.readFully(mask, i << 3, 8);
      }

      // Each frame part takes 4 bytes: module index, transform, x offset and y offset.
      frame[i] = new byte[dis.readByte() << 2];
      dis.readFully(frame[i]);

    }

    int bufferCount = dis.readUnsignedByte();

    bufferPixels = new byte[bufferCount][];
    for (int j = 0; j < bufferCount; j++) {
      bufferPixels[j] = new byte[dis.readByte() << 1];
      dis.readFully(bufferPixels[j]);
    }
  }

  public final void loadImage() {
    // Frame data is discarded when no image exists, except for id 171.
    image = GameCanvas.images[frameId - 146];
    if (image != null) {
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
    } else if (frameId != 171) {
      pixels = null;
      frame = (byte[][]) null;
    }
  }

  public final void draw(int frameIndex, int x, int y, boolean flipX, boolean flipY) {
    if (frameIndex < 0) {
      return;
    } else {
      if (image == null) {
        if (frameId - 146 >= 0 && GameCanvas.images[frameId - 146] != null) {
          loadImage();
        } else {
          return;
        }
      }
      int pixelIndex = 0;
      int frameX = 0;
      int frameY = 0;
      int frameWidth = 0;
      int frameHeight = 0;
      byte frameData[] = frame[frameIndex];
      for (int i = 0; i < frameData.length;) {
        pixelIndex = (frameData[i++] & 0xff) << 2;
        int transform = frameData[i++] & 0xff;
        int pixelX = pixels[pixelIndex++] & 0xff;
        int pixelY = pixels[pixelIndex++] & 0xff;
        frameWidth = pixels[pixelIndex++] & 0xff;
        frameHeight = pixels[pixelIndex++] & 0xff;
        int xPos = x;
        int yPos = y;
        // Flipping mirrors the offset and XORs the transform. Bit 2 is Sprite.TRANS_MIRROR, bit 1
        // is TRANS_MIRROR_ROT180, and both together are TRANS_ROT180.
        if (flipX) {
          xPos -= frameData[i++];
          transform ^= 2;
        } else {
          xPos += frameData[i++];
        }
        if (flipY) {
          yPos -= frameData[i++];
          transform ^= 1;
        } else {
          yPos += frameData[i++];
        }
        // Mirrored modules are placed by their right or bottom edge, so the position shifts back
        // by the module size.
        if ((transform & 2) != 0) {
          xPos -= frameWidth;
        }
        if ((transform & 1) != 0) {
          yPos -= frameHeight;
        }
        frameX = frameWidth;
        frameY = frameHeight;
        // The source rectangle is clamped to the image. frameX and frameY keep the unclamped size
        // for the clip.
        if (pixelX + frameWidth > imageWidth) {
          frameWidth = imageWidth - pixelX;
        }
        if (pixelY + frameHeight > imageHeight) {
          frameHeight = imageHeight - pixelY;
        }
        // clip to the visible area (x 0..240, y 32..272)
        if (frameId != 150 && frameId != 146) {
          if (yPos + frameY < 32 || yPos >= 272 || xPos + frameX < 0 || xPos >= 240) {
            continue;
          }
          int k;
          // Trimming at the top advances the source y only when the module is not flipped
          // vertically, because a flipped module shows its source bottom at the top.
          if ((k = 32 - yPos) > 0) {
            if ((transform & 1) == 0) {
              pixelY += k;
            }
            frameHeight -= k;
            frameY -= k;
            yPos = 32;
          } else if ((k = yPos + frameY - 32 - 240) > 0) {
            if ((transform & 1) != 0) {
              pixelY += k;
            }
            frameHeight -= k;
            frameY -= k;
          }
          if ((k = 0 - xPos) > 0) {
            if ((transform & 2) == 0) {
              pixelX += k;
            }
            frameWidth -= k;
            frameX -= k;
            xPos = 0;
          } else if ((k = xPos + frameX - 0 - 240) > 0) {
            if ((transform & 2) != 0) {
              pixelX += k;
            }
            frameWidth -= k;
            frameX -= k;
          }
        }
        if (frameWidth <= 0 || frameHeight <= 0 || frameY <= 0 || frameX <= 0) {
          continue;
        }
        // Transforms 0 to 3 pass through unchanged; any other value is drawn untransformed.
        switch (transform) {
          case 0:
            transform = 0;
            break;

          case 1:
            transform = 1;
            break;

          case 2:
            transform = 2;
            break;

          case 3:
            transform = 3;
            break;

          default:
            transform = 0;
            break;
        }
        // The clip limits drawing to the destination rectangle, so drawing the whole image shifted
        // by the module position shows only that module.
        GameCanvas.setClipRect(GameCanvas.graphics, xPos, yPos, frameX, frameY);
        if (transform == 0) {
          // 20 is Graphics.TOP | Graphics.LEFT.
          GameCanvas.graphics.drawImage(image, xPos - pixelX, yPos - pixelY, 20);
        } else {
          GameCanvas.graphics.drawRegion(image, pixelX, pixelY, frameWidth, frameHeight, transform, xPos, yPos, 20);
        }
      }
    }
  }
}
