/*
 * Generates the game's level resources as flat-colour art and binary tables: four
 * palette-swappable tile packs, a plain tile sheet, sprite sheets, map pictures, the map file and
 * the scene file. main runs these steps in a fixed order, and writeMaps must come before
 * writeScenes, because rec and reachable read the static maps array that writeMaps fills. Drawing
 * goes through the static Graphics2D g, which cells replaces for each new image and box paints on.
 * Scene writing shares scene, count and entry with rec, and writeScenes resets them for each
 * world.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

/**
 * Writes the level data into src/main/resources: the map file pf.bin, the scenes scene.bin, the
 * tile packs pack2..pack5.bin (a PNG cut into head, tail and swappable PLTE chunks), the plain
 * tile sheet i176.png, the actor images i152..i170.png, the map pictures bmap0..2.png and
 * ending.png. Placeholder art: flat colour boxes. Run from the repo root: java tools/GenLevels.java
 */
public class GenLevels {
  /**
   * Relative output path, so the program must run from the directory that holds src.
   */
  static final String OUT = "src/main/resources/";
  /**
   * Map size in 16-pixel tiles; rec and reachable bound their coordinates by it.
   */
  static final int W = 24, H = 30;
  // tiles: 0 floor, 1 grass, 2 road (walk), 3 wall, 4 rock (block), 5 water, 7 fence (shots pass), 6 crate
  static final int[][] THEMES = {
    {0xd8c080, 0xb0a050, 0xc0a070, 0xa07040, 0x8a6a4a, 0x40a0c0, 0xa0783a, 0x7a5a3a}, // desert
    {0x8a7a50, 0x3c8c32, 0x9a8f6a, 0x5a4a3a, 0x707070, 0x2f6fbf, 0x9a6a2a, 0x6a4a2a}, // forest
    {0xa0a0a0, 0x5a9a4a, 0x505058, 0x8a3a2a, 0x606060, 0x3a6aa0, 0xa07a3a, 0x707a80}, // town
    {0x7a7a6a, 0x5a6a3a, 0x4a4a4a, 0x3a4a3a, 0x5a5a5a, 0x2a5a7a, 0x6a5a2a, 0x8a8a8a}, // base
    {0x909090, 0x787878, 0x686868, 0x404040, 0x585858, 0x5078a0, 0x8a7050, 0xa0a0a0}}; // sheet 176
  // pack 2..5 uses theme 0..3; the tints of its palettes {r, g, b multipliers, mix to white}
  static final double[][][] TINTS = {
    {{1, 1, 1, 0}, {1.1, .7, .55, 0}, {.4, .45, .8, 0}},
    {{1, 1, 1, 0}, {1.3, .85, .45, 0}},
    {{1, 1, 1, 0}, {1, 1, 1.05, .65}},
    {{1, 1, 1, 0}, {.55, .6, .7, 0}}};

  /**
   * writePack runs for p 0..3, and its file names add 2, giving pack2.bin to pack5.bin.
   */
  public static void main(String[] a) throws Exception {
    new File(OUT).mkdirs();
    for (int p = 0; p < 4; p++) writePack(p);
    // Eight 16x16 tiles side by side: 128x16 pixels, each pixel the sheet colour or its darkened
    // form where tilePixel marks pattern.
    BufferedImage sheet = new BufferedImage(128, 16, BufferedImage.TYPE_INT_RGB);
    for (int t = 0; t < 8; t++) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
      sheet.setRGB(t * 16 + x, y, tilePixel(t, x, y) == 0 ? THEMES[4][t] : dark(THEMES[4][t]));
    png(sheet, "i176");
    writeSprites();
    writeMaps();
    writeScenes();
  }

