package unnamed;

/**
 * Play settings shared by the actors.
 */
public final class Settings {
    /** Set while a boss whose param 16437 is above zero plays its death; level triggers wait for it. */
    public static boolean eventLock;
    /** Cleared by HeroScene with Actor.showAlt when the hint banner ends; nothing sets or reads it. */
    public static boolean showHint;

    /** Lift of a held jump: the hero rises for getSpeedLimit() * 4 frames of the jump at most. */
    public static int getSpeedLimit() {
        return 2;
    }
}
