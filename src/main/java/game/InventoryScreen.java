/*
 * Runs the in-game menu screens drawn over the map: a six-button strip, a stats page, equipment
 * slots, a bag that uses or sells items, equipment enhancement, skill upgrades, a quest log,
 * settings, a shop and a material exchange. enterScreen records the requested id on a small stack
 * and loads the shared ItemCursor with the list for that screen. update then reads Input once per
 * frame and branches on activeScreen, while paint draws whichever id is on top of the stack.
 * handlePointer turns touch positions into key codes through the canvas's keyPressed, so key and
 * touch input go through the same update branches. Each popup message is a boolean flag: update
 * clears it on the next release or key, and paint shows it with ImageLoader.drawMessage.
 */
package game;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

import unnamed.GameData;
import unnamed.HeroScene;
import unnamed.ItemData;
import unnamed.Style;
import unnamed.Input;
import unnamed.Loader;
import unnamed.MiniMap;
import unnamed.Camera;
import unnamed.Quest;
import unnamed.QuestIndex;
import unnamed.Rect;
import unnamed.SoundManager;
import unnamed.Sprite;
import unnamed.StateFlags;
import unnamed.TextRenderer;
import unnamed.UiManager;

public final class InventoryScreen {
    /**
     * Refreshed from CGame.player at the start of every update and again whenever screen 0 is
     * entered.
     */
    public static HeroScene player;
    /**
     * One list shared by every screen. enterScreen and the tab handlers refill it with
     * select(listNumber, flag), so it only holds the rows of the screen that loaded it last.
     */
    private static ItemCursor itemList = ItemCursor.instance;
    /**
     * Index of the top entry in screenStack. -1 means the stack is empty; enterScreen
     * pre-increments before it stores, so the first id goes to slot 0.
     */
    private static int stackTop = -1;
    /**
     * Built lazily by showEffect and then reused for every icon on every screen. Each icon draw
     * moves it and sets its action before CGame.drawAnimation.
     */
    public static Sprite effectSprite;
    /**
     * Highlighted button in the six-button strip, kept in 0..5 with wrap-around. Button 5 opens
     * screen 7 and buttons 0-4 open screens 1-5.
     */
    public static int buttonIndex = 0;
    /**
     * Labels for the three equipment slot rows on screen 2. They are indexed by list offset plus
     * row, so that list must not show more than three rows.
     */
    private static final String[] categoryNames = new String[] { "武器", "护甲", "饰品" };
    /**
     * Quest log table built by enterScreen(6): one row per quest id, with columns for the title,
     * the description and the reward text.
     */
    private static String[][] menuRows;
    /**
     * First quest row shown. The selected quest is rowOffset + rowCursor, and at most four rows
     * are shown at once.
     */
    private static int rowOffset = 0;
    /**
     * Highlight position among the visible quest rows, from 0 to min(4, rows) - 1.
     */
    private static int rowCursor = 0;
    /**
     * Five signed differences between a candidate item and the equipped one, taken from stat-array
     * slots 1, 3, 4, 5 and 6. Paint case 2 adds them to the matching player.stats entries to
     * preview the change.
     */
    private static short[] statDiff = new short[5];
    private static boolean errorShown = false;
    /**
     * True while screen 2 shows the candidate list for one slot instead of the three slot rows.
     */
    private static boolean equipping = false;
    /**
     * True while the quantity dialog (screenId 12) is open for selling.
     */
    private static boolean quantityMode = false;
    /**
     * True while the two-option popup (screenId 9) is open for a tab-0 bag item.
     */
    private static boolean sellMode = false;
    private static String equipName;
    private static String equipDesc;
    private static String equipEffectText;
    /**
     * Position in equipItems shown on the enhancement screen. It wraps when two or more items
     * exist.
     */
    private static int equipIndex = 0;
    /**
     * Result of player.getEquippedItems, taken when screen 4 is entered. It may be null, and
     * update and paint then skip all enhancement work.
     */
    private static GameItem[] equipItems;
    /**
     * Set by refreshEquipInfo when the current item reports isMaxLevel. The key then shows the
     * slot-full message instead of rolling.
     */
    private static boolean slotFull = false;
    private static String levelTooLowMsg = "等级不够，无法装备";
    private static boolean enhanceSuccess = false;
    private static String enhanceSuccessMsg = "恭喜，镶嵌成功！";
    private static boolean slotFullShown = false;
    private static String slotFullMsg = "装备插槽已满";
    private static boolean gemShortage = false;
    private static String gemShortageMsg = "宝石不足";
    private static boolean enhanceFailed = false;
    private static String enhanceFailMsg = "很遗憾，打造失败！";
    /**
     * Id that handlePointer switches on. It follows activeScreen, but it is set to 9 or 12 while
     * the sell, quantity or buy dialogs are open, so taps hit the dialog's areas.
     */
    public static int screenId;
    /**
     * Screen whose input update handles. It always equals the id enterScreen left on top of
     * screenStack.
     */
    private static int activeScreen;
    /**
     * Ids of entered screens in order. Re-entering an id that is already stored cuts the stack
     * back to that depth rather than pushing a copy.
     */
    private static int[] screenStack = new int[15];
    /**
     * Taken from CMIDlet.gameCanvas on every enterScreen. handlePointer calls keyPressed on it, so
     * a screen must have been entered before a touch arrives.
     */
    private static CGame gameCanvas;
    /**
     * Set by refreshEquipInfo when the player holds none of the current item's material. It makes
     * the key show the gem shortage message.
     */
    private static boolean noMaterial = false;
    private static boolean sellBlocked = false;
    /**
     * Number of units in the sell dialog, kept in 1..getCount of the current item.
     */
    private static int quantity = 1;
    private static boolean sellDone = false;
    private static boolean skillLevelUp = false;
    private static String levelUpMsg = "恭喜，技能已升级！";
    private static String noSkillPointsMsg = "没有技能点了";
    private static boolean skillMaxed = false;
    private static String skillMaxedText = "技能已达最高等级";
    private static boolean noSkillPoints = false;
    /**
     * Choice in the tab-0 popup: 0 calls eatItem and 1 opens the quantity dialog.
     */
    private static int subOption = 0;
    /**
     * Bag tab 0..3, which loads lists 4..7. Selling from tab 1 uses removeItem; tabs 2 and 3 use
     * consumeItemOf.
     */
    private static int subMenuIndex = 0;
    private static String sellLabelText = "出售";
    private static String cannotSellMsg = "无法出售！";
    private static String sellDoneMsg = "出售成功！";
    /**
     * Its length (four) fixes the number of settings rows. The cursor wraps over it and
     * handlePointer tests one hit area per entry.
     */
    private static final String[] settingLabels = { "", "", "", "" };
    private static int settingsCursor = 0;
    private static boolean confirmReturn = false;
    private static String returnConfirmMsg = "确定返回主菜单?";
    /**
     * Set from outside through setCategory. enterScreen(11) opens shop tab 0 when it is 1 and tab
     * 1 for any other value.
     */
    private static byte category = 0;
    /**
     * Shop tab: 0 shows list 8 and buys with addEquipment; 1 shows list 9 and buys with addItem.
     */
    private static int tabIndex = 0;
    private static boolean buying = false;
    /**
     * Units in the buy dialog. It starts at 1 when the dialog opens and is set to 0 on cancel or
     * screen entry.
     */
    private static int buyCount = 0;
    private static boolean buySuccess = false;
    private static boolean buyFailed = false;
    private static String buySuccessMsg = "购买成功";
    private static String notEnoughGoldMsg = "金钱不足";
    private static int selectedItemType;
    private static boolean exchanging = false;
    private static boolean exchangeFailed = false;
    private static String exchangeSuccessMsg = "兑换成功";
    private static String exchangeFailMsg = "兑换失败，素材不够";
    /**
     * Money paid for each exchange row, indexed by list offset plus row in both update and
     * drawExchangeScreen.
     */
    private static final short[] exchangeRewards = new short[] { 300, 350, 400, 500, 500, 550, 600, 600, 750, 800 };
    /**
     * Bag key of the highlighted exchange material. drawExchangeScreen rewrites it on every paint,
     * so update case 13 uses the value from the most recent frame.
     */
    private static int selectedItemId = 0;
    /**
     * Rectangles as x, y, width, height already in screen space, which is why they are tested with
     * adjust true. Group 0 holds the six strip buttons and group 1 the two buttons of the quantity
     * dialog.
     */
    private static final short[][][] buttonRects = new short[][][] {{{23, 11, 50, 34}, {23, 45, 50, 34}, {23, 79, 50, 34}, {23, 113, 50, 34}, {23, 147, 50, 34}, {23, 181, 50, 34}}, {{103, 140, 33, 22}, {188, 140, 33, 22}}, {{0, 190, 45, 24}, {195, 190, 45, 24}}, {{355, 210, 45, 30}, {0, 210, 45, 30}}, {{70, 210, 260, 30}}};

    public static byte getCategory() {
        return category;
    }

