package unnamed;

import game.CGame;
import game.Effects;
import game.GameItem;
import game.InventoryScreen;

import java.io.DataInputStream;

/**
 * Level scripts: command lists started by triggers, one at a time.
 *
 * /bin/script<id>.bin (loadLevel), e.g. /bin/script0.bin, big-endian:
 *   u2 dialogCount, per dialog: UTF text; shorts signs (u2 n, s2[n]: triples {position,
 *     kind, arg}: kind 0 new line, 1 emotion arg-1 of the speaker, 2 text style arg, 3 style 0)
 *   table scripts, table events (u2 count, then per entry u2 n, s2[n])
 * An entry is a 5-short trigger {kind, actor, condKind, condIndex, condValue} followed by
 * commands. Trigger kinds: 0 always, 1 the hero stands inside the bounds (record slots
 * +10..13) of level actor `actor`, 2 level actor `actor` is dead (HP <= 0 while active, or
 * record flag 0x02/0x80). The condition must hold too: condKind 0 none, 1
 * variables[condIndex], 2 Quest.all[condIndex].status, 3 GameData.answers[condIndex], each
 * compared for equality with condValue. An entry starts when trigger and condition turn
 * true (again), checked each play frame while nothing runs and Settings.eventLock is off
 * (a dying boss holds it, so a kill starts its entry after the death); kind 0 without a condition
 * thus runs once each time the level is entered. Scripts keep the camera still and run
 * on the hero; events let the camera follow and run on the touched actor (kind 1).
 *
 * Commands: opcode, then its arguments; jump targets index the entry (the trigger is 0..4).
 *  0 END                       1 WAIT frames               2 SET var value
 *  3 ADD var value             4 IF condKind index value target (jump when it does not hold)
 *  5 GOTO target               6 QUEST quest status        7 GIVE kind id count
 *    (kind 0 equipment, 1 prop, 2 money = count)           8 SOUND id
 *  9 TIMER seconds (0 stops)  10 SAVE                     11 SHAKE amplitude duration
 * 12 FADE direction hold speed                            13 CAPTION dialog frames
 * 14 FLAGS actor set clear (record flags +2, taken at the next activation; setting 0x02
 *    removes the actor at once)
 * The rest stop the play state: they run in state 16, which CGame enters for them.
 * 15 WAITKEY (until fire)     16 DIALOG dialog speaker mode side portraitAction
 * 17 QUESTION question       18 QUESTGIVER giver (1-based)  19 FLY x y speed (px, px/frame)
 * 20 SCENE scene focusActor (the level actor the camera watches; removed at the scene end)
 * 21 MENU page category (11 shop, 13 exchange)  22 STORE
 * 23 LEVEL level x y facing (as CGame.changeLevel takes them; the script goes on there)
 * A level without scripts may leave its script file out.
 */
public class ScriptEngine {
    private static final byte[] ARGS = {0, 1, 2, 2, 4, 1, 2, 3, 1, 1, 0, 2, 3, 2, 3, 0, 5, 1, 1, 3, 2, 2, 0, 4};
    public static ScriptEngine current;
    public static boolean paused;
    public static int runningScripts;
    public static int runningEvents;
    public static short[][] scripts;
    public static short[][] events;
    public static String[] dialogTexts;
    public static short[][] dialogSigns;
    public static int[] variables;
    public static byte[] variableTypes;
    private static boolean[] triggered;
    /** The command reached needs state 16. */
    public boolean blocking;
    private short[] code;
    private int pc;
    private int wait;
    private boolean event;
    private boolean changingLevel;
    private Actor host;

    public static void init() {
        variables = new int[variableTypes.length];
        current = null;
        runningScripts = 0;
        runningEvents = 0;
        paused = false;
    }

