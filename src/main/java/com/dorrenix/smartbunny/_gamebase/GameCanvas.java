package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.Control;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Bitmap;
import unnamed.CharSource;
import unnamed.Label;
import unnamed.Layer;
import unnamed.Scene;
import unnamed.SoundPlayer;
import unnamed.TextRenderer;

/**
 * The game's screen: it loads a level of scenes, labels, layers and fonts, paints the visible scenes
 * into a back buffer each frame, and turns presses into the pressed label.
 *
 * A level is a text file, one entry a line:
 * layer NAME FILE (a .png, or a .mng animation);
 * font NAME FILE COLUMNS ROWS CASE FIRST_CHAR MONOSPACED(0 or 1);
 * scene NAME X Y [hidden];
 * label NAME X Y WIDTH HEIGHT [key=value ...] for the last scene, with the keys back, altback, border,
 * bstyle, altbstyle, color, align, margin, flags, hidden (numbers, colors as #rrggbb), layer, font, and
 * text, which takes the rest of the line.
 */
public abstract class GameCanvas extends Control implements Runnable {
    /** The label flag of a button: it acts on a press, and shows its alt look while held. */
    public static final int FLAG_BUTTON = 1;
    public static final String BUTTON_HELP = "btnHelp";
    public static final String BUTTON_HELP_CLOSE = "btnHelpClose";
    public static final String BUTTON_MESSAGE_OK = "btnMessageOk";
    public static final String MESSAGE_TEXT = "txtMessage";
    private static final long FRAME_MILLIS = 33;

    public final GenericApp app;
    public Clock clock;
    public Scene gameScene;
    public Scene helpScene;
    public Scene messageBox;
    public Label scoreText;
    public Bitmap focusLine;
    public Bitmap focusOutline;
    public Bitmap focusMenu;
    public Resources resources;
    /** The back buffer's graphics. */
    public Graphics graphics;
    /** Frames are drawn while active, or once when a repaint is asked for. */
    public boolean active;
    public boolean needsRepaint;
    public int lastKey;
    public boolean showFps;
    /** The level's file in app.guiBase. */
    public String level;
    public boolean running = true;

    private Bitmap buffer;
    private final Vector scenes = new Vector();
    private final Hashtable children = new Hashtable();
    private final Hashtable layers = new Hashtable();
    private final Hashtable fonts = new Hashtable();
    private final Hashtable sounds = new Hashtable();
    private Label pressed;
    private String messageId;
    private boolean frameToggle;

    protected GameCanvas(GenericApp app) {
        this.app = app;
        setFullScreenMode(true);
    }

    public void initialize() {
        clock = new Clock();
        resources = new Resources();
        buffer = new Bitmap(getWidth(), getHeight());
        graphics = buffer.graphics;
    }

    public abstract void update(float seconds);

    public abstract void updateClock(float seconds);

    public String sceneName() {
        return level;
    }

