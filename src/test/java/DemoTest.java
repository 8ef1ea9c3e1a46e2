import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In demo mode with a level limit of 1, the game stops at the end of the first level with the demo screen. */
public class DemoTest {
    @Test
    public void theLevelLimitStopsTheGameAfterTheFirstLevel() throws Exception {
        GameDriver.startToMainMenu("Glu-Demo-Enabled: true", "Glu-Demo-Game-Limit: 1");
        // The demo's play item starts at the first level, after the demo's limits are shown.
        GameDriver.choose(570360286);
        GameDriver.waitForMenu(31, 5000);
        GameDriver.press(GameDriver.KEY_FIRE);
        GameDriver.waitFor("the first level", 60000, () -> {
            if (GameUtil.isDialogueActive()) {
                GameDriver.press(GameDriver.KEY_FIRE);
            }
            return GameDriver.getInt("menuState") == 101 && GameDriver.getInt("phaseId") == 117;
        });
        int[] spot = GameDriver.besideObject(10, 2);
        GameDriver.placePlayer(spot[0], spot[1]);
        GameDriver.waitFor("the demo screen", 20000, () -> {
            if (GameDriver.getInt("menuState") == 101) {
                GameDriver.hold(GameDriver.KEY_RIGHT, 300);
            }
            return GameDriver.getInt("menuState") == 33;
        });
        assertEquals(0, ((int[]) GameDriver.get("levelUnlocked"))[1]);
    }
}
