/*
 * Writes the game's resource files from the readable sources in src/res: the strings (t0.txt is
 * table 0 of /t, t1.txt the next and so on, one string a line), the level (level.txt), and the
 * placeholder art, drawn here as flat colour rectangles. The glyphs of /font.bin are rendered from
 * a font of this machine. Run by the build:
 * java ResourceBuilder.java <src/res> <output folder> <GameCanvas.java, which names the pictures>
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Every writer reads the folders in main's static fields in, out and canvas, and each one saves
 * its own files. They share no other state, so each writer's output depends only on the sources it
 * reads.
 */
public class ResourceBuilder
{
    /** The characters of GameCanvas.FONT_CHARS, in its order: glyph i of /font.anim is character i. */
    static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9\u0152\u00a1\u00bf\u00c4\u00d6\u00dc\u00c7\u00c0\u00c1\u00c2\u00c3\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00d1\u00c8\u00c9\u00ca\u00cc\u00cd\u2190\u2192\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f";
    /**
     * The build stops in writeFont when this family is not installed, so the glyph atlas is never
     * drawn from another font.
     */
    static final String FONT = "DejaVu Sans Condensed";
    /**
     * The count of stages that the per-stage byte arrays and long masks of /c cover.
     */
    static final int STAGES = 8;
    /** Places of elements[] and elementImages[]: the global ones, then the level's. */
    static final int LEVEL_ELEMENT = 5, LEVEL_IMAGE = 1, PLACES = 6;

    /**
     * Set once by main from its three arguments, before any writer runs.
     */
    static File in, out, canvas;

    /**
     * The writers run in this order, and each reads only the sources it needs. If fewer than three
     * arguments are given, the build fails here with an ArrayIndexOutOfBoundsException before
     * anything is written.
     */
    public static void main(String[] args) throws Exception
    {
        in = new File(args[0]);
        out = new File(args[1]);
        canvas = new File(args[2]);
        // The returned flag is ignored, so an output folder that already exists is simply reused.
        out.mkdirs();
        writeStrings();
        writeFont();
        writeGlobal();
        // The constructor parses all of level.txt before write() saves anything, so a bad line
        // stops the build before any level file is produced.
        new Level(new File(in, "level.txt")).write();
    }

    // ---- containers -------------------------------------------------------------------------

    static class Data extends DataOutputStream
    {
        /**
         * The wrapped stream is always a ByteArrayOutputStream, which makes the cast in bytes()
         * valid.
         */
        Data() { super(new ByteArrayOutputStream()); }
        /**
         * Returns a copy of everything written so far.
         */
        byte[] bytes() { return ((ByteArrayOutputStream)out).toByteArray(); }
    }

    /** An offset table: short n, n ints (the end of each item), then the items. */
    static byte[] table(List<byte[]> items) throws IOException
    {
        // Items of 3 and 5 bytes give short 2, int 3, int 8 and then the 8 item bytes, 18 bytes in
        // all. The ends are counted from the first item, so item k runs from the end of item k-1,
        // or 0, to its own end. An empty list gives only the short 0.
        Data d = new Data();
        d.writeShort(items.size());
        int end = 0;
        for(byte[] item : items)
            d.writeInt(end += item.length);
        for(byte[] item : items)
            d.write(item);
        return d.bytes();
    }

    static void save(String name, byte[] data) throws IOException
    {
        // Replaces any earlier file of the same name, and the stream is closed even when the write
        // fails.
        try(FileOutputStream f = new FileOutputStream(new File(out, name)))
        {
            f.write(data);
        }
    }

    /** Prefix that the image loaders skip or read: kind byte (when asked), 4 skipped bytes, length. */
    static byte[] imageItem(boolean kindByte, byte[] packed) throws IOException
    {
        // For example, a 100-byte packed image with the kind byte becomes 1 + 4 + 4 + 100 = 109
        // bytes.
        Data d = new Data();
        if(kindByte)
            d.writeByte(0);
        d.writeInt(0);
        d.writeInt(packed.length);
        d.write(packed);
        return d.bytes();
    }

    // ---- packed images ----------------------------------------------------------------------