    /**
     * Each case first checks its popup flags, so a message blocks all other input until it is
     * dismissed. Then it handles the list, the keys and the state changes. The release check at
     * the end runs after every case, including cases left through a plain break or break screens.
     */
    public static void update() {
        player=CGame.player;
        GameItem currentItem;
        // The label lets break screens in the sell branch leave this outer switch from inside the
        // inner switch on subMenuIndex.
        screens: switch (activeScreen) {
        case 13:
            if (exchanging || exchangeFailed) {
                // While either exchange message shows, only a release is handled, and it clears
                // both flags.
                if (Input.isReleased()) {
                    exchanging = false;
                    exchangeFailed = false;
                }
            } else {
                // Leaving clears the shared list and returns to whichever state CGame recorded
                // before this one.
                if (Input.isPressed(8192)) {
                    itemList.clear();

                    CGame.setState(CGame.previousState);

                }
                // Exchange spends ten of the selected material and grants exchangeRewards for the
                // highlighted row through addMoney. A missing bag entry or a stack under ten shows
                // the failure message instead.
                if (Input.isPressed(20480)) {
                    // The bag is keyed by the decimal string of the id. selectedItemId already has
                    // the 0x1000 bit set by drawExchangeScreen.
                    GameItem material = (GameItem) CGame.player.bag.get(selectedItemId + "");

                    if (material == null) {
                        exchangeFailed = true;
                        // This break leaves the whole screen switch, so itemList.tick is skipped
                        // on the frame the failure flag is set.
                        break;
                    }
                    if (material.getCount() >= 10) {
                        // Ten units are taken for each exchange. For example, a stack of 25 leaves
                        // 15, while a stack of exactly 10 drops to zero and the bag entry is
                        // removed below.
                        material.attributes[2] -= 10;
                        // exchangeRewards has ten entries, so the exchange list must not have more
                        // than ten rows.
                        CGame.player.addMoney(exchangeRewards[itemList.row() + itemList.offset()]);
                        if (material.getCount() <= 0) {
                            CGame.player.bag.remove(selectedItemId + "");
                        }
                        exchanging = true;
                    } else {
                        exchangeFailed = true;
                    }
                }
                itemList.tick();
            }
            break;

        case 11:
            // The success message clears on release. The failure message instead needs one of the
            // two keys tested below, since the buy dialog stays open behind it.
            if (buySuccess) {
                if (Input.isReleased()) {
                    buySuccess = false;
                }
            } else if (buyFailed) {
                if (Input.isPressed(20480)) {
                    buyFailed = false;
                } else if (Input.isPressed(8192)) {
                    buyFailed = false;
                }

            } else if (buying) {
                // Key 4 never takes buyCount below 1. Key 8 raises it without a limit; the money
                // check caps what is actually bought.
                if (Input.isPressed(4) && buyCount > 1) {
                    buyCount--;
                }
                if (Input.isPressed(8)) {
                    buyCount++;
                }
                // Recomputed every frame from the highlighted item, so the total always matches
                // the count the dialog draws.
                int totalCost = itemList.current().getCost() * buyCount;
                if (Input.isPressed(20480)) {
                    // For example, cost 120 with buyCount 3 needs money of at least 360.
                    if (totalCost > player.money) {
                        buyFailed = true;
                        // Leaving the switch here skips the cancel check below, so buying stays
                        // true and the dialog comes back once the failure message is dismissed.
                        break;
                    } else {
                        buying = false;
                        buySuccess = true;
                        player.addMoney(-totalCost);
                        // One call per unit bought, each with the same highlighted item. For
                        // example, buyCount 3 on tab 1 makes three addItem calls after one
                        // addMoney of minus the total.
                        switch (tabIndex) {
                        case 0:
                            for (int i = 0; i < buyCount; i++) {
                                player.addEquipment(itemList.current());
                            }
                            break;

                        case 1:
                            for (int i = 0; i < buyCount; i++) {
                                player.addItem(itemList.current());
                            }
                            break;
                        }
                        // Sets the pointer routing back from the dialog (12) to the shop list
                        // areas.
                        screenId = 11;
                    }
                }
                if (Input.isPressed(8192)) {
                    buying = false;
                    screenId = 11;
                    buyCount = 0;
                }
            } else {
                // Both keys toggle between the two tabs and reload the list. The list does not
                // tick on that frame, so the same key does not also move the cursor.
                if (Input.isPressed(4) || Input.isPressed(8)) {
                    tabIndex = tabIndex == 0 ? 1 : 0;
                    itemList.select(tabIndex == 0 ? 8 : 9, true);
                } else {
                    itemList.tick();
                }
                if (Input.isPressed(8192) || Input.isPressed(16)) {
                    // A previous state of 16 returns there, and any other previous state goes to
                    // state 4. Either way the list is cleared first.
                    if (CGame.previousState == 16) {
                        itemList.clear();
                        CGame.setState(CGame.previousState);
                    } else {
                        itemList.clear();

                        CGame.setState(4);
                    }
                }
                // Opens the buy dialog with one unit and routes touches to the dialog's areas.
                if (Input.isPressed(20480)) {
                    buyCount = 1;
                    buying = true;
                    screenId = 12;
                }
            }
            break;

        case 7:
            // The cursor wraps over the four settings rows in both directions.
            if (Input.isPressed(1)) {
                settingsCursor--;
                if (settingsCursor < 0) {
                    settingsCursor = settingLabels.length - 1;
                }
            } else if (Input.isPressed(2)) {
                settingsCursor++;
                if (settingsCursor > settingLabels.length - 1) {
                    settingsCursor = 0;
                }
            } else if (Input.isPressed(20480)) {
                // While the return question shows, the key releases the level and switches to
                // state 2 instead of acting on a row.
                if (confirmReturn) {
                    confirmReturn = false;
                    CGame.releaseLevel(true);
                    CGame.setState(2);
                } else {
                    switch (settingsCursor) {
                    case 0:
                        // Turning sound off stops sound 0. Turning it on picks a track from
                        // CGame.levelId: levels 0 and 17 play 0, levels 3 and 4 play 28, the seven
                        // listed levels play 29, and all others play 30.
                        StateFlags.soundOn = !StateFlags.soundOn;
                        if (!StateFlags.soundOn) {
                            SoundManager.stopSound(0);
                        } else if (CGame.levelId != 0 && CGame.levelId != 17) {
                            if (CGame.levelId == 3 || CGame.levelId == 4) {
                                SoundManager.play(28);
                            } else if (CGame.levelId == 8 || CGame.levelId == 12 || CGame.levelId == 16 || CGame.levelId == 18 || CGame.levelId == 19 || CGame.levelId == 20 || CGame.levelId == 21) {
                                SoundManager.play(29);
                            } else {
                                SoundManager.play(30);
                            }
                        } else {
                            SoundManager.play(0);
                        }
                        break;

                    case 1:
                        // drawSettings shows MiniMap.miniScale next to this row, so the label
                        // follows whatever toggleZoom changes.
                        CGame.level.toggleZoom();
                        break;

                    case 2:
                        CGame.setState(9);
                        break;

                    case 3:
                        confirmReturn = true;
                        break;
                    }
                }
            } else if (Input.isPressed(8192)) {
                // The key first closes an open return question and only leaves to state 4 when
                // none is showing.
                if (confirmReturn) {
                    confirmReturn = false;
                } else {
                    CGame.setState(4);
                }
            }
            break;

        case 5:
            // While the no-points or maxed message shows, only a release is handled, and it clears
            // all three message flags at once.
            if (!noSkillPoints && !skillMaxed) {
                // skill level up confirmation
                if (skillLevelUp && Input.isReleased()) {
                    InventoryScreen.skillMaxed = false;
                    noSkillPoints = false;
                    skillLevelUp = false;
                    Input.clear();
                    itemList.reset();
                }
                itemList.tick();
                if (Input.isPressed(8192)) {
                    // Previous states 15, 16 and 18 return to 16 and every other state returns to
                    // 4. Cases 4 and 2 use the same rule.
                    if (CGame.previousState != 15 && CGame.previousState != 16 && CGame.previousState != 18) {
                        CGame.setState(4);
                    } else {
                        CGame.setState(16);
                    }
                } else if (Input.isPressed(20480) || Input.isHeld(20480)) {
                    if (player.stats[36] <= 0) {
                        noSkillPoints = true;
                        SoundManager.playSound(14, 1);
                    } else if (itemList.current().getMaxLevel() < 0) {
                        // already maxed
                        InventoryScreen.skillMaxed = true;
                        SoundManager.playSound(14, 1);
                    } else {
                        // Column 6 of skillInfo gives the level at which the skill is replaced.
                        // For example, with maxTier 3 and attributes[4] at 2, one point raises it
                        // to 3 and the replacement runs.
                        short maxTier = ItemData.skillInfo[itemList.current().getId()][6];
                        player.stats[36]--;
                        itemList.current().attributes[4]++;
                        SoundManager.playSound(13, 1);
                        if (itemList.current().attributes[4] >= maxTier) {
                            GameItem newItem = GameItem.create((short) 2, ItemData.skillInfo[itemList.current().getId()][2]);

                            // Every equips slot that holds this exact object, compared by
                            // reference, gets the new type-2 item built from skillInfo column 2.
                            for (int i = 0; i < player.equips.length; i++) {
                                if (player.equips[i] == itemList.current()) {
                                    player.equips[i] = newItem;
                                }
                            }
                            skillLevelUp = true;
                            SoundManager.playSound(15, 1);
                            Input.clear();
                        }
                    }
                }
            } else if (Input.isReleased()) {
                InventoryScreen.skillMaxed = false;
                noSkillPoints = false;
                skillLevelUp = false;
                Input.clear();
            }
            break;

        case 6:
            if (Input.isPressed(8192)) {
                CGame.setState(4);
            } else if (Input.isPressed(1)) {
                // Up moves the highlight first and scrolls only once it is at the top row. The
                // page shown is the absolute quest index.
                if (rowCursor > 0) {
                    rowCursor--;
                } else if (rowOffset > 0) {
                    rowOffset--;
                }
                UiManager.setActivePage(rowCursor + rowOffset);
            } else if (Input.isPressed(2)) {
                // With six quests the highlight goes down to row 3, then rowOffset rises to 2,
                // which reaches quest 5. With three or fewer quests, menuRows.length - 4 is
                // negative, so the list never scrolls.
                int visibleRows = Math.min(4, menuRows.length);
                if (rowCursor < visibleRows - 1) {
                    rowCursor++;
                } else if (rowOffset < menuRows.length - 4) {
                    rowOffset++;
                }
                UiManager.setActivePage(rowCursor + rowOffset);
            }
            break;

        case 0:
            // Both directions wrap around the six strip buttons.
            if (Input.isPressed(1)) {
                if (buttonIndex > 0) {
                    buttonIndex--;
                } else {
                    buttonIndex = 5;
                }
            }
            if (Input.isPressed(2)) {
                if (buttonIndex < 5) {
                    buttonIndex++;
                } else {
                    buttonIndex = 0;
                }
            }
            // The strip button opens its screen directly through enterScreen, which also pushes or
            // trims the screen stack.
            if (Input.isPressed(20480)) {
                if (buttonIndex == 5) {
                    enterScreen(7);
                } else {
                    enterScreen(buttonIndex + 1);
                }
            }
            if (Input.isPressed(8192)) {
                CGame.setState(4);
            }
            break;

        case 4:
            // The message flags are checked in the same order paint draws them. Success and
            // failure both refresh the texts because the level or the material count has changed.
            if (enhanceSuccess) {
                if (Input.isReleased()) {
                    refreshEquipInfo();
                    enhanceSuccess = false;
                }
            } else if (gemShortage) {
                if (Input.isReleased()) {
                    gemShortage = false;
                }
            } else if (slotFullShown) {
                if (Input.isReleased()) {
                    slotFullShown = false;
                }
            } else if (enhanceFailed) {
                if (Input.isReleased()) {
                    refreshEquipInfo();
                    enhanceFailed = false;
                }
            } else {
                if (Input.isPressed(8192)) {
                    if (CGame.previousState != 15 && CGame.previousState != 16 && CGame.previousState != 18) {
                        CGame.setState(4);
                    } else {
                        CGame.setState(16);
                    }
                }
                // With no equipped items, only the back key above does anything on this screen.
                if (equipItems != null) {
                    if (Input.isPressed(20480)) {
                        if (slotFull) {
                            slotFullShown = true;
                        } else if (noMaterial) {
                            gemShortage = true;
                            SoundManager.playSound(14, 1);
                        } else {
                            // The roll is compared with the item's rate for the next level. For
                            // example, with a rate of 85 a roll of 60 succeeds and a roll of 90
                            // fails.
                            int randomRoll = ImageLoader.randomInt(1, 100);
                            int nextLevel = equipItems[equipIndex].getLevel() + 1;
                            if (randomRoll <= equipItems[equipIndex].getSuccessRate(nextLevel)) {
                                // The item is taken off before levelUp and put back on afterwards.
                                // Success and failure both consume one unit of the item's material
                                // id with 0x1000 set.
                                CGame.player.unequip(equipItems[equipIndex]);
                                equipItems[equipIndex].levelUp();
                                CGame.player.putOnEquip(equipItems[equipIndex]);
                                CGame.player.consumeItem(equipItems[equipIndex].getMaterialId() | 0x1000, 1);
                                enhanceSuccess = true;
                                SoundManager.playSound(15, 1);
                            } else {
                                CGame.player.consumeItem(equipItems[equipIndex].getMaterialId() | 0x1000, 1);
                                enhanceFailed = true;
                                Input.clear();
                                SoundManager.playSound(14, 1);
                            }
                        }
                    } else if (equipItems.length >= 2) {
                        // Left and right step through the equipped items with wrap-around, and
                        // refreshEquipInfo rebuilds the texts and both blocking flags for the new
                        // item.
                        if (Input.isPressed(4)) {
                            --equipIndex;
                            if (equipIndex < 0) {
                                equipIndex = equipItems.length - 1;
                            }
                            refreshEquipInfo();
                        } else if (Input.isPressed(8)) {
                            ++equipIndex;
                            if (equipIndex >= equipItems.length) {
                                equipIndex = 0;
                            }
                            refreshEquipInfo();
                        }
                    }
                }
            }
            break;

        case 3:
            // The sold and cannot-sell messages share one dismiss: any release clears both.
            if (sellBlocked || sellDone) {
                if (Input.isReleased()) {
                    sellBlocked = false;
                    sellDone = false;
                }
            } else if (quantityMode) {
                // Quantity wraps within 1..getCount, the count drawn beside each row on this
                // screen.
                if (Input.isPressed(4)) {
                    if (quantity > 1) {
                        quantity--;
                    } else {
                        quantity = itemList.current().getCount();
                    }
                } else if (Input.isPressed(8)) {
                    if (quantity < itemList.current().getCount()) {
                        quantity++;
                    } else {
                        quantity = 1;
                    }
                } else if (Input.isPressed(20480)) {
                    currentItem = itemList.current();
                    // Payment is half the cost per unit, using integer division on the total. For
                    // example, cost 75 with quantity 3 pays 225 / 2 = 112.
                    switch (subMenuIndex) {
                    case 1:
                        player.removeItem(currentItem, quantity);
                        break;

                    default:
                        player.consumeItemOf(currentItem, quantity);
                        break;
                    }
                    player.addMoney(currentItem.getCost() * quantity / 2);
                    sellDone = true;
                    quantityMode = false;
                    screenId = 3;
                    // A stack sold down to nothing is dropped from the shared list at the cursor
                    // position, so the list matches the bag.
                    if (itemList.current().getCount() <= 0) {
                        itemList.removeAt(itemList.cursor());
                    }
                } else if (Input.isPressed(8192)) {
                    quantityMode = false;
                    screenId = 3;
                }
            } else if (sellMode) {
                // Either of the two keys toggles between the two options, since there are only
                // two.
                if (Input.isPressed(1) || Input.isPressed(2)) {
                    subOption = subOption == 0 ? 1 : 0;
                }
                if (Input.isPressed(20480)) {
                    switch (subOption) {
                    case 0:
                        sellMode = false;
                        // Eating can empty the stack, so its row is removed in the same way as
                        // after a sale.
                        CGame.player.eatItem(itemList.current());
                        if (itemList.current().getCount() <= 0) {
                            itemList.removeAt(itemList.cursor());
                        }
                        screenId = 3;
                        break;

                    case 1:
                        sellMode = false;
                        quantityMode = true;
                        screenId = 12;
                        quantity = 1;
                        break;
                    }
                }
                if (Input.isPressed(8192)) {
                    sellMode = false;
                    screenId = 3;
                }
            } else {
                itemList.tick();
                // The list is reloaded and the cached text is reset only when the tab actually
                // changes, so a frame without a tab key keeps the cursor where it is.
                int previousIndex = subMenuIndex;
                if (Input.isPressed(4)) {
                    if (subMenuIndex > 0) {
                        subMenuIndex--;
                    } else {
                        subMenuIndex = 3;
                    }
                }
                if (Input.isPressed(8)) {
                    if (subMenuIndex < 3) {
                        subMenuIndex++;
                    } else {
                        subMenuIndex = 0;
                    }
                }
                if (previousIndex != subMenuIndex) {
                    UiManager.lastText = -1;
                    switch (subMenuIndex) {
                    case 0:
                        itemList.select(4, true);
                        break;

                    case 1:
                        itemList.select(5, true);
                        break;

                    case 2:
                        itemList.select(6, true);
                        break;

                    case 3:
                        itemList.select(7, true);
                        break;
                    }
                }
                if (Input.isPressed(20480)) {
                    Input.clear();
                    // An empty tab ignores the key, so the dialogs below never open without a
                    // current item.
                    if (itemList.size() <= 0) {
                        break;
                    }
                    currentItem = itemList.current();
                    switch (subMenuIndex) {
                    // Tab 0 opens the eat-or-sell popup. Tabs 1 to 3 go straight to the quantity
                    // dialog when the item can be sold.
                    case 0:
                        sellMode = true;
                        subOption = 0;
                        screenId = 9;
                        break;

                    case 3:
                    case 1:
                    case 2:
                        // Items with cost 0 cannot be sold. The labelled break leaves the whole
                        // switch, but the textScrollY reset after it still runs.
                        if (currentItem.getCost() > 0) {
                            quantityMode = true;
                            screenId = 12;
                            quantity = 1;
                        } else {
                            sellBlocked = true;
                            break screens;
                        }
                        break;
                    }
                }
                if (Input.isPressed(8192)) {
                    CGame.setState(4);
                }
            }
            break;

        case 2:
            // While the level message shows, only a release is handled.
            if (errorShown) {
                if (Input.isReleased()) {
                    errorShown = false;
                }
            } else {
                // tick reports whether the cursor moved. The preview is recomputed only then, and
                // only while a candidate list is open.
                boolean moved = itemList.tick();
                currentItem = itemList.current();
                if (moved && equipping) {
                    computeStatDiff(currentItem);
                }
                if (equipping) {
                    // Leaving the candidate list clears the preview and reloads slot list 0 with
                    // false, where every other reload in this file passes true.
                    if (Input.isPressed(8192)) {
                        equipping = false;
                        computeStatDiff(null);
                        itemList.select(0, false);
                    }
                    if (Input.isPressed(20480)) {
                        // Row 0 of an equip list is the back entry and closes the list without
                        // equipping. A refused putOnEquip shows the level message instead.
                        if (itemList.cursor() == 0 || player.putOnEquip(currentItem)) {
                            equipping = false;
                            computeStatDiff(null);
                            itemList.select(0, false);
                        } else {
                            errorShown = true;
                        }
                    }
                } else {
                    if (Input.isPressed(8192)) {
                        if (CGame.previousState != 15 && CGame.previousState != 16 && CGame.previousState != 18) {
                            CGame.setState(4);
                        } else {
                            CGame.setState(16);
                        }
                    } else if (Input.isPressed(20480)) {
                        // Slot rows 0, 1 and 2 load candidate lists 1, 2 and 3 and read stats 20,
                        // 21 and 24. These are the same stat indices computeStatDiff uses for item
                        // types 0, 1 and 4.
                        equipping = true;
                        switch (itemList.cursor()) {
                        case 0:
                            itemList.select(1, true);
                            selectedItemType = player.stats[20];
                            break;

                        case 1:
                            itemList.select(2, true);
                            selectedItemType = player.stats[21];
                            break;

                        case 2:
                            itemList.select(3, true);
                            selectedItemType = player.stats[24];
                            break;
                        }
                    }
                }
            }
            break;

        case 1:
            if (Input.isPressed(8192)) {
                CGame.setState(4);
            }
            break;
        }
        // Any release resets the shared text scroll, so long texts start from the top again after
        // each input.
        if (Input.isReleased()) {
            UiManager.textScrollY = 0;
        }
    }

