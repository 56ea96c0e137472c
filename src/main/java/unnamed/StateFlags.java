/*
 * Holds a global sound switch, off by default; init does nothing.
 */
package unnamed;

public final class StateFlags {
    public static boolean soundOn = false;

    public static void init() {
    }
}
