/*
 * Decodes run-length, palette-indexed sprite frames from a resource and draws them with drawRGB.
 * load reads the header, the palettes and the packed pixel data, then a 4-byte size-and-offset
 * record and a data offset for each frame. draw expands one frame's runs into an int buffer and
 * blits the part that lies inside both the clip and a 240 x 320 area. frameWidth, frameHeight,
 * offsetX, offsetY and the pixel buffers are static, so every sheet shares them and each readFrame
 * overwrites them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {

  int paletteIndex;
  int shift;
  /**
   * Low bits of a data byte give the palette index; the bits above shift give the run length.
   */
  int mask;
  int[][] palettes;
  int[] offsets;
  byte[] data;
  int frameCount;
  /**
   * For each palette and each colour, an array filled with that colour so runs copy in one call;
   * selectPalette builds these on demand.
   */
  int[][][] decodedCache;
  int[][] cacheRow;
  byte[] indexBytes;
  /**
   * Reused for frames of up to 63 pixels; larger frames get a new array each time.
   */
  private static int[] sharedPixels = new int[63];
  private static int[] spritePixels;

  static int frameWidth;
  static int frameHeight;
  static int offsetX;
  static int offsetY;

  public final void load(String fileName) {
    try {
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fileName));
      dis.readInt();
      readHeader(dis);
      try {
        frameCount = dis.readUnsignedShort();
        indexBytes = new byte[frameCount * 4];
        dis.readFully(indexBytes);
      } catch (Exception exception) {
      }
      offsets = new int[frameCount];
      for (int i = 0; i < frameCount; i++) {
        offsets[i] = dis.readInt();
      }
      selectPalette(0);
      dis.close();
    } catch (Exception exception1) {
    }
  }

  private final void readHeader(DataInputStream dis) {
    try {
      shift = dis.read() & 0xff;
      int dataLength = dis.readInt();
      // 8 - shift is computed first: shift 5 gives 255 >> 3 = 31, which leaves 3 bits for runs.
      mask = 255 >> 8 - shift;

      int paletteCount = dis.read() & 0xff;
      palettes = new int[paletteCount][];
      int colorCount = dis.read() & 0xff;

      for (int i = 0; i < palettes.length; i++) {
        palettes[i] = new int[colorCount];
        for (int j = 0; j < colorCount; j++) {

          // Packs 4 bits each of alpha, red, green and blue; for example, 0xF80F becomes
          // 0xFF8800FF.
          int packedColor = dis.readUnsignedShort();
          // expand each 4-bit ARGB channel to 8 bits
          palettes[i][j] = ((packedColor & 0xF000) >>> 12) * 285212672 & 0xFF000000 | ((packedColor & 0xF00) >>> 8) * 1114112 & 0xFF0000 | ((packedColor & 0xF0) >>> 4) * 4352 & 0xFF00 | (packedColor & 0xF) * 17;
        }

      }

      // Must exist before the selectPalette(0) call below, which fills its slots.
      decodedCache = new int[palettes.length][][];

      selectPalette(0);

      data = new byte[dataLength];
      dis.readFully(data);
    } catch (Exception exception) {
    }
  }

  public final void selectPalette(int n) {
    // Out-of-range indexes above the palette count fall back to palette 0.
    if (n >= palettes.length) {
      n = 0;
    }

    paletteIndex = n;
    if (decodedCache[n] == null) {
      decodedCache[n] = new int[palettes[n].length][];
      for (int j = 0; j < decodedCache[n].length; j++) {
        // Each colour gets (255 >> shift) + 1 copies, the longest possible run, so decodeFrame can
        // copy a whole run with one arraycopy. For example, shift 5 gives 8 copies.
        decodedCache[n][j] = new int[(255 >> shift) + 1];

        for (int k = 0; k <= 255 >> shift; k++) {
          decodedCache[n][j][k] = palettes[n][j];
        }

      }

    }
    cacheRow = decodedCache[n];
  }

  public final void readFrame(int n) {
    int i = n << 2;
    frameWidth = indexBytes[i] & 0xff;
    frameHeight = indexBytes[i + 1] & 0xff;
    offsetX = indexBytes[i + 2];
    offsetY = indexBytes[i + 3];
  }

  private final void decodeFrame(int frame, int pixelCount) {
    int pos = 0;
    if (pixelCount > sharedPixels.length) {
      spritePixels = new int[pixelCount];
    } else {
      spritePixels = sharedPixels;
    }
    int[] palette = palettes[paletteIndex];
    int offset = offsets[frame];
    while (pos < pixelCount) {
      int run;
      // A run field of zero means a single pixel, and a run field r copies r + 1 pixels from the
      // cached row. With shift 5, byte 0x45 has run 2 and index 5, giving 3 pixels of colour 5.
      if ((run = (data[offset] & 0xff) >> shift) == 0) {
        spritePixels[pos++] = palette[data[offset++] & mask];
      } else {
        System.arraycopy(cacheRow[data[offset++] & mask], 0, spritePixels, pos, ++run);
        pos += run;
      }
    }
  }

  public final void draw(int frame, int x, int y, Graphics graphics) {
    if (frame >= frameCount || paletteIndex < 0) {
      return;
    }
    readFrame(frame);
    if (frameWidth <= 0 || frameHeight <= 0) {
      return;
    }
    decodeFrame(frame, frameWidth * frameHeight);

    int dx = x + offsetX;
    int dy = y + offsetY;

    // The host's drawRGB neither clips nor stops at the screen's edge: draw only the part inside
    // both.
    int cx = Math.max(Math.max(dx, graphics.getClipX()), 0);
    int cy = Math.max(Math.max(dy, graphics.getClipY()), 0);
    int cw = Math.min(Math.min(dx + frameWidth, graphics.getClipX() + graphics.getClipWidth()), 240) - cx;
    int ch = Math.min(Math.min(dy + frameHeight, graphics.getClipY() + graphics.getClipHeight()), 320) - cy;
    if (cw > 0 && ch > 0) {
      // The start index (cy - dy) * frameWidth + cx - dx skips the clipped rows and columns, the
      // scan length stays frameWidth, and true keeps alpha.
      graphics.drawRGB(spritePixels, (cy - dy) * frameWidth + cx - dx, frameWidth, cx, cy, cw, ch, true);
    }
    // Drops the reference so a large per-frame buffer can be collected; sharedPixels stays
    // allocated.
    spritePixels = null;
  }
}
