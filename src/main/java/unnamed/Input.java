package unnamed;

/**
 * Global key state. CGame.keyPressed/keyReleased turn key codes into bit masks with mapKey, write
 * the held bits to keys and report them through setKeys; CGame.run calls update once per frame,
 * before paint. Bits: 1 up, 2 down, 4 left, 8 right, 16 switch hero, 32/64 jump up-left/up-right,
 * 256/512 skill 1/2, 0x400/0x800 HP/MP food, 0x1000/0x2000 left/right soft key, 0x4000 fire.
 */
public final class Input {
    /** Bits held down now. */
    public static int keys;
    /** keys as last passed to setKeys, to find the bits that just went down. */
    private static int known;
    /** Bits that went down since the last update, so a tap shorter than a frame still counts. */
    private static int hits;
    /** Bits held at the last update. */
    private static int down;
    private static int pressed;
    private static int held;
    private static int released;
    private static int repeated;
    private static int lastHit;
    private static int lastHitFrame;
    private static int frame;

    /** Key code to bit mask: MicroEmulator codes, keypad digits, and the codes taps send (1..7). */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case -1: // up
            case 1:
            case 50: // 2
                return 1;
            case -2: // down
            case 2:
            case 56: // 8
                return 2;
            case -3: // left
            case 3:
            case 52: // 4
                return 4;
            case -4: // right
            case 4:
            case 54: // 6
                return 8;
            case 48: // 0
                return 16;
            case 49: // 1
                return 32;
            case 51: // 3
                return 64;
            case 55: // 7
                return 256;
            case 57: // 9
                return 512;
            case 42: // *
                return 0x400;
            case 35: // #
                return 0x800;
            case -6: // left soft key
            case 6:
                return 0x1000;
            case -7: // right soft key
            case 7:
                return 0x2000;
            case -5: // fire
            case 5:
            case 53: // 5
                return 0x4000;
        }
        return 0;
    }

    /** Takes the new held mask; bits not held before count as pressed at the next update. */
    public static void setKeys(int mask) {
        hits |= mask & ~known;
        known = mask;
    }

    /** Once per frame: what went down, stayed down and came up since the last frame. */
    public static void update() {
        frame++;
        pressed = hits;
        hits = 0;
        held = keys & down;
        released = down & ~keys;
        down = keys | pressed;
        // A key pressed again within 8 frames of its last press is a double tap.
        repeated = 0;
        if (pressed != 0) {
            if (frame - lastHitFrame < 8) {
                repeated = pressed & lastHit;
            }
            lastHit = pressed;
            lastHitFrame = frame;
        }
    }

    /**
     * True in the frame one of the bits went down. Bits set straight into keys (CGame's dialog
     * auto-advance) count at once.
     */
    public static boolean isPressed(int mask) {
        return ((pressed | keys & ~down & ~hits) & mask) != 0;
    }

    /** True while one of the bits stays down after the frame it was pressed. */
    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** True in the frame any key came up. */
    public static boolean isReleased() {
        return released != 0;
    }

    /** True when one of the bits was pressed twice in quick succession (double tap). */
    public static boolean isRepeat(int mask) {
        return (repeated & mask) != 0;
    }

    /** Drops this frame's presses; keys still held stay held. */
    public static void consume() {
        pressed = 0;
        repeated = 0;
    }

    /** Forgets every held key and this frame's presses; a key must go down again to count. */
    public static void clear() {
        keys = 0;
        known = 0;
        pressed = 0;
        held = 0;
        repeated = 0;
    }
}