    /**
     * Stored until the next enterScreen(11), which picks the starting shop tab from it.
     */
    public static void setCategory(byte cat) {
        InventoryScreen.category = cat;
    }

    /**
     * Makes id the top of the screen stack and resets that screen's state. If the id is already on
     * the stack the stack is cut back to it, so with stack [0, 2] entering 0 leaves [0]; otherwise
     * it is pushed, so [0] with 3 becomes [0, 3]. Screens 1 and 7 need no reset.
     */
    public static void enterScreen(int id) {
        gameCanvas = CMIDlet.gameCanvas;
        screenId = id;
        boolean found = false;
        int i = 0;
        // The linear search runs from the bottom, so the lowest matching entry decides the new
        // depth.
        while (i <= stackTop) {
            if (screenStack[i] == id) {
                found = true;
                stackTop = i;
                activeScreen = screenStack[stackTop];
                break;
            }
            ++i;
        }
        if (!found) {
            activeScreen = id;
            screenStack[++stackTop] = activeScreen;
        }
        // The reset reads activeScreen, which equals id in both the found and the pushed case.
        switch (activeScreen) {
        case 0:
            // Screen 0 only refreshes the player reference; the strip keeps its last highlighted
            // button.
            player = CGame.player;
            return;

        case 2:
            // Screen 2 always opens on the three slot rows with an empty preview.
            equipping = false;
            computeStatDiff(null);
            itemList.select(0, true);
            return;

        case 3:
            quantityMode = false;
            sellMode = false;
            subMenuIndex = 0;
            itemList.select(4, true);
            return;

        case 5:
            itemList.select(10, true);
            Input.clear();
            return;

        case 11:
            buyFailed = false;
            buySuccess = false;
            buyCount = 0;
            buying = false;
            // For example, category 1 opens the tab-0 list 8, and category 0 or 2 opens the tab-1
            // list 9.
            tabIndex = category == 1 ? 0 : 1;
            itemList.select(tabIndex == 0 ? 8 : 9, true);
            return;

        case 6:
            int[] questIds = QuestIndex.listIds();
            // Three columns per quest: title with a status suffix, description, and the text from
            // describeRewards. Status 99 gets one suffix and every other status gets the other.
            menuRows = (String[][]) Array.newInstance(String.class, new int[] { questIds.length, 3 });
            for (int j = 0; j < questIds.length; j++) {
                menuRows[j][0] = Quest.all[questIds[j]].name;
                if (Quest.all[questIds[j]].status == 99) {
                    menuRows[j][0] = new StringBuffer().append(menuRows[j][0]).append("(未提交)").toString();
                } else {
                    menuRows[j][0] = new StringBuffer().append(menuRows[j][0]).append("(未完成)").toString();
                }
                menuRows[j][1] = Quest.all[questIds[j]].description;
                menuRows[j][2] = CGame.describeRewards(questIds[j]);
            }
            // The quest log always opens at the first quest. The cached text and the active page
            // are reset so the first row's texts are drawn fresh.
            rowOffset = 0;
            rowCursor = 0;
            UiManager.lastText = -1;
            UiManager.setActivePage(0);

            return;

        case 4:
            // When the player has no equipped items the method returns early, and equipIndex,
            // noMaterial and slotFull keep their old values.
            equipItems = CGame.player.getEquippedItems();
            if (equipItems == null) {
                return;
            }
            equipIndex = 0;
            noMaterial = false;
            slotFull = false;
            refreshEquipInfo();
            return;

        case 13:
            itemList.select(12, true);
            return;
        }
    }

