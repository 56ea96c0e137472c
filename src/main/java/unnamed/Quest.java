package unnamed;

/**
 * One quest (read from /bin/quest.bin by GameData.loadScripts). status: 0 new, 1 accepted,
 * 99 done but not handed in, 100 handed in. Reward types are hero stat indexes (1 max HP,
 * 3 max MP, 4 attack, 5 defence, 14 money, 19 level, 35 experience); -32768 means none.
 */
public class Quest {
    public static Quest[] all;
    public String name;
    public String title;
    public String description;
    public String acceptText;
    public String completeText;
    public int kind;
    public int status;
    public short rewardType1;
    public short rewardValue1;
    public short rewardType2;
    public short rewardValue2;
    public short rewardItem;
    public short rewardItemCount;
    public short rewardEquip;
    public short rewardEquipCount;
}
