// Build tool: packs the readable sources in src/main/res into the resource files the game reads
// from the root of its jar. Run as:  java tools/PackResources.java src/main/res target/classes
//
// Sources it reads (a missing one is skipped with a warning):
//   texts_en/fr/de/it/es.txt -> texts_xx     font.txt -> fnt, fonts
//   levels.txt, actions.txt, dialogs.txt -> levels, actions, dialogs (byte-source assembler)
// Everything else is generated here as plain placeholders:
//   spr2D, textures, sprites, tileset, musics, sounds, voda_dice.png
// The layouts follow the readers named in each section.

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class PackResources {

    static Path out;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java tools/PackResources.java <source dir> <output dir>");
            System.exit(2);
        }
        Path src = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        try {
            // Fonts are packed first because packTexts checks every text character against font 0.
            // fonts is null when font.txt is missing.
            Font[] fonts = packFonts(src.resolve("font.txt"));
            for (String lang : new String[] {"en", "fr", "de", "it", "es"})
                packTexts(src.resolve("texts_" + lang + ".txt"), "texts_" + lang, fonts);
            for (String name : new String[] {"levels", "actions", "dialogs"}) {
                Path p = src.resolve(name + ".txt");
                if (Files.exists(p))
                    write(name, assemble(p));
                else
                    warn(p + " is missing: " + name + " not written");
            }
            write("spr2D", table(spr2D()));
            write("textures", textures());
            write("sprites", sprites());
            write("tileset", tileset());
            write("musics", musics());
            write("sounds", sounds());
            writeLogo("voda_dice.png");
        } catch (SourceError e) {
            System.err.println("PackResources: error: " + e.getMessage());
            System.exit(1);
        }
    }

    // ------------------------------------------------------------------ little-endian output

    static final class Bytes extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits, so u16 and u32 emit the low byte first and
         * negative values come out in two's complement: u16(-1) is FF FF.
         */
        Bytes u8(long v) { write((int) v); return this; }
        Bytes u16(long v) { u8(v); return u8(v >> 8); }
        Bytes u32(long v) { u16(v); return u16(v >> 16); }
        Bytes add(byte[] b) { write(b, 0, b.length); return this; }
        Bytes ascii(String s) { return add(s.getBytes(StandardCharsets.ISO_8859_1)); }
    }

    /** GameCanvasMain.loadResourceTable: u16 count, count u32 offsets from the end of this
     *  header, then the entries. One extra offset marks the end, so count = entries + 1. */
    static byte[] table(List<byte[]> entries) {
        // Offsets count from the end of the header, which is 2 + 4 × (entries + 1) bytes. Two
        // entries of 3 and 5 bytes give count 3, offsets 0, 3, 8 and a 14-byte header.
        Bytes b = new Bytes().u16(entries.size() + 1);
        int offset = 0;
        for (byte[] e : entries) {
            b.u32(offset);
            offset += e.length;
        }
        b.u32(offset);
        for (byte[] e : entries)
            b.add(e);
        return b.toByteArray();
    }

    static byte[] table(byte[]... entries) {
        return table(Arrays.asList(entries));
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
        System.out.println("PackResources: " + name + " (" + data.length + " bytes)");
    }

    static void warn(String message) {
        System.out.println("PackResources: warning: " + message);
    }

    static final class SourceError extends RuntimeException {
        SourceError(Path file, int line, String message) {
            super(file.getFileName() + ":" + line + ": " + message);
        }
    }

    static List<String> lines(Path p) throws IOException {
        return Files.readAllLines(p, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ texts_xx (loadTexts)
    // Source: "//" comment lines and blank lines ignored; "[G]" starts group G (0..10);
    // "I = text" sets index I; "\n" in text is byte 10 and "\\" a backslash.
    // Entry G of the table: u16 count, count u16 lengths, then the ISO-8859-1 bytes.

    static final int TEXT_GROUPS = 11;

    static void packTexts(Path p, String name, Font[] fonts) throws IOException {
        if (!Files.exists(p)) {
            warn(p + " is missing: " + name + " not written");
            return;
        }
        List<TreeMap<Integer, byte[]>> groups = new ArrayList<>();
        for (int g = 0; g < TEXT_GROUPS; g++)
            groups.add(new TreeMap<>());
        TreeMap<Integer, byte[]> group = null;
        List<String> lines = lines(p);
        Set<Integer> unknownChars = new java.util.TreeSet<>();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("//"))
                continue;
            // The pattern allows only digits, so a group number can never be negative.
            if (line.matches("\\[\\d+\\]")) {
                int g = Integer.parseInt(line.substring(1, line.length() - 1));
                if (g >= TEXT_GROUPS)
                    throw new SourceError(p, n + 1, "group " + g + " is not in 0.." + (TEXT_GROUPS - 1));
                group = groups.get(g);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0 || !line.substring(0, eq).strip().matches("\\d+"))
                throw new SourceError(p, n + 1, "expected \"[group]\" or \"index = text\"");
            if (group == null)
                throw new SourceError(p, n + 1, "text before the first [group]");
            int index = Integer.parseInt(line.substring(0, eq).strip());
            if (group.containsKey(index))
                throw new SourceError(p, n + 1, "index " + index + " is set twice in this group");
            byte[] text = unescape(line.substring(eq + 1).strip(), p, n + 1);
            group.put(index, text);
            if (fonts != null)
                for (byte c : text)
                    if (c != 10 && c != 32 && (c & 255) != 160 && !fonts[0].codes.contains(c & 255))
                        unknownChars.add(c & 255);
        }
        List<byte[]> entries = new ArrayList<>();
        for (TreeMap<Integer, byte[]> g : groups) {
            // Count is the highest index plus one. Indexes 0 and 3 give count 4 and lengths L0, 0,
            // 0, L3, so a gap reads as an empty text. An empty group is the u16 0 alone.
            int count = g.isEmpty() ? 0 : g.lastKey() + 1;
            Bytes b = new Bytes().u16(count);
            for (int i = 0; i < count; i++)
                b.u16(g.getOrDefault(i, new byte[0]).length);
            for (int i = 0; i < count; i++)
                b.add(g.getOrDefault(i, new byte[0]));
            entries.add(b.toByteArray());
        }
        for (int c : unknownChars)
            warn(p.getFileName() + ": character '" + (char) c + "' (0x" + Integer.toHexString(c)
                    + ") has no glyph in font 0 (it shows glyph 0)");
        write(name, table(entries));
    }

    static byte[] unescape(String s, Path p, int line) {
        Bytes b = new Bytes();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only \n and \\ are escapes; any other backslash, including a trailing one, is kept
            // as is.
            if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == 'n' || s.charAt(i + 1) == '\\')) {
                b.u8(s.charAt(++i) == 'n' ? 10 : '\\');
            } else if (c > 255) {
                throw new SourceError(p, line, "character '" + c + "' is not in ISO-8859-1");
            } else {
                b.u8(c);
            }
        }
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ fnt and fonts
    // Source: "font N spacing S line L space W yoffset Y" starts font N; "font N scale K" makes
    // font N a copy of font 0 with pixels and metrics multiplied by K; "char X" (X the character
    // or 0xNN) starts a glyph whose rows of '#' (ink) and '.' (transparent) follow.
    // fnt (loadFontMetrics), entry 0: per font u16 glyph count, u16 highest code (255), u16
    // spacing, line height, space width, y offset, then u16 code of each glyph.
    // fonts (loadFonts), entry 0: three SpriteFonts, glyph i = frame i.

    static final class Font {
        int spacing, line, space, yoffset, scale;
        final List<Integer> codes = new ArrayList<>();
        final List<Image> glyphs = new ArrayList<>();
    }

    static Font[] packFonts(Path p) throws IOException {
        if (!Files.exists(p)) {
            warn(p + " is missing: fnt and fonts not written");
            return null;
        }
        Font[] fonts = new Font[3];
        Font font = null;
        List<String> rows = null;
        List<String> lines = lines(p);
        // The loop runs one step past the last line with a made-up "end" line. This way the glyph
        // still open at the end of the file is closed by the same code as one closed by a later
        // font or char line.
        for (int n = 0; n <= lines.size(); n++) {
            String line = n < lines.size() ? lines.get(n).strip() : "end";
            if (line.isEmpty() || line.startsWith("//"))
                continue;
            if (line.matches("[#.]+")) {
                if (rows == null)
                    throw new SourceError(p, n + 1, "glyph row outside a glyph");
                rows.add(line);
                continue;
            }
            if (rows != null)   // a font or char line (or the end) closes the glyph before it
                font.glyphs.set(font.glyphs.size() - 1, glyph(rows));
            rows = null;
            if (n == lines.size()) {
                break;
            } else if (line.startsWith("font ")) {
                String[] t = line.split("\\s+");
                // Besides the shape, the even token count ensures settings come in name-value
                // pairs after "font N".
                if (t.length % 2 != 0 || !line.matches("font \\d+(\\s+[a-z]+\\s+-?\\d+)*"))
                    throw new SourceError(p, n + 1, "expected: font N name value ...");
                int number = Integer.parseInt(t[1]);
                if (number < 0 || number > 2 || fonts[number] != null)
                    throw new SourceError(p, n + 1, "font number must be 0, 1 or 2, once each");
                font = fonts[number] = new Font();
                for (int i = 2; i + 1 < t.length; i += 2) {
                    int v = Integer.parseInt(t[i + 1]);
                    switch (t[i]) {
                        case "spacing" -> font.spacing = v;
                        case "line" -> font.line = v;
                        case "space" -> font.space = v;
                        case "yoffset" -> font.yoffset = v;
                        case "scale" -> font.scale = v;
                        default -> throw new SourceError(p, n + 1, "unknown font setting " + t[i]);
                    }
                }
            } else if (line.startsWith("char ")) {
                if (font == null)
                    throw new SourceError(p, n + 1, "char before the first font line");
                String x = line.substring(5).strip();
                int code = x.matches("0x[0-9a-fA-F]{1,2}") ? Integer.parseInt(x.substring(2), 16)
                        : x.length() == 1 ? x.charAt(0) : -1;
                if (code < 0 || code > 255)
                    throw new SourceError(p, n + 1, "char must be one ISO-8859-1 character or 0xNN");
                if (font.codes.contains(code))
                    throw new SourceError(p, n + 1, "char " + x + " is defined twice in this font");
                font.codes.add(code);
                // The null placeholder keeps glyphs aligned with codes and is replaced when the
                // glyph's rows end. A char with no rows gets a 0 x 0 glyph.
                font.glyphs.add(null);
                rows = new ArrayList<>();
            } else {
                throw new SourceError(p, n + 1, "expected font, char, or a glyph row");
            }
        }
        if (fonts[0] == null)
            throw new SourceError(p, 1, "font 0 is not defined");
        for (int f = 1; f < 3; f++) {
            if (fonts[f] == null) {
                warn("font " + f + " is not defined: using font 0");
                fonts[f] = fonts[0];
            } else if (fonts[f].scale > 0) {
                fonts[f] = scaled(fonts[0], fonts[f]);
            }
        }
        Bytes fnt = new Bytes();
        Bytes sheets = new Bytes();
        for (int f = 0; f < 3; f++) {
            Font ff = fonts[f];
            // The highest code is always 255. Glyph codes are written in definition order, not
            // sorted.
            fnt.u16(ff.codes.size()).u16(255);
            fnt.u16(ff.spacing).u16(ff.line).u16(ff.space).u16(ff.yoffset);
            for (int code : ff.codes)
                fnt.u16(code);
            Sheet sheet = new Sheet();
            sheet.palette(0x0000, 0xFFFF);         // 0 transparent, 1 the ink the code tints
            // Font 1 gets a second palette; the other fonts have one.
            if (f == 1)
                sheet.palette(0x0000, 0xFFF0);     // the large font's palette 1: yellow ink
            for (Image g : ff.glyphs)
                sheet.frame(g);
            sheets.add(sheet.bytes());
        }
        write("fnt", table(fnt.toByteArray()));
        write("fonts", table(sheets.toByteArray()));
        return fonts;
    }

    static Image glyph(List<String> rows) {
        int w = 0;
        for (String r : rows)
            w = Math.max(w, r.length());
        Image img = new Image(w, rows.size());
        for (int y = 0; y < rows.size(); y++)
            for (int x = 0; x < rows.get(y).length(); x++)
                if (rows.get(y).charAt(x) == '#')
                    img.px[y * w + x] = 1;
        return img;
    }

    /** Font 0 with every pixel and metric multiplied; glyphs given after the scale line win. */
    static Font scaled(Font base, Font own) {
        int k = own.scale;
        Font f = new Font();
        // The copy takes font 0's metrics; the scaled font's own spacing, line, space and yoffset
        // settings are not used.
        f.spacing = base.spacing * k;
        f.line = base.line * k;
        f.space = base.space * k;
        f.yoffset = base.yoffset * k;
        for (int i = 0; i < base.codes.size(); i++) {
            Image g = base.glyphs.get(i);
            // Each pixel is repeated k times across and down, so a 5 x 7 glyph at scale 2 becomes
            // 10 x 14.
            Image s = new Image(g.w * k, g.h * k);
            for (int y = 0; y < s.h; y++)
                for (int x = 0; x < s.w; x++)
                    s.px[y * s.w + x] = g.px[(y / k) * g.w + x / k];
            // An own glyph for the same code replaces the scaled one at font 0's position. Own
            // codes that font 0 lacks are appended after.
            int own_i = own.codes.indexOf(base.codes.get(i));
            f.codes.add(base.codes.get(i));
            f.glyphs.add(own_i >= 0 ? own.glyphs.get(own_i) : s);
        }
        for (int i = 0; i < own.codes.size(); i++)
            if (!f.codes.contains(own.codes.get(i))) {
                f.codes.add(own.codes.get(i));
                f.glyphs.add(own.glyphs.get(i));
            }
        return f;
    }

    // ------------------------------------------------------------------ SpriteSheet (SpriteSheet.load)
    // u32 flags, u8 shift, u16 pixel byte count, u8 palette count, u8 palette size, palettes
    // (u16 ARGB4444), pixel bytes, u16 frame count, (u8 width, u8 height) per frame,
    // [flag 0x800: u8 sequence count, u8 frames per sequence, u8 unused, u16 entry count,
    //  entries of 5 bytes: frame id low, frame id high 5 bits (flip bits 0), duration,
    //  s8 anchor x, s8 anchor y], then u16 start of each frame in the pixel bytes.
    // Pixels are run-length bytes with shift 4: low nibble the palette index, high nibble the
    // run length minus 1.

    static final class Image {
        final int w, h;
        final int[] px;   // palette indexes, row by row

        Image(int w, int h) {
            this.w = w;
            this.h = h;
            px = new int[w * h];
        }

        /** A w x h box of one palette index. */
        static Image box(int w, int h, int index) {
            Image i = new Image(w, h);
            Arrays.fill(i.px, index);
            return i;
        }

        /** A one-pixel frame of the index around a transparent inside. */
        static Image outline(int w, int h, int index) {
            Image i = new Image(w, h);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1)
                        i.px[y * w + x] = index;
            return i;
        }

        Image fill(int x0, int y0, int w0, int h0, int index) {
            for (int y = y0; y < y0 + h0; y++)
                for (int x = x0; x < x0 + w0; x++)
                    px[y * w + x] = index;
            return this;
        }
    }

    static final class Sheet {
        static final int SHIFT = 4;
        final List<int[]> palettes = new ArrayList<>();
        final List<Image> frames = new ArrayList<>();
        final List<List<int[]>> sequences = new ArrayList<>();

        Sheet palette(int... argb4444) {
            palettes.add(argb4444);
            return this;
        }

        int frame(Image image) {
            // Width and height are written as u8, hence the limit of 255; the pixel count is also
            // capped at 8192.
            if (image.w > 255 || image.h > 255 || image.w * image.h > 8192)
                throw new IllegalArgumentException("frame too large: " + image.w + "x" + image.h);
            frames.add(image);
            return frames.size() - 1;
        }

        /** A sheet of one frame and no sequences. */
        byte[] single(Image image) {
            frame(image);
            return bytes();
        }

        /** A sequence of entries {frame, duration, anchor x, anchor y}; duration 0 holds. */
        Sheet sequence(int[]... entries) {
            sequences.add(Arrays.asList(entries));
            return this;
        }

        byte[] bytes() {
            Bytes pixels = new Bytes();
            int[] starts = new int[frames.size()];
            for (int f = 0; f < frames.size(); f++) {
                starts[f] = pixels.size();
                int[] px = frames.get(f).px;
                for (int i = 0; i < px.length; ) {
                    int run = 1;
                    // Runs stop at 16 pixels, the most the high nibble can hold. A run may cross a
                    // row end within a frame, but each frame starts a new run, so its entry in
                    // starts is exact. For example, 20 pixels of index 1 give 0xF1 then 0x31.
                    while (run < 256 >> SHIFT && i + run < px.length && px[i + run] == px[i])
                        run++;
                    // The palette index shares this byte with the run length, so every pixel index
                    // must be below 16.
                    pixels.u8((run - 1) << SHIFT | px[i]);
                    i += run;
                }
            }
            if (pixels.size() > 32767)
                throw new IllegalArgumentException("pixel data too large: " + pixels.size());
            // Palette 0 fixes the size every palette must match, so a sheet needs at least one
            // palette before bytes().
            int size = palettes.get(0).length;
            // 0x800 is set only when there are sequences; the sequence block below is written
            // under the same condition.
            long flags = 0x10000 | 0x200 | 16 | 8 | (sequences.isEmpty() ? 0 : 0x800);
            Bytes b = new Bytes().u32(flags).u8(SHIFT).u16(pixels.size());
            b.u8(palettes.size()).u8(size);
            for (int[] pal : palettes) {
                if (pal.length != size || size > 1 << SHIFT)
                    throw new IllegalArgumentException("palettes must have the same size, at most 16");
                for (int c : pal)
                    b.u16(c);
            }
            b.add(pixels.toByteArray());
            b.u16(frames.size());
            for (Image f : frames)
                b.u8(f.w).u8(f.h);
            if (!sequences.isEmpty()) {
                b.u8(sequences.size());
                int entries = 0;
                for (List<int[]> s : sequences) {
                    // One u8 entry count is written per sequence, and the entries follow in
                    // sequence order.
                    b.u8(s.size());
                    entries += s.size();
                }
                b.u8(0).u16(entries);
                for (List<int[]> s : sequences)
                    for (int[] e : s)
                        b.u8(e[0]).u8(e[0] >> 8 & 0x1f).u8(e[1]).u8(e[2]).u8(e[3]);
            }
            for (int s : starts)
                b.u16(s);
            return b.toByteArray();
        }
    }

    // ------------------------------------------------------------------ spr2D (loadSprites)
    // Entry 0: nine SpriteFonts. [0..4] the HUD set per language, [5] the dialog portraits,
    // [6] the splash picture, [7] the intro logo, [8] the title picture.

    static byte[] spr2D() {
        Bytes b = new Bytes();
        byte[] hud = hudSheet();
        // The same HUD bytes fill all five language slots.
        for (int lang = 0; lang < 5; lang++)
            b.add(hud);
        b.add(portraitSheet());
        b.add(new Sheet().palette(0x0000, 0xF246).single(Image.box(96, 64, 1)));     // splash
        Image logo = new Image(96, 32).fill(0, 0, 96, 2, 1).fill(0, 30, 96, 2, 1)
                .fill(0, 0, 2, 32, 1).fill(94, 0, 2, 32, 1).fill(18, 12, 60, 8, 1);
        b.add(new Sheet().palette(0x0000, 0xF000).single(logo));                     // intro logo
        b.add(new Sheet().palette(0x0000, 0xF124).single(Image.box(128, 64, 1)));    // title
        return b.toByteArray();
    }

    // The HUD set (GameCanvasMain.updateHud). Top strip 128x12 at y 0, bottom strip 128x12 at
    // y 148. A sequence is one frame; its anchor places it as the code positions it.
    static byte[] hudSheet() {
        int[] pal = {
            0x0000,  // 0 transparent
            0xFFFF,  // 1 white: health bar outline
            0xF0C0,  // 2 green: health fill (the code reads palette 0 entry 2)
            0xFFF0,  // 3 yellow: lit icon, full bullet
            0xF008,  // 4 dark blue: in-shadow icon
            0xFF00,  // 5 red: alert meter outline
            0xF888,  // 6 grey: ammo box
            0xF444,  // 7 dark grey: empty bullet
            0xF05F,  // 8 blue: breath bar
            0xF37A,  // 9 menu key label
            0xFF80,  // 10 call banner, first blink
            0xFFD0,  // 11 call banner, second blink
            0xF0A8,  // 12 dialog banners
            0xFC4C,  // 13 pause label
        };
        int[] flash = pal.clone();
        flash[5] = 0xFFFF;   // palettes 1 and 2 alternate while the alarm runs: red / white outline
        Sheet s = new Sheet().palette(pal).palette(pal).palette(flash).palette(pal);  // 3: breath bar
        Image[] frames = {
            Image.outline(48, 6, 1),   // 0 health bar: the code fills inside, x 2..50, y 1..7
            Image.box(48, 3, 8),       // 1 breath bar (palette 3, clipped by the code), y 8..11
            Image.box(10, 10, 3),      // 2 lit icon, drawn 128 px right: x 116..126
            Image.box(10, 10, 4),      // 3 in-shadow icon
            Image.outline(48, 6, 5),   // 4 alert meter at position x 64: x 62..110, y 3..9
            Image.box(10, 10, 6),      // 5 ammo box, bottom strip x 0..10; clips count after it
            Image.box(2, 6, 3),        // 6 full bullet, every 3 px from x 24
            Image.box(2, 6, 7),        // 7 empty bullet
            Image.box(24, 10, 9),      // 8 menu key label, bottom right x 103..127
            Image.box(40, 10, 10),     // 9 call banner, bottom left x 1..41 (canvas y 149..159)
            Image.box(40, 10, 11),     // 10 call banner, other blink
            Image.box(40, 10, 12),     // 11 dialog banner, bottom left
            Image.box(40, 10, 12),     // 12 dialog banner, bottom right x 87..127
            Image.box(24, 10, 13),     // 13 pause label, bottom right
        };
        // Anchors: the frame's top left is at (position - anchor); the code draws the bottom
        // strip and the canvas overlays 12 px / 160 px down, and the icons and labels 128 px right.
        int[][] anchors = {
            {-2, -1}, {-2, -8}, {12, -1}, {12, -1}, {2, -3}, {0, 11}, {-24, 7}, {-24, 7},
            {25, 11}, {-1, 11}, {-1, 11}, {-1, 11}, {41, 11}, {25, 11},
        };
        // anchors[i] goes with frames[i], so both arrays must stay the same length. Each frame is
        // its own one-entry sequence, so frame i is also sequence i. Frame 0 at position (0, 0)
        // with anchor (-2, -1) has its top left at (2, 1), which gives the x 2..50, y 1..7 in its
        // comment.
        for (int i = 0; i < frames.length; i++)
            s.sequence(new int[] {s.frame(frames[i]), 0, anchors[i][0], anchors[i][1]});
        return s.bytes();
    }

    // Dialog portraits (screen 17): the player at (1, 131) inside the box x 0..32, y 94..132; the
    // other speaker at (96, 66) inside x 95..127, y 29..67. Anchor (0, 36): 31x37 frames fill the
    // inside. Sequences: 0 other talking, 1 player talking, 2 other still, 3 player still.
    static byte[] portraitSheet() {
        Sheet s = new Sheet().palette(0x0000, 0xF68A, 0xF223, 0xFA64);
        int player = s.frame(Image.box(31, 37, 1));
        int playerTalk = s.frame(Image.box(31, 37, 1).fill(10, 26, 11, 3, 2));
        int other = s.frame(Image.box(31, 37, 3));
        int otherTalk = s.frame(Image.box(31, 37, 3).fill(10, 26, 11, 3, 2));
        // Anchor (0, 36) on a 37-high frame puts the player drawn at (1, 131) over x 1..31, y
        // 95..131, exactly the inside of the box x 0..32, y 94..132. The call order gives the
        // sequence numbers listed above.
        s.sequence(new int[] {other, 6, 0, 36}, new int[] {otherTalk, 6, 0, 36});
        s.sequence(new int[] {player, 6, 0, 36}, new int[] {playerTalk, 6, 0, 36});
        s.sequence(new int[] {other, 0, 0, 36});
        s.sequence(new int[] {player, 0, 0, 36});
        return s.bytes();
    }

    // ------------------------------------------------------------------ textures (TextureBank.loadAll)
    // u16 count, count u32 offsets from the end of the header (the last one the end); sections
    // follow back to back. Section: u16 (pixel byte count >> 1), u16 width, u16 height,
    // u8 palette count, u16 format (bits 12-15: pixel byte count & 1, bits 8-11: bits per index,
    // bits 0-7: palette size - 1), palettes of RGB565, then indexes packed low bits first.
    // Section 0 is for the actors and 3D sprites, section 1 for the tileset figures.

    static final int[] TEXTURE_COLOURS = {0x8410, 0x6A69};   // grey, brown (RGB565)

    static byte[] textures() {
        List<byte[]> sections = new ArrayList<>();
        for (int colour : TEXTURE_COLOURS) {
            // 8 x 8 pixels at 4 bits is 32 bytes. The header stores 32 >> 1 = 16 and puts the odd
            // bit, 0, in format bits 12-15, so the format is 0x040F.
            int w = 8, h = 8, bits = 4, bytes = w * h * bits / 8;
            Bytes b = new Bytes().u16(bytes >> 1).u16(w).u16(h).u8(1);
            b.u16((bytes & 1) << 12 | bits << 8 | 15);
            b.u16(colour);
            // The format declares 16 palette entries, so the single colour is padded with 15
            // zeros.
            for (int i = 1; i < 16; i++)
                b.u16(0);
            b.add(new byte[bytes]);            // every pixel index 0: one flat colour
            sections.add(b.toByteArray());
        }
        return table(sections);
    }

    // ------------------------------------------------------------------ 3D stand-in data
    // Figure (stub): any non-empty bytes; here u16 the figure's number.
    // ActionTable (stub): u16 action count, then u16 frame count per action.

    static byte[] figure(int number) {
        return new Bytes().u16(number).toByteArray();
    }

    static byte[] actionTable(int actions, int frames) {
        Bytes b = new Bytes().u16(actions);
        for (int i = 0; i < actions; i++)
            b.u16(frames);
        return b.toByteArray();
    }

    // sprites (FigureSprite): a packed table of six records (and the end offset). Record: u16 2
    // (skipped by the reader), u32 offsets of the figure, the action table and the end, counted
    // from the record start, the figure, the action table, and one byte the reader skips.
    // 0 player and dossiers, 1 mine, 2 object of type 50, 3 guard, 4 spare, 5 shot.

    static byte[] sprites() {
        List<byte[]> records = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            byte[] fig = figure(i);
            byte[] act = actionTable(128, 4);   // animation ids 0..127, four frames each
            // The record header is a u16 plus three u32, 14 bytes, so the figure starts at 14.
            // With a 2-byte figure and a 258-byte action table the offsets are 14, 16 and 274, and
            // the record is 275 bytes with the trailing byte.
            Bytes b = new Bytes().u16(2).u32(14).u32(14 + fig.length).u32(14 + fig.length + act.length);
            records.add(b.add(fig).add(act).u8(0).toByteArray());
        }
        return table(records);
    }

    // tileset (StageView.loadTileset / loadFigures): u8 figure count, per figure u8 "to RAM" flag,
    // u8 action-table entry, u8 texture section; u16 entry count, entry count u32 offsets from the
    // end of this header; entries 0..figures-1 are figures, then the action tables, and the last
    // offset is the end. Tile code b in a level draws figure b.

    static final int TILE_FIGURES = 51;    // loadLevel always loads 49 and 50, the decals

    static byte[] tileset() {
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < TILE_FIGURES; i++)
            entries.add(figure(i));
        entries.add(actionTable(1, 1));   // entry TILE_FIGURES: the one action table all share
        Bytes b = new Bytes().u8(TILE_FIGURES);
        for (int i = 0; i < TILE_FIGURES; i++)
            b.u8(0).u8(TILE_FIGURES).u8(1);
        byte[] t = table(entries);        // u16 count, offsets, entries: the same layout
        return b.add(t).toByteArray();
    }

    // ------------------------------------------------------------------ musics, sounds
    // musics: 12 MIDI files and the end offset (6 level, 9 title, 10 results, 11 death).
    // sounds: 13 entries and the end offset, AMR where GameCanvasMain.soundIsAmr is true.

    static final boolean[] SOUND_IS_AMR =
        {true, true, true, true, false, true, false, true, false, false, false, false, false};

    static byte[] musics() {
        // One placeholder array fills every slot without its own tune, so those entries have
        // identical bytes.
        byte[] placeholder = midi(0, 8, 72, 76, 79);
        List<byte[]> m = new ArrayList<>();
        for (int i = 0; i < 12; i++)
            m.add(switch (i) {
                case 6 -> midi(33, 8, 45, 45, 52, 45, 48, 45, 52, 50);    // level: bass loop
                case 9 -> midi(0, 8, 60, 64, 67, 72, 67, 64, 60, 55);     // title
                case 10 -> midi(0, 8, 60, 64, 67, 72, 76, 79, 84);        // results
                case 11 -> midi(0, 4, 67, 63, 60, 55);                     // death
                default -> placeholder;
            });
        return table(m);
    }

    static byte[] sounds() {
        List<byte[]> s = new ArrayList<>();
        for (int i = 0; i < 13; i++)
            s.add(SOUND_IS_AMR[i] ? amr(5) : midi(80, 16, 60 + 2 * i));
        return table(s);
    }

    /** A type 0 Standard MIDI File, 96 ticks a beat at 120 bpm, one instrument: the notes one
     *  after another, each a 1/noteValue of a bar (8 = eighth notes). */
    static byte[] midi(int program, int noteValue, int... notes) {
        // With 96 ticks a beat and four beats a bar, noteValue 8 gives 48 ticks, 4 gives 96 and 16
        // gives 24. noteValue must be non-zero and should divide 384.
        int len = 4 * 96 / noteValue;
        Bytes t = new Bytes();
        t.u8(0).u8(0xFF).u8(0x51).u8(3).u8(0x07).u8(0xA1).u8(0x20);   // tempo 500000 us a beat
        t.u8(0).u8(0xC0).u8(program);
        for (int n : notes) {
            t.u8(0).u8(0x90).u8(n).u8(100);
            // The note-off follows after len ticks and the next note-on has delta 0, so the notes
            // play back to back. Every event writes its own status byte, with no running status.
            vlq(t, len);
            t.u8(0x80).u8(n).u8(0);
        }
        t.u8(0).u8(0xFF).u8(0x2F).u8(0);
        Bytes b = new Bytes().ascii("MThd");
        // The header has length 6, format 0, one track and 96 ticks per quarter note.
        b.add(be32(6)).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);
        b.ascii("MTrk").add(be32(t.size())).add(t.toByteArray());
        return b.toByteArray();
    }

    static void vlq(Bytes b, int v) {
        // At most two bytes are written, which is right for values below 16384. That covers every
        // len here; the largest, 384, is written 0x83 0x00.
        if (v >= 128)
            b.u8(0x80 | v >> 7);
        b.u8(v & 127);
    }

    static byte[] be32(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** AMR-NB file: "#!AMR\n" then frames of mode 12.2 kbit/s (header 0x3C, 31 bytes). */
    static byte[] amr(int frames) {
        Bytes b = new Bytes().ascii("#!AMR\n");
        for (int i = 0; i < frames; i++)
            b.u8(0x3C).add(new byte[31]);
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ voda_dice.png (loadLogo)

    static void writeLogo(String name) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so the PNG is opaque white.
        BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 48; x++)
                img.setRGB(x, y, 0xFFFFFF);
        ImageIO.write(img, "png", out.resolve(name).toFile());
        System.out.println("PackResources: " + name + " (" + Files.size(out.resolve(name)) + " bytes)");
    }

    // ------------------------------------------------------------------ byte-source assembler
    // levels.txt, actions.txt and dialogs.txt are assembled verbatim:
    //   // to end of line is a comment; tokens are separated by whitespace.
    //   def NAME value            a constant usable wherever a number is
    //   u8 v...  u16 v...  u32 v...   little-endian values; numbers are decimal, 0x hex or a
    //                             def'd name, negative numbers two's complement; the list runs
    //                             until the next keyword
    //   table entry ... entry ... endtable   a packed table (count = entries + 1, the last
    //                             offset the end); tables may nest
    //   legend C v C v ...        adds single-character mappings to the current legend
    //   grid                      the following lines up to a line "end": one u8 per character
    //                             through the legend, every row the same width

    static final Set<String> KEYWORDS =
        Set.of("def", "u8", "u16", "u32", "table", "entry", "endtable", "legend", "grid");

    static final class Source {
        final Path file;
        final List<String> lines;
        final List<String[]> tokens = new ArrayList<>();
        final Map<String, Long> defs = new HashMap<>();
        final Map<Character, Integer> legend = new HashMap<>();
        int line, pos;   // the cursor: next token is tokens[line][pos]

        Source(Path file) throws IOException {
            this.file = file;
            lines = lines(file);
            for (String l : lines) {
                // A "//" anywhere cuts the line, even inside a token.
                String s = stripComment(l).strip();
                tokens.add(s.isEmpty() ? new String[0] : s.split("\\s+"));
            }
        }

        String peek() {
            // Lines left empty by blanks or comments are skipped, so tokens flow across lines.
            while (line < tokens.size() && pos >= tokens.get(line).length) {
                line++;
                pos = 0;
            }
            return line < tokens.size() ? tokens.get(line)[pos] : null;
        }

        String next() {
            String t = peek();
            pos++;
            return t;
        }

        SourceError error(String message) {
            // At the end of the file the cursor line can run past the last line; the min reports
            // it as the last line.
            return new SourceError(file, Math.min(line, lines.size() - 1) + 1, message);
        }
    }

    static String stripComment(String line) {
        int c = line.indexOf("//");
        return c < 0 ? line : line.substring(0, c);
    }

    static byte[] assemble(Path p) throws IOException {
        Source s = new Source(p);
        Bytes b = new Bytes();
        String end = items(s, b);
        if (end != null)
            throw s.error("\"" + end + "\" outside a table");
        return b.toByteArray();
    }

    /** Assembles directives into b up to "entry", "endtable" (consumed and returned) or the end
     *  of the file (null). */
    static String items(Source s, Bytes b) {
        for (String t; (t = s.next()) != null; ) {
            switch (t) {
                case "entry", "endtable" -> { return t; }
                case "def" -> {
                    String name = s.next();
                    if (name == null || !name.matches("[A-Za-z_]\\w*") || KEYWORDS.contains(name))
                        throw s.error("def needs a name");
                    if (s.defs.containsKey(name))
                        throw s.error(name + " is defined twice");
                    // The value is read at once, so a def may use only names def'd earlier in the
                    // file.
                    s.defs.put(name, value(s, s.next()));
                }
                case "u8", "u16", "u32" -> {
                    int size = t.equals("u8") ? 1 : t.equals("u16") ? 2 : 4;
                    int n = 0;
                    // The value list ends at any keyword, including entry and endtable, or at the
                    // end of the file. A def name can never be a keyword, so a name never ends a
                    // list.
                    for (String v; (v = s.peek()) != null && !KEYWORDS.contains(v); n++) {
                        long x = value(s, s.next());
                        // The range accepts both signed and unsigned readings: u8 takes -128..255
                        // and u16 takes -32768..65535. Each value is written low byte first.
                        if (x < -(1L << (8 * size - 1)) || x >= 1L << (8 * size))
                            throw s.error(v + " does not fit in " + t);
                        for (int i = 0; i < size; i++)
                            b.u8(x >> 8 * i);
                    }
                    if (n == 0)
                        throw s.error(t + " needs at least one value");
                }
                case "table" -> {
                    String first = s.next();
                    if (!"entry".equals(first) && !"endtable".equals(first))
                        throw s.error("a table starts with entry (or is empty: endtable)");
                    List<byte[]> entries = new ArrayList<>();
                    // Each call to items returns the token that closed the entry: another entry
                    // continues the loop and endtable ends it. A table nested inside an entry
                    // consumes its own endtable in its own table case, so the outer loop never
                    // sees it. "table endtable" gives an empty table: u16 1 and one offset 0.
                    for (String end = first; end.equals("entry"); ) {
                        Bytes e = new Bytes();
                        end = items(s, e);
                        if (end == null)
                            throw s.error("table without endtable");
                        entries.add(e.toByteArray());
                    }
                    b.add(table(entries));
                }
                case "legend" -> {
                    int n = 0;
                    // Pairs are read while the next token is one character long, so a
                    // one-character token right after the last pair is taken as another character.
                    // Mappings last for the rest of the file, and a later mapping for the same
                    // character replaces the earlier one.
                    for (String c; (c = s.peek()) != null && c.length() == 1; n++) {
                        s.next();
                        long v = value(s, s.next());
                        if (v < -128 || v > 255)
                            throw s.error("legend value " + v + " does not fit in u8");
                        s.legend.put(c.charAt(0), (int) v);
                    }
                    if (n == 0)
                        throw s.error("legend needs character / value pairs");
                }
                case "grid" -> grid(s, b);
                default -> throw s.error("unexpected \"" + t + "\"");
            }
        }
        return null;
    }

    static long value(Source s, String t) {
        if (t == null)
            throw s.error("missing value at the end of the file");
        // Only hex and decimal are accepted, with an optional leading minus. The minus is applied
        // after parsing, so -0x80 is -128.
        if (t.matches("-?(0[xX][0-9a-fA-F]+|\\d+)")) {
            boolean neg = t.startsWith("-");
            String d = neg ? t.substring(1) : t;
            long v = d.matches("0[xX].*") ? Long.parseLong(d.substring(2), 16) : Long.parseLong(d);
            return neg ? -v : v;
        }
        Long v = s.defs.get(t);
        if (v == null)
            throw s.error("\"" + t + "\" is not a number or a def'd name");
        return v;
    }

    static void grid(Source s, Bytes b) {
        // The cursor is still on the grid keyword's line. Rows are read from the raw lines below,
        // not from the tokens, so nothing may follow grid on its line.
        if (s.pos < s.tokens.get(s.line).length)
            throw s.error("grid must end its line");
        int width = -1, rows = 0;
        for (int n = s.line + 1; ; n++) {
            if (n >= s.lines.size()) {
                s.line = n;
                throw s.error("grid without end");
            }
            // Only comments and outer whitespace are removed. Spaces inside a row are characters
            // and must be in the legend.
            String row = stripComment(s.lines.get(n)).strip();
            if (row.isEmpty())
                continue;
            if (row.equals("end")) {
                // Past "end" the token cursor moves to the next line, so items resumes there.
                s.line = n + 1;
                s.pos = 0;
                break;
            }
            s.line = n;
            // The first row fixes the width, and every later row must match it.
            if (width >= 0 && row.length() != width)
                throw s.error("grid row is " + row.length() + " wide, the first row " + width);
            width = row.length();
            for (char c : row.toCharArray()) {
                Integer v = s.legend.get(c);
                if (v == null)
                    throw s.error("'" + c + "' is not in the legend");
                b.u8(v);
            }
            rows++;
        }
        if (rows == 0)
            throw s.error("grid has no rows");
    }
}
