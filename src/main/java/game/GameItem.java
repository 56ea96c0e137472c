/*
 * Represents one player item as a six-slot attributes array: [0] category (0 equipment, 1 prop, 2
 * skill), [1] id into the ItemData tables, [2] count, [3] a packed value, [4] level and [5]
 * maximum level. create fills these slots and, for equipment, copies the base stats. levelUp and
 * updateStats then rebuild equipment stats as baseStats plus the computeBonus result for the
 * current level. Most getters switch on the category and read the matching ItemData table.
 * Equality and hashing rest on the display name, which for equipment includes the level.
 */
package game;

import unnamed.ItemData;

/** 玩家的虚拟物品的一种抽象 */
public final class GameItem {
    /** 强化成功率的表 */
    private static int successRates[] = { 100, 100, 90, 90, 90, 80, 80, 80, 70, 60, 50, };

    /** 物品的类型、编号、等级等数据 */
    public short attributes[] = new short[6];

    /** 装备的基础属性 */
    private short baseStats[] = new short[12];

    /** 装备的基础属性加上等级对应的加成 */
    public short stats[] = new short[12];

    /** setMagic 只生效一次的标记 */
    private boolean initialized;

    /** 等级达到9以后第一次取经验值时返回0 */
    private boolean bonusPending = true;

    public static GameItem create(short traitType, short itemId) {
        if (itemId < 0 || traitType < 0) {
            return null;
        }

        GameItem newItem = new GameItem();
        newItem.attributes[0] = traitType;
        newItem.attributes[1] = itemId;
        // Packs the category above bit 12 and the id below it: category 1 with id 7 gives 4096 + 7
        // = 4103. Values stay distinct only for ids below 4096.
        newItem.attributes[3] = (short) ((traitType << 12) | itemId);

        // Equipment starts at level 1 of 10 with stats equal to baseStats, which matches
        // computeBonus giving no bonus at level 1.
        if (newItem.attributes[0] == 0) {// 如果是装备
            System.arraycopy(ItemData.equipmentStats[newItem.attributes[1]], 0, newItem.baseStats, 0, newItem.baseStats.length);
            System.arraycopy(ItemData.equipmentStats[newItem.attributes[1]], 0, newItem.stats, 0, newItem.stats.length);
            newItem.attributes[4] = 1;
            newItem.attributes[5] = 10;

        } else if (newItem.attributes[0] == 2) {// 如果是技能
            // Skills copy only stats, leaving baseStats zero. Props copy nothing, because
            // getStatArray reads their row from ItemData.propStats.
            System.arraycopy(ItemData.skillStats[newItem.attributes[1]], 0, newItem.stats, 0, newItem.stats.length);
        }

        return newItem;
    }

    /**
     * Equipment names include the level, so the same equipment at levels 3 and 4 does not match.
     */
    public static final boolean hasSameName(GameItem item1, GameItem item2) {
        return item1.getDisplayName().equals(item2.getDisplayName());
    }

    public static final GameItem[] createStartItems() {
        GameItem items[] = new GameItem[10];//创建物品数组
        for (short i = 0, len = (short) items.length; i < len; i++) {
            items[i] = create((short) 1, (short) (i + 7));
        }
        return items;
    }

    public static final GameItem[] createItems(byte category, byte traitType) {
        // All three lengths are read whatever traitType is, so category must index every shop
        // table.
        final int count[] = {
            ItemData.shopEquipment[category].length,
            ItemData.shopProps[category].length,
            ItemData.shopSkills[category].length
        };
        
        switch (traitType) {//根据物品类型加以区分  
            case 0: { // 装备
                // A negative id in a shop table leaves a null slot, because create returns null
                // for it.
                GameItem[] items = new GameItem[count[traitType]];
                for (int i = 0, len = items.length; i < len; i++) {
                    items[i] = GameItem.create((short) 0, ItemData.shopEquipment[category][i]);
                }
                return items;                   
            }           
            case 1: { // 道具
                GameItem[] items = new GameItem[count[traitType]];
                for (int i = 0, len = items.length; i < len; i++) {
                    items[i] = GameItem.create((short) 1, ItemData.shopProps[category][i]);
                }
                return items;
            }  	

            case 2: { // 技能
                GameItem[] items = new GameItem[count[traitType]];
                for (int i = 0, len = items.length; i < len; i++) {
                    items[i] = GameItem.create((short) 2, ItemData.shopSkills[category][i]);
                }
                return items;
            }    
        }
        return null;
    }

