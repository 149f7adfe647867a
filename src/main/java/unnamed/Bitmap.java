package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawn into another Bitmap or onto a Graphics. Source regions (sx, sy, sw, sh) are in this
 * bitmap's pixels. Only a blank bitmap has a graphics to draw into; lock() copies the pixels into indices
 * from origin on, row after row.
 */
public final class Bitmap {
    private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;

    public int width;
    public int height;
    public Image image;
    public Graphics graphics;
    public boolean hasAlpha;
    public boolean hasColorKey;
    public int colorKey;
    public int[] indices;
    public int origin;
    private IntBuffer pixels;

    /** A blank, opaque bitmap to draw into, such as the canvas's back buffer. */
    public Bitmap(int width, int height) {
        this(Image.createImage(width, height));
        graphics = image.getGraphics();
    }

    public Bitmap(Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    /** Decodes a PNG; a palette color keyed transparent by its tRNS chunk draws nothing. */
    public Bitmap(byte[] png) {
        this(ImageLoader.loadImage(new ByteArrayInputStream(png)));
        ImageLoader.readPngChunks(this, new DataInputStream(new ByteArrayInputStream(png)));
        if (hasColorKey)
            image = Image.createRGBImage(scaled(0, 0, width, height, width, height), width, height, true);
    }

    /** A copy of source scaled to width by height. */
    public Bitmap(Bitmap source, int width, int height) {
        this(Image.createRGBImage(source.scaled(0, 0, source.width, source.height, width, height), width,
                height, true));
        hasAlpha = source.hasAlpha;
        hasColorKey = source.hasColorKey;
        colorKey = source.colorKey;
    }

    /** Copies the pixels into indices, in a block of the int heap where one is free. */
    public final void lock() {
        if (pixels == null) {
            pixels = new IntBuffer(0);
            pixels.reserve(width * height);
        }
        indices = (int[]) pixels.data;
        origin = pixels.offset;
        image.getRGB(indices, origin, width, 0, 0, width, height);
    }

    public final void release() {
        if (pixels != null) {
            pixels.release();
            pixels = null;
            indices = null;
        }
    }

    public final void draw(Bitmap target, int x, int y, int sx, int sy, int sw, int sh) {
        drawRegion(target.graphics, x, y, sx, sy, sw, sh);
    }

    public final void draw(Graphics g, int x, int y, int sx, int sy, int sw, int sh) {
        drawRegion(g, x, y, sx, sy, sw, sh);
    }

    public final void draw(Bitmap target, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        drawScaled(target.graphics, x, y, w, h, sx, sy, sw, sh);
    }

    public final void draw(Graphics g, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        drawScaled(g, x, y, w, h, sx, sy, sw, sh);
    }

    /** The region unscaled, with its transparency. */
    public final void drawRegion(Graphics g, int x, int y, int sx, int sy, int sw, int sh) {
        if (sw > 0 && sh > 0)
            g.drawRegion(image, sx, sy, sw, sh, 0, x, y, ANCHOR);
    }

    public final void drawScaled(Bitmap target, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        drawScaled(target.graphics, x, y, w, h, sx, sy, sw, sh);
    }

    /** The region scaled to w by h, with its transparency. */
    public final void drawScaled(Graphics g, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        blit(g, null, 0, true, x, y, w, h, sx, sy, sw, sh);
    }

    /** The region scaled to w by h, every pixel opaque but those of the color key. */
    public final void drawScaledOpaque(Graphics g, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        blit(g, null, 0, hasColorKey, x, y, w, h, sx, sy, sw, sh);
    }

    /**
     * The region scaled to w by h with an effect, 1 brighter or 2 darker, and the same region of overlay,
     * where there is one, blended over it.
     */
    public final void drawEffect(Graphics g, Bitmap overlay, int effect, int x, int y, int w, int h, int sx, int sy,
                           int sw, int sh) {
        blit(g, overlay, effect, true, x, y, w, h, sx, sy, sw, sh);
    }

    private void blit(Graphics g, Bitmap overlay, int effect, boolean alpha, int x, int y, int w, int h,
                      int sx, int sy, int sw, int sh) {
        if (w <= 0 || h <= 0 || sw <= 0 || sh <= 0)
            return;
        int[] argb = scaled(sx, sy, sw, sh, w, h);
        int[] over = overlay == null ? null : overlay.scaled(sx, sy, sw, sh, w, h);
        for (int i = 0; i < argb.length && (effect != 0 || over != null); i++) {
            int p = argb[i];
            if (effect == 1)
                p = p & 0xff000000 | ColorUtil.brighten(p, 0x404040);
            else if (effect == 2)
                p = p & 0xff000000 | ColorUtil.darken(p, 0x404040);
            if (over != null)
                p = blend(p, over[i]);
            argb[i] = p;
        }
        g.drawImage(Image.createRGBImage(argb, w, h, alpha), x, y, ANCHOR);
    }

    /** Source-over: top's alpha weighs it against bottom. */
    private static int blend(int bottom, int top) {
        int a = top >>> 24;
        int result = Math.max(a, bottom >>> 24) << 24;
        for (int shift = 0; shift < 24; shift += 8)
            result |= ((top >> shift & 255) * a + (bottom >> shift & 255) * (255 - a)) / 255 << shift;
        return result;
    }

    /** The region's pixels, nearest-neighbour scaled to w by h, with the color key made transparent. */
    private int[] scaled(int sx, int sy, int sw, int sh, int w, int h) {
        int[] src = new int[sw * sh];
        image.getRGB(src, 0, sw, sx, sy, sw, sh);
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int p = src[j * sh / h * sw + i * sw / w];
                out[j * w + i] = hasColorKey && (p & 0xffffff) == colorKey ? 0 : p;
            }
        }
        return out;
    }
}
