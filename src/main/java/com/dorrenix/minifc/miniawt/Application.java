package com.dorrenix.minifc.miniawt;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import unnamed.BlockHeap;

/**
 * The MIDlet base: the running application, its resources, texts and int heap.
 */
public abstract class Application extends MIDlet {
    private static final int INT_HEAP_SIZE = 16384;

    public static Application instance;

    /** Where IntBuffers reserve their blocks: PNG palettes and locked pixels. */
    public final BlockHeap intHeap;

    protected Application() {
        instance = this;
        intHeap = new BlockHeap(this, 2, INT_HEAP_SIZE);
    }

    public static boolean checkResourceExistence(String base, String name) {
        InputStream in = getResourceAsStream(base + name);
        if (in == null)
            return false;
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /** The text for key among the application's properties (its JAD or manifest), else fallback. */
    public static String LT_TEXT(String key, String fallback) {
        String text = instance.getAppProperty(key);
        return text != null ? text : fallback;
    }

    public static InputStream getResourceAsStream(String path) {
        return Application.class.getResourceAsStream(path);
    }

    public static void resourceNotFoundException(String path) {
        System.err.println("Resource not found: " + path);
    }
}