  // ---- tile packs ----
  static int tilePixel(int t, int x, int y) { // 0 fill, 1 border/pattern
    // The edge is always pattern, so every tile gets an outline.
    if (x == 0 || y == 0 || x == 15 || y == 15) return 1;
    switch (t) {
      // Example: x=2, y=6 gives 14+30=44, and 44 % 11 is 0, so it is pattern; x=3, y=4 gives 41,
      // so it is fill.
      case 1: return (x * 7 + y * 5) % 11 == 0 ? 1 : 0;
      // Three-on, three-off dashes along row 8: x%6 values 0..2 mark, 3..5 do not.
      case 2: return y == 8 && x % 6 < 3 ? 1 : 0;
      // Bricks: mortar along row 8, a joint at x=8 above it and at x=4 and x=12 below.
      case 3: return y == 8 || (y < 8 ? x == 8 : x == 4 || x == 12) ? 1 : 0;
      // Pixels farther than sqrt(40), about 6.3, from (8,8) are pattern: (2,8) is 36 and fills,
      // (1,8) is 49 and marks.
      case 4: return (x - 8) * (x - 8) + (y - 8) * (y - 8) > 40 ? 1 : 0;
      case 5: return (y == 5 || y == 11) && (x + y) % 4 < 2 ? 1 : 0;
      case 6: return x == y || x == 15 - y ? 1 : 0;
      case 7: return y == 5 || y == 10 || x % 5 == 2 ? 1 : 0;
      default: return 0;
    }
  }

  /**
   * Scales each channel to about three quarters. The masks drop bits shifted in from the next
   * channel, and each sum stays at most 0x7f+0x3f=0xbe, so nothing carries between channels.
   * Example: 0x40a0c0 gives 0x205060+0x102830 = 0x307890.
   */
  static int dark(int c) { return (c >> 1 & 0x7f7f7f) + (c >> 2 & 0x3f3f3f); }

  /**
   * s runs 16, 8, 0 for red, green, blue, and 2 - s/8 picks t[0], t[1], t[2]. Each channel is
   * multiplied, capped at 255, then moved toward 255 by the fraction t[3]. Example: 128 with
   * multiplier 1 and mix .65 gives 128+127*.65 = 210.55, truncated to 210.
   */
  static int tint(int c, double[] t) {
    int r = 0;
    for (int s = 16; s >= 0; s -= 8) {
      double v = Math.min(255, (c >> s & 255) * t[2 - s / 8]);
      r |= (int) (v + (255 - v) * t[3]) << s;
    }
    return r;
  }

  /**
   * Builds one indexed 128x16 PNG and stores it cut into a head (signature and IHDR), a tail (IDAT
   * and IEND) and one PLTE chunk per tint. Head, any one PLTE and tail joined make a valid PNG, so
   * the palette can be swapped without recompressing.
   */
  static void writePack(int p) throws IOException {
    ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(ihdr);
    // IHDR: width, height, bit depth 8, colour type 3 (palette), then compression, filter and
    // interlace all 0.
    d.writeInt(128); d.writeInt(16); d.write(new byte[] {8, 3, 0, 0, 0});
    // Each of the 16 rows is 129 bytes: a filter-type byte left 0 (none), then 128 palette
    // indices.
    byte[] raw = new byte[16 * 129];
    for (int y = 0; y < 16; y++) for (int x = 0; x < 128; x++)
      raw[y * 129 + 1 + x] = (byte) (x / 16 * 2 + tilePixel(x / 16, x % 16, y));
    Deflater def = new Deflater(9);
    def.setInput(raw); def.finish();
    byte[] buf = new byte[8192];
    // Deflater's default output carries the zlib wrapper that IDAT requires; copyOf trims the
    // buffer to the byte count deflate returned.
    byte[] z = java.util.Arrays.copyOf(buf, def.deflate(buf));
    byte[] head = cat(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, chunk("IHDR", ihdr.toByteArray()));
    byte[] tail = cat(chunk("IDAT", z), chunk("IEND", new byte[0]));
    ByteArrayOutputStream plte = new ByteArrayOutputStream();
    // Every palette is 16 colours, 48 bytes, so each PLTE chunk is 60 bytes and the last chunk's
    // length holds for all of them.
    int plteLen = 0;
    for (double[] t : TINTS[p]) {
      byte[] pal = new byte[48];
      for (int i = 0; i < 16; i++) {
        // i/2 is the tile number, so both entries of a tile come from the same theme colour.
        int c = tint(THEMES[p][i / 2], t);
        if (i % 2 == 1) c = dark(c);
        pal[i * 3] = (byte) (c >> 16); pal[i * 3 + 1] = (byte) (c >> 8); pal[i * 3 + 2] = (byte) c;
      }
      byte[] ch = chunk("PLTE", pal);
      plteLen = ch.length;
      plte.write(ch);
    }
    // Three 16-bit little-endian lengths: head, tail and one PLTE chunk. Head is 8 signature bytes
    // plus a 25-byte IHDR chunk, so 33.
    byte[] hdr = {(byte) head.length, (byte) (head.length >> 8), (byte) tail.length, (byte) (tail.length >> 8), (byte) plteLen, (byte) (plteLen >> 8)};
    // File layout: 6-byte header, head, tail, two zero bytes, then the PLTE chunks back to back (3
    // for pack2, 2 for each of the others).
    write("pack" + (p + 2) + ".bin", cat(cat(hdr, head), cat(cat(tail, new byte[2]), plte.toByteArray())));
  }

