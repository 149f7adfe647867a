/*
 * Draws a rectangular UI component: an optional background fill, an optional bitmap layer, a plain
 * or bevelled border, and text. The normal or alternate set of colors, layer, border style and
 * text skin is chosen by state (0 is normal, anything else is alternate). setLayers assigns the
 * layers and picks the source rectangle (offsetX/offsetY/contentWidth/contentHeight) that paint
 * scales into the component's bounds. paint draws in a fixed order (fill, layer, border, text), so
 * later steps cover earlier ones, and it advances layer animation once per flip of its resetAnim
 * argument. The text lives in a pooled CharSource that dispose gives back.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.DisplayScale;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Label extends Component {

    public static final Font[] fonts;

    static {
        // In MIDP, bold is 1, italic is 2 and underlined is 4, so index 3 is bold italic and 7 is
        // all three styles.
        fonts = new Font[8];
        // one font per combination of the bold, italic and underlined style bits
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 2; k++) {
                    int style = (i << 2) | (j << 1) | k;
                    fonts[style] = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
                }
            }
        }
    }

    /**
     * Never null until dispose releases it. paint reads it without a null check, so a disposed
     * label must not be painted.
     */
    private CharSource text;
    /**
     * For all color fields here, -1 means "do not draw": paint skips the fill, border or shadow
     * when it sees -1.
     */
    public int backColor;
    public int altBackColor;
    public int borderColor;
    public int altBorderColor;
    public int borderStyle;
    public int altBorderStyle;
    public int borderWidth;
    /**
     * normalLayer is drawn while state is 0 and altLayer otherwise. overlay is blended over
     * whichever one is active.
     */
    public Layer normalLayer;
    public Layer altLayer;
    public Layer overlay;
    public TextRenderer normalSkin;
    public TextRenderer altSkin;
    /**
     * The source rectangle inside the layer bitmap that gets drawn, in layer pixels.
     */
    private int offsetX;
    private int offsetY;
    public int contentWidth;
    public int contentHeight;
    public int effect;
    public boolean transparent;
    private int fontSize;
    /**
     * Index into fonts, chosen by the same style bits.
     */
    public int fontIndex;
    public int textColor;
    public int altTextColor;
    public int shadowColor;
    public int alignment;
    public int textX;
    public int textY;
    public int margin;
    public int padding;
    public int style;
    public boolean hasMargin;
    public Decoration decoration;
    public int extra;
    public int selectedIndex;
    public Object savedText;
    public boolean visible;

    public Label() {
        // A width and height of -1 make the first setLayers call adopt the source layer's original
        // size.
        this(0, 0, -1, -1);
    }

    public Label(int x, int y, int width, int height) {
        backColor = -1;
        altBackColor = -1;
        borderColor = -1;
        altBorderColor = -1;
        borderStyle = 0;
        altBorderStyle = 0;
        borderWidth = 1;
        fontSize = 64;
        fontIndex = 0;
        // Scaled for the display density before being handed to the custom text renderer.
        padding = DisplayScale.scale(16);
        textColor = 16777215;
        altTextColor = 16777215;
        shadowColor = -1;
        alignment = 0;
        style = 0;
        selectedIndex = -1;
        text = CharSource.obtain();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        offsetX = 0;
        offsetY = 0;
        // These start as the component size, which may be -1, until setLayers sets a real source
        // rectangle.
        contentWidth = this.width;
        contentHeight = this.height;
    }

    /**
     * Unescapes markup after storing the text: the two characters backslash and n become a line
     * break, ^c becomes a colon and ^q a double quote. For example "a\\nb^cc" turns into "a", a
     * new line, then "b:c".
     */
    public final void setText(String value) {
        text.setString(value);
        text.replace("\\n", NEWLINE);
        text.replace("^c", ":");
        text.replace("^q", "\"");
    }

    /**
     * Copies the characters into this label's own CharSource, so the caller keeps ownership of
     * value.
     */
    public final void setText(CharSource value) {
        text.copyFrom(value);
        text.replace("\\n", NEWLINE);
        text.replace("^c", ":");
        text.replace("^q", "\"");
    }

    /**
     * Returns the internal object itself, so changes made through it show on the label directly.
     */
    public final CharSource getText() {
        return text;
    }

    /**
     * Layers, skins, parent and data are shared by reference, not duplicated, and dispose on
     * either label disposes those layers for both. Text is copied and savedText is duplicated only
     * when set. Fields not listed, such as selectedIndex, extra and decoration, keep the defaults
     * of a new Label.
     */
    public final Label copy() {
        Label label = new Label();
        label.name.copyFrom(name);
        label.offsetX = offsetX;
        label.offsetY = offsetY;
        label.contentWidth = contentWidth;
        label.contentHeight = contentHeight;
        label.state = state;
        label.normalLayer = normalLayer;
        label.altLayer = altLayer;
        label.overlay = overlay;
        label.effect = effect;
        label.transparent = transparent;
        label.backColor = backColor;
        label.altBackColor = altBackColor;
        label.borderColor = borderColor;
        label.altBorderColor = altBorderColor;
        label.borderStyle = borderStyle;
        label.altBorderStyle = altBorderStyle;
        label.borderWidth = borderWidth;
        label.padding = padding;
        label.fontSize = fontSize;
        label.fontIndex = fontIndex;
        label.textColor = textColor;
        label.altTextColor = altTextColor;
        label.shadowColor = shadowColor;
        label.alignment = alignment;
        label.textX = textX;
        label.textY = textY;
        label.margin = margin;
        label.style = style;
        label.hasMargin = hasMargin;
        label.normalSkin = normalSkin;
        label.altSkin = altSkin;
        label.text.copyFrom(text);
        if (savedText != null) {
            label.savedText = CharSource.duplicate((CharSource)savedText);
        }
        label.parent = parent;
        label.x = x;
        label.y = y;
        label.depth = depth;
        label.width = width;
        label.height = height;
        label.flags = flags;
        label.state = state;
        label.visible = visible;
        label.data = data;
        return label;
    }

    public final void dispose() {
        // Releases pooled text objects and disposes all three layers, nulling each one so a second
        // dispose does nothing.
        super.dispose();
        if (text != null) {
            text.release();
            text = null;
        }
        if (savedText != null) {
            if (savedText instanceof CharSource) {
                ((CharSource)savedText).release();
            }
            savedText = null;
        }
        if (normalLayer != null) {
            normalLayer.dispose();
            normalLayer = null;
        }
        if (altLayer != null) {
            altLayer.dispose();
            altLayer = null;
        }
        if (overlay != null) {
            overlay.dispose();
            overlay = null;
        }
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setLayers(Layer normal, Layer alt, Layer over) {
        // Region values of -1 make the whole source layer the drawn region.
        setLayers(normal, alt, over, -1, -1, -1, -1, false);
    }

    /**
     * The source is normalLayer, or altLayer when normalLayer is null. If both are null, only the
     * three fields are assigned and size and region stay as before.
     */
    public final void setLayers(Layer normal, Layer alt, Layer over, int x, int y, int width, int height, boolean isSprite) {
        normalLayer = normal;
        altLayer = alt;
        overlay = over;

        Layer src = null;
        if (normalLayer != null) {
            src = normalLayer;
        } else if (altLayer != null) {
            src = altLayer;
        }
        if (src == null) {
            return;
        }
        if (this.width < 0 || this.height < 0) {
            this.width = src.originalWidth;
            this.height = src.originalHeight;
        }
        // an overlay only applies when it matches the source layer's size
        if (overlay != null && (overlay.width != src.originalWidth || overlay.height != src.originalHeight)) {
            overlay = null;
        }

        // A single negative region value selects the whole layer. Sprites use their original size,
        // and other layers use their current (possibly resized) size.
        if (x < 0 || y < 0 || width < 0 || height < 0) {
            offsetX = 0;
            offsetY = 0;
            if (isSprite) {
                contentWidth = src.originalWidth;
                contentHeight = src.originalHeight;
            } else {
                contentWidth = src.width;
                contentHeight = src.height;
            }
        } else {
            offsetX = x;
            offsetY = y;
            contentWidth = width;
            contentHeight = height;
        }
    }

    /**
     * Resizes each layer to the component's width and height. With maintainAspect, a layer is only
     * enlarged, never shrunk: a 32x32 layer is resized for a 64x48 label but left alone for 16x48.
     * Returns true if any layer changed.
     */
    public final boolean resizeLayers(boolean maintainAspect) {
        int newWidth = width;
        int newHeight = height;
        boolean changed = false;

        if (normalLayer != null && (normalLayer.width != newWidth || normalLayer.height != newHeight)) {
            if (!maintainAspect || normalLayer.width <= newWidth && normalLayer.height <= newHeight) {
                normalLayer.resize(newWidth, newHeight);
                changed = true;
            }
        }
        if (altLayer != null && (altLayer.width != newWidth || altLayer.height != newHeight)) {
            if (!maintainAspect || altLayer.width <= newWidth && altLayer.height <= newHeight) {
                altLayer.resize(newWidth, newHeight);
                changed = true;
            }
        }
        if (overlay != null && (overlay.width != newWidth || overlay.height != newHeight)) {
            if (!maintainAspect || overlay.width <= newWidth && overlay.height <= newHeight) {
                overlay.resize(newWidth, newHeight);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * target must be a Bitmap when useBuffer is true and a Graphics otherwise. The component is
     * drawn at (xOffset, yOffset), not at its x and y fields.
     */
    public final void paint(Object target, boolean useBuffer, int xOffset, int yOffset, float fpsBase, boolean resetAnim) {
        Bitmap bitmap = null;
        Graphics g;
        if (useBuffer) {
            bitmap = (Bitmap)target;
            g = bitmap.graphics;
        } else {
            g = (Graphics)target;
        }

        int drawX = xOffset;
        int drawY = yOffset;
        int drawW = width;
        int drawH = height;
        int bgColor;
        int fgBorderColor;
        int borderType;
        Layer activeLayer;
        if (state == 0) {
            bgColor = backColor;
            fgBorderColor = borderColor;
            borderType = borderStyle;
            activeLayer = normalLayer;
        } else {
            bgColor = altBackColor;
            fgBorderColor = altBorderColor;
            borderType = altBorderStyle;
            activeLayer = altLayer;
        }
        Layer overlayLayer = overlay;

        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(drawX, drawY, drawW, drawH);
        }
        if (activeLayer != null) {
            Bitmap layerBmp = activeLayer.currentBitmap();
            // If the source rectangle is larger than the current frame, nothing else is drawn
            // after the background, including the border and text.
            if (contentWidth > layerBmp.width || contentHeight > layerBmp.height) {
                return;
            }
            if (!transparent) {
                // With equal sizes and no overlay, the region is copied 1:1 without scaling.
                boolean sameSize = drawW == layerBmp.width && drawH == layerBmp.height;
                if (sameSize && overlayLayer == null) {
                    layerBmp.drawRegion(g, drawX, drawY, offsetX, offsetY, contentWidth, contentHeight);
                } else if (effect != 0 || layerBmp.hasAlpha || overlayLayer != null) {
                    Bitmap overlayBmp = null;
                    if (overlayLayer != null) {
                        int overlayFrame = activeLayer.currentFrame();
                        if (overlayLayer.frameCount <= 1) {
                            overlayBmp = overlayLayer.bitmap;
                        } else {
                            overlayBmp = overlayLayer.frames[overlayFrame];
                        }
                    }
                    layerBmp.drawEffect(g, overlayBmp, effect, drawX, drawY, drawW, drawH, offsetX, offsetY, contentWidth, contentHeight);
                } else {
                    layerBmp.drawScaledOpaque(g, drawX, drawY, drawW, drawH, offsetX, offsetY, contentWidth, contentHeight);
                }
            } else {
                layerBmp.drawScaled(g, drawX, drawY, drawW, drawH, offsetX, offsetY, contentWidth, contentHeight);
            }
            // Animation advances once each time the caller flips resetAnim, so repeated paints
            // within one frame, with the same flag, do not speed it up.
            if (activeLayer.animated && activeLayer.animToggle != resetAnim) {
                activeLayer.advance(fpsBase);
                activeLayer.animToggle = resetAnim;
            }
        }
        if (fgBorderColor != -1) {
            // MIDP drawRect covers width + 1 pixels, so for drawX 10 and drawW 20 the frame runs
            // from 9 to 30, one pixel outside each side of 10..29.
            int borderX = drawX - 1;
            int borderY = drawY - 1;
            int borderW = drawW + 1;
            int borderH = drawH + 1;
            if (borderType == 0) {
                // 131072 is a scale factor of 2.0 in 16.16 fixed point
                boolean doubleWidth = DisplayScale.factor >= 131072;
                g.setColor(fgBorderColor);
                g.drawRect(borderX, borderY, borderW, borderH);
                if (doubleWidth) {
                    // The second rectangle sits one pixel inside the first, making the line two
                    // pixels thick on large displays.
                    g.drawRect(borderX + 1, borderY + 1, borderW - 2, borderH - 2);
                }
            } else {
                // bevelled border; style 2 swaps the light and dark edges
                borderW--;
                borderH--;
                // Each step i draws a ring inset by i pixels: top and left edges in color1, bottom
                // and right in color2. A zero height or width makes drawRect draw a straight line.
                int width = DisplayScale.scale(borderWidth);
                int color1 = ColorUtil.brighten(fgBorderColor, 0x404040);
                int color2 = ColorUtil.darken(fgBorderColor, 0x404040);
                if (borderType == 2) {
                    int temp = color1;
                    color1 = color2;
                    color2 = temp;
                }
                for (int i = 0; i < width; i++) {
                    g.setColor(color1);
                    g.drawRect(borderX + i, borderY + i, borderW - (i << 1), 0);
                    g.drawRect(borderX + i, borderY + i, 0, borderH - (i << 1));
                    g.setColor(color2);
                    g.drawRect(borderX + i + 1, borderY + borderH - i, borderW - (i << 1) - 1, 0);
                    g.drawRect(borderX + borderW - i, borderY + i + 1, 0, borderH - (i << 1) - 1);
                }
            }
        }
        if (text.length() != 0) {
            int textStartX = drawX + textX;
            int textStartY = drawY + textY;
            int textW = drawW;
            int textH = drawH;
            // Margins inset both sides: margin 4 on a 100-pixel-wide label leaves 92 pixels.
            if (hasMargin) {
                textStartX += margin;
                textStartY += margin;
                textW -= margin << 1;
                textH -= margin << 1;
            }
            // One pixel is kept clear at the left and at the right.
            int renderX = textStartX + 1;
            int renderY = textStartY;
            int renderW = textW - 2;
            int renderH = textH;
            boolean customRendered = false;
            TextRenderer fontForState;
            if (state == 0) {
                fontForState = normalSkin;
            } else {
                fontForState = altSkin;
            }
            // The skin is used only when it exists, system fonts are not forced, and TextFilter
            // accepts every character. Otherwise the matching system font is used.
            if (fontForState != null && !Config.systemFontsOnly && TextFilter.isSupported(text)) {
                // With a margin, text wraps inside the box by alignment. Without one, it is drawn
                // as a single run.
                if (hasMargin) {
                    fontForState.drawWrapped(g, renderX, renderY, renderW, renderH, text, padding, alignment);
                } else {
                    fontForState.drawChars(g, renderX, renderY, text, padding);
                }
                customRendered = true;
            }
            if (!customRendered) {
                g.setFont(fonts[fontIndex]);
                if (hasMargin) {
                    // The shadow is drawn first, one pixel down and right, so the main text lands
                    // on top of it.
                    if (shadowColor != -1) {
                        g.setColor(shadowColor);
                        TextDraw.drawBoxed(g, renderX + 1, renderY + 1, renderW, renderH, text, alignment);
                    }
                    g.setColor(state == 0 ? textColor : altTextColor);
                    TextDraw.drawBoxed(g, renderX, renderY, renderW, renderH, text, alignment);
                } else {
                    if (shadowColor != -1) {
                        g.setColor(shadowColor);
                        TextDraw.draw(g, renderX + 1, renderY + 1, text);
                    }
                    g.setColor(state == 0 ? textColor : altTextColor);
                    TextDraw.draw(g, renderX, renderY, text);
                }
            }
        }
    }

    private static String NEWLINE = "\n";
}
