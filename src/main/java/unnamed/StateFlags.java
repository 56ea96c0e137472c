package unnamed;

public final class StateFlags {
    /**
     * Static, so one flag is shared by the whole program.
     */
    public static boolean active = false;

    public static void init() {
    }
}