    /** 返回要显示的图片id */
    public final int getIconId() {
        // Type 0 maps to 17, type 1 to 18, type 4 to 19 and any other type to 17. getMaterialId
        // uses the same ids but sends other types to 19.
        switch (getType()) {
            case 0:// attack
                return 17;
            case 1:// guard
                return 18;
            case 4:
                return 19;
        }
        return 17;
    }

    /** 返回强化成功的百分比 */
    final int getSuccessRate(int level) {
        // successRates covers levels 0..10; a higher level throws.
        if (level < 9) {
            return successRates[level];
        }
        // From level 9 on, the first call for this item returns 0 and clears bonusPending; later
        // calls read the table. For example, level 9 gives 0 once and then 60. The flag is never
        // set back.
        if (bonusPending) {
            bonusPending = false;
            return 0;
        }
        return successRates[level];
    }

    /** 返回显示名称，装备附带等级 */
    public final String getDisplayName() {
        switch (attributes[0]) {
            case 0:
                // At max level the name gets 满级; otherwise it gets the level, e.g. level 3 gives
                // name + "3级".
                return (attributes[4] == attributes[5] ? ItemData.equipmentTexts[attributes[1]][0] + "满级" : ItemData.equipmentTexts[attributes[1]][0] + this.attributes[4] + "级");
            case 1:
                return ItemData.propTexts[attributes[1]][0];
            case 2:
                return ItemData.skillTexts[attributes[1]][0];
        }
        return "未命名";
    }

    public final short getId() {
        return this.attributes[1];
    }

    public final short getRequiredLevel(int index) {
        switch (attributes[0]) {
            case 0:
                return ItemData.equipmentInfo[attributes[1]][2];
            case 1:
                return ItemData.propInfo[attributes[1]][2];
            case 2:
                return ItemData.skillInfo[attributes[1]][2];
        }
        return -1;
    }

    public final void levelUp() {
        // Stats are rebuilt from baseStats rather than added to, so repeated level-ups never stack
        // old bonuses.
        attributes[4]++;
        updateStats();
    }

    public final void setMagic(int value) {
        // Only the first call takes effect, replacing the value packed by create.
        if (!initialized) {
            initialized = true;
            this.attributes[3] = (short) value;
        }
    }

    public final void setLevel(short level) {
        // Stats are not recomputed here; updateStats must run to apply the new level's bonus.
        this.attributes[4] = level;
    }

    public final boolean isMaxLevel() {
        return attributes[4] == attributes[5];
    }

    public final short[] getStatArray() {
        // Equipment and skills return the item's own stats array, so writes into it change the
        // item. Props return the shared ItemData row.
        switch (attributes[0]) {
            case 0:
            case 2:
                return stats;
            case 1:
                return ItemData.propStats[attributes[1]];
        }
        return null;
    }

    /** 根据等级计算各项属性的加成 */
    public final short[] computeBonus(short level) {
        short lvl = (short) (level - 1);
        short[] bonus = new short[12];
        // The type picks the one stat slot that gets a bonus: slot 4 for type 0, 5 for type 1, 6
        // for type 4. Any other type gets an all-zero array.
        switch (getType()) {
            // 攻击加成
            case 0:
                // Doubles per level: level 2 gives 2 << 0 = 2, level 3 gives 4, and level 10 gives
                // 2 << 8 = 512. At level 1 the shift count is -1, which Java masks to 31, and 2 <<
                // 31 is 0.
                bonus[4] = (short) (2 << (lvl - 1));
                break;
            // 防御加成
            case 1:
                bonus[5] = (short) (2 << (lvl - 1));
                break;
            // 暴击加成
            case 4:
                // Levels 1..9 give 0..16 in steps of 2; the maximum level gives 25.
                if (level == attributes[5]) {
                    bonus[6] = 25;
                } else {
                    bonus[6] = (short) (lvl * 2);
                }
                break;

        }
        return bonus;
    }