  /**
   * PNG chunk: big-endian data length, type and data, then CRC32 over type and data; empty data,
   * as for IEND, gives 12 bytes.
   */
  static byte[] chunk(String type, byte[] data) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(o);
    d.writeInt(data.length);
    byte[] td = cat(type.getBytes("US-ASCII"), data);
    d.write(td);
    CRC32 crc = new CRC32();
    crc.update(td);
    d.writeInt((int) crc.getValue());
    return o.toByteArray();
  }

  static byte[] cat(byte[] x, byte[] y) {
    byte[] r = java.util.Arrays.copyOf(x, x.length + y.length);
    System.arraycopy(y, 0, r, x.length, y.length);
    return r;
  }

  static void write(String name, byte[] data) throws IOException {
    // Overwrites any existing file of that name.
    try (FileOutputStream f = new FileOutputStream(OUT + name)) { f.write(data); }
  }

  static void png(BufferedImage img, String name) throws IOException {
    ImageIO.write(img, "png", new File(OUT + name + ".png"));
  }

  // ---- sprite images ----
  static Graphics2D g;

  /**
   * Paints a one-pixel dark(c) frame around a fill of c, drawing on whichever image the latest
   * cells call set up. With w or h of 2 the inner fill is empty.
   */
  static void box(int x, int y, int w, int h, int c) {
    g.setColor(new Color(dark(c)));
    g.fillRect(x, y, w, h);
    g.setColor(new Color(c));
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
  }

  /** Six cells: 0 stand, 1 kneel/hurt, 2 and 3 walk, 4 fire, 5 down. */
  static void soldier(String name, int body, int head) throws IOException {
    // Six 16x24 cells; u scales every offset, so each unit is one pixel here.
    BufferedImage img = cells(6, 16, 24);
    int s = 16, h = 24, u = 1;
    for (int f = 0; f < 6; f++) {
      int x = f * s;
      // The down cell lies flat: body across the bottom six rows, head at the right end.
      if (f == 5) { box(x + u, h - 6 * u, s - 2 * u, 6 * u, body); box(x + s - 5 * u, h - 7 * u, 5 * u, 5 * u, head); continue; }
      // The kneel cell drops the head by 6 pixels and shortens the body by the same amount.
      int top = f == 1 ? 6 * u : 0;
      box(x + 5 * u, top, 6 * u, 6 * u, head);
      // Body height is 12 standing and 6 kneeling, so it always ends at row 18, where the legs
      // start.
      box(x + 3 * u, top + 6 * u, 10 * u, h - top - 12 * u, body);
      // Walk cells move the two legs one pixel in opposite directions.
      int l = f == 2 ? -u : f == 3 ? u : 0;
      box(x + 4 * u + l, h - 6 * u, 3 * u, 6 * u, dark(body));
      box(x + 9 * u - l, h - 6 * u, 3 * u, 6 * u, dark(body));
      // The gun ends at x+16, the cell's right edge.
      if (f == 4) box(x + 10 * u, top + 8 * u, 6 * u, 3 * u, 0x303030);
    }
    png(img, name);
  }

  /**
   * An ARGB image, so anything left unpainted is transparent; g now draws on this image.
   */
  static BufferedImage cells(int n, int w, int h) {
    BufferedImage img = new BufferedImage(n * w, h, BufferedImage.TYPE_INT_ARGB);
    g = img.createGraphics();
    return img;
  }

  static void writeSprites() throws IOException {
    soldier("i152", 0x3a8a3a, 0x4070d0); // hero: green body, blue head
    soldier("i153", 0x30c0c0, 0x208080); // partner
    soldier("i154", 0xd03030, 0x802020); // rifleman
    soldier("i155", 0xf08a20, 0x905010); // grenadier
    // Same six-cell scheme at 32x32. The body height 16-top ends at row 26, where the feet start.
    BufferedImage img = cells(6, 32, 32); // boss, 32x32 cells
    for (int f = 0; f < 6; f++) {
      int x = f * 32;
      if (f == 5) { box(x + 2, 20, 28, 12, 0x801818); continue; }
      int top = f == 1 ? 8 : 0;
      box(x + 10, top, 12, 10, 0x401010);
      box(x + 4, top + 10, 24, 16 - top, 0x801818);
      int l = f == 2 ? -2 : f == 3 ? 2 : 0;
      box(x + 7 + l, 26, 6, 6, 0x501010);
      box(x + 19 - l, 26, 6, 6, 0x501010);
      if (f == 4) box(x + 22, top + 14, 10, 4, 0x303030);
    }
    png(img, "i156");
    img = cells(4, 16, 16); // coin, turning
    // Widths 12, 8, 4, 8 centred on x=8 of each cell narrow and widen the coin as it turns.
    for (int f = 0; f < 4; f++) { int w = new int[] {12, 8, 4, 8}[f]; box(f * 16 + 8 - w / 2, 2, w, 12, 0xf0d020); }
    png(img, "i157");
    // One item per 16-pixel cell, at x offsets 0, 16, 32, 48 and 64.
    img = cells(5, 16, 16); // magazine, medkit, grenades, machine gun, rocket launcher
    box(5, 2, 6, 12, 0x806040);
    box(18, 3, 12, 10, 0xf0f0f0); box(23, 4, 2, 8, 0xd02020); box(20, 7, 8, 2, 0xd02020);
    box(34, 6, 5, 7, 0x4a6a2a); box(40, 6, 5, 7, 0x4a6a2a);
    box(49, 6, 14, 4, 0x404040); box(52, 9, 3, 5, 0x404040);
    box(64, 5, 16, 5, 0x5a6a3a); box(66, 9, 3, 5, 0x5a6a3a);
    png(img, "i158");
    img = cells(2, 16, 32); // goal flag
    for (int f = 0; f < 2; f++) { box(f * 16 + 2, 0, 2, 32, 0xe0e0e0); box(f * 16 + 4, 1 + f, 11, 8, 0xf0f020); }
    png(img, "i159");
    img = cells(2, 16, 24); // barrel, burst
    box(2, 4, 12, 20, 0xb05020); box(16 + 1, 16, 14, 8, 0x603010);
    png(img, "i160");
    img = cells(3, 16, 16); // bullet, grenade, rocket, each in the middle of its cell
    box(6, 6, 4, 4, 0xffff80); box(21, 5, 6, 6, 0x3a5a2a); box(36, 6, 8, 4, 0xc0c0c0);
    png(img, "i161");
    img = cells(4, 32, 32); // explosion
    for (int f = 0; f < 4; f++) { int r = 8 + f * 6; box(f * 32 + 16 - r / 2, 16 - r / 2, r, r, f < 2 ? 0xffd040 : 0xe06020); }
    png(img, "i162");
    for (int k = 0; k < 2; k++) { // attachments: a gun in the hands, six cells like the hero
      img = cells(6, 16, 24);
      // Placed to match the soldier's hands: y 9 standing, 15 kneeling; the down cell stays empty.
      for (int f = 0; f < 6; f++) if (f != 5) box(f * 16 + 7, (f == 1 ? 6 : 0) + 9, 9, k == 0 ? 3 : 4, k == 0 ? 0x202020 : 0x4a5a2a);
      png(img, "i" + (163 + k));
    }
    img = cells(1, 16, 16); box(0, 2, 16, 12, 0x5a6b2f); box(2, 0, 5, 4, 0x333333); png(img, "i165"); // jeep
    // i166 to i170 are each a single plain grey 16x16 box.
    for (int i = 166; i <= 170; i++) { img = cells(1, 16, 16); box(0, 0, 16, 16, 0x808080); png(img, "i" + i); }
    // map pictures: one per level, the world points joined by a path (screen y 94 = picture y 0)
    for (int m = 0; m < 3; m++) {
      img = cells(1, 240, 80);
      box(0, 0, 240, 80, new int[] {0x2a5a2a, 0x6a5a2a, 0x3a3a5a}[m]);
      g.setColor(new Color(0xd0c090));
      // Eight 22-pixel segments from x=30 to x=206, with y cycling through 26, 38, 50 via w%3*12.
      // Example: w=2 runs from (74,50) to (96,26).
      for (int w = 0; w < 8; w++) g.drawLine(30 + 22 * w, 26 + w % 3 * 12, 52 + 22 * w, 26 + (w + 1) % 3 * 12);
      png(img, "bmap" + m);
    }
    img = cells(1, 120, 60);
    box(0, 0, 120, 60, 0x30508a);
    box(20, 10, 4, 44, 0xe0e0e0); box(24, 12, 40, 24, 0xf0d020); box(70, 40, 40, 12, 0x3a8a3a);
    png(img, "ending");
  }

  // ---- maps ----
  static final int[] ENTRY_OF_WORLD = {0, 1, 2, 2, 3, 4, 5, 6, 7, 5};
  /**
   * Per-map tables indexed by map number 0..7: KEY_A is the first short of each map record, MIRROR
   * flips columns, GROUND is the floor tile and POOL is the tile of the central block.
   */
  static final int[] KEY_A = {173, 173, 174, 172, 172, 175, 172, 172};
  static final int[] MIRROR = {0, 1, 0, 1, 0, 0, 1, 1};
  static final int[] GROUND = {1, 1, 0, 0, 0, 0, 1, 2};
  static final int[] POOL = {5, 5, 7, 4, 5, 6, 5, 4};
  static int[][][] maps = new int[8][][]; // [entry][row][col] = flags << 8 | tile

  /**
   * Mirroring maps column c to W-1-c (2 becomes 21). Both put and rec go through it, so layouts
   * and placements flip together.
   */
  static int col(int e, int c) { return MIRROR[e] == 1 ? W - 1 - c : c; }

  /**
   * Fills an inclusive rectangle. The high byte is flags|tile and the low byte is tile. Example: a
   * crate is (0x20|6)<<8|6 = 0x2606. Rocks get 0x80 on a checkerboard of unmirrored r+c.
   */
  static void put(int[][] m, int e, int c0, int r0, int c1, int r1, int t) {
    for (int r = r0; r <= r1; r++) for (int c = c0; c <= c1; c++) {
      int f = t == 6 ? 0x20 : t == 4 && (r + c) % 2 == 1 ? 0x80 : 0; // crates from the second sheet
      m[r][col(e, c)] = (f | t) << 8 | t;
    }
  }

  /**
   * Layers are drawn in order, and each later put overwrites the cells it covers.
   */
  static void writeMaps() throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(data);
    int[] ends = new int[8];
    for (int e = 0; e < 8; e++) {
      int[][] m = new int[H][W];
      maps[e] = m;
      // Wall everywhere first, then floor inside, leaving a one-tile wall border.
      put(m, e, 0, 0, W - 1, H - 1, 3);
      put(m, e, 1, 1, W - 2, H - 2, GROUND[e]);
      put(m, e, 12, 23, 12, 28, 2); // road from the start
      // Rows 8, 15 and 22; the gap is columns 2..4 except row 15, which uses columns 19..21.
      for (int r = 8; r <= 22; r += 7) { // walls across, a gap of three on alternate sides
        put(m, e, 1, r, W - 2, r, 3);
        int gap = r == 15 ? 19 : 2;
        put(m, e, gap, r, gap + 2, r, 2);
      }
      put(m, e, 17, 24, 18, 25, 6);           // crates by the start
      put(m, e, 9, 17, 14, 19, POOL[e]);      // a pool or block in the middle
      put(m, e, 6, 11, 17, 11, 7);            // a fence line
      put(m, e, 14, 12, 15, 13, 4);           // rocks
      put(m, e, 6, 3, 7, 4, 4);
      if (e == 5) { put(m, e, 16, 1, 16, 7, 3); put(m, e, 16, 7, W - 2, 7, 3); } // a closed room (credits boss)
      // Record: four big-endian shorts, then W*H cell shorts row by row, 8+1440 = 1448 bytes per
      // map.
      d.writeShort(KEY_A[e]); d.writeShort(176); d.writeShort(W); d.writeShort(H);
      for (int[] row : m) for (int v : row) d.writeShort(v);
      // Cumulative end offsets within the body: 1448, 2896, and so on.
      ends[e] = data.size();
    }
    write("pf.bin", index(ends, data.toByteArray()));
  }

  /**
   * Prefixes a short count and each end offset as a short. Offsets count from the body start, and
   * writeShort keeps only the low 16 bits.
   */
  static byte[] index(int[] ends, byte[] body) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(o);
    d.writeShort(ends.length);
    for (int v : ends) d.writeShort(v);
    d.write(body);
    return o.toByteArray();
  }

  // ---- scenes ----
  static final String[] TEXTS = {
    "Move with 2 4 6 8 or the arrows.", "Fire with 5. Reload is automatic.", "Walk over coins and items to take them.",
    "00000Stay close. I will cover you!", "The enemy chief is near. Beat him, then press 5 to finish him!",
    "Walls stop you and the enemy. Shots fly over water.", "00020000Grenades! Press 0 to throw one.",
    "Get in the jeep. Press 0 to get out."};
  /**
   * Unmirrored (column, row) spots; a world uses the first ENEMIES[w] of them, at most all 8.
   */
  static final int[][] ENEMY_AT = {{6, 19}, {18, 18}, {3, 12}, {20, 10}, {9, 5}, {15, 5}, {16, 20}, {12, 13}};
  static final int[][] COIN_AT = {{20, 27}, {2, 18}, {21, 20}, {12, 9}, {2, 13}, {14, 2}};
  static final int[] ENEMIES = {4, 5, 5, 6, 6, 7, 7, 8, 6};

  /**
   * Shared with rec: writeScenes sets entry and clears scene and count for each world before any
   * records are added.
   */
  static ByteArrayOutputStream scene;
  static int count, entry;

  /**
   * Positions are pixels: tile centre horizontally and 12 down in the row, so (12,26) on an
   * unmirrored map gives x=200, y=428. The tile test reads bits 8..12, which hold the tile because
   * the flags lie above them, so walls, rocks, water, crates and fences (3..7) all reject a
   * record.
   */
  static void rec(int type, int obj, int flags, int sprite, int c, int r, int ext, int... params) throws IOException {
    int x = col(entry, c) * 16 + 8, y = r * 16 + 12;
    if ((maps[entry][r][col(entry, c)] >> 8 & 31) >= 3) throw new IllegalStateException("record on a blocked tile " + c + "," + r);
    DataOutputStream d = new DataOutputStream(scene);
    // The length byte counts the bytes after it: 4 single bytes, two shorts and 4 more make 12,
    // plus one byte per param.
    d.write(new byte[] {(byte) (12 + params.length), (byte) type, (byte) obj, (byte) flags, (byte) sprite});
    d.writeShort(x); d.writeShort(y);
    d.write(new byte[] {(byte) ext, 2, (byte) -ext, -16});
    // write(int) keeps only the low 8 bits of each param.
    for (int p : params) d.write(p);
    count++;
  }

  static void item(int c, int r, int sprite, int what, int value) throws IOException {
    // Every item record has four params, 17 bytes in all.
    rec(14, 0, 0x08, sprite, c, r, 8, what, value, 0, 0);
  }

  /**
   * Ten worlds drawn over eight maps via ENTRY_OF_WORLD. Each scene is a big-endian record count
   * followed by its records, and ends marks where it stops.
   */
  static void writeScenes() throws IOException {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    int[] ends = new int[10];
    for (int w = 0; w < 10; w++) {
      entry = ENTRY_OF_WORLD[w];
      scene = new ByteArrayOutputStream();
      count = 0;
      if (w == 9) {
        rec(1, 0, 0x0C, 1, 4, 4, 8, 3, 0, 3, 60, 4); // the camera at the map's corner: the page in the view's left half
        rec(4, 0, 0x0C, 4, 19, 4, 16, 120, 0, 40, 0, 9); // far away in the closed room
      } else {
        // The goal record at (12,3) sits where the reachability check below ends.
        if (w != 8) rec(0, 0, 0x08, 7, 12, 3, 8, 0, 0, 0, 0); // world 8 ends with the boss
        for (int[] p : COIN_AT) item(p[0], p[1], 5, 0, 50);
        item(16, 17, 6, 1, 1);
        item(19, 12, 6, 2, 20);
        item(5, 10, 6, 3, 2);
        if (w == 0) { item(8, 26, 6, 4, 0); item(15, 26, 6, 5, 0); }
        // Placed on the start tile (12,26), where the reachability search also begins.
        rec(1, 0, 0x0C, 1, 12, 26, 8, 3, 0, 3, 60, 4);
        if (w == 3) rec(1, 0, 0x0C, 0, 14, 27, 8, 0, 1, 0, 0, 0);
        for (int i = 0; i < ENEMIES[w]; i++) {
          // From world 1 on, odd-numbered enemies use type 3; with 5 enemies that is i=1 and i=3.
          boolean gren = w > 0 && i % 2 == 1;
          rec(gren ? 3 : 2, 0, 0x08, gren ? 3 : 2, ENEMY_AT[i][0], ENEMY_AT[i][1], 8,
              gren ? 20 : 15, gren ? 15 : 10, gren ? 90 : 70, gren ? 2 : 3, 0);
        }
        if (w == 8) rec(4, 0, 0x08, 4, 12, 6, 16, 120, 100, 40, 2, 0);
        if (w == 0) { // messages, the first a step from the start (after the opening): a line in each colour, a box, a box closed by key 0
          int[][] at = {{12, 25, 2, 0}, {12, 24, 5, 1}, {7, 24, 12, 2}, {3, 23, 15, 5}, {5, 11, 17, 6}};
          // m[2] becomes the second param and m[3] the fourth of each record.
          for (int[] m : at) rec(14, 1, 0x0C, 6, m[0], m[1], 8, 6, m[2], 0, m[3]);
        }
        if (w == 2) rec(14, 0, 0x0C, 6, 12, 12, 8, 8, 0, 0, 0); // a storm
        if (w == 3) rec(14, 1, 0x0C, 6, 12, 25, 8, 6, 16, 0, 3);
        if (w == 5) { rec(14, 1, 0x0C, 6, 10, 25, 8, 6, 5, 0, 7); rec(14, 0, 0x08, 14, 10, 27, 8, 9, 0, 0, 0); }
        if (w == 8) rec(14, 1, 0x0C, 6, 3, 7, 8, 6, 15, 0, 4);
        rec(14, 0, 0x08, 8, 20, 24, 8, 7, 0, 0, 0);
        rec(14, 0, 0x08, 8, 7, 16, 8, 7, 0, 0, 0);
      }
      byte[] s = scene.toByteArray();
      all.write(count >> 8); all.write(count); all.write(s);
      ends[w] = all.size();
      // Every world but 9 must have a walkable path from (12,26) to (12,3), with both columns
      // mirrored like the map.
      if (w < 9 && !reachable(maps[entry], col(entry, 12), 26, col(entry, 12), 3)) throw new IllegalStateException("goal unreachable " + w);
    }
    // Texts follow the last scene, past every offset in ends: a count, then each text as a short
    // length and its ASCII bytes.
    DataOutputStream d = new DataOutputStream(all);
    d.writeShort(TEXTS.length);
    for (String t : TEXTS) { d.writeShort(t.length()); d.write(t.getBytes("US-ASCII")); }
    // Map 5 is not mirrored, so (19,4) is the room cell used by world 9 and must stay unreachable
    // from the start.
    if (reachable(maps[5], 12, 26, 19, 4)) throw new IllegalStateException("room open");
    write("scene.bin", index(ends, all.toByteArray()));
  }

  /**
   * Breadth-first search over four neighbours through tiles below 3. Points are (column, row)
   * while m is indexed [row][column]. The start is marked seen without being tested, and a start
   * equal to the target returns true at once.
   */
  static boolean reachable(int[][] m, int c0, int r0, int c1, int r1) {
    boolean[][] seen = new boolean[H][W];
    ArrayDeque<int[]> q = new ArrayDeque<>();
    q.add(new int[] {c0, r0});
    seen[r0][c0] = true;
    while (!q.isEmpty()) {
      int[] p = q.poll();
      if (p[0] == c1 && p[1] == r1) return true;
      for (int k = 0; k < 4; k++) {
        int c = p[0] + (k == 0 ? 1 : k == 1 ? -1 : 0), r = p[1] + (k == 2 ? 1 : k == 3 ? -1 : 0);
        if (c >= 0 && r >= 0 && c < W && r < H && !seen[r][c] && (m[r][c] >> 8 & 31) < 3) { seen[r][c] = true; q.add(new int[] {c, r}); }
      }
    }
    return false;
  }
}
