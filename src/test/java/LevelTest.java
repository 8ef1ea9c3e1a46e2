import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A level loads through GameUtil's loading phases and answers from the shipped data; its walls stop shots. */
public class LevelTest {
    @BeforeClass
    public static void play() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.startLevel(0);
    }

    @Test
    public void levelOneLoadsItsMapStartAndSpawns() throws Exception {
        TileLevel level = GameUtil.mapLevel;
        assertEquals(36, level.getMapWidth());
        assertEquals(2 << 10, level.getStartX());
        assertEquals(10 << 10, level.getStartY());
        // Ground under the start, open air above it.
        assertEquals(4, level.getTileType(3 << 10, 11 << 10));
        assertEquals(0, level.getTileType(3 << 10, 8 << 10));
        // The first spawn record: a talking character with dialogue line 0, standing on row 10.
        assertEquals(3, level.getSpawnCount());
        assertEquals(7, level.getSpawnType(0));
        assertEquals((6 << 10) + 512, level.getSpawnX(0));
        assertEquals(11 << 10, level.getSpawnY(0));
        assertEquals(0, level.getSpawnParam(0));
        // The camera follows the player across the map.
        int cameraX = level.worldToScreenX(0);
        GameDriver.hold(GameDriver.KEY_RIGHT, 2000);
        assertTrue(level.worldToScreenX(0) < cameraX);
    }

    @Test
    public void aShotThatDiesOnItsSecondWallHitLeavesItsSlotFresh() throws Exception {
        Player2 player = (Player2) GameDriver.get("player");
        Object shot = GameDriver.field(player, "idleState");
        boolean[] active = (boolean[]) GameDriver.field(shot, "active");
        int[] age = (int[]) GameDriver.field(shot, "age");
        GameDriver.placePlayer(GameUtil.mapLevel.getStartX(), GameUtil.mapLevel.getStartY());
        synchronized (GameUtil.midlet) {
            // A shot that has bounced once already, standing in the level's left wall.
            ((boolean[]) GameDriver.field(shot, "reversed"))[0] = true;
            ((int[]) GameDriver.field(shot, "xPos"))[0] = 512;
            ((int[]) GameDriver.field(shot, "yPos"))[0] = GameUtil.mapLevel.getStartY() - 512;
            age[0] = 1000;
            active[0] = true;
        }
        GameDriver.waitFor("the shot to die", 2000, () -> !active[0]);
        assertEquals(0, age[0]);
    }
}
