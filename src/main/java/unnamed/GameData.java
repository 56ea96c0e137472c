package unnamed;

import game.CGame;
import game.ImageLoader;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Game content: global tables (read once at start) and the data of the current level.
 *
 * All files are big-endian (DataInputStream). "shorts" means u2 n followed by s2[n];
 * "table" means u2 n followed by n "shorts"; UTF is DataInput's modified UTF-8.
 *
 * /bin/data.bin (initTables):
 *   u2 animationCount, u2 imageSetCount   sizes of animations[] and imageSets[]
 *   s2 spriteId                           animation with the item icons (actions 17..19)
 *   s2 portraitAnimation                  animation of the dialog portraits, -1 = none
 *   u2 typeCount, then per actor type: s2 class code (actorClasses), u1 typeFlags
 *   table levelAnimations                 per level id: animation ids loaded with the level
 *   table textStyles                      per style: {colour index (0 = white), font 0/1/2}
 *   u2 variableCount, u1[variableCount]   ScriptEngine.variableTypes (2 = reset per level);
 *                                         variable 22 = 1 lets the hero switch, so count >= 23
 * /bin/quest.bin (loadScripts):
 *   u2 questCount, per quest: UTF name, title, description, acceptText, completeText;
 *     u1 kind; s2 rewardType1, rewardValue1, rewardType2, rewardValue2,
 *     rewardItem, rewardItemCount, rewardEquip, rewardEquipCount (-32768 = none)
 *   u2 giverCount, per quest giver: shorts questIds (giver ids are 1-based in scripts)
 * /bin/text.bin (loadTexts):
 *   u2 questionCount, per question: UTF text; shorts signs (triples as dialog signs);
 *     u1 optionCount, UTF[optionCount] options
 * /bin/level<id>.bin (loadLevel), e.g. /bin/level0.bin:
 *   u1 flags                              bit 1: the hero may switch; bits 2 and 4: parallax background
 *   u2 actorCount, per actor: shorts record (actor 0 is the hero). Record slots:
 *     +0 type, +2 flags, +3 animation, +7 facing, +8 x, +9 y, +10..13 bounds
 *     (left, top, right, bottom), +15.. parameters (readParam 0x4000|k reads +k)
 *   u2 sceneCount, per scene: u2 length in frames; shorts actor ids; then per scene actor:
 *     shorts keys, 5 shorts a key {frame, x, y, animation (-1 keep), facing (-1 keep)}
 *
 * sceneData[scene][i] holds the keys of scene actor i, read by Actor.playScene: the
 * actor moves in a straight line from its place at the previous key (or at scene start)
 * to (x, y), arriving at the key's frame (CGame.sceneFrame); on arriving it takes the
 * key's animation and facing, and sceneStep moves on to the next key.
 */
public class GameData {
    private static GameData instance;
    public static int animationCount;
    public static Loader[] animations;
    public static ImageSet[] imageSets;
    public static Loader[] menuAnimations;
    public static ImageSet[] menuImageSets;
    public static short spriteId;
    public static short portraitAnimation;
    public static short[] actorClasses;
    public static byte[] typeFlags;
    public static short[][] levelAnimations;
    public static short[][] textStyles;
    public static String[] questionTexts;
    public static short[][] questionSigns;
    public static String[][] questionOptions;
    public static int[] answers;
    // Level data, dropped by CGame.releaseLevel
    public static byte flags;
    public static int actorCount;
    public static short[] actorData;
    public static int[] actorOffsets;
    public static int sceneCount;
    public static short[] sceneLengths;
    public static short[] sceneActorCounts;
    public static short[][] sceneActors;
    public static short[][][] sceneData;

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    static DataInputStream open(String path) {
        return new DataInputStream(ImageLoader.openStream(path));
    }

    static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readUnsignedShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    static short[][] readTable(DataInputStream in) throws IOException {
        short[][] rows = new short[in.readUnsignedShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readShorts(in);
        }
        return rows;
    }