    public void loadLevel() {
        clear();
        byte[] file = Resources.read(app.guiBase + level);
        if (file == null)
            return;
        String text = new String(file);
        Scene scene = null;
        try {
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end < 0)
                    end = text.length();
                String line = text.substring(start, end).trim();
                if (line.length() == 0 || line.charAt(0) == '#')
                    continue;
                Vector w = words(line);
                String kind = (String) w.elementAt(0);
                String name = (String) w.elementAt(1);
                if (kind.equals("layer")) {
                    layers.put(name, resources.loadLayer(app.guiBase, (String) w.elementAt(2)));
                } else if (kind.equals("font")) {
                    fonts.put(name, new TextRenderer(resources.loadImage(app.guiBase, (String) w.elementAt(2), true),
                            number(w, 3), number(w, 4), number(w, 5), number(w, 6), 0, number(w, 7) == 1));
                } else if (kind.equals("scene")) {
                    scene = new Scene();
                    scene.clip.left = number(w, 2);
                    scene.clip.top = number(w, 3);
                    scene.visible = w.size() < 5;
                    scene.owner = this;
                    scenes.addElement(scene);
                    children.put(name, scene);
                } else {
                    Label label = new Label(number(w, 2), number(w, 3), number(w, 4), number(w, 5));
                    label.name.setString(name);
                    label.visible = true;
                    for (int i = 6; i < w.size(); i++) {
                        String pair = (String) w.elementAt(i);
                        int at = pair.indexOf('=');
                        set(label, pair.substring(0, at), pair.substring(at + 1));
                    }
                    scene.add(label);
                    children.put(name, label);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        needsRepaint = true;
    }

    public void unloadLevel() {
        clear();
        active = false;
    }

    public Object findChild(String name) {
        return children.get(name);
    }

    public Label findLabel(String name) {
        return (Label) children.get(name);
    }

    public Layer lookup(CharSource name) {
        return (Layer) layers.get(name.toString());
    }

    /** The label the press being handled was made on. */
    public Label pressedLabel() {
        return pressed;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The help and message buttons; the message's id says what comes next. */
    public void onPointerPressed(Control source, int x, int y, int t) {
        String name = pressed.name.toString();
        if (name.equals(BUTTON_HELP)) {
            helpScene.visible = true;
        } else if (name.equals(BUTTON_HELP_CLOSE)) {
            helpScene.visible = false;
        } else if (name.equals(BUTTON_MESSAGE_OK)) {
            messageBox.visible = false;
            if ("TRIAL_OVER".equals(messageId)) {
                running = false;
                app.notifyDestroyed();
            } else if ("GAME_OVER_WON".equals(messageId) || "GAME_OVER_LOST".equals(messageId)) {
                unloadLevel();
                loadLevel();
            }
            messageId = null;
        }
        needsRepaint = true;
    }

    /** When memory runs low after a turn, the int heap is packed and the collector run. */
    public void checkResources() {
        Runtime runtime = Runtime.getRuntime();
        if (runtime.freeMemory() < runtime.totalMemory() / 4) {
            app.intHeap.compact();
            System.gc();
        }
    }

    /** Shows text in the message box, which takes every press until its button closes it. */
    public void showMessage(String text, String id, int type) {
        messageId = id;
        messageBox.findSprite(MESSAGE_TEXT).setText(text);
        messageBox.visible = true;
        needsRepaint = true;
    }

    /** Plays the sound name.wav from app.guiBase. */
    public void playSound(String name) {
        SoundPlayer sound = (SoundPlayer) sounds.get(name);
        if (sound == null) {
            sound = new SoundPlayer(app.guiBase + name + ".wav", false);
            sounds.put(name, sound);
        }
        sound.play();
    }

    /** The frame loop: update, then paint the scenes and the clock into the back buffer and show it. */
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            float seconds = (now - last) / 1000f;
            last = now;
            synchronized (this) {
                update(seconds);
                clock.tick(now);
                if (active || needsRepaint) {
                    needsRepaint = false;
                    frameToggle = !frameToggle;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, buffer.width, buffer.height);
                    for (int i = 0; i < scenes.size(); i++) {
                        Scene scene = (Scene) scenes.elementAt(i);
                        if (scene.visible)
                            scene.paint(buffer, seconds, frameToggle);
                    }
                    updateClock(seconds);
                    repaint();
                }
            }
            serviceRepaints();
            try {
                Thread.sleep(Math.max(1, FRAME_MILLIS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        g.drawImage(buffer.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
    }

    /** Finds the pressed button in the front visible scene and hands the press to that scene's handler. */
    protected synchronized void pointerPressed(int x, int y) {
        Scene front = null;
        for (int i = scenes.size() - 1; i >= 0 && front == null; i--) {
            Scene scene = (Scene) scenes.elementAt(i);
            if (scene.visible)
                front = scene;
        }
        Label label = front == null ? null : front.hit(x, y, FLAG_BUTTON);
        if (label == null)
            return;
        label.state = 1;
        pressed = label;
        needsRepaint = true;
        Control handler = front.handler != null ? front.handler : this;
        handler.onPointerPressed(this, x, y, (int) System.currentTimeMillis());
    }

    protected synchronized void pointerReleased(int x, int y) {
        if (pressed != null)
            pressed.state = 0;
        needsRepaint = true;
    }

    private void clear() {
        scenes.removeAllElements();
        children.clear();
        layers.clear();
        fonts.clear();
    }

    private void set(Label label, String key, String value) {
        if (key.equals("text")) {
            label.setText(value);
        } else if (key.equals("layer")) {
            Layer layer = (Layer) layers.get(value);
            label.setLayers(layer, layer, null);
        } else if (key.equals("font")) {
            label.normalSkin = label.altSkin = (TextRenderer) fonts.get(value);
        } else {
            int v = value.startsWith("#") ? Integer.parseInt(value.substring(1), 16) : Integer.parseInt(value);
            if (key.equals("back"))
                label.backColor = v;
            else if (key.equals("altback"))
                label.altBackColor = v;
            else if (key.equals("border"))
                label.borderColor = label.altBorderColor = v;
            else if (key.equals("bstyle"))
                label.borderStyle = v;
            else if (key.equals("altbstyle"))
                label.altBorderStyle = v;
            else if (key.equals("color"))
                label.textColor = label.altTextColor = v;
            else if (key.equals("align"))
                label.alignment = v;
            else if (key.equals("margin")) {
                label.hasMargin = true;
                label.margin = v;
            }
            else if (key.equals("flags"))
                label.flags = v;
            else if (key.equals("hidden"))
                label.visible = v == 0;
        }
    }

    private static int number(Vector words, int index) {
        return Integer.parseInt((String) words.elementAt(index));
    }

    /** Splits at spaces; text= takes the rest of the line. */
    private static Vector words(String line) {
        Vector words = new Vector();
        for (int start = 0, end; start < line.length(); start = end + 1) {
            end = line.startsWith("text=", start) ? line.length() : line.indexOf(' ', start);
            if (end < 0)
                end = line.length();
            if (end > start)
                words.addElement(line.substring(start, end));
        }
        return words;
    }
}
