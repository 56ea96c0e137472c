package unnamed;

/**
 * The view on the level: (x, y) is the top-left world pixel drawn at the screen's top-left, and
 * the camera centres on (anchorX, anchorY), which Actor.updateCamera sets from the actor it
 * follows. The view never leaves the map and, while locked, the rectangle savedRect.
 */
public final class Camera {
    public static int x;
    public static int y;
    public static int anchorX;
    public static int anchorY;
    /** The view enlarged by 32 pixels on each side; level actors inside it are active. */
    public static short[] viewArea = new short[4];
    /** Set by a camera-lock area (class 3 with param 19): the view stays inside savedRect. */
    public static boolean locked;
    public static short[] savedRect = new short[4];
    /** Followed instead of the hero when not null. */
    public static Actor target;
    /** A request to put item key pendingValue into the hero's hot-key slot (HeroScene). */
    public static boolean pendingAction;
    public static int pendingValue;
    /** While set, every class-100 monster not yet removed ends itself with finish(flag). */
    public static boolean active;
    public static boolean flag;
    private static boolean panning;
    private static int panX;
    private static int panY;
    private static int panSpeed;

    /** Brings the view toward the anchor (or the pan point): a quarter of the way if smooth, else at once. */
    public static void follow(boolean smooth) {
        int targetX = (panning ? panX : anchorX) - 200;
        int targetY = (panning ? panY : anchorY) - 120;
        if (!smooth) {
            x = targetX;
            y = targetY;
        } else if (panning && panSpeed > 0) {
            x += clamp(targetX - x, -panSpeed, panSpeed);
            y += clamp(targetY - y, -panSpeed, panSpeed);
        } else {
            x += (targetX - x) / 4;
            y += (targetY - y) / 4;
        }
        if (locked) {
            x = clamp(x, savedRect[0], savedRect[2] - 400);
            y = clamp(y, savedRect[1], savedRect[3] - 240);
        }
        TileMap map = MiniMap.tileMap;
        if (map != null) {
            x = clamp(x, 0, map.pixelWidth - 400);
            y = clamp(y, 0, map.pixelHeight - 240);
        }
        viewArea[0] = (short) (x - 32);
        viewArea[1] = (short) (y - 32);
        viewArea[2] = (short) (x + 432);
        viewArea[3] = (short) (y + 272);
    }

    /** Centres the camera on the world pixel (px, py) (the camera fly of state 17). */
    public static void moveTo(int px, int py) {
        anchorX = px;
        anchorY = py;
        follow(false);
    }

    /**
     * Pans toward the top-left of rect at speed pixels a frame (not above 0: a quarter of the
     * way each frame) and holds there while hold is set; without hold the camera goes back to
     * its anchor.
     */
    public static void scrollTo(short[] rect, int speed, boolean hold) {
        panning = hold;
        panX = rect[0];
        panY = rect[1];
        panSpeed = speed;
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? (max < min ? min : max) : value;
    }
}
