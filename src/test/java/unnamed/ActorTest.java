package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

/** An actor's physics step against the tile attributes, and the level-up stat rule. */
public class ActorTest {
    /**
     * 16 px tiles, 6 x 6: a floor (10) under columns 0..2 (y 64), a wall (10) at column 3 row 3
     * (x 48..63, y 48..63) and a one-way platform (17) over columns 4..5 (y 32).
     */
    static void map() throws Exception {
        TileMap map = TileMap.getInstance();
        map.columns = map.rows = 6;
        byte[] attributes = new byte[36];
        for (int c = 0; c < 3; c++) {
            attributes[4 * 6 + c] = 10;
        }
        attributes[3 * 6 + 3] = 10;
        attributes[2 * 6 + 4] = attributes[2 * 6 + 5] = 17;
        Field f = TileMap.class.getDeclaredField("attributes");
        f.setAccessible(true);
        f.set(map, attributes);
        MiniMap.tileMap = map;
    }

    /** One step from (x, y) pixels at (vx, vy) pixels a frame; the actor has no sprite (a 1 px body above the feet). */
    static Actor step(int x, int y, int vx, int vy, boolean holdOnPlatforms) {
        Actor a = new Actor();
        a.setPosition(x, y);
        a.velX = vx << 8;
        a.velY = vy << 8;
        a.holdOnPlatforms = holdOnPlatforms;
        a.moveStep();
        return a;
    }

    @Test
    public void solidTilesStopOneWayPlatformsHoldOnlyFromAbove() throws Exception {
        map();
        Actor a = step(8, 60, 0, 10, true); // falls onto the floor
        assertEquals(64, a.posY >> 8);
        assertTrue(a.wallHit && !a.hitCeiling && a.onFloor);
        a = step(44, 64, 10, 0, true); // walks into the wall
        assertEquals(47, a.posX >> 8);
        assertTrue(a.hitWall);
        a = step(20, 64, 10, 0, true); // free ground: the whole step
        assertEquals(30, a.posX >> 8);
        assertFalse(a.hitWall);
        a = step(70, 28, 0, 10, true); // lands on the platform
        assertEquals(32, a.posY >> 8);
        assertTrue(a.wallHit && a.onFloor);
        a = step(70, 40, 0, -10, true); // jumps up through it
        assertEquals(30, a.posY >> 8);
        assertFalse(a.wallHit || a.hitCeiling);
        a = step(70, 32, 0, 10, false); // drops through it
        assertEquals(42, a.posY >> 8);
        assertFalse(a.wallHit);
        a = step(50, 70, 0, -10, true); // a solid tile stops a jump: the body ends just under it
        assertEquals(65, a.posY >> 8);
        assertTrue(a.hitCeiling && a.wallHit);
    }

    @Test
    public void levelUpGrowsStatsRefillsAndCarriesExp() {
        Actor a = new Actor();
        a.setLevel(1); // from nothing: the base stats plus one level
        assertArrayEquals(new short[] {80, 80, 30, 30, 10, 4, 0, 3}, java.util.Arrays.copyOf(a.stats, 8));
        assertEquals(50, a.stats[11]);
        a.stats[0] = 5;
        a.stats[35] = 70;
        assertTrue(a.canLevelUp());
        a.setLevel(3); // two levels: 20 HP, 8 MP, 3 attack, 2 defence each; the exp needed is spent
        assertArrayEquals(new short[] {120, 120, 46, 46, 16, 8, 0, 3}, java.util.Arrays.copyOf(a.stats, 8));
        assertEquals(20, a.stats[35]);
        assertEquals(150, a.stats[11]);
        assertEquals(3, a.stats[36]);
        assertEquals("3", a.levelText);
        assertFalse(a.canLevelUp());
    }
}
