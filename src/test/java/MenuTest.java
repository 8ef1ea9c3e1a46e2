/*
 * Drives the main menu of a game booted once for the class. Each test picks an item by its text id
 * with GameDriver.choose, waits for the menu state that follows, and checks fields read through
 * GameDriver. Each test ends with back(), so the next one starts again from menu 18. The options
 * test also reads the saved record straight from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's options, level select, help and about, driven by the phone keys. */
public class MenuTest {
    static final int PLAY = 570360224;
    static final int OPTIONS = 570360151;
    static final int HELP = 570360124;
    static final int ABOUT = 570360171;
    static final int SOUND = 570360159;
    static final int SECOND_TOGGLE = 570360161;
    static final int RESET_PROGRESS = 570360301;
    static final int YES = 570360290;

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.startToMainMenu();
    }

    /**
     * Leaves a submenu with the right soft key and waits up to 5 s for menu 18, the state every
     * test starts from; a test that skips it leaves the next test on the wrong screen.
     */
    private static void back() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(18, 5000);
    }

    @Test
    public void optionsToggleTheSettingsAndSaveThem() throws Exception {
        GameDriver.choose(OPTIONS);
        GameDriver.waitForMenu(23, 5000);
        boolean sound = GameDriver.getBoolean("soundOn");
        GameDriver.choose(SOUND);
        assertEquals(!sound, GameDriver.getBoolean("soundOn"));
        int fx = GameDriver.getInt("fxSetting");
        GameDriver.choose(SECOND_TOGGLE);
        assertEquals(1 - fx, GameDriver.getInt("fxSetting"));
        back();
        // The save record: a flag, the 16 level locks, then the second toggle.
        byte[] save = (byte[]) GameDriver.call("readRecordStore", new Class<?>[] {int.class, int.class}, 0, 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
        // Skips the flag byte and the 16 four-byte locks, 1 + 64 = 65 bytes, so the next int is
        // the toggle: with fx 0 before the press, 1 is expected.
        in.skipBytes(1 + 16 * 4);
        assertEquals(1 - fx, in.readInt());
    }

    @Test
    public void resetProgressAsksAndLocksTheLevelsAgain() throws Exception {
        ((int[]) GameDriver.get("levelUnlocked"))[5] = 1;
        GameDriver.choose(OPTIONS);
        GameDriver.waitForMenu(23, 5000);
        GameDriver.choose(RESET_PROGRESS);
        GameDriver.waitForMenu(30, 5000);
        GameDriver.choose(YES);
        GameDriver.waitForMenu(23, 5000);
        assertEquals(0, ((int[]) GameDriver.get("levelUnlocked"))[5]);
        back();
    }

    @Test
    public void levelSelectListsTheLevelsAndRefusesALockedOne() throws Exception {
        GameDriver.choose(PLAY);
        GameDriver.waitForMenu(43, 5000);
        assertEquals(16, ((int[]) ((Object[]) GameDriver.get("textItems"))[0]).length);
        GameDriver.press(GameDriver.KEY_DOWN);
        // KEY_DOWN moves to the second level and fire picks it; after the pause the state must
        // still be 43, so the choice was refused.
        GameDriver.press(GameDriver.KEY_FIRE);
        Thread.sleep(500);
        assertEquals(43, GameDriver.getInt("menuState"));
        back();
    }

    @Test
    public void helpShowsItsTextWithTheKeyNamesAndScrolls() throws Exception {
        GameDriver.choose(HELP);
        GameDriver.waitForMenu(25, 5000);
        String text = ((String[]) GameDriver.get("textEntries"))[0];
        assertFalse(text, text.contains("%"));
        assertTrue(text, text.contains(((String[]) GameDriver.get("menuTextBlock"))[0]));
        // The text must overflow its box, otherwise KEY_DOWN has nothing to scroll and
        // scrollOffset stays 0.
        assertTrue("the help text is longer than its box",
                GameDriver.getInt("totalTextHeight") > GameDriver.getInt("boxHeight"));
        GameDriver.press(GameDriver.KEY_DOWN);
        assertTrue(GameDriver.getInt("scrollOffset") > 0);
        back();
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        GameDriver.choose(ABOUT);
        GameDriver.waitForMenu(26, 5000);
        String text = ((String[]) GameDriver.get("textEntries"))[0];
        assertTrue(text, text.contains("1.0.0"));
        back();
    }
}
