package unnamed;

import game.CGame;
import game.ImageLoader;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One thing in the level: the hero, a monster, a pickup, a trigger area. CGame keeps 80 of them in
 * shells; a shell is activated for a record of GameData.actorData (actorId >= 0) or for a spawned
 * actor (actorId -1), which takes its type's animation and parameters from the level's first
 * record of that type. Per frame CGame calls animate, think and move.
 *
 * Positions and speeds are 8.8 fixed point (pixel << 8). Flag masks pick one of two words:
 * 0x80000000|m the data word (dataFlags, from record slot +2: 0x01 facing left, 0x02 removed,
 * 0x04 always active, 0x08 visible, 0x10 kept across levels, 0x40 respawns, 0x80 used up) and
 * 0x40000000|m the runtime word (flags: 0x80000 setup request, 0x100000 was hit, 0x200000 dying,
 * 0x800000 last struck by the hero; raw bit 0x1 ground mode, set at spawn).
 *
 * Record slots: +0 type, +1 animation id, +2 flags, +3 animation action, +4 draw depth,
 * +5, +6 speed at spawn in pixels a frame (x forward, y down), +7 facing (1 left), +8 x, +9 y
 * (pixels), +10..13 activation bounds, +15.. parameters.
 */
public class Actor {
    /** Gravity of walkers and of the hero, the fastest fall, and the hero's take-off speed. */
    private static final int GRAVITY = 192;
    private static final int MAX_FALL = 2560;
    private static final int JUMP = 1280;
    /** Animation with the emotion icons shown above a speaker (action = emotion). */
    private static final int EMOTIONS = 63;
    /**
     * Monster stat rows for loadParams: max HP, attack, defence, critical %, speed (px per
     * frame), experience given to the hero.
     */
    private static final short[][] MONSTERS = {
        {60, 8, 2, 5, 1, 10}, {120, 12, 4, 5, 2, 25}, {300, 18, 6, 10, 2, 80}, {1000, 25, 10, 10, 3, 300}
    };
    /** Hero animation actions per logical state (HeroScene): row = state, column = step. */
    protected static final int[][] table = {
        {1}, {1}, {2, 3}, {0, 0, 0, 12, 15, 0, 0, 16, 0, 0, 0, 17}, {4}, {0},
        {5, 6, 7, 8, 9, 10, 11, 0, 0, 27}, {1}, {1}, {28, 29, 30, 31, 32, 33}, {36, 37}, {39},
        {41}, {42}, {43}, {44}, {45}
    };