    /**
     * Checked in priority order. Any shown message turns a tap into key 5. The failure messages
     * turn it into key 6. Areas 21 and 22 of UI group 4 send keys 7 and 6 on every screen. Only
     * then does the tap go to the hit areas of the current screenId, and not at all while the
     * return question shows. On lists, tapping the highlighted row sends key 5 and tapping another
     * row only moves the highlight.
     */
    public static void handlePointer(int x, int y) {
        if (sellBlocked || slotFullShown || gemShortage || sellDone || enhanceSuccess || buySuccess || noSkillPoints || skillMaxed || skillLevelUp || errorShown || exchanging || exchangeFailed) {
            gameCanvas.keyPressed(5);
            SoundManager.playSound(17, 1);
        } else if (enhanceFailed || buyFailed) {
            gameCanvas.keyPressed(6);
            SoundManager.playSound(17, 1);
        } else if (!inRect(x, y, UiManager.getBounds(4, 21), false)) {
            if (inRect(x, y, UiManager.getBounds(4, 22), false)) {
                gameCanvas.keyPressed(6);
                SoundManager.playSound(16, 1);
            } else if (!confirmReturn) {
                short[][] dialogButtons;
                int i;
                boolean handled;
                switch (screenId) {
                case 0:
                    i = 0;
                    // On screen 0 a tapped button is only highlighted and then confirmed through
                    // key 5, and update opens the screen. The other screens call enterScreen
                    // directly.
                    while (i < 6) {
                        if (inRect(x, y, buttonRects[0][i], true)) {
                            buttonIndex = i;
                            gameCanvas.keyPressed(5);
                            SoundManager.playSound(16, 1);
                        }
                        ++i;
                    }
                    break;

                case 7:
                    i = 0;
                    handled = false;
                    while (i < 6) {
                        if (inRect(x, y, buttonRects[0][i], true)) {
                            SoundManager.playSound(16, 1);
                            buttonIndex = i;
                            if (i == 5) {
                                enterScreen(7);
                            } else {
                                enterScreen(buttonIndex + 1);
                            }
                            handled = true;
                            break;
                        }
                        ++i;
                    }
                    if (!handled) {
                        i = 0;
                        while (i < settingLabels.length) {
                            if (inRect(x, y, UiManager.getBounds(7, i + 8), false)) {
                                if (settingsCursor == i) {
                                    SoundManager.playSound(16, 1);
                                    gameCanvas.keyPressed(5);
                                } else {
                                    SoundManager.playSound(27, 1);
                                    settingsCursor = i;
                                }
                            }
                            ++i;
                        }
                    }
                    break;

                case 11:
                    i = 0;
                    while (i < 2) {
                        // The two shop tabs switch and reload the list directly without a key,
                        // unlike the row taps below.
                        if (inRect(x, y, UiManager.getBounds(11, i + 6), false)) {
                            SoundManager.playSound(16, 1);
                            tabIndex = i;
                            itemList.select(tabIndex == 0 ? 8 : 9, true);
                        }
                        ++i;
                    }
                    i = 0;
                    while (i < 5) {
                        if (inRect(x, y, UiManager.getBounds(11, i + 15), false)) {
                            if (itemList.row() == i) {
                                SoundManager.playSound(16, 1);
                                gameCanvas.keyPressed(5);
                            } else {
                                SoundManager.playSound(27, 1);
                                itemList.setRow(i);
                            }
                        }
                        ++i;
                    }
                    break;

                case 4:
                    i = 0;
                    handled = false;
                    while (i < 6) {
                        if (inRect(x, y, buttonRects[0][i], true)) {
                            SoundManager.playSound(16, 1);
                            buttonIndex = i;
                            if (i == 5) {
                                enterScreen(7);
                            } else {
                                enterScreen(buttonIndex + 1);
                            }
                            handled = true;
                            break;
                        }
                        ++i;
                    }
                    if (!handled) {
                        // Screen 4 maps its three areas to keys 5, 4 and 3 instead of changing any
                        // state here.
                        if (inRect(x, y, UiManager.getBounds(4, 1), false)) {
                            SoundManager.playSound(16, 1);
                            gameCanvas.keyPressed(5);
                        } else if (inRect(x, y, UiManager.getBounds(4, 2), false)) {
                            SoundManager.playSound(27, 1);
                            gameCanvas.keyPressed(4);
                        } else if (inRect(x, y, UiManager.getBounds(4, 8), false)) {
                            SoundManager.playSound(27, 1);
                            gameCanvas.keyPressed(3);
                        }
                    }
                    break;

                case 1:
                    i = 0;
                    while (i < 6) {
                        if (inRect(x, y, buttonRects[0][i], true)) {
                            SoundManager.playSound(16, 1);
                            buttonIndex = i;
                            if (i == 5) {
                                enterScreen(7);
                            } else {
                                enterScreen(buttonIndex + 1);
                            }
                        }
                        ++i;
                    }
                    break;

                case 2:
                    i = 0;
                    handled = false;
                    while (i < 6) {
                        if (inRect(x, y, buttonRects[0][i], true)) {
                            SoundManager.playSound(16, 1);
                            buttonIndex = i;
                            if (i == 5) {
                                enterScreen(7);
                            } else {
                                enterScreen(buttonIndex + 1);
                            }
                            handled = true;
                            break;
                        }
                        ++i;
                    }
                    if (!handled) {
                        i = 0;
                        while (i < 3) {
                            if (inRect(x, y, UiManager.getBounds(2, i + 15), false)) {
                                if (itemList.row() == i) {
                                    SoundManager.playSound(16, 1);
                                    gameCanvas.keyPressed(5);
                                } else {
                                    SoundManager.playSound(27, 1);
                                    itemList.setRow(i);
                                }
                            }
                            ++i;
                        }
                        // This runs after any tap that missed the strip, whether or not a
                        // candidate list is open, so the preview follows the highlighted row.
                        computeStatDiff(itemList.current());
                    }
                    break;

                case 5:
                    i = 0;
                    handled = false;
                    while (i < 6) {
                        if (inRect(x, y, buttonRects[0][i], true)) {
                            SoundManager.playSound(16, 1);
                            buttonIndex = i;
                            if (i == 5) {
                                enterScreen(7);
                            } else {
                                enterScreen(buttonIndex + 1);
                            }
                            handled = true;
                            break;
                        }
                        ++i;
                    }
                    if (!handled) {
                        i = 0;
                        while (i < 2) {
                            if (inRect(x, y, UiManager.getBounds(5, i + 9), false)) {
                                if (itemList.row() == i) {
                                    SoundManager.playSound(16, 1);
                                    gameCanvas.keyPressed(5);
                                } else {
                                    SoundManager.playSound(27, 1);
                                    itemList.setRow(i);
                                }
                            }
                            ++i;
                        }
                        // The skill description page follows the cursor after a tap, matching what
                        // the list shows.
                        UiManager.setActivePage(itemList.cursor());
                    }
                    break;

                case 6:
                    i = 0;
                    // Only the rows actually shown are hit-tested. A tap selects the quest at once
                    // without sending a key.
                    while (i < Math.min(4, menuRows.length)) {
                        if (inRect(x, y, UiManager.getBounds(6, i + 10), false)) {
                            SoundManager.playSound(16, 1);
                            rowCursor = i;
                            UiManager.setActivePage(rowOffset + i);
                        }
                        ++i;
                    }
                    break;

                case 3:
                    i = 0;
                    boolean foundTab = false;
                    while (i < 6) {
                        if (inRect(x, y, buttonRects[0][i], true)) {
                            SoundManager.playSound(16, 1);
                            buttonIndex = i;
                            if (i == 5) {
                                enterScreen(7);
                            } else {
                                enterScreen(buttonIndex + 1);
                            }
                            foundTab = true;
                            break;
                        }
                        ++i;
                    }
                    if (!foundTab) {
                        i = 0;
                        // Tapping a bag tab reloads its list every time, even for the tab that is
                        // already active, whereas the key path reloads only when the tab changes.
                        while (i < 4) {
                            if (inRect(x, y, UiManager.getBounds(3, i + 5), false)) {
                                SoundManager.playSound(27, 1);
                                subMenuIndex = i;
                                switch (i) {
                                case 0:
                                    itemList.select(4, true);
                                    break;

                                case 1:
                                    itemList.select(5, true);
                                    break;

                                case 2:
                                    itemList.select(6, true);
                                    break;

                                case 3:
                                    itemList.select(7, true);
                                    break;
                                }
                            }
                            ++i;
                        }
                        i = 0;
                        while (i < 4) {
                            if (inRect(x, y, UiManager.getBounds(3, i + 19), false)) {
                                if (itemList.row() == i) {
                                    SoundManager.playSound(16, 1);
                                    gameCanvas.keyPressed(5);
                                } else {
                                    SoundManager.playSound(27, 1);
                                    itemList.setRow(i);
                                }
                            }
                            ++i;
                        }
                    }
                    break;

                case 9:
                    i = 0;
                    while (i < 2) {
                        if (inRect(x, y, UiManager.getBounds(9, i + 2), false)) {
                            if (subOption == i) {
                                SoundManager.playSound(16, 1);
                                gameCanvas.keyPressed(5);
                            } else {
                                SoundManager.playSound(27, 1);
                                subOption = i;
                            }
                        }
                        ++i;
                    }
                    break;

                case 12:
                    // The quantity and buy dialogs share these two buttons: the first sends key 6
                    // and the second key 7. Areas 2 and 3 of UI group 12 send keys 3 and 4.
                    dialogButtons = buttonRects[1];
                    if (inRect(x, y, dialogButtons[0], true)) {
                        SoundManager.playSound(16, 1);
                        gameCanvas.keyPressed(6);
                    } else if (inRect(x, y, dialogButtons[1], true)) {
                        SoundManager.playSound(17, 1);
                        gameCanvas.keyPressed(7);
                    } else if (inRect(x, y, UiManager.getBounds(12, 2), false)) {
                        SoundManager.playSound(27, 1);
                        gameCanvas.keyPressed(3);
                    } else if (inRect(x, y, UiManager.getBounds(12, 3), false)) {
                        SoundManager.playSound(27, 1);
                        gameCanvas.keyPressed(4);
                    }
                    break;

                case 13:
                    i = 0;
                    while (i < 5) {
                        if (inRect(x, y, UiManager.getBounds(13, i + 9), false)) {
                            if (itemList.row() == i) {
                                SoundManager.playSound(16, 1);
                                gameCanvas.keyPressed(5);
                            } else {
                                SoundManager.playSound(27, 1);
                                itemList.setRow(i);
                            }
                        }
                        ++i;
                    }
                    break;
                }
            }
        } else {
            gameCanvas.keyPressed(7);
            SoundManager.playSound(17, 1);
        }
    }

