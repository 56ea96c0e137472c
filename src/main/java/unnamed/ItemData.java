package unnamed;

/**
 * Item, skill, hero and monster tables. Stat rows use the hero's stat slots: 0 hp, 1 max hp, 2 mp,
 * 3 max mp, 4 attack, 5 defense, 6 crit %, 11 exp to the next level. Texts are {name, description,
 * extra}; '&' in a description breaks the line.
 */
public final class ItemData {
    /** Equipment {kind, cost, required level, type}: type 0 weapon, 1 armor, 4 charm. */
    public static final short[][] equipmentInfo = {
        {0, 50, 1, 0}, {0, 120, 2, 0}, {0, 300, 3, 0}, {1, 80, 1, 1}, {2, 100, 1, 4}
    };
    public static final short[][] equipmentStats = {
        {0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 15, 0, 5, 0, 0, 0, 0, 0},
        {0, 20, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 10, 0, 0, 3, 0, 0, 0, 0, 0}
    };
    /** extra: "" or k * 1000 + l, the suit-part frames a weapon puts on the hero. */
    public static final String[][] equipmentTexts = {
        {"木剑", "练习用的木剑", ""},
        {"长枪", "铁头长枪", ""},
        {"天剑", "传说中的剑", ""},
        {"布甲", "粗布缝的护甲", ""},
        {"护身符", "保佑平安", ""}
    };

    /**
     * Props {kind, cost, required level, type}: kind 0 usable, 1 exchange material, 2 enhance gem.
     * 0..2 HP food and 3..5 MP food (the hot keys use them in that order), 6 levels the hero up,
     * 7..16 the ten exchange materials, 17..19 the gems of GameItem.getMaterialId.
     */
    public static final short[][] propInfo = {
        {0, 20, 1, 0}, {0, 50, 1, 0}, {0, 120, 1, 0},
        {0, 20, 1, 1}, {0, 50, 1, 1}, {0, 120, 1, 1},
        {0, 500, 1, 4},
        {1, 10, 1, 0}, {1, 10, 1, 0}, {1, 15, 1, 0}, {1, 15, 1, 0}, {1, 20, 1, 0},
        {1, 20, 1, 0}, {1, 25, 1, 0}, {1, 25, 1, 0}, {1, 30, 1, 0}, {1, 30, 1, 0},
        {2, 100, 1, 0}, {2, 100, 1, 1}, {2, 100, 1, 4}
    };
    /** Added to the hero's stats on use. */
    public static final short[][] propStats = new short[20][12];
    public static final String[][] propTexts = {
        {"馒头", "生命+50", ""}, {"烧饼", "生命+120", ""}, {"烤鸭", "生命+300", ""},
        {"青菜", "魔法+30", ""}, {"豆腐", "魔法+80", ""}, {"鱼汤", "魔法+200", ""},
        {"经验书", "读后升一级", ""},
        {"铜矿", "十个可兑换金钱", ""}, {"铁矿", "十个可兑换金钱", ""}, {"银矿", "十个可兑换金钱", ""},
        {"金矿", "十个可兑换金钱", ""}, {"木材", "十个可兑换金钱", ""}, {"皮革", "十个可兑换金钱", ""},
        {"丝绸", "十个可兑换金钱", ""}, {"玉石", "十个可兑换金钱", ""}, {"水晶", "十个可兑换金钱", ""},
        {"灵石", "十个可兑换金钱", ""},
        {"攻击符", "强化武器用", ""}, {"防御石", "强化护甲用", ""}, {"暴击珠", "强化饰品用", ""}
    };

    /**
     * Skills {kind (hero), type, next tier id (-1 = top tier), 0, 0, 0, points per tier}. Column 6
     * is also the price, and the MP cost less 20.
     */
    public static final short[][] skillInfo = {
        {0, 0, 1, 0, 0, 0, 3}, {0, 0, -1, 0, 0, 0, 5},
        {0, 1, 3, 0, 0, 0, 3}, {0, 1, -1, 0, 0, 0, 5},
        {1, 0, 5, 0, 0, 0, 3}, {1, 0, -1, 0, 0, 0, 5},
        {1, 1, 7, 0, 0, 0, 3}, {1, 1, -1, 0, 0, 0, 5}
    };
    /** Slot 4 is the skill's damage. */
    public static final short[][] skillStats = {
        {0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0}
    };
    public static final String[][] skillTexts = {
        {"火球术", "发出火球", ""}, {"烈焰术", "发出大火球", ""},
        {"旋风斩", "挥刀横扫", ""}, {"龙卷斩", "挥刀狂扫", ""},
        {"冰锥术", "发出冰锥", ""}, {"暴雪术", "召唤暴雪", ""},
        {"召唤术", "召唤帮手", ""}, {"群召术", "召唤更多帮手", ""}
    };

    /** Shop lists per category, opened by InventoryScreen.setCategory then screen 11. */
    public static final short[][] shopEquipment = {{1, 3, 4}, {1, 2, 3, 4}};
    public static final short[][] shopProps = {{0, 1, 3, 4, 17, 18, 19}, {0, 3, 6}};
    public static final short[][] shopSkills = {{}, {}};

    /** Per hero side: [0] equipSets row, [3] first skill, [5] second skill. */
    public static final short[][] heroTable = {{0, 0, 0, 0, 0, 2}, {0, 0, 0, 4, 0, 6}};
    /** Equipment ids each equipSets row allows. */
    public static final short[][] equipSets = {{0, 1, 2, 3, 4}};
    /** [0][0]: the weapon a new game starts with, negative for none. */
    public static final short[][] startItems = {{0}};

    /** Fills the prop effects: HP for the HP food, MP for the MP food. */
    public static void load() {
        short[] hp = {50, 120, 300};
        short[] mp = {30, 80, 200};
        for (int i = 0; i < 3; i++) {
            propStats[i][0] = hp[i];
            propStats[i + 3][2] = mp[i];
        }
    }
}