    /** Scratch boxes {x1, y1, x2, y2} for callers; two different arrays. */
    public static short[] bounds = new short[4];
    public static short[] tmpPos = new short[4];
    private static short[] boxA = new short[4];
    private static short[] boxB = new short[4];
    private static short[] boxC = new short[4];
    private static short[] boxD = new short[4];
    /** Camera lock set by areas (class 3): 0x2000000 x at attachX, 0x4000000 y at attachY, 0x8000000 both; bits 8-11 / 0-3 offsets in tiles. */
    public static int renderFlags;
    public static int attachX;
    public static int attachY;
    public static int spawnFlags;
    /** Scene actors that reached their last key since the level began. */
    public static int sceneCounter;
    private static int spawnTemplate = -1;

    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    private int prevX;
    private int prevY;
    /** 0 HP, 1 max HP, 2 MP, 3 max MP, 4 attack, 5 defence, 6 critical %, 7 speed, 11 exp to next level, 19 level, 35 exp. */
    public short[] stats = new short[40];
    public int[] params = new int[10];
    public int typeIndex;
    public int actorId = -1;
    /** Record the parameters come from: actorId, or the type's template for spawned actors. */
    private int dataId = -1;
    public int shellIndex = -1;
    public int flags;
    public int dataFlags;
    public int facing;
    /** Current animation action of sprite (changeState). */
    public int state;
    /** Current logical state (setAction). */
    public int action;
    public int timer;
    public int idleCounter;
    public int accel;
    /** Frames of invulnerability left. */
    public int flashTimer;
    /** Draw order: lower first; negative is not drawn. */
    public int depth;
    public int bonus;
    public Sprite sprite;
    public int spriteIndex = -1;
    public String levelText = "";
    /** Minimap marker colour; negative = none. */
    public int markerColor = -1;
    public int sceneIndex = -1;
    public int sceneStep;
    public boolean inScript;
    public boolean inEvent;
    public Sprite altSprite;
    public boolean showAlt;
    public Actor target;
    public int targetCost;
    /** Floating texts: Object[] {String text (null = number), int[] {value, kind, age}}. */
    public Vector floatingTexts = new Vector();
    public int animId;
    public boolean awaitingInput;
    /** Set when the hero fell out of the map (HP 0). */
    public boolean cancelRequested;
    public boolean suppressAction;
    /** Set by a critical hit (interactWith). */
    public boolean criticalHit;
    /** Results of the last moveStep. */
    public boolean onFloor;
    public boolean noFloor;
    public boolean onGround;
    public boolean hitWall;
    public boolean wallHit;
    public boolean hitCeiling;
    public boolean frozen;
    public boolean stuck;
    /** Something solid right above the head. */
    public boolean headBlocked;
    /** While set, one-way platforms (attribute 17) hold the actor up; a drop-through clears it for a step. */
    public boolean holdOnPlatforms = true;
    public int deathState;
    public boolean stateDirty;
    public short rollMax;
    /** [0]: takes hits without the hurt animation (type flag 2). */
    public boolean[] locks = new boolean[1];
    public short[] extra = new short[1];
    private Sprite emotion;
    private boolean frameStarted;
    private int shownFrame = -1;

    public Actor() {
    }

    // ---- flags

    public final boolean checkFlag(int mask) {
        int m = mask & 0x3fffffff;
        return (((mask & 0x80000000) != 0 ? dataFlags : flags) & m) == m;
    }

    public final void setFlag(int mask) {
        if ((mask & 0x80000000) != 0) {
            dataFlags |= mask & 0x3fffffff;
        } else {
            flags |= mask & 0x3fffffff;
        }
    }

    public final void clearFlag(int mask) {
        if ((mask & 0x80000000) != 0) {
            dataFlags &= ~(mask & 0x3fffffff);
        } else {
            flags &= ~(mask & 0x3fffffff);
        }
    }

    /** Type flags (GameData.typeFlags): 1 hit by the hero, 2 no hurt animation, 8 AI set up at spawn, 32 solid. */
    public final boolean testFlag(int mask) {
        return (GameData.typeFlags[typeIndex] & mask) != 0;
    }

    // ---- level data

    /** Parameter 0x4000|k: record slot +k (0x400f is the first parameter). */
    public final short readParam(int id) {
        return dataId < 0 ? 0 : GameData.actorData[GameData.actorOffsets[dataId] + (id & 0x3fff)];
    }

    public static void storeValue(int actorId, short offset, int value) {
        GameData.actorData[GameData.actorOffsets[actorId] + offset] = (short) value;
    }

    /** Record slots kept across levels: flags, action, facing, x, y; no stats. */
    public static byte[][] getSaveLayout() {
        return new byte[][] {{2, 3, 7, 8, 9}, null};
    }