    /**
     * Centres the shared effect sprite on a UI area and sets the icon's action. An icon id of -1
     * leaves the sprite exactly as it was.
     */
    private static void showEffect(int containerId, int effectId, int frameId) {
        if (frameId != -1) {
            short[] pos = UiManager.getBounds(containerId, effectId);
            // The centre is taken in screen space. For example, bounds {100, 40, 30, 20} with zero
            // offsets give 115, 50.
            int effectX = pos[0] + pos[2] / 2 - UiManager.offsetX;
            int effectY = pos[1] + pos[3] / 2 - UiManager.offsetY;
            short spriteId = GameData.spriteId;
            // The sprite is built once, from the spriteId at that moment. Later calls only move it
            // and change its action, so a changed GameData.spriteId does not rebuild it.
            if (effectSprite == null) {
                effectSprite = new Sprite(GameData.animations[spriteId], effectX, effectY, frameId);
                Loader.currentImages = GameData.imageSets;
            }
            effectSprite.setX(effectX);
            effectSprite.setY(effectY);
            effectSprite.setAction(frameId);
        }
    }

    /**
     * Fills statDiff with the candidate's stat-array values minus those of the item now in the
     * same slot. Null clears all five. For example, a candidate with 30 in slot 1 against an
     * equipped 22 stores +8, and an empty slot compares against 0.
     */
    private static void computeStatDiff(GameItem proposedItem) {
        if (proposedItem == null) {
            for (int i = 0; i < statDiff.length; i++) {
                statDiff[i] = 0;
            }
        } else {
            short[] proposedStats = proposedItem.getStatArray();
            short[] currentStats = null;
            int equipSlot = -1;
            // Item types 0, 1 and 4 map to player stats 20, 21 and 24. Those stats hold the
            // equipped item's key in player.items, and a negative value means nothing is equipped
            // there.
            switch (proposedItem.getType()) {
            default:
                break;

            case 0: // weapon
                equipSlot = 20;
                break;

            case 1: // armor
                equipSlot = 21;
                break;

            case 4: // charm
                equipSlot = 24;
                break;
            }
            if (player.stats[equipSlot] >= 0) {
                GameItem currentItem = (GameItem) player.items.get(String.valueOf(player.stats[equipSlot]));
                if (currentItem != null) {
                    currentStats = currentItem.getStatArray();
                } else {
                    System.out.println("------------------当前武器为空");
                }
            }
            // Each difference is cast back to short because statDiff stores shorts.
            statDiff[0] = (short) (proposedStats[1] - (currentStats != null ? currentStats[1] : 0));
            statDiff[1] = (short) (proposedStats[3] - (currentStats != null ? currentStats[3] : 0));
            statDiff[2] = (short) (proposedStats[4] - (currentStats != null ? currentStats[4] : 0));
            statDiff[3] = (short) (proposedStats[5] - (currentStats != null ? currentStats[5] : 0));
            statDiff[4] = (short) (proposedStats[6] - (currentStats != null ? currentStats[6] : 0));
        }

    }

