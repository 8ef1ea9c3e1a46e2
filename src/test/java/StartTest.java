import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet boots through its sound question, logo, splash and loading bar to the main menu. */
public class StartTest {
    @Test
    public void bootsToTheMainMenu() throws Exception {
        GameDriver.startToMainMenu();
        assertEquals(570360224, GameDriver.selectedItem());
    }
}
