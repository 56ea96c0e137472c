/*
 * Drives a family of game actors from one class: think first runs the base Actor update, then
 * branches on the class code looked up for typeIndex in GameData.actorClasses. The branches give
 * item and money pickups, a spawner, touch switches, camera and render areas, and short staged
 * sequences. Several branches treat flag 0x40080000 as a first-frame signal: they clear it and
 * load readParam values into params or stats, so later frames run the normal behaviour. The
 * branches work with CGame.player, Camera, SoundManager and other actors found by findActor, and
 * most of them end the actor through finish.
 */
package unnamed;

import game.CGame;
import game.GameItem;
import game.ImageLoader;

import javax.microedition.lcdui.Graphics;

/**
 * One Actor class whose per-frame behaviour in think is chosen by
 * GameData.actorClasses[typeIndex]. Kinds not listed do nothing extra and return true.
 */
public final class BattleUnit extends Actor {
    /**
     * Latch for class 204. The setup frame clears it, and the first overlap with the hero's rect 1
     * sets it. While it is set the actor moves under its own velocity until its animation sets
     * sprite flag 4.
     */
    private boolean triggered;
    /**
     * Four-entry copy of this actor's rect 1, with [0] and [1] each shifted by 16. It is taken in
     * updateAi's setup step, because Actor.tmpPos is a shared buffer that other code overwrites,
     * and step 2 passes it back to Camera.scrollTo.
     */
    private short[] savedBounds;
    /**
     * Counts the updateAi action-0 frames in which the hero is in range. Leaving range does not
     * reset it, so the counted frames need not be consecutive.
     */
    private byte hitCount;

    public BattleUnit() {
        hitCount = 0;
        savedBounds = new short[4];
    }

    /**
     * Class 203 behaviour. The setup branch scrolls the camera to the shifted rect and starts
     * action 0. The action then advances 0→1→2→3: the hero is counted in range, sprite flag 4 is
     * awaited with the hero still in range, the camera is scrolled with savedBounds, and finally
     * the actor moves until flag 4 ends it.
     */
    private void updateAi() {
        if (checkFlag(0x40080000)) {
            clearFlag(0x40080000);
            getRect(1, tmpPos);
            tmpPos[1] += 16;
            tmpPos[0] += 16;
            for (int i = 0; i < 4; i++) {
                this.savedBounds[i] = Actor.tmpPos[i];
            }
            Camera.scrollTo(tmpPos, 10, true);
            this.setAction(0);
            this.hitCount = 0;
        } else {
            HeroScene hero = CGame.player;
            switch (action) {
                case 0:
                    if (this.inRange(hero)) {
                        ++this.hitCount;
                        // The test is strictly greater than 5, so the switch happens on the sixth
                        // counted frame.
                        if (this.hitCount > 5) {
                            this.setAction(1);
                            this.changeState(1);
                        }
                    }
                    break;
                case 1:
                    if (sprite.hasFlag(4) && this.inRange(hero)) {
                        this.setAction(2);
                        sprite.clearFlag(8);
                    }
                    break;
                case 2:
                    Camera.scrollTo(this.savedBounds, -1, false);
                    this.setAction(3);
                    this.changeState(2);
                    break;
                case 3:
                    moveStep();
                    if (sprite.hasFlag(4)) {
                        sprite.clearFlag(8);
                        this.finish(false);
                    }
                    break;
            }
        }
    }

    @Override
    public final void spawn() {
        // The bits are set before super.spawn so the base spawn sees them in this same frame.
        if (this.testFlag(8)) {
            resetStats();
            flags |= 0x1000001;
        }
        super.spawn();
    }

    @Override
    public final void paint(final Graphics g) {
        super.paint(g);
    }