    /**
     * Draws the map, the optional minimap overlay and the HUD, then dims the full 400x240 area
     * with a translucent fill before drawing the menu that is on top of screenStack. It reads
     * screenStack[stackTop], so enterScreen must have pushed at least one id first.
     */
    public static void paint(Graphics g) {
        int clipX = 0;
        int clipY = 0;
        int clipW = 400;
        int clipH = 240;
        CGame.clearScreen(g, 0);
        Loader.currentImages = GameData.imageSets;
        CGame.level.drawMap(g, Camera.x, Camera.y);
        if (CGame.drawMapOverlay) {
            CGame.level.drawMiniMap(Camera.anchorX, Camera.anchorY, g);
            CGame.level.drawMarkers(g);
        }
        CGame.drawHud(g);
        g.setClip(clipX, clipY, clipW, clipH);
        ImageLoader.fillAlpha(g, clipX, clipY, clipW, clipH, 0x60000000);
        g.setFont(Style.fontNormal);
        int entry;
        short[] ui;
        int rowCount;
        // Drawing follows the stack top rather than screenId, so dialogs are drawn by their parent
        // screen's branch through its own flags.
        switch (screenStack[stackTop]) {
        case 0:
            drawButtons(g, 0);
            UiManager.drawAnimated(g, 0, buttonIndex + 2);
            drawStats(g);
            UiManager.drawAnimated(g, 0, buttonIndex + 2);
            break;

        case 1:
            drawStats(g);
            UiManager.drawAnimated(g, 0, buttonIndex + 2);
            break;

        // Each preview entry shows a player stat plus its difference. Positive values get colour
        // 65280 and the 升 mark, negative values 16711680 and the 降 mark, and zero gets black and a
        // blank mark.
        case 2:
            drawButtons(g, 2);
            entry = 0;
            while (entry < statDiff.length) {
                int column = 0;
                switch (entry) {
                case 0:
                    column = 1;
                    break;

                case 1:
                    column = 3;
                    break;

                case 2:
                    column = 4;
                    break;

                case 3:
                    column = 5;
                    break;

                case 4:
                    column = 6;
                    break;
                }
                String mark;
                int color;
                if (statDiff[entry] > 0) {
                    mark = "升";
                    color = 65280;
                } else if (statDiff[entry] < 0) {
                    mark = "降";
                    color = 16711680;
                } else {
                    mark = " ";
                    color = 0;
                }
                // The fifth value is shown with a percent sign, in areas 34 and 35 rather than the
                // 12 - entry and 32 - entry used by the others.
                if (entry == 4) {
                    UiManager.drawText(g, new StringBuffer().append(CGame.player.stats[column] + statDiff[entry]).append("%").toString(), 2, 34, 0, color, -1, 12 - entry);
                    UiManager.drawText(g, mark, 2, 35, 0, color, -1, 32 - entry);
                } else {
                    UiManager.drawText(g, new StringBuffer().append(CGame.player.stats[column] + statDiff[entry]).append("").toString(), 2, 12 - entry, 0, color, -1, 12 - entry);
                    UiManager.drawText(g, mark, 2, 32 - entry, 0, color, -1, 32 - entry);
                }
                ++entry;
            }
            int k;

            // In the candidate list the row at absolute index 0 is drawn as the back entry,
            // matching update, where cursor 0 closes the list without equipping.
            if (equipping) {
                rowCount = Math.min(itemList.visibleCount(), itemList.size());
                UiManager.drawAnimated(g, 2, itemList.row() + 15);
                for (k = 0; k < rowCount; ++k) {
                    if (itemList.offset() + k == 0) {
                        UiManager.drawText(g, "返回", 2, 15, 0, 0, -1, 15);
                    } else {
                        GameItem item = itemList.itemAt(itemList.offset() + k);
                        UiManager.drawText(g, new StringBuffer().append("装备").append(item.getDisplayName()).toString(), 2, k + 15, 0, 0, -1, 15);
                    }
                }
            } else {
                // The slot view uses three UI areas per row starting at 18: the label, the icon at
                // +19 and the item name at +20. An empty slot shows 未装备.
                UiManager.drawAnimated(g, 2, itemList.row() + 15);
                for (int row = 0; row < itemList.visibleCount(); ++row) {
                    UiManager.drawText(g, categoryNames[itemList.offset() + row], 2, row * 3 + 18, 0, 0, -1, 18);

                    GameItem item = itemList.itemAt(itemList.offset() + row);
                    if (item != null) {
                        UiManager.drawText(g, item.getDisplayName(), 2, row * 3 + 20, 0, 0, -1, 20);
                        showEffect(2, row * 3 + 19, item.getIconId());
                        CGame.drawAnimation(g, effectSprite);

                    } else {
                        UiManager.drawText(g, "未装备", 2, row * 3 + 20, 0, 0, -1, 20);
                    }
                }
            }
            // The scroll bar position follows the cursor, not the list offset.
            if (itemList.size() > 0) {
                drawScrollBar(g, 2, 27, itemList.size(), itemList.visibleCount(), itemList.cursor());
            }
            if (itemList.current() != null) {
                UiManager.drawText(g, itemList.current().getDescription(), 2, 14, 17, 0, -1, itemList.cursor() + 15);
            }
            if (errorShown) {
                ImageLoader.drawMessage(g, levelTooLowMsg, null, null, 14089984, 0);
            }
            UiManager.drawAnimated(g, 0, buttonIndex + 2);
            break;

        case 3:
            drawSellScreen(g);

            UiManager.drawAnimated(g, 0, buttonIndex + 2);
            break;

        // Everything on this screen depends on equipItems, and the strip is drawn in both cases.
        case 4:
            if (equipItems != null) {
                drawButtons(g, 4);
                if (equipItems != null) {
                    Loader.currentImages = GameData.imageSets;
                    showEffect(4, 10, equipItems[equipIndex].getIconId());
                    CGame.drawAnimation(g, effectSprite);
                    UiManager.drawText(g, equipName, 4, 9, 17, 0, -1, 9);
                    ui = UiManager.getBounds(4, 12);
                    // The description can hold several lines, so it is wrapped into area 12
                    // instead of drawn as one text element.
                    TextRenderer.drawWrapped(g, equipDesc, 0, ui[0] - UiManager.offsetX, ui[1] - UiManager.offsetY, ui[2], ui[3], 17, 0, -1);
                    UiManager.drawText(g, equipEffectText, 4, 11, 17, 0, -1, 11);
                    if (enhanceSuccess) {
                        ImageLoader.drawMessage(g, enhanceSuccessMsg, null, null, 14089984, 0);
                    }
                    if (gemShortage) {
                        ImageLoader.drawMessage(g, gemShortageMsg, null, null, 14089984, 0);
                    }
                    if (slotFullShown) {
                        ImageLoader.drawMessage(g, slotFullMsg, null, null, 14089984, 0);
                    }
                    if (enhanceFailed) {
                        ImageLoader.drawMessage(g, enhanceFailMsg, null, null, 14089984, 0);
                    }
                }
            }
            UiManager.drawAnimated(g, 0, buttonIndex + 2);
            break;

        case 5:
            drawRefineScreen(g);
            UiManager.drawAnimated(g, 0, buttonIndex + 2);
            break;

        // Quest titles scroll inside areas 14 and up. The selected quest's description goes to
        // area 8 and its reward text scrolls in area 18.
        case 6:
            drawButtons(g, 6);
            if (menuRows.length > 0) {
                UiManager.drawAnimated(g, 6, rowCursor + 10);
            }
            // k is also the number of rows handlePointer hit-tests on this screen.
            k = Math.min(4, menuRows.length);
            if (menuRows.length > 0) {
                drawScrollBar(g, 6, 9, menuRows.length, 4, rowOffset);
            }

            for (int idx = 0; idx < k; ++idx) {
                ui = UiManager.getBounds(6, idx + 14);
                Rect clipR = new Rect(ui[0] - UiManager.offsetX, ui[1] - UiManager.offsetY, ui[2], ui[3]);
                UiManager.drawScrollingText(g, menuRows[rowOffset + idx][0], clipR, 0, rowOffset + idx);
            }
            // The bounds check keeps an empty quest log from indexing menuRows.
            if (rowCursor + rowOffset < menuRows.length) {
                UiManager.drawText(g, menuRows[rowCursor + rowOffset][1], 6, 8, UiManager.getAnchor(6, 8), 0, -1, rowCursor + rowOffset);
            }
            if (rowCursor + rowOffset < menuRows.length) {
                ui = UiManager.getBounds(6, 18);
                Rect clipR = new Rect(ui[0] - UiManager.offsetX, ui[1] - UiManager.offsetY, ui[2], ui[3]);
                UiManager.drawScrollingText(g, menuRows[rowCursor + rowOffset][2], clipR, 0, rowCursor + rowOffset);
            }
            break;

        case 7:
            drawSettings(g);
            UiManager.drawAnimated(g, 0, buttonIndex + 2);
            break;

        case 11:
            drawBuyScreen(g);
            break;

        case 13:
            drawExchangeScreen(g);
        }
    }

