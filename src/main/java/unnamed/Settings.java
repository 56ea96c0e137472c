package unnamed;

/**
 * Play settings shared by the actors.
 */
public final class Settings {
    /** Set while a boss whose param 16437 is above zero plays its death; level triggers wait for it. */
    public static boolean eventLock;
    /** Set while the hero's hint banner (Actor.showAlt) plays; HeroScene clears it at the end. */
    public static boolean showHint;

    /** Lift of a held jump: the hero rises for getSpeedLimit() * 4 frames of the jump at most. */
    public static int getSpeedLimit() {
        return 2;
    }
}
