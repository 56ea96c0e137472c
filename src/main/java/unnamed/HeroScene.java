/*
 * Runs the player hero as an actor: each frame think() reads Input, drives a state machine keyed
 * by action and by sprite state values taken from table, and calls helpers that start moves,
 * jumps, spells, attacks and hit scans. Equipment lives in items and consumables in bag, both
 * Hashtables keyed by the string form of an item's magic number, while stats[20] to stats[24] hold
 * the magic of the item worn in each slot. putOnEquip and unequipItem add and subtract each item's
 * stat array so that stats stay balanced. Combo input uses the static pendingMask, pendingIndex,
 * stepCount and moveTimer, set by startMoveSequence, advanced by tickMoveQueue and consumed by
 * continueMoves. paint draws the banners, effects and the blinking hero sprite, and handleTouch
 * turns touch points into key codes for the canvas.
 */
package unnamed;

import game.CGame;
import game.CMIDlet;
import game.Debug;
import game.GameItem;
import game.ImageLoader;
import game.InventoryScreen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HeroScene extends Actor implements SceneIds {

    /**
     * Full money total. addMoney mirrors it into stats[14] only while it fits.
     */
    public long money;
    /**
     * Equipment owned by the hero, keyed by String.valueOf(magic). Slots stats[20..24] store the
     * magic of the worn item, and the item is looked up here with stats[n] + "".
     */
    public Hashtable items;
    /**
     * Consumables keyed by String.valueOf(magic), with attributes[2] as the stack count. The food
     * keys 4096 to 4101 are looked up directly.
     */
    public Hashtable bag;
    /**
     * Two skill items: index 0 is cast with key 256 and index 1 with key 512. changeSide swaps the
     * whole array with SaveManager.otherSkills.
     */
    public GameItem[] equips;
    /**
     * While true, paint plays frame set spellBannerIndex of animation 62 until its end flag
     * appears, then clears this.
     */
    private boolean spellBannerShown;
    private int spellBannerIndex;
    private boolean hintShown;
    /**
     * Bitmask of moveTable rows that can still take a next step. Bit i enables row i, and -1
     * enables every row.
     */
    private static int pendingMask;
    /**
     * Row chosen by tickMoveQueue for continueMoves to play, or -1 when none is waiting.
     */
    private static int pendingIndex;
    /**
     * Frames left in which tickMoveQueue accepts the next combo key. It is set to 12 when a step
     * starts and to -1 once a key matches, which stops matching until continueMoves resets it.
     */
    private int moveTimer;
    /**
     * Static air-action lock: set by double and high jumps, cleared only by tryLand.
     */
    public static boolean busy;
    /**
     * Current step within the chosen combo row. It is shared by every row because it is static.
     */
    private static byte stepCount;
    /**
     * Reference height compared with posY in transitionTo(10) to pick the landing state.
     */
    public int lastX;
    /**
     * Fall height in tiles beyond which landing uses table[10][1].
     */
    private static byte fallTiles = 7;
    /**
     * Key code required at each step, one row per combo. Every entry is 16384, the attack key
     * tryAttack checks.
     */
    private static int[][] moveKeys = new int[][] {
        {16384, 16384, 16384}, {16384, 16384, 16384}, {16384, 16384, 16384}
    };
    /**
     * State played at each step: row r, step s plays moveTable[r][s], so row 0 plays 18, 19, 20.
     */
    private static int[][] moveTable = new int[][] {
        {18, 19, 20}, {21, 22, 23}, {24, 25, 26}
    };
    /**
     * Number of combo rows (3). It bounds the bit loops in tickMoveQueue.
     */
    private static int moveCount = moveKeys.length;
    private Sprite effectSprite;
    private Sprite spareSprite;
    /**
     * Part table of the current sprite image. setSuitPart writes into it and paint passes it to
     * sprite.draw.
     */
    private short[] suitParts;
    /**
     * Two shared hero sprites, allocated in the static initializer, filled by spawn and rotated by
     * swapSprite.
     */
    private static Sprite[] heroSprites;
    private Sprite spellBannerSprite;
    private Sprite hintSprite;
    /**
     * Set by a successful spell. While true, paint draws animation 28 frame set 14 over the attack
     * box and holds Boss.paused.
     */
    private boolean effectPlaying;
    public int turnCount;
    /**
     * Running counter for new equipment magic numbers. addEquipment takes it modulo 32767 so the
     * result fits a short.
     */
    public static int itemSerial;
    private CGame game;
    /**
     * Cleared at the start of every think() and set once the first death state finishes its
     * animation.
     */
    public static boolean deathFinished;

    public HeroScene() {
        money = 0L;
        items = new Hashtable();
        bag = new Hashtable();
        equips = new GameItem[2];
        spellBannerShown = false;
        spellBannerIndex = 0;
        hintShown = false;
        // -1 here means no shell index is assigned yet.
        shellIndex = -1;
        game = CMIDlet.gameCanvas;
    }

    /**
     * Hit scan: walks the active actor list through CGame.activeHead and nextLinks, using the
     * attack rectangle (getRect kind 2). A rectangle with zero width or height, or canAct() false,
     * ends the scan before any actor is tested.
     */
    private void scanEncounters() {
        getRect(2, bounds);
        if(bounds[0] == bounds[2] || bounds[1] == bounds[3] || !canAct()) {
            return;
        }
        // The class checks below and the damageable-actor test further down are independent, so
        // one actor can pass both in the same pass.
        for(int i = CGame.activeHead; i != -1; i = CGame.nextLinks[i]) {
            Actor actor = CGame.actors[i];
            if(GameData.actorClasses[actor.typeIndex] == 103) {
                // Class 103 is only struck in side-1 mode (stats[37] == 1) while the hero plays
                // the table[16][0] state that tryAttack enters on a repeated forward key.
                if(actor.state == 0 && canTarget(actor) && stats[37] == 1 && state == table[16][0]) {
                    SoundManager.playSound(7, 1);
                    // 0x40100000 is the flag that think() treats as "was hit" and then clears.
                    actor.setFlag(0x40100000);
                }
            } else if(GameData.actorClasses[actor.typeIndex] == 202) {
                if(canTarget(actor)) {
                    SoundManager.playSound(7, 1);
                    actor.setFlag(0x40100000);
                }
            } else if(GameData.actorClasses[actor.typeIndex] == 110) {
                if(canTarget(actor)) {
                    SoundManager.playSound(7, 1);
                    actor.setFlag(0x40100000);
                }
            } else if(GameData.actorClasses[actor.typeIndex] == 9 && actor.state == 0 && canTarget(actor)) {
                SoundManager.playSound(7, 1);
                actor.setFlag(0x40100000);
            }
            // Full hit: typeFlags bit 1 set, the target still has stats[0] above zero, and it
            // carries flag 0x80000008. The hero marks itself with 0x40010000, which case 3 of
            // think clears when the swing ends, and marks the target with 0x40800000.
            if((GameData.typeFlags[actor.typeIndex] & 1) != 0 && actor.stats[0] > 0 && actor.checkFlag(0x80000008) && canTarget(actor)) {
                SoundManager.playSound(7, 1);
                if(getSubState() == 2) {
                    ScreenEffects.startShake(2, 100);
                }
                setFlag(0x40010000);
                clearHeroFlags();
                actor.setFlag(0x40800000);
                boolean interacted = actor.interactWith(this);
                actor.getRect(1, bounds);
                Actor newActor = null;
                if(readParam(0x4010) >= 0) {
                    // The spawn point is the centre of the target rectangle in 8.8 fixed point.
                    // For example, bounds[0] = 100 and bounds[2] = 140 give 240 << 7 = 30720,
                    // which is 120 << 8.
                    newActor = spawn(readParam(0x4010), bounds[0] + bounds[2] << 7, bounds[3] + bounds[1] << 7, false);
                }
                if(newActor != null) {
                    newActor.depth = 100;
                    if(!interacted) {
                        // The spawned effect gets a random state from randomInt(0, 6) when
                        // interactWith returned false, and from randomInt(8, 9) when it returned
                        // true.
                        newActor.changeState(ImageLoader.randomInt(0, 6));
                    } else {
                        newActor.changeState(ImageLoader.randomInt(8, 9));
                        // The sound plays only once per hint banner. paint clears hintShown when
                        // the banner finishes.
                        if(!hintShown) {
                            hintShown = true;
                            SoundManager.playSound(8, 1);
                        }
                    }
                }
            }
        }

    }

    @Override
    public final void spawn() {
        // Sets flag bits 0x1000001, drops any selection and returns to idle with its first idle
        // state.
        super.spawn();
        flags |= 0x1000001;
        clearSelection();
        transitionTo(0, -1, true);
        // Both shared sprites start from the current animation at the pixel position. Positions
        // are 8.8 fixed point, so >> 8 gives pixels.
        heroSprites[0] = new Sprite(GameData.animations[spriteIndex], posX >> 8, posY >> 8);
        heroSprites[1] = new Sprite(GameData.animations[spriteIndex], posX >> 8, posY >> 8);
        // Nulling these makes paint rebuild them the next time they are needed.
        altSprite = null;
        effectSprite = null;
    }

    /**
     * XOR of the flag test and forward: with the flag clear, forward is key 8 and backward is key
     * 4, and with the flag set the two swap. Every forward and back check in this class goes
     * through this.
     */
    private int getHorizontalKey(boolean forward) {
        return checkFlag(-2147483647) ^ forward ? 8 : 4;
    }

    /**
     * Fetches the part table from the sprite image the first time it is needed, then stores j << 8
     * at index i. For example, j = 12 stores 3072.
     */
    private void setSuitPart(int i, int j, int k) {
        if(suitParts == null && spriteIndex != -1) {
            suitParts = sprite.image.getParts();
        }
        if(suitParts == null) {
            if(Debug.enabled) {
				System.out.println("setSuit() -> suitInfo = null!!");
			}
        } else {
            suitParts[i] = (short)(j << 8);
        }
    }

    private int getJumpKey(boolean forward) {
        // Same flag test as getHorizontalKey, choosing between key codes 64 and 32.
        return forward != checkFlag(-2147483647) ? 64 : 32;
    }

    /**
     * i is the equipment magic number. Returns false when no item with that magic is owned, and
     * otherwise frees the slot, removes the item's stat bonuses and recomputes derived stats.
     */
    private boolean unequipItem(int i) {
        GameItem item = (GameItem)items.get(String.valueOf(i));
        if(item == null) {
            return false;
        }
        byte slotIndex = -1;
        switch(item.getType()) {
        case 0:
            slotIndex = 20;
            break;

        case 1:
            slotIndex = 21;
            break;

        case 2:
            slotIndex = 22;
            break;

        case 3:
            slotIndex = 23;
            break;

        case 4:
            slotIndex = 24;
            break;
        }
        // Item types 0 to 4 map to stat slots 20 to 24, the same mapping putOnEquip uses. The
        // bonus subtraction below must mirror the additions there, or stats drift on every swap.
        stats[slotIndex] = -1;
        short bonuses[] = item.getStatArray();
        for(int j = 0; j < bonuses.length; j++) {
            if(bonuses[j] != 0) {
                stats[j] -= bonuses[j];
            }
        }

        updateStats();
        // Taking off the weapon resets the suit parts it set, so the sprite drops the weapon
        // graphics. Which parts are reset depends on the mode in stats[37].
        if(slotIndex == 20) {
            if(stats[37] == 0) {
                setSuitPart(4, 0, 0);
                setSuitPart(2, 0, 0);
                setSuitPart(3, 0, 0);
            } else {
                setSuitPart(3, 0, 0);
                setSuitPart(4, 0, 0);
            }
        }
        return true;
    }

    /**
     * The forward key, held or freshly pressed, starts walking with the first walk state.
     */
    private boolean tryWalk() {
        if(Input.isHeld(getHorizontalKey(true)) || Input.isPressed(getHorizontalKey(true))) {
            transitionTo(2, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * i is the bag key. One unit is taken from the count before anything else, and an entry with
     * count 0 returns false unchanged, so the food chains in think() move on to the next key.
     */
    private boolean useItem(int i) {
        GameItem item = (GameItem)bag.get(String.valueOf(i));
        if(item == null) {
            return false;
        }
        if(item.attributes[2] > 0) {
            item.attributes[2]--;
        } else {
            return false;
        }
        // An item with this exact display name raises the level by one instead of applying stat
        // bonuses.
        if("经验书".equals(item.getDisplayName())) {
            setLevel(stats[19] + 1);
            if(item.attributes[2] <= 0) {
                bag.remove(String.valueOf(i));
            }
            return true;
        }
        short bonuses[] = item.getStatArray();
        for(int j = 0; j < bonuses.length; j++) {
            if(bonuses[j] != 0) {
                stats[j] += bonuses[j];
                String s = null;
                // Only stat indices 0 and 2 get a floating text, made from a prefix and the
                // amount. A bonus of 50 at index 0 shows the prefix followed by 50.
                switch(j) {
	                case 0:
	                    s = "生命+";
	                    break;
	
	                case 2:
	                    s = "魔法+";
	                    break;
                }
                if(s != null) {
                    showText(0, (new StringBuffer()).append(s).append(bonuses[j]).toString(), (byte)1);
                }
            }
        }

        updateStats();
        // The entry is removed once its count reaches 0, so noHpFood and noMpFood see it as gone.
        if(item.attributes[2] <= 0) {
            bag.remove(String.valueOf(i));
        }
        return true;
    }

    /**
     * The backward key, held or pressed, turns the hero in place.
     */
    private boolean tryTurn() {
        if(Input.isHeld(getHorizontalKey(false)) || Input.isPressed(getHorizontalKey(false))) {
            turnAround();
            return true;
        } else {
            return false;
        }
    }


    /**
     * i is a bitmask of moveTable rows to enable, or -1 for all. For example, tryAttack passes 2,
     * which gives pendingMask 0b010, so only row 1 (states 21, 22, 23) can run. The window opens
     * at 12 frames and stepCount restarts at 0.
     */
    private void startMoveSequence(int i) {
        moveTimer = 12;
        pendingIndex = -1;
        pendingMask = 0;
        if(i == -1) {
            pendingMask = -1;
        } else {
            pendingMask |= i;
        }
        stepCount = 0;
    }

    /**
     * Key 2 enters crouch through action 9, whose entry state is table[9][2] (see transitionTo).
     */
    private boolean tryCrouch() {
        if(Input.isPressed(2) || Input.isHeld(2)) {
            transitionTo(9, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * In the air, this starts falling with awaitingInput set so the air-control code in case 6
     * runs. On the floor it checks only for a drop through a platform tile.
     */
    private boolean tryFall() {
        if(!onFloor) {
            awaitingInput = true;
            setAction(6);
            changeState(table[6][2]);
            return true;
        }
        // Tile under the feet: pixel x / tileWidth and (pixel y + 1) / tileHeight. With tileHeight
        // 16 and pixel y 159, row = 160 / 16 = 10, the tile just below.
        int column = (posX >> 8) / TileMap.tileWidth;
        int row = ((posY >> 8) + 1) / TileMap.tileHeight;
        // While crouched on a tile with attribute 17, pressing key 2 turns off platform holding
        // and moves the hero 0x1000 (16 pixels) down, so the next frames fall through.
        if(action == 9 && MiniMap.tileMap.getAttribute(column, row) == 17 && Input.isPressed(2)) {
            holdOnPlatforms = false;
            posY += 0x1000;
            awaitingInput = true;
            setAction(6);
            changeState(table[6][2]);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Key 512 is tested first, so when both spell keys are pressed only the equips[1] spell is
     * tried. Cost is skillInfo[id][6] + 20: a skill value of 10 costs 30, and with stats[2] at 25
     * the cast fails and shows a message instead.
     */
    private boolean tryCastSpell() {
        if(Input.isPressed(512)) {
            int cost = ItemData.skillInfo[equips[1].getId()][6] + 20;
            if(stats[2] >= cost) {
                SoundManager.playSound(10, 1);
                stats[2] -= cost;
                // playAction is false, so transitionTo leaves the state alone and the chosen spell
                // state is set next. handleActionInput then spawns the projectile spread for
                // table[12][0].
                transitionTo(13, -1, false);
                effectPlaying = true;
                changeState(table[12][0]);
                spellBannerShown = true;
                spellBannerIndex = 1;
                return true;
            }
            showText(0, "魔法不足", (byte)1);
        } else if(Input.isPressed(256)) {
            int cost = ItemData.skillInfo[equips[0].getId()][6] + 20;
            if(stats[2] >= cost) {
                SoundManager.playSound(9, 1);
                stats[2] -= cost;
                transitionTo(13, -1, false);
                effectPlaying = true;
                changeState(table[13][0]);
                spellBannerShown = true;
                spellBannerIndex = 0;
                return true;
            }
            showText(0, "魔法不足", (byte)1);
        }
        return false;
    }

    /**
     * The attack key, pressed or held, starts a swing chosen from the worn weapon (stats[20]). A
     * name containing character 22825 or 30495 goes to the ranged state table[3][4], which case 3
     * turns into shots. The specific name on the next branch uses combo row 1, and anything else
     * uses row 0.
     */
    private boolean tryAttack() {
        if(Input.isPressed(16384) || Input.isHeld(16384)) {
            setAction(3);
            SoundManager.playSound(6, 1);
            GameItem gameitem = (GameItem)items.get((new StringBuffer()).append(stats[20]).append("").toString());
            if(gameitem != null && (gameitem.getDisplayName().indexOf(22825) >= 0 || gameitem.getDisplayName().indexOf(30495) >= 0)) {
                changeState(table[3][4]);
            } else if(gameitem != null && gameitem.getDisplayName().equals("双截棍")) {
                startMoveSequence(2);
                // tickMoveQueue matches only a fresh press, so on a press row 0 or 1 is chosen at
                // step 0 and continueMoves plays its first state in this same frame. On a held key
                // no row is chosen, and continueMoves returns false.
                tickMoveQueue();
                continueMoves();
            } else {
                startMoveSequence(1);
                tickMoveQueue();
                continueMoves();
            }
            return true;
        }
        // In side-1 mode a repeated forward key enters table[16][0], the state in which
        // scanEncounters can strike class 103.
        if(stats[37] == 1 && Input.isRepeat(getHorizontalKey(true))) {
            setAction(3);
            changeState(table[16][0]);
            return true;
        } else {
            return false;
        }
    }

    private boolean isNormalMode() {
        return stats[37] == 0;
    }

    /**
     * Touching ground ends air control, releases the busy lock and enters landing action 10, whose
     * state depends on fall height.
     */
    private boolean tryLand() {
        if(onFloor) {
            HeroScene.busy = false;
            awaitingInput = false;
            transitionTo(10, -1, true);
            return true;
        } else {
            return false;
        }
    }
    private boolean continueMoves() {
        if(pendingIndex < 0) {
            return false;
        }
        // stepCount is static and shared by all rows, so every row of moveTable and moveKeys
        // must have the same length (3 here). Once stepCount reaches that length the row's bit is
        // cleared, and tickMoveQueue then skips the row before indexing past its end.
        changeState(moveTable[pendingIndex][stepCount]);
        moveTimer = 12;
        // Example for row 0: the first hit plays 18 and stepCount becomes 1, and the third plays
        // 20 and stepCount becomes 3. Since 3 >= 3, bit 0 is cleared and the row can no longer be
        // matched.
        if(++stepCount >= moveTable[pendingIndex].length) {
            pendingMask &= ~(1 << pendingIndex);
        }
        // Reset so the same match is not played again. A new row has to be matched within the
        // fresh 12-frame window.
        pendingIndex = -1;
        return true;
    }


    /**
     * Up wins over the diagonal keys. Up gives the straight jump (table[6][1] through
     * transitionTo), the forward jump key gives table[6][3], and the backward jump key turns first
     * and then uses the same forward jump.
     */
    private void handleMoveInput() {
        if(Input.isPressed(1) || Input.isHeld(1)) {
            transitionTo(6, -1, true);
        } else if(Input.isPressed(getJumpKey(true)) || Input.isHeld(getJumpKey(true))) {
            transitionTo(6, -1, false);
            changeState(table[6][3]);
        } else if(Input.isPressed(getJumpKey(false)) || Input.isHeld(getJumpKey(false))) {
            turnAround();
            transitionTo(6, -1, false);
            changeState(table[6][3]);
        }
    }

    /**
     * Spawns one projectile from parameter 0x400f at the attack rectangle's left edge, 10 pixels
     * below its top, facing left when getDirection() is -1. The projectile gets a full copy of the
     * hero's stats, so its damage follows the hero's current bonuses.
     */
    private void fireShot() {
        if(!canAct()) {
            return;
        }
        getRect(2, bounds);
        Actor actor = spawn(readParam(0x400f), bounds[0] << 8, bounds[1] + 10 << 8, getDirection() == -1);
        if(actor != null) {
            System.arraycopy(stats, 0, actor.stats, 0, stats.length);
            GameItem gameitem = (GameItem)items.get((new StringBuffer()).append(stats[20]).append("").toString());
            // State 10 is used when the worn weapon's name contains the given text, and state 9
            // otherwise.
            actor.changeState((gameitem != null && gameitem.getDisplayName().indexOf("来复枪") >= 0) ? 10 : 9);
            actor.params[0] = 1;
        }
    }


    /**
     * Per-frame handler for spell action 13. A pending fall still takes over first. In mode 0 the
     * table[12][0] spell fires a fan of projectiles and both spells run the hit scan. In mode 1
     * left and right steer at ±1024 (4 px per frame) during table[13][0].
     */
    private void handleActionInput() {
        MiniMap.drawEnabled = false;
        if(tryFall()) {
            return;
        }
        if(stats[37] == 0) {
            if(canAct()) {
                getRect(2, bounds);
                if(state == table[12][0]) {
                    int count = getSubState();
                    // getSubState() gives the projectile count, spread evenly down the attack box.
                    // A count of 1 uses spacing 0 and keeps the spawned default velocity, and a
                    // count of 0 spawns nothing.
                    int spacing = count > 1 ? (bounds[3] - bounds[1]) / (count - 1) : 0;
                    int angleStep = count > 1 ? 60 / (count - 1) : 0;
                    Actor spawned[] = new Actor[count];
                    for(int i = 0; i < spawned.length; i++) {
                        spawned[i] = spawn(readParam(0x400f), bounds[0] << 8, bounds[1] + spacing * i << 8, getDirection() == -1);
                        if(spawned[i] != null) {
                            spawned[i].changeState(ImageLoader.randomInt(0, 3));
                            System.arraycopy(stats, 0, spawned[i].stats, 0, stats.length);
                            // Projectiles take stat 4 from the equips[1] skill instead of the
                            // hero's copied value.
                            spawned[i].stats[4] = equips[1].stats[4];
                            spawned[i].params[0] = 1;
                            spawned[i].depth = 100;
                            if(spawned.length > 1) {
                                // Angles use a 256-step circle starting at 226. For a count of 3,
                                // angleStep = 30 gives angles 226, 256 % 256 = 0 and 30. Velocity
                                // is polar radius 17 in 8.8 fixed point, mirrored by direction.
                                int angle = (angleStep * i + 226) % 256;
                                spawned[i].velX = (ImageLoader.polarX(17, angle) << 8) * getDirection();
                                spawned[i].velY = ImageLoader.polarY(17, angle) << 8;
                            }
                        }
                    }

                    scanEncounters();
                } else if(state == table[13][0]) {
                    scanEncounters();
                }
            }
        } else {
            if(state == table[13][0]) {
                if(Input.isPressed(4) || Input.isHeld(4)) {
                    velX = -1024;
                } else if(Input.isPressed(8) || Input.isHeld(8)) {
                    velX = 1024;
                }
            }
            scanEncounters();
        }
        // When the spell animation ends, the hero returns to idle and flashTimer is reset before
        // flash().
        if(sprite.hasFlag(4)) {
            transitionTo(0, -1, true);
            flashTimer = 0;
            flash();
        }
    }

    /**
     * Runs once per frame while the window is open. The first enabled row, lowest index first,
     * whose key for the current step is pressed becomes pendingIndex. Other enabled rows stay
     * enabled only if their key is also pressed and they have a step left after this one.
     */
    private void tickMoveQueue() {
        if(moveTimer <= 0) {
            return;
        }
        moveTimer--;
        for(int i = 0; i < moveCount; i++) {
            if((pendingMask & (1 << i)) == 0) {
                continue;
            }
            if(!Input.isPressed(moveKeys[i][stepCount])) {
                continue;
            }
            pendingIndex = i;
            for(int j = 0; j < moveCount; j++) {
                if(i == j || (pendingMask & (1 << j)) == 0) {
                    continue;
                }
                // Example: pendingMask 0b011 at stepCount 0 with 16384 pressed chooses row 0. Row
                // 1 keeps its bit because its key is pressed and 0 < 2. At stepCount 2 row 1 would
                // be dropped.
                if(!Input.isPressed(moveKeys[j][stepCount]) || stepCount >= moveKeys[j].length - 1) {
                    pendingMask &= ~(1 << j);
                }
            }

            // Stops further matching this window. If the window runs out with no press,
            // pendingIndex stays -1 and the combo ends at the current animation.
            moveTimer = -1;
            return;
        }

    }

    /**
     * Counts stock by id: the bag key is i with bit 0x1000 set, so i = 5 looks up 4101. Returns 0
     * when there is no entry.
     */
    public final int getItemCount(int i, int j) {
        GameItem item = (GameItem)bag.get((new StringBuffer()).append((short)(i | 0x1000)).append("").toString());
        return item != null ? item.attributes[2] : 0;
    }

    /**
     * Same count, using the item's material id with bit 0x1000 as the bag key.
     */
    public final int getItemCount(GameItem gameitem) {
        GameItem item = (GameItem)bag.get((new StringBuffer()).append(gameitem.getMaterialId() | 0x1000).append("").toString());
        return item != null ? item.attributes[2] : 0;
    }

    /**
     * Turns a touch at (i, j) into a key code sent to the canvas. Which layout is used depends on
     * CGame.state, and within each else-if chain only the first matching rectangle counts.
     */
    public final void handleTouch(int i, int j) {
        if(CGame.state == 4) {
			if(CGame.cutsceneMode) {
				CGame.focusX = i;
				CGame.focusY = j;
				// During cutscenes key 53 is sent only when the touch and the hero's pixel
				// position fall inside the same one of the six rectangles.
				if((ImageLoader.inRect(i, j, new short[] {
					40, 98, 72, 125
					}) && ImageLoader.inRect(posX >> 8, posY >> 8, new short[] {
					40, 98, 72, 125
				})) || (ImageLoader.inRect(i, j, new short[] {
					129, 40, 161, 68
					}) && ImageLoader.inRect(posX >> 8, posY >> 8, new short[] {
					129, 40, 161, 68
					})) || (ImageLoader.inRect(i, j, new short[] {
					148, 99, 187, 128
					}) && ImageLoader.inRect(posX >> 8, posY >> 8, new short[] {
					148, 99, 187, 128
					})) || (ImageLoader.inRect(i, j, new short[] {
					243, 85, 281, 116
					}) && ImageLoader.inRect(posX >> 8, posY >> 8, new short[] {
					243, 85, 281, 116
					})) || (ImageLoader.inRect(i, j, new short[] {
					248, 157, 288, 192
					}) && ImageLoader.inRect(posX >> 8, posY >> 8, new short[] {
					248, 157, 288, 192
					})) || (ImageLoader.inRect(i, j, new short[] {
					129, 193, 171, 225
					}) && ImageLoader.inRect(posX >> 8, posY >> 8, new short[] {
					129, 193, 171, 225
				}))) {
					game.keyPressed(53);
				}
			} else if(ImageLoader.inRect(i, j, new short[] {
				340, 190, 400, 240
			})) {
				game.keyPressed(53);
			} else if(ImageLoader.inRect(i, j, new short[] {
				0, 124, 125, 240
			})) {
				// Within the left-bottom pad region only the six sub-rectangles send keys, so a
				// touch between them does nothing.
				if(ImageLoader.inRect(i, j, new short[] {
					0, 168, 30, 209
				})) {
					game.keyPressed(52);
				} else if(ImageLoader.inRect(i, j, new short[] {
					64, 168, 100, 209
				})) {
					game.keyPressed(54);
				} else if(ImageLoader.inRect(i, j, new short[] {
					29, 138, 70, 168
				})) {
					game.keyPressed(50);
				} else if(ImageLoader.inRect(i, j, new short[] {
					28, 208, 70, 240
				})) {
					game.keyPressed(56);
				} else if(ImageLoader.inRect(i, j, new short[] {
					0, 136, 30, 168
				})) {
					game.keyPressed(49);
				} else if(ImageLoader.inRect(i, j, new short[] {
					70, 136, 100, 168
				})) {
					game.keyPressed(51);
				}
			} else if(ImageLoader.inRect(i, j, new short[] {
				380, 0, 400, 20
			})) {
				CGame.level.toggleZoom();
			} else if(ImageLoader.inRect(i, j, new short[] {
				270, 0, 333, 55
			})) {
				game.keyPressed(6);
			} else if(ImageLoader.inRect(i, j, new short[] {
				0, 0, 60, 60
			})) {
				game.keyPressed(7);
			} else if(ImageLoader.inRect(i, j, new short[] {
				120, 200, 160, 240
			})) {
				game.keyPressed(42);
			} else if(ImageLoader.inRect(i, j, new short[] {
				175, 200, 210, 240
			})) {
				game.keyPressed(55);
			} else if(ImageLoader.inRect(i, j, new short[] {
				225, 200, 260, 240
			})) {
				game.keyPressed(57);
			} else if(ImageLoader.inRect(i, j, new short[] {
				270, 200, 310, 240
			})) {
				game.keyPressed(35);
			}
		} else if(CGame.state == 18) {
			// The dialog is centred on y = 120, with each row lineHeight + 8 tall. For lineHeight
			// 16: dialogHeight = 56, top = 92, and the rows are 92–116 and 116–140. A tap on a boundary is
			// ignored. The first tap selects a row and a second tap on it confirms.
			int dialogHeight = Math.max(Style.lineHeight * 3 + 8, 48);
			int top = 120 - dialogHeight / 2;
			if(i > 20 && i < 360) {
				if(j > top && j < top + Style.lineHeight + 8) {
					if(CGame.selectedOption == 0) {
						game.keyPressed(5);
					} else {
						CGame.selectedOption = 0;
					}
				} else if(j > top + Style.lineHeight + 8 && j < top + (Style.lineHeight + 8 << 1)) {
					if(CGame.selectedOption == 1) {
						game.keyPressed(5);
					} else {
						CGame.selectedOption = 1;
					}
				}
			}
		} else {
			// In any other game state a touch anywhere sends key 5.
			game.keyPressed(5);
		}
    }

    /**
     * i is the target side (0 or 1), and flag chooses between a switch animation under action 14
     * and a plain return to idle. The sprite and suit parts are rebuilt from spriteIndex, which is
     * forced to 0 for side 0.
     */
    public final void changeSide(int i, boolean flag) {
        if(i == 0) {
            spriteIndex = 0;
        }
        sprite = new Sprite(GameData.animations[spriteIndex], posX >> 8, posY >> 8);
        suitParts = sprite.image.getParts();
        if(flag) {
            transitionTo(14, -1, false);
            // Under action 14, think follows table[9][0] through table[9][1] to idle for side 0,
            // and table[15][0] to idle for side 1.
            if(i == 0) {
                changeState(table[9][0]);
            } else {
                changeState(table[15][0]);
            }
        } else {
            transitionTo(0, -1, true);
        }
        // Only a real side change swaps the loadouts. The current weapon is unequipped before the
        // stored one is put on, so its bonuses are removed rather than stacked. The weapon slot is
        // then exchanged with SaveManager.otherWeapon and the equips array with
        // SaveManager.otherSkills, so each side keeps its own set.
        if(stats[37] != i) {
            stats[37] = (short)i;
            short oldWeapon = stats[20];
            unequip((GameItem)items.get((new StringBuffer()).append(oldWeapon).append("").toString()));
            putOnEquip((GameItem)items.get((new StringBuffer()).append(SaveManager.otherWeapon).append("").toString()));
            stats[20] = SaveManager.otherWeapon;
            SaveManager.otherWeapon = oldWeapon;
            GameItem oldEquips[] = equips;
            equips = SaveManager.otherSkills;
            SaveManager.otherSkills = oldEquips;
        }
        // Runs even without a side change, so suit parts on the sprite just rebuilt above show the
        // weapon. putOnEquip first unequips whatever is in slot 20, so re-equipping the same item
        // leaves stats unchanged.
        putOnEquip((GameItem)items.get((new StringBuffer()).append(stats[20]).append("").toString()));
    }


    /**
     * Takes over another hero's inventory, skills and stats by reference, so afterwards both
     * objects read and change the same tables and stats array. The weapon is then re-equipped to
     * set suit parts on this sprite. Because putOnEquip first removes the slot's own bonuses, the
     * shared stats do not double.
     */
    public final void copyStateFrom(HeroScene other) {
        items = other.items;
        bag = other.bag;
        equips = other.equips;
        stats = other.stats;
        money = other.money;
        levelText = (new StringBuffer()).append(stats[19]).append("").toString();
        putOnEquip((GameItem)items.get((new StringBuffer()).append(stats[20]).append("").toString()));
    }


    /**
     * Draw order: emotion icon 48 pixels above the hero in screen coordinates, floating texts,
     * spell banner, hint banner, then the hero with its effect and alt banner, and finally the map
     * marker.
     */
    @Override
    public final void paint(Graphics g) {
        if(sprite == null) {
			return;
		}
        drawEmotion(g, (posX >> 8) - Camera.x, (posY >> 8) - Camera.y - 48);
        drawFloatingTexts(g);
        if(spellBannerShown) {
            // Each banner sprite is created when first needed and set back to null when its
            // animation ends (flag 4), so the next showing starts from frame 0.
            if(spellBannerSprite == null || spellBannerSprite.image == null) {
                spellBannerSprite = new Sprite(GameData.animations[62], 0, 0, spellBannerIndex);
            }
            getRect(1, bounds);
            // Banners sit at a fixed offset from the camera in the world coordinates the hero
            // sprite also uses.
            spellBannerSprite.setPosition(Camera.x + 200, Camera.y + 120 + 20);
            spellBannerSprite.draw(g, null);
            spellBannerSprite.update();
            if(spellBannerSprite.hasFlag(4)) {
                spellBannerSprite.clearFlag(4);
                spellBannerShown = false;
                spellBannerSprite = null;
            }
        }
        if(hintShown) {
            if(hintSprite == null || hintSprite.image == null) {
                hintSprite = new Sprite(GameData.animations[62], 0, 0, 2);
            }
            getRect(1, bounds);
            hintSprite.setPosition(Camera.x + 200, Camera.y + 120 + 20);
            hintSprite.draw(g, null);
            hintSprite.update();
            if(hintSprite.hasFlag(4)) {
                hintSprite.clearFlag(4);
                hintShown = false;
                hintSprite = null;
            }
        }
        // The hero is hidden on odd flashTimer values, which makes it blink after a hit. The
        // effect and alt banner are updated only inside this block, so they also pause on hidden
        // frames.
        if(flashTimer <= 0 || flashTimer % 2 == 0) {
            sprite.setPosition(posX >> 8, posY >> 8);
            sprite.draw(g, suitParts);
            if(effectPlaying) {
                // think() clears Boss.paused at the start of every frame, so bosses stay paused
                // only while this effect keeps setting it.
                Boss.paused = true;
                if(effectSprite == null || effectSprite.image == null) {
                    effectSprite = new Sprite(GameData.animations[28], 0, 0, 14);
                }
                getRect(2, bounds);
                effectSprite.setPosition(bounds[0], bounds[1]);
                effectSprite.setPalette(1);
                effectSprite.draw(g, null);
                effectSprite.update();
                if(effectSprite.hasFlag(4)) {
                    effectSprite.clearFlag(4);
                    effectPlaying = false;
                }
            }
            if(showAlt) {
                if(altSprite == null || altSprite.image == null) {
                    altSprite = new Sprite(GameData.animations[62], 0, 0, 3);
                }
                getRect(1, bounds);
                altSprite.setPosition(Camera.x + 200, Camera.y + 120 + 20);
                altSprite.setPalette(1);
                altSprite.draw(g, null);
                altSprite.update();
                if(altSprite.hasFlag(4)) {
                    altSprite.clearFlag(4);
                    showAlt = false;
                    // Finishing the alt banner also clears Settings.showHint.
                    Settings.showHint = false;
                }
            }
        }
        if(CGame.drawMapOverlay) {
            CGame.level.addMarker(this, 0xffa800);
        }
    }

    /**
     * Per-frame update. The frame flags are reset, and all logic runs only when super.think()
     * returns true. The order is: cancel and level-up checks, hit reaction, menu and food keys,
     * screen effects from the sub state, the combo tick, then the action switch. Game states 2 and
     * 23 return false before tickAll and the camera slot step.
     */
    @Override
    public final boolean think() {
        deathFinished = false;
        MiniMap.drawEnabled = true;
        Boss.paused = false;
        if(super.think()) {
            // A cancel request forces action 4 with state 40, unless action 4 is already running.
            if(cancelRequested && action != 4) {
                transitionTo(4, -1, true);
                changeState(40);
            }
            if(canLevelUp()) {
                setLevel(stats[19] + 1);
                SoundManager.playSound(12, 1);
            }
            // 0x40100000 is the hit flag set by scanEncounters on other actors. When it is set
            // here, death is checked first. Otherwise the hurt state depends on the action: air
            // hurt in action 6, crouch hurt in action 9, or action 5, whose state is skipped when
            // suppressAction is set.
            if(checkFlag(0x40100000)) {
                if(!checkDeath()) {
                    if(action == 6) {
                        changeState(table[6][9]);
                    } else if(action == 9) {
                        changeState(table[9][4]);
                    } else {
                        setAction(5);
                        if(!suppressAction) {
                            changeState(table[5][0]);
                        }
                    }
                    SoundManager.playSound(11, 1);
                }
                clearFlag(0x40100000);
                suppressAction = false;
            }

            if(!CGame.cutsceneMode) {
                if(Input.isPressed(0x1000) && stats[0] > 0) {
                    InventoryScreen.enterScreen(6);
                    CGame.setState(20);
                    InventoryScreen.buttonIndex = 0;
                    Input.consume();
                } else if(Input.isPressed(0x2000) && stats[0] > 0) {
                    SoundManager.playSound(4, 1);
                    CGame.setState(20);
                    InventoryScreen.enterScreen(0);
                    InventoryScreen.buttonIndex = 0;
                    Input.consume();
                }
                // Food keys try bag keys in order, and the first with a count above 0 is used. Key
                // 0x400 tries 4096 to 4098 and key 0x800 tries 4099 to 4101. If every key fails,
                // the out-of-food message is shown, and the key is consumed either way.
                if(Input.isPressed(0x400) && stats[0] > 0) {
                    if(useItem(4096)) {
                        SoundManager.playSound(1, 1);
                    } else if(useItem(4097)) {
                        SoundManager.playSound(1, 1);
                    } else if(useItem(4098)) {
                        SoundManager.playSound(1, 1);
                    } else {
                        showText(0, "饭吃完了", (byte)1);
                    }
                    Input.consume();
                }
                if(Input.isPressed(0x800) && stats[0] > 0) {
                    if(useItem(4099)) {
                        SoundManager.playSound(2, 1);
                    } else if(useItem(4100)) {
                        SoundManager.playSound(2, 1);
                    } else if(useItem(4101)) {
                        SoundManager.playSound(2, 1);
                    } else {
                        showText(0, "菜吃完了", (byte)1);
                    }
                    Input.consume();
                }
            }
            // Sub state values from the current animation drive screen effects: 8 shakes, 9, 12,
            // 13 and 14 flip a setting each frame they are reported, and 15 resets them all.
            switch(getSubState()) {
	            case 8:
	                ScreenEffects.startShake(2, 100);
	                break;
	
	            case 9:
	                ScreenEffects.setEnabled(!ScreenEffects.enabled);
	                break;
	
	            case 12:
	                ScreenEffects.flashMono = !ScreenEffects.flashMono;
	                break;
	
	            case 13:
	                ScreenEffects.flashRedBlack = !ScreenEffects.flashRedBlack;
	                break;
	
	            case 14:
	                ScreenEffects.flashRedWhite = !ScreenEffects.flashRedWhite;
	                break;
	
	            case 15:
	                ScreenEffects.reset();
	                break;
            }

            // Runs before the action switch so a press this frame can be seen when an animation
            // ends in case 3.
            tickMoveQueue();
            switch(action) {
	            case 0:
	                // Idle priority is fall, then spell, then attack. Movement keys are read only
	                // in the base idle state, and only when neither turning nor crouching took the
	                // frame.
	                int idleAction = table[0][0];
	                if(tryFall()) {
                        break;
                    }
                    if(tryCastSpell()) {
                        break;
                    }
	                if(tryAttack()) {
                        break;
                    }
                    if(state == idleAction && !tryTurn() && !tryCrouch()) {
	                    handleMoveInput();
	                    tryWalk();
	                }
	                // Hero switching needs script variable 22 equal to 1 and key 16. CGame flag 1
	                // decides whether it starts or a refusal message is shown.
	                if(ScriptEngine.variables[22] == 1 && Input.isPressed(16)) {
	                    if(CGame.hasFlag((byte)1)) {
	                        transitionTo(14, -1, true);
	                    } else {
	                        showText(0, "不能在此切换主角", (byte)1);
	                    }
	                }
	                break;
	
	            case 2:
	                // idleCounter counts walking frames. Releasing forward within 8 frames returns
	                // straight to idle, while after more than 8 the stop state plays and the
	                // counter is reset.
	                idleCounter++;
	                int walkAction = table[2][0];
	                int stopAction = table[2][1];
	                if(tryFall()) {
                        break;
                    }
                    if(tryCastSpell()) {
                        break;
                    }
	                if(tryAttack()) {
                        break;
                    }
	                if(tryCrouch()) {
                        break;
                    }
	                if(state == walkAction) {
	                    if(Input.isHeld(getHorizontalKey(true))) {
	                        handleMoveInput();
	                    } else if(idleCounter > 8) {
	                        idleCounter = 0;
	                        changeState(stopAction);
	                    } else {
	                        transitionTo(0, -1, true);
	                    }
	                } else if(state == stopAction) {
	                    if(tryTurn()) {
	                        transitionTo(0, -1, true);
	                    } else if(sprite.hasFlag(4)) {
	                        transitionTo(0, -1, true);
	                    }
	                }
	                break;
	
	            case 3:
	                if(tryFall()) {
                        break;
                    }
	                items.get((new StringBuffer()).append(stats[20]).append("").toString());
	                // In mode 0 the ranged state calls fireShot on every frame until its animation
	                // ends, without going through the combo queue.
	                if(stats[37] == 0 && state == table[3][4]) {
	                    fireShot();
	                    if(sprite.hasFlag(4)) {
                            transitionTo(0, -1, true);
                        }
                        break;
                    }
	                // At the end of each swing the next queued combo step plays if one was
	                // matched, otherwise the hero goes idle. Flag 0x40010000 from a hit is cleared
	                // either way.
	                if(sprite.hasFlag(4)) {
	                    if(!continueMoves()) {
                            transitionTo(0, -1, true);
                        }
	                    clearFlag(0x40010000);
                    }
	                scanEncounters();
	                break;
	
	            case 4:
	                // Death ends only in table[4][0]. The flag lets callers wait for the animation
	                // before leaving.
	                if(state == table[4][0] && sprite.hasFlag(4)) {
	                    deathFinished = true;
	                }
	                break;
	
	            case 5:
	                tickAll();
	                if(sprite.hasFlag(4)) {
                        transitionTo(0, -1, true);
                    }
                    break;
	
	            case 6:
	                int jumpAction = table[6][1];
	                int fallAction = table[6][2];
	                int airAttack = table[3][3];
	                int forwardJump = table[6][3];
	                int highJump = table[6][6];
	                int glideAction = table[6][4];
	                int doubleJump = table[6][5];
	                int airHurt = table[6][9];
					boolean landed = false;
	                // awaitingInput is true only after a jump or fall has started through
	                // transitionTo(6) followed by a state change, or through tryFall. Landing has
	                // priority over every air action.
	                if(awaitingInput) {
	                    if(tryLand()) {
	                        landed = true;
	                    } else {
	                        int attack1 = table[3][3];
	                        int attack2 = table[3][7];
	                        int attack3 = table[3][11];
	                        boolean attacked = false;
	                        // An air attack cannot start again while any of the three air attack
	                        // states is playing. A weapon name containing character 26538 or the
	                        // given name uses the second attack state.
	                        if(state != attack1 && state != attack2 && state != attack3 && Input.isPressed(16384)) {
	                            clearFlag(0x40400000);
	                            GameItem weapon = (GameItem)items.get((new StringBuffer()).append(stats[20]).append("").toString());
	                            if(weapon != null && (weapon.getDisplayName().indexOf(26538) >= 0 || weapon.getDisplayName().indexOf("双截棍") >= 0)) {
                                    changeState(attack2);
                                } else {
                                    changeState(attack1);
                                }
                                attacked = true;
	                        }
	                        if(!attacked) {
		                        // busy is static and blocks a second air action until
		                        // tryLand clears it.
		                        if(Input.isPressed(1) && isNormalMode() && !busy) {
		                            busy = true;
		                            transitionTo(6, -1, false);
		                            changeState(table[6][6]);
		                        } else if(!busy && awaitingInput) {
		                            if(Input.isPressed(getJumpKey(true)) && isNormalMode()) {
		                                busy = true;
		                                transitionTo(6, -1, false);
		                                changeState(table[6][5]);
		                            } else if(Input.isPressed(getJumpKey(false)) && isNormalMode()) {
		                                busy = true;
		                                transitionTo(6, -1, false);
		                                changeState(table[6][5]);
		                                turnAround();
		                            }
		                        }
		                        int attackStart = table[3][3];
		                        if(Input.isPressed(getHorizontalKey(false)) && state != attackStart) {
		                            turnAround();
		                        }
		                        if(Input.isPressed(getHorizontalKey(true)) || Input.isHeld(getHorizontalKey(true))) {
                                    // Holding forward sets velX to direction << 11, which is ±2048
                                    // or 8 pixels per frame.
                                    velX = getDirection() << 11;
                                }
                                if(velY > 0) {
		                            // While falling, accel grows by 256 each frame up to 768:
		                            // starting from 256 it goes 512, 768, then stays.
		                            accel = accel == 768 ? 768 : accel + 256;
		                        }
		                        // While rising within speedLimit * 4 frames, holding the jump key
		                        // for the current jump state subtracts 256 from velY each frame.
		                        // Releasing it adds half of accel, so a short press gives a
		                        // shorter jump.
		                        if(velY <= 0 && idleCounter < Settings.getSpeedLimit() * 4) {
		                            if(state == table[6][1]) {
		                                if(Input.isHeld(1)) {
		                                    velY -= 256;
		                                } else {
                                            velY += accel >> 1;
                                        }
                                    } else if(state == table[6][3]) {
		                                if(Input.isHeld(getJumpKey(true)) || (Input.isHeld(getHorizontalKey(true)) && Input.isHeld(1))) {
		                                    velY -= 256;
		                                } else {
                                            velY += accel >> 1;
                                        }
                                    }
                                }
                            }
	                        // With headBlocked set, upward motion is cancelled.
	                        if(velY <= 0 && headBlocked) {
                                velY = 0;
                            }
	                    }
	                }
	                if(!landed) {
	                    // At the top of the arc (velY >= 0) a straight jump turns into the fall
	                    // state, and the other jumps turn into glide with sprite flag 8 cleared.
	                    if(state == jumpAction) {
	                        if(state != table[6][0]) {
	                            awaitingInput = true;
	                        }
	                        if(velY >= 0) {
	                            clearFlag(0x40400000);
	                            changeState(fallAction);
	                        }
	                    } else if(state == forwardJump || state == highJump || state == doubleJump) {
	                        if(state != table[6][0]) {
	                            awaitingInput = true;
	                        }
	                        if(velY >= 0) {
	                            clearFlag(0x40400000);
	                            sprite.clearFlag(8);
	                            changeState(glideAction);
	                        }
	                    } else if(state == airHurt) {
	                        tickAll();
	                        if(sprite.hasFlag(4)) {
                                tryFall();
                            }
	                        tryLand();
	                    } else if(state == airAttack || state == airAttack + 1 || state == airAttack + 2) {
	                        // The middle air attack fires a shot in mode 0. The others scan for
	                        // hits, and every air attack falls when its animation ends.
	                        if(stats[37] == 0 && state == airAttack + 1) {
	                            fireShot();
	                        } else {
	                            scanEncounters();
	                        }
	                        if(sprite.hasFlag(4)) {
	                            clearFlag(0x40400000);
	                            changeState(fallAction);
	                            tryFall();
	                        }
	                    }
	                }
	                break;
	
	            // Crouch state machine: enter leads to stand, and exit leads to idle. From stand,
	            // up rises, attack swings, back turns, and forward in mode 0 crawls with a hit
	            // scan each frame.
	            case 9:
	                int standAction = table[9][0];
	                int exitAction = table[9][1];
	                int enterAction = table[9][2];
	                int moveAction = table[9][3];
	                int hurtAction = table[9][4];
	                int attackAction = table[9][5];
	                if(tryFall()) {
                        break;
                    }
	                if(state == enterAction) {
	                    if(sprite.hasFlag(4)) {
                            changeState(standAction);
                        }
                        break;
                    }
	                if(state == exitAction) {
	                    if(sprite.hasFlag(4)) {
                            transitionTo(0, -1, true);
                        }
                        break;
                    }
	                if(state == standAction) {
	                    if(Input.isPressed(1)) {
	                        changeState(table[0][0]);
	                        getRect(1, bounds);
	                        // If headBlocked is set after moving the box, the hero stays crouched
	                        // by re-entering action 9. Otherwise the stand-up exit state plays.
	                        moveTo(bounds, getDirection());
	                        if(headBlocked) {
	                            transitionTo(9, -1, true);
	                        } else {
	                            changeState(table[9][1]);
	                        }
	                        Input.consume();
	                    } else if(Input.isPressed(16384)) {
	                        GameItem weapon = (GameItem)items.get((new StringBuffer()).append(stats[20]).append("").toString());
	                        // Weapons whose names contain character 22825 or 30495 use
	                        // attackAction + 1, which fires shots in mode 0.
	                        if(weapon != null && (weapon.getDisplayName().indexOf(22825) >= 0 || weapon.getDisplayName().indexOf(30495) >= 0)) {
	                            changeState(attackAction + 1);
                            } else {
                                changeState(attackAction);
                            }
                        } else if(Input.isPressed(getHorizontalKey(false))) {
                            turnAround();
                        } else if(stats[37] == 0 && (Input.isPressed(getHorizontalKey(true)) || Input.isHeld(getHorizontalKey(true)))) {
                            changeState(moveAction);
                        }
                        break;
                    }
	                if(state == moveAction) {
	                    if(sprite.hasFlag(4)) {
                            changeState(standAction);
                        }
                        scanEncounters();
                        break;
                    }
	                if(state == hurtAction) {
	                    if(sprite.hasFlag(4)) {
                            changeState(standAction);
                        }
                        break;
                    }
	                if(state == attackAction || state == attackAction + 1 || state == attackAction + 2) {
	                    if(sprite.hasFlag(4)) {
                            changeState(standAction);
                        }
                        if(stats[37] == 0 && state == attackAction + 1) {
	                        fireShot();
	                    } else {
                            scanEncounters();
                        }
	                }

	                break;
	
	            case 10:
	                // When the landing animation ends, a held backward key turns first, then
	                // forward walks, or the hero goes idle.
	                if(sprite.hasFlag(4)) {
	                    tryTurn();
	                    if(!tryWalk()) {
                            transitionTo(0, -1, true);
                        }
                    }
                    break;
	
	            case 12:
	                // flashTimer is set to 2 every frame of this action.
	                flashTimer = 2;
	                if(sprite.hasFlag(4)) {
                        transitionTo(0, -1, true);
                    }
                    break;
	
	            case 13:
	                flashTimer = 2;
	                handleActionInput();
	                break;
	
	            case 14:
	                MiniMap.drawEnabled = false;
	                Boss.paused = true;
	                boolean animationEnded = sprite.hasFlag(4);
	                if(state == table[14][0]) {
	                    if(animationEnded) {
	                        // Toggles the side: stats[37] = 1 gives (1 + 1) % 2 = 0. changeSide
	                        // then sets the next state under action 14.
	                        changeSide((stats[37] + 1) % 2, true);
                        }
	
	                    break;
	                }
	                if(state == table[15][0]) {
	                    if(animationEnded) {
                            transitionTo(0, -1, true);
                        }
                        break;
                    }
	                if(state == table[9][0]) {
	                    if(animationEnded) {
                            changeState(table[9][1]);
                        }
                        break;
                    }
	                if(state == table[9][1] && animationEnded) {
	                    transitionTo(0, -1, true);
	                }
	                break;
	
	            // Free movement at 1280 (5 pixels per frame) on each axis. Keys are applied in
	            // order, so down overrides up and right overrides left, and nothing held stops the
	            // hero.
	            case 17:
	                tryTurn();
	                velX = 0;
	                velY = 0;
	                if(Input.isHeld(1)) {
                        velY = -1280;
                    }
	                if(Input.isHeld(2)) {
                        velY = 1280;
                    }
	                if(Input.isHeld(4)) {
                        velX = -1280;
                    }
	                if(Input.isHeld(8)) {
                        velX = 1280;
                    }
	                break;
            }
			if(CGame.state == 2 || CGame.state == 23) {
				return false;
			}
			tickAll();
			if(Camera.pendingAction) {
                // A value staged by the camera is put into the hero's slot during the normal
                // update.
                setSlotItem(Camera.pendingValue);
            }
        	return true;
        }
        return true;
    }

    /**
     * Bit 0 of flags is set only for actions 0, 1 and 2 while there is no target, and cleared
     * otherwise (-2 is ~1). animId is always set to 1548.
     */
    @Override
    public final boolean setAction(int i) {
        super.setAction(i);
        if((i == 1 || i == 0 || i == 2) && target == null) {
            flags |= 1;
        } else {
            flags &= -2;
        }
        animId = 1548;
        return true;
    }

    /**
     * i is the bag key, and j units are removed. When the count falls to 0 or below, the entry is
     * dropped: a count of 3 with j = 5 stores -2 and removes the key. The debug message prints i &
     * 0xfff, the id without the 0x1000 bit.
     */
    public final boolean consumeItem(int i, int j) {
        GameItem gameitem = (GameItem)bag.get(String.valueOf(i));
        if(gameitem == null) {
            System.out.println((new StringBuffer()).append("丢弃的物品不存在，id =  ").append(i & 0xfff).toString());
            return false;
        }
        int k = gameitem.attributes[2] - j;
        if(k > 0) {
            gameitem.attributes[2] = (short)k;
        } else {
            gameitem.attributes[2] = (short)k;
            bag.remove(String.valueOf(i));
        }
        return true;
    }

    /**
     * Sets the action and always turns air control off. When playAction is true, the first state
     * for that action is picked. Actions without a case, such as 3 and 4, keep the current state,
     * so callers set it next.
     */
    public final boolean transitionTo(int state, int extra, boolean playAction) {
        setAction(state);
        awaitingInput = false;
        if(playAction) {
            switch(state) {
	            case 0:
	                changeState(table[0][0]);
	                break;
	
	            case 2:
	                changeState(table[2][0]);
	                break;
	
	            case 5:
	                changeState(table[5][0]);
	                break;
	
	            case 6:
	                changeState(table[6][1]);
	                break;
	
	            case 9:
	                changeState(table[9][2]);
	                break;
	
	            case 10:
	                // Hard landing when the drop since lastX exceeds fallTiles tiles in 8.8 units.
	                // With tileHeight 16 the threshold is (7 * 16) << 8 = 28672, or 112 pixels.
	                if(posY - lastX > fallTiles * TileMap.tileHeight << 8) {
	                    changeState(table[10][1]);
	                } else {
                        changeState(table[10][0]);
                    }
	                break;
	
	            case 11:
	                changeState(table[11][0]);
	                break;
	
	            case 12:
	                changeState(table[12][0]);
	                break;
	
	            case 13:
	                changeState(table[13][0]);
	                break;
	
	            case 14:
	                changeState(table[14][0]);
	                break;
	
	            case 17:
	                // Free-movement action 17 uses fixed state 38 instead of a table entry.
	                changeState(38);
	                break;
            }
        }
        return true;
    }


    /**
     * Gives the item a new magic number from the serial counter and files it in items under that
     * key, raising its count by one. The counter wraps through 0 to 32766.
     */
    public final boolean addEquipment(GameItem gameitem) {
        gameitem.attributes[2]++;
        gameitem.setMagic((itemSerial++) % 32767);
        items.put(String.valueOf(gameitem.getMagic()), gameitem);
        System.out.println((new StringBuffer()).append("增加装备： ").append(gameitem.getDisplayName()).toString());
        return true;
    }

    /**
     * Removes j units of an owned item found by its magic number. A null item or a negative magic
     * is rejected with a message. At 0 or below, the entry is removed from items.
     */
    public final boolean removeItem(GameItem gameitem, int j) {
        if(gameitem == null) {
            System.out.println("error: 丢弃物品不存在,id =  ");
            return false;
        }
        short magic = gameitem.getMagic();
        if(magic < 0) {
            System.out.println("error: 丢弃物品不存在");
            return false;
        }
        GameItem owned = (GameItem)items.get(String.valueOf(magic));
        if(owned == null) {
            return false;
        }
        int k = owned.attributes[2] - j;
        if(k > 0) {
            owned.attributes[2] = (short)k;
        } else {
            owned.attributes[2] = (short)k;
            items.remove(String.valueOf(magic));
        }
        return true;
    }

    /**
     * Blocking test used by handleOverlaps. Classes 103 and 110 become the target when checkHit
     * with mask 15 reports either bit of 0xc. The current target is released when the two
     * rectangles no longer intersect, and that case returns false. Every other class returns true.
     */
    @Override
    public final boolean canAttack(Actor pawn) {
        switch(GameData.actorClasses[pawn.typeIndex]) {
	        case 103:
	        case 110:
	            if(target != pawn || target == null) {
	                int i = checkHit(pawn, 15);
	                if((i & 0xc) != 0) {
	                    targetCost = i;
	                    target = pawn;
	                    return true;
	                }
	                break;
	            }
	            target.getRect(1, bounds);
	            getRect(1, tmpPos);
	            if(target == pawn && !ImageLoader.intersects(bounds, tmpPos)) {
	                targetCost = 0;
	                target = null;
	                return false;
	            }
	            break;
        }
        return true;
    }

    /**
     * Collects the items worn in slots 20, 21 and 24, in that order. Returns null rather than an
     * empty array when none are worn.
     */
    public final GameItem[] getEquippedItems() {
        Vector vector = new Vector();
        GameItem gameitem = (GameItem)items.get((new StringBuffer()).append(stats[20]).append("").toString());
        if(gameitem != null) {
            vector.addElement(gameitem);
        }
        gameitem = (GameItem)items.get((new StringBuffer()).append(stats[21]).append("").toString());
        if(gameitem != null) {
            vector.addElement(gameitem);
        }
        gameitem = (GameItem)items.get((new StringBuffer()).append(stats[24]).append("").toString());
        if(gameitem != null) {
            vector.addElement(gameitem);
        }
        GameItem result[] = null;
        if(vector.size() > 0) {
            result = new GameItem[vector.size()];
            for(int i = 0; i < result.length; i++) {
                result[i] = (GameItem)vector.elementAt(i);
            }
        }
        return result;
    }

    public final void resetGame() {
        items.clear();
        bag.clear();
        equips = new GameItem[2];
        for(int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        // -1 marks the equipment slots as empty. putOnEquip and unequipItem rely on this.
        stats[21] = -1;
        stats[22] = -1;
        stats[23] = -1;
        stats[20] = -1;
        stats[24] = -1;
        stats[27] = -1;
        stats[31] = 1;
        stats[33] = 1;
        stats[34] = 0;
        setLevel(1);
        money = 0L;
        showAlt = false;
        floatingTexts.removeAllElements();
        stats[37] = 0;
        spriteIndex = 0;
        // A negative start item id means no starting weapon. The two skills come from heroTable
        // row 0, columns 3 and 5.
        if(ItemData.startItems[0][0] >= 0) {
            GameItem item = GameItem.create((short)0, ItemData.startItems[0][0]);
            addEquipment(item);
            putOnEquip(item);
        }
        equips[0] = GameItem.create((short)2, ItemData.heroTable[0][3]);
        equips[1] = GameItem.create((short)2, ItemData.heroTable[0][5]);
    }

    /**
     * Stats[0] at or below 0 starts the death action. think() then raises deathFinished when its
     * first state ends.
     */
    public final boolean checkDeath() {
        if(stats[0] <= 0) {
            SoundManager.playSound(5, 1);
            setAction(4);
            changeState(table[4][0]);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A successful hurt sets 12 frames of flashTimer, which paint uses to blink the hero.
     */
    @Override
    public final boolean onHurt(int i) {
        if(super.onHurt(i)) {
            flashTimer = 12;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Equips an owned item by its magic number. A level below getRequiredLevel(2) refuses it.
     * Types 0 to 4 map to slots 20 to 24, and a weapon (type 0) with id 0, 1 or 2 also sets
     * stats[34] to 0, 2 or 1.
     */
    public final boolean putOnEquip(GameItem gameitem) {
        if(gameitem == null) {
            return false;
        }
        short magic = gameitem.getMagic();
        GameItem owned = (GameItem)items.get(String.valueOf(magic));
        if(stats[19] < owned.getRequiredLevel(2)) {
            System.out.println((new StringBuffer()).append("putOnEquip()->equipID=").append(magic).append(", heroLevel=").append(stats[19]).append(", equipLevel=").append(owned.getRequiredLevel(2)).append(",等级不够！无法穿").toString());
            return false;
        }
        byte slotIndex = -1;
        switch(owned.getType()) {
	        case 0:
	            slotIndex = 20;
	            switch(owned.getId()) {
		            case 0:
		                stats[34] = 0;
		                break;
		
		            case 1:
		                stats[34] = 2;
		                break;
		
		            case 2:
		                stats[34] = 1;
		                break;
	            }
	            break;
	
	        case 1:
	            slotIndex = 21;
	            break;
	
	        case 2:
	            slotIndex = 22;
	            break;
	
	        case 3:
	            slotIndex = 23;
	            break;
	
	        case 4:
	            slotIndex = 24;
	            break;
        }
        // The current occupant is taken off first so its bonuses are subtracted before the new
        // ones are added. This is why re-equipping the same item leaves stats unchanged.
        if(stats[slotIndex] != -1) {
            unequipItem(stats[slotIndex]);
        }
        stats[slotIndex] = magic;
        short bonuses[] = owned.getStatArray();
        for(int i = 0; i < bonuses.length; i++) {
            if(bonuses[i] != 0) {
                stats[i] += bonuses[i];
            }
        }

        updateStats();
        // Only weapons change suit parts. Mode 0 sets part 0 from the thousands, and mode 1 sets
        // parts 3 and 4 from the thousands and the remainder.
        if(slotIndex == 20) {
            String s = owned.getExtraText();
            if(s != null && s.length() > 0) {
                // The extra text is read as a decimal number split into thousands and remainder.
                // For example, 12034 gives thousands = 12 and remainder = 34. Text that is not a plain
                // integer makes Integer.parseInt throw NumberFormatException.
                int number = Integer.parseInt(s);
                int thousands = number / 1000;
                int remainder = number - thousands * 1000;
                if(stats[37] == 0) {
                    if(owned.getDisplayName().indexOf(22825) >= 0 || owned.getDisplayName().indexOf(30495) >= 0) {
                        System.out.println(1);
                        setSuitPart(0, thousands, 0);
                    } else {
                        setSuitPart(0, thousands, 0);
                    }
                } else {
                    setSuitPart(3, thousands, 0);
                    setSuitPart(4, remainder, 0);
                }
            }
        }
        return true;
    }

    /**
     * Removes j units from the bag entry keyed by this item's magic number.
     */
    public final boolean consumeItemOf(GameItem gameitem, int j) {
        return consumeItem(gameitem.getMagic(), j);
    }

    /**
     * Each active actor with flag 32, including this one, adds bonus to velX. When a different
     * flagged actor blocks through canAttack, the move is reverted and that bonus is taken away
     * again.
     */
    @Override
    public final void handleOverlaps() {
        for(int i = CGame.activeHead; i != -1; i = CGame.nextLinks[i]) {
			Actor pawn = CGame.actors[i];
            if(pawn.testFlag(32)) {
	            if(bonus != 0) {
	                velX += bonus;
                }
                if(pawn != this && canAttack(pawn)) {
	                revertMove();
	            	if(bonus != 0) {
                        velX -= bonus;
                    }
                }
            }
        }
    }

    /**
     * True when none of the HP food keys 4096 to 4098 is in the bag. This checks presence only;
     * the stored counts are not read.
     */
    public final boolean noHpFood() {
        return bag.get(String.valueOf(4096)) == null && bag.get(String.valueOf(4097)) == null && bag.get(String.valueOf(4098)) == null;
    }

    public final boolean addMoney(int i) {
        money += i;
        // stats[14] is a short, so it only mirrors money while money is 30000 or less. Beyond that it
        // keeps the last mirrored value while money keeps growing.
        if(money <= 30000L) {
            stats[14] = (short)(int)money;
        }
        return true;
    }

    /**
     * Allowed when the item's kind (attributes[1]) appears in the equipment set that heroTable
     * names for the current side in stats[37].
     */
    public final boolean isAllowedItem(GameItem gameitem) {
        short kind = gameitem.attributes[1];
        short setIndex = ItemData.heroTable[stats[37]][0];
        for(int i = 0; i < ItemData.equipSets[setIndex].length; i++) {
            if(kind == ItemData.equipSets[setIndex][i]) {
                return true;
            }
        }
        return false;
    }

    public final void swapSprite() {
        spareSprite = heroSprites[0];
        heroSprites[0] = heroSprites[1];
        // Rotates the two shared sprites. The old front one goes to the back after being synced to
        // the current action, frame, position and palette, so it shows no stale pose when it comes
        // forward again.
        spareSprite.setAction(state);
        spareSprite.frameIndex = sprite.frameIndex;
        spareSprite.setPosition(posX >> 8, posY >> 8);
        spareSprite.setPalette(sprite.getPalette());
        heroSprites[1] = spareSprite;
    }

    /**
     * True when none of the MP food keys 4099 to 4101, used by key 0x800, is in the bag.
     */
    public final boolean noMpFood() {
        return bag.get(String.valueOf(4099)) == null && bag.get(String.valueOf(4100)) == null && bag.get(String.valueOf(4101)) == null;
    }

    /** Lights the '*' button: an HP food for key 0x400 is in the bag. */
    public final boolean hasHpFood() {
        return !noHpFood();
    }

    /** Lights the '#' button: an MP food for key 0x800 is in the bag. */
    public final boolean hasMpFood() {
        return !noMpFood();
    }

    /**
     * Checks the same three slots as getEquippedItems (20, 21, 24), matching by magic number.
     */
    public final boolean isEquipped(GameItem gameitem) {
        return gameitem.getMagic() == stats[20] || gameitem.getMagic() == stats[21] || gameitem.getMagic() == stats[24];
    }

    /**
     * Null returns false, and otherwise this takes off the item by its magic number.
     */
    public final boolean unequip(GameItem gameitem) {
        if(gameitem == null) {
            return false;
        }
        return unequipItem(gameitem.getMagic());
    }

    /**
     * Stacks onto the first bag entry whose name matches, raising its count but capping it at 999.
     * Otherwise the item's count is raised by one and it is stored under its own magic number.
     * Always returns true.
     */
    public final boolean addItem(GameItem gameitem) {
        GameItem existing;
        for(Enumeration enumeration = bag.keys(); enumeration.hasMoreElements();) {
            String s = (String)enumeration.nextElement();
            existing = (GameItem)bag.get(s);
            if(GameItem.hasSameName(existing, gameitem)) {
                existing.attributes[2]++;
                if(existing.attributes[2] > 999) {
                    existing.attributes[2] = 999;
                }
                return true;
            }
        }

        gameitem.attributes[2]++;
        bag.put(String.valueOf(gameitem.getMagic()), gameitem);
        System.out.println((new StringBuffer()).append("增加物品： ").append(gameitem.getDisplayName()).toString());
        return true;
    }

    /**
     * Uses one unit of the bag entry keyed by this item's magic number, as useItem does.
     */
    public final boolean eatItem(GameItem gameitem) {
        return useItem(gameitem.getMagic());
    }

    static  {
        // Allocated once for the class. spawn fills both entries and every hero shares them.
        heroSprites = new Sprite[2];
    }

}
