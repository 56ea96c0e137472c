/*
 * Checks slot 6 of the bonus array that GameItem.computeBonus returns for levels 9 and 10, which
 * jumps from 16 to 25.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The bonus an enhanced equipment level gives. */
public class GameItemTest {
    @Test
    public void critRisesByTwoAndTheMaximumLevelGivesTwentyFive() {
        GameItem charm = GameItem.create((short) 0, (short) 4);
        assertEquals(16, charm.computeBonus((short) 9)[6]);
        assertEquals(25, charm.computeBonus((short) 10)[6]);
    }
}
