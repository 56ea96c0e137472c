package game;

/** Debug switch and console output; assertions only print, they never stop the game. */
public final class Debug {
    public static boolean enabled = false;
    /** Active actor shells, kept by CGame's activate/deactivate. */
    public static int activeCount;

    public static void log(String message) {
        if (enabled) {
            System.out.println(message);
        }
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            System.out.println("ASSERT FAILED: " + message);
        }
    }

    public static void onActivate() {
        activeCount++;
        log(" ++ _active_actors_count " + activeCount);
    }
}