    /** Pixels of palette indices, drawn as flat rectangles. */
    static class Picture
    {
        final int w, h;
        /**
         * Row-major pixel storage: the pixel at (x, y) sits at y * w + x.
         */
        final byte px[];
        Picture(int w, int h) { this.w = w; this.h = h; px = new byte[w * h]; }
        /**
         * The rectangle is not clipped. Callers keep it inside the picture: a rectangle past the
         * right edge spills into the next row, and one past the bottom throws.
         */
        void fill(int x, int y, int fw, int fh, int index)
        {
            for(int j = y; j < y + fh; j++)
                for(int i = x; i < x + fw; i++)
                    px[j * w + i] = (byte)index;
        }
    }

    /** Collects the colours of a picture; index 0 is the transparent one where there is one. */
    static class Palette
    {
        /**
         * Colours in the order they are first used, which makes that order their palette indices.
         */
        final List<Integer> colours = new ArrayList<>();
        /**
         * The key colour fills index 0, and pixels never filled keep 0, so they are transparent.
         */
        Palette(boolean transparent) { if(transparent) colours.add(0xff00ff); }
        int of(int rgb)
        {
            // Linear search: a repeated colour keeps its first index. For example, the three
            // 0x2e8b57 and 0xff8c00 fills in writeGlobal each share one entry.
            if(!colours.contains(rgb))
                colours.add(rgb);
            return colours.indexOf(rgb);
        }
        int[] rgb()
        {
            int a[] = new int[colours.size()];
            for(int i = 0; i < colours.size(); i++)
                a[i] = colours.get(i);
            return a;
        }
    }

    /**
     * The packed image of GameCanvas.decodeImage: header, first palette, PNG scanlines, the
     * Adler-32 and IDAT CRC-32 of those scanlines and then of the mirrored ones, further palettes.
     */
    static byte[] pack(Picture p, int bpp, boolean transparent, int[]... palettes) throws IOException
    {
        Data d = new Data();
        // Bit 30 is the transparency flag, bpp starts at bit 26, width at bit 17 and height at bit
        // 8, and the low byte holds the colour count minus one. The width has 9 bits and the
        // height 9 bits, so each stays below 512. The font atlas, 256 wide with 2 colours at 1
        // bpp, sets bit 30, 1 << 26, 256 << 17, its height << 8, and 1.
        d.writeInt((transparent ? 1 << 30 : 0) | bpp << 26 | p.w << 17 | p.h << 8 | palettes[0].length - 1);
        writePalette(d, palettes[0]);
        // 256 by 32 at 4 bpp gives 32 rows of 129 bytes, 4128 in all. The limit keeps the length
        // within the 16 bits that writeChecks stores.
        byte rows[] = scanlines(p, bpp, false);
        if(rows.length > 65535)
            throw new IOException("image too large for one stored block: " + p.w + " x " + p.h);
        d.write(rows);
        writeChecks(d, rows);
        // Only the checks of the flipped rows are written, not the rows themselves. They are
        // computed from the same pixels read right to left.
        writeChecks(d, scanlines(p, bpp, true));
        // The header counts only the first palette. Every caller passes extra palettes of that
        // same length: 2 colours for the font, 4 for the tiles.
        for(int i = 1; i < palettes.length; i++)
            writePalette(d, palettes[i]);
        return d.bytes();
    }

    static void writePalette(Data d, int[] palette) throws IOException
    {
        for(int rgb : palette)
        {
            // writeByte keeps the low 8 bits, so these three writes give red, green and blue, and
            // any bits above 24 are dropped.
            d.writeByte(rgb >> 16);
            d.writeByte(rgb >> 8);
            d.writeByte(rgb);
        }
    }

    static byte[] scanlines(Picture p, int bpp, boolean mirrored)
    {
        // Each row has one byte in front of its packed pixels. That byte stays 0 from the array's
        // zero fill, which is PNG filter type None. For example, 8 pixels at 2 bpp need (16 + 7) /
        // 8 + 1 = 3 bytes.
        int rowBytes = (p.w * bpp + 7) / 8 + 1;
        byte rows[] = new byte[rowBytes * p.h];
        for(int y = 0; y < p.h; y++)
            for(int x = 0; x < p.w; x++)
            {
                int v = p.px[y * p.w + (mirrored ? p.w - 1 - x : x)] & 0xff;
                int bit = x * bpp;
                // Pixels are packed from the high bit down. At 2 bpp, x = 1 starts at bit 2 and is
                // shifted by 8 - 2 - 2 = 4, filling bits 5 and 4. The OR works because the array
                // starts zeroed.
                rows[y * rowBytes + 1 + bit / 8] |= v << 8 - bpp - bit % 8;
            }
        return rows;
    }