    /** 技能返回配置中的等级，其他类型返回-1 */
    final int getMaxLevel() {
        return attributes[0] != 2 ? -1 : ItemData.skillInfo[attributes[1]][2];
    }

    public final String getDescription() {
        StringBuffer description;
        switch (attributes[0]) {
            // Lists the required level, then each positive stat joined by &. Attack 12 with crit 5
            // gives "需要等级 N&攻击+ 12&暴击+ 5%"; zero stats are left out.
            case 0:
                description = new StringBuffer();
                description.append("需要等级 " + getRequiredLevel(2));
                if (stats[4] > 0) {
                    description.append("&攻击+ " + stats[4]);
                }
                if (stats[5] > 0) {
                    description.append("&防御+ " + stats[5]);
                }
                if (stats[6] > 0) {
                    description.append("&暴击+ " + stats[6] + "%");
                }
                if (stats[1] > 0) {
                    description.append("&生命+ " + stats[1]);
                }
                if (stats[3] > 0) {
                    description.append("&魔法+ " + stats[3]);
                }
                return description.toString();
            case 1:
                return ItemData.propTexts[attributes[1]][1];
            case 2:
                return ItemData.skillTexts [attributes[1]][1];
        }
        return "无描述";
    }

    public final short getCount() {
        return this.attributes[2];
    }

    /** 根据当前等级重新计算属性 */
    public final void updateStats() {
        // Each slot becomes base plus bonus cast to short, so a sum above 32767 wraps.
        short bonus[] = computeBonus(attributes[4]);
        for (int i = 0; i < stats.length; i++) {
            stats[i] = (short) (baseStats[i] + bonus[i]);
        }
    }

    public final String getExtraText() {
        switch (attributes[0]) {
            case 0:
                return ItemData.equipmentTexts[attributes[1]][2];
            case 1:
                return ItemData.propTexts[attributes[1]][2];
            case 2:
                return ItemData.skillTexts[attributes[1]][2];
        }
        return "无描述";
    }

    public final short getCost() {
        switch (attributes[0]) {
            case 0:
                // Cost rises 20 per level above 1: a base of 100 at level 3 gives 100 + 60 - 20 =
                // 140.
                return (short) (ItemData.equipmentInfo[attributes[1]][1] + (attributes[4] * 20 - 20));
            case 1:
                return ItemData.propInfo[attributes[1]][1];
            case 2:
                return ItemData.skillInfo[attributes[1]][6];
        }
        return -1;
    }

    /** 根据item的类别，分别去不同的数组里读取 */
    public final short getType() {
        switch (attributes[0]) {
            case 0:
                return ItemData.equipmentInfo[attributes[1]][3];
            case 1:
                return ItemData.propInfo[attributes[1]][3];
            case 2:
                return ItemData.skillInfo[attributes[1]][1];
        }
        return -1;
    }

    public final short getKind() {
        switch (attributes[0]) {
            case 0:
                return ItemData.equipmentInfo[attributes[1]][0];
            case 1:
                return ItemData.propInfo[attributes[1]][0];
            case 2:
                return ItemData.skillInfo[attributes[1]][0];
            case 3:
                return 0;
        }
        return -1;
    }

    /** 强化用宝石的道具id：攻击符17、防御石18、暴击珠19，与refreshEquipInfo按类型显示的名字一致 */
    public final short getMaterialId() {
        switch (getType()) {
            case 0:
                return 17;
            case 1:
                return 18;
        }
        return 19;
    }

    /** 只要名字相等就行了 */
    public final boolean equals(Object other) {
        // Another class gives false and the same reference gives true. Otherwise, items are equal
        // when their display names match, so equipment at different levels differs.
        if (other.getClass() == this.getClass()) {
            if (this == other) {
                return true;
            }
        } else {
            return false;
        }
        return this.getDisplayName().equals(((GameItem) other).getDisplayName());
    }

    public final int hashCode() {
        // Hashes the display name to stay consistent with equals. Changing an equipment item's
        // level changes its hash, so the level should not change while the item is a Hashtable
        // key.
        return getDisplayName().hashCode();
    }

    public final short getMagic() {
        return this.attributes[3];
    }

    public final short getLevel() {
        return attributes[4];
    }


}