    public static void initTables() {
        try {
            DataInputStream in = open("/bin/data.bin");
            animationCount = in.readUnsignedShort();
            animations = new Loader[animationCount];
            imageSets = new ImageSet[in.readUnsignedShort()];
            spriteId = in.readShort();
            portraitAnimation = in.readShort();
            int typeCount = in.readUnsignedShort();
            actorClasses = new short[typeCount];
            typeFlags = new byte[typeCount];
            for (int i = 0; i < typeCount; i++) {
                actorClasses[i] = in.readShort();
                typeFlags[i] = in.readByte();
            }
            levelAnimations = readTable(in);
            textStyles = readTable(in);
            ScriptEngine.variableTypes = new byte[in.readUnsignedShort()];
            in.readFully(ScriptEngine.variableTypes);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadScripts() {
        try {
            DataInputStream in = open("/bin/quest.bin");
            Quest.all = new Quest[in.readUnsignedShort()];
            for (int i = 0; i < Quest.all.length; i++) {
                Quest quest = Quest.all[i] = new Quest();
                quest.name = in.readUTF();
                quest.title = in.readUTF();
                quest.description = in.readUTF();
                quest.acceptText = in.readUTF();
                quest.completeText = in.readUTF();
                quest.kind = in.readByte();
                quest.rewardType1 = in.readShort();
                quest.rewardValue1 = in.readShort();
                quest.rewardType2 = in.readShort();
                quest.rewardValue2 = in.readShort();
                quest.rewardItem = in.readShort();
                quest.rewardItemCount = in.readShort();
                quest.rewardEquip = in.readShort();
                quest.rewardEquipCount = in.readShort();
            }
            QuestGiver.all = new QuestGiver[in.readUnsignedShort()];
            for (int i = 0; i < QuestGiver.all.length; i++) {
                QuestGiver giver = QuestGiver.all[i] = new QuestGiver();
                short[] ids = readShorts(in);
                giver.questCount = ids.length;
                // The quest list always reads three rows
                giver.questIds = new short[Math.max(ids.length, 3)];
                System.arraycopy(ids, 0, giver.questIds, 0, ids.length);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadTexts() {
        try {
            DataInputStream in = open("/bin/text.bin");
            int count = in.readUnsignedShort();
            questionTexts = new String[count];
            questionSigns = new short[count][];
            questionOptions = new String[count][];
            answers = new int[count];
            for (int i = 0; i < count; i++) {
                questionTexts[i] = in.readUTF();
                questionSigns[i] = readShorts(in);
                questionOptions[i] = new String[in.readUnsignedByte()];
                for (int n = 0; n < questionOptions[i].length; n++) {
                    questionOptions[i][n] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadLevel(int levelId) {
        try {
            DataInputStream in = open(new StringBuffer().append("/bin/level").append(levelId).append(".bin").toString());
            flags = in.readByte();
            short[][] records = readTable(in);
            actorCount = records.length;
            actorOffsets = new int[actorCount];
            int size = 0;
            for (int i = 0; i < actorCount; i++) {
                actorOffsets[i] = size;
                size += records[i].length;
            }
            actorData = new short[size];
            for (int i = 0; i < actorCount; i++) {
                System.arraycopy(records[i], 0, actorData, actorOffsets[i], records[i].length);
            }
            CGame.actorSlots = new short[actorCount];
            CGame.actorCells = new long[actorCount];
            sceneCount = in.readUnsignedShort();
            sceneLengths = new short[sceneCount];
            sceneActorCounts = new short[sceneCount];
            sceneActors = new short[sceneCount][];
            sceneData = new short[sceneCount][][];
            for (int scene = 0; scene < sceneCount; scene++) {
                sceneLengths[scene] = in.readShort();
                sceneActors[scene] = readShorts(in);
                sceneActorCounts[scene] = (short) sceneActors[scene].length;
                sceneData[scene] = new short[sceneActors[scene].length][];
                for (int i = 0; i < sceneActors[scene].length; i++) {
                    sceneData[scene][i] = readShorts(in);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