    /** The zlib Adler-32 of the scanlines and the CRC-32 of the IDAT chunk that holds them. */
    static void writeChecks(Data d, byte[] rows) throws IOException
    {
        Adler32 adler = new Adler32();
        adler.update(rows);
        // The int cast keeps all 32 bits of the unsigned checksum.
        int a = (int)adler.getValue();
        int len = rows.length;
        CRC32 crc = new CRC32();
        crc.update("IDAT".getBytes(StandardCharsets.US_ASCII));
        // The CRC covers these seven bytes before the rows: the last four are the row length, low
        // byte first, and its one's complement, also low byte first.
        crc.update(new byte[] {0x78, (byte)0x9c, 1, (byte)len, (byte)(len >> 8), (byte)~len, (byte)(~len >> 8)});
        crc.update(rows);
        // The Adler-32 follows the rows in big-endian order.
        crc.update(new byte[] {(byte)(a >> 24), (byte)(a >> 16), (byte)(a >> 8), (byte)a});
        d.writeInt(a);
        d.writeInt((int)crc.getValue());
    }

    // ---- strings ----------------------------------------------------------------------------

    static void writeStrings() throws IOException
    {
        List<byte[]> tables = new ArrayList<>();
        // Tables are read from t0 upward and stop at the first missing number, so a gap in the
        // file numbers hides every table after it.
        for(int k = 0; new File(in, "t" + k + ".txt").exists(); k++)
        {
            // readAllLines drops the line ends, and a blank line in the middle of a file becomes
            // an empty string that still counts.
            List<String> lines = Files.readAllLines(new File(in, "t" + k + ".txt").toPath(), StandardCharsets.UTF_8);
            Data d = new Data();
            d.writeShort(lines.size());
            for(String s : lines)
                d.writeUTF(s);
            tables.add(d.bytes());
        }
        save("t", table(tables));
    }

    // ---- font -------------------------------------------------------------------------------

