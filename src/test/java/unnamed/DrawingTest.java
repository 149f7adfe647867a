/*
 * Checks the software drawing code on small Bitmaps: label backgrounds and borders, stretched and
 * animated image layers, label text in a bitmap font and the system font, PNG transparency, and
 * the wrapping of a sprite that slides over the board's edge. Helpers build Bitmaps from ARGB
 * arrays and read single pixels back as RGB, so each test paints into a fresh white Bitmap and
 * asserts colours at chosen points. One board from Phone.start serves the whole class, and tests
 * that change its fields or DisplayScale.factor put them back in finally blocks.
 */
package unnamed;

import static org.junit.Assert.*;

import com.dorrenix.minifc.miniawt.DisplayScale;
import com.dorrenix.smartbunny.digin.BoardScene;
import com.dorrenix.smartbunny.digin.Phone;
import java.awt.image.*;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.*;

public class DrawingTest {
    static BoardScene board;

    @BeforeClass
    public static void start() throws Exception {
        board = Phone.start();
    }

    /**
     * Locks the bitmap to read its indices array at origin plus row times width, and masks off
     * alpha so results compare with plain RGB values.
     */
    static int at(Bitmap b, int x, int y) {
        b.lock();
        int p = b.indices[b.origin + y * b.width + x] & 0xffffff;
        b.release();
        return p;
    }

    static void eq(Bitmap b, int x, int y, int c) {
        assertEquals(c, at(b, x, y));
    }

    static Bitmap img(int w, int h, int... argb) {
        return new Bitmap(Image.createRGBImage(argb, w, h, true));
    }

    /**
     * Packs x and y into separate bit fields so every source pixel gets its own colour; g(1, 2) is
     * 0x102011.
     */
    static int g(int x, int y) {
        return x << 20 | y << 12 | 17;
    }

    /** From x 0 on, '.' is blank, 'r' red, 'b' blue. */
    static void row(Bitmap t, int y, String s) {
        for (int x = 0; x < s.length(); x++)
            eq(t, x, y, s.charAt(x) == 'r' ? 0xff0000 : s.charAt(x) == 'b' ? 255 : 0xffffff);
    }

    /** Under the marker row, '@' is blank and 1 wide, 'A' red and 2, 'B' blue and 3; 2 high. */
    static TextRenderer font() {
        // Row 0 is green at columns 0, 1 and 3, the first columns of the 1, 2 and 3 wide glyphs;
        // in rows 1 and 2, column 0 is transparent, 1 and 2 red and 3 to 5 blue.
        int[] p = new int[18];
        for (int x = 0; x < 6; x++) {
            p[x] = x < 2 || x == 3 ? 0xff00ff00 : 0xff000000;
            p[6 + x] = p[12 + x] = x == 0 ? 0 : x < 3 ? 0xffff0000 : 0xff0000ff;
        }
        return new TextRenderer(img(6, 3, p), 3, 1, 1, 64, 0, false);
    }

    static CharSource cs(String s) {
        return CharSource.obtain(s);
    }

