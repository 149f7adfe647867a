/*
 * Turns resource paths into bytes, Bitmaps and Layers. read() pulls a whole stream into memory.
 * loadImage() decodes those bytes into a Bitmap and may cache it by path. loadLayer() builds
 * either a one-image Layer or an animated Layer from an MNG stream.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import unnamed.Bitmap;
import unnamed.Layer;
import unnamed.MngReader;

/**
 * Loads the game's images; those asked to be kept are loaded once.
 */
public final class Resources {
    /**
     * The key is the base plus the name, so the same file reached under two bases is cached twice.
     */
    private final Hashtable kept = new Hashtable();

    public final Bitmap loadImage(String base, String name, boolean keep) {
        Bitmap image = (Bitmap) kept.get(base + name);
        if (image == null) {
            byte[] png = read(base + name);
            if (png == null)
                return null;
            image = new Bitmap(png);
            // An image loaded without keep is not cached, so each later call reads and decodes it
            // again.
            if (keep)
                kept.put(base + name, image);
        }
        return image;
    }

    /** A layer from a PNG, or the frames of an MNG. */
    public final Layer loadLayer(String base, String name) throws IOException {
        // A name without the .mng ending is taken as a still image, and that image is always kept
        // in the cache.
        if (!name.endsWith(".mng"))
            return new Layer(loadImage(base, name, true));
        InputStream in = Application.getResourceAsStream(base + name);
        try {
            return Layer.read(new MngReader(in));
        } finally {
            // The stream is closed whether or not reading the MNG frames succeeds.
            in.close();
        }
    }

    /** A resource's bytes, or null where it is missing. */
    public static byte[] read(String path) {
        InputStream in = Application.getResourceAsStream(path);
        if (in == null) {
            Application.resourceNotFoundException(path);
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // Copies 1024 bytes at a time until read() returns zero or less.
            for (int n; (n = in.read(b)) > 0; )
                out.write(b, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // A read that fails partway returns null, the same as a missing resource.
            return null;
        }
    }
}
