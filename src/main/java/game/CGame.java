/*
 * Runs the whole game on one FullCanvas: a thread in run() polls Input and repaints about every 50
 * ms, and paint() first updates and then draws whichever screen the integer state selects. Screen
 * changes should go through setState, which frees what the old state loaded and loads what the new
 * one needs, recording previousState so pause, help and sound screens can return. Gameplay keeps
 * 80 actor shells on two doubly linked lists, free and active, joined through nextLinks and
 * prevLinks, while actorSlots maps level actor ids to shells; updateActors activates or parks
 * actors as the camera view moves. Level loading (state 3) starts a LoaderThread, lets
 * loadNextStep do heavy work at a few step numbers, and finishes by loadMode: new game, saved game
 * or level change. Key and touch callbacks turn presses into Input bits that the per-state code
 * reads on the next frame.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import lt.sms.cm.CMSMS;

import unnamed.Actor;
import unnamed.Sprite;
import unnamed.StateFlags;
import unnamed.Camera;
import unnamed.GameContext;
import unnamed.GameData;
import unnamed.ImageSet;
import unnamed.UiManager;
import unnamed.Input;
import unnamed.ItemData;
import unnamed.Loader;
import unnamed.MiniMap;
import unnamed.TileMap;
import unnamed.Boss;
import unnamed.BattleUnit;
import unnamed.HeroScene;
import unnamed.Quest;
import unnamed.QuestGiver;
import unnamed.SaveManager;
import unnamed.ScriptEngine;
import unnamed.SoundManager;
import unnamed.SoundMenu;
import unnamed.Style;
import unnamed.ScreenEffects;

/**
 * Main game canvas: runs the game loop, the state machine and all screens.
 */
public class CGame extends FullCanvas implements Runnable {
    /**
     * Camera flight for state 17, in fixed point with 8 fractional bits: per-frame step, current
     * centre and frames left, set up by setState(17) and consumed by updateFlight.
     */
    private static int flyStepX;
    private static int flyStepY;
    private static int flyX;
    private static int flyY;
    private static int flySteps;
    /**
     * Offscreen buffer the state-0 logo is waved into strip by strip from waveSource, then drawn
     * centred at (200, 140).
     */
    private static Image waveImage;
    /**
     * Page count of textLines at 8 lines a page; it is computed while drawing state 10 and also
     * caps helpPage in state 9.
     */
    private static int helpPageCount;
    /**
     * Top-left of the pause window, computed in setState(7); pointerPressed reuses it to hit-test
     * the pause rows.
     */
    private static int pauseMenuX;
    private static int pauseMenuY;
    /**
     * Colour a dialog page starts in; updateDialog sets it from savedColor so a style change
     * carries over to the next page.
     */
    private static int textColor;
    /**
     * Last colour the dialog or question drawer used, read back when the next page starts.
     */
    private static int savedColor;
    /**
     * Characters [textStart, textEnd) of the dialog or question text form the current page; the
     * drawers pull textEnd back to the first character that does not fit, and the update code
     * moves textStart there on the next page.
     */
    private static int textStart;
    private static int textEnd;
    /**
     * Frames waited in dialog mode 2 before updateDialog fakes the confirm bit itself.
     */
    private static int autoAdvanceTimer;
    /**
     * First free shell, or -1 when all 80 are in use.
     */
    private static int freeHead;
    /**
     * Level-name banner animation: pixels scrolled, phase 0 (scroll in), 1 (hold) or 2 (scroll
     * out), and the hold counter.
     */
    private static int titleScroll;
    private static int titlePhase;
    private static int titleWait;
    /**
     * Where changeLevel wants the player placed; read when loading finishes with loadMode 2.
     */
    private static int spawnX;
    private static int spawnY;
    private static int spawnFacing;
    /**
     * Index into GameData's question tables for state 18; the chosen option goes to
     * GameData.answers[questionId].
     */
    public static byte questionId;
    /**
     * Current screen; paint's switch gives each value its update and draw code.
     */
    public static int state;
    public static DirectGraphics directGraphics;
    /**
     * Held in shell 0: resetActors puts it there before building the free list, so the forced
     * activation of actor 0 takes shell 0.
     */
    public static HeroScene player;
    public static MiniMap level;
    /**
     * Set in the constructor; the touch handlers send synthetic key codes through it to
     * keyPressed.
     */
    private static CGame instance;
    private static Font questFont;
    public static Graphics screenGraphics;
    public static Image slideImage;
    private static Sprite menuAnimation;
    /**
     * Scene actor whose parameter 16399 decides in advanceScene how the camera follows, and in
     * updatePlay whether the scene may be skipped.
     */
    public static Actor sceneFocus;
    private static QuestGiver questGiver;
    /**
     * Dialog layout: 0, 2 and 3 use the bottom box with a portrait, 1 a box in mid-screen; mode 2
     * also advances by itself in updateDialog.
     */
    public static short dialogMode;
    /**
     * Per level actor id, the bitmask of 512-unit map cells its bounds cover, computed once per
     * level in resetActors and matched against the camera's cells in updateActors.
     */
    public static long[] actorCells;
    public static String[] activeInfo;
    public static Image[] numberImages;
    /**
     * Per level actor id, the shell it occupies while active, or -1; activateActor and
     * deactivateActor keep it in step with the lists.
     */
    public static short[] actorSlots;
    /**
     * First quest row shown and the cursor row (0 to 2) in the quest list; the selected quest is
     * questGiver.questIds[questScroll + questCursor].
     */
    private static int questScroll;
    private static int questCursor;
    /**
     * Accept-prompt choice: 0 accepts the quest, 1 declines.
     */
    private static int confirmChoice;
    /**
     * Vertical offset of the scrolling quest info text; paint lowers it by 2 each frame and resets
     * it to the box height once the text has scrolled out.
     */
    private static int questTextOffset;
    private static int waveWidth;
    private static int waveHeight;
    private static int waveOffset;
    /**
     * How state 3 finishes a load: 0 new game, 1 continue from the save, 2 level change with spawn
     * point.
     */
    private static byte loadMode;
    /**
     * State active before the last setState; resume, back and scene end return to it.
     */
    public static int previousState;
    private static Graphics waveGraphics;
    static Image menuBackground;
    private static Sprite portrait;
    private static Actor speaker;
    public static short speakerId;
    /**
     * Screen box as {unused, x, y, width, height}; the other int[] boxes share this layout and
     * index 0 is not read in this class.
     */
    private static int[] dialogBox;
    /**
     * Triples of {character position, sign kind, argument}; drawDialogText applies a sign when it
     * reaches that position.
     */
    private static short[] dialogSigns;
    /**
     * Option list window: rows shown at once, total options, and the first option shown;
     * selectedOption is an absolute index.
     */
    private static byte visibleOptions;
    private static String dialogText;
    private static Image logoImage;
    private static Sprite hudAnimation;
    /**
     * 0 puts the portrait at x 32, 1 at x 368 and mirrors it.
     */
    public static short portraitSide;
    private static int[] optionBox;
    private static Image[] hudImages;
    private static short[] questionSigns;
    private static byte optionCount;
    private static String questionText;
    private static Image splashImage;
    private static Sprite specialButton;
    public static short portraitAction;
    /**
     * Animation ids the new level needs, found at load step 25 and loaded at step 59.
     */
    private static int[] levelAnimationIds;
    private static byte firstOption;
    public static int flyTargetX;
    private static Image logo1;
    private static Sprite itemButton;
    public static short dialogId;
    /**
     * Animation ids of the previous level freed at load step 1.
     */
    private static int[] releasedAnimations;
    private static String[] textLines;
    public static int flyTargetY;
    private static Image logo2;
    private static Sprite skillButton1;
    private static String[] options;
    public static int frameCounter;
    private static Image logo3;
    private static Sprite skillButton2;
    /**
     * Absolute index into options of the highlighted answer.
     */
    public static int selectedOption;
    private static Image waveSource;
    private static Sprite attackButton;
    private static boolean introPlaying;
    private static String[] helpTexts;
    /**
     * Raw key code of the key held, or 0 after a release; play mode uses it to show pressed keys
     * and buttons.
     */
    public static int lastKey;
    /** Billing product codes; ChargePrompt prices [0]. */
    public static String[] productTypes = {""};
    private static Image exitImage;
    /**
     * Slot drawButton works on: callers copy one stored button sprite in, call drawButton and copy
     * the result back.
     */
    private static Sprite currentButton;
    /**
     * While set, the main menu shows the no-save message and only the 8192 bit, which clears it,
     * is acted on.
     */
    private static boolean noSavePrompt;
    private static String[] aboutTexts;
    private static Image loadingDots;
    private static boolean overwritePrompt;
    /**
     * First active shell, or -1; activateActor inserts at the front, so the list runs from newest
     * to oldest activation.
     */
    public static int activeHead;
    private static Image loadingArrow;
    /**
     * Next shell to visit, read before an actor updates because deactivating that actor relinks
     * its nextLinks entry into the free list; drawWorld reuses it while walking the draw list.
     */
    public static int nextActor;
    private static Image helpImage;
    private static boolean showLevelName;
    /**
     * Running scene, its frame and tick counters and its actor; all are -1 when no scene runs, and
     * sceneFrame -1 with sceneId set means the scene still has to start.
     */
    public static int sceneId;
    private static Image backgroundImage;
    public static int sceneFrame;
    private static Image deadImage;
    private static boolean resumeScript;
    public static int sceneTick;
    private static Image yesSelectedImage;
    public static int sceneActorId;
    private static Image noSelectedImage;
    /**
     * Quest-screen sub-modes; paint tests them in a fixed if-else order, so only the first one set
     * takes input on a frame.
     */
    private static boolean acceptPrompt;
    public static int focusX;
    private static Image soundPromptImage;
    private static boolean alreadyAccepted;
    public static int focusY;
    private static Image yesImage;
    private static boolean alreadyCompleted;
    public static int questGiverId;
    private static Image noImage;
    private static boolean showAcceptText;
    /**
     * Frames spent in the current state, reset by every setState; the logo screen uses it.
     */
    private static int stateTimer;
    private static Image backImage;
    private static boolean showCompleteText;
    private static boolean showReward;
    /**
     * Highlighted item, shared by the main, pause and sound menus; setState sets a start value for
     * each.
     */
    private static int menuIndex;
    /**
     * Loading step (0 to 100) advanced by loadNextStep, and the progress counter paint raises by 1
     * a frame up to 100.
     */
    private static int loadStep;
    private static int loadProgress;
    public static boolean debugMode = false;
    public static GameContext context = ContextFactory.create();
    public static GameData gameData = GameData.getInstance();
    /**
     * In the main menu, frames since the story began; while countdownActive, the time left in
     * milliseconds, lowered by 50 a frame.
     */
    public static int timer = 0;
    /**
     * When set, drawWorld shows and counts down timer and switches to state 23 once it drops below
     * zero.
     */
    public static boolean countdownActive = false;
    public static boolean countdownPaused = false;
    private static int logoTicks = 0;
    /**
     * Set to 1 after a menu move so a held key moves only once; keyReleased clears it.
     */
    private static int menuMoved = 0;
    private static boolean hasSave = false;
    /**
     * Seven main menu entries whose indexes match handleMainMenu's cases 0 to 6.
     */
    private static String[] mainMenuItems = {"", "", "",
            "", "", "", ""};
    private static String[] pauseMenuItems = {"", "", ""};
    private static String noSaveMessage = "";
    private static String overwriteMessage = "";
    private static boolean storyPlaying = false;
    private static int storyLength = 0;
    /**
     * Flight speed in fixed point: 1280 >> 8 gives 5 pixels a frame.
     */
    public static int flySpeed = 1280;
    private static int fadeStep = 0;
    public static boolean cutsceneMode = false;
    /**
     * Loading-screen tips; setState(3) picks one, making three of them likelier, and wraps it to
     * 340 pixels.
     */
    private static final String[] tips = {"\u5728\u8df3\u8dc3\u8fc7\u7a0b\u4e2d\u5728\u6309\u4e00\u6b21\u8df3\u8dc3\u952e\u4e3a\u4e8c\u6bb5\u8df3\u3002",
            "\u6b66\u5668\uff0c\u9632\u5177\uff0c\u9970\u54c1\u53ef\u4ee5\u901a\u8fc7\u6253\u9020\u754c\u9762\u5229\u7528\u76f8\u5e94\u7684\u5b9d\u77f3\u63d0\u9ad8\u7269\u54c1\u7b49\u7ea7\uff0c\u8bb0\u4f4f\u53ea\u6709\u7a7f\u5728\u8eab\u4e0a\u7684\u88c5\u5907\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002",
            "\u66b4\u51fb\u53ef\u4ee5\u4ea7\u751f\u5f88\u9ad8\u7684\u653b\u51fb\u3002",
            "\u5b9d\u77f3\u6253\u9020\u6709\u4e00\u5b9a\u5f97\u6210\u529f\u7387\uff0c\u6210\u529f\u7684\u8bdd\u6bcf\u5347\u4e00\u7ea7\u4f1a\u6709\u975e\u5e38\u53ef\u89c2\u7684\u5c5e\u6027\u52a0\u6210\u3002",
            "\u5feb\u6377\u952e\u4f7f\u7528\u7684\u7269\u54c1\u662f\u7269\u54c1\u680f\u53ea\u52a0\u751f\u547d\u6216\u6cd5\u529b\u7684\u7269\u54c1\uff0c\u4ece\u5c0f\u7684\u5f00\u59cb\u4f7f\u7528\u3002",
            "\u63d0\u9ad8\u4f60\u7684\u6280\u80fd\u7b49\u7ea7\u624d\u80fd\u83b7\u5f97\u66f4\u9ad8\u7684\u6280\u80fd\u6740\u4f24\u529b\u3002",
            "\u6b66\u5668\uff0c\u9632\u5177\uff0c\u9970\u54c1\u53ef\u4ee5\u901a\u8fc7\u6253\u9020\u754c\u9762\u5229\u7528\u76f8\u5e94\u7684\u5b9d\u77f3\u63d0\u9ad8\u7269\u54c1\u7b49\u7ea7\uff0c\u8bb0\u4f4f\u53ea\u6709\u7a7f\u5728\u8eab\u4e0a\u7684\u88c5\u5907\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002",
            "\u5728\u602a\u7269\u8eab\u4e0a\u7206\u51fa\u7684\u7d20\u6750\u53ef\u4ee5\u5728\u57ce\u5185\u7684\u7ae0\u5927\u53a8\u5904\u5151\u6362\u91d1\u5e01\u3002"};
    /**
     * Tip shown on the loading screen, -1 until the first load.
     */
    private static int tipIndex = -1;
    private static int helpPage = 0;
    private static Image hintImage = null;
    private static Image menuButtonImage = null;
    /**
     * Highlight images for the keypad keys 2, 8, 4, 6, 1 and 3, in that order, drawn while lastKey
     * matches.
     */
    private static Image[] keyImages = new Image[6];
    public static boolean running = true;
    /**
     * Level loaded before the current one, -1 before the first load; loadNextStep frees its
     * animations.
     */
    private static int previousLevel = -1;
    public static int levelId = 0;
    // Actor shells; free and active shells are kept in doubly linked lists
    public static Actor[] actors = new Actor[80];
    /**
     * Next shell on the same list for each shell, -1 at the end; active shells chain from
     * activeHead, free ones from freeHead.
     */
    public static int[] nextLinks = new int[80];
    private static int[] prevLinks = new int[80];
    /**
     * Per frame, the next shell in depth order, built and walked in drawWorld.
     */
    private static int[] drawOrder = new int[80];
    /**
     * Actor class for the next forced activation with a negative actor id; activateActor puts it
     * back to -1 after use.
     */
    private static int forcedClass;
    public static boolean drawMapOverlay;
    private static String[] levelNames;
    /**
     * Makes the next level.updateBuffer redraw the whole buffer; set by resetActors and cleared
     * after one world update.
     */
    private static boolean fullRedraw;
    /**
     * Saved per-actor values keyed by the decimal form of storeActorState's packed int; cleared
     * for a new game.
     */
    public static Hashtable savedActorStates;
    private static Image smallNumbers;
    private static Image goldNumbers;
    private static Image goldIcon;
    private static Image nextArrow;
    /**
     * Set by hideNotify; while set, paint shows only the pause overlay and waits for the 8192 bit.
     */
    private static boolean pausedByNotify;
    private static Image pauseImage;
    /**
     * Anchor of the last counted drag step; -1 and -1 until the first drag.
     */
    private static int dragX;
    private static int dragY;
    private static final short[][] touchAreas;
    private static String helpAboutPath;
    private static int[] questTextBox;
    private static int[] questInfoBox;
    private static int[] questListBox;
    private static String acceptQuestion;
    /**
     * When true, starting a new game is refused on a device isEmulator reports; readSwitch can
     * clear it.
     */
    private static boolean emulatorCheck;
    private static Image storyImage1;
    private static Image storyImage2;
    private static Image storyImage3;
    private static Image storyImage4;
    private static Image storyImage5;
    /**
     * Logo wave phase, cycling 0 to 11 in steps of pi/6.
     */
    private static int waveFrame;
    /**
     * Pointer positions handed over by getCurrentPointer; pointer2Released reads entry 0 as the
     * finger still down.
     */
    private int[] pointerXs;
    private int[] pointerYs;
    private int pointerCount = 0;