    static byte[] png(BufferedImage b) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(b, "png", o);
        return o.toByteArray();
    }

    /** Where colour c is: left, right, bottom. */
    static int[] span(Bitmap b, int c) {
        // 99 is above every width used here, and since the scan runs row by row, the last match's
        // y is the bottom.
        int[] r = {99, -1, -1};
        for (int y = 0; y < b.height; y++)
            for (int x = 0; x < b.width; x++)
                if (at(b, x, y) == c)
                    r = new int[] {Math.min(r[0], x), Math.max(r[1], x), y};
        return r;
    }

    @Test
    public void backgroundAndBorders() {
        Bitmap t = new Bitmap(16, 16);
        Label l = new Label(0, 0, 6, 6);
        l.backColor = 0x112233;
        l.borderColor = l.altBorderColor = 0x808080;
        // The border lands at 11,11, just past the 6-pixel span from 5 to 10, while the corner at
        // 5,5 holds the background.
        l.paint(t.graphics, false, 5, 5, 0, false);
        eq(t, 11, 11, 0x808080);
        eq(t, 5, 5, 0x112233);
        // 65536 is unity, so 131072 paints at double scale; the finally block restores unity so
        // later tests are not scaled.
        DisplayScale.factor = 131072;
        try {
            l.paint(t, true, 5, 5, 0, false);
        } finally {
            DisplayScale.factor = 65536;
        }
        eq(t, 5, 8, 0x808080);
        eq(t, 6, 6, 0x112233);
        // Style 1 draws a two-tone border, light at 10,4 and dark at 10,5.
        l.borderStyle = 1;
        l.paint(t, true, 5, 5, 0, false);
        eq(t, 10, 4, 0xc0c0c0);
        eq(t, 10, 5, 0x404040);
        // State 1 switches to the alt fields: alt style 2 puts the tones the other way round at
        // 4,10 and 5,10, and the alt background fills 5,5.
        l.state = 1;
        l.altBorderStyle = 2;
        l.altBackColor = 0x445566;
        l.paint(t, true, 5, 5, 0, false);
        eq(t, 4, 10, 0x404040);
        eq(t, 5, 10, 0xc0c0c0);
        eq(t, 5, 5, 0x445566);
    }

    @Test
    public void layerPaths() {
        Bitmap t = new Bitmap(16, 4);
        // The fourth pixel has zero alpha, so wherever it is drawn the colour beneath shows
        // through.
        Layer ly = new Layer(img(2, 2, 0xff102030, 0xff405060, 0xff708090, 0xa0b0c0));
        Label l = new Label(0, 0, 2, 2);
        l.setLayers(ly, null, null, 1, 0, 1, 2, false);
        // With these extra layer arguments, only source pixel 1,0 shows, at the origin; 0,1 and
        // 1,0 keep the target's white.
        l.copy().paint(t, true, 0, 0, 0, false);
        eq(t, 0, 0, 0x405060);
        eq(t, 0, 1, 0xffffff);
        eq(t, 1, 0, 0xffffff);
        // Stretched over 4 by 4, each source pixel covers 2 by 2: target 5,1 is local 1,1 and
        // reads source 0,0, while 6,0 reads source 1,0.
        l.setSize(4, 4);
        l.setLayers(ly, null, null);
        l.backColor = 255;
        l.paint(t, true, 4, 0, 0, false);
        eq(t, 5, 1, 0x102030);
        eq(t, 6, 0, 0x405060);
        // Effect 1 turns 0x102030 into 0x506070, and the transparent corner lets the blue
        // background show at 11,3.
        l.effect = 1;
        l.paint(t, true, 8, 0, 0, false);
        eq(t, 9, 1, 0x506070);
        eq(t, 11, 3, 255);
        // With transparent set, 13,1 shows the plain source colour again and 15,3 is still blue.
        l.transparent = true;
        l.paint(t, true, 12, 0, 0, false);
        eq(t, 13, 1, 0x102030);
        eq(t, 15, 3, 255);

        // Two layers with two frames each: the bottom one is animated, and the top one is
        // transparent in frame 0 and green in frame 1.
        Layer a = new Layer(img(1, 1, 0xff000001));
        a.frames = new Bitmap[] {a.bitmap, img(1, 1, 0xff000002)};
        Layer o = new Layer(img(1, 1, 0));
        o.frames = new Bitmap[] {o.bitmap, img(1, 1, 0xff00ff00)};
        a.frameCount = o.frameCount = 2;
        a.animated = true;
        l = new Label(0, 0, 1, 1);
        l.setLayers(a, null, o);
        // The first paint draws frame 0 and advances; the second, with the same flag, draws frame
        // 1 with green on top; the third flips the flag and advances past the last frame back to
        // 0.
        l.paint(t, true, 0, 0, 0, true);
        eq(t, 0, 0, 1);
        l.paint(t, true, 0, 0, 0, true);
        eq(t, 0, 0, 0xff00);
        l.paint(t, true, 0, 0, 0, false);
        assertEquals(0, a.currentFrame());

        // A 4 by 1 label over the 2 by 2 layer: the call with true returns false, while the call
        // with false returns true and leaves the layer's own bitmap stretched, with source column
        // 1 now at x 2.
        l = new Label(0, 0, 4, 1);
        l.setLayers(ly, null, null);
        assertFalse(l.resizeLayers(true));
        assertTrue(l.resizeLayers(false));
        eq(ly.bitmap, 2, 0, 0x405060);
    }

    @Test
    public void labelText() {
        Label l = new Label(0, 0, 12, 2);
        // The escapes convert as ^c to a colon, ^q to a double quote and a backslash followed by n
        // to a newline.
        l.setText("A^c^q\\nB");
        assertEquals("A:\"\nB", l.getText().toString());
        l.setText("Ab");
        l.altSkin = font();
        l.padding = 0;
        // State 1 selects the test font as alt skin, which draws 'A' as the red glyph and 'b' as
        // the blue 3-wide one, after one blank column.
        l.state = 1;
        Bitmap t = new Bitmap(12, 2);
        l.paint(t, true, 0, 0, 0, false);
        row(t, 0, ".rrbbb......");
        // With a margin and alignment 2, the glyphs end at column 10 and leave column 11 blank;
        // this paint goes through the Graphics path.
        l.hasMargin = true;
        l.alignment = 2;
        t = new Bitmap(12, 2);
        l.paint(t.graphics, false, 0, 0, 0, false);
        row(t, 1, "......rrbbb.");
        l.setSize(60, 40);
        l.altTextColor = 0xff00;
        l.shadowColor = 128;
        // Forcing the system font lets span find the green text and its 128-blue shadow; the
        // finally block resets the flag for later tests.
        Config.systemFontsOnly = true;
        try {
            t = new Bitmap(60, 40);
            l.paint(t, true, 0, 0, 0, false);
        } finally {
            Config.systemFontsOnly = false;
        }
        // The text sits past x 40, and the shadow ends one pixel right of it and one row below it.
        int[] s = span(t, 0xff00), d = span(t, 128);
        assertTrue(s[0] > 40);
        assertEquals(s[1] + 1, d[1]);
        assertEquals(s[2] + 1, d[2]);
        l.alignment = 0;
        // A width of 30 makes the words wrap: the text stays at the left, within 30 pixels, and
        // reaches below one font height.
        l.setText("Ab\u00e9 Ab");
        l.setSize(30, 40);
        t = new Bitmap(60, 40);
        l.paint(t, true, 0, 0, 0, false);
        s = span(t, 0xff00);
        int h = Label.fonts[0].getHeight();
        assertTrue(s[0] < 5 && s[1] < 30 && s[2] > h);
        l.hasMargin = false;
        l.state = 0;
        l.textColor = 0xff00;
        // State 0 uses textColor; the explicit newline also reaches a second line, and the shadow
        // still ends one row lower.
        l.setText("Ab\nAb");
        t = new Bitmap(60, 40);
        l.paint(t, true, 0, 0, 0, false);
        s = span(t, 0xff00);
        assertTrue(s[1] < 30 && s[2] > h);
        assertEquals(s[2] + 1, span(t, 128)[2]);
    }

    @Test
    public void fonts() {
        TextRenderer f = font();
        Bitmap t = new Bitmap(10, 4);
        // Glyphs are 2 high, so drawing at y 1 fills rows 1 and 2; the space leaves one blank
        // column before the second 'A'.
        f.drawChars(t, 1, 1, cs("Ab A"), 0);
        row(t, 0, "......");
        row(t, 2, ".rrbbb.rr.");
        row(t, 3, "......");
        t = new Bitmap(10, 6);
        // "AB" is 5 wide and "AB AB" is 11, more than the width of 9, so each "AB" gets its own
        // line at y 0, 2 and 4.
        f.drawWrapped(t, 0, 0, 9, 6, cs("AB AB AB"), 0, 0);
        row(t, 0, "rrbbb.....");
        row(t, 2, "rrbbb.....");
        row(t, 4, "rrbbb.....");
        // right-justified, the "AB" moved to the next line no longer counts
        t = new Bitmap(10, 6);
        // The first line still measures 6 with its trailing space, so it starts at 9 - 6 = 3.
        f.drawWrapped(t, 0, 0, 9, 6, cs("AB AB AB"), 0, 2);
        row(t, 0, "...rrbbb..");
        t = new Bitmap(10, 4);
        // A height of 2 holds only the first line: the 2-wide "A" ends flush at 9, and row 2 stays
        // blank.
        f.drawWrapped(t, 0, 0, 9, 2, cs("A\nAB"), 0, 2);
        row(t, 0, ".......rr.");
        row(t, 2, "..........");
        t = new Bitmap(10, 4);
        // Centred, "A" starts at (9 - 2) / 2 = 3 and "AB" at (9 - 5) / 2 = 2.
        f.drawWrapped(t, 0, 0, 9, 4, cs("A\nAB"), 0, 1);
        row(t, 0, "...rr.....");
        row(t, 2, "..rrbbb...");
        // Scale 131072 doubles each glyph: "AB" becomes 4 red and 6 blue columns, 4 rows high.
        f.scale(131072);
        t = new Bitmap(12, 5);
        f.drawChars(t, 0, 0, cs("AB"), 0);
        row(t, 3, "rrrrbbbbbb..");
        row(t, 4, "............");
        int[] p = new int[16];
        // This builds four 2 by 2 squares, red at top-left and bottom-right and blue elsewhere;
        // 'D' and 'B' pick a red square and a blue square.
        for (int i = 0; i < 16; i++)
            p[i] = i % 4 < 2 == i < 8 ? 0xffff0000 : 0xff0000ff;
        t = new Bitmap(6, 2);
        new TextRenderer(img(4, 4, p), 2, 2, 0, 65, 0, true).drawChars(t, 0, 0, cs("DB"), 0);
        row(t, 1, "rrbb..");
    }

    @Test
    public void pngFlagsAndKey() throws Exception {
        // A 2-bit indexed image with palette 0x010407, 0x020508 and 0x030609, where index 2 is
        // transparent; pixel 1 gets index 2, so the PNG has a colour key and no alpha.
        BufferedImage p = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(2, 3, new byte[] {1, 2, 3}, new byte[] {4, 5, 6}, new byte[] {7, 8, 9}, 2));
        p.getRaster().setSample(1, 0, 0, 2);
        Bitmap b = new Bitmap(png(p));
        assertTrue(b.hasColorKey && !b.hasAlpha && b.colorKey == 0x030609);
        Label l = new Label(0, 0, 4, 2);
        l.backColor = 255;
        // Stretched to 4 by 2, pixel 1,1 shows source pixel 0, and at 2,1 the blue background
        // shows through the keyed pixel.
        l.setLayers(new Layer(b), null, null);
        Bitmap t = new Bitmap(4, 2);
        l.paint(t, true, 0, 0, 0, false);
        eq(t, 1, 1, 0x010407);
        eq(t, 2, 1, 255);
        // An ARGB image whose second pixel is left fully transparent yields alpha instead of a
        // key, and draws the same way.
        p = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        p.setRGB(0, 0, 0xff112233);
        b = new Bitmap(png(p));
        assertTrue(b.hasAlpha && !b.hasColorKey);
        l.setLayers(new Layer(b), null, null);
        l.paint(t, true, 0, 0, 0, false);
        eq(t, 1, 1, 0x112233);
        eq(t, 2, 1, 255);
        // Among the running board's assets, the mask image is keyed on magenta and the fruit image
        // has no key.
        b = board.resources.loadImage(board.app.guiBase, "sceneMask.png", false);
        assertTrue(b.hasColorKey && b.colorKey == 0xff00ff);
        assertFalse(board.lookup(cs("fruit_0")).bitmap.hasColorKey);
    }

    /** The board's field n, set to v unless null. */
    static Object f(String n, Object v) throws Exception {
        // Returns the old value so callers can put it back afterwards.
        Field f = BoardScene.class.getDeclaredField(n);
        f.setAccessible(true);
        Object o = f.get(board);
        if (v != null)
            f.set(board, v);
        return o;
    }

    @Test
    public void slideWrapsLeadingSprite() throws Exception {
        Phone.waitIdle(board);
        // A 16 by 16 board whose clip starts at 4,4 and is shared with the sprite, so board x 0
        // lands at target x 4.
        Label bd = new Label(0, 0, 16, 16);
        bd.clip.left = bd.clip.top = 4;
        Label s = new Label();
        s.clip = bd.clip;
        // Every sprite pixel is opaque and coloured by g from its own coordinates, so a target
        // pixel names the source pixel it came from.
        int[] p = new int[16];
        for (int i = 0; i < 16; i++)
            p[i] = 0xff000000 | g(i % 4, i / 4);
        s.setLayers(new Layer(img(4, 4, p)), null, null);
        // scale, x, y; a pixel of the wrapped part and the one it shows; a pixel left blank
        int[][] c = {{2, -2, 2, 19, 13, 0, 3, 20, 6}, {2, 14, 2, 9, 13, 3, 3, 10, 6}, {1, 2, -4, 9, 19, 3, 3, 10, 19},
                {2, 2, 12, 6, 4, 0, 2, 6, 8}};
        // Holds the board's lock while its private fields are set up for a slide in phase 1; the
        // finally block restores them all.
        synchronized (board) {
            Object old = f("boardSprite", bd);
            Vector from = (Vector) f("swapFrom", null);
            f("phase", 1);
            from.addElement(s);
            try {
                // Trace for d 0: scale 2 makes the sprite 8 wide at x -2; target 19,13 is board
                // 15,9, which wraps back by 16 to local 1,7, i.e. source 0,3; target 20,6 is board
                // x 16, past the edge, and stays white.
                for (int d = 0; d < 4; d++) {
                    int[] e = c[d];
                    Bitmap t = new Bitmap(30, 30);
                    f("swipeDirection", d);
                    // The scale in e[0] becomes 16.16 fixed point, where 65536 means 1.
                    DisplayScale.factor = e[0] << 16;
                    s.setSize(e[0] * 4, e[0] * 4);
                    s.x = e[1];
                    s.y = e[2];
                    board.onSpriteChanged(s, t, true, s.x + 4, s.y + 4, 0, false);
                    eq(t, e[3], e[4], g(e[5], e[6]));
                    eq(t, e[7], e[8], 0xffffff);
                }
            } finally {
                DisplayScale.factor = 65536;
                f("phase", 0);
                from.removeElement(s);
                f("boardSprite", old);
            }
        }
    }
}
