package unnamed;

/** The game-wide context object CGame.context; it carries no state of its own yet. */
public class GameContext {
}