    @Override
    public final boolean think() {
        // When the base update reports false, no class behaviour runs this frame and false is
        // passed on.
        if (!super.think()) {
            return false;
        }
        // Every path below ends by returning true, whether it leaves through break, the early
        // return in 202 or default.
        switch (GameData.actorClasses[this.typeIndex]) {
            // Pickup: params[0] selects the kind, with 0 going through addEquipment and 1 through
            // addItem, and params[1] is the id passed to GameItem.create. On the setup frame break
            // skips movement and collection until the next frame.
            case 7: {
                if (this.checkFlag(0x40080000)) {
                    this.clearFlag(0x40080000);
                    this.params[0] = readParam(16399);
                    this.params[1] = readParam(16400);
                    break;
                }
                moveStep();
                if (this.touchesHero(CGame.player)) {
                    if (this.params[0] == 0) {
                        SoundManager.playSound(18, 1);
                        final GameItem equipment = GameItem.create((short) this.params[0], (short) this.params[1]);
                        CGame.player.addEquipment(equipment);
                        CGame.player.showText(0, equipment.getDisplayName(), (byte) 0);
                    } else if (this.params[0] == 1) {
                        // Item ids 6 through 16 inclusive play sound 21 and all other ids play
                        // sound 18. For example, id 10 plays 21 and id 17 plays 18.
                        if (params[1] >= 6 && params[1] <= 16) {
                            SoundManager.playSound(21, 1);
                        } else {
                            SoundManager.playSound(18, 1);
                        }
                        GameItem item = GameItem.create((short) params[0], (short) params[1]);
                        CGame.player.addItem(item);
                        CGame.player.showText(0, item.getDisplayName(), (byte) 0);
                    }
                    // Contact ends the actor whatever params[0] holds; values other than 0 or 1
                    // grant nothing.
                    this.finish(false);
                }
                // Timeout after more than 230 calls, only without a target and without flag
                // 0x80000080. Short-circuiting means timer advances only while actorId < 0.
                if (this.actorId < 0 && this.timer++ > 230 && !this.checkFlag(0x80000080)) {
                    this.finish(false);
                }
                break;
            }
            // Spawner. Flag 0x40100000 switches it to action 4 and state 1. Once that state's
            // animation sets sprite flag 4, the actor finishes and releases readParam(16400)
            // actors of type readParam(16406) at its own position.
            case 9: {
                if (this.checkFlag(0x40100000)) {
                    this.setAction(4);
                    this.changeState(1);
                    this.setFlag(0x80000100);
                    this.clearFlag(0x40100000);
                    // 0x40200000 stays set while the spawner plays. A class-3 area that lists this
                    // actor among params[6..9] counts it as not done while the flag is present.
                    this.setFlag(0x40200000);
                    break;
                }
                if (this.state != 1 || !sprite.hasFlag(4)) {
                    break;
                }
                this.finish(false);
                short typeId = readParam(16406);
                // The spawn count readParam(16400) is read again on every iteration.
                for (int i = 0; i < readParam(16400); i++) {
                    final Actor actor = Actor.spawn(typeId, this.posX, this.posY, this.getDirection() == -1);
                    // A null spawn result is skipped, so fewer actors than the count may appear.
                    if (actor != null) {
                        actor.params[0] = 10;
                        // Velocities use the fixed-point scale that attachX undoes with >> 8. For
                        // example, randomInt returning 3 gives velX 768. Vertical speed is always
                        // upward (-16..-9 shifted), and accelY 512 pulls it back down.
                        actor.velX = ImageLoader.randomInt(-5, 5) << 8;
                        actor.velY = ImageLoader.randomInt(-16, -9) << 8;
                        actor.accelY = 512;
                    }
                }
                break;
            }
            // Calls CGame.player.canAttack(this) every frame, whatever the state. State 0 enters
            // state 1 when flag 0x40100000 is present, which this case does not clear. State 1
            // finishes once sprite flag 4 appears, and state 4 moves to state 5 the same way.
            // Other states do nothing here.
            case 103: {
                CGame.player.canAttack(this);
                switch (this.state) {
                    case 0: {
                        if (this.checkFlag(0x40100000)) {
                            this.changeState(1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (sprite.hasFlag(4)) {
                            this.finish(false);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (sprite.hasFlag(4)) {
                            this.changeState(5);
                        }
                        break;
                    }
                }
                break;
            }
            case 203: {
                this.updateAi();
                break;
            }
            case 104: {
                // This runs on every frame of contact. After the swap the linked actor sits in
                // state 4, so further contact no longer matches state 3.
                if (this.touchesHero(CGame.player)) {
                    final Actor linked = Actor.findActor(this.readParam(16399), false);
                    // Only advances the actor found by readParam(16399) when it sits in state 3.
                    if (linked != null && linked.state == 3) {
                        linked.changeState(4);
                        this.changeState(2);
                    }
                }
                break;
            }
            // Money drop. Setup loads the amount into params[0], resets the action and plays sound
            // 20. After that the actor moves under moveStep until the floor stops it, then waits
            // for the hero.
            case 8: {
                if (this.checkFlag(0x40080000)) {
                    this.clearFlag(0x40080000);
                    this.setAction(0);
                    this.params[0] = readParam(16399);
                    SoundManager.playSound(20, 1);
                    break;
                }
                HeroScene hero = CGame.player;
                this.moveStep();
                // Landing on a floor zeroes velocity and acceleration so the pickup stays where it
                // stopped.
                if (this.onFloor) {
                    accelY = 0;
                    velY = 0;
                    accelX = 0;
                    velX = 0;
                }
                if (this.touchesHero(hero)) {
                    // The amount is passed as the first showText argument and also appended to the
                    // text, so an amount of 50 yields "金钱+50".
                    CGame.player.showText(this.params[0], "金钱+" + this.params[0], (byte) 1);
                    CGame.player.addMoney(this.params[0]);
                    SoundManager.playSound(20, 1);
                    this.finish(false);
                    this.setFlag(0x80000080);
                    break;
                }
                // Same timeout as class 7 but shorter. With actorId negative and timer starting at
                // 0, the post-increment test first passes on the 132nd frame, when 131 > 130.
                if (this.actorId < 0 && this.timer++ > 130 && !this.checkFlag(0x80000080)) {
                    this.finish(false);
                    break;
                }
                break;
            }
            // One-shot trigger. The setup frame clears triggered. The first overlap between this
            // actor's bounds and the hero's rect 1 enters state 1.
            case 204: {
                if (this.checkFlag(0x40080000)) {
                    this.clearFlag(0x40080000);
                    this.triggered = false;
                } else {
                    // bounds and tmpPos are shared static buffers, refilled here each frame just
                    // before the intersection test.
                    fillBounds(this.actorId, bounds);
                    CGame.player.getRect(1, tmpPos);
                    if (ImageLoader.intersects(bounds, tmpPos) && !this.triggered) {
                        this.changeState(1);
                        this.triggered = true;
                    }
                    if (this.triggered) {
                        // Position is advanced before velocity, so each step uses the velocity
                        // from the previous frame.
                        this.posX += velX;
                        this.posY += velY;
                        this.velX += accelX;
                        this.velY += accelY;
                    }
                    if (this.triggered && sprite.hasFlag(4)) {
                        this.finish(false);
                    }
                }
                break;
            }
            // Plays its animation once. It is the only branch that calls finish with true, once
            // sprite flag 4 appears.
            case 1000: {
                if (sprite.hasFlag(4)) {
                    this.finish(true);
                }
                break;
            }
            // Camera and render-area controller. Setup copies parameters 16399–16408 into
            // params[0..9]. [0] and [1] choose which of attachX and attachY are set, [2] and [3]
            // feed the low renderFlags bits, and a nonzero [4] selects camera-lock mode. A nonzero
            // [5] enables the end check, and [6..9] hold ids of actors that end check waits on.
            case 3: {
                if (this.checkFlag(0x40080000)) {
                    this.params[0] = readParam(16399);
                    this.params[1] = readParam(16400);
                    this.params[2] = readParam(16401);
                    this.params[3] = readParam(16402);
                    this.params[4] = readParam(16403);
                    this.params[5] = readParam(16404);
                    this.params[6] = readParam(16405);
                    this.params[7] = readParam(16406);
                    this.params[8] = readParam(16407);
                    this.params[9] = readParam(16408);
                    this.clearFlag(0x40080000);
                }
                // An id below 0 is skipped, and an id whose actor is not found counts as done. A
                // found actor blocks completion while stats[0] is above 0 or while it carries
                // 0x40200000. For example, ids {5,-1,-1,-1} wait only on actor 5.
                if (this.params[5] != 0) {
                    boolean allDone = true;
                    int i = 0;
                    while (i < 4) {
                        if (this.params[i + 6] >= 0) {
                            final Actor linked = Actor.findActor(this.params[i + 6], false);
                            if (linked != null && (linked.stats[0] > 0 || linked.checkFlag(0x40200000))) {
                                allDone = false;
                                break;
                            }
                        }
                        ++i;
                    }
                    if (allDone) {
                        // Completion unlocks the camera, clears all renderFlags and zeroes
                        // params[0] and [1]. The break then skips the area logic below.
                        Camera.locked = false;
                        this.finish(false);
                        Actor.renderFlags = 0;
                        this.params[0] = 0;
                        this.params[1] = 0;
                        break;
                    }
                }
                if (this.params[4] != 0) {
                    // On the first overlap with Camera.viewArea, the bounds are copied to
                    // savedRect with [0] lowered by 400 and [2] raised by 400. Later overlaps
                    // leave savedRect alone while latched.
                    if (ImageLoader.intersects(Camera.viewArea, Actor.fillBounds(this.actorId, Actor.bounds))) {
                        if (!Camera.locked) {
                            System.arraycopy(Actor.bounds, 0, Camera.savedRect, 0, 4);
                            Camera.savedRect[0] -= 400;
                            Camera.savedRect[2] += 400;
                        }
                        Camera.locked = true;
                        // While overlapping, break leaves before the state bits are ORed in at the
                        // end.
                        break;
                    }
                } else {
                    Actor.fillBounds(this.actorId, Actor.bounds);
                    CGame.player.getRect(1, Actor.tmpPos);
                    if (ImageLoader.intersects(Actor.bounds, Actor.tmpPos)) {
                        if (this.params[0] == 0 && this.params[1] == 0) {
                            // With both params zero, the low nibble of params[2] goes to bits 8–11
                            // and the low nibble of params[3] to bits 0–3. For example,
                            // params[2]=3 and params[3]=5 OR in 0x305.
                            Actor.renderFlags = (Actor.renderFlags | (this.params[2] & 0xF) << 8) | (this.params[3] & 0xF);
                        } else if (this.params[0] != 0 && this.params[1] != 0) {
                            // Both nonzero: the attach point is this actor's position shifted
                            // right by 8 on both axes, so posX 12800 gives 50. When only one is
                            // nonzero, only that axis is set, with bit 0x2000000 for X or
                            // 0x4000000 for Y.
                            Actor.attachX = this.posX >> 8;
                            Actor.attachY = this.posY >> 8;
                            Actor.renderFlags |= 0x8000000;
                        } else if (this.params[0] != 0) {
                            Actor.renderFlags |= 0x2000000;
                            Actor.attachX = this.posX >> 8;
                        } else if (this.params[1] != 0) {
                            Actor.renderFlags |= 0x4000000;
                            Actor.attachY = this.posY >> 8;
                        }
                    } else {
                        // Leaving the area clears renderFlags only for areas that do not end and
                        // use an axis lock. The break skips the state bits below.
                        if (this.params[5] == 0 && (this.params[0] != 0 || this.params[1] != 0)) {
                            Actor.renderFlags = 0;
                        }
                        break;
                    }
                }
                // state goes into bits 24 and up by OR, so bits from earlier calls stay until
                // renderFlags is reset.
                Actor.renderFlags |= this.state << 24;
                break;
            }
            // Staged actor whose stats[4] is loaded at setup. State 0 waits for the hero in range,
            // and state 1 plays until sprite flag 4. State 2 moves until it lands, and states 3
            // and 4 finish once their animation sets flag 4.
            case 202: {
                if (this.checkFlag(0x40080000)) {
                    this.stats[4] = readParam(16399);
                    this.clearFlag(0x40080000);
                    break;
                }
                if (this.checkFlag(0x40100000)) {
                    // This flag forces sequence 4 only from state 0 or 1, finishing at once
                    // when canTrigger accepts the hero. It is cleared either way.
                    if (this.state == 0 || this.state == 1) {
                        this.changeState(4);
                        if (this.canTrigger(CGame.player)) {
                            this.finishSequence();
                        }
                    }
                    this.clearFlag(0x40100000);
                }
                final HeroScene hero = CGame.player;
                // tickAll runs every frame, after the signal handling and before the state switch,
                // including frames where the signal just forced state 4.
                this.tickAll();
                switch (this.state) {
                    case 0: {
                        if (this.inRange(hero)) {
                            this.changeState(1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (sprite.hasFlag(4)) {
                            this.changeState(2);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.moveStep();
                        if (this.onFloor) {
                            this.changeState(3);
                            break;
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        if (sprite.hasFlag(4)) {
                            this.finish(false);
                            return true;
                        }
                        break;
                    }
                }
                break;
            }
            default: {
                return true;
            }
        }
        return true;
    }
}
