/*
 * Starts one game, enters level 1 and keeps its object array, so every test shares that live game.
 * The tests check the spawned classes, contact damage equal to the enemy's ammo, that pressing
 * fire beside an enemy brings it to state 28, and that speech wraps into pages of nine lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1's objects are built by the loading phase and meet the player in the update loop; speech wraps. */
public class EntityTest {
    private static Enemy[] objects;

    @BeforeClass
    public static void play() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.startLevel(0);
        // The array itself is kept, so the tests see the objects as the game updates them.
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
        // A touch costs exactly the enemy's ammo value.
        assertEquals(health - walker.getAmmo(), player.getHealth());
    }

    @Test
    public void thePlayersAttackBeatsAnEnemy() throws Exception {
        Enemy walker = objects[1];
        GameDriver.waitFor("the player to recover", 5000, () -> ((Player2) GameDriver.get("player")).getState() == 7);
        // 1536 is a tile and a half to the left, at 1024 per tile as GameDriver.besideObject
        // counts.
        GameDriver.placePlayer(walker.getPosX() - 1536, walker.getPosY());
        GameDriver.waitFor("the enemy to be beaten", 5000, () -> {
            GameDriver.press(GameDriver.KEY_FIRE);
            return walker.getState() == 28;
        });
    }

    @Test(timeout = 10000)
    public void aLongSpeechWrapsIntoPagesOfNineLines() throws Exception {
        StringBuilder speech = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            speech.append("word ");
        }
        char[] text = speech.toString().toCharArray();
        // Cloned so that wrapLines fills a copy and the game's own line table is left untouched.
        int[] lines = ((int[]) GameDriver.get("stringLines")).clone();
        Class<?>[] types = {char[].class, int[].class, BitmapFont.class, int.class, int.class};
        Object font = GameDriver.get("wordFont");
        int width = GameDriver.getInt("textWidth");
        assertEquals(9, GameDriver.call("wrapLines", types, text, lines, font, 0, width));
        // The next page goes on from where the first one stops.
        int next = lines[9];
        assertTrue(next > lines[8]);
        assertTrue((Integer) GameDriver.call("wrapLines", types, text, lines, font, next, width) > 0);
        assertEquals(next, lines[0]);
    }
}