    static {
        MiniMap.initBuffer();
        forcedClass = -1;
        drawMapOverlay = true;
        levelNames = new String[]{"", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                ""};
        fullRedraw = true;
        savedActorStates = new Hashtable<>();
        smallNumbers = null;
        goldNumbers = null;
        goldIcon = null;
        nextArrow = null;
        pausedByNotify = false;
        pauseImage = null;
        dragX = -1;
        dragY = -1;
        // {left, top, right, bottom, option}: soft keys, main-menu items 0, 1, 2, 3, 5, 4, yes/no,
        // page left/right, overwrite yes/no
        touchAreas = new short[][]{{0, 200, 80, 240, 0}, {320, 200, 400, 240, 0}, {30, 150, 130, 176, 0},
                {150, 150, 250, 176, 1}, {270, 150, 370, 176, 2}, {30, 178, 130, 204, 3}, {270, 178, 370, 204, 5},
                {150, 178, 250, 204, 4}, {70, 180, 130, 210, 0}, {270, 180, 330, 210, 1}, {160, 205, 199, 240, 0},
                {201, 205, 240, 240, 0}, {0, 200, 80, 240, 0}, {320, 200, 400, 240, 0}};
        helpAboutPath = "/bin/help_about.bin";
        questTextBox = new int[]{0, 20, 40, 360, 160};
        questInfoBox = new int[]{0, 20, 16, 360, 70};
        // Wide enough for 12 characters and centred on x 200; as tall as three lines plus 8, at
        // least 48, and centred on y 120. With charWidth 12: x = (400 - 144) / 2 = 128 and width =
        // 144.
        questListBox = new int[]{0, (400 - Style.charWidth * 12) / 2, 120 - Math.max(Style.lineHeight * 3 + 8, 48) / 2,
                400 - (400 - Style.charWidth * 12), Math.max(Style.lineHeight * 3 + 8, 48)};
        acceptQuestion = "";
        emulatorCheck = true;
        storyImage1 = null;
        storyImage2 = null;
        storyImage3 = null;
        storyImage4 = null;
        storyImage5 = null;
        waveFrame = 0;
    }

    /**
     * Sets up tables, billing, images and scripts, then starts the game loop thread.
     */
    public CGame() {
        GameData.initTables();
        new ChargePrompt();
        if (soundPromptImage == null) {
            soundPromptImage = ImageLoader.loadImage("needSound");
            yesImage = ImageLoader.loadImage("yes");
            noImage = ImageLoader.loadImage("");
            backImage = ImageLoader.loadImage("back");
        }
        // The canvas starts in state 0, so this call runs state 0's teardown (readSwitch and
        // loading back1) and opens the main menu without the logo screen.
        setState(2);
        ScriptEngine.init();
        GameData.loadScripts();
        GameData.loadTexts();
        new UiManager();
        new StoreScreen();
        ItemData.load();
        // The sound flag starts from CMSMS.isMusic().
        if (CMSMS.isMusic()) {
            StateFlags.soundOn = true;
        } else {
            StateFlags.soundOn = false;
        }
        instance = this;
        // The loop thread starts before loadHelpTexts runs, so the first frames can run while help
        // and about texts are still being read.
        new Thread(this).start();
        loadHelpTexts();
    }

    static int getLoadStep() {
        return loadStep;
    }

    /**
     * Style 0 maps to size 20; other styles are read from Style.textSizes.
     */
    public static int getTextSize(int style) {
        int size;
        switch (style) {
            case 0:
                size = 20;
                break;
            default:
                size = Style.textSizes[style];
                break;
        }
        return size;
    }

