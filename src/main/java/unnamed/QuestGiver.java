package unnamed;

/**
 * The quests one quest giver offers (state 14). questIds has at least 3 entries, padded with
 * quest 0, because the list always reads three rows; questCount is the real number.
 */
public class QuestGiver {
    public static QuestGiver[] all;
    public short[] questIds;
    public int questCount;
}
