package game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;
import unnamed.Actor;
import unnamed.GameData;
import unnamed.ScreenEffects;

/**
 * Runs the real MIDlet (game.CMIDlet) once per JVM in MicroEmulator's headless device, 400x240,
 * system class loader, memory RMS. Surefire forks a JVM per test class, so each class starts at the
 * main menu of a fresh game. Input goes through MicroEmulator's display (the path real keys and taps
 * take); waits count the game loop's frames (one Input.update per frame) with a time-out.
 * Any exception the game prints (paint, key and pointer handlers, caught-and-printed) fails the test.
 */
public abstract class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static final List<Throwable> errors = new ArrayList<>();
    private static Field frameField;

    @BeforeClass
    public static void boot() throws Exception {
        if (CMIDlet.gameCanvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public void println(Object x) {
                if (x instanceof Throwable && !soundOnly()) {
                    synchronized (errors) {
                        errors.add((Throwable) x);
                    }
                }
                super.println(x);
            }
        });
        frameField = Class.forName("unnamed.Input").getDeclaredField("frame");
        frameField.setAccessible(true);
        Headless.main(new String[] {"--resizableDevice", "400", "240", "--appclassloader", "system", "game.CMIDlet"});
        waitFor("the main menu after the title animation", () -> CGame.state == 2 && !(Boolean) get(CGame.class, "introPlaying"));
    }

    /**
     * Who prints: with no sound device, SoundManager's caught sound errors and MicroEmulator's own
     * are expected; paint errors (caught by MicroEmulator) and uncaught ones count.
     */
    private static boolean soundOnly() {
        String caller = StackWalker.getInstance().walk(s -> s.map(f -> f.getClassName())
                .dropWhile(n -> !n.startsWith("java.lang.Throwable")).dropWhile(n -> n.startsWith("java.lang.Throwable"))
                .findFirst().orElse(""));
        return caller.equals("unnamed.SoundManager") || caller.startsWith("org.microemu") || caller.startsWith("javax.microedition.media");
    }

    @After
    public void noErrors() {
        synchronized (errors) {
            if (!errors.isEmpty()) {
                AssertionError e = new AssertionError("the game threw " + errors.get(0));
                e.initCause(errors.get(0));
                errors.clear();
                throw e;
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Frames the game loop has run. */
    static int frame() {
        try {
            return frameField.getInt(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 30000);
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            synchronized (errors) {
                if (!errors.isEmpty()) {
                    throw new AssertionError("waiting for " + what + ", the game threw " + errors.get(0), errors.get(0));
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + CGame.state + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void frames(int n) {
        int until = frame() + n;
        waitFor(n + " frames", () -> frame() >= until);
    }

    static void hold(int keyCode, int frameCount) {
        display().keyPressed(keyCode);
        frames(frameCount);
        display().keyReleased(keyCode);
        frames(2);
    }

    /** Whether {@code shown} comes true in the frames after the key goes down (it may end before the key comes up). */
    static boolean whileHeld(int keyCode, BooleanSupplier shown) {
        display().keyPressed(keyCode);
        boolean seen = sees(shown);
        display().keyReleased(keyCode);
        frames(2);
        return seen;
    }

    /** Polls {@code shown} for up to 6 frames. */
    static boolean sees(BooleanSupplier shown) {
        boolean[] seen = {false};
        int until = frame() + 6;
        waitFor("a frame", () -> (seen[0] |= shown.getAsBoolean()) || frame() >= until);
        return seen[0];
    }

    /** A key pressed and released; the game sees it in one frame. */
    static void press(int keyCode) {
        hold(keyCode, 2);
    }

    static void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    /** Enters state {@code target} from the state the game is in after the keys. */
    static void expectState(int target, int... keyCodes) {
        press(keyCodes);
        waitFor("state " + target, () -> CGame.state == target);
    }

    /** Moves the main menu's selection down to {@code item} and chooses it. */
    static void choose(int item) {
        waitFor("the main menu", () -> CGame.state == 2 && !(Boolean) get(CGame.class, "introPlaying"));
        for (int i = 0; i < 7 && (Integer) get(CGame.class, "menuIndex") != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** New Game from the main menu without a save: the story ('#' skips it), loading, play in level 0. */
    static void newGame() {
        choose(0);
        waitFor("the story", () -> (Boolean) get(CGame.class, "storyPlaying") && get(CGame.class, "textLines") != null);
        press(35);
        waitFor("play", () -> CGame.state == 4);
        frames(2); // the frame that entered play has set the level up
        waitFor("the hero standing", () -> CGame.player.action == 0);
    }

    /** A level actor's record slot (GameData.java): +8 x, +10..13 trigger bounds. */
    static int slot(int id, int slot) {
        return GameData.actorData[GameData.actorOffsets[id] + slot];
    }

    /** Walks into the level actor's trigger bounds from the side the hero is on. */
    static void walkInto(int id) {
        walkTo(heroX() < slot(id, 10) ? slot(id, 10) + 1 : slot(id, 12) - 1);
    }

    /** Pages through dialogs (fire) until the script stops at another screen; returns its state. */
    static int talk() {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            waitFor("the script to stop", () -> CGame.state != 16 && CGame.state != 3);
            if (CGame.state != 15) {
                return CGame.state;
            }
            check("dialogs end", System.currentTimeMillis() < end);
            waitFor("the dialog box", () -> ScreenEffects.windowComplete);
            press(FIRE);
        }
    }

    /** In a question (state 18), picks option {@code n} (down n times, fire). */
    static void answer(int n) {
        waitFor("a question", () -> CGame.state == 18 && ScreenEffects.windowComplete);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        check("option " + n, CGame.selectedOption == n);
        press(FIRE);
    }

    /** The game's own way back: menu (right soft key), settings, back to the main menu, confirmed. */
    static void toMainMenu() {
        expectState(20, SOFT_R);
        press(UP, FIRE); // the last tab: settings
        for (int i = 0; i < 4 && (Integer) get(InventoryScreen.class, "settingsCursor") != 3; i++) {
            press(UP);
        }
        press(FIRE, FIRE);
        waitFor("the main menu", () -> CGame.state == 2);
    }

    static int heroX() {
        return CGame.player.posX >> 8;
    }

    /** Walks (arrow held; pressed again where a script stopped the hero) until the hero's x passes {@code x}. */
    static void walkTo(int x) {
        int key = heroX() < x ? RIGHT : LEFT;
        BooleanSupplier there = () -> key == RIGHT ? heroX() >= x : heroX() <= x;
        long end = System.currentTimeMillis() + 30000;
        while (!there.getAsBoolean()) {
            check("walking to x " + x + " from " + heroX() + " in play", CGame.state == 4 && System.currentTimeMillis() < end);
            int from = heroX();
            int until = frame() + 10;
            display().keyPressed(key);
            waitFor("steps", () -> frame() >= until || there.getAsBoolean());
            if (heroX() == from) {
                display().keyReleased(key);
                frames(2);
            }
        }
        display().keyReleased(key);
        frames(2);
    }

    /** Walks after the monster, stopping short of the village head's bounds (actor 1), which would start his talk. */
    static void walkAfter(int x) {
        walkTo(Math.max(slot(1, 12) + 20, x));
    }

    /** The level actor's shell while it is active, else null. */
    static Actor actor(int id) {
        short shell = CGame.actorSlots[id];
        return shell < 0 ? null : CGame.actors[shell];
    }

    /** Turns to the level actor and attacks until it is beaten. */
    static void defeat(int id) {
        long end = System.currentTimeMillis() + 60000;
        for (Actor a = actor(id); a != null && a.stats[0] > 0; a = actor(id)) {
            check("the fight ends in time", CGame.state == 4 && System.currentTimeMillis() < end);
            int dx = (a.posX >> 8) - heroX();
            if (Math.abs(dx) > 40) {
                walkAfter(heroX() + dx / 2);
            } else {
                press(dx > 0 ? RIGHT : LEFT);
                press(FIRE);
            }
        }
    }

    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
    }

    /** Distinct colours in a screen rectangle: 1 means nothing drawn there. */
    static int colours(int x, int y, int w, int h) {
        BufferedImage img = screen();
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                seen.add(img.getRGB(i, j));
            }
        }
        return seen.size();
    }

    static void check(String what, boolean ok) {
        assertTrue(what, ok);
    }
}