    /**
     * Wraps text into box (x, y, width, height in slots 1 to 4) and draws each line at y +
     * offsetY, clipped to the box. A line ends at '|', when adding a character would pass the box
     * width, or at the last character. Returns the y below the last line, without offsetY, or 0
     * when nothing was drawn; the quest screen uses it to know when its scrolling text has gone
     * past.
     */
    private static int drawWrappedText(Graphics graphics, String text, int offsetY, int[] box, int unusedColor) {
        int x = box[1];
        int y = box[2];
        int maxWidth = box[3];
        String line = null;
        int nextY = 0;
        int lineStart = 0;
        int lineWidth = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            lineWidth += graphics.getFont().charWidth(text.charAt(pos));
            if (text.charAt(pos) == '|') {
                line = text.substring(lineStart, pos);
                lineWidth = 0;
                lineStart = pos + 1;
            } else if (lineWidth > maxWidth) {
                // Step back one character so the one that overflowed starts the next line. With
                // width 100 and 12-pixel characters, the ninth character gives 108, so the line
                // keeps characters 0 to 7 and the loop resumes at character 8.
                pos--;
                line = text.substring(lineStart, pos + 1);
                lineWidth = 0;
                lineStart = pos + 1;
            } else if (pos == text.length() - 1) {
                line = text.substring(lineStart, pos + 1);
                lineWidth = 0;
            }
            // Lines advance by font height plus 2; the clip goes back to the full 400 by 240
            // screen after each line.
            if (line != null) {
                graphics.setClip(box[1], box[2], box[3], box[4]);
                graphics.drawString(line, x, y + offsetY, 20);
                nextY = graphics.getFont().getHeight() + 2 + y;
                graphics.setClip(0, 0, 400, 240);
                line = null;
                y = nextY;
            }
        }
        return nextY;
    }

    /**
     * Mask 10 moves forward and mask 5 back, wrapping around; a null entry met after the move is
     * skipped once. Example with 7 items: forward from 6 gives 0.
     */
    private static int moveSelection(String[] items, int index) {
        if (Input.isPressed(10)) {
            index = (index + 1) % items.length;
            if (items[index] == null) {
                index++;
                index %= items.length;
            }
        } else if (Input.isPressed(5)) {
            index = (index - 1 + items.length) % items.length;
            if (items[index] == null) {
                index--;
                index %= items.length;
            }
        }
        return index;
    }

    // One bit per 512-unit map cell covered by the given bounds
    private static long cellMask(short[] bounds) {
        // Last column and row of 512-unit cells on the map; the bounds are clamped to them and to
        // 0.
        int maxCol = MiniMap.tileMap.pixelWidth - 1 >> 9;
        int maxRow = MiniMap.tileMap.pixelHeight - 1 >> 9;
        int right = bounds[2] >> 9;
        if (right > maxCol) {
            right = maxCol;
        }
        int bottom = bounds[3] >> 9;
        if (bottom <= maxRow) {
            maxRow = bottom;
        }
        int top = bounds[1] >> 9;
        if (top < 0) {
            top = 0;
        }
        int left = bounds[0] >> 9;
        if (left < 0) {
            left = 0;
        }
        // maxCol now holds the column count, which is the bit stride between rows. On a 2048-wide
        // map it is 4, so bounds covering columns 1 to 2 of row 0 give 0b110 and row 1 would use
        // bits 5 and 6.
        maxCol++;
        long mask = 0L;
        // Bits past 63 wrap, because Java takes long shift counts modulo 64, so cells can share
        // bits on large maps; updateActors follows this test with an exact rectangle check.
        long rowBit = 1L << top * maxCol;
        for (; top <= maxRow; top++) {
            for (int col = left; col <= right; col++) {
                mask |= rowBit << col;
            }
            rowBit <<= maxCol;
        }
        return mask;
    }

    /**
     * Builds a comma-separated reward summary: two typed values, then an item and an equipment
     * piece by display name and count. -32768 marks an empty slot, and reward types outside the
     * listed cases add no text.
     */
    public static String describeRewards(int questId) {
        Quest quest = Quest.all[questId];
        String text = "";
        if (quest.rewardType1 != -32768) {
            switch (quest.rewardType1) {
                case 1:
                    text = new StringBuffer().append("").append("").append(quest.rewardValue1).toString();
                    break;
                case 3:
                    text = new StringBuffer().append("").append("").append(quest.rewardValue1).toString();
                    break;
                case 4:
                    text = new StringBuffer().append("").append("").append(quest.rewardValue1).toString();
                    break;
                case 5:
                    text = new StringBuffer().append("").append("").append(quest.rewardValue1).toString();
                    break;
                case 14:
                    text = new StringBuffer().append("").append("").append(quest.rewardValue1).toString();
                    break;
                case 19:
                    text = new StringBuffer().append("").append("").append(quest.rewardValue1).toString();
                    break;
                case 35:
                    text = new StringBuffer().append("").append("").append(quest.rewardValue1).toString();
                    break;
                default:
                    break;
            }
        }
        if (quest.rewardType2 != -32768) {
            // Identity test against the literal the method starts with; it is true once any
            // StringBuffer result has been assigned, which makes the separator depend on whether a
            // case ran, not on the text's content.
            if (text != "") {
                text = new StringBuffer().append(text).append(",").toString();
            }
            switch (quest.rewardType2) {
                case 1:
                    text = new StringBuffer().append(text).append("").append(quest.rewardValue2).toString();
                    break;
                case 3:
                    text = new StringBuffer().append(text).append("").append(quest.rewardValue2).toString();
                    break;
                case 4:
                    text = new StringBuffer().append(text).append("").append(quest.rewardValue2).toString();
                    break;
                case 5:
                    text = new StringBuffer().append(text).append("").append(quest.rewardValue2).toString();
                    break;
                case 14:
                    text = new StringBuffer().append(text).append("").append(quest.rewardValue2).toString();
                    break;
                case 19:
                    text = new StringBuffer().append(text).append("").append(quest.rewardValue2).toString();
                    break;
                case 35:
                    text = new StringBuffer().append(text).append("").append(quest.rewardValue2).toString();
                    break;
                default:
                    break;
            }
        }
        if (quest.rewardItem != -32768) {
            if (text != "") {
                text = new StringBuffer().append(text).append(",").toString();
            }
            GameItem item = GameItem.create((short) 1, quest.rewardItem);
            text = new StringBuffer().append(text).append(item.getDisplayName()).append("").append(quest.rewardItemCount).toString();
        }
        if (quest.rewardEquip != -32768) {
            String prefix = text != "" ? new StringBuffer().append(text).append(",").toString() : text;
            GameItem item = GameItem.create((short) 0, quest.rewardEquip);
            text = new StringBuffer().append(prefix).append(item.getDisplayName()).append("").append(quest.rewardEquipCount).toString();
        }
        return text;
    }

    /**
     * Column 1 of GameData.textStyles picks the font: 0 normal, 1 bold, 2 large, anything else
     * normal.
     */
    private static Font getStyleFont(int style) {
        Font font;
        switch (GameData.textStyles[style][1]) {
            case 0:
                font = Style.fontNormal;
                break;
            case 1:
                font = Style.fontBold;
                break;
            case 2:
                font = Style.fontLarge;
                break;
            default:
                font = Style.fontNormal;
                break;
        }
        return font;
    }

    /**
     * Frees the shell if its actor agrees through deactivate(); otherwise returns null and leaves
     * both lists as they are. On success the level id's slot goes back to -1, the shell is
     * unlinked from the active list (moving activeHead if it was first) and pushed on the front of
     * the free list, and its actor is returned.
     */
    public static Actor deactivateActor(int shell) {
        int actorId = actors[shell].actorId;
        Debug.assertTrue(actorId < 0 || actorSlots[actorId] >= 0,
                new StringBuffer().append("actor ").append(actorId).append(" has not been activated yet.").toString());
        Actor actor;
        if (actors[shell].deactivate()) {
            if (actorId >= 0) {
                actorSlots[actorId] = -1;
            }
            // Unlink from the active list, setting activeHead when the shell had no predecessor.
            if (prevLinks[shell] >= 0) {
                nextLinks[prevLinks[shell]] = nextLinks[shell];
            } else {
                activeHead = nextLinks[shell];
            }
            if (nextLinks[shell] >= 0) {
                prevLinks[nextLinks[shell]] = prevLinks[shell];
            }
            // Push on the free list: the shell becomes freeHead with no predecessor.
            prevLinks[shell] = -1;
            nextLinks[shell] = freeHead;
            if (freeHead >= 0) {
                prevLinks[freeHead] = (short) shell;
            }
            freeHead = (short) shell;
            Debug.activeCount--;
            if (Debug.enabled) {
                Debug.log(new StringBuffer().append(" -- _active_actors_count ").append(Debug.activeCount).toString());
            }
            actor = actors[shell];
        } else {
            actor = null;
        }
        return actor;
    }

    /**
     * Takes the shell at freeHead for level actor actorId (or a forced actor when actorId is
     * negative), builds an actor object fitting the actor's class, and calls activate on it. On
     * success the shell moves from the free head to the active head, actorSlots records it, and
     * the actor is returned; otherwise null.
     */
    public static Actor activateActor(int actorId, boolean force) {
        Debug.assertTrue(freeHead >= 0, "No available actor shells!");
        Debug.assertTrue(actorId < 0 || actorSlots[actorId] < 0,
                new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString());
        short shell = (short) freeHead;
        // Leaving this block early skips building a new object, and the object already in the
        // shell is activated.
        create: {
            if (actorId >= 0 || force) {
                int actorClass;
                if (actorId >= 0) {
                    // Flag bit 2 in the actor's record makes an unforced activation skip the
                    // build; updateActors clears it again for records that also have bit 0x40
                    // while they are out of view.
                    if ((GameData.actorData[GameData.actorOffsets[actorId] + 2] & 2) != 0 && !force) {
                        break create;
                    }
                    short type = GameData.actorData[GameData.actorOffsets[actorId]];
                    actorClass = GameData.actorClasses[type];
                } else {
                    actorClass = forcedClass;
                }
                if (actorClass < 0) {
                    Debug.log("");
                } else {
                    switch (actorClass) {
                        case 3:
                        case 7:
                        case 8:
                        case 103:
                        case 104:
                        case 202:
                        case 203:
                        case 204:
                        case 1000:
                            actors[shell] = new BattleUnit();
                            break;
                        case 4:
                            actors[shell] = new Boss();
                            actors[shell].markerColor = 16729344;
                            break;
                        case 9:
                            actors[shell] = new BattleUnit();
                            actors[shell].markerColor = 16776960;
                            break;
                        case 100:
                        case 101:
                        case 105:
                        case 110:
                            actors[shell] = new Boss();
                            actors[shell].markerColor = 16725815;
                            break;
                        case 102:
                            actors[shell] = new Boss();
                            break;
                        case 111:
                            actors[shell] = new Boss();
                            actors[shell].markerColor = 16711935;
                            break;
                        default:
                            // The default branch never replaces the player object, which keeps the
                            // HeroScene in shell 0 when resetActors forces actor 0 in.
                            if (actors[shell] != player) {
                                actors[shell] = new Actor();
                                if (actorClass == 81) {
                                    actors[shell].markerColor = 712478;
                                }
                            }
                            break;
                    }
                    // shellIndex -1 marks a newly built object before activate runs; a used
                    // forcedClass is cleared so it affects only one activation.
                    actors[shell].shellIndex = -1;
                    if (forcedClass >= 0) {
                        forcedClass = -1;
                    }
                }
            }
        }
        Actor actor;
        if (shell < 0) {
            actor = null;
        } else if (actors[shell].activate(shell, actorId, force)) {
            if (actorId >= 0) {
                actorSlots[actorId] = shell;
            }
            // Pop the shell off the free list and push it on the front of the active list.
            if ((freeHead = nextLinks[shell]) >= 0) {
                prevLinks[freeHead] = -1;
            }
            nextLinks[shell] = activeHead;
            if (activeHead >= 0) {
                prevLinks[activeHead] = shell;
            }
            activeHead = shell;
            Debug.onActivate();
            actor = actors[shell];
        } else {
            actor = null;
        }
        return actor;
    }

    /**
     * Only animates each active actor, with no think, move or scripts; dialog and question screens
     * call it so sprites keep moving while the world is frozen.
     */
    public static void updateAllActors() {
        for (int shell = CGame.activeHead; shell >= 0; shell = nextActor) {
            nextActor = nextLinks[shell];
            actors[shell].animate();
        }
    }

    /**
     * Resets the option window to show the first options with the first one selected.
     */
    private static void setOptionWindow(byte visible, byte count) {
        CGame.visibleOptions = visible;
        optionCount = count;
        selectedOption = 0;
        firstOption = 0;
    }

    /**
     * Leaves the current state and enters newState. The first switch frees images and windows of
     * the state being left and runs its exit actions; the second loads what the new state needs.
     * It runs even when newState equals state, which then reloads that state. Example: pausing
     * from play gives previousState 4, which the pause menu's resume reads.
     */
    public static void setState(int newState) {
        previousState = CGame.state;
        stateTimer = 0;
        // Teardown of the state being left.
        switch (previousState) {
            case 0:
                readSwitch();
                logo1 = null;
                logo2 = null;
                logo3 = null;
                logoImage = null;
                if (backgroundImage == null) {
                    backgroundImage = ImageLoader.loadImage("back1");
                }
                break;
            case 2:
                timer = 0;
                storyImage1 = null;
                storyImage2 = null;
                storyImage3 = null;
                storyImage4 = null;
                storyImage5 = null;
                logoImage = null;
                CGame.menuAnimation = null;
                break;
            case 3:
                // Level music: levels 0 and 17 use sound 0, levels 3 and 4 sound 28, levels 8, 12,
                // 16 and 18 to 21 sound 29, others sound 30. paint and showNotify repeat this
                // mapping, so a change must be made in all three.
                if (StateFlags.soundOn) {
                    if (levelId != 0 && levelId != 17) {
                        if (levelId != 3 && levelId != 4) {
                            if (levelId != 8 && levelId != 12 && levelId != 16 && levelId != 18 && levelId != 19 && levelId != 20 && levelId != 21) {
                                SoundManager.play(30);
                            } else {
                                SoundManager.play(29);
                            }
                        } else {
                            SoundManager.play(28);
                        }
                    } else {
                        SoundManager.play(0);
                    }
                }
                textLines = null;
                loadingDots = null;
                loadingArrow = null;
                ScreenEffects.clearWindows();
                break;
            case 7:
                ScreenEffects.advanceWindowState(ScreenEffects.mainWindow);
                break;
            case 8:
            case 25:
                ChargePrompt.releaseMoreGameImage();
                backgroundImage = null;
                exitImage = null;
                break;
            case 10:
                textLines = null;
                backgroundImage = null;
                break;
            case 14:
                Input.clear();
                ScreenEffects.clearWindow(ScreenEffects.mainWindow);
                ScreenEffects.clearWindow(ScreenEffects.listWindow);
                break;
            case 15:
                // Closing a dialog drops the speaker and texts and releases the portrait, so the
                // next dialog builds its own.
                if (speaker != null) {
                    speaker = null;
                }
                dialogText = null;
                dialogSigns = null;
                dialogBox = null;
                if (portrait != null) {
                    portrait.release();
                    portrait = null;
                }
                break;
            case 16:
                ScriptEngine.paused = false;
                Input.clear();
                break;
            case 18:
                Input.clear();
                ScreenEffects.clearWindow(ScreenEffects.mainWindow);
                ScreenEffects.clearWindow(ScreenEffects.listWindow);
                break;
            case 20:
                menuBackground = null;
                System.gc();
                break;
            case 21:
                backgroundImage = null;
                yesSelectedImage = null;
                noSelectedImage = null;
                SoundManager.play(0);
                break;
            case 24:
                ChargePrompt.hidePrompt();
                break;
            default:
                break;
        }
        // Setup for the new state.
        CGame.state = newState;
        switch (newState) {
            case 0:
                {
                    // Loads the logo frames and makes a wave buffer as large as the wave image,
                    // filled with a background colour.
                    logo1 = ImageLoader.loadImage("logo_1");
                    logo2 = ImageLoader.loadImage("logo_2");
                    logo3 = ImageLoader.loadImage("logo_3");
                    CGame.waveSource = ImageLoader.loadImage("wave");
                    splashImage = ImageLoader.loadImage("imagelogo0");
                    Image source = CGame.waveSource;
                    waveWidth = source.getWidth();
                    waveHeight = source.getHeight();
                    (waveGraphics = (waveImage = Image.createImage(waveWidth, waveHeight)).getGraphics()).setColor(9303029);
                    waveGraphics.fillRect(0, 0, waveImage.getWidth(), waveImage.getHeight());
                    break;
                }
            case 2:
                {
                    // Entering the menu resets countdown and story state, loads the menu animation
                    // once from /bin/res.bin entry 0 and centres it; with a save present the
                    // cursor starts on item 1.
                    hasSave = SaveManager.hasSave();
                    timer = 0;
                    countdownPaused = false;
                    countdownActive = false;
                    textLines = null;
                    storyPlaying = false;
                    storyImage1 = ImageLoader.loadImage("");
                    storyImage2 = ImageLoader.loadImage("");
                    storyImage3 = ImageLoader.loadImage("");
                    storyImage4 = ImageLoader.loadImage("");
                    storyImage5 = ImageLoader.loadImage("");
                    if (GameData.menuAnimations == null || GameData.menuImageSets == null) {
                        GameData.menuAnimations = new Loader[100];
                        GameData.menuImageSets = new ImageSet[100];
                    }
                    if (CGame.menuAnimation == null) {
                        Loader.load("/bin/res.bin", new int[]{0}, GameData.menuAnimations, GameData.menuImageSets);
                        CGame.menuAnimation = new Sprite(GameData.menuAnimations[0]);
                    }
                    CGame.menuAnimation.offsetX = 0;
                    CGame.menuAnimation.offsetY = 0;
                    CGame.menuAnimation.setX(200);
                    CGame.menuAnimation.setY(120);
                    Loader.currentImages = GameData.menuImageSets;
                    introPlaying = true;
                    menuIndex = hasSave ? 1 : 0;
                    break;
                }
            case 3:
                {
                    // Values past the last tip index fold onto tips 1, 4 and 7, two values each,
                    // making those tips likelier. With 8 tips, a pick of 9 gives 9 - 8 = 1, so tip
                    // 1.
                    int pick = ImageLoader.randomInt(0, tips.length - 1 + 6);
                    if (pick > tips.length - 1) {
                        switch (pick - tips.length) {
                            case 0:
                            case 1:
                                tipIndex = 1;
                                break;
                            case 2:
                            case 3:
                                tipIndex = 4;
                                break;
                            case 4:
                            case 5:
                                tipIndex = 7;
                                break;
                            default:
                                break;
                        }
                    } else {
                        tipIndex = pick;
                    }
                    textLines = null;
                    textLines = ImageLoader.wrapText(tips[tipIndex], Style.fontNormal, 340);
                    if (hudImages == null) {
                        hudImages = new Image[4];
                    }
                    if (nextArrow == null) {
                        nextArrow = ImageLoader.loadImage("");
                    }
                    if (smallNumbers == null) {
                        smallNumbers = ImageLoader.loadImage("smallnum");
                    }
                    if (goldIcon == null) {
                        goldIcon = ImageLoader.loadImage("gold");
                    }
                    if (goldNumbers == null) {
                        goldNumbers = ImageLoader.loadImage("");
                    }
                    if (hudImages[0] == null) {
                        hudImages[0] = ImageLoader.loadImage("");
                    }
                    if (hudImages[1] == null) {
                        hudImages[1] = ImageLoader.loadImage("");
                    }
                    if (hudImages[2] == null) {
                        hudImages[2] = ImageLoader.loadImage("exp");
                    }
                    if (hudImages[3] == null) {
                        hudImages[3] = ImageLoader.loadImage("");
                    }
                    if (numberImages == null) {
                        numberImages = new Image[2];
                    }
                    if (numberImages[0] == null) {
                        numberImages[0] = ImageLoader.loadImage("num1");
                    }
                    if (numberImages[1] == null) {
                        numberImages[1] = ImageLoader.loadImage("num2");
                    }
                    // Loading starts at step 0; the LoaderThread does the work while paint shows
                    // the progress.
                    loadStep = 0;
                    loadProgress = 0;
                    if (loadingDots == null) {
                        loadingDots = ImageLoader.loadImage("loading_1");
                        loadingArrow = ImageLoader.loadImage("");
                    }
                    // All sounds are released during loading; the music of the new level starts
                    // when state 3 is left.
                    new LoaderThread().start();
                    SoundManager.releaseAll();
                    break;
                }
            case 4:
                HeroScene.busy = false;
                Loader.currentImages = GameData.imageSets;
                if (hintImage == null) {
                    hintImage = ImageLoader.loadImage("tishi");
                    menuButtonImage = ImageLoader.loadImage("");
                    for (int i = 0; i < keyImages.length; i++) {
                        keyImages[i] = ImageLoader.loadImage(new StringBuffer().append("key").append(i).toString());
                    }
                    slideImage = ImageLoader.loadImage("slide");
                }
                focusX = 0;
                focusY = 0;
                break;
            case 7:
                menuIndex = 0;
                SoundManager.stopSound(0);
                pauseMenuX = 140;
                // Window height is one row of lineHeight + 5 per item plus 10, and it is centred
                // vertically (the 20 keeps a small upward shift).
                pauseMenuY = (240 - pauseMenuItems.length * (Style.lineHeight + 5) - 20) / 2;
                ScreenEffects.mainWindow = ScreenEffects.addWindow(pauseMenuX, pauseMenuY, 120,
                        pauseMenuItems.length * (Style.lineHeight + 5) + 10, 1, -1879048192, 3);
                break;
            case 8:
            case 25:
                ChargePrompt.loadMoreGameImage();
                if (backgroundImage == null) {
                    backgroundImage = ImageLoader.loadImage("back1");
                }
                if (exitImage == null) {
                    exitImage = ImageLoader.loadImage("exit");
                }
                break;
            case 9:
                helpPage = 0;
                textLines = null;
                textLines = ImageLoader.wrapText(helpTexts[0], Style.fontNormal, 380);
                if (helpImage == null) {
                    helpImage = ImageLoader.loadImage("help");
                }
                break;
            case 10:
                helpPage = 0;
                textLines = null;
                textLines = ImageLoader.wrapText(aboutTexts[0], Style.fontNormal, 380);
                if (backgroundImage == null) {
                    backgroundImage = ImageLoader.loadImage("background");
                }
                break;
            case 14:
                Input.clear();
                // questGiverId is 1-based here.
                questGiver = QuestGiver.all[questGiverId - 1];
                questScroll = 0;
                questCursor = 0;
                ScreenEffects.mainWindow = ScreenEffects.addWindow(questInfoBox[1], questInfoBox[2], questInfoBox[3],
                        questInfoBox[4], 6, ScreenEffects.windowColor, 3);
                questTextOffset = questInfoBox[4];
                ScreenEffects.listWindow = ScreenEffects.addWindow(questListBox[1], questListBox[2], questListBox[3],
                        questListBox[4], 6, ScreenEffects.windowColor, 3);
                break;
            case 15:
                {
                    speaker = ScriptEngine.getSpeaker(speakerId);
                    dialogText = ScriptEngine.dialogTexts[dialogId];
                    dialogSigns = ScriptEngine.dialogSigns[dialogId];
                    short action = CGame.portraitAction;
                    // A portrait is made only when an action is given and a portrait animation
                    // exists; it is left alone if one is already built.
                    if (action != -1 && GameData.portraitAnimation >= 0) {
                        short animationId = GameData.portraitAnimation;
                        int x = 32;
                        if (portraitSide == 1) {
                            x = 368;
                        }
                        if (portrait == null) {
                            portrait = new Sprite(GameData.animations[animationId], x, 183, action);
                        }
                    }
                    textStart = 0;
                    textEnd = dialogText.length();
                    textColor = 16777215;
                    // Each branch returns, so the trailing MiniMap.drawEnabled assignment after
                    // the switch is repeated inside it.
                    switch (dialogMode) {
                        case 0:
                        case 2:
                        case 3:
                            ScreenEffects.mainWindow = ScreenEffects.addWindow(4, 184, 392, 48, 6, ScreenEffects.windowColor, 3);
                            dialogBox = new int[]{0, 64, 184, 272, 48};
                            MiniMap.drawEnabled = true;
                            return;
                        case 1:
                            ScreenEffects.mainWindow = ScreenEffects.addWindow(8, 90, 384, 60, 6, ScreenEffects.windowColor, 3);
                            dialogBox = new int[]{0, 8, 90, 384, 60};
                            MiniMap.drawEnabled = true;
                            return;
                        default:
                            MiniMap.drawEnabled = true;
                            return;
                    }
                }
            case 17:
                {
                    // Flight starts from the centre of the 400 by 240 view, in 8.8 fixed point
                    // like the target.
                    flyX = Camera.x + 200 << 8;
                    flyY = Camera.y + 120 << 8;
                    int angle = ImageLoader.angleTo(flyTargetX - flyX, flyTargetY - flyY);
                    flyStepX = ImageLoader.polarX(flySpeed, angle);
                    flyStepY = ImageLoader.polarY(flySpeed, angle);
                    if (flySpeed <= 0) {
                        flySpeed = 1280;
                    }
                    // Frames needed = distance in pixels / speed in pixels per frame. Example:
                    // speed 1280 (5 px) over 300 pixels gives 60 frames; a non-positive flySpeed
                    // is set to 1280 before this division runs.
                    flySteps = ImageLoader.distance(Math.abs(flyX - flyTargetX) >> 8, Math.abs(flyY - flyTargetY) >> 8) / (flySpeed >> 8);
                    break;
                }
            case 18:
                {
                    CGame.questionText = GameData.questionTexts[CGame.questionId];
                    questionSigns = GameData.questionSigns[CGame.questionId];
                    options = GameData.questionOptions[CGame.questionId];
                    textStart = 0;
                    textEnd = CGame.questionText.length();
                    // Three visible rows when there are at least three options, otherwise two.
                    if (options.length >= 3) {
                        setOptionWindow((byte) 3, (byte) options.length);
                    } else {
                        setOptionWindow((byte) 2, (byte) options.length);
                    }
                    ScreenEffects.mainWindow = ScreenEffects.addWindow(4, 176, 392, 60, 6, ScreenEffects.windowColor, 3);
                    dialogBox = new int[]{0, 4, 176, 392, 60};
                    // The option window is three lines plus 8 tall, at least 48, centred on y 120.
                    int height = Math.max(screenGraphics.getFont().getHeight() * 3 + 8, 48);
                    int top = 120 - height / 2;
                    ScreenEffects.listWindow = ScreenEffects.addWindow(20, top, 360, height, 6, ScreenEffects.windowColor, 3);
                    optionBox = new int[]{0, 20, top, 360, height};
                    Input.clear();
                    break;
                }
            case 20:
                menuBackground = ImageLoader.loadImage("");
                break;
            case 21:
                if (StateFlags.soundOn) {
                    menuIndex = 0;
                } else {
                    menuIndex = 1;
                }
                if (backgroundImage == null) {
                    backgroundImage = ImageLoader.loadImage("back1");
                }
                if (yesSelectedImage == null) {
                    yesSelectedImage = ImageLoader.loadImage("yes1");
                    noSelectedImage = ImageLoader.loadImage("");
                }
                break;
            case 24:
                ChargePrompt.showPrompt();
                break;
            default:
                break;
        }
        MiniMap.drawEnabled = true;
    }

    /**
     * Leaves the level for targetLevel and spawns the player at (x, y) facing facing; resume makes
     * loading end in the script state 16. Actors marked by the flag test have flags, position in
     * pixels, facing and state written into the level data, then the current level's snapshot is
     * saved.
     */
    public static void changeLevel(int targetLevel, int x, int y, int facing, boolean resume) {
        spawnX = x;
        spawnY = y;
        spawnFacing = facing;
        resumeScript = resume;
        for (int shell = CGame.activeHead; shell >= 0; shell = nextLinks[shell]) {
            Actor actor = actors[shell];
            // Field codes 2, 8, 9, 7 and 3 match those restoreActorStates maps back onto live
            // actors.
            if (actor != null && actor.checkFlag(-2147483628)) {
                Actor.storeValue(actor.actorId, (short) 2, actor.dataFlags);
                Actor.storeValue(actor.actorId, (short) 8, actor.posX >> 8);
                Actor.storeValue(actor.actorId, (short) 9, actor.posY >> 8);
                Actor.storeValue(actor.actorId, (short) 7, actor.facing);
                Actor.storeValue(actor.actorId, (short) 3, actor.state);
            }
        }
        // loadMode must be set before loadLevel, because paint reads it when loading ends.
        saveActorStates(levelId);
        loadMode = 2;
        loadLevel(targetLevel);
    }

    // The key packs the record kind, the level and the actor id
    public static final void storeActorState(int kind, int levelNumber, int actorId, short[] values) {
        // Level is cut to 6 bits and actor id to 24. Example: kind 0, level 5, actor 12 give 5 <<
        // 24 | 12 = 83886092, stored under the key "83886092".
        savedActorStates.put(String.valueOf((kind & 3) << 30 | (levelNumber & 0x3f) << 24 | 0xffffff & actorId), values);
    }

    /**
     * platformRequest is asked to open url; running is cleared in the finally block whatever
     * happens, which ends the run loop and destroys the app.
     */
    public static void openUrl(String url) {
        try {
            CMIDlet.instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            running = false;
        }
    }

    /**
     * Draws bars, numbers, level name and money, but only once hudImages[3] is loaded.
     */
    public static void drawHud(Graphics graphics) {
        HeroScene hero = CGame.player;
        if (hudImages[3] != null) {
            currentButton = hudAnimation;
            drawButton(graphics, Camera.x + 72, Camera.y + 32, 14, true);
            hudAnimation = currentButton;
            // Each bar is clipped to its share of the full width: HP is stats[0] of stats[1] over
            // 63 pixels, so 30 of 120 shows 15; MP (stats[2] of stats[3]) and EXP (stats[35] of
            // stats[11]) use 48.
            graphics.setClip(70, 14, hero.stats[0] * 63 / hero.stats[1], 8);
            graphics.drawImage(hudImages[0], 70, 14, 0);
            graphics.setClip(68, 26, hero.stats[2] * 48 / hero.stats[3], 7);
            graphics.drawImage(hudImages[1], 68, 26, 0);
            graphics.setClip(68, 38, hero.stats[35] * 48 / hero.stats[11], 7);
            graphics.drawImage(hudImages[2], 68, 38, 0);
            graphics.setClip(0, 0, 400, 240);
            ImageLoader.drawNumber(graphics, smallNumbers, new StringBuffer().append(hero.stats[0]).append("/").append(hero.stats[1]).toString(), 80,
                    14, 20, 16);
            ImageLoader.drawNumber(graphics, smallNumbers, new StringBuffer().append(hero.stats[2]).append("/").append(hero.stats[3]).toString(), 70,
                    26, 20, 16);
            ImageLoader.drawNumber(graphics, smallNumbers, hero.levelText, 90, 38, 20, 16);
            ImageLoader.drawOutlinedString(graphics, levelNames[levelId].trim(), 398, 62, 24, 16423514, 4473157);
            graphics.drawImage(goldIcon, 5, 60, 20);
            ImageLoader.drawNumber(graphics, goldNumbers, new StringBuffer().append(hero.money).append("").toString(), 27, 63, 20, 10);
        }
    }

    public static void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 400, 240);
        graphics.fillRect(0, 0, 400, 240);
    }

    /**
     * Builds the sprite from animation 65 with action only when the slot is empty, so a new action
     * takes effect only after the slot is cleared. Once the animation sets flag 4 the slot is
     * emptied and the next call rebuilds it; keyPressed also empties a slot so its pressed look
     * shows at once.
     */
    private static void drawButton(Graphics graphics, int x, int y, int action, boolean visible) {
        if (currentButton == null || currentButton.image == null) {
            currentButton = new Sprite(GameData.animations[65], 0, 0, action);
        }
        currentButton.setPosition(x, y);
        currentButton.draw(graphics, null);
        currentButton.update();
        if (currentButton.hasFlag(4)) {
            currentButton.clearFlag(4);
            currentButton = null;
        }
    }

    /**
     * Draws characters textStart to textEnd of dialogText from the box's top-left plus 4, applying
     * dialogSigns at their positions and wrapping at the box's right edge. When a third line would
     * start, textEnd is set to that character, which ends the loop and marks where the next page
     * begins. After the last character textEnd becomes the full length, which updateDialog takes
     * as the end of the text.
     */
    private static void drawDialogText(Graphics graphics, int lineCount, int offset, int[] box, int outlineColor) {
        int x = box[1] + 4;
        int y = box[2] + 4;
        graphics.setColor(textColor);
        graphics.setFont(Style.fontNormal);
        int pos = textStart;
        int line = 0;
        for (; pos < textEnd; pos++) {
            int newLine = 0;
            int signOffset = 0;
            int signIndex = 0;
            // Only the first sign at a position is applied: kind 0 breaks the line, 1 switches to
            // style 3 colour and sets the speaker's emotion to the argument minus 1, 2 switches to
            // the argument's style, 3 back to style 0.
            while (signIndex < CGame.dialogSigns.length / 3) {
                if (pos != CGame.dialogSigns[signOffset]) {
                    signOffset += 3;
                    signIndex++;
                    continue;
                }
                switch (CGame.dialogSigns[signOffset + 1]) {
                    case 0:
                        newLine = 1;
                        break;
                    case 1:
                        graphics.setColor(getStyleColor(3));
                        if (CGame.speaker != null) {
                            signOffset += 2;
                            CGame.speaker.setEmotion(CGame.dialogSigns[signOffset] - 1);
                        }
                        break;
                    case 2:
                        {
                            signOffset += 2;
                            short style = CGame.dialogSigns[signOffset];
                            graphics.setColor(getStyleColor(style));
                            graphics.setFont(getStyleFont(style));
                            break;
                        }
                    case 3:
                        graphics.setColor(getStyleColor(0));
                        graphics.setFont(getStyleFont(0));
                        break;
                    default:
                        {
                            signIndex++;
                            System.out.println(new StringBuffer()
                                    .append("matchDialogSign():no match the dialog text sign = ").append(CGame.dialogSigns[signIndex]).toString());
                            break;
                        }
                }
                break;
            }
            char ch = dialogText.charAt(pos);
            // Wrap on a line-break sign or when the character would pass the box's right edge.
            if (newLine != 0 || graphics.getFont().charWidth(ch) + x > box[1] + box[3]) {
                line++;
                x = box[1] + 4;
                y += Style.lineHeight;
                // Setting textEnd here ends the loop: the rest of the text waits for the next
                // page.
                if (line >= 2) {
                    textEnd = pos;
                    continue;
                }
            }
            savedColor = graphics.getColor();
            if (outlineColor >= 0) {
                graphics.setColor(outlineColor);
                graphics.drawChar(ch, x + 1, y, 20);
                graphics.drawChar(ch, x - 1, y, 20);
                graphics.drawChar(ch, x, y + 1, 20);
                graphics.drawChar(ch, x, y - 1, 20);
            }
            graphics.setColor(savedColor);
            graphics.drawChar(ch, x, y, 20);
            x += graphics.getFont().charWidth(ch);
            // Reaching the last character marks the text as fully shown.
            if (pos == dialogText.length() - 1) {
                textEnd = dialogText.length();
            }
        }
        // Kept so the next page continues in the colour the text ended with.
        savedColor = graphics.getColor();
    }

    // '#' in the text forces a line break
    private static void drawQuestText(Graphics graphics, String text, int[] box, int color, int outlineColor, boolean unusedFlag) {
        // Uses its own small system font and yellow colour, and leaves the clip set to the box.
        questFont = Font.getFont(0, 0, 8);
        int end = 0;
        int height = questFont.getHeight();
        int left = box[1];
        int width = box[3];
        int top = box[2];
        int x = left + 2;
        graphics.setClip(box[1], box[2], box[3], box[4]);
        graphics.setFont(questFont);
        graphics.setColor(16776960);
        int done = 0;
        int row = 0;
        int breakFound = 0;
        int start = 0;
        while (done == 0) {
            // Grows the line while it stays narrower than width - 4; stops at the end of text or
            // before a '#'.
            while (questFont.stringWidth(text.substring(start, end)) < width - 4) {
                end++;
                if (end > text.length()) {
                    done = 1;
                    break;
                }
                if (end < text.length() && text.charAt(end) == '#') {
                    breakFound = 1;
                    break;
                }
            }
            // Without a '#', step back one character so the line fits; after a '#', the next line
            // starts past it.
            if (breakFound == 0) {
                end--;
            }
            graphics.drawString(text.substring(start, end), x, row * height + top + 2, 20);
            if (breakFound != 0) {
                start = end + 1;
            } else {
                start = end;
            }
            row++;
            breakFound = 0;
            end = start;
        }
    }

    /**
     * Points Loader at the level image sets before painting, because the menu switches
     * Loader.currentImages to its own sets.
     */
    public static void drawAnimation(Graphics graphics, Sprite animation) {
        Loader.currentImages = GameData.imageSets;
        if (animation != null) {
            animation.paint(graphics);
            animation.update();
        }
    }

    /**
     * Draws the visible window of options in rows of lineHeight + 8, the selected one in colour
     * 65535.
     */
    private static void drawOptions(Graphics graphics, int[] box, int color, int outlineColor) {
        int x = box[1];
        int y = box[2] + 3;
        int width = box[3];
        int rowHeight = Style.lineHeight + 8;
        for (int option = CGame.firstOption; option < visibleOptions + CGame.firstOption; option++) {
            if (selectedOption == option) {
                ImageLoader.drawTextBox(graphics, options[option], x, y + (option - CGame.firstOption) * rowHeight, width, Style.lineHeight, 65535, 0);
            } else {
                ImageLoader.drawTextBox(graphics, options[option], x, y + (option - CGame.firstOption) * rowHeight, width, Style.lineHeight, 16777215, 0);
            }
        }
    }

    /**
     * Drops the level's actor, map, scene and script data. With releaseAnimations, every animation
     * and image set is released too (used on quitting or death); loadNextStep passes false and
     * frees only the previous level's animations itself.
     */
    public static void releaseLevel(boolean releaseAnimations) {
        GameData.actorData = null;
        GameData.actorOffsets = null;
        actorSlots = null;
        actorCells = null;
        if (level != null) {
            MiniMap.tileMap.release(releaseAnimations);
        }
        // The tile map is released before the animation arrays are cleared, with the same
        // releaseAnimations flag.
        if (releaseAnimations) {
            for (int i = 0; i < GameData.animationCount; i++) {
                if (GameData.animations[i] != null) {
                    GameData.animations[i].release();
                    GameData.animations[i] = null;
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000realse animation[").append(i)
                            .append("].").toString());
                }
            }
            for (int i = 0; i < GameData.imageSets.length; i++) {
                if (GameData.imageSets[i] != null) {
                    GameData.imageSets[i].release();
                    GameData.imageSets[i] = null;
                }
            }
            TileMap.tileSets = null;
        }
        Effects.clear();
        GameData.sceneLengths = null;
        GameData.sceneActorCounts = null;
        GameData.sceneActors = null;
        GameData.sceneData = null;
        sceneId = -1;
        sceneFrame = -1;
        sceneActorId = -1;
        ScriptEngine.scripts = null;
        ScriptEngine.events = null;
        ScriptEngine.dialogTexts = null;
        if (InventoryScreen.effectSprite != null) {
            InventoryScreen.effectSprite.release();
            InventoryScreen.effectSprite = null;
        }
        System.gc();
    }

    /**
     * True when either Class.forName lookup finds a class; if neither does, true only when the
     * runtime reports exactly 8000000 bytes of total memory.
     */
    private static boolean isEmulator() {
        boolean found = false;
        try {
            if (Class.forName(new String(new byte[]{})) != null) {
                found = true;
            }
        } catch (ClassNotFoundException e) {}
        if (!found) {
            try {
                if (Class.forName(new String(new byte[]{})) != null) {
                    found = true;
                }
            } catch (ClassNotFoundException e) {}
        }
        return !found && Runtime.getRuntime().totalMemory() == 8000000L ? true : found;
    }

    public static boolean hasFlag(byte mask) {
        return (GameData.flags & mask) != 0;
    }

    /**
     * Handles main menu input and returns true when it used the frame, so paint skips menu
     * navigation. Checked in order: story playback, no-save message, overwrite confirmation, then
     * a selection with the 20480 bits. Returns false only when none applies.
     */
    private static boolean handleMainMenu(int item) {
        boolean handled;
        if (storyPlaying) {
            // The story text is wrapped on its first frame; storyLength = lines * lineHeight + 60
            // frames, the time it takes to scroll past at one pixel a frame.
            if (textLines == null) {
                timer = 0;
                storyLength = (textLines = ImageLoader.wrapText("\u5510\u50e7\u5e08\u5f92\u4e00\u884c\u56db\u4eba\u4ece\u4e1c\u571f\u5927\u5510\u6765\u5230\u706b\u7130\u5c71,\u56e0\u4e3a\u8d70\u7684\u65f6\u95f4\u592a\u957f,\u4eba\u4e16\u95f4\u7684\u79d1\u6280\u5df2\u7ecf\u8fc5\u731b\u53d1\u5c55,\u4e3a\u54cd\u5e94\u56fd\u5bb6\u5bf9\u65c5\u6e38\u80dc\u5730\u5f00\u53d1\u7684\u53f7\u53ec.\u6614\u65e5\u5bf8\u8349\u4e0d\u751f\u7684\u706b\u7130\u5c71\u4e5f\u5df2\u7ecf\u5f00\u53d1\u6210\u706b\u7130\u5c71\u65c5\u6e38\u98ce\u666f\u533a\u4e86.\u4f46\u662f\u708e\u70ed\u7684\u706b\u7130\u8fd8\u662f\u6321\u4f4f\u6211\u4eec\u5510\u50e7\u5e08\u5f92\u56db\u4eba\u7684\u57fa\u5c42\u53d6\u7ecf\u8003\u5bdf\u4e4b\u8def,\u65e0\u5948\u5510\u50e7\u5e08\u5f92\u56db\u4f4d\u805a\u96c6\u5728\u5c71\u9876,\u5546\u91cf\u5982\u4f55\u6e21\u8fc7\u8fd9\u708e\u708e\u706b\u5c71......",
                        Style.fontNormal, 340)).length * Style.lineHeight + 60;
            } else if (timer > storyLength - 20 || Input.isPressed(2048)) {
                for (int i = 0; i < ScriptEngine.variables.length; i++) {
                    ScriptEngine.variables[i] = 0;
                }
                for (int i = 0; i < Quest.all.length; i++) {
                    if (Quest.all[i] != null) {
                        Quest.all[i].status = 0;
                    }
                }
                savedActorStates.clear();
                SaveManager.otherSkills[0] = GameItem.create((short) 2, ItemData.heroTable[1][3]);
                SaveManager.otherSkills[1] = GameItem.create((short) 2, ItemData.heroTable[1][5]);
                CGame.loadMode = 0;
                loadLevel(0);
                storyPlaying = false;
            }
            handled = true;
        } else if (noSavePrompt) {
            if (Input.isPressed(8192)) {
                noSavePrompt = false;
            }
            handled = true;
        } else if (overwritePrompt) {
            if (Input.isPressed(20480)) {
                try {
                    RecordStore.deleteRecordStore("");
                    RecordStore.deleteRecordStore("");
                } catch (RecordStoreException e) {}
                SaveManager.save("", 1);
                overwritePrompt = false;
                storyPlaying = true;
                timer = 0;
            } else if (Input.isPressed(8192)) {
                overwritePrompt = false;
            }
            handled = true;
        } else if (Input.isPressed(20480)) {
            switch (item) {
                case 0:
                    {
                        int allowed;
                        // New game is refused when emulatorCheck is on and isEmulator reports
                        // true; with a save present the overwrite prompt comes first.
                        if (isEmulator() && emulatorCheck) {
                            System.out.println("\u4e0d\u80fd\u5728\u6a21\u62df\u5668\u4e0a\u8fd0\u884c");
                            allowed = 0;
                        } else {
                            allowed = 1;
                        }
                        if (allowed != 0) {
                            if (hasSave) {
                                overwritePrompt = true;
                            } else {
                                timer = 0;
                                storyPlaying = true;
                                ScreenEffects.startFade((byte) 1, 0, 1000);
                            }
                        }
                        return true;
                    }
                // Continue loads the save and then the current levelId with loadMode 1; if loading
                // fails the no-save message shows.
                case 1:
                    if (SaveManager.load("", 1)) {
                        SaveManager.load("", 1);
                        CGame.loadMode = 1;
                        loadLevel(levelId);
                        break;
                    }
                    noSavePrompt = true;
                    return true;
                case 2:
                    CMSMS.moreGame();
                    break;
                case 3:
                    setState(21);
                    break;
                case 4:
                    setState(9);
                    break;
                case 5:
                    setState(10);
                    break;
                case 6:
                    CGame.lastKey = 0;
                    CMSMS.exitGame();
                    break;
                default:
                    break;
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Tests only the rectangle part of a touch area, not its option field.
     */
    private static boolean inArea(int x, int y, short[] area) {
        return ImageLoader.inRect(x, y, new short[]{area[0], area[1], area[2], area[3]});
    }

    /**
     * Steps, then draws, and returns true when the animation has raised its finished flag 4; a
     * null animation gives false.
     */
    public static boolean playAnimation(Graphics graphics, Sprite animation) {
        boolean finished;
        if (animation == null) {
            finished = false;
        } else {
            animation.update();
            animation.draw(graphics, null);
            finished = animation.hasFlag(4);
        }
        return finished;
    }

    /**
     * Copies the four bounds values at offset 10 of the actor's record (left, top, right, bottom,
     * as cellMask reads them). Callers pass the shared Actor.bounds, so each result must be used
     * before the next call.
     */
    private static short[] readActorBounds(int actorId, short[] bounds) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[actorId] + 10, bounds, 0, 4);
        return bounds;
    }

    /**
     * Runs the work for the current loadStep and returns the step after it; paint leaves state 3
     * once the step reaches 100. Steps 1, 15, 25, 59 and 80 do the loading; the others only count,
     * which spreads progress.
     */
    static int loadNextStep() {
        if (loadStep == 1) {
            if (loadStep == 1) {
                releaseLevel(false);
                if (previousLevel != -1) {
                    int oldLevel = previousLevel;
                    int[] ids;
                    if (oldLevel == -1) {
                        ids = null;
                    } else {
                        // A bitset over animation ids removes duplicates and sorts the previous
                        // level's list. Example: {5, 70, 5} sets bit 5 of word 0 and bit 6 of word
                        // 1, giving ids [5, 70].
                        long[] used = new long[GameData.animationCount / 64 + 1];
                        for (int n = GameData.levelAnimations[oldLevel].length - 1; n >= 0; n--) {
                            short id = GameData.levelAnimations[oldLevel][n];
                            used[id / 64] |= 1L << id % 64;
                        }
                        int[] all = new int[GameData.animationCount];
                        int count = 0;
                        for (int id = 0; id < GameData.animationCount; id++) {
                            int word = id / 64;
                            if ((1L << id % 64 & used[word]) != 0L) {
                                all[count] = id;
                                count++;
                            }
                        }
                        ids = new int[count];
                        System.arraycopy(all, 0, ids, 0, count);
                    }
                    releasedAnimations = ids;
                    Loader[] animations = GameData.animations;
                    ImageSet[] imageSets = GameData.imageSets;
                    // Image sets used by the freed animations are collected in a second bitset and
                    // released after them.
                    long[] usedImages = new long[imageSets.length / 64 + 1];
                    for (int n = 0; n < ids.length; n++) {
                        if (animations[ids[n]] != null) {
                            animations[ids[n]].markImages(usedImages);
                            animations[ids[n]].release();
                            System.out.println(new StringBuffer().append("DEBUG >>\u3000\release m_animations[")
                                    .append(n).append("]").toString());
                        }
                    }
                    for (int n = 0; n < imageSets.length; n++) {
                        if ((usedImages[n / 64] & 1L << n % 64) != 0L) {
                            imageSets[n].release();
                        }
                    }
                }
                System.gc();
            }
        } else if (loadStep == 15) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            TileMap loader = TileMap.getInstance();
            loader.load(levelId, "/bin/map.bin");
            level = new MiniMap(loader);
            System.out.println(new StringBuffer().append("")
                    .append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("").toString());
            ScriptEngine.loadLevel(levelId);
        } else if (loadStep == 25) {
            levelAnimationIds = Loader.getLevelAnimations(levelId);
        } else if (loadStep == 59) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            Loader.load("/bin/animation.mp3", levelAnimationIds, GameData.animations, GameData.imageSets);
            Loader.currentImages = GameData.imageSets;
            loadStep = 59;
            System.out.println(new StringBuffer().append("Animation Mem  :")
                    .append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("").toString());
        } else if (loadStep == 80) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            gameData.loadLevel(levelId);
            MiniMap.loadBackground(levelId);
            System.out.println(new StringBuffer().append("Scenes+Script Mem  :")
                    .append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("").toString());
        }
        return ++loadStep;
    }

    /**
     * First scene whose actor list has actorId, or -1.
     */
    public static int findScene(int actorId) {
        for (int scene = 0; scene < GameData.sceneCount; scene++) {
            for (int n = 0; n < GameData.sceneActorCounts[scene]; n++) {
                if (GameData.sceneActors[scene][n] == actorId) {
                    return scene;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the live actor for a level id, forcing activation and spawning it first when it has
     * no shell.
     */
    public static Actor getActor(int actorId) {
        if (actorSlots[actorId] < 0) {
            activateActor(actorId, true).spawn();
        }
        return actors[actorSlots[actorId]];
    }

    public static void exit() {
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Takes the class from the actor's type record for the next forced activation.
     */
    public static void forceActorClass(int actorId) {
        forcedClass = GameData.actorClasses[actorId < 0 ? -1 : GameData.actorData[GameData.actorOffsets[actorId]]];
    }

    /**
     * Draws one game frame: map, flashes, actors by depth, then overlays. In cutscene mode it
     * walks the player toward the focus point instead of drawing HUD and minimap. It also drives
     * the countdown.
     */
    private static void drawWorld(Graphics graphics) {
        clearScreen(graphics, 0);
        ScreenEffects.updateShake();
        level.markerIndex = -1;
        level.drawMap(graphics, Camera.x, Camera.y);
        ScreenEffects.drawFlashes(graphics);
        int shell = CGame.activeHead;
        int first = -1;
        // Sort visible actors by depth into a linked draw list
        for (; shell >= 0; shell = nextLinks[shell]) {
            // Only actors with depth >= 0 that pass the flag test are drawn.
            int depth = actors[shell].depth;
            if (depth >= 0 && actors[shell].checkFlag(-2147483640)) {
                int previous = -1;
                int next;
                int following;
                // Insertion before the first listed actor of equal or greater depth. Example:
                // shells A, B, C with depths 5, 3, 5 in active order give the draw order B, C, A.
                for (next = first; next >= 0 && actors[next].depth < depth; next = following) {
                    following = drawOrder[next];
                    previous = next;
                }
                if (previous < 0) {
                    first = shell;
                } else {
                    drawOrder[previous] = shell;
                }
                drawOrder[shell] = next;
            }
        }
        nextActor = first;
        while (nextActor >= 0) {
            actors[nextActor].paint(graphics);
            nextActor = drawOrder[nextActor];
        }
        // The player moves 8 pixels (2048 in 8.8) a frame on each axis toward (focusX, focusY);
        // (0, 0) means no focus.
        if (cutsceneMode) {
            if (focusX != 0 || focusY != 0) {
                if (player.posX >> 8 < focusX) {
                    player.posX += 2048;
                }
                if (player.posY >> 8 < focusY) {
                    player.posY += 2048;
                }
                if (player.posX >> 8 > focusX) {
                    player.posX -= 2048;
                }
                if (player.posY >> 8 > focusY) {
                    player.posY -= 2048;
                }
            }
        } else {
            if (drawMapOverlay) {
                level.drawMiniMap(Camera.anchorX, Camera.anchorY, graphics);
                level.drawMarkers(graphics);
            }
            drawHud(graphics);
            int currentLevel = CGame.levelId;
            // Banner: scrolls in 1 pixel a frame until fully shown, holds for about 16 frames,
            // then scrolls out 3 pixels a frame and hides.
            if (showLevelName) {
                graphics.setColor(16777215);
                Font font = graphics.getFont();
                graphics.setFont(Style.fontTitle);
                graphics.setClip(0, 80, 400, font.getHeight() + 3);
                if (titlePhase == 0) {
                    if (++titleScroll >= font.getHeight() + 3) {
                        titlePhase = 1;
                    }
                } else if (titlePhase == 1) {
                    if (titleWait++ > 15) {
                        titlePhase = 2;
                        titleWait = 0;
                    }
                } else if (titlePhase == 2 && (titleScroll += 3) > (font.getHeight() + 3) * 2) {
                    showLevelName = false;
                }
                ImageLoader.drawOutlinedString(graphics, levelNames[currentLevel], 200, font.getHeight() + 80 + 3 - titleScroll, 17, 2748566, 4473157);
                graphics.setFont(font);
            }
        }
        ScreenEffects.drawEffects(graphics);
        Effects.draw(graphics);
        ScreenEffects.drawWindows(graphics);
        // Time left is split into hours, minutes and seconds, with the larger units shown only
        // when non-zero. Example: 3725000 ms gives 1 h, 2 min, 5 s.
        if (countdownActive) {
            graphics.setClip(0, 0, 400, 240);
            graphics.setColor(16777215);
            long seconds = timer / 1000L;
            String text;
            if (seconds / 3600L > 0L) {
                text = new StringBuffer().append("").append(seconds / 3600L).append("").toString();
                seconds %= 3600L;
            } else {
                text = "";
            }
            if (seconds / 60L > 0L) {
                text = new StringBuffer().append(text).append(seconds / 60L).append("").toString();
                seconds %= 60L;
            }
            graphics.drawString(new StringBuffer().append(text).append(seconds).append("").toString(), 395, 10, 24);
            if (!countdownPaused) {
                // 50 ms per frame matches the run loop's frame time.
                timer -= 50;
            }
            if (timer < 0) {
                countdownActive = false;
                setState(23);
            }
        }
    }

    /**
     * Shows up to three quests from questScroll, 20 pixels apart, numbered from 1.
     */
    private static void drawQuestList(Graphics graphics, int[] box, int color, int selectedColor) {
        for (int row = 0; row < 3; row++) {
            Quest quest = Quest.all[questGiver.questIds[questScroll + row]];
            if (questScroll + row >= questGiver.questCount) {
                break;
            }
            String line;
            if (quest.kind == 0) {
                line = new StringBuffer().append(questScroll + row + 1).append(".").append("").append(quest.name)
                        .toString();
            } else {
                line = new StringBuffer().append(questScroll + row + 1).append(".").append("").append(quest.name)
                        .toString();
            }
            // Cursor row uses colour 16777215, handed-in quests (status 100) grey, the rest colour
            // 65535.
            if (questCursor == row) {
                graphics.setColor(16777215);
                graphics.drawString(line, box[1], box[2] + row * 20, 0);
            } else if (quest.status == 100) {
                graphics.setColor(125, 125, 125);
                graphics.drawString(line, box[1], box[2] + row * 20, 0);
            } else {
                graphics.setColor(65535);
                graphics.drawString(line, box[1], box[2] + row * 20, 0);
            }
        }
    }

    /**
     * Column 0 of GameData.textStyles indexes Style.colors; index 0 gives 16777215.
     */
    private static int getStyleColor(int style) {
        short colorIndex = GameData.textStyles[style][0];
        int color;
        switch (colorIndex) {
            case 0:
                color = 16777215;
                break;
            default:
                color = Style.colors[colorIndex];
                break;
        }
        return color;
    }

    /**
     * Ends the running scene: clears the scene counters, finishes the scene actor if it is active
     * and drops the focus. sceneActorId must still be valid here. A player held in a scene returns
     * to action 0, keeps only the flag bits in 0x300000ff and gets the 1077936128 bits set.
     */
    public static void endScene() {
        sceneId = -1;
        sceneFrame = -1;
        sceneTick = -1;
        short shell = actorSlots[sceneActorId];
        if (shell >= 0) {
            actors[shell].finish(false);
        }
        sceneActorId = -1;
        sceneFocus = null;
        if (player.sceneIndex >= 0) {
            player.stopScene();
            player.transitionTo(0, -1, true);
            player.flags &= 0x300000ff;
            player.setFlag(1077936128);
        }
    }

    /**
     * Snapshots every actor whose record flags have both bit 4 and bit 0x10 into savedActorStates
     * for levelNumber. The layout lists record offsets to copy (row 0) and stat indexes (row 1),
     * stored in that order. Example: layout {{2, 8, 9}, {0}} gives three record values then
     * stats[0].
     */
    public static final void saveActorStates(int levelNumber) {
        for (int actorId = GameData.actorCount - 1; actorId >= 0; actorId--) {
            short actorFlags = GameData.actorData[GameData.actorOffsets[actorId] + 2];
            if ((actorFlags & 4) == 4 && (actorFlags & 0x10) == 16) {
                byte[][] layout = Actor.getSaveLayout();
                if (layout != null) {
                    if (layout.length != 2) {
                        System.out.println("ERROR: , \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
                    } else {
                        int fieldCount;
                        if (layout[0] == null) {
                            fieldCount = 0;
                        } else {
                            fieldCount = layout[0].length;
                        }
                        // Stats are read only from an active actor; for an inactive one those
                        // slots stay 0.
                        short[] values = new short[(layout[1] == null ? 0 : layout[1].length) + fieldCount];
                        if (layout[0] != null) {
                            int n = 0;
                            int out = 0;
                            while (n < fieldCount) {
                                values[out] = GameData.actorData[(layout[0][n] & 0xff) + GameData.actorOffsets[actorId]];
                                n++;
                                out++;
                            }
                        }
                        if (layout[1] != null && actorSlots[actorId] >= 0) {
                            for (int n = 0; n < layout[1].length; n++) {
                                values[fieldCount + n] = actors[actorSlots[actorId]].stats[layout[1][n]];
                            }
                        }
                        storeActorState(0, levelNumber, actorId, values);
                    }
                }
            }
        }
    }

    private static void drawCutscene(Graphics graphics) {
        drawWorld(graphics);
    }

    /**
     * Moves the camera one step a frame while updating the world; when no steps remain it goes to
     * script state 16.
     */
    private static void updateFlight() {
        if (flySteps == 0) {
            setState(16);
        } else {
            flySteps--;
            flyX += flyStepX;
            flyY += flyStepY;
            Camera.moveTo(flyX >> 8, flyY >> 8);
            updateWorld();
        }
    }

    /**
     * Clears the HUD button sprites so they are rebuilt after loading, records the old level for
     * loadNextStep and enters state 3; loadMode must already be set.
     */
    private static void loadLevel(int newLevel) {
        hudAnimation = null;
        specialButton = null;
        itemButton = null;
        skillButton1 = null;
        skillButton2 = null;
        attackButton = null;
        previousLevel = CGame.levelId;
        CGame.levelId = newLevel;
        setState(3);
    }

    /**
     * Draws the question like drawDialogText, but up to four lines, from the box's left edge,
     * always outlined in colour 65535 with text in 0, and without speaker emotions; the options
     * follow once the window has opened.
     */
    private static void drawQuestion(Graphics graphics) {
        drawWorld(graphics);
        if (ScreenEffects.windowComplete) {
            String text = CGame.questionText;
            short[] signs = CGame.questionSigns;
            int[] box = CGame.dialogBox;
            int x = box[1];
            int y = box[2] + 3;
            graphics.setColor(textColor);
            graphics.setFont(Style.fontNormal);
            int pos = textStart;
            int line = 0;
            for (; pos < textEnd; pos++) {
                int signIndex = 0;
                int signOffset = 0;
                int newLine;
                while (true) {
                    if (signIndex >= signs.length / 3) {
                        newLine = 0;
                        break;
                    }
                    if (pos != signs[signOffset]) {
                        signOffset += 3;
                        signIndex++;
                        continue;
                    }
                    switch (signs[signOffset + 1]) {
                        case 0:
                            newLine = 1;
                            break;
                        case 1:
                            newLine = 0;
                            break;
                        case 2:
                            {
                                short style = signs[signOffset + 2];
                                graphics.setColor(getStyleColor(style));
                                graphics.setFont(getStyleFont(style));
                                newLine = 0;
                                break;
                            }
                        case 3:
                            graphics.setColor(getStyleColor(0));
                            graphics.setFont(getStyleFont(0));
                            newLine = 0;
                            break;
                        default:
                            {
                                signIndex++;
                                System.out.println(new StringBuffer()
                                        .append("matchDialogSign():no match the dialog text sign = ").append(signs[signIndex]).toString());
                                newLine = 0;
                                break;
                            }
                    }
                    break;
                }
                char ch = text.charAt(pos);
                if (newLine != 0 || graphics.getFont().charWidth(ch) + x > box[1] + box[3]) {
                    line++;
                    x = box[1];
                    y += Style.lineHeight;
                    // Setting textEnd ends the page at the fifth line's first character.
                    if (line >= 4) {
                        textEnd = pos;
                        continue;
                    }
                }
                savedColor = graphics.getColor();
                graphics.setColor(65535);
                graphics.drawChar(ch, x + 1, y, 20);
                graphics.drawChar(ch, x - 1, y, 20);
                graphics.drawChar(ch, x, y + 1, 20);
                graphics.drawChar(ch, x, y - 1, 20);
                graphics.setColor(0);
                graphics.drawChar(ch, x, y, 20);
                x += graphics.getFont().charWidth(ch);
                if (pos == text.length() - 1) {
                    textEnd = text.length();
                }
            }
            drawOptions(graphics, optionBox, 16777215, 0);
        }
    }

    /**
     * Rebuilds the actor system for a freshly loaded level: new shells, free list 0 to 79, no
     * active shells, cell masks for every level actor, then the player forced into shell 0 and
     * spawned. Camera, scripts and effects are reset before the first updateActors activates what
     * is in view.
     */
    private static void resetActors() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
            if (actors[i].sprite != null) {
                actors[i].sprite.release();
                actors[i].sprite = null;
            }
        }
        if (player == null) {
            player = new HeroScene();
        }
        player.sprite = null;
        // Must happen before the lists are built: freeHead is 0, so actor 0's forced activation
        // lands in shell 0 and keeps this object.
        actors[0] = player;
        if (Debug.enabled) {
            Debug.activeCount = 0;
        }
        // Chains every shell into the free list in index order; the list is closed at both ends
        // after the loop.
        for (int i = 0; i < 80; i++) {
            nextLinks[i] = (short) (i + 1);
            prevLinks[i] = (short) (i - 1);
            actors[i].shellIndex = -1;
        }
        prevLinks[0] = -1;
        nextLinks[79] = -1;
        activeHead = -1;
        freeHead = 0;
        // Every level actor starts inactive, with its cell mask computed from its record bounds.
        for (int i = 0; i < GameData.actorCount; i++) {
            actorSlots[i] = -1;
            readActorBounds(i, Actor.bounds);
            actorCells[i] = cellMask(Actor.bounds);
        }
        Actor.sceneCounter = 0;
        Camera.locked = false;
        ScreenEffects.reset();
        activateActor(0, true);
        player.spawn();
        ScriptEngine.paused = false;
        player.updateCamera();
        Camera.follow(false);
        ScriptEngine.runningEvents = 0;
        ScriptEngine.runningScripts = 0;
        fullRedraw = true;
        ScreenEffects.transitionType = 0;
        ScreenEffects.wipeStep = 0;
        Input.clear();
        level.updateBuffer(Camera.x, Camera.y, fullRedraw);
        System.gc();
        InventoryScreen.player = player;
        // Activates the actors already in view before the first frame.
        updateActors();
    }

    /**
     * Writes back the saved values of kind 0 for levelNumber onto actors that are active, in the
     * order saveActorStates stored them. Record fields go to the level data, and codes 2, 8, 9, 7
     * and 3 also set flags, position (pixels shifted to 8.8), facing and state on the live actor.
     * Actors not active are reported and skipped.
     */
    private static final void restoreActorStates(int levelNumber) {
        Enumeration keys = savedActorStates.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int packed = Integer.parseInt(key);
            // Bits 24 to 29 of the key hold the level.
            if (levelNumber != (packed >> 24 & 0x3f)) {
                continue;
            }
            int actorId = packed & 0xffffff;
            short[] values = (short[]) savedActorStates.get(key);
            switch (packed >> 30 & 3) {
                case 0:
                    {
                        if (actorSlots[actorId] < 0) {
                            System.out.println(new StringBuffer()
                                    .append("\u6c38\u4e45\u6027\u5bf9\u8c61\u6ca1\u6709\u5168\u5c40\u6fc0\u6d3b\uff0cactorId = ")
                                    .append(actorId).toString());
                            break;
                        }
                        Actor actor = actors[actorSlots[actorId]];
                        if (actor != null && actor.checkFlag(-2147483628)) {
                            byte[][] layout = Actor.getSaveLayout();
                            if (layout != null) {
                                int index;
                                if (layout[0] != null) {
                                    int length = layout[0].length;
                                    int n = 0;
                                    index = 0;
                                    while (n < length) {
                                        int nextIndex = index + 1;
                                        short value = values[index];
                                        Actor.storeValue(actor.actorId, layout[0][n], value);
                                        if (layout[0][n] == 2) {
                                            actor.dataFlags = value;
                                        } else if (layout[0][n] == 8) {
                                            actor.posX = value << 8;
                                        } else if (layout[0][n] == 9) {
                                            actor.posY = value << 8;
                                        } else if (layout[0][n] == 7) {
                                            actor.facing = value;
                                            actor.setFacing(actor.facing);
                                        } else if (layout[0][n] == 3) {
                                            actor.state = value;
                                            actor.changeState(actor.state);
                                        }
                                        n++;
                                        index = nextIndex;
                                    }
                                } else {
                                    index = 0;
                                }
                                // If the restored values leave the actor with this flag, it is
                                // finished and its stats are not restored.
                                if (actor.checkFlag(-2147483520)) {
                                    actor.finish(false);
                                    continue;
                                }
                                if (layout[1] != null) {
                                    int length = layout[1].length;
                                    int n = 0;
                                    while (n < length) {
                                        actor.stats[layout[1][n]] = values[index];
                                        n++;
                                        index++;
                                    }
                                }
                                System.out.println(new StringBuffer().append("")
                                        .append(actor.actorId).toString());
                            }
                        }
                        continue;
                    }
                default:
                    continue;
            }
            break;
        }
    }

    /**
     * Draws the world, then, once the window has opened, the portrait and text.
     */
    private static void drawDialog(Graphics graphics) {
        drawWorld(graphics);
        switch (dialogMode) {
            case 0:
            case 3:
                if (portraitSide == 0) {
                    if (ScreenEffects.windowComplete) {
                        if (portrait != null) {
                            drawAnimation(graphics, portrait);
                        }
                        drawDialogText(graphics, 2, -1, dialogBox, 10441728);
                    }
                    break;
                }
                // A portrait on the right is mirrored, and the next-page arrow bobs 1 to 3 pixels.
                if (ScreenEffects.windowComplete) {
                    if (portrait != null) {
                        portrait.setMirror(-1);
                        drawAnimation(graphics, portrait);
                    }
                    drawDialogText(graphics, 2, -1, dialogBox, 10441728);
                    graphics.drawImage(nextArrow, 396, 232 - ImageLoader.randomInt(1, 3), 40);
                }
                break;
            case 1:
                if (ScreenEffects.windowComplete) {
                    drawDialogText(graphics, 2, -1, dialogBox, 16777215);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates one frame of play and runs triggers; when the player's death has played out or HP is
     * 0, the level is released and the game-over state 23 opens.
     */
    private static void updatePlay() {
        // Captured before the update, so a scene that starts this frame cannot be skipped in the
        // same frame.
        int sceneRunning = sceneId >= 0 ? 1 : 0;
        updateWorld();
        ScriptEngine.checkTriggers();
        if (!HeroScene.deathFinished && player.stats[0] > 0) {
            // With focus parameter 16399 at 0 and the 4096 bit pressed, the world is updated until
            // the scene ends, skipping it at once.
            if (sceneFocus != null && sceneFocus.readParam(16399) == 0 && sceneRunning != 0 && Input.isPressed(4096)) {
                while (sceneId >= 0 && sceneFrame >= 0) {
                    updateWorld();
                }
            }
        } else {
            releaseLevel(true);
            setState(23);
            Input.clear();
        }
    }

    private static void drawScriptScreen(Graphics graphics) {
        drawWorld(graphics);
    }

    /**
     * Cutscene update for state 19: actors and scene only, with no camera follow outside the
     * scene.
     */
    private static void updateScene() {
        updateActors();
        advanceScene();
        level.updateBuffer(Camera.x, Camera.y, fullRedraw);
        fullRedraw = false;
    }

    /**
     * Moves through options with bits 1 and 2, wrapping, and scrolls the window. Example with 5
     * options and 3 shown: going down from option 2 to 3 raises firstOption to 1; down from 4
     * wraps to 0 with firstOption 0.
     */
    private static void updateQuestion() {
        updateAllActors();
        if (ScreenEffects.windowComplete) {
            if (Input.isPressed(1)) {
                if (--selectedOption < optionCount - visibleOptions && firstOption >= optionCount - visibleOptions) {
                    firstOption--;
                }
                if (selectedOption == -1) {
                    selectedOption = options.length - 1;
                    firstOption = (byte) (optionCount - visibleOptions);
                }
                Input.clear();
            } else if (Input.isPressed(2)) {
                if (++selectedOption >= visibleOptions && selectedOption <= optionCount && firstOption + visibleOptions < optionCount) {
                    firstOption++;
                }
                if (selectedOption == options.length) {
                    selectedOption = 0;
                    firstOption = 0;
                }
                Input.clear();
            }
            // Bit 8 pages the question text, starting over once the end has been shown.
            if (Input.isPressed(8)) {
                if (textEnd == questionText.length()) {
                    textStart = 0;
                    textEnd = questionText.length();
                } else {
                    textStart = textEnd;
                    textEnd = questionText.length();
                }
                Input.clear();
            }
            // Confirming stores the answer and returns control to the script state.
            if (Input.isPressed(16384) && selectedOption != -1) {
                GameData.answers[questionId] = selectedOption;
                setState(16);
                Input.clear();
            }
        }
    }

    /**
     * Advances the dialog when the window has opened; mode 2 advances by itself.
     */
    private static void updateDialog() {
        updateAllActors();
        if (ScreenEffects.windowComplete) {
            switch (dialogMode) {
                case 2:
                    if (Input.isPressed(16384)) {
                        autoAdvanceTimer = 0;
                        break;
                    }
                    // After 19 frames without a press, bit 0x4000 (16384, the confirm bit) is set
                    // by hand so the code below turns the page.
                    if (++autoAdvanceTimer > 18) {
                        autoAdvanceTimer = 0;
                        Input.keys |= 0x4000;
                    }
                    break;
                default:
                    break;
            }
            if (Input.isPressed(16384)) {
                // At the end of the text, confirm closes the window and returns to the script;
                // otherwise the next page starts where the last one stopped, in its last colour.
                if (textEnd == dialogText.length()) {
                    ScreenEffects.advanceWindowState(ScreenEffects.mainWindow);
                    setState(16);
                } else {
                    textStart = textEnd;
                    textEnd = dialogText.length();
                    textColor = savedColor;
                }
                Input.clear();
            }
        }
    }

    /**
     * One world step: actors, then the scene or the camera, then the map buffer.
     */
    private static void updateWorld() {
        updateActors();
        if (sceneId >= 0) {
            advanceScene();
        } else {
            // The camera follow flag is false during flight or while scripts run.
            Camera.follow(state != 17 && ScriptEngine.runningScripts <= 0);
        }
        level.updateBuffer(Camera.x, Camera.y, fullRedraw);
        fullRedraw = false;
    }

    /**
     * First pass, over level actor ids: decides which actors should have a shell and activates or
     * parks them. Second pass, over active shells: runs scene, script, event or normal behaviour
     * for each. Returning early leaves the remaining shells unupdated this frame.
     */
    private static void updateActors() {
        long visible = cellMask(Camera.viewArea);
        for (int actorId = GameData.actorCount - 1; actorId >= 0; actorId--) {
            short actorFlags = GameData.actorData[GameData.actorOffsets[actorId] + 2];
            int alwaysActive = (actorFlags & 4) == 4 ? 1 : 0;
            int inCells = (actorCells[actorId] & visible) != 0L ? 1 : 0;
            boolean overlaps = ImageLoader.intersects(Camera.viewArea, readActorBounds(actorId, Actor.bounds));
            int shouldBeActive;
            // Active when record flag 4 is set, or when the actor both shares a cell with the view
            // and its bounds intersect it; the cell test is a cheap filter for the exact one.
            if (alwaysActive == 0 && (inCells == 0 || !overlaps)) {
                shouldBeActive = 0;
            } else {
                shouldBeActive = 1;
            }
            int shouldBeInactive = shouldBeActive == 0 ? 1 : 0;
            short shell = actorSlots[actorId];
            if (shouldBeActive != 0) {
                if (shell < 0) {
                    Actor actor = activateActor(actorId, false);
                    if (actor != null) {
                        actor.spawn();
                    }
                }
            } else if (shouldBeInactive != 0) {
                if (shell >= 0) {
                    Actor actor = deactivateActor(shell);
                    if (actor != null) {
                        actor.onDeactivate();
                    }
                }
                // An out-of-view actor with bits 0x40 and 2 has bit 2 cleared, which lets a later
                // unforced activation build a fresh object again.
                if ((actorFlags & 0x42) == 66) {
                    Actor.storeValue(actorId, (short) 2, actorFlags & ~2);
                }
            }
        }
        // Scene actors only follow the scene once it has started (sceneFrame >= 0).
        int sceneRunning = sceneFrame >= 0 && sceneId >= 0 ? 1 : 0;
        for (int shell = CGame.activeHead; shell >= 0; shell = nextActor) {
            nextActor = nextLinks[shell];
            Actor actor = actors[shell];
            if (sceneRunning != 0 && actor.sceneIndex >= 0) {
                actor.animate();
                actor.playScene();
            } else if (ScriptEngine.runningScripts > 0 && actor.inScript && state != 19) {
                actor.animate();
                actor.runScript();
                // A blocking script that did not finish this frame hands control to state 16.
                if (!ScriptEngine.updateScripts() && ScriptEngine.current != null && ScriptEngine.current.blocking) {
                    setState(16);
                    return;
                }
            } else if (ScriptEngine.runningEvents > 0 && actor.inEvent && state != 19) {
                actor.runEvent();
                if (!ScriptEngine.updateEvents() && ScriptEngine.current != null && ScriptEngine.current.blocking) {
                    setState(16);
                    return;
                }
            } else {
                // Bosses are frozen while Boss.paused is set; a player with flashTimer left
                // flashes.
                if (!Boss.paused || !(actor instanceof Boss)) {
                    if (actor == player && player.flashTimer-- > 0) {
                        player.flash();
                    }
                    actor.animate();
                }
                // During flight only non-player actors think and move.
                if (state == 17) {
                    if (actor != player) {
                        actor.think();
                        actor.move();
                    }
                } else {
                    // The player does not move while a script or event runs, and the rest of the
                    // list is skipped for this frame.
                    if ((ScriptEngine.runningEvents > 0 || ScriptEngine.runningScripts > 0) && actor == player) {
                        return;
                    }
                    actor.think();
                    actor.move();
                    // A state change to 16 caused by an actor's move stops the update at once.
                    if (state == 16) {
                        return;
                    }
                    // The camera follows Camera.target if one is set, otherwise the player.
                    if (Camera.target != null) {
                        Camera.target.updateCamera();
                    } else if (player == actor) {
                        player.updateCamera();
                    }
                }
            }
        }
    }

    /**
     * The first call of a scene clears every active actor's scene index, activates the scene's
     * actors and starts them. Later calls advance one frame every 3 ticks when
     * ScreenEffects.enabled is set, otherwise one frame per call with the tick raised by 3, so a
     * 30-frame scene always covers 90 ticks. At the scene's length it ends, and a cutscene state
     * returns to the state it came from.
     */
    private static void advanceScene() {
        if (sceneFrame < 0) {
            for (int shell = CGame.activeHead; shell >= 0; shell = nextLinks[shell]) {
                actors[shell].sceneIndex = -1;
            }
            sceneFrame = 0;
            sceneTick = 0;
            for (int i = 0; i < GameData.sceneActorCounts[sceneId]; i++) {
                Actor actor = getActor(GameData.sceneActors[sceneId][i]);
                actor.sceneIndex = i;
                actor.sceneStep = 0;
                actor.playScene();
            }
        } else {
            if (ScreenEffects.enabled) {
                if (++sceneTick % 3 == 0) {
                    sceneFrame++;
                }
            } else {
                sceneTick += 3;
                sceneFrame++;
            }
            if (sceneFrame >= GameData.sceneLengths[sceneId]) {
                endScene();
                if (state == 19) {
                    setState(previousState);
                }
            } else if (sceneFocus.readParam(16399) != 2 && sceneFocus.readParam(16399) != 1) {
                Camera.anchorX = sceneFocus.posX >> 8;
                Camera.anchorY = sceneFocus.posY >> 8;
                if (sceneFocus.sceneStep == 0) {
                    Camera.follow(true);
                } else {
                    Camera.follow(false);
                }
            } else {
                Camera.follow(true);
                if (sceneFocus.readParam(16399) == 1) {
                    player.updateCamera();
                }
            }
        }
    }

    /**
     * Reads the help and about file: an int count and that many UTF strings for help, then the
     * same for about. On a read error the error is printed and the arrays keep what was read.
     */
    private static void loadHelpTexts() {
        DataInputStream stream = new DataInputStream(ImageLoader.openStream(helpAboutPath));
        try {
            int helpCount = stream.readInt();
            helpTexts = new String[helpCount];
            for (int i = 0; i < helpCount; i++) {
                helpTexts[i] = stream.readUTF();
                System.out.println(new StringBuffer().append("m_helpString[").append(i).append("]").append(helpTexts[i])
                        .toString());
            }
            int aboutCount = stream.readInt();
            aboutTexts = new String[aboutCount];
            for (int i = 0; i < aboutCount; i++) {
                aboutTexts[i] = stream.readUTF();
                System.out.println(new StringBuffer().append("m_aboutString[").append(i).append("]").append(aboutTexts[i])
                        .toString());
            }
            activeInfo = new String[1];
            for (int i = 0; i <= 0; i++) {
                activeInfo[i] = "";
                System.out.println(new StringBuffer().append("str_ActiveInfo[").append(i).append("]").append(activeInfo[i])
                        .toString());
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first byte of /bin/switch.bin being 57 turns emulatorCheck off; if the file cannot be
     * read, the flag stays as it was.
     */
    private static void readSwitch() {
        try {
            emulatorCheck = new DataInputStream(ImageLoader.openStream("/bin/switch.bin")).readByte() != 57;
        } catch (Exception e) {
            System.out.println("");
        }
    }

    protected void current2Point(int count, int[] xs, int[] ys) {}

    @Override
    protected void getCurrentPointer(int count, int[] xs, int[] ys) {
        // Keeps the arrays passed in as they are, without a copy; pointer2Released reads entry 0
        // when a finger is still down.
        pointerCount = count;
        this.pointerXs = xs;
        this.pointerYs = ys;
    }

    protected void getPointerCount(int count) {}

    /**
     * Stops music when the canvas is hidden. The store state 24 waits 500 ms and does not pause;
     * any other state except the logos (0) shows the pause overlay when the canvas returns.
     */
    @Override
    public void hideNotify() {
        if (StateFlags.soundOn) {
            SoundManager.stopSound(0);
        }
        if (state == 24) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {}
            pausedByNotify = false;
        } else if (state != 0) {
            pausedByNotify = true;
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        // Adds the key's Input bits to the held keys and records the raw code.
        int mask = Input.mapKey(keyCode);
        CGame.lastKey = keyCode;
        Input.setKeys(Input.keys = mask | Input.keys);
        // Keypad codes 5, *, #, 7 and 9 (53, 42, 35, 55, 57) empty their button's sprite slot so
        // the next frame rebuilds it with the pressed action.
        if (keyCode == 53) {
            attackButton = null;
        } else if (keyCode == 42) {
            specialButton = null;
        } else if (CGame.lastKey == 35) {
            itemButton = null;
        } else if (CGame.lastKey == 55) {
            skillButton1 = null;
        } else if (CGame.lastKey == 57) {
            skillButton2 = null;
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        // Removes only this key's bits; lastKey and the menu repeat lock are cleared.
        int mask = Input.mapKey(keyCode);
        CGame.lastKey = 0;
        menuMoved = 0;
        Input.setKeys(Input.keys = ~mask & Input.keys);
    }

    @Override
    protected void paint(Graphics g) {
        // Each call is one frame: input is handled and state updated first, then drawing happens
        // only if the state did not change meanwhile.
        if (running) {
            // Pause overlay: the first frame only loads the image; the 8192 bit resumes, setting
            // the player back to action 0 in play and restarting level music.
            if (pausedByNotify) {
                g.setColor(38, 35, 37);
                g.fillRect(0, 0, 400, 240);
                if (pauseImage == null) {
                    pauseImage = ImageLoader.loadImage("pause");
                } else {
                    g.drawImage(pauseImage, 200, 120, 3);
                    g.setColor(16777215);
                    g.drawImage(backImage, 400, 246, 40);
                }
                if (Input.isPressed(8192)) {
                    Input.clear();
                    if (4 == state && !cutsceneMode) {
                        player.transitionTo(0, -1, true);
                    }
                    if (StateFlags.soundOn) {
                        if (levelId != 0 && levelId != 17) {
                            if (levelId != 3 && levelId != 4) {
                                if (levelId != 8 && levelId != 12 && levelId != 16 && levelId != 18 && levelId != 19 && levelId != 20
                                        && levelId != 21) {
                                    SoundManager.play(30);
                                } else {
                                    SoundManager.play(29);
                                }
                            } else {
                                SoundManager.play(28);
                            }
                        } else {
                            SoundManager.play(0);
                        }
                    }
                    pausedByNotify = false;
                }
            } else {
                // The Graphics object and its DirectGraphics are kept so other code can draw with
                // them during this frame.
                CGame.screenGraphics = g;
                directGraphics = DirectUtils.getDirectGraphics(g);
                ScreenEffects.effectLevels = ScreenEffects.getEffectValues();
                g.setFont(Style.fontNormal);
                switch (state) {
                    case 0:
                        // Logo timing: 30 frames each for logo1, logo2 and logo3 (about 1.5 s at
                        // 50 ms), then the sound prompt 22; the splash image covers the first 40
                        // frames.
                        if (++stateTimer < 30 && logo1 != null) {
                            logoImage = logo1;
                        } else if (stateTimer < 60 && logo2 != null) {
                            logoImage = logo2;
                            logo1 = null;
                        } else if (stateTimer < 90 && logo3 != null) {
                            logoImage = logo3;
                            logo2 = null;
                        } else {
                            logo2 = null;
                            setState(22);
                        }
                        if (state == 0) {
                            clearScreen(g, 16777215);
                            logoTicks++;
                            if (logoImage != null) {
                                if (logoTicks < 40) {
                                    g.drawImage(splashImage, 0, 0, 0);
                                    break;
                                }
                                g.drawImage(logoImage, 200, 140, 33);
                                Image source = CGame.waveSource;
                                // Each 3-pixel strip is copied into the buffer at row +
                                // waveOffset, with an amplitude of row / 28 + 1 pixels: 1 at the
                                // top, 3 at row 56.
                                double phase = waveFrame * Math.PI / 6.0;
                                // Shift each 3-pixel strip sideways to make the logo wave
                                for (int row = 0; row < waveHeight - 3; row += 3) {
                                    waveOffset = (int) ((row / 28.0 + 1.0) * Math.sin(waveHeight / 28.0 * (waveHeight - row) / (row + 1) + phase));
                                    waveGraphics.drawRegion(source, 0, row, waveWidth, 3, 0, 0, waveOffset + row, 0);
                                }
                                waveFrame = ++waveFrame % 12;
                                g.drawRegion(waveImage, 0, 0, waveWidth, waveHeight, 0, 200, 140, 17);
                            }
                        }
                        break;
                    case 2:
                        // Menu input waits for the intro animation; timer counts frames for the
                        // story scroll.
                        if (!introPlaying) {
                            timer++;
                            // Navigation only when handleMainMenu did nothing, no held move is
                            // pending and the move would change the index; calling moveSelection
                            // again reads the same input, so it gives the same index.
                            if (!handleMainMenu(menuIndex) && menuMoved != 1 && menuIndex != moveSelection(mainMenuItems, menuIndex)) {
                                menuIndex = moveSelection(mainMenuItems, menuIndex);
                                menuMoved = 1;
                            }
                        }
                        if (state == 2) {
                            clearScreen(g, 0);
                            // Story screen: the story images appear in quarters of storyLength
                            // through case fall-through. Example: storyLength 400 and timer 250
                            // give 250 / 100 = 2, showing images 1 to 3; past the fourth quarter
                            // none are drawn.
                            if (storyPlaying && storyLength != 0) {
                                switch (timer / (storyLength / 4)) {
                                    case 3:
                                        g.drawImage(storyImage4, 382, storyImage2.getHeight() + 10, 24);
                                    case 2:
                                        g.drawImage(storyImage3, storyImage1.getWidth() + 23, storyImage2.getHeight() + 10, 20);
                                    case 1:
                                        g.drawImage(storyImage2, 382, 8, 24);
                                    case 0:
                                        g.drawImage(storyImage1, 20, 8, 20);
                                        break;
                                    default:
                                        break;
                                }
                                g.setClip(0, 160, 400, 80 - Style.lineHeight);
                                if (textLines != null) {
                                    // The text scrolls up one pixel a frame from near the bottom.
                                    ImageLoader.drawLines(textLines, 200, 240 - timer - 15, 15838549, -1, 33);
                                }
                                g.drawImage(storyImage5, 200, 140, 17);
                                g.setColor(16777215);
                                g.setClip(0, 215, 400, 240);
                                g.drawString("", 400, 240, 40);
                                break;
                            }
                            if (menuAnimation != null) {
                                // When intro action 0 ends, the looping action 1 starts and menu
                                // input opens.
                                if (menuAnimation.action == 0 && menuAnimation.hasFlag(4)) {
                                    menuAnimation.setAction(1);
                                    introPlaying = false;
                                } else if (menuAnimation.action == 1) {
                                    introPlaying = false;
                                }
                                menuAnimation.paint(g);
                                menuAnimation.update();
                                // frame the selected item, where its tap area lies
                                short[] area = menuIndex == 6 ? new short[]{268, 206, 370, 239}
                                        : touchAreas[menuIndex == 4 ? 7 : menuIndex == 5 ? 6 : menuIndex + 2];
                                g.setColor(16776960);
                                g.drawRect(area[0] - 2, area[1] - 2, area[2] - area[0] + 4, area[3] - area[1] + 4);
                            }
                            ScreenEffects.drawFireflies(g);
                            if (noSavePrompt) {
                                ImageLoader.drawMessage(g, noSaveMessage, null, "", 13686171, 0);
                            }
                            if (overwritePrompt) {
                                ImageLoader.drawMessage(g, overwriteMessage, "", "", 13686171, 0);
                            }
                        }
                        break;
                    case 3:
                        // Progress rises 1 a frame up to 100; leaving needs both progress 100 and
                        // loadStep >= 100, so a load always shows at least 100 frames.
                        loadProgress++;
                        if ((loadProgress = Math.min(100, loadProgress)) >= 100 && loadStep >= 100) {
                            loadProgress = 0;
                            showLevelName = true;
                            titleScroll = 0;
                            titlePhase = 0;
                            titleWait = 0;
                            // loadMode decides how the new level starts; resetActors runs first in
                            // each case.
                            switch (CGame.loadMode) {
                                case 0:
                                    setState(4);
                                    resetActors();
                                    player.resetGame();
                                    break;
                                // Continue: copies the saved player state and position, then
                                // restores saved actor values for this level.
                                case 1:
                                    resetActors();
                                    player.copyStateFrom(SaveManager.savedPlayer);
                                    player.posX = SaveManager.savedPlayer.posX;
                                    player.posY = SaveManager.savedPlayer.posY;
                                    player.updateCamera();
                                    Camera.follow(false);
                                    restoreActorStates(levelId);
                                    setState(4);
                                    break;
                                // Level change: the player is placed at the spawn point first, and
                                // updateActors runs before restoreActorStates because the restore
                                // only applies to active actors.
                                case 2:
                                    {
                                        resetActors();
                                        player.changeSide(player.stats[37], false);
                                        player.setPosition(spawnX, spawnY);
                                        player.setFacing(Actor.facingFromKey(spawnFacing));
                                        player.transitionTo(0, -1, true);
                                        updateActors();
                                        restoreActorStates(levelId);
                                        player.updateCamera();
                                        Camera.follow(false);
                                        if (resumeScript) {
                                            setState(16);
                                            break;
                                        }
                                        setState(4);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Script variables of type 2 are cleared on every level load.
                            for (int i = 0; i < ScriptEngine.variables.length; i++) {
                                if (ScriptEngine.variableTypes[i] == 2) {
                                    ScriptEngine.variables[i] = 0;
                                }
                            }
                            Input.clear();
                            Camera.follow(false);
                            // Level 17 is played in cutscene mode with the player in action 17.
                            if (levelId == 17) {
                                player.transitionTo(17, -1, true);
                                cutsceneMode = true;
                            } else {
                                cutsceneMode = false;
                            }
                            // The minimap is laid out at scale 2 and zoom toggled if layout kept
                            // that scale.
                            if (drawMapOverlay) {
                                MiniMap.miniScale = 2;
                                level.layoutMiniMap();
                                if (MiniMap.miniScale == 2) {
                                    level.toggleZoom();
                                }
                            }
                        }
                        if (state == 3) {
                            clearScreen(g, 0);
                            g.drawImage(loadingArrow, 225, 225, 36);
                            g.drawRegion(loadingArrow, 0, 0, loadingArrow.getWidth(), loadingArrow.getHeight(), 2, 175, 225, 40);
                            // The bright dot is loadProgress / 3 % 3 and the one before it dimmer.
                            // Example: progress 7 gives 2, so dot 2 bright and dot 1 dim; the
                            // number shows 99 until the state changes.
                            int active = loadProgress / 3 % 3;
                            int previous = active - 1 >= 0 ? active - 1 : 2;
                            for (int dot = 0; dot < 3; dot++) {
                                int frame = 0;
                                if (dot == active) {
                                    frame = 2;
                                } else if (previous == dot) {
                                    frame = 1;
                                }
                                g.drawRegion(loadingDots, dot * 12, frame * 12, 12, 12, 2, dot * 12 + 182, 225, 36);
                            }
                            ImageLoader.drawNumber(g, smallNumbers, new StringBuffer().append(loadProgress == 100 ? 99 : loadProgress).append("").toString(),
                                    390, 240, 33, 16);
                            g.setColor(10180602);
                            g.drawString("", 200, 60, 33);
                            ImageLoader.drawLines(textLines, 200, Style.lineHeight + 60 + 10, 4252415, -1, 33);
                        }
                        break;
                    case 4:
                        // Play: update first, then draw only if the update did not leave state 4.
                        updatePlay();
                        if (state == 4) {
                            drawWorld(g);
                            if (!cutsceneMode) {
                                g.drawImage(menuButtonImage, 340, 0, 24);
                                g.drawImage(hintImage, 0, 240, 36);
                                // Highlights for keypad keys 2 and 8, then 4, 6, 1 and 3, by
                                // lastKey.
                                if (CGame.lastKey == 50) {
                                    g.drawImage(keyImages[0], 19, 132, 20);
                                } else if (CGame.lastKey == 56) {
                                    g.drawImage(keyImages[1], 19, 188, 20);
                                }
                                if (CGame.lastKey == 52) {
                                    g.drawImage(keyImages[2], -6, 155, 20);
                                }
                                if (CGame.lastKey == 54) {
                                    g.drawImage(keyImages[3], 53, 160, 20);
                                }
                                if (CGame.lastKey == 49) {
                                    g.drawImage(keyImages[4], -3, 134, 20);
                                }
                                if (CGame.lastKey == 51) {
                                    g.drawImage(keyImages[5], 66, 134, 20);
                                }
                                // Each button is copied into currentButton, drawn and stored back.
                                // The action is chosen from the key and the player's food or MP
                                // but only takes effect when drawButton rebuilds the sprite.
                                currentButton = specialButton;
                                if (CGame.lastKey == 42) {
                                    drawButton(g, Camera.x + 200 - 60, Camera.y + 240 - 20, 3, true);
                                } else if (player.hasHpFood()) {
                                    drawButton(g, Camera.x + 200 - 60, Camera.y + 240 - 20, 4, true);
                                } else {
                                    drawButton(g, Camera.x + 200 - 60, Camera.y + 240 - 20, 2, true);
                                }
                                specialButton = currentButton;
                                currentButton = skillButton1;
                                if (CGame.lastKey == 55) {
                                    drawButton(g, Camera.x + 200 - 10, Camera.y + 240 - 20, 9, true);
                                } else if (player.stats[2] < ItemData.skillInfo[player.equips[0].getId()][6] + 20) {
                                    drawButton(g, Camera.x + 200 - 10, Camera.y + 240 - 20, 10, true);
                                } else {
                                    drawButton(g, Camera.x + 200 - 10, Camera.y + 240 - 20, 8, true);
                                }
                                skillButton1 = currentButton;
                                currentButton = skillButton2;
                                if (CGame.lastKey == 57) {
                                    drawButton(g, Camera.x + 200 + 40, Camera.y + 240 - 20, 12, true);
                                } else if (player.stats[2] < ItemData.skillInfo[player.equips[1].getId()][6] + 20) {
                                    drawButton(g, Camera.x + 200 + 40, Camera.y + 240 - 20, 13, true);
                                } else {
                                    drawButton(g, Camera.x + 200 + 40, Camera.y + 240 - 20, 11, true);
                                }
                                skillButton2 = currentButton;
                                currentButton = itemButton;
                                if (CGame.lastKey == 35) {
                                    drawButton(g, Camera.x + 400 - 110, Camera.y + 240 - 20, 6, true);
                                } else if (player.hasMpFood()) {
                                    drawButton(g, Camera.x + 400 - 110, Camera.y + 240 - 20, 7, true);
                                } else {
                                    drawButton(g, Camera.x + 400 - 110, Camera.y + 240 - 20, 5, true);
                                }
                                itemButton = currentButton;
                                currentButton = attackButton;
                                if (CGame.lastKey == 53) {
                                    drawButton(g, Camera.x + 400 - 30, Camera.y + 240 - 30, 1, true);
                                } else {
                                    drawButton(g, Camera.x + 400 - 30, Camera.y + 240 - 30, 0, true);
                                }
                                attackButton = currentButton;
                            }
                        }
                        break;
                    case 7:
                        // Pause menu: resume returns to play or script, otherwise to play; the
                        // 8192 bit also returns to play.
                        menuIndex = moveSelection(pauseMenuItems, menuIndex);
                        if (Input.isPressed(20480)) {
                            switch (menuIndex) {
                                case -102:
                                    InventoryScreen.setCategory((byte) 0);
                                    InventoryScreen.enterScreen(11);
                                    setState(20);
                                    InventoryScreen.buttonIndex = 0;
                                    Input.clear();
                                    break;
                                case 0:
                                    if (previousState != 4 && previousState != 16) {
                                        setState(4);
                                        break;
                                    }
                                    setState(previousState);
                                    break;
                                case 1:
                                    setState(9);
                                    break;
                                case 2:
                                    setState(21);
                                    break;
                                case 3:
                                    // Quitting to the menu releases all level data, animations
                                    // included.
                                    releaseLevel(true);
                                    setState(2);
                                    break;
                                default:
                                    break;
                            }
                        } else if (Input.isPressed(8192)) {
                            setState(4);
                        }
                        if (state == 7) {
                            drawWorld(g);
                            g.setClip(0, 0, 400, 240);
                            if (ScreenEffects.windowComplete) {
                                for (int i = 0; i < pauseMenuItems.length; i++) {
                                    int color = menuIndex == i ? 16711692 : 16764672;
                                    ImageLoader.drawOutlinedString(g, pauseMenuItems[i], 200, (Style.lineHeight + 5) * i + pauseMenuY + 6, 17, color, 9262607);
                                }
                            }
                        }
                        break;
                    case 8:
                        // Exit prompt: ChargePrompt handles the soft keys and state changes.
                        ChargePrompt.handleSoftKey(CGame.lastKey, false);
                        if (state == 8) {
                            clearScreen(g, 0);
                            g.drawImage(backgroundImage, 0, 0, 0);
                            g.drawImage(exitImage, 200, 100, 3);
                            g.drawImage(yesImage, 70, 210, 36);
                            g.drawImage(noImage, 330, 210, 40);
                        }
                        break;
                    case 9:
                        // Help: the 8192 bit goes back; bits 8 and 4 page forward and back within
                        // helpPageCount.
                        if (Input.isPressed(8192)) {
                            setState(previousState);
                        }
                        if (Input.isPressed(8)) {
                            if (helpPage < helpPageCount - 1) {
                                helpPage++;
                            }
                        } else if (Input.isPressed(4) && helpPage > 0) {
                            helpPage--;
                        }
                        if (state == 9) {
                            clearScreen(g, 0);
                            g.drawImage(helpImage, 0, 0, 0);
                            g.drawImage(backImage, 400, 246, 40);
                        }
                        break;
                    case 10:
                        if (Input.isPressed(8192)) {
                            setState(previousState);
                        }
                        if (Input.isPressed(8)) {
                            if (helpPage < helpPageCount - 1) {
                                helpPage++;
                            }
                        } else if (Input.isPressed(4) && helpPage > 0) {
                            helpPage--;
                        }
                        if (state == 10) {
                            clearScreen(g, 0);
                            g.drawImage(backgroundImage, 0, 0, 0);
                            helpPageCount = (textLines.length - 1) / 8 + 1;
                            if (helpPage >= helpPageCount || helpPage < 0) {
                                helpPage = (helpPage + helpPageCount) % helpPageCount;
                            }
                            int firstLine = helpPage << 3;
                            for (int line = 0; line < 8 && firstLine + line < textLines.length; line++) {
                                ImageLoader.drawOutlinedString(g, textLines[firstLine + line], 200, (Style.lineHeight + 3) * line + 60, 33, 0, -1);
                            }
                            if (helpPage != 0) {
                                ImageLoader.drawOutlinedString(g, "<<", 185, 215, 17, 0, -1);
                            }
                            if (helpPage != helpPageCount - 1) {
                                ImageLoader.drawOutlinedString(g, ">>", 215, 215, 17, 0, -1);
                            }
                            g.drawImage(backImage, 400, 240, 40);
                        }
                        break;
                    case 14:
                        // Quest screen sub-modes in priority order; confirm (16384) closes the
                        // accept or complete text, shows the reward and then pays it, reopening
                        // the list windows.
                        if (showAcceptText) {
                            if (Input.isPressed(16384)) {
                                showAcceptText = false;
                                ScreenEffects.clearWindow(ScreenEffects.textWindow);
                                ScreenEffects.mainWindow = ScreenEffects.addWindow(CGame.questInfoBox[1], CGame.questInfoBox[2], CGame.questInfoBox[3], CGame.questInfoBox[4], 6, ScreenEffects.windowColor, 3);
                                ScreenEffects.listWindow = ScreenEffects.addWindow(questListBox[1], questListBox[2], questListBox[3], questListBox[4], 6, ScreenEffects.windowColor, 3);
                            }
                        } else if (showCompleteText) {
                            if (Input.isPressed(16384)) {
                                showCompleteText = false;
                                showReward = true;
                            }
                        } else if (showReward) {
                            if (Input.isPressed(16384)) {
                                showReward = false;
                                ScreenEffects.clearWindow(ScreenEffects.textWindow);
                                ScreenEffects.mainWindow = ScreenEffects.addWindow(CGame.questInfoBox[1], CGame.questInfoBox[2], CGame.questInfoBox[3], CGame.questInfoBox[4], 6, ScreenEffects.windowColor, 3);
                                ScreenEffects.listWindow = ScreenEffects.addWindow(questListBox[1], questListBox[2], questListBox[3], questListBox[4], 6, ScreenEffects.windowColor, 3);
                                ScriptEngine.payQuestRewards(questGiver.questIds[questScroll + questCursor]);
                            }
                        } else if (alreadyAccepted) {
                            if (Input.isPressed(16384)) {
                                alreadyAccepted = false;
                            }
                        } else if (alreadyCompleted) {
                            if (Input.isPressed(16384)) {
                                alreadyCompleted = false;
                            }
                        } else if (acceptPrompt) {
                            // Accept prompt: bit 1 picks accept, bit 2 decline; accepting sets
                            // status 1 and shows the quest's accept text.
                            if (Input.isPressed(1)) {
                                confirmChoice = 0;
                            }
                            if (Input.isPressed(2)) {
                                confirmChoice = 1;
                            }
                            if (Input.isPressed(16384)) {
                                switch (confirmChoice) {
                                    case 0:
                                        Quest.all[questGiver.questIds[questScroll + questCursor]].status = 1;
                                        acceptPrompt = false;
                                        confirmChoice = 0;
                                        showAcceptText = true;
                                        ScreenEffects.clearWindow(ScreenEffects.mainWindow);
                                        ScreenEffects.clearWindow(ScreenEffects.listWindow);
                                        ScreenEffects.textWindow = ScreenEffects.addWindow(questTextBox[1], questTextBox[2], questTextBox[3], questTextBox[4], 6, ScreenEffects.windowColor, 3);
                                        break;
                                    case 1:
                                        acceptPrompt = false;
                                        confirmChoice = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            // List navigation keeps the cursor within three rows, scrolling at the
                            // edges and stopping at questCount.
                            if (Input.isPressed(1)) {
                                alreadyCompleted = false;
                                alreadyAccepted = false;
                                if (questCursor == 0) {
                                    if (questScroll != 0) {
                                        questScroll--;
                                    }
                                } else {
                                    questCursor--;
                                }
                            } else if (Input.isPressed(2)) {
                                alreadyCompleted = false;
                                alreadyAccepted = false;
                                if (questScroll + questCursor + 1 < questGiver.questCount) {
                                    if (questCursor < 2) {
                                        questCursor++;
                                    } else {
                                        questScroll++;
                                    }
                                }
                            }
                            // Confirm by status: 0 opens the accept prompt, 99 sets 100 and shows
                            // the completion text, then rewards; 100 shows the already-completed
                            // note, any other the already-accepted note. The 8192 bit returns to
                            // the script.
                            if (Input.isPressed(16384)) {
                                if (Quest.all[questGiver.questIds[questScroll + questCursor]].status == 0) {
                                    acceptPrompt = true;
                                } else if (Quest.all[questGiver.questIds[questScroll + questCursor]].status == 99) {
                                    Quest.all[questGiver.questIds[questScroll + questCursor]].status = 100;
                                    showCompleteText = true;
                                    ScreenEffects.clearWindow(ScreenEffects.mainWindow);
                                    ScreenEffects.clearWindow(ScreenEffects.listWindow);
                                    ScreenEffects.textWindow = ScreenEffects.addWindow(questTextBox[1], questTextBox[2], questTextBox[3], questTextBox[4], 6, ScreenEffects.windowColor, 3);
                                } else if (Quest.all[questGiver.questIds[questScroll + questCursor]].status == 100) {
                                    alreadyCompleted = true;
                                } else {
                                    alreadyAccepted = true;
                                }
                            }
                            if (Input.isPressed(8192)) {
                                setState(16);
                            }
                        }
                        // Drawing follows the same order, so only the active sub-mode is drawn
                        // over the world.
                        if (14 == state) {
                            drawWorld(g);
                            if (ScreenEffects.windowComplete) {
                                if (showAcceptText) {
                                    g.setColor(16711680);
                                    drawQuestText(g, Quest.all[questGiver.questIds[questScroll + questCursor]].acceptText, questTextBox, 16776960, 16776960, false);
                                    break;
                                }
                                if (showCompleteText) {
                                    g.setColor(16711680);
                                    drawQuestText(g, Quest.all[questGiver.questIds[questScroll + questCursor]].completeText, questTextBox, 16776960, 16776960, false);
                                    break;
                                }
                                if (showReward) {
                                    g.setColor(16711680);
                                    drawQuestText(g, new StringBuffer().append("")
                                            .append(describeRewards(questGiver.questIds[questScroll + questCursor])).toString(), questTextBox, 16776960, 16776960,
                                            false);
                                    break;
                                }
                                drawQuestList(g, questListBox, 16777215, 65535);
                                int[] infoBox = CGame.questInfoBox;
                                if (alreadyAccepted) {
                                    g.setColor(65535);
                                    g.drawString("\u4f60\u5df2\u7ecf\u63a5\u53d7\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01",
                                            infoBox[1], infoBox[2], 0);
                                    break;
                                }
                                if (alreadyCompleted) {
                                    g.setColor(65535);
                                    g.drawString("\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01",
                                            infoBox[1], infoBox[2], 0);
                                    break;
                                }
                                if (acceptPrompt) {
                                    g.setColor(65535);
                                    g.drawString(acceptQuestion, infoBox[1], infoBox[2], 0);
                                    switch (confirmChoice) {
                                        case 0:
                                            g.setColor(16777215);
                                            g.drawString("", infoBox[1], infoBox[2] + 20, 0);
                                            g.setColor(65535);
                                            g.drawString("", infoBox[1], infoBox[2] + 40, 0);
                                            break;
                                        case 1:
                                            g.setColor(65535);
                                            g.drawString("", infoBox[1], infoBox[2] + 20, 0);
                                            g.setColor(16777215);
                                            g.drawString("", infoBox[1], infoBox[2] + 40, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                Quest quest = Quest.all[questGiver.questIds[questScroll + questCursor]];
                                String statusText = "";
                                switch (quest.status) {
                                    case 0:
                                        statusText = "";
                                        break;
                                    case 1:
                                        statusText = "";
                                        break;
                                    case 99:
                                        statusText = "\u5df2\u5b8c\u6210,\u672a\u63d0\u4ea4";
                                        break;
                                    case 100:
                                        statusText = "";
                                        break;
                                    default:
                                        break;
                                }
                                String header = new StringBuffer().append(quest.title).append("|")
                                        .append("").append(statusText).toString();
                                String details = new StringBuffer().append(header).append("")
                                        .append(describeRewards(questGiver.questIds[questScroll + questCursor])).toString();
                                g.setColor(65535);
                                // The info text scrolls up 2 pixels a frame and starts again from
                                // the box's bottom once its last line has gone past the top.
                                int bottom = drawWrappedText(g, details, questTextOffset -= 2, infoBox, 20);
                                if (-questTextOffset > bottom - infoBox[2]) {
                                    questTextOffset = infoBox[4];
                                }
                            }
                        }
                        break;
                    case 15:
                        // States 15 to 20 update, then draw only if their update kept the state.
                        updateDialog();
                        if (state == 15) {
                            drawDialog(g);
                        }
                        break;
                    case 16:
                        ScriptEngine.update();
                        if (state == 16) {
                            drawScriptScreen(g);
                        }
                        break;
                    case 17:
                        updateFlight();
                        if (state == 17) {
                            drawWorld(g);
                        }
                        break;
                    case 18:
                        updateQuestion();
                        if (state == 18) {
                            drawQuestion(g);
                        }
                        break;
                    case 19:
                        updateScene();
                        if (state == 19) {
                            drawCutscene(g);
                        }
                        break;
                    case 20:
                        InventoryScreen.update();
                        if (state == 20) {
                            InventoryScreen.paint(g);
                        }
                        break;
                    case 21:
                        // The sound setting follows the highlighted option at once: 0 turns sound
                        // on, anything else off and stops music.
                        if ((menuIndex = moveSelection(SoundMenu.options, menuIndex)) == 0) {
                            StateFlags.soundOn = true;
                        } else {
                            StateFlags.soundOn = false;
                            SoundManager.stopSound(0);
                        }
                        if (Input.isPressed(8192)) {
                            setState(previousState);
                        }
                        if (state == 21) {
                            clearScreen(g, 0);
                            g.drawImage(backgroundImage, 0, 0, 0);
                            g.drawImage(soundPromptImage, 200, 100, 3);
                            if (menuIndex == 0) {
                                g.drawImage(yesSelectedImage, 70, 210, 36);
                                g.drawImage(noImage, 330, 210, 40);
                            } else {
                                g.drawImage(yesImage, 70, 210, 36);
                                g.drawImage(noSelectedImage, 330, 210, 40);
                            }
                            g.drawImage(backImage, 400, 240, 40);
                        }
                        break;
                    case 22:
                        // First-run sound prompt: the 20480 bits turn sound on and start music,
                        // 8192 turns it off; both open the menu.
                        if (Input.isPressed(20480)) {
                            backgroundImage = null;
                            StateFlags.soundOn = true;
                            SoundManager.play(0);
                            setState(2);
                        } else if (Input.isPressed(8192)) {
                            backgroundImage = null;
                            StateFlags.soundOn = false;
                            setState(2);
                        }
                        if (state == 22) {
                            clearScreen(g, 0);
                            g.drawImage(backgroundImage, 0, 0, 0);
                            if (soundPromptImage == null) {
                                soundPromptImage = ImageLoader.loadImage("needSound");
                                yesImage = ImageLoader.loadImage("yes");
                                noImage = ImageLoader.loadImage("");
                                backImage = ImageLoader.loadImage("back");
                            }
                            g.drawImage(soundPromptImage, 200, 100, 3);
                            g.drawImage(yesImage, 0, 240, 36);
                            g.drawImage(noImage, 400, 240, 40);
                        }
                        break;
                    case 23:
                        // Game over: the 8192 bit releases the level and sounds and returns to the
                        // menu.
                        if (Input.isPressed(8192)) {
                            Input.clear();
                            releaseLevel(true);
                            setState(2);
                            SoundManager.releaseAll();
                        }
                        if (state == 23) {
                            if (backgroundImage == null) {
                                backgroundImage = ImageLoader.loadImage("back1");
                            }
                            g.drawImage(backgroundImage, 0, 0, 0);
                            if (deadImage == null) {
                                deadImage = ImageLoader.loadImage("dead");
                            }
                            g.drawImage(deadImage, 200, 100, 3);
                            g.drawImage(backImage, 400, 240, 40);
                        }
                        break;
                    case 24:
                        // The store updates and draws nothing here.
                        StoreScreen.update();
                        if (state == 24) {}
                        break;
                    case 25:
                        ChargePrompt.handleSoftKey(CGame.lastKey, true);
                        if (state == 25) {
                            ChargePrompt.paintPrompt(g, 400, 240, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A second finger clears held input and counts as a normal press.
     */
    @Override
    protected void pointer2Pressed(int x, int y) {
        Input.clear();
        pointerPressed(x, y);
    }

    /**
     * Lifting the second finger releases everything, then presses again where the first finger is.
     */
    @Override
    protected void pointer2Released(int x, int y) {
        pointerReleased(x, y);
        if (pointerCount != 0) {
            pointerPressed(pointerXs[0], pointerYs[0]);
        }
    }

    /**
     * In play, touch pad regions send keypad codes 4, 6, 2, 8, 1 and 3 (52, 54, 50, 56, 49, 51);
     * elsewhere, drags over list screens become single key steps.
     */
    @Override
    protected void pointerDragged(int x, int y) {
        // In play, the touch pad's areas as HeroScene.handleTouch takes taps
        if (state == 4 && ImageLoader.inRect(x, y, new short[]{0, 124, 125, 240})) {
            // Left, right and down are sent again on every drag event; up and the diagonals only
            // when not already held.
            if (ImageLoader.inRect(x, y, new short[]{0, 168, 30, 209})) {
                Input.clear();
                instance.keyPressed(52);
            } else if (ImageLoader.inRect(x, y, new short[]{64, 168, 100, 209})) {
                Input.clear();
                instance.keyPressed(54);
            } else if (ImageLoader.inRect(x, y, new short[]{29, 138, 70, 168})) {
                if (CGame.lastKey != 50) {
                    Input.clear();
                    instance.keyPressed(50);
                }
            } else if (ImageLoader.inRect(x, y, new short[]{28, 208, 70, 240})) {
                Input.clear();
                instance.keyPressed(56);
            } else if (ImageLoader.inRect(x, y, new short[]{0, 136, 30, 168})) {
                if (CGame.lastKey != 49) {
                    Input.clear();
                    instance.keyPressed(49);
                }
            } else if (ImageLoader.inRect(x, y, new short[]{70, 136, 100, 168}) && CGame.lastKey != 51) {
                Input.clear();
                instance.keyPressed(51);
            }
        } else {
            // Swipes count in steps of more than 10 pixels from the anchor, which moves after each
            // step. Example: dragging from y 50 to 75 steps at 61 and again at 72.
            int deltaY;
            int deltaX;
            if (CGame.dragX == -1 && CGame.dragY == -1) {
                CGame.dragX = x;
                CGame.dragY = y;
                deltaY = 0;
                deltaX = 0;
            } else {
                deltaX = x - CGame.dragX;
                deltaY = y - CGame.dragY;
            }
            if (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10) {
                // the list rows of the equipment and bag, quest, shop and exchange screens (uiform.bin)
                if ((state == 20 || state == 7) && ((InventoryScreen.screenId == 2 || InventoryScreen.screenId == 3)
                        && ImageLoader.inRect(x, y, new short[]{80, 10, 300, 130})
                        || InventoryScreen.screenId == 6 && ImageLoader.inRect(x, y, new short[]{8, 30, 190, 134})
                        || (InventoryScreen.screenId == 11 || InventoryScreen.screenId == 13) && ImageLoader.inRect(x, y, new short[]{8, 30, 308, 154}))) {
                    SoundManager.playSound(27, 1);
                    Input.clear();
                    // Mostly vertical swipes send codes 2 or 1, mostly horizontal ones 4 or 3; a
                    // diagonal step of 10 or more on both axes sends nothing.
                    if (Math.abs(deltaX) < 10) {
                        if (deltaY > 0) {
                            instance.keyPressed(2);
                        } else if (deltaY < 0) {
                            instance.keyPressed(1);
                        }
                    } else if (Math.abs(deltaY) < 10) {
                        if (deltaX > 0) {
                            instance.keyPressed(4);
                        } else if (deltaX < 0) {
                            instance.keyPressed(3);
                        }
                    }
                }
                CGame.dragX = x;
                CGame.dragY = y;
            }
        }
    }

    /**
     * A touch leaving the active area counts as a release.
     */
    @Override
    protected void pointerNotInRect(int x, int y) {
        pointerReleased(-1, -1);
    }

    /**
     * Routes a tap by screen: the pause overlay and the story only take their soft key; the
     * inventory has its own handler; play, script, dialog and question go to the player's touch
     * handling; other states map taps to key codes.
     */
    @Override
    public void pointerPressed(int x, int y) {
        if (pausedByNotify) {
            if (inArea(x, y, touchAreas[1])) {
                instance.keyPressed(7);
            }
        } else if (storyPlaying) {
            if (inArea(x, y, touchAreas[1])) {
                instance.keyPressed(35);
            }
        } else if (state == 20) {
            InventoryScreen.handlePointer(x, y);
        } else if (state != 4 && state != 16 && state != 15 && state != 18) {
            switch (state) {
                // Main menu: a tap on an item selects it and sends code 5, choosing it in one tap;
                // with a prompt open only the two soft keys work.
                case 2:
                    if (!overwritePrompt && !noSavePrompt) {
                        if (inArea(x, y, touchAreas[2])) {
                            menuIndex = 0;
                            instance.keyPressed(5);
                            return;
                        }
                        if (inArea(x, y, touchAreas[3])) {
                            menuIndex = 1;
                            instance.keyPressed(5);
                            return;
                        }
                        if (inArea(x, y, touchAreas[4])) {
                            menuIndex = 2;
                            instance.keyPressed(5);
                            return;
                        }
                        if (inArea(x, y, touchAreas[5])) {
                            menuIndex = 3;
                            instance.keyPressed(5);
                            return;
                        }
                        if (inArea(x, y, touchAreas[6])) {
                            menuIndex = 5;
                            instance.keyPressed(5);
                            return;
                        }
                        if (inArea(x, y, touchAreas[7])) {
                            menuIndex = 4;
                            instance.keyPressed(5);
                            return;
                        }
                        if (x > 268 && y > 206 && x < 370 && y < 239) {
                            menuIndex = 6;
                            instance.keyPressed(5);
                        }
                        return;
                    }
                    if (inArea(x, y, touchAreas[12])) {
                        instance.keyPressed(6);
                        return;
                    }
                    if (inArea(x, y, touchAreas[13])) {
                        instance.keyPressed(7);
                    }
                    return;
                case 7:
                    // Pause menu: the first tap on a row selects it, a second tap on the same row
                    // chooses it.
                    for (int row = 0; row < pauseMenuItems.length; row++) {
                        if (x >= pauseMenuX && x <= pauseMenuX + 120 && y > pauseMenuY + 6 + (Style.lineHeight + 5) * row
                                && y < pauseMenuY + 6 + (Style.lineHeight + 5) * (row + 1)) {
                            if (menuIndex == row) {
                                instance.keyPressed(5);
                            } else {
                                menuIndex = row;
                            }
                        }
                    }
                    return;
                case 8:
                    if (inArea(x, y, touchAreas[8])) {
                        instance.keyPressed(6);
                        return;
                    }
                    if (inArea(x, y, touchAreas[9])) {
                        instance.keyPressed(7);
                    }
                    return;
                case 9:
                case 10:
                    // Help and about: page arrows, then the soft key check after the switch.
                    if (inArea(x, y, touchAreas[10])) {
                        instance.keyPressed(3);
                        break;
                    }
                    if (inArea(x, y, touchAreas[11])) {
                        instance.keyPressed(4);
                    }
                    break;
                case 21:
                    // Sound menu: an option's field 4 gives its menuIndex; tapping the selected
                    // option chooses it.
                    if (inArea(x, y, touchAreas[8])) {
                        if (menuIndex == touchAreas[8][4]) {
                            instance.keyPressed(5);
                            return;
                        }
                        menuIndex = touchAreas[8][4];
                        return;
                    }
                    if (inArea(x, y, touchAreas[9])) {
                        if (menuIndex == touchAreas[9][4]) {
                            instance.keyPressed(5);
                            return;
                        }
                        menuIndex = touchAreas[9][4];
                        return;
                    }
                    if (inArea(x, y, touchAreas[1])) {
                        instance.keyPressed(7);
                    }
                    return;
                // The sound prompt only takes the soft keys after the switch.
                case 22:
                    break;
                // Game over and the charge prompt act on a tap anywhere as code 7.
                case 23:
                case 25:
                    instance.keyPressed(7);
                    return;
                case 24:
                    ChargePrompt.handleTouch(x, y);
                    return;
                default:
                    return;
            }
            if (inArea(x, y, touchAreas[0])) {
                instance.keyPressed(6);
            } else if (inArea(x, y, touchAreas[1])) {
                instance.keyPressed(7);
            }
        } else {
            // Play-like states pass the tap to the player.
            player.handleTouch(x, y);
        }
    }

    /**
     * Any release clears all held input.
     */
    @Override
    public void pointerReleased(int x, int y) {
        CGame.lastKey = 0;
        Input.clear();
    }

    /**
     * Frame loop of about 50 ms: update input, repaint and wait for paint, then sleep the rest of
     * the frame.
     */
    @Override
    public void run() {
        while (running) {
            long frameEnd = System.currentTimeMillis() + 50L;
            Input.update();
            repaint();
            serviceRepaints();
            long now = System.currentTimeMillis();
            if (frameEnd > now) {
                long remaining = frameEnd - now;
                try {
                    // When less than 10 ms remain the loop still sleeps 10 ms; when the frame
                    // overran, it does not sleep.
                    if (remaining > 10L) {
                        Thread.sleep(frameEnd - now);
                        continue;
                    }
                    Thread.sleep(10L);
                } catch (InterruptedException e) {}
            }
        }
        // The loop ends when running is cleared, and the app is destroyed.
        if (!running) {
            CMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * Restarts level music on return unless the pause overlay is up; dismissing the overlay
     * restarts it then.
     */
    @Override
    protected void showNotify() {
        if (StateFlags.soundOn && !pausedByNotify) {
            if (levelId != 0 && levelId != 17) {
                if (levelId != 3 && levelId != 4) {
                    if (levelId != 8 && levelId != 12 && levelId != 16 && levelId != 18 && levelId != 19 && levelId != 20 && levelId != 21) {
                        SoundManager.play(30);
                    } else {
                        SoundManager.play(29);
                    }
                } else {
                    SoundManager.play(28);
                }
            } else {
                SoundManager.play(0);
            }
        }
    }
}