    /**
     * Draws every element listed for UI group id, in order.
     */
    private static void drawButtons(Graphics g, int id) {
        int i = 0;
        while (i < UiManager.uiData[id].length) {
            UiManager.drawElement(g, id, i);
            ++i;
        }
    }

    /**
     * Draws the thumb image on a vertical track, and only when the list is longer than the window.
     * For example, track 100, total 10 and visible 4 give a travel of 100 - 40 = 60; offset 9 puts
     * the thumb at y + 60 * 9 / 9 = y + 60 and offset 0 at y.
     */
    private static void drawScrollBar(Graphics g, int frameId, int ptrId, int total, int visible, int offset) {
        if (total <= visible) {
            return;
        }
        short[] bounds = UiManager.getBounds(frameId, ptrId);
        int x = bounds[0] - UiManager.offsetX;
        int y = bounds[1] - UiManager.offsetY;
        short trackHeight = bounds[3];
        // the thumb travels over the track length not covered by the visible share
        int thumbY = total <= visible ? y : (trackHeight - visible * trackHeight / total) * offset / (total - 1) + y;

        g.drawImage(CGame.slideImage, x - 2, thumbY, 0);

    }

    /**
     * Tests a strictly inside hit, so points on the edges miss. With rect {23, 11, 50, 34}, x from
     * 24 to 72 hits and x = 23 does not. adjust false shifts the point by the UI offset into
     * layout space.
     */
    private static boolean inRect(int x, int y, short[] rect, boolean adjust) {
        if (!adjust) {
            x += UiManager.offsetX;
            y += UiManager.offsetY;
        }
        return x > rect[0] && x < rect[0] + rect[2] && y > rect[1] && y < rect[1] + rect[3];
    }

    /**
     * Rebuilds the name, description and effect texts for equipItems[equipIndex] and sets slotFull
     * and noMaterial, the two flags update checks before rolling. It does nothing when equipItems
     * is null.
     */
    private static void refreshEquipInfo() {
        if (equipItems != null) {
            UiManager.lastText = -1;
            GameItem item = equipItems[equipIndex];
            equipName = item.getDisplayName();
            if (item.isMaxLevel()) {
                equipDesc = "装备插槽已满！";
                equipEffectText = " ";
                slotFull = true;
            } else {
                int nextLevel = item.getLevel() + 1;
                int equipType = item.getType();
                String typeStr;
                if (equipType == 0) {
                    typeStr = "攻击符";
                } else {
                    if (equipType == 1) {
                        typeStr = "防御石";
                    } else {
                        typeStr = "暴击珠";
                    }
                }
                // A material count of zero sets noMaterial, so the next key press shows the gem
                // shortage message instead of rolling.
                int materialCount = CGame.player.getItemCount(item);
                if (materialCount <= 0) {
                    noMaterial = true;
                } else {
                    noMaterial = false;
                }
                // The percentage shown comes from this 11-entry table indexed by the next level,
                // so levels up to 9 are covered. For example, level 3 gives next level 4 and shows
                // 80. The roll in update uses getSuccessRate instead.
                equipDesc = new StringBuffer().append("有").append(typeStr).append(materialCount).append("&").append("已镶嵌宝石").append(item.getLevel() - 1).append("/").append(item.attributes[5] - 1).append("(成功率：").append(new int[] { 100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30 }[nextLevel]).append("%)").toString();
                // The effect text shows the bonus at the next level: slot 4 for type 0, slot 5 for
                // type 1, and slot 6 with a percent sign for every other type.
                short[] bonus = item.computeBonus((short) (item.getLevel() + 1));
                short atkGain = bonus[4];
                short defGain = bonus[5];
                short critGain = bonus[6];
                if (equipType == 0) {
                    equipEffectText = new StringBuffer().append("攻击 + ").append(atkGain).toString();
                } else {
                    if (equipType == 1) {
                        equipEffectText = new StringBuffer().append("防御 + ").append(defGain).toString();
                    } else {
                        equipEffectText = new StringBuffer().append("暴击 + ").append(critGain).append("%").toString();
                    }
                }
                slotFull = false;
            }
        }
    }

    /**
     * Shows the player's numbers in UI group 1. Stat 35 is drawn as a percentage of stat 11, for
     * example 450 * 100 / 900 = 50%. Group 15 is added when stat 37 is non-zero.
     */
    private static void drawStats(Graphics g) {
        drawButtons(g, 1);
        UiManager.drawText(g, new StringBuffer().append(CGame.player.stats[5]).append("").toString(), 1, 14, 0, 0, -1, 14);
        UiManager.drawText(g, new StringBuffer().append(CGame.player.stats[4]).append("").toString(), 1, 15, 0, 0, -1, 15);
        UiManager.drawText(g, new StringBuffer().append(CGame.player.stats[6]).append("%").toString(), 1, 20, 0, 0, -1, 20);
        UiManager.drawText(g, new StringBuffer().append(CGame.player.stats[2]).append("/").append(CGame.player.stats[3]).toString(), 1, 16, 0, 0, -1, 16);
        UiManager.drawText(g, new StringBuffer().append(CGame.player.stats[0]).append("/").append(CGame.player.stats[1]).toString(), 1, 17, 0, 0, -1, 17);
        UiManager.drawText(g, new StringBuffer().append(CGame.player.stats[35] * 100 / CGame.player.stats[11]).append("%").toString(), 1, 18, 0, 0, -1, 18);
        UiManager.drawText(g, new StringBuffer().append(CGame.player.stats[19]).append("").toString(), 1, 19, 0, 0, -1, -1);
        UiManager.drawText(g, new StringBuffer().append(CGame.player.money).append("").toString(), 1, 13, 0, 0, -1, -1);
        if (CGame.player.stats[37] != 0) {
            drawButtons(g, 15);
        }
    }

    /**
     * Highlights the active bag tab by giving its group a visibility and frame just for this
     * drawButtons call, then resets both to -1 so later draws of group 3 are not affected.
     */
    private static void drawSellScreen(Graphics g) {
        int groupId = subMenuIndex + 5;
        short visibility = UiManager.getLevelValue(3, groupId);
        UiManager.setVisibility(3, groupId, visibility);
        UiManager.setFrame(3, groupId, UiManager.getGroup(3, groupId));
        drawButtons(g, 3);
        // The same set-draw-reset pattern is used below for the choice in the two-option popup.
        UiManager.setVisibility(3, groupId, (short) -1);
        UiManager.setFrame(3, groupId, (short) -1);
        int visibleCount = Math.min(itemList.size(), itemList.visibleCount());
        UiManager.drawAnimated(g, 3, itemList.row() + 19);

        for (int i = 0; i < visibleCount; ++i) {
            GameItem item = itemList.itemAt(itemList.offset() + i);
            UiManager.drawText(g, item.getDisplayName(), 3, i * 3 + 24, 0, 0, -1, 24);
            UiManager.drawText(g, new StringBuffer().append(item.getCount()).append("").toString(), 3, i * 3 + 25, 0, 0, -1, 25);
            showEffect(3, i * 3 + 23, item.getIconId());
            CGame.drawAnimation(g, effectSprite);

        }
        if (itemList.current() != null) {
            UiManager.drawText(g, itemList.current().getDescription(), 3, 18, 17, 0, -1, itemList.cursor());
        }

        if (itemList.size() > 0) {
            drawScrollBar(g, 3, 36, itemList.size(), itemList.visibleCount(), itemList.cursor());
        }
        if (sellMode) {
            groupId = subOption + 2;
            visibility = UiManager.getLevelValue(9, groupId);
            UiManager.setVisibility(9, groupId, visibility);
            UiManager.setFrame(9, groupId, UiManager.getGroup(9, groupId));
            drawButtons(g, 9);
            UiManager.setVisibility(9, groupId, (short) -1);
            UiManager.setFrame(9, groupId, (short) -1);
        } else if (quantityMode) {

            drawButtons(g, 12);
            UiManager.drawText(g, sellLabelText, 12, 5, 17, 240895, -1, 5);
            UiManager.drawText(g, itemList.current().getDisplayName(), 12, 7, 17, 0, -1, 7);
            UiManager.drawText(g, new StringBuffer().append(quantity).append("").toString(), 12, 4, 17, 0, -1, 4);
            // Shows the same half-price integer total that update pays, so the dialog and the
            // payment agree.
            UiManager.drawText(g, new StringBuffer().append(quantity * itemList.current().getCost() / 2).append("").toString(), 12, 6, 17, 0, -1, 6);
        }
        if (sellBlocked) {
            ImageLoader.drawMessage(g, cannotSellMsg, null, null, 14089984, 0);
        } else if (sellDone) {
            ImageLoader.drawMessage(g, sellDoneMsg, null, null, 14089984, 0);
        }
    }

