package game;

import javax.microedition.lcdui.Graphics;

/** A caption a script puts over the world for some frames (ScriptEngine command CAPTION). */
public class Effects {
    private static String caption;
    private static int frames;

    public static void show(String text, int duration) {
        caption = text;
        frames = duration;
    }

    public static void clear() {
        caption = null;
        frames = 0;
    }

    public static void draw(Graphics g) {
        if (frames > 0) {
            frames--;
            g.setClip(0, 0, 400, 240);
            ImageLoader.drawOutlinedString(g, caption, 200, 100, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
        }
    }
}
