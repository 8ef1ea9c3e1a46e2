import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With the upsell app properties the main menu's "More games" item shows its link. */
public class UpsellTest {
    static final int MORE_GAMES = 570360230;

    @Test
    public void moreGamesShowsTheLinkWithoutPushAndOpensItWithPush() throws Exception {
        GameDriver.startToMainMenu("Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/games");
        GameDriver.choose(MORE_GAMES);
        GameDriver.waitForMenu(35, 5000);
        assertTrue(((String[]) GameDriver.get("textEntries"))[0].endsWith("http://localhost/games"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(18, 5000);
        // With push, the message leads on: the MIDlet opens the link and ends.
        GameDriver.field("wapType").set(null, "2");
        GameDriver.choose(MORE_GAMES);
        GameDriver.waitForMenu(34, 5000);
        GameDriver.press(GameDriver.KEY_FIRE);
        GameDriver.waitFor("the game loop to end", 5000, () -> GameDriver.get("runningThread") == null);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Ninjas99);
    }
}
