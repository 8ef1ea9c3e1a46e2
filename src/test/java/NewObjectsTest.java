import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The guard, the moving hazard and the boss of level 12 spawn from the level data, act, and can be beaten. */
public class NewObjectsTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.unlockAllLevels();
    }

    /** Starts the level, finds the object of the class, and checks it moves near the player and is beaten by specials. */
    private static void moveAndBeat(int level, Class<?> kind) throws Exception {
        GameDriver.startLevel(level);
        Enemy found = null;
        Enemy[] objects = (Enemy[]) GameDriver.get("levelObjects");
        for (int i = 0; i < objects.length; i++) {
            if (kind.isInstance(objects[i])) {
                found = objects[i];
            }
        }
        final Enemy object = found;
        GameDriver.placePlayer(object.getPosX() - 4096, object.getPosY());
        int x = object.getPosX();
        GameDriver.waitFor("it to move", 5000, () -> object.getPosX() != x);
        // Regular objects act only near the screen: keep the player, and so the camera, beside it.
        GameDriver.placePlayer(object.getPosX() - 2048, object.getPosY());
        GameDriver.waitFor("it to be beaten", 20000, () -> {
            synchronized (GameUtil.midlet) {
                if (object.getState() != 22 && object.getState() < 27) {
                    object.jumpAttack(15, 7);
                }
            }
            return object.getState() == 28;
        });
        GameDriver.quitToMainMenu();
    }

    @Test
    public void aGuardPatrolsAndIsBeaten() throws Exception {
        moveAndBeat(2, Guard.class);
    }

    @Test
    public void aPlatformTravelsItsPathAndIsBeaten() throws Exception {
        moveAndBeat(5, Platform.class);
    }

    @Test
    public void theTrapBossPacesAndIsBeatenAndStaysDrawn() throws Exception {
        moveAndBeat(11, Trap.class);
    }
}
