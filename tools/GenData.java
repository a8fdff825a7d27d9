import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes the game's front-end resources into src/main/resources: string.bin, font0.bin,
 * font1.bin, anim.bin, sound.bin and the placeholder images. Run from the repo root with
 * {@code java tools/GenData.java}. Art is flat colour boxes; text is drawn from glyphs rendered
 * here from an AWT font (DejaVu Sans, Debian's fonts-dejavu-core).
 */
public class GenData {

  static final String OUT = "src/main/resources";

  /**
   * The file of each image id 146..176 (slot = id - 146), listed in string.bin after the texts.
   * This generator draws 146 (menus), 147 (shadows), 148 (effects), 149 (sparks), 150 (HUD), 151
   * (markers), 171 (badges) and placeholders for 172..175 (level packs stand in for them);
   * tools/GenLevels.java draws the actors' 152..170 and the tile sheet 176.
   */
  static final String[] IMAGE_NAMES = {
    "/i146.png", "/i147.png", "/i148.png", "/i149.png", "/i150.png", "/i151.png", "/i152.png",
    "/i153.png", "/i154.png", "/i155.png", "/i156.png", "/i157.png", "/i158.png", "/i159.png",
    "/i160.png", "/i161.png", "/i162.png", "/i163.png", "/i164.png", "/i165.png", "/i166.png",
    "/i167.png", "/i168.png", "/i169.png", "/i170.png", "/i171.png", "/i172.png", "/i173.png",
    "/i174.png", "/i175.png", "/i176.png"
  };

  /** Lower-case accented letters with glyphs of their own (94..116 of font 0); 117 is '¡'. */
  static final String ACCENTS = "\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee"
      + "\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00df";

  /** Other letters 191..255, each drawn with the glyph of its base letter. */
  static final String BASES = "?AAAAAAACEEEEIIIIDNOOOOOxOUUUUYPsaaaaaaaceeeeiiiidnooooo/ouuuuypy";

  /**
   * strings[0..145]. `^` breaks a line, `#` splits the about text into pages, `|` takes the
   * version, `***` marks a new menu entry. Lines of in-game messages stay under 40 characters.
   */
  static final String[] TEXTS = {
    /* 0 */ "Move with the arrows or 2, 4, 6, 8.",
    /* 1 */ "Press 5 to fire at the enemy.",
    /* 2 */ "Your clip is empty. Reload!",
    /* 3 */ "Reloading...",
    /* 4 */ "Take cover behind the walls.",
    /* 5 */ "Grab the ammo box.",
    /* 6 */ "Medkit found. Health restored.",
    /* 7 */ "Grenades! Press 0 to throw one.",
    /* 8 */ "New weapon: machine gun.",
    /* 9 */ "Enemy patrol ahead.",
    /* 10 */ "Watch out, sniper!",
    /* 11 */ "The gate is locked.^Find the key.",
    /* 12 */ "Key found. The gate is open.",
    /* 13 */ "Your partner joins you.",
    /* 14 */ "Cover me, I'm going in!",
    /* 15 */ "Your partner is wounded!",
    /* 16 */ "Protect your partner.",
    /* 17 */ "Enemy reinforcements are coming.",
    /* 18 */ "Destroy the tank!",
    /* 19 */ "Plant the charge here.",
    /* 20 */ "The charge is set. Run!",
    /* 21 */ "Radio: move to the landing zone.",
    /* 22 */ "Hostages freed.",
    /* 23 */ "The enemy commander is here!",
    /* 24 */ "He is weak. Finish him!",
    /* 25 */ "Area secured.",
    /* 26 */ "Head for the exit.",
    /* 27 */ "A modern war action game.^All rights reserved.",
    /* 28 */ "Please wait...",
    /* 29 */ "One soldier. One war.",
    // the credits world scrolls this text 240 pixels (30 lines) a page: each part fills one
    /* 30 */ "ABOUT^^Version |^^A modern war^action game.^^Art, sound and text^are placeholders.^" + "^".repeat(21) + "#"
        + "^CREDITS^^Programming^The code team^^Art^The art team^^Sound^The sound team^" + "^".repeat(19) + "#"
        + "^Thank you^for playing!",
    /* 31 */ "CONTROLS^Move: arrows or 2 4 6 8^Fire: 5 or the centre key^Grenade: 0^Pause: left soft key^^"
        + "Shoot the enemy to score.^Hits in a row build^a chain bonus.^Your rank rises^with your score.",
    /* 32 */ "TIPS^Watch your health bar^and pick up medkits.^Keep an eye on your ammo^"
        + "and reload in cover.^Protect your partner^when he fights with you.^Finish each boss^with a final blow.",
    /* 33 */ "Mines ahead. Watch your step.",
    /* 34 */ "New game",
    /* 35 */ "Continue",
    /* 36 */ "***More games",
    /* 37 */ "Settings",
    /* 38 */ "High scores",
    /* 39 */ "Help",
    /* 40 */ "About",
    /* 41 */ "Exit",
    /* 42 */ "Sound",
    /* 43 */ "Hints",
    /* 44 */ "Mission",
    /* 45 */ "Zone",
    /* 46 */ "Enter your name",
    /* 47 */ "On",
    /* 48 */ "Off",
    /* 49 */ "No",
    /* 50 */ "Yes",
    /* 51 */ "Back",
    /* 52 */ "Pause",
    /* 53 */ "OK",
    /* 54 */ "Skip",
    /* 55 */ "Continue",
    /* 56 */ "Next",
    /* 57 */ "Menu",
    /* 58 */ "Change",
    /* 59 */ "Mission failed",
    /* 60 */ "Enable sound?",
    /* 61 */ "PVTCPLSGTLTNCPT",
    /* 62 */ "Bonus points!",
    /* 63 */ "Chain of hits! Keep firing.",
    /* 64 */ "Supplies dropped nearby.",
    /* 65 */ "Checkpoint reached.",
    /* 66 */ "Time is running out!",
    /* 67 */ "Tip: reload in cover.",
    /* 68 */ "Tip: medkits restore your health.",
    /* 69 */ "Tip: hits in a row^build a chain bonus.",
    /* 70 */ "Tip: a higher score^raises your rank.",
    /* 71 */ "Tip: keep your partner alive.",
    /* 72 */ "Tip: barrels explode when shot.",
    /* 73 */ "Switch your weapon mode at any time.",
    /* 74 */ "You were overrun.",
    /* 75 */ "The enemy held the line.",
    /* 76 */ "Your unit lost contact.",
    /* 77 */ "Fall back and regroup.",
    /* 78 */ "The mission is lost.",
    /* 79 */ "Stay close to your partner.",
    /* 80 */ "Resume",
    /* 81 */ "Settings",
    /* 82 */ "Help",
    /* 83 */ "Restart mission",
    /* 84 */ "Main menu",
    /* 85 */ "Exit game",
    /* 86 */ "Try again",
    /* 87 */ "Killed in action",
    /* 88 */ "Your partner fell.^Mission failed.",
    /* 89 */ "Behind enemy lines.^^OPERATION SANDSTORM^^Break into the village^and meet your partner.",
    /* 90 */ "The convoy is near.^^OPERATION IRON ROAD^^Stop the supply trucks^before they reach the base.",
    /* 91 */ "Night falls on the hills.^^OPERATION BLACK HILL^^Take out the mortar team.",
    /* 92 */ "Their general waits.^^OPERATION CROWN^^Storm his fortress^and bring him down.",
    /* 93 */ "A new front opens.^^OPERATION RIVERSIDE^^Cross the river^and hold the bridge.",
    /* 94 */ "The city is under siege.^^OPERATION STONE WALL^^Free the hostages^held in the old town.",
    /* 95 */ "Their tanks are coming.^^OPERATION STEEL RAIN^^Destroy the armour^before it breaks through.",
    /* 96 */ "Deep in the mountains.^^OPERATION HIGH PASS^^Find the hidden^missile base.",
    /* 97 */ "The final battle.^^OPERATION LAST STAND^^Defeat their leader^and end the war.",
    // 98 is both the intro of world 9 (the credits, which shows no intro) and the text of rank 0:
    // the empty part between the `^^` marks keeps the rank line alone.
    /* 98 */ "Rookie^^^^",
    /* 99 */ "Fair",
    /* 100 */ "Good",
    /* 101 */ "Great",
    /* 102 */ "Heroic!",
    /* 103 */ "Give up, soldier! You are surrounded!",
    /* 104 */ "Soldier",
    /* 105 */ "Score",
    /* 106 */ "Bonus",
    /* 107 */ "Rank",
    /* 108 */ "2-9: letters  *: delete",
    /* 109 */ "High scores",
    /* 110 */ "Use your last continue?",
    /* 111 */ "Radio: well done, soldier.",
    /* 112 */ "Fuel barrels explode when shot.",
    /* 113 */ "Get to the helicopter!",
    /* 114 */ "Enemy ammo dump spotted.",
    /* 115 */ "Clear the bunker.",
    /* 116 */ "The door opens.",
    /* 117 */ "The bridge is down.^Find a way around.",
    /* 118 */ "Incoming artillery!",
    /* 119 */ "The jeep is ready. Get in!",
    /* 120 */ "Press 5 to go on",
    /* 121 */ "Exit the game?",
    /* 122 */ "Return to the main menu?",
    /* 123 */ "Restart this mission?",
    /* 124 */ "Hawk  ",
    /* 125 */ "Viper ",
    /* 126 */ "Ghost ",
    /* 127 */ "Raven ",
    /* 128 */ "Bravo ",
    /* 129 */ "Falcon",
    /* 130 */ "Rookie",
    /* 131 */ "The war is over.^You brought your unit home.",
    /* 132 */ "Press 5 to get it!",
    /* 133 */ "Thanks for the help, soldier!",
    /* 134 */ "A new puzzle game",
    /* 135 */ "A new racing game",
    /* 136 */ "A new sports game",
    /* 137 */ "More games",
    /* 138 */ "What's hot",
    /* 139 */ "Best sellers",
    /* 140 */ "Action games",
    /* 141 */ "Carrier picks",
    /* 142 */ "Mission objective updated.",
    /* 143 */ "Return to base.",
    /* 144 */ "Thanks for playing!^^Your score is kept^in the high scores.",
    /* 145 */ "Press 5 to finish!"
  };

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    new File(OUT).mkdirs();
    writeStrings();
    List<Glyph> font0 = font0();
    List<Glyph> font1 = font1();
    writeFont("/font0.bin", font0, new int[] {0xFFFF, 0xFFF3, 0xFAFA, 0xFF44, 0xFCEF, 0xFF93});
    writeFont("/font1.bin", font1, new int[] {0xFFD4});
    writeAnims(font0, font1);
    writeSplash();
    writeMoreGames();
    writeSounds();
    System.out.println("accentGlyphs = " + accentGlyphs());
  }

  // ---- string.bin

  static void writeStrings() throws IOException {
    if (TEXTS.length != 146) {
      throw new IllegalStateException("146 texts expected, not " + TEXTS.length);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(TEXTS.length + IMAGE_NAMES.length);
    for (String s : TEXTS) {
      out.writeUTF(s);
    }
    for (String s : IMAGE_NAMES) {
      out.writeUTF(s);
    }
    save("/string.bin", bytes.toByteArray());
  }

  // ---- fonts (SpriteSheet format)

  /** A one-bit glyph of w x h pixels drawn dy below the line top; the pen then moves w + 1. */
  static final class Glyph {
    int w;
    int h;
    int dy;
    boolean[] px;
  }

  /** Renders text with its baseline at row `baseline` of a line `maxH` rows high, cropped. */
  static Glyph glyph(Font font, String text, int baseline, int maxH) {
    BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setFont(font);
    g.setColor(Color.WHITE);
    g.drawString(text, 2, baseline + 8);
    int x0 = 64, x1 = -1, y0 = maxH, y1 = -1;
    for (int y = 0; y < maxH; y++) {
      for (int x = 0; x < 64; x++) {
        if ((img.getRGB(x, y + 8) & 0xFF) > 127) {
          x0 = Math.min(x0, x);
          x1 = Math.max(x1, x);
          y0 = Math.min(y0, y);
          y1 = Math.max(y1, y);
        }
      }
    }
    Glyph gl = new Glyph();
    if (x1 < 0) {
      gl.w = 2;
      gl.px = new boolean[0];
      return gl;
    }
    gl.w = x1 - x0 + 1;
    gl.h = y1 - y0 + 1;
    gl.dy = y0;
    gl.px = new boolean[gl.w * gl.h];
    for (int y = 0; y < gl.h; y++) {
      for (int x = 0; x < gl.w; x++) {
        gl.px[y * gl.w + x] = (img.getRGB(x0 + x, y0 + y + 8) & 0xFF) > 127;
      }
    }
    return gl;
  }

  /** Glyphs '!'..'~' (0..93), the accented letters (94..116) and '¡' (117); at most 7 rows. */
  static List<Glyph> font0() {
    Font font = new Font("DejaVu Sans", Font.PLAIN, 7);
    List<Glyph> list = new ArrayList<>();
    for (char c = '!'; c <= '~'; c++) {
      list.add(glyph(font, String.valueOf(c), 6, 7));
    }
    for (char c : ACCENTS.toCharArray()) {
      list.add(glyph(font, String.valueOf(c), 6, 7));
    }
    list.add(glyph(font, "\u00a1", 6, 7));
    return list;
  }

  /** Glyphs '+'..'>' (0..19): digits and signs at most 6 rows; ':'..'>' are the rank letters. */
  static List<Glyph> font1() {
    Font small = new Font("DejaVu Sans", Font.BOLD, 8);
    Font big = new Font("DejaVu Sans", Font.BOLD, 20);
    List<Glyph> list = new ArrayList<>();
    for (char c = '+'; c <= '9'; c++) {
      list.add(glyph(small, String.valueOf(c), 6, 6));
    }
    for (char c : "EDCBA".toCharArray()) {
      list.add(glyph(big, String.valueOf(c), 15, 16));
    }
    return list;
  }

  /**
   * int (skipped), byte shift, int data length, byte palette count, byte colour count, the
   * palettes (ARGB4444, colour 0 clear), the run-length data, u16 frame count, 4 bytes a frame
   * (w, h, x, y) and an int data offset a frame. A data byte is (run - 1) << shift | colour.
   */
  static void writeFont(String name, List<Glyph> glyphs, int[] inks) throws IOException {
    int shift = 1;
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    int[] offsets = new int[glyphs.size()];
    for (int i = 0; i < glyphs.size(); i++) {
      offsets[i] = data.size();
      boolean[] px = glyphs.get(i).px;
      for (int p = 0; p < px.length;) {
        int run = 1;
        while (p + run < px.length && px[p + run] == px[p] && run < 255 >> shift) {
          run++;
        }
        data.write((run - 1) << shift | (px[p] ? 1 : 0));
        p += run;
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0);
    out.writeByte(shift);
    out.writeInt(data.size());
    out.writeByte(inks.length);
    out.writeByte(2);
    for (int ink : inks) {
      out.writeShort(0);
      out.writeShort(ink);
    }
    data.writeTo(out);
    out.writeShort(glyphs.size());
    for (Glyph g : glyphs) {
      out.write(new byte[] {(byte) (g.px.length == 0 ? 0 : g.w), (byte) g.h, 0, (byte) g.dy});
    }
    for (int offset : offsets) {
      out.writeInt(offset);
    }
    save(name, bytes.toByteArray());
  }

  /** The accentGlyphs table of GameCanvas: glyph index - 30 of each character 191..255. */
  static String accentGlyphs() {
    StringBuilder s = new StringBuilder("{");
    for (int c = 191; c <= 255; c++) {
      int accent = ACCENTS.indexOf((char) c);
      int glyph = accent >= 0 ? 94 + accent : BASES.charAt(c - 191) - 33;
      s.append(c > 191 ? ", " : "").append(glyph - 30);
    }
    return s.append("}").toString();
  }

  // ---- anim.bin

  /** One anim.bin record: modules cut from an image, frames that place them, sequences. */
  static final class Anim {
    final int image;
    final List<int[]> modules = new ArrayList<>();
    final List<int[]> frames = new ArrayList<>();
    final List<int[]> sequences = new ArrayList<>();

    Anim(int image) {
      this.image = image;
    }

    int module(int x, int y, int w, int h) {
      modules.add(new int[] {x, y, w, h});
      return modules.size() - 1;
    }

    /** Parts as (module, transform, dx, dy) groups. */
    int frame(int... parts) {
      frames.add(parts);
      return frames.size() - 1;
    }

    /** (frame, ticks) pairs. */
    void sequence(int... pairs) {
      sequences.add(pairs);
    }

    /**
     * short image id, short module count, 4 bytes a module, short frame count << 1 | 1 (no masks),
     * per frame a part count and 4 bytes a part, u8 sequence count, per sequence a pair count and
     * 2 bytes a pair.
     */
    void write(DataOutputStream out) throws IOException {
      out.writeShort(image);
      out.writeShort(modules.size());
      for (int[] m : modules) {
        for (int v : m) {
          out.writeByte(v);
        }
      }
      out.writeShort(frames.size() << 1 | 1);
      for (int[] f : frames) {
        out.writeByte(f.length / 4);
        for (int v : f) {
          out.writeByte(v);
        }
      }
      out.writeByte(sequences.size());
      for (int[] s : sequences) {
        out.writeByte(s.length / 2);
        for (int v : s) {
          out.writeByte(v);
        }
      }
    }
  }

  /** An image drawn module by module, left to right in rows; saved cropped to what it holds. */
  static final class Sheet {
    final BufferedImage img;
    final Graphics2D g;
    final int width;
    int x;
    int y;
    int rowH;
    int usedW = 1;
    int usedH = 1;

    Sheet(int width) {
      this.width = width;
      img = new BufferedImage(width, 256, BufferedImage.TYPE_INT_ARGB);
      g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** Places a w x h module, paints it with its origin at (0, 0) and adds it to the anim. */
    int add(Anim a, int w, int h, Consumer<Graphics2D> paint) {
      if (x + w > width) {
        x = 0;
        y += rowH + 1;
        rowH = 0;
      }
      Graphics2D c = (Graphics2D) g.create(x, y, w, h);
      paint.accept(c);
      c.dispose();
      int m = a.module(x, y, w, h);
      usedW = Math.max(usedW, x + w);
      usedH = Math.max(usedH, y + h);
      x += w + 1;
      rowH = Math.max(rowH, h);
      return m;
    }

    /** A flat box with a one-pixel border. */
    int box(Anim a, int w, int h, int fill, int edge) {
      return add(a, w, h, c -> {
        c.setColor(new Color(fill));
        c.fillRect(0, 0, w, h);
        c.setColor(new Color(edge));
        c.drawRect(0, 0, w - 1, h - 1);
      });
    }

    /** A box with a centred word on it. */
    int label(Anim a, int w, int h, int fill, int edge, String text, int ink, int size) {
      return add(a, w, h, c -> {
        c.setColor(new Color(fill));
        c.fillRect(0, 0, w, h);
        c.setColor(new Color(edge));
        c.drawRect(0, 0, w - 1, h - 1);
        word(c, text, w, h, ink, size);
      });
    }

    BufferedImage image() {
      return img.getSubimage(0, 0, usedW, usedH);
    }
  }

  /** Draws a word centred in a w x h box. */
  static void word(Graphics2D c, String text, int w, int h, int ink, int size) {
    c.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    c.setFont(new Font("DejaVu Sans", Font.BOLD, size));
    c.setColor(new Color(ink));
    int tw = c.getFontMetrics().stringWidth(text);
    c.drawString(text, (w - tw) / 2, (h + c.getFontMetrics().getAscent() - c.getFontMetrics().getDescent()) / 2);
  }

  /** A filled circle in a w x h module. */
  static Consumer<Graphics2D> disc(int w, int h, int argb) {
    return c -> {
      c.setColor(new Color(argb, true));
      c.fillOval(0, 0, w, h);
    };
  }

  /** A polygon in a module, from (x, y) pairs. */
  static Consumer<Graphics2D> shape(int argb, int... xy) {
    return c -> {
      Polygon p = new Polygon();
      for (int i = 0; i < xy.length; i += 2) {
        p.addPoint(xy[i], xy[i + 1]);
      }
      c.setColor(new Color(argb, true));
      c.fillPolygon(p);
    };
  }

  static void writeAnims(List<Glyph> font0, List<Glyph> font1) throws IOException {
    Anim[] anims = new Anim[34];
    Sheet[] sheets = new Sheet[IMAGE_NAMES.length];
    actorAnims(anims);
    anims[10] = shadowsAnim(sheets[147 - 146] = new Sheet(64));
    anims[11] = sparksAnim(sheets[149 - 146] = new Sheet(64));
    anims[13] = badgesAnim(sheets[171 - 146] = new Sheet(128));
    anims[24] = markersAnim(sheets[151 - 146] = new Sheet(64));
    anims[29] = hudAnim(sheets[150 - 146] = new Sheet(128));
    anims[30] = effectsAnim(sheets[148 - 146] = new Sheet(208));
    anims[31] = glyphAnim(font0);
    anims[32] = glyphAnim(font1);
    anims[33] = uiAnim(sheets[146 - 146] = new Sheet(240));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(anims.length);
    for (Anim a : anims) {
      a.write(out);
    }
    save("/anim.bin", bytes.toByteArray());
    for (int i = 0; i < sheets.length; i++) {
      if (sheets[i] != null) {
        savePng(IMAGE_NAMES[i], sheets[i].image());
      }
    }
  }

  /** [31], [32]: one module a glyph, [2] its advance width; no frames. */
  static Anim glyphAnim(List<Glyph> glyphs) {
    Anim a = new Anim(146);
    for (Glyph g : glyphs) {
      a.module(0, 0, g.w, g.h);
    }
    return a;
  }

  /**
   * [33] on image 146: 0 title bar (at 120, 35; also the menu bar and the loading bar), 1 the
   * soft-key line (at 120, 272, just under the labels), 2 menu side marker, 3 list cursor, 4 menu
   * icon (at 4, 312), 5 blinking map marker, 6..10 the growing marker (10 also the map points).
   */
  static Anim uiAnim(Sheet s) {
    Anim a = new Anim(146);
    int bar = s.add(a, 240, 12, c -> {
      c.setColor(new Color(0x26351F));
      c.fillRect(0, 0, 240, 12);
      c.setColor(new Color(0x8FA870));
      c.drawLine(0, 0, 239, 0);
      c.drawLine(0, 11, 239, 11);
    });
    int line = s.box(a, 240, 1, 0x8FA870, 0x8FA870);
    int side = s.add(a, 5, 9, shape(0xFFFFD040, 2, 0, 5, 4, 2, 9, 0, 4));
    int cursor = s.add(a, 7, 7, shape(0xFFFFD040, 0, 0, 7, 3, 0, 7));
    int icon = s.add(a, 8, 8, c -> {
      c.setColor(new Color(0x8FA870));
      for (int y = 1; y < 8; y += 3) {
        c.fillRect(0, y, 8, 2);
      }
    });
    int marker = s.add(a, 7, 7, disc(7, 7, 0xFFE03020));
    a.frame(bar, 0, -120, 0);
    a.frame(line, 0, -120, -2);
    a.frame(side, 0, -2, 0);
    a.frame(cursor, 0, 0, 0);
    a.frame(icon, 0, 0, 0);
    a.frame(marker, 0, -3, -3);
    for (int d = 3; d <= 11; d += 2) {
      int r = d;
      int m = s.add(a, r, r, c -> {
        c.setColor(new Color(0xE03020));
        c.setStroke(new BasicStroke(1.5f));
        c.drawOval(0, 0, r - 1, r - 1);
        c.fillOval(r / 2 - 1, r / 2 - 1, 3, 3);
      });
      a.frame(m, 0, -(r / 2), -(r / 2));
    }
    return a;
  }

  /**
   * [29] on image 150: 0..2 the panels of HUD modes 0..2 (at 120, 282), 3 the health icon (at 14,
   * 272; the bar is drawn from x 47), 4 the same flashing, 5 the pause icon (at 4, 312), 6 a pip
   * of the partner's stock.
   */
  static Anim hudAnim(Sheet s) {
    Anim a = new Anim(150);
    int[] modeInk = {0x57D400, 0xFFD040, 0x40B0FF};
    for (int mode = 0; mode < 3; mode++) {
      int ink = modeInk[mode];
      int m = s.add(a, 120, 14, c -> {
        c.setColor(new Color(0x1B2E20));
        c.fillRect(0, 0, 120, 14);
        c.setColor(new Color(ink));
        c.drawRect(0, 0, 119, 13);
        c.fillRect(4, 3, 20, 8);
      });
      a.frame(m, 0, 0, 0);
    }
    for (int ink : new int[] {0x57D400, 0xFF3211}) {
      int m = s.add(a, 11, 11, c -> {
        c.setColor(new Color(ink));
        c.fillRect(4, 0, 3, 11);
        c.fillRect(0, 4, 11, 3);
      });
      a.frame(m, 0, 20, 9);
    }
    int pause = s.add(a, 8, 8, c -> {
      c.setColor(new Color(0x8FA870));
      c.fillRect(1, 0, 2, 8);
      c.fillRect(5, 0, 2, 8);
    });
    a.frame(pause, 0, 0, 0);
    int pip = s.box(a, 4, 8, 0xFFD040, 0x806010);
    a.frame(pip, 0, 0, 2);
    return a;
  }

  /**
   * [30] on image 148, played by the effects actor: sequences 0..10 the chain counter (at 212,
   * 40), 11 spare, 12 the level-complete banner (at 120, 120), 13 the rank-up sparkle, 14 the
   * ending banner (at 120, 30). Each is played once.
   */
  static Anim effectsAnim(Sheet s) {
    Anim a = new Anim(148);
    String[] chain = {"x2", "x4", "x6", "x8", "x10", "x12", "x14", "x16", "NICE", "GREAT", "MAX"};
    for (String text : chain) {
      int m = s.label(a, 40, 12, 0x402010, 0xFF9030, text, 0xFFD040, 9);
      a.frame(m, 0, -20, 0);
    }
    int done = s.label(a, 200, 24, 0x26351F, 0x8FA870, "MISSION COMPLETE", 0xFFFFFF, 14);
    int done2 = a.frame(done, 0, -100, -12);
    int[] star = new int[3];
    for (int i = 0; i < 3; i++) {
      int r = 8 + 4 * i;
      star[i] = a.frame(s.add(a, r, r, shape(0xFFFFF080, r / 2, 0, r * 5 / 8, r * 3 / 8, r, r / 2,
          r * 5 / 8, r * 5 / 8, r / 2, r, r * 3 / 8, r * 5 / 8, 0, r / 2, r * 3 / 8, r * 3 / 8)), 0, -r / 2, -r / 2);
    }
    int end = s.label(a, 200, 24, 0x26351F, 0xFFD040, "THE END", 0xFFD040, 14);
    int end2 = a.frame(end, 0, -100, 6);
    for (int i = 0; i < chain.length; i++) {
      a.sequence(i, 30);
    }
    a.sequence(0, 1);
    a.sequence(done2, 40);
    a.sequence(star[0], 2, star[1], 2, star[2], 3, star[1], 2, star[0], 2);
    a.sequence(end2, 40);
    return a;
  }

  /** [13] on image 171: frames 0..7 small badges, 8..12 the badges of ranks 0..4 (at x, 189). */
  static Anim badgesAnim(Sheet s) {
    Anim a = new Anim(171);
    int[] inks = {0xC08040, 0xC0C0C0, 0xFFD040, 0x57D400, 0x40B0FF, 0xFF3211, 0xFFFFFF, 0xB060FF};
    for (int ink : inks) {
      a.frame(s.add(a, 12, 12, disc(12, 12, 0xFF000000 | ink)), 0, -6, -6);
    }
    for (int rank = 0; rank < 5; rank++) {
      int r = rank;
      int m = s.add(a, 24, 24, c -> {
        c.setColor(new Color(0x26351F));
        c.fillRect(0, 0, 24, 24);
        c.setColor(new Color(0xFFD040));
        c.drawRect(0, 0, 23, 23);
        c.setStroke(new BasicStroke(2f));
        int n = r < 3 ? r + 1 : r - 2;
        for (int i = 0; i < n; i++) {
          int y = 5 + i * 5;
          if (r < 3) {
            c.drawPolyline(new int[] {5, 12, 19}, new int[] {y, y + 4, y}, 3);
          } else {
            c.fillRect(5, y + 1, 14, 3);
          }
        }
      });
      a.frame(m, 0, -12, -12);
    }
    for (int f = 0; f < a.frames.size(); f++) {
      a.sequence(f, 6);
    }
    return a;
  }

  /** [10] on image 147: 0 a small shadow, 1 a mid one, 2..4 the hero's (drawn in turn). */
  static Anim shadowsAnim(Sheet s) {
    Anim a = new Anim(147);
    for (int w : new int[] {10, 14, 16, 15, 17}) {
      a.frame(s.add(a, w, 6, disc(w, 6, 0x90000000)), 0, -w / 2, -3);
    }
    for (int f = 0; f < a.frames.size(); f++) {
      a.sequence(f, 6);
    }
    return a;
  }

  /** [11] on image 149: 8 sparks of growing size (4..6 flash on the screen). */
  static Anim sparksAnim(Sheet s) {
    Anim a = new Anim(149);
    for (int i = 0; i < 8; i++) {
      int r = 3 + i;
      a.frame(s.add(a, r, r, c -> {
        c.setColor(new Color(0xFFE080));
        c.drawLine(0, r / 2, r - 1, r / 2);
        c.drawLine(r / 2, 0, r / 2, r - 1);
        c.setColor(new Color(0xFF9030));
        c.fillOval(r / 2 - 1, r / 2 - 1, 3, 3);
      }), 0, -r / 2, -r / 2);
    }
    for (int f = 0; f < a.frames.size(); f++) {
      a.sequence(f, 2);
    }
    return a;
  }

  /** [24] on image 151: 0 a small arrow, 1 the target marker. */
  static Anim markersAnim(Sheet s) {
    Anim a = new Anim(151);
    a.frame(s.add(a, 9, 6, shape(0xFFFFD040, 0, 0, 9, 0, 4, 6)), 0, -4, -6);
    a.frame(s.add(a, 15, 15, c -> {
      c.setColor(new Color(0xFF3211));
      c.drawOval(1, 1, 12, 12);
      c.drawLine(7, 0, 7, 14);
      c.drawLine(0, 7, 14, 7);
    }), 0, -7, -7);
    for (int f = 0; f < a.frames.size(); f++) {
      a.sequence(f, 6);
    }
    return a;
  }

  /**
   * The actors, on the images that GenLevels draws, one cell a frame placed by its feet. People
   * (16x24 cells, the boss 32x32): stand, kneel, walk A, walk B, fire, down; sequences 0 stand,
   * 1 kneel, 2 walk, 3 fire, 4 hurt, 5 fall, 61 the tally walk. Objects play the sequence of their
   * params[0]: coin 0, items 1..5, barrel 7 (1 burning), jeep 9. Shots (centred): 0 bullet,
   * 1 grenade, 2 rocket.
   */
  static void actorAnims(Anim[] anims) {
    int[] images = {153, 152, 154, 155, 156, 157, 158, 159, 160, 161, 0, 0, 162, 0, 165, 0, 163, 164};
    int[] cells = {6, 6, 6, 6, 6, 4, 5, 2, 2, 3, 0, 0, 4, 0, 1, 0, 6, 6};
    for (int k = 0; k < 29; k++) {
      if (k == 10 || k == 11 || k == 13 || k == 24) {
        continue;
      }
      boolean known = k < images.length && images[k] != 0;
      Anim a = anims[k] = new Anim(known ? images[k] : 165 + k % 6);
      int w = k == 4 || k == 12 ? 32 : 16;
      int h = k == 4 || k == 12 || k == 7 ? 32 : k >= 5 && k <= 9 && k != 8 ? 16 : 24;
      for (int c = 0; c < (known ? cells[k] : 1); c++) {
        a.frame(a.module(c * w, 0, w, h), 0, -w / 2, k == 9 ? -h / 2 : -h);
      }
      if (k == 5 || k == 12) {
        a.sequence(0, 3, 1, 3, 2, 3, 3, 3);
        a.sequence(0, 3, 1, 3, 2, 3, 3, 3);
      } else if (k == 6) {
        for (int n = 0; n <= 5; n++) {
          a.sequence(Math.max(n - 1, 0), 10);
        }
      } else if (k == 9) {
        for (int n = 0; n < 3; n++) {
          a.sequence(n, 10);
        }
      } else if (k == 7) {
        a.sequence(0, 8, 1, 8);
      } else if (!known || k == 8 || k == 14) {
        for (int n = 0; n < 10; n++) {
          a.sequence(k == 8 && n == 1 ? 1 : 0, 10);
        }
      } else {
        a.sequence(0, 10);
        a.sequence(1, 10);
        a.sequence(2, 6, 3, 6);
        a.sequence(4, 4);
        a.sequence(5, 4, 0, 4);
        a.sequence(5, 8, 5, 8);
        for (int n = 6; n < 61; n++) {
          a.sequence(0, 10);
        }
        a.sequence(2, 8, 3, 8);
      }
    }
  }

  // ---- splash pages and menu background

  /**
   * /gameloft.png, 144 x 73: the logo of the first splash page at (0, 41, 133, 32); then for the
   * third page an emblem (0, 0, 41, 41), a title strip (42, 0, 102, 11) and a caption (41, 11, 102,
   * 28). /splash.png, 240 x 320: the menu background.
   */
  static void writeSplash() throws IOException {
    BufferedImage logo = new BufferedImage(144, 73, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = logo.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(new Color(0x26351F));
    g.fillOval(1, 1, 38, 38);
    shape(0xFFFFD040, 20, 4, 24, 16, 36, 16, 26, 23, 30, 35, 20, 28, 10, 35, 14, 23, 4, 16, 16, 16)
        .accept(g);
    word((Graphics2D) g.create(42, 0, 102, 11), "IN THE FIELD", 102, 11, 0x8FA870, 9);
    word((Graphics2D) g.create(41, 11, 102, 28), "SOLDIER", 102, 28, 0xFFD040, 20);
    Graphics2D c = (Graphics2D) g.create(0, 41, 133, 32);
    c.setColor(new Color(0x203040));
    c.fillRect(0, 0, 133, 32);
    word(c, "MOBILE GAMES", 133, 32, 0xFFFFFF, 13);
    savePng("/gameloft.png", logo);

    BufferedImage back = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
    g = back.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(new Color(0x4A5A3A));
    g.fillRect(0, 0, 240, 320);
    g.setColor(new Color(0x6B7A4A));
    g.fillRect(0, 0, 240, 150);
    g.setColor(new Color(0x33402A));
    g.fillRect(0, 200, 240, 120);
    g.setColor(new Color(0x26351F));
    g.fillOval(70, 60, 100, 100);
    shape(0xFFFFD040, 120, 70, 131, 100, 162, 100, 137, 118, 147, 148, 120, 130, 93, 148, 103, 118, 78, 100, 109, 100)
        .accept(g);
    word((Graphics2D) g.create(0, 170, 240, 30), "SOLDIER", 240, 30, 0xFFD040, 26);
    savePng("/splash.png", back);
  }

  // ---- more-games pages

  /** The images PageCache opens by these exact names, with no extension. */
  static void writeMoreGames() throws IOException {
    String[] banners = {"PUZZLE", "RACING", "SPORTS"};
    for (int i = 0; i < 3; i++) {
      savePng("/ad" + i, picture(200, 150, 0x203060 + i * 0x301000, 0xFFFFFF, banners[i], 24));
    }
    String[] icons = {"/wh", "/bs", "/category", "/operator"};
    String[] letters = {"H", "B", "A", "C"};
    for (int i = 0; i < 4; i++) {
      savePng(icons[i], picture(24, 24, 0x2050A0 + i * 0x201000, 0xFFFFFF, letters[i], 14));
    }
    savePng("/glogo", picture(100, 30, 0x101040, 0xFFD040, "MORE GAMES", 12));
    savePng("/la", arrow(false, 0xFFFFFF));
    savePng("/ra", arrow(true, 0xFFFFFF));
    savePng("/lap", arrow(false, 0xFF3030));
    savePng("/rap", arrow(true, 0xFF3030));
    savePng("/menu", picture(40, 16, 0x000000, 0xFFFFFF, "Back", 10));
    savePng("/select", picture(40, 16, 0x000000, 0xFFFFFF, "Select", 10));
    savePng("/new", picture(24, 10, 0xFF2020, 0xFFFFFF, "NEW", 8));
  }

  static BufferedImage picture(int w, int h, int fill, int ink, String text, int size) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(fill));
    g.fillRect(0, 0, w, h);
    g.setColor(new Color(ink));
    g.drawRect(0, 0, w - 1, h - 1);
    word(g, text, w, h, ink, size);
    return img;
  }

  static BufferedImage arrow(boolean right, int ink) {
    BufferedImage img = new BufferedImage(10, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    shape(0xFF000000 | ink, right ? 0 : 10, 0, right ? 10 : 0, 8, right ? 0 : 10, 16).accept(g);
    return img;
  }

  // ---- sound.bin

  /**
   * u16 count (17), 17 u16 end offsets from the start of the data, then 9 WAV sounds (0..8: shot,
   * heavy shot, reload, hit, explosion, pick-up, hurt, enemy down, rumble) and 8 MIDI tunes (9
   * menu, 10 play, 11 failure, 12 rank up, 13 level complete, 14 boss, 15 click, 16 level intro).
   */
  static void writeSounds() throws Exception {
    Random rnd = new Random(7);
    List<byte[]> parts = new ArrayList<>();
    parts.add(wav(0.12, t -> rnd.nextGaussian() * Math.exp(-t * 30)));
    parts.add(wav(0.2, t -> rnd.nextGaussian() * Math.exp(-t * 15) * Math.sin(t * 900)));
    parts.add(wav(0.15, t -> (t < 0.02 || (t > 0.1 && t < 0.12)) ? rnd.nextGaussian() : 0));
    parts.add(wav(0.08, t -> Math.signum(Math.sin(t * 2 * Math.PI * 220)) * 0.6));
    parts.add(wav(0.3, t -> rnd.nextGaussian() * Math.exp(-t * 10) * Math.sin(t * 400)));
    parts.add(wav(0.15, t -> Math.sin(t * 2 * Math.PI * (600 + 3000 * t)) * 0.7));
    parts.add(wav(0.15, t -> Math.signum(Math.sin(t * 2 * Math.PI * (300 - 1000 * t))) * 0.5));
    parts.add(wav(0.2, t -> Math.sin(t * 2 * Math.PI * (500 - 1500 * t)) * 0.7 * (1 - t * 4)));
    parts.add(wav(0.25, t -> rnd.nextGaussian() * 0.5 * Math.sin(t * 300)));
    parts.add(midi(56, 120, 67, 24, 67, 24, 72, 48, 67, 24, 72, 24, 76, 48, 74, 24, 72, 24, 71, 48, 67, 96));
    parts.add(midi(48, 140, 57, 48, 60, 48, 64, 48, 62, 48, 57, 48, 55, 48, 57, 96));
    parts.add(midi(56, 90, 67, 48, 64, 48, 60, 48, 55, 144));
    parts.add(midi(56, 160, 60, 24, 64, 24, 67, 24, 72, 72));
    parts.add(midi(56, 140, 60, 24, 60, 24, 60, 24, 64, 48, 67, 48, 72, 96));
    parts.add(midi(48, 100, 45, 48, 46, 48, 45, 48, 41, 96, 40, 96));
    parts.add(midi(115, 200, 84, 12));
    parts.add(midi(56, 120, 62, 24, 62, 24, 67, 48, 71, 48, 74, 96));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(parts.size());
    int end = 0;
    for (byte[] p : parts) {
      out.writeShort(end += p.length);
    }
    if (end > 0xFFFF) {
      throw new IllegalStateException("sound.bin data over 64 KiB: " + end);
    }
    for (byte[] p : parts) {
      out.write(p);
    }
    save("/sound.bin", bytes.toByteArray());
  }

  interface Wave {
    double at(double seconds);
  }

  /** 8 kHz, 8-bit unsigned, mono. */
  static byte[] wav(double seconds, Wave wave) throws IOException {
    byte[] pcm = new byte[(int) (8000 * seconds)];
    for (int i = 0; i < pcm.length; i++) {
      double v = Math.max(-1, Math.min(1, wave.at(i / 8000.0)));
      pcm[i] = (byte) (128 + (int) (v * 100));
    }
    AudioFormat format = new AudioFormat(8000f, 8, 1, false, false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE, out);
    return out.toByteArray();
  }

  /** A format 0 tune: an instrument, a tempo in beats a minute, then (key, length in 1/96 beats) pairs. */
  static byte[] midi(int program, int bpm, int... notes) throws Exception {
    Sequence seq = new Sequence(Sequence.PPQ, 96);
    Track track = seq.createTrack();
    int micros = 60000000 / bpm;
    track.add(new MidiEvent(new javax.sound.midi.MetaMessage(0x51, new byte[] {(byte) (micros >> 16), (byte) (micros >> 8), (byte) micros}, 3), 0));
    track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
    long tick = 0;
    for (int i = 0; i < notes.length; i += 2) {
      track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 100), tick));
      tick += notes[i + 1];
      track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), tick - 2));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MidiSystem.write(seq, 0, out);
    return out.toByteArray();
  }

  // ---- files

  static void save(String name, byte[] data) throws IOException {
    try (FileOutputStream out = new FileOutputStream(OUT + name)) {
      out.write(data);
    }
  }

  static void savePng(String name, BufferedImage img) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    save(name, out.toByteArray());
  }
}