    public static void loadLevel(int levelId) {
        if (current != null && !current.changingLevel) {
            finish();
        } else if (current != null) {
            current.changingLevel = false;
        }
        triggered = new boolean[0];
        // A level starts without the screen effects of the last one (New Game's fade-out stays black otherwise).
        ScreenEffects.clearEffectValues();
        try {
            DataInputStream in = GameData.open(new StringBuffer().append("/bin/script").append(levelId).append(".bin").toString());
            dialogTexts = new String[in.readUnsignedShort()];
            dialogSigns = new short[dialogTexts.length][];
            for (int i = 0; i < dialogTexts.length; i++) {
                dialogTexts[i] = in.readUTF();
                dialogSigns[i] = GameData.readShorts(in);
            }
            scripts = GameData.readTable(in);
            events = GameData.readTable(in);
            triggered = new boolean[scripts.length + events.length];
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Actor getSpeaker(int speakerId) {
        return speakerId >= 0 && CGame.actorSlots[speakerId] >= 0 ? CGame.actors[CGame.actorSlots[speakerId]] : null;
    }

    /** Starts the first script or event whose trigger has just come true; none while a boss dies. */
    public static void checkTriggers() {
        if (current != null || CGame.state != 4 || Settings.eventLock) {
            return;
        }
        for (int i = 0; i < triggered.length; i++) {
            boolean event = i >= scripts.length;
            short[] entry = event ? events[i - scripts.length] : scripts[i];
            int offset = entry[0] == 0 ? 0 : GameData.actorOffsets[entry[1]];
            boolean on;
            if (entry[0] == 1) {
                int x = CGame.player.posX >> 8;
                int y = CGame.player.posY >> 8;
                on = x >= GameData.actorData[offset + 10] && y >= GameData.actorData[offset + 11]
                        && x <= GameData.actorData[offset + 12] && y <= GameData.actorData[offset + 13];
            } else if (entry[0] == 2) {
                short slot = CGame.actorSlots[entry[1]];
                on = (GameData.actorData[offset + 2] & 0x82) != 0 || slot >= 0 && CGame.actors[slot].stats[0] <= 0;
            } else {
                on = true;
            }
            on = on && holds(entry[2], entry[3], entry[4]);
            if (on && !triggered[i]) {
                triggered[i] = true;
                current = new ScriptEngine();
                current.code = entry;
                current.pc = 5;
                current.event = event;
                current.host = event && entry[0] == 1 && CGame.actorSlots[entry[1]] >= 0
                        ? CGame.actors[CGame.actorSlots[entry[1]]] : CGame.player;
                if (event) {
                    current.host.inEvent = true;
                    runningEvents = 1;
                } else {
                    current.host.inScript = true;
                    runningScripts = 1;
                }
                return;
            }
            triggered[i] = on;
        }
    }

    private static boolean holds(int kind, int index, int value) {
        switch (kind) {
            case 1:
                return variables[index] == value;
            case 2:
                return Quest.all[index].status == value;
            case 3:
                return GameData.answers[index] == value;
            default:
                return true;
        }
    }

    private static void finish() {
        if (current.event) {
            current.host.inEvent = false;
            runningEvents = 0;
        } else {
            current.host.inScript = false;
            runningScripts = 0;
        }
        current = null;
    }

    /** Runs the script in play; false when it waits or needs state 16 (then blocking). */
    public static boolean updateScripts() {
        return current == null || CGame.state != 4 || current.run(false);
    }

    public static boolean updateEvents() {
        return updateScripts();
    }

    /** State 16: runs the script on through the commands that need it, then back to play. */
    public static void update() {
        CGame.updateAllActors();
        if (current == null) {
            CGame.setState(4);
            return;
        }
        if (paused) {
            if (!Input.isPressed(16384)) {
                return;
            }
            paused = false;
            Input.clear();
        }
        if (current.run(true)) {
            CGame.setState(4);
        }
    }

    /** Pays a handed-in quest's rewards. */
    public static void payQuestRewards(int questId) {
        Quest quest = Quest.all[questId];
        reward(quest.rewardType1, quest.rewardValue1);
        reward(quest.rewardType2, quest.rewardValue2);
        give(1, quest.rewardItem, quest.rewardItemCount);
        give(0, quest.rewardEquip, quest.rewardEquipCount);
    }

    private static void reward(int type, int value) {
        HeroScene hero = CGame.player;
        if (type == 14) {
            hero.addMoney(value);
        } else if (type == 19) {
            hero.setLevel(hero.stats[19] + value);
        } else if (type != -32768) {
            hero.stats[type] += value;
        }
    }

    private static void give(int kind, int id, int count) {
        if (kind == 2) {
            CGame.player.addMoney(count);
        }
        for (int i = 0; i < count && kind < 2 && id >= 0; i++) {
            if (kind == 0) {
                CGame.player.addEquipment(GameItem.create((short) 0, (short) id));
            } else {
                CGame.player.addItem(GameItem.create((short) 1, (short) id));
            }
        }
    }

    private boolean run(boolean modal) {
        while (true) {
            if (wait > 0) {
                wait--;
                blocking = false;
                return false;
            }
            int op = pc < code.length ? code[pc] : 0;
            if (op >= 15 && !modal) {
                blocking = true;
                return false;
            }
            int a = pc + 1;
            pc += ARGS[op] + 1;
            switch (op) {
                case 0:
                    finish();
                    return true;
                case 1:
                    wait = code[a];
                    break;
                case 2:
                    variables[code[a]] = code[a + 1];
                    break;
                case 3:
                    variables[code[a]] += code[a + 1];
                    break;
                case 4:
                    if (!holds(code[a], code[a + 1], code[a + 2])) {
                        pc = code[a + 3];
                    }
                    break;
                case 5:
                    pc = code[a];
                    break;
                case 6:
                    Quest.all[code[a]].status = code[a + 1];
                    break;
                case 7:
                    give(code[a], code[a + 1], code[a + 2]);
                    break;
                case 8:
                    SoundManager.playSound(code[a], 1);
                    break;
                case 9:
                    CGame.timer = code[a] * 1000;
                    CGame.countdownActive = code[a] > 0;
                    CGame.countdownPaused = false;
                    break;
                case 10:
                    SaveManager.save("", 1);
                    break;
                case 11:
                    ScreenEffects.startShake(code[a], code[a + 1]);
                    break;
                case 12:
                    ScreenEffects.startFade((byte) code[a], code[a + 1], code[a + 2]);
                    break;
                case 13:
                    Effects.show(dialogTexts[code[a]], code[a + 1]);
                    break;
                case 14:
                    {
                        int offset = GameData.actorOffsets[code[a]] + 2;
                        GameData.actorData[offset] = (short) (GameData.actorData[offset] & ~code[a + 2] | code[a + 1]);
                        if ((code[a + 1] & 2) != 0 && CGame.actorSlots[code[a]] >= 0) {
                            CGame.actors[CGame.actorSlots[code[a]]].finish(false);
                        }
                        break;
                    }
                case 15:
                    paused = true;
                    return false;
                case 16:
                    CGame.dialogId = code[a];
                    CGame.speakerId = code[a + 1];
                    CGame.dialogMode = code[a + 2];
                    CGame.portraitSide = code[a + 3];
                    CGame.portraitAction = code[a + 4];
                    CGame.setState(15);
                    return false;
                case 17:
                    CGame.questionId = (byte) code[a];
                    CGame.setState(18);
                    return false;
                case 18:
                    CGame.questGiverId = code[a];
                    CGame.setState(14);
                    return false;
                case 19:
                    CGame.flyTargetX = code[a] << 8;
                    CGame.flyTargetY = code[a + 1] << 8;
                    CGame.flySpeed = code[a + 2] << 8;
                    CGame.setState(17);
                    return false;
                case 20:
                    CGame.sceneId = code[a];
                    CGame.sceneActorId = code[a + 1];
                    CGame.sceneFocus = CGame.getActor(code[a + 1]);
                    CGame.setState(19);
                    return false;
                case 21:
                    InventoryScreen.setCategory((byte) code[a + 1]);
                    InventoryScreen.enterScreen(code[a]);
                    CGame.setState(20);
                    InventoryScreen.buttonIndex = 0;
                    return false;
                case 22:
                    CGame.setState(24);
                    return false;
                default:
                    changingLevel = true;
                    CGame.changeLevel(code[a], code[a + 1], code[a + 2], code[a + 3], true);
                    return false;
            }
        }
    }
}
