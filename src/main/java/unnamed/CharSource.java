/*
 * Each CharSource is a growable char array with a used length. obtain() pops one from a shared
 * pool or makes a new one, and recycle() empties it and pushes it back, so a holder must stop
 * using it after recycling. setString and copyFrom both reset the length to 0 and then append.
 */
package unnamed;

import java.util.Vector;

/**
 * Pooled, mutable text: names and label texts reuse these instead of making new Strings.
 */
public final class CharSource {
    private static final Vector pool = new Vector();

    private char[] chars = new char[16];
    private int length;

    public static CharSource obtain() {
        synchronized (pool) {
            // Takes from the end of the pool so removal does not shift the Vector.
            int last = pool.size() - 1;
            if (last >= 0) {
                CharSource c = (CharSource) pool.elementAt(last);
                pool.removeElementAt(last);
                return c;
            }
        }
        return new CharSource();
    }

    public static CharSource obtain(String s) {
        CharSource c = obtain();
        c.setString(s);
        return c;
    }

    public static CharSource duplicate(CharSource source) {
        CharSource c = obtain();
        c.copyFrom(source);
        return c;
    }

    /** Empties this text and hands it back to the pool for a later obtain(). */
    public final void recycle() {
        length = 0;
        synchronized (pool) {
            pool.addElement(this);
        }
    }

    public final void release() {
        recycle();
    }

    public final void setString(String s) {
        length = 0;
        append(s.toCharArray(), s.length());
    }

    public final void copyFrom(CharSource source) {
        length = 0;
        append(source.chars, source.length);
    }

    /** Replaces every occurrence of from with to. */
    public final void replace(String from, String to) {
        String s = toString();
        int at = s.indexOf(from);
        // With no match the text is left untouched and no buffer is built.
        if (at < 0)
            return;
        StringBuffer b = new StringBuffer();
        int start = 0;
        // Searching resumes after each match, so matches never overlap: replacing aa in aaa
        // matches once at 0 and keeps the final a.
        for (; at >= 0; at = s.indexOf(from, start)) {
            b.append(s.substring(start, at)).append(to);
            start = at + from.length();
        }
        setString(b.append(s.substring(start)).toString());
    }

    public final int length() {
        return length;
    }

    public final char charAt(int index) {
        return chars[index];
    }

    public final int indexOf(String s) {
        return toString().indexOf(s);
    }

    public String toString() {
        return new String(chars, 0, length);
    }

    private void append(char[] source, int count) {
        if (length + count > chars.length) {
            // Grows to the needed size plus 16 spare chars; for example, 10 used plus 20 new gives
            // 46.
            char[] grown = new char[length + count + 16];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
        System.arraycopy(source, 0, chars, length, count);
        length += count;
    }
}
