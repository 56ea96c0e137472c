package unnamed;

/** The sound menu (CGame state 21): option 0 turns music on, 1 turns it off. */
public final class SoundMenu {
    public static final String[] options = {"开", "关"};
}
