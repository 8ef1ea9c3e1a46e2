import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: level 1's objects are built by the loading phase and meet the player in the update loop. */
public class EntityTest {
    private static Enemy[] objects;

    @BeforeClass
    public static void play() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.startLevel(0);
        objects = (Enemy[]) GameDriver.get("levelObjects");
    }

    @Test
    public void theSpawnRecordsBecomeTheirClasses() {
        assertEquals(3, objects.length);
        assertTrue(objects[0] instanceof Flyer);
        assertTrue(objects[1] instanceof Walker);
        assertEquals(0, objects[1].getType());
    }

    @Test
    public void anEnemyThePlayerTouchesHurtsThePlayer() throws Exception {
        Player2 player = (Player2) GameDriver.get("player");
        Enemy walker = objects[2];
        int health = player.getHealth();
        GameDriver.placePlayer(walker.getPosX(), walker.getPosY());
        GameDriver.waitFor("the touch", 3000, () -> player.getHealth() < health);
        assertEquals(health - walker.getAmmo(), player.getHealth());
    }

    @Test
    public void thePlayersAttackBeatsAnEnemy() throws Exception {
        Enemy walker = objects[1];
        GameDriver.waitFor("the player to recover", 5000, () -> ((Player2) GameDriver.get("player")).getState() == 7);
        GameDriver.placePlayer(walker.getPosX() - 1536, walker.getPosY());
        GameDriver.waitFor("the enemy to be beaten", 5000, () -> {
            GameDriver.press(GameDriver.KEY_FIRE);
            return walker.getState() == 28;
        });
    }
}
