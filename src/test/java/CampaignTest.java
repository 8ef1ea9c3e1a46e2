import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With the cheat switch on and every level unlocked by the About screen's key
 * sequence, each of the sixteen levels loads and ends at its exit; on the clear levels the way out
 * shows only once every object is beaten (the '*' debug key), and the last level plays the ending.
 */
public class CampaignTest {
    @Test
    public void everyLevelCanBeFinishedAndTheLastPlaysTheEnding() throws Exception {
        GameDriver.startToMainMenu("Glu-Cheats-Enable: true");
        GameDriver.unlockAllLevels();
        GameDriver.startLevel(0);
        for (int level = 0; level < 16; level++) {
            assertEquals(level, GameDriver.getInt("currentLevel"));
            if (GameUtil.mapLevel.isSpecial()) {
                assertTrue(GameDriver.getBoolean("isClearLevel"));
                // Hidden until the level is cleared.
                assertEquals(-1, GameDriver.shownObject(0));
                GameDriver.press('*');
                GameDriver.waitFor("the clear message", 5000, () -> GameDriver.getBoolean("showClearMessage"));
            }
            int[] spot = GameDriver.besideObject(GameUtil.mapLevel.isSpecial() ? 0 : 10, 2);
            GameDriver.placePlayer(spot[0], spot[1]);
            final int next = level + 1;
            GameDriver.waitFor("the end of level " + level, 30000, () -> {
                if (GameUtil.isDialogueActive()) {
                    GameDriver.press(GameDriver.KEY_FIRE);
                } else if (GameDriver.getInt("phaseId") == 117) {
                    GameDriver.hold(GameDriver.KEY_RIGHT, 300);
                }
                return next < 16 ? GameDriver.getInt("currentLevel") == next && GameDriver.getInt("phaseId") == 117
                        : GameDriver.getInt("phaseId") == 103;
            });
        }
        GameDriver.press(GameDriver.KEY_FIRE);
        GameDriver.waitForMenu(18, 10000);
    }
}
