/*
 * Holds one sprite bank read from a stream. Modules are rectangles within a shared image, frames
 * place modules with offsets and flips, and sequences hold frame lists. read fills the arrays, and
 * loadImage binds the image from GameCanvas.images by imageId. draw renders one frame through
 * GameCanvas.graphics, binding the image first if its slot is filled, and it clips modules to a
 * fixed area except for two image IDs.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteFrame {

  public int imageId = -1;
  /**
   * Four unsigned bytes per module: source x, y, width and height within the image.
   */
  public byte modules[];
  public byte mask[];
  /**
   * Each frame is a list of 4-byte entries: module index, transform bits, signed x offset and
   * signed y offset.
   */
  public byte frames[][];
  public byte sequences[][];
  public Image image;
  public int imageWidth;
  public int imageHeight;

  public final void release() {
    image = null;

    for (int i = 0; sequences != null && i < sequences.length; i++) {
      sequences[i] = null;
    }

    sequences = null;
    mask = null;
    modules = null;

    for (int j = 0; frames != null && j < frames.length; j++) {
      frames[j] = null;
    }

    frames = null;
  }

  public final void read(DataInputStream dis) throws Exception {
    imageId = dis.readShort();
    modules = new byte[dis.readShort() << 2];
    dis.readFully(modules);

    short frameCount = dis.readShort();
    // The low bit of the stored count is a flag and the rest is the count. For example, 7 means 3
    // frames without masks, and 6 means 3 frames with 8 mask bytes each.
    boolean readMask = (frameCount & 1) == 0;
    frameCount >>= 1;
    if (readMask) {
      mask = new byte[frameCount << 3];
    }

    frames = new byte[frameCount][];

    for (int i = 0; i < frameCount; i++) {

      if (readMask) {
        dis.readFully(mask, i << 3, 8);
      }

      frames[i] = new byte[dis.readByte() << 2];
      dis.readFully(frames[i]);

    }

    int sequenceCount = dis.readUnsignedByte();

    sequences = new byte[sequenceCount][];
    for (int j = 0; j < sequenceCount; j++) {
      // Two bytes per sequence entry.
      sequences[j] = new byte[dis.readByte() << 1];
      dis.readFully(sequences[j]);
    }
  }

  public final void loadImage() {
    // Image IDs are offset by 146 within GameCanvas.images.
    image = GameCanvas.images[imageId - 146];
    if (image != null) {
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
    } else if (imageId != 171) {
      modules = null;
      frames = null;
    }
  }

  public final void draw(int frameIndex, int x, int y, boolean flipX, boolean flipY) {
    if (frameIndex < 0) {
      return;
    } else {
      if (image == null) {
        if (imageId - 146 >= 0 && GameCanvas.images[imageId - 146] != null) {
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
      byte frameData[] = frames[frameIndex];
      for (int i = 0; i < frameData.length;) {
        pixelIndex = (frameData[i++] & 0xff) << 2;
        int transform = frameData[i++] & 0xff;
        int pixelX = modules[pixelIndex++] & 0xff;
        int pixelY = modules[pixelIndex++] & 0xff;
        frameWidth = modules[pixelIndex++] & 0xff;
        frameHeight = modules[pixelIndex++] & 0xff;
        int xPos = x;
        int yPos = y;
        // Flipping negates the entry's offset and toggles the matching transform bit: bit 2 for
        // horizontal and bit 1 for vertical.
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
        // A module whose transform bit is set is anchored at its far edge, so it moves back by its
        // own size.
        if ((transform & 2) != 0) {
          xPos -= frameWidth;
        }
        if ((transform & 1) != 0) {
          yPos -= frameHeight;
        }
        // frameX and frameY keep the on-screen size used for the clip rectangle, while frameWidth
        // and frameHeight are trimmed to the part of the module inside the image.
        frameX = frameWidth;
        frameY = frameHeight;
        if (pixelX + frameWidth > imageWidth) {
          frameWidth = imageWidth - pixelX;
        }
        if (pixelY + frameHeight > imageHeight) {
          frameHeight = imageHeight - pixelY;
        }
        // clip to the visible area (x 0..240, y 32..272)
        if (imageId != 150 && imageId != 146) {
          if (yPos + frameY < 32 || yPos >= 272 || xPos + frameX < 0 || xPos >= 240) {
            continue;
          }
          int k;
          // The top overhang k is cut from the source's top, or from its bottom when the module is
          // vertically flipped. For example, yPos 20 with a height of 16 gives k 12, so 4 rows are
          // drawn at y 32.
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
          // Applies the same trimming at the left and right edges, using the horizontal flip bit.
          if ((k = -xPos) > 0) {
            if ((transform & 2) == 0) {
              pixelX += k;
            }
            frameWidth -= k;
            frameX -= k;
            xPos = 0;
          } else if ((k = xPos + frameX - 240) > 0) {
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
        // Values 0 to 3 are drawRegion's none, mirror-rotate-180 (vertical flip), mirror
        // (horizontal flip) and rotate-180; any other value draws unflipped.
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
        GameCanvas.setClipRect(GameCanvas.graphics, xPos, yPos, frameX, frameY);
        if (transform == 0) {
          // Draws the whole image shifted by the module's source corner, so only the clip
          // rectangle set above limits it to the module; 20 is TOP | LEFT.
          GameCanvas.graphics.drawImage(image, xPos - pixelX, yPos - pixelY, 20);
        } else {
          GameCanvas.graphics.drawRegion(image, pixelX, pixelY, frameWidth, frameHeight, transform, xPos, yPos, 20);
        }
      }
    }
  }
}
