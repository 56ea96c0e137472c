package game;

import org.junit.Test;
import unnamed.HeroScene;

/** Taps and drags on the on-screen controls do what their keys do. */
public class TouchTest extends GameTest {
    static void tapArea(int area) {
        short[] a = ((short[][]) get(CGame.class, "touchAreas"))[area];
        tap((a[0] + a[2]) / 2, (a[1] + a[3]) / 2);
    }

    @Test
    public void tapsMenuStoryAndPad() {
        tapArea(7); // main menu: help
        waitFor("help", () -> CGame.state == 9);
        tapArea(1); // back
        waitFor("the main menu", () -> CGame.state == 2 && !(Boolean) get(CGame.class, "introPlaying"));
        tapArea(2); // new game
        waitFor("the story", () -> (Boolean) get(CGame.class, "storyPlaying") && get(CGame.class, "textLines") != null);
        tapArea(1); // skip
        waitFor("play", () -> CGame.state == 4);
        frames(2);
        HeroScene hero = CGame.player;
        waitFor("the hero standing", () -> hero.action == 0);

        display().pointerPressed(370, 215); // attack button
        check("attacks", sees(() -> hero.action == 3));
        display().pointerReleased(370, 215);
        waitFor("the hero standing", () -> hero.action == 0);
        int x = heroX();
        display().pointerPressed(82, 188); // pad: right, held
        frames(8);
        display().pointerReleased(82, 188);
        frames(2);
        check("walks right", heroX() > x);
        x = heroX();
        display().pointerPressed(15, 188); // pad: left, held
        frames(8);
        display().pointerReleased(15, 188);
        frames(2);
        check("walks left", heroX() < x);
        x = heroX();
        display().pointerPressed(50, 188); // the pad's middle, then dragged onto its right
        for (int i = 0; i < 8; i++) {
            display().pointerDragged(80 + i % 2, 188);
            frames(1);
        }
        display().pointerReleased(81, 188);
        frames(2);
        check("a drag walks right", heroX() > x);
        tap(30, 30); // the menu corner, as the right soft key
        waitFor("the menu", () -> CGame.state == 20);
    }
}
