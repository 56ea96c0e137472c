package unnamed;

/** Quest log of the menu: the quests accepted but not handed in yet. */
public class QuestIndex {
    public static int[] listIds() {
        int[] ids = new int[Quest.all.length];
        int count = 0;
        for (int i = 0; i < Quest.all.length; i++) {
            if (Quest.all[i].status == 1 || Quest.all[i].status == 99) {
                ids[count++] = i;
            }
        }
        int[] result = new int[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }
}
