package game;

import unnamed.GameContext;

/** Makes the one GameContext CGame keeps. */
class ContextFactory {
    static GameContext create() {
        return new GameContext();
    }
}
