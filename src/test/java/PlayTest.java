/*
 * Plays level 0 to its end and loses every life, each test starting from the main menu of one
 * boot; the first test returns there with quitToMainMenu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play a level to its exit and on into the next, and lose every life. */
public class PlayTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.startToMainMenu();
    }

    @Test
    public void levelOneEndsAtItsExitAndUnlocksAndSavesLevelTwo() throws Exception {
        GameDriver.startLevel(0);
        int[] spot = GameDriver.besideObject(10, 2);
        GameDriver.placePlayer(spot[0], spot[1]);
        // Fires to close any dialogue, otherwise walks right for 300 ms, until level 1 is current
        // and phase 117 is running.
        GameDriver.waitFor("the next level", 20000, () -> {
            if (GameUtil.isDialogueActive()) {
                GameDriver.press(GameDriver.KEY_FIRE);
            } else {
                GameDriver.hold(GameDriver.KEY_RIGHT, 300);
            }
            return GameDriver.getInt("currentLevel") == 1 && GameDriver.getInt("phaseId") == 117;
        });
        assertEquals(1, ((int[]) GameDriver.get("levelUnlocked"))[1]);
        byte[] save = (byte[]) GameDriver.call("readRecordStore", new Class<?>[] {int.class, int.class}, 0, 1);
        // Level locks are saved last level first, after one flag byte: level 2 is the 15th.
        assertEquals(1, save[1 + 14 * 4 + 3]);
        GameDriver.quitToMainMenu();
    }

    @Test
    public void losingEveryLifeEndsTheGame() throws Exception {
        GameDriver.startLevel(0);
        Player2 player = (Player2) GameDriver.get("player");
        for (int life = 3; life > 0; life--) {
            GameDriver.waitFor("play", 10000, () -> GameDriver.getInt("phaseId") == 117);
            assertEquals(life, player.lives);
            // Holding the MIDlet's lock keeps the game thread from running between emptying the
            // health and setting state 22.
            synchronized (GameUtil.midlet) {
                player.reduceHealth(player.getHealth());
                player.setState(22);
            }
            GameDriver.waitFor("the life to be lost", 10000, () -> GameDriver.getInt("phaseId") != 117);
        }
        // After the third life, phase 103 comes up and fire leads back to menu 18.
        GameDriver.waitFor("game over", 10000, () -> GameDriver.getInt("phaseId") == 103);
        GameDriver.press(GameDriver.KEY_FIRE);
        GameDriver.waitForMenu(18, 10000);
    }
}
