package game;

import org.junit.Test;

/** Exit: back returns to the menu; OK ends the MIDlet. */
public class ExitTest extends GameTest {
    @Test
    public void backReturnsAndOkExits() {
        choose(6);
        waitFor("the exit prompt", () -> CGame.state == 8);
        expectState(2, SOFT_R);
        choose(6);
        waitFor("the exit prompt", () -> CGame.state == 8);
        display().keyPressed(SOFT_L);
        waitFor("the MIDlet destroyed", () -> CMIDlet.instance == null && CMIDlet.gameCanvas == null);
    }
}