    /**
     * Every glyph is a cell 9 pixels high with the baseline after row 6, so its foot, 7 px below
     * the text's y, leaves room for descenders. The three palettes are the three text colours.
     */
    static void writeFont() throws IOException
    {
        final int cellH = 9, width = 256;
        Font font = new Font(FONT, Font.BOLD, 8);
        // When a family is unknown, the Font constructor falls back to another family, so
        // comparing the family name is what detects that the font is missing.
        if(!font.getFamily().equals(FONT))
            throw new IOException("font " + FONT + " is not installed");
        // A 16-pixel-wide scratch cell: ink that lands right of column 15 is lost.
        BufferedImage scratch = new BufferedImage(16, cellH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scratch.createGraphics();
        // With anti-aliasing off, each pixel is either black or white, so the threshold on the
        // blue channel marks ink exactly.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        List<boolean[][]> glyphs = new ArrayList<>();
        for(char c : CHARS.toCharArray())
        {
            g.setColor(Color.BLACK);
            // Clears the previous glyph before the next one is drawn.
            g.fillRect(0, 0, 16, cellH);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 1, 7);
            // Finds the leftmost and rightmost inked columns, so each glyph is trimmed to its
            // visible width. Blank columns inside a glyph are kept.
            int left = 16, right = -1;
            for(int x = 0; x < 16; x++)
                for(int y = 0; y < cellH; y++)
                    if((scratch.getRGB(x, y) & 0xff) > 127)
                    {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
            // A glyph with no ink takes its advance width as blank columns, and at least one
            // column.
            if(right < 0)
            {
                left = 0;
                right = Math.max(fm.charWidth(c), 1) - 1;
            }
            // Indexed as [column][row].
            boolean cell[][] = new boolean[right - left + 1][cellH];
            for(int x = left; x <= right; x++)
                for(int y = 0; y < cellH; y++)
                    cell[x - left][y] = (scratch.getRGB(x, y) & 0xff) > 127;
            glyphs.add(cell);
        }
        Data anim = new Data();
        // The header is short 0 and the glyph count, followed by 4 bytes per glyph: x, y, width
        // and height in the atlas.
        anim.writeShort(0);
        anim.writeShort(glyphs.size());
        int x = 0, y = 0;
        List<int[]> places = new ArrayList<>();
        for(boolean[][] cell : glyphs)
        {
            // Shelf packing: a glyph that would pass column 256 starts a new 9-pixel row. For
            // example, x = 250 with width 7 gives 257, so x becomes 0 and y grows by 9.
            if(x + cell.length > width)
            {
                x = 0;
                y += cellH;
            }
            places.add(new int[] {x, y});
            // Each value is cut to its low 8 bits.
            anim.write(new byte[] {(byte)x, (byte)y, (byte)cell.length, (byte)cellH});
            x += cell.length;
        }
        // The height reaches past the last shelf's top by one cell.
        Picture p = new Picture(width, y + cellH);
        for(int i = 0; i < glyphs.size(); i++)
        {
            boolean cell[][] = glyphs.get(i);
            for(int cx = 0; cx < cell.length; cx++)
                for(int cy = 0; cy < cellH; cy++)
                    if(cell[cx][cy])
                        p.px[(places.get(i)[1] + cy) * width + places.get(i)[0] + cx] = 1;
        }
        // The three palettes differ only in the ink colour at index 1.
        byte packed[] = pack(p, 1, true, new int[] {0, 0xc04000}, new int[] {0, 0xffffff}, new int[] {0, 0xffd800});
        Data bin = new Data();
        // These bytes match imageItem(false, packed).
        bin.writeInt(0);
        bin.writeInt(packed.length);
        bin.write(packed);
        save("font.bin", bin.bytes());
        save("font.anim", anim.bytes());
    }

    // ---- global data ------------------------------------------------------------------------

    /** A HudElement item: image index, frame count, six shorts a frame. */
    static byte[] element(int image, int[][] frames) throws IOException
    {
        Data d = new Data();
        // One byte each for the image index and the frame count, so more than 255 frames would be
        // cut to the low byte. An element takes 2 + 12 bytes per frame, so the 11-frame bar takes
        // 134.
        d.writeByte(image);
        d.writeByte(frames.length);
        for(int[] f : frames)
            for(int v : f)
                d.writeShort(v);
        return d.bytes();
    }

    /**
     * /ia holds one image with every global element's frames; /aa the elements: 0 the HUD (also
     * the HUD variant), 1 the stats icons, 2 the loading bar, 3 and 4 the message portraits of
     * stages 3 and 7.
     */
    static void writeGlobal() throws Exception
    {
        // Later fills paint over earlier ones. Thirteen different colours plus the key make 14
        // entries, which fits the 16 that 4 bpp allows.
        Palette pal = new Palette(true);
        Picture p = new Picture(256, 32);
        p.fill(0, 0, 128, 16, pal.of(0x2f4f2f));
        // Draws a one-pixel line over the bottom row of the first rectangle.
        p.fill(0, 15, 128, 1, pal.of(0x8fbc8f));
        p.fill(92, 4, 6, 8, pal.of(0x00e5ee));
        p.fill(128, 0, 10, 10, pal.of(0x2e8b57));
        p.fill(138, 0, 8, 8, pal.of(0xe0303a));
        p.fill(146, 0, 20, 18, pal.of(0x2e8b57));
        p.fill(158, 4, 3, 3, pal.of(0xffffff));
        p.fill(166, 0, 10, 10, pal.of(0xff8c00));
        p.fill(176, 0, 8, 8, pal.of(0x606060));
        p.fill(184, 0, 12, 12, pal.of(0xc0c0c0));
        p.fill(196, 0, 12, 12, pal.of(0xffd700));
        p.fill(208, 0, 12, 12, pal.of(0xff8c00));
        p.fill(220, 0, 24, 18, pal.of(0x8a2be2));
        p.fill(0, 18, 24, 14, pal.of(0x4169e1));
        p.fill(24, 20, 98, 6, pal.of(0xffd700));
        p.fill(122, 20, 98, 6, pal.of(0x404040));
        List<byte[]> images = new ArrayList<>();
        // A table holding a single image: /ia has one item.
        images.add(imageItem(true, pack(p, 4, true, pal.rgb())));
        save("ia", table(images));

        // An all-zero frame that fills the slots which have no picture.
        int none[] = {0, 0, 0, 0, 0, 0};
        List<byte[]> elements = new ArrayList<>();
        // Each frame's first four values repeat a rectangle filled above, such as the 10 by 10
        // square at x 128.
        elements.add(element(0, new int[][] {
            {0, 0, 128, 16, 0, 0}, {128, 0, 10, 10, 0, 3}, {138, 0, 8, 8, 0, 0}, {146, 0, 20, 18, 2, 1},
            none, none, {166, 0, 10, 10, 0, 3}, {176, 0, 8, 8, 0, 0}}));
        elements.add(element(0, new int[][] {
            {184, 0, 12, 12, 0, -12}, none, {196, 0, 12, 12, 0, -12}, none, none, {208, 0, 12, 12, 0, -12}}));
        int bar[][] = new int[11][];
        for(int i = 0; i <= 10; i++)
            bar[i] = new int[] {122 - 98 * i / 10, 20, 98, 6, 0, -10};
        elements.add(element(0, bar));
        elements.add(element(0, new int[][] {{220, 0, 24, 18, 2, 1}}));
        elements.add(element(0, new int[][] {{0, 18, 24, 14, 2, 2}}));
        save("aa", table(elements));

        List<byte[]> sounds = new ArrayList<>();
        // Nine 5-byte items: a 0 byte, the ASCII letters S, N, D, and a digit from 0 to 8.
        for(int i = 0; i < 9; i++)
            sounds.add(new byte[] {0, 'S', 'N', 'D', (byte)('0' + i)});
        save("sou", table(sounds));

        // The start screens' pictures, in the order GameCanvas names them.
        int sizes[][] = {{100, 40, 0x2e8b57, 0xffd700}, {100, 30, 0x4169e1, 0xffffff}, {78, 30, 0xb22222, 0xffffff}, {120, 90, 0x87ceeb, 0x2e8b57}};
        // Only names of lowercase letters and underscores match. Each match takes the next row of
        // sizes in order, so more than four matches would throw.
        Matcher m = Pattern.compile("createImage\\(\"/([a-z_]+\\.png)\"\\)").matcher(new String(Files.readAllBytes(canvas.toPath()), StandardCharsets.UTF_8));
        for(int i = 0; m.find(); i++)
            picture(m.group(1), sizes[i][0], sizes[i][1], sizes[i][2], sizes[i][3]);
    }

    /** A plain picture for the start screens: a field of one colour with a band of another. */
    static void picture(String name, int w, int h, int field, int band) throws IOException
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(field));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(band));
        // The band starts two thirds of the way down and is a sixth of the height tall. For h = 30
        // it covers rows 20 to 24.
        g.fillRect(0, h * 2 / 3, w, h / 6);
        ImageIO.write(img, "png", new File(out, name));
    }

    // ---- the level --------------------------------------------------------------------------

    static class Level
    {
        /**
         * A type line maps the name to {index, then its six numbers}. writeTables and writeSprites
         * read the second number as the count of param shorts, the third to fifth as table rows,
         * and the last two as width and height.
         */
        final Map<String, int[]> types = new HashMap<>();
        /**
         * A type's index is its place in this list. A repeated name adds a second entry, and the
         * map keeps only the later index.
         */
        final List<String> typeNames = new ArrayList<>();
        final List<String[]> frames = new ArrayList<>();
        final List<String> map = new ArrayList<>();
        final List<String[]> sprites = new ArrayList<>();
        final List<String> spriteNames = new ArrayList<>();
        final List<List<String[]>> scenes = new ArrayList<>();
        final List<String[]> stages = new ArrayList<>();

        Level(File f) throws IOException
        {
            boolean inMap = false;
            for(String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            {
                // A blank line becomes a single empty word and falls to the default case.
                String w[] = line.trim().split("\\s+");
                if(inMap)
                {
                    // Inside a map block only the first word of each line is kept, so map rows
                    // must not contain spaces.
                    if(w[0].equals("end"))
                        inMap = false;
                    else
                        map.add(w[0]);
                    continue;
                }
                switch(w[0])
                {
                case "type":
                    typeNames.add(w[1]);
                    // Needs all seven words after the type name. A missing word throws
                    // ArrayIndexOutOfBoundsException, and a non-number throws
                    // NumberFormatException.
                    types.put(w[1], new int[] {typeNames.size() - 1, num(w[2]), num(w[3]), num(w[4]), num(w[5]), num(w[6]), num(w[7])});
                    break;
                case "frame":
                    frames.add(w);
                    break;
                case "map":
                    inMap = true;
                    break;
                case "sprite":
                    spriteNames.add(w[1]);
                    sprites.add(w);
                    break;
                case "scene":
                    scenes.add(new ArrayList<>());
                    // The scene line itself is the first entry of its list, and writeSprites reads
                    // it as the head.
                    scenes.get(scenes.size() - 1).add(w);
                    break;
                case "step":
                    // Steps join the latest scene, so a step before any scene line throws.
                    scenes.get(scenes.size() - 1).add(w);
                    break;
                case "stage":
                    stages.add(w);
                    break;
                default:
                    break;
                }
            }
        }

        static int num(String s)
        {
            return Integer.parseInt(s);
        }

        void write() throws Exception
        {
            writeTables();
            writeArt();
            writeMap();
            writeSprites();
        }

        /** /c: the per-type tables, the places of the level's data, and the curves. */
        void writeTables() throws IOException
        {
            // The type index must stay below 17, or the row writes below throw.
            final int n = 17;
            byte rows[][] = new byte[5][n];
            int sizes[] = new int[n];
            // The map's order does not matter, because each type writes only its own column.
            for(int t[] : types.values())
            {
                rows[0][t[0]] = (byte)t[1];
                rows[2][t[0]] = (byte)t[2];
                rows[3][t[0]] = (byte)t[3];
                rows[4][t[0]] = (byte)t[4];
                sizes[t[0]] = t[5] << 8 | t[6];
            }
            // Row 1 names the global elements: 5 the HUD, 1 its variant, 3 the stats icons, 16 the
            // loading bar, 10 and 9 the portraits.
            rows[1][5] = 0;
            rows[1][1] = 0;
            rows[1][3] = 1;
            rows[1][16] = 2;
            rows[1][10] = 3;
            rows[1][9] = 4;
            Data d = new Data();
            // Layout: n, then five rows of n bytes, then n ints of width << 8 | height.
            d.writeByte(n);
            for(byte row[] : rows)
                d.write(row);
            for(int s : sizes)
                d.writeInt(s);
            d.writeByte(PLACES);
            d.writeByte(LEVEL_ELEMENT);
            d.writeByte(LEVEL_IMAGE);
            d.writeByte(2);
            d.writeByte(STAGES);
            d.write(new byte[STAGES]);
            d.write(new byte[STAGES]);
            // Each stage's first mask has only bit 5 set (value 32), and the second mask below has
            // only bit 1 set (value 2).
            for(int i = 0; i < STAGES; i++)
                d.writeLong(1L << LEVEL_ELEMENT);
            for(int i = 0; i < STAGES; i++)
                d.writeLong(1L << LEVEL_IMAGE);
            for(int i = 0; i < STAGES; i++)
                d.writeLong(0L);
            for(int i = 0; i <= 32; i++)
                d.writeShort((int)Math.round(256 * Math.sin(i * Math.PI / 64)));
            for(int i = 0; i < 130; i++)
                d.writeShort(0);
            save("c", d.bytes());
        }

        /** /ib: the actors' frames side by side; /ab: the element that cuts them out. */
        void writeArt() throws IOException
        {
            // Frames sit side by side: the width is the sum of their widths and the height is the
            // tallest frame.
            int w = 0, h = 0;
            for(String f[] : frames)
            {
                w += num(f[1]);
                h = Math.max(h, num(f[2]));
            }
            Palette pal = new Palette(true);
            Picture p = new Picture(w, h);
            int cut[][] = new int[frames.size()][];
            int x = 0;
            for(int i = 0; i < frames.size(); i++)
            {
                String f[] = frames.get(i);
                // A colour of "-" skips the base fill, so the frame stays transparent apart from
                // its extra rectangles.
                if(!f[3].equals("-"))
                    p.fill(x, 0, num(f[1]), num(f[2]), pal.of(Integer.parseInt(f[3], 16)));
                // Extra rectangles come in groups of five words: dx, dy, w, h and a hex colour. A
                // line of 14 words gives two rectangles, at k = 4 and k = 9. A tail shorter than
                // five words is ignored.
                for(int k = 4; k + 4 < f.length; k += 5)
                    p.fill(x + num(f[k]), num(f[k + 1]), num(f[k + 2]), num(f[k + 3]), pal.of(Integer.parseInt(f[k + 4], 16)));
                // Frame i cuts its own column of the strip, with its last two values zero.
                cut[i] = new int[] {x, 0, num(f[1]), num(f[2]), 0, 0};
                x += num(f[1]);
            }
            List<byte[]> one = new ArrayList<>();
            // At 4 bpp, the 16 palette entries hold the key plus up to 15 frame colours.
            one.add(imageItem(true, pack(p, 4, true, pal.rgb())));
            save("ib", table(one));
            // The list is reused for /ab, whose single element takes every frame from image
            // LEVEL_IMAGE.
            one.set(0, element(LEVEL_IMAGE, cut));
            save("ab", table(one));
        }

        /**
         * /m0: layer 0 the ground and sky (tileset 0), layer 1 grass on the ground's top
         * (tileset 1), layer 2 the collision layer (1 solid). /l0 and /l1 are the tilesets;
         * tileset 0 has a palette for the day, the dusk (stages 3, 4, 6, 7) and the night (5).
         */
        void writeMap() throws IOException
        {
            // The width comes from the first row, so every row must be at least that long or
            // charAt throws. An empty map throws here.
            int cols = map.get(0).length(), rows = map.size();
            Data d = new Data();
            d.writeByte(3);
            byte layers[][] = new byte[3][cols * rows];
            for(int y = 0; y < rows; y++)
                for(int x = 0; x < cols; x++)
                {
                    char c = map.get(y).charAt(x);
                    // For example, a column reading ".", "#", "#" makes the first "#" a top cell
                    // (tile 1) and the second an inner cell (tile 2).
                    boolean top = y == 0 || map.get(y - 1).charAt(x) != c;
                    layers[0][y * cols + x] = (byte)(c == '#' ? top ? 1 : 2 : c == '=' ? 3 : 0);
                    // Grass tile 0 goes only on the top ground cells, and every other cell gets
                    // 127.
                    layers[1][y * cols + x] = (byte)(c == '#' && top ? 0 : 127);
                    // Every character except '.' is solid, '=' included.
                    layers[2][y * cols + x] = (byte)(c == '.' ? 0 : 1);
                }
            for(int k = 0; k < 3; k++)
            {
                // The byte ahead of each layer names its tileset, 1 only for the grass layer. It
                // is followed by the size and then cols * rows bytes in row order.
                d.writeByte(k == 1 ? 1 : 0);
                d.writeShort(cols);
                d.writeShort(rows);
                d.write(layers[k]);
            }
            save("m0", d.bytes());

            // Four 8 by 8 tiles side by side. Tile 0 is all index 0. Tile 1 is index 1 with its
            // top two rows index 2. Tile 2 is plain index 1. Tile 3 is index 3 with its bottom row
            // index 2.
            Picture tiles = new Picture(32, 8);
            tiles.fill(8, 0, 8, 8, 1);
            tiles.fill(8, 0, 8, 2, 2);
            tiles.fill(16, 0, 8, 8, 1);
            tiles.fill(24, 0, 8, 8, 3);
            tiles.fill(24, 7, 8, 1, 2);
            // At 2 bpp with no transparency, each of the three palettes fills all four indices.
            save("l0", imageItem(true, pack(tiles, 2, false,
                new int[] {0x87ceeb, 0x8b5a2b, 0x5c3a1a, 0x909090},
                new int[] {0xc08080, 0x7a4a2a, 0x4a2a10, 0x806070},
                new int[] {0x101838, 0x40301a, 0x20180c, 0x404050})));
            // Index 1 marks the grass blades. Every other pixel stays 0, the transparent index.
            Picture grass = new Picture(8, 8);
            grass.fill(0, 0, 8, 2, 1);
            grass.fill(1, 2, 1, 1, 1);
            grass.fill(5, 2, 1, 1, 1);
            save("l1", imageItem(true, pack(grass, 1, true, new int[] {0, 0x3cb043})));
        }

        /**
         * /s: a block per stage: two ignored shorts, the label table, the sprite records (type,
         * flags, x, y, two free bytes, bounds, params) and the scenes.
         */
        void writeSprites() throws IOException
        {
            List<byte[]> blocks = new ArrayList<>();
            // Each stage gets a block with every sprite and every scene. Blocks differ only in the
            // stage's label byte and in the "@" labels resolved from it.
            for(String stage[] : stages)
            {
                Data records = new Data();
                for(String s[] : sprites)
                {
                    // A sprite naming an unknown type gets null here, and the build fails at t[0].
                    int t[] = types.get(s[2]);
                    int x = num(s[4]), y = num(s[5]);
                    int b = 6;
                    int param = 0;
                    // The word after the position is a param only when it is not "bounds".
                    if(s.length > b && !s[b].equals("bounds"))
                        param = num(s[b++]);
                    // The default bounds are the type's box at x, y. For example, a 16 by 24 type
                    // at 40, 100 gives 40, 100, 56, 124.
                    int bounds[] = {x, y, x + t[5], y + t[6]};
                    if(s.length > b)
                        for(int k = 0; k < 4; k++)
                            bounds[k] = num(s[b + 1 + k]);
                    records.writeShort(t[0]);
                    records.writeShort(num(s[3]));
                    records.writeShort(x);
                    records.writeShort(y);
                    records.writeShort(0);
                    for(int v : bounds)
                        records.writeShort(v);
                    // Params start at byte 18 of the record, the offset Actor reads as a pickup's
                    // sort. A record is 18 + 2 * t[1] bytes long.
                    for(int k = 0; k < t[1]; k++)
                        records.writeShort(param);
                }
                Data d = new Data();
                d.writeShort(0);
                d.writeShort(0);
                d.writeByte(num(stage[1]));
                d.writeShort(sprites.size());
                // The byte length of the records, so the scenes that follow can be found.
                d.writeInt(records.size());
                d.write(records.bytes());
                d.writeByte(scenes.size());
                for(List<String[]> scene : scenes)
                {
                    String head[] = scene.get(0);
                    d.writeShort(num(head[1]));
                    // The head's words from the third on name the scene's members, so the count is
                    // its length minus two.
                    d.writeByte(head.length - 2);
                    for(int m = 2; m < head.length; m++)
                    {
                        Data steps = new Data();
                        int count = 0;
                        for(String step[] : scene)
                        {
                            // Only the steps whose second word names this member belong to its
                            // list.
                            if(step == head || !step[1].equals(head[m]))
                                continue;
                            count++;
                            // Both step kinds take 8 bytes: the tick short, an action byte, an
                            // argument byte and four more bytes. This matches the steps that Actor
                            // reads in blocks of 8.
                            steps.writeShort(num(step[2]));
                            if(step[3].equals("walk"))
                            {
                                steps.writeByte(1);
                                steps.writeByte(num(step[4]));
                                steps.writeShort(num(step[5]));
                                steps.writeShort(num(step[6]));
                            } else
                            {
                                String label = step[4];
                                steps.writeByte(2);
                                // "@n" takes the stage line's word at 1 + n. For example, "@1"
                                // reads stage[2]. Any other label is a literal number.
                                steps.writeByte(label.startsWith("@") ? num(stage[1 + num(label.substring(1))]) : num(label));
                                steps.writeInt(0);
                            }
                        }
                        // A name with no sprite gives -1, written as 0xffff.
                        d.writeShort(spriteNames.indexOf(head[m]));
                        d.writeByte(count);
                        d.write(steps.bytes());
                    }
                }
                blocks.add(d.bytes());
            }
            save("s", table(blocks));
        }
    }
}