    /** The activation bounds (slots +10..13) of a level actor. */
    public static short[] fillBounds(int actorId, short[] out) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[actorId] + 10, out, 0, 4);
        return out;
    }

    /** The active actor of a level actor id; not active: activated and spawned if force, else null. */
    public static Actor findActor(int actorId, boolean force) {
        if (CGame.actorSlots[actorId] >= 0) {
            return CGame.actors[CGame.actorSlots[actorId]];
        }
        return force ? CGame.getActor(actorId) : null;
    }

    /** Converts the facing key of a level change (4 = left) to a facing. */
    public static int facingFromKey(int key) {
        return key == 4 ? 1 : 0;
    }

    // ---- life cycle

    /** Takes the shell: loads the record, or the template of a spawned actor. False if removed. */
    public boolean activate(int shell, int id, boolean force) {
        int record = id >= 0 ? id : spawnTemplate;
        if (record < 0) {
            return false;
        }
        short[] data = GameData.actorData;
        int off = GameData.actorOffsets[record];
        if (id >= 0 && !force && (data[off + 2] & 2) != 0) {
            return false;
        }
        typeIndex = data[off];
        spriteIndex = data[off + 1];
        dataFlags = id >= 0 ? data[off + 2] : data[off + 2] & ~2;
        state = data[off + 3];
        depth = data[off + 4];
        facing = data[off + 7];
        posX = data[off + 8] << 8;
        posY = data[off + 9] << 8;
        flags = id >= 0 ? 0x80000 : 0;
        locks[0] = (GameData.typeFlags[typeIndex] & 2) != 0;
        shellIndex = shell;
        actorId = id;
        dataId = record;
        sceneIndex = -1;
        target = null;
        cancelRequested = false;
        return true;
    }

    /** Starts the actor once after activation: sprite, animation, facing, the record's speed. */
    public void spawn() {
        if (sprite == null && spriteIndex >= 0 && GameData.animations[spriteIndex] != null) {
            sprite = new Sprite(GameData.animations[spriteIndex], posX >> 8, posY >> 8);
        }
        setFacing(facing);
        changeState(state);
        if (dataId >= 0) {
            int off = GameData.actorOffsets[dataId];
            velX = getDirection() * GameData.actorData[off + 5] << 8;
            velY = GameData.actorData[off + 6] << 8;
        }
        action = 0;
        timer = 0;
    }

    /**
     * Activates a spawned actor of the type at (x, y) (8.8) and spawns it. The level needs a record
     * of that type as template; null without one or without a free shell.
     */
    public static Actor spawn(int type, int x, int y, boolean faceLeft) {
        spawnTemplate = -1;
        for (int id = 0; id < GameData.actorCount && spawnTemplate < 0; id++) {
            if (GameData.actorData[GameData.actorOffsets[id]] == type) {
                spawnTemplate = id;
            }
        }
        if (spawnTemplate < 0) {
            return null;
        }
        CGame.forceActorClass(spawnTemplate);
        Actor actor = CGame.activateActor(-1, true);
        spawnTemplate = -1;
        if (actor != null) {
            actor.posX = x;
            actor.posY = y;
            actor.facing = faceLeft ? 1 : 0;
            actor.spawn();
        }
        return actor;
    }

    /** May the shell be freed? Never for the hero. */
    public boolean deactivate() {
        if (this == CGame.player) {
            return false;
        }
        shellIndex = -1;
        return true;
    }

    /** After the shell was freed. */
    public void onDeactivate() {
        emotion = null;
        sceneIndex = -1;
        inScript = false;
        inEvent = false;
        floatingTexts.removeAllElements();
    }

    /** Ends the actor: marks its record removed (gone for good with used too) and frees the shell. */
    public final void finish(boolean used) {
        if (actorId >= 0) {
            GameData.actorData[GameData.actorOffsets[actorId] + 2] |= used ? 0x82 : 2;
        }
        if (shellIndex >= 0 && CGame.deactivateActor(shellIndex) != null) {
            onDeactivate();
        }
    }

    // ---- per frame

    /** Advances the animation one tick. */
    public void animate() {
        if (sprite == null) {
            return;
        }
        sprite.setMirror(getDirection());
        sprite.update();
        frameStarted = sprite.frameIndex != shownFrame;
        shownFrame = sprite.frameIndex;
    }

    /** Per-frame logic; false when the actor no longer runs (its shell was freed). */
    public boolean think() {
        prevX = posX;
        prevY = posY;
        if (flashTimer > 0 && this != CGame.player) {
            flashTimer--;
        }
        return shellIndex >= 0;
    }

    /** Moves the hero (the others step in think) and settles overlaps. */
    public void move() {
        if (this == CGame.player && sceneIndex < 0) {
            accelY = CGame.cutsceneMode ? 0 : GRAVITY;
            moveStep();
            if (onFloor && velY > 0) {
                velY = 0;
            }
            if ((posY >> 8) > MiniMap.tileMap.pixelHeight + 64) {
                cancelRequested = true;
                stats[0] = 0;
            }
        }
        handleOverlaps();
        holdOnPlatforms = true;
    }

    /** Against each solid actor (type flag 32) it may not pass: back to where the frame began. */
    public void handleOverlaps() {
        for (int i = CGame.activeHead; i != -1; i = CGame.nextLinks[i]) {
            Actor other = CGame.actors[i];
            if (other != this && other.testFlag(32) && canAttack(other)) {
                revertMove();
            }
        }
    }

    /** Back to the position the frame began with. */
    public final void revertMove() {
        posX = prevX;
        posY = prevY;
    }

    /** Default: o blocks or is reached when the bodies overlap. */
    public boolean canAttack(Actor o) {
        return (checkHit(o, 1) & 1) != 0;
    }

    /**
     * One physics step: vel += accel, pos += vel, stopping at tiles of attribute 10 and, going
     * down, at the top of attribute 17. Sets the collision fields.
     */
    public final void moveStep() {
        velX += accelX;
        velY += accelY;
        if (velY > MAX_FALL) {
            velY = MAX_FALL;
        }
        int startX = posX;
        int startY = posY;
        short[] box = body();
        int dx = (posX + velX >> 8) - (posX >> 8);
        int moved = 0;
        boolean blockedX = false;
        for (int step = dx > 0 ? 1 : -1; moved != dx; moved += step) {
            if (solid(box[0] + moved + step, box[1], box[2] + moved + step, box[3], false)) {
                blockedX = true;
                break;
            }
        }
        posX = blockedX ? (posX >> 8) + moved << 8 : posX + velX;
        box[0] += moved;
        box[2] += moved;
        int dy = (posY + velY >> 8) - (posY >> 8);
        moved = 0;
        boolean blockedY = false;
        for (int step = dy > 0 ? 1 : -1; moved != dy; moved += step) {
            if (solid(box[0], box[1] + moved + step, box[2], box[3] + moved + step, step > 0 && holdOnPlatforms)) {
                blockedY = true;
                break;
            }
        }
        posY = blockedY ? (posY >> 8) + moved << 8 : posY + velY;
        box[1] += moved;
        box[3] += moved;
        hitWall = onGround = blockedX;
        wallHit = blockedY;
        hitCeiling = blockedY && dy < 0;
        onFloor = solid(box[0], box[1] + 1, box[2], box[3] + 1, holdOnPlatforms);
        noFloor = !onFloor;
        headBlocked = solid(box[0], box[1] - 1, box[2], box[3] - 1, false);
        frozen = posX == startX && posY == startY;
        stuck = velX != 0 && !blockedX;
    }

    /** The body box, or a 1-pixel box above the feet when the frame has none. */
    private short[] body() {
        short[] box = getRect(1, boxD);
        if (box[0] == box[2] || box[1] == box[3]) {
            box[0] = (short) (posX >> 8);
            box[1] = (short) ((posY >> 8) - 1);
            box[2] = (short) (box[0] + 1);
            box[3] = (short) (posY >> 8);
        }
        return box;
    }

    /** Any tile of attribute 10 in [x1,x2) x [y1,y2), or with oneWay a 17 whose top is the box's last row. */
    private static boolean solid(int x1, int y1, int x2, int y2, boolean oneWay) {
        TileMap map = MiniMap.tileMap;
        for (int column = x1 >> 4; column <= x2 - 1 >> 4; column++) {
            for (int row = y1 >> 4; row <= y2 - 1 >> 4; row++) {
                int attribute = map.getAttribute(column, row);
                if (attribute == 10 || oneWay && attribute == 17 && row == y2 - 1 >> 4 && (y2 - 1 & 15) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Can a walker stand on the tile? */
    public static boolean isSolid(int tile) {
        return tile == 10 || tile == 17;
    }

    // ---- animation and logic states

    /**
     * Plays animation action seq from its start (negative: nothing). The hero's take-off actions
     * (table[6] columns 1, 3, 5, 6) start the jump, the forward one (3) also moving ahead; its
     * crawl (table[9][3]) moves at half speed, and crouching (table[9][0]) and braking
     * (table[2][1]) stop it.
     */
    public void changeState(int seq) {
        state = seq;
        stateDirty = true;
        shownFrame = -1;
        if (sprite != null) {
            sprite.setAction(seq);
            sprite.setMirror(getDirection());
        }
        int[] air = table[6];
        if (this != CGame.player) {
            return;
        }
        if (seq == air[1] || seq == air[3] || seq == air[5] || seq == air[6]) {
            velY = -JUMP;
            if (seq == air[3]) {
                velX = getDirection() << 11;
            }
        } else if (seq == table[9][3]) {
            velX = getDirection() * stats[7] << 7;
        } else if (seq == table[9][0] || seq == table[2][1]) {
            velX = 0;
        }
    }

    /**
     * Enters logical state a: its counters restart, and the walking speed follows it (the hero
     * walks in 2; a monster walks in 0 and 2 and runs in 1 and 9).
     */
    public boolean setAction(int a) {
        action = a;
        timer = 0;
        idleCounter = 0;
        accel = 0;
        int speed = getDirection() * stats[7] << 8;
        if (this == CGame.player) {
            if (a == 2) {
                velX = speed;
            } else if (a != 6 && a != 17) {
                velX = 0;
            }
        } else if (stats[7] > 0) {
            velX = a == 0 || a == 2 ? speed : a == 1 || a == 9 ? speed << 1 : 0;
        }
        return true;
    }

    /** Enters logical state a and restarts the current animation action; force does so even when already in a. */
    public boolean startAction(int a, boolean force) {
        if (force || action != a) {
            setAction(a);
            changeState(state);
        }
        return true;
    }

    /** Event value of the current animation frame (0 none). */
    public final int getSubState() {
        return sprite == null ? 0 : sprite.getEvent();
    }

    /** True in the first tick of a frame with an attack box: the moment to hit or shoot once. */
    public final boolean canAct() {
        short[] box = getRect(2, boxD);
        return frameStarted && box[0] != box[2] && box[1] != box[3];
    }

    /** Counters per frame: idleCounter and timer. */
    public final void tickAll() {
        idleCounter++;
        timer++;
    }

    /** Marks the current animation action finished. */
    public final void finishSequence() {
        if (sprite != null) {
            sprite.setFlag(4);
        }
    }

    // ---- geometry

    /** Box 1 (body) or 2 (attack) of the current frame in world pixels; empty when the frame has none. */
    public final short[] getRect(int box, short[] out) {
        if (sprite == null) {
            out[0] = out[2] = (short) (posX >> 8);
            out[1] = out[3] = (short) (posY >> 8);
            return out;
        }
        return sprite.getRect(box, posX >> 8, posY >> 8, out);
    }

    private static boolean overlap(short[] a, short[] b) {
        return a[0] != a[2] && a[1] != a[3] && b[0] != b[2] && b[1] != b[3] && ImageLoader.intersects(a, b);
    }

    /** Box pairs that overlap, among those in mask: 1 body/body, 2 body/o's attack, 4 attack/o's body, 8 attack/attack. */
    public final int checkHit(Actor o, int mask) {
        getRect(1, boxA);
        getRect(2, boxB);
        o.getRect(1, boxC);
        o.getRect(2, boxD);
        int bits = overlap(boxA, boxC) ? 1 : 0;
        bits |= overlap(boxA, boxD) ? 2 : 0;
        bits |= overlap(boxB, boxC) ? 4 : 0;
        bits |= overlap(boxB, boxD) ? 8 : 0;
        return bits & mask;
    }

    /** My attack box reaches o's body. */
    public final boolean canTarget(Actor o) {
        return checkHit(o, 4) != 0;
    }

    /** The hero's body meets mine. */
    public final boolean touchesHero(Actor hero) {
        return checkHit(hero, 1) != 0;
    }

    /** a's body is inside my activation bounds (my body for a spawned actor). */
    public final boolean inRange(Actor a) {
        short[] area = actorId >= 0 ? fillBounds(actorId, boxA) : getRect(1, boxA);
        return overlap(area, a.getRect(1, boxC));
    }

    /** a's attack reaches me. */
    public final boolean canTrigger(Actor a) {
        return a.canTarget(this);
    }

    /** The player within range pixels across; with front also on the side I face. */
    public final boolean checkRange(int range, boolean front) {
        Actor player = CGame.player;
        return Math.abs(player.posX - posX >> 8) <= range && (!front || hasLineOfSight(player));
    }

    /** o is on the side I face. */
    public final boolean hasLineOfSight(Actor o) {
        return (o.posX - posX) * getDirection() >= 0;
    }

    /** Off the view by more than mx, my pixels. */
    public final boolean isOffView(int mx, int my) {
        int x = posX >> 8;
        int y = posY >> 8;
        return x < Camera.x - mx || x > Camera.x + 400 + mx || y < Camera.y - my || y > Camera.y + 240 + my;
    }

    /** Does box r fit here? headBlocked is set when solid tiles are in it, unless moving dir * 8 pixels frees it (then it moves). */
    public final void moveTo(short[] r, int dir) {
        headBlocked = solid(r[0], r[1], r[2], r[3], false);
        if (headBlocked && !solid(r[0] + dir * 8, r[1], r[2] + dir * 8, r[3], false)) {
            posX += dir * 8 << 8;
            headBlocked = false;
        }
    }

    // ---- facing

    /** -1 facing left, 1 right. */
    public final int getDirection() {
        return checkFlag(0x80000001) ? -1 : 1;
    }

    /** 1 faces left, 0 right. */
    public final void setFacing(int f) {
        facing = f;
        if (f != 0) {
            dataFlags |= 1;
        } else {
            dataFlags &= ~1;
        }
        if (sprite != null) {
            sprite.setMirror(getDirection());
        }
    }

    /** Turns around; the horizontal speed turns with it. */
    public final void turnAround() {
        setFacing(facing != 0 ? 0 : 1);
        velX = -velX;
    }

    public final void faceTarget(Actor o) {
        setFacing(o.posX < posX ? 1 : 0);
    }

    public final void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    // ---- combat and stats

    /** Takes damage (less defence, at least 1) unless invulnerable or dead; sets "was hit". */
    public boolean onHurt(int damage) {
        if (flashTimer > 0 || stats[0] <= 0) {
            return false;
        }
        int loss = Math.max(1, damage - stats[5]);
        stats[0] = (short) Math.max(0, stats[0] - loss);
        setFlag(0x40100000);
        showText(loss, null, (byte) (this == CGame.player ? 3 : 2));
        return true;
    }

    /**
     * Struck by attacker: damage from its attack, doubled on a critical hit (returned), and the hurt
     * animation 0 unless the type takes hits without it. A kill gives the hero its experience.
     */
    public final boolean interactWith(Actor attacker) {
        criticalHit = ImageLoader.randomInt(0, 100) < attacker.stats[6];
        if (onHurt(criticalHit ? attacker.stats[4] << 1 : attacker.stats[4])) {
            if (!locks[0]) {
                changeState(0);
            }
            if (stats[0] <= 0 && attacker == CGame.player) {
                attacker.stats[35] += stats[35];
            }
        }
        return criticalHit;
    }

    /** The hero's last victim alone keeps flag 0x800000. */
    public final void clearHeroFlags() {
        for (int i = CGame.activeHead; i != -1; i = CGame.nextLinks[i]) {
            CGame.actors[i].clearFlag(0x40800000);
        }
    }

    public final void clearSelection() {
        target = null;
        targetCost = 0;
        velX = velY = 0;
    }

    public final boolean isOn(Actor o, int seq) {
        return o.state == seq;
    }

    public final void clearVar(int i) {
        stats[i] = 0;
    }

    /** Steps the timer scale of monster waits: the speed stat, at least 1. */
    public final int speedScale() {
        return Math.max(1, stats[7]);
    }

    /** Loads monster stat row: HP full. */
    public final void loadParams(short row) {
        short[] values = MONSTERS[row];
        stats[0] = stats[1] = values[0];
        stats[4] = values[1];
        stats[5] = values[2];
        stats[6] = values[3];
        stats[7] = values[4];
        stats[35] = values[5];
    }

    public final void resetCounters() {
        for (int i = 0; i < params.length; i++) {
            params[i] = 0;
        }
    }

    public final void resetMotion() {
        velX = velY = accelX = 0;
    }

    public final void resetStats() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        flashTimer = 0;
        deathState = 0;
    }

    /** A walker's AI starts in state 0 and falls. */
    public final void initAi() {
        action = 0;
        timer = 0;
        accelY = GRAVITY;
        resetCounters();
    }

    /** Hits the player with my attack box. */
    public final void meleeAttack() {
        if (canTarget(CGame.player) && CGame.player.onHurt(stats[4])) {
            CGame.player.changeState(0);
        }
    }

    /** Draw order slot. */
    public final void setSlot(int slot) {
        depth = slot;
    }

    /** Puts the item key into the hot-key slot (stats[27]) as the camera asked. */
    public final void setSlotItem(int item) {
        stats[27] = (short) item;
        Camera.pendingAction = false;
    }

    /** Sets the level: HP, MP, attack, defence grow by the levels gained; HP and MP refilled. */
    public final void setLevel(int level) {
        int gained = level - stats[19];
        if (stats[19] == 0) {
            stats[1] += 60;
            stats[3] += 22;
            stats[4] += 7;
            stats[5] += 2;
            stats[7] = 3;
        } else if (stats[35] >= stats[11]) {
            stats[35] -= stats[11];
        }
        stats[1] += 20 * gained;
        stats[3] += 8 * gained;
        stats[4] += 3 * gained;
        stats[5] += 2 * gained;
        stats[36] += gained;
        stats[19] = (short) level;
        stats[11] = (short) (50 * level);
        stats[0] = stats[1];
        stats[2] = stats[3];
        updateStats();
    }

    public final boolean canLevelUp() {
        return stats[11] > 0 && stats[35] >= stats[11];
    }

    /** After stat changes: HP and MP within their maximum, level text. */
    public final void updateStats() {
        stats[0] = (short) Math.min(stats[0], stats[1]);
        stats[2] = (short) Math.min(stats[2], stats[3]);
        levelText = String.valueOf(stats[19]);
    }

    // ---- drawing

    /** Draws the sprite, the emotion and floating texts, and the minimap marker. */
    public void paint(Graphics g) {
        if (sprite != null) {
            sprite.setPosition(posX >> 8, posY >> 8);
            sprite.draw(g, null);
        }
        drawEmotion(g, (posX >> 8) - Camera.x, (posY >> 8) - Camera.y - 48);
        drawFloatingTexts(g);
        if (markerColor >= 0 && CGame.drawMapOverlay) {
            CGame.level.addMarker(this, markerColor);
        }
    }

    /** Shows emotion icon n above the actor until its action ends (negative: none). */
    public final void setEmotion(int n) {
        emotion = n < 0 || EMOTIONS >= GameData.animationCount || GameData.animations[EMOTIONS] == null ? null : new Sprite(GameData.animations[EMOTIONS], 0, 0, n);
    }

    /** The emotion icon at screen point (x, y). */
    public final void drawEmotion(Graphics g, int x, int y) {
        if (emotion != null) {
            emotion.setPosition(x, y);
            emotion.paint(g);
            emotion.update();
            if (emotion.hasFlag(4)) {
                emotion = null;
            }
        }
    }

    /** Floating text over the actor for 20 frames: kind 0 white, 1 yellow text; 2, 3 a number in CGame.numberImages[kind - 2]. */
    public final void showText(int value, String text, byte kind) {
        floatingTexts.addElement(new Object[] {text, new int[] {value, kind, 0}});
    }

    /** Draws and ages the floating texts, rising a pixel a frame, newest lowest. */
    public final void drawFloatingTexts(Graphics g) {
        g.setClip(0, 0, 400, 240);
        int x = (posX >> 8) - Camera.x;
        int y = (posY >> 8) - Camera.y - 60;
        for (int i = floatingTexts.size() - 1; i >= 0; i--) {
            Object[] entry = (Object[]) floatingTexts.elementAt(i);
            int[] values = (int[]) entry[1];
            int top = y - values[2] - (floatingTexts.size() - 1 - i) * 14;
            if (entry[0] != null) {
                ImageLoader.drawOutlinedString(g, (String) entry[0], x, top, Graphics.HCENTER | Graphics.TOP, values[1] == 0 ? 0xffffff : 0xffff00, 0);
            } else if (values[1] >= 2 && CGame.numberImages != null && CGame.numberImages[values[1] - 2] != null) {
                ImageLoader.drawNumber(g, CGame.numberImages[values[1] - 2], String.valueOf(values[0]), x, top, Graphics.HCENTER | Graphics.TOP, 10);
            }
            if (++values[2] > 20) {
                floatingTexts.removeElementAt(i);
            }
        }
    }

    /** Blink of the hero while invulnerable: palette 1, back to 0 at the end. */
    public final void flash() {
        if (sprite != null) {
            sprite.setPalette(flashTimer > 0 ? 1 : 0);
        }
    }

    /** Centres the camera on the actor, within the locks the areas set (renderFlags). */
    public final void updateCamera() {
        int x = (posX >> 8) + ((renderFlags >> 8 & 15) << 4) * getDirection();
        int y = (posY >> 8) - 40 - ((renderFlags & 15) << 4);
        if ((renderFlags & 0xa000000) != 0) {
            x = attachX;
        }
        if ((renderFlags & 0xc000000) != 0) {
            y = attachY;
        }
        Camera.anchorX = x;
        Camera.anchorY = y;
    }

    // ---- scenes and scripts

    /**
     * One scene frame (GameData.sceneData[CGame.sceneId][sceneIndex], keys of 5 shorts {frame,
     * x, y, action, facing}): straight toward the key's point, arriving at its frame, where the
     * key's action and facing (-1 keep) are taken and the next key begins.
     */
    public final void playScene() {
        short[] keys = GameData.sceneData[CGame.sceneId][sceneIndex];
        int k = sceneStep * 5;
        if (k + 5 > keys.length) {
            return;
        }
        int left = keys[k] - CGame.sceneFrame;
        if (left > 0) {
            posX += ((keys[k + 1] << 8) - posX) / left;
            posY += ((keys[k + 2] << 8) - posY) / left;
            return;
        }
        setPosition(keys[k + 1], keys[k + 2]);
        if (keys[k + 4] >= 0) {
            setFacing(keys[k + 4]);
        }
        if (keys[k + 3] >= 0) {
            changeState(keys[k + 3]);
        }
        if (++sceneStep * 5 >= keys.length) {
            sceneCounter++;
        }
    }

    public final void stopScene() {
        sceneIndex = -1;
        sceneStep = 0;
    }

    /** A script runs on this actor: it stands and settles. */
    public final void runScript() {
        velX = 0;
        move();
    }

    /** An event runs on this actor: the camera follows it. */
    public final void runEvent() {
        updateCamera();
    }
}
