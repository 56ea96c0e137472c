package game;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** More games: back returns to the menu; OK opens the URL, which ends the game. */
public class MoreGamesTest extends GameTest {
    @Test
    public void backReturnsAndOkOpensTheUrl() {
        List<String> shown = new ArrayList<>();
        Message.addListener((level, title, text, e) -> shown.add(title + " " + text));
        choose(2);
        waitFor("the more-games prompt", () -> CGame.state == 25);
        expectState(2, SOFT_R);
        choose(2);
        waitFor("the more-games prompt", () -> CGame.state == 25);
        display().keyPressed(SOFT_L); // the game loop ends: no frames to wait for
        waitFor("the URL request", () -> shown.toString().contains("http://wapgame.189.cn"));
        waitFor("the game's end", () -> CMIDlet.instance == null);
    }
}