    /**
     * Draws the skill list with a progress bar for each row, the remaining skill points, the
     * description and the skill messages.
     */
    private static void drawRefineScreen(Graphics g) {

        drawButtons(g, 5);
        UiManager.drawText(g, new StringBuffer().append(player.stats[36]).append("").toString(), 5, 13, 17, 0, -1, 13);

        UiManager.drawAnimated(g, 5, itemList.row() + 6);
        for (int row = 0; row < Math.min(itemList.visibleCount(), itemList.size()); ++row) {
            short[] unit = UiManager.getBounds(5, row + 9);
            Rect clip = new Rect(unit[0] - UiManager.offsetX, unit[1] - UiManager.offsetY, unit[2], unit[3]);
            short maxLevel = ItemData.skillInfo[itemList.itemAt(itemList.offset() + row).getId()][6];
            short currentLevel = itemList.itemAt(itemList.offset() + row).attributes[4];
            // A maximum of 0 skips the bar, which also keeps the width division below from
            // dividing by zero.
            if (maxLevel > 0) {
                // The bar is a clipped strip of the menu background, 6 pixels below the row's top.
                // For example, a 120-pixel row at level 2 of 5 shows 48 pixels.
                int w = unit[2] * currentLevel / maxLevel;
                g.setClip(unit[0] - UiManager.offsetX, unit[1] - UiManager.offsetY + 6, w, unit[3]);
                g.drawImage(CGame.menuBackground, unit[0] - UiManager.offsetX, unit[1] - UiManager.offsetY + 6, 0);
            }
            // The second drawScrollingText argument is 0 for the highlighted row and 1 for the
            // others.
            UiManager.drawScrollingText(g, new StringBuffer().append(itemList.itemAt(itemList.offset() + row).getDisplayName()).append(" ").append(currentLevel).append("/").append(maxLevel).toString(), clip, 0, row == itemList.row() ? 0 : 1);
        }

        UiManager.drawText(g, itemList.current().getDescription(), 5, 4, 17, 0, -1, itemList.cursor());
        if (CGame.player.stats[37] != 0) {
            drawButtons(g, 15);
        }
        if (skillLevelUp) {
            ImageLoader.drawMessage(g, levelUpMsg, null, null, 14089984, 0);
        } else if (noSkillPoints) {
            ImageLoader.drawMessage(g, noSkillPointsMsg, null, null, 14089984, 0);
        } else if (skillMaxed) {
            ImageLoader.drawMessage(g, skillMaxedText, null, null, 14089984, 0);
        }
    }

    /**
     * While the return question is open it replaces the settings rows entirely; otherwise the rows
     * are drawn with the current zoom and sound values.
     */
    private static void drawSettings(Graphics g) {
        drawButtons(g, 7);
        if (confirmReturn) {
            ImageLoader.drawMessage(g, returnConfirmMsg, null, null, 14089984, 0);
        } else {
            UiManager.drawText(g, "- 设置 -", 7, 3, 17, 240895, 0, 0);
            UiManager.drawAnimated(g, 7, settingsCursor + 4);
            for (int j = 0; j < settingLabels.length; ++j) {
                UiManager.drawText(g, settingLabels[j], 7, j + 8, 33, 0, -1, 0);
            }
            g.setFont(Style.fontSmall);
            // Both values switch to the small font, which stays set on g after this method
            // returns.
            UiManager.drawText(g, MiniMap.miniScale == 1 ? "大" : "小", 7, 13, 17, 0, -1, 0);
            UiManager.drawText(g, StateFlags.soundOn ? "开" : "关", 7, 12, 17, 0, -1, 0);
        }
    }

    /**
     * Draws the shop tabs, the money, the item rows with icons and prices, and the buy dialog and
     * its messages when their flags are set.
     */
    private static void drawBuyScreen(Graphics g) {
        drawButtons(g, 11);

        UiManager.drawAnimated(g, 11, tabIndex + 6);
        UiManager.drawElement(g, 11, 10);
        UiManager.drawElement(g, 11, 12);
        UiManager.drawText(g, new StringBuffer().append(player.money).append("").toString(), 11, 20, 17, 0, -1, 20);
        int visibleCount = Math.min(itemList.visibleCount(), itemList.size());
        UiManager.drawAnimated(g, 11, itemList.row() + 15);
        // Each row uses two icon and name areas (22 + 2i and 23 + 2i) and one price area at 32 +
        // i.
        for (int i = 0; i < visibleCount; ++i) {
            GameItem item = itemList.itemAt(itemList.offset() + i);
            UiManager.drawText(g, item.getDisplayName(), 11, (i << 1) + 23, 0, 0, -1, 29);
            showEffect(11, (i << 1) + 22, item.getIconId());
            CGame.drawAnimation(g, effectSprite);

            UiManager.drawText(g, new StringBuffer().append(item.getCost()).append("").toString(), 11, i + 32, 0, 0, -1, 32);

        }
        if (itemList.size() > 0) {
            drawScrollBar(g, 11, 21, itemList.size(), itemList.visibleCount(), itemList.cursor());
        }

        if (itemList.current() != null) {

            UiManager.drawText(g, itemList.current().getDescription(), 11, 14, 17, 0, -1, itemList.cursor());
        }

        if (buying) {
            drawButtons(g, 12);
            UiManager.drawText(g, "购买", 12, 5, 17, 240895, -1, 5);
            UiManager.drawText(g, itemList.current().getDisplayName(), 12, 7, 17, 0, -1, 7);
            UiManager.drawText(g, new StringBuffer().append(buyCount).append("").toString(), 12, 4, 17, 0, -1, 4);
            // The total is computed the same way update computes it, so the dialog shows exactly
            // what will be charged.
            UiManager.drawText(g, new StringBuffer().append(itemList.current().getCost() * buyCount).append("").toString(), 12, 6, 17, 0, -1, 6);
        }

        if (buySuccess) {

            ImageLoader.drawMessage(g, buySuccessMsg, null, null, 14089984, 0);
        } else if (buyFailed) {

            ImageLoader.drawMessage(g, notEnoughGoldMsg, null, null, 14089984, 0);
        }
    }

    /**
     * Draws the exchange rows with their rewards, then how many of the highlighted material the
     * player holds, and the player's money.
     */
    private static void drawExchangeScreen(Graphics g) {

        drawButtons(g, 13);

        UiManager.drawAnimated(g, 13, itemList.row() + 9);
        UiManager.drawElement(g, 13, itemList.row() + 40);

        int visibleCount = Math.min(itemList.visibleCount(), itemList.size());

        for (int i = 0; i < visibleCount; ++i) {
            GameItem item = itemList.itemAt(itemList.offset() + i);
            UiManager.drawText(g, new StringBuffer().append(item.getDisplayName()).append("x10").toString(), 13, i + 24, 0, 0, -1, -1);
            UiManager.drawText(g, new StringBuffer().append(exchangeRewards[itemList.offset() + i]).append("").toString(), 13, i + 31, 0, 0, -1, -1);
            showEffect(13, i + 17, item.getIconId());
            CGame.drawAnimation(g, effectSprite);
        }

        // This also sets the bag key that update case 13 spends from, using the highlighted row's
        // attributes[1] with 0x1000 set.
        selectedItemId = (short) (itemList.current().attributes[1] | 0x1000);
        GameItem selectedItem = (GameItem) CGame.player.bag.get(selectedItemId + "");
        // A material missing from the bag is shown as 0 rather than skipped.
        short itemCount = selectedItem != null ? selectedItem.getCount() : 0;
        UiManager.drawText(g, new StringBuffer().append(itemCount).append("").toString(), 13, 39, 0, 0, -1, -1);
        UiManager.drawText(g, new StringBuffer().append(CGame.player.money).append("").toString(), 13, 38, 0, 0, -1, -1);
        if (itemList.size() > 0) {
            drawScrollBar(g, 13, 6, itemList.size(), itemList.visibleCount(), itemList.cursor());
        }
        if (exchanging) {
            ImageLoader.drawMessage(g, exchangeSuccessMsg, null, null, 14089984, 0);
        } else if (exchangeFailed) {
            ImageLoader.drawMessage(g, exchangeFailMsg, null, null, 14089984, 0);
        }
    }
}
