/*
 * Picks the main menu's exit item and answers yes in the question box (menu state 30), then checks
 * that the game loop thread is gone and the MIDlet has ended.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit asks first, and yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.choose(570360138);
        GameDriver.waitForMenu(30, 5000);
        GameDriver.choose(MenuTest.YES);
        GameDriver.waitFor("the game loop to end", 5000, () -> GameDriver.get("runningThread") == null);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Ninjas99);
    }
}
