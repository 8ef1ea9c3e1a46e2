import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: a level loads through GameUtil's loading phases and answers from the shipped data. */
public class LevelTest {
    @Test
    public void levelOneLoadsItsMapStartAndSpawns() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.startLevel(0);
        TileLevel level = GameUtil.mapLevel;
        assertEquals(36, level.getMapWidth());
        assertEquals(2 << 10, level.getStartX());
        assertEquals(10 << 10, level.getStartY());
        // Ground under the start, open air above it.
        assertEquals(4, level.getTileType(3 << 10, 11 << 10));
        assertEquals(0, level.getTileType(3 << 10, 8 << 10));
        // The first spawn record: a talking character with dialogue line 0, standing on row 10.
        assertEquals(3, level.getPortalCount());
        assertEquals(7, level.getPortalType(0));
        assertEquals((6 << 10) + 512, level.getPortalX(0));
        assertEquals(11 << 10, level.getPortalY(0));
        assertEquals(0, level.getPortalParam(0));
        // The camera follows the player across the map.
        int cameraX = level.worldToScreenX(0);
        GameDriver.hold(GameDriver.KEY_RIGHT, 2000);
        assertTrue(level.worldToScreenX(0) < cameraX);
    }
}
