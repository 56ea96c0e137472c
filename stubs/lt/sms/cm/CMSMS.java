// Stand-in for lt.sms.cm.CMSMS, the operator's SMS SDK (not served): the three calls CGame makes.
package lt.sms.cm;

import game.CGame;

public final class CMSMS {

    private CMSMS() {
    }

    /** Music starts on, the operator's default. */
    public static boolean isMusic() {
        return true;
    }

    /** Main-menu item 2: the game's own more-game prompt (state 25). */
    public static void moreGame() {
        CGame.setState(25);
    }

    /** Main-menu item 6: the game's own exit prompt (state 8). */
    public static void exitGame() {
        CGame.setState(8);
    }
}
