package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the Graphics' own font; lines break at '\n'.
 */
public final class TextDraw {
    private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;

    public static void draw(Graphics g, int x, int y, CharSource text) {
        String s = text.toString();
        int start = 0;
        for (int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1) {
            g.drawSubstring(s, start, end - start, x, y, ANCHOR);
            y += g.getFont().getHeight();
        }
        g.drawSubstring(s, start, s.length() - start, x, y, ANCHOR);
    }

    /**
     * Wraps the text at spaces to the box's width; alignment 0 is left, 1 centred, 2 right. Lines stop
     * once the next would start at or below the box's bottom.
     */
    public static void drawBoxed(Graphics g, int x, int y, int w, int h, CharSource text, int alignment) {
        Font font = g.getFont();
        String s = text.toString();
        int n = s.length();
        for (int start = 0, top = y; start < n && top < y + h; top += font.getHeight()) {
            int end = start;
            int lastSpace = -1;
            while (end < n && s.charAt(end) != '\n' && font.substringWidth(s, start, end - start + 1) <= w) {
                if (s.charAt(end) == ' ')
                    lastSpace = end;
                end++;
            }
            if (end < n && s.charAt(end) != '\n')
                end = lastSpace > start ? lastSpace : Math.max(end, start + 1);
            int spare = w - font.substringWidth(s, start, end - start);
            int left = alignment == 1 ? x + spare / 2 : alignment == 2 ? x + spare : x;
            g.drawSubstring(s, start, end - start, left, top, ANCHOR);
            start = end < n && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
        }
    }
}
