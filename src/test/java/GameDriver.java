import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the game in the headless emulator, as a phone starts it from its descriptor, and drives it
 * through its canvas keys. Reads GameUtil's state by reflection.
 */
final class GameDriver {
    static final int KEY_DOWN = '8';
    static final int KEY_RIGHT = '6';
    static final int KEY_FIRE = '5';
    static final int SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with the given extra descriptor lines, e.g. "Glu-Demo-Enabled: true". */
    static void start(String... properties) throws IOException {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game, , Ninjas99\nMIDlet-Name: Game\nMIDlet-Vendor: Developers\nMIDlet-Version: 1.0.0\n");
        for (int i = 0; i < properties.length; i++) {
            out.write(properties[i] + "\n");
        }
        out.close();
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--appclassloader", "system", "Ninjas99"});
    }

    /** Starts the game, answers the sound question with no and waits for the main menu. */
    static void startToMainMenu(String... properties) throws Exception {
        start(properties);
        answerSoundQuestion(false);
    }

    /** Answers the sound question with yes or no and waits for the main menu. */
    static void answerSoundQuestion(boolean yes) throws Exception {
        waitFor("the sound question", 20000, () -> getInt("menuState") == 30 && getBoolean("boxReady"));
        if (yes) {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
        waitForMenu(18, 30000);
    }

    static void waitForMenu(int menuState, long timeout) throws Exception {
        waitFor("menu state " + menuState, timeout, () -> getInt("menuState") == menuState && getBoolean("boxReady"));
    }

    static void waitFor(String what, long timeout, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (menu state " + getInt("menuState")
                        + ", phase " + getInt("phaseId") + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, leaving the game a few frames to see it. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 150);
        Thread.sleep(150);
    }

    static void hold(int keyCode, long millis) throws Exception {
        Object canvas = get("canvas");
        synchronized (GameUtil.midlet) {
            ((GameCanvas) canvas).keyPressed(keyCode);
        }
        Thread.sleep(millis);
        ((GameCanvas) canvas).keyReleased(keyCode);
    }

    /** Moves the cursor of the open list menu to the item with the given string id and picks it. */
    static void choose(int itemId) throws Exception {
        for (int tries = 0; tries < 20 && selectedItem() != itemId; tries++) {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
    }

    static int selectedItem() throws Exception {
        Object[] items = (Object[]) get("textItems");
        return ((int[]) items[0])[((int[]) items[1])[3]];
    }

    /** Unlocks every level with the About screen's key sequence, from the main menu. */
    static void unlockAllLevels() throws Exception {
        choose(MenuTest.ABOUT);
        waitForMenu(26, 5000);
        int[] sequence = {'1', '3', '7', '9', '9', '7', '3', '1'};
        for (int i = 0; i < sequence.length; i++) {
            press(sequence[i]);
        }
        press(SOFT_RIGHT);
        waitForMenu(18, 5000);
    }

    /** From the main menu, starts level index (0..15) and plays on through its intro speech. */
    static void startLevel(int index) throws Exception {
        choose(MenuTest.PLAY);
        waitForMenu(43, 5000);
        for (int i = 0; i < index; i++) {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
        waitFor("level " + index + " to start", 60000, () -> {
            if (GameUtil.isDialogueActive()) {
                press(KEY_FIRE);
            }
            return getInt("menuState") == 101 && getInt("phaseId") == 117;
        });
    }

    /** From a level, quits through the pause menu to the main menu. */
    static void quitToMainMenu() throws Exception {
        press(SOFT_RIGHT);
        waitForMenu(29, 5000);
        choose(570360268);
        waitForMenu(30, 5000);
        choose(MenuTest.YES);
        waitForMenu(18, 10000);
    }

    /** The index of the first shown level object of the given type, or -1. */
    static int shownObject(int type) throws Exception {
        int[] types = (int[]) field(GameUtil.mapLevel, "objectTypes");
        boolean[] hidden = (boolean[]) field(GameUtil.mapLevel, "objectHidden");
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type && !hidden[i]) {
                return i;
            }
        }
        return -1;
    }

    /** The world position (x, y) some tiles left of the first shown object of the given type, on its floor. */
    static int[] besideObject(int type, int tilesLeft) throws Exception {
        int i = shownObject(type);
        if (i < 0) {
            throw new AssertionError("no object of type " + type);
        }
        // The level keeps an object's left and bottom edges in pixels; a floor's surface lies 256 below a tile's top.
        return new int[] {(((int[]) field(GameUtil.mapLevel, "objectX"))[i] << 5) - (tilesLeft << 10),
                (((int[]) field(GameUtil.mapLevel, "objectY"))[i] << 5) + 256};
    }

    /** Puts the player at a world position, as the game's respawn does, between two frames. */
    static void placePlayer(int x, int y) throws Exception {
        synchronized (GameUtil.midlet) {
            Player2 player = (Player2) get("player");
            player.posX = x;
            player.posY = y;
            GameUtil.mapLevel.centerCamera(x, y);
        }
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return field(name).getInt(null);
    }

    static boolean getBoolean(String name) throws Exception {
        return field(name).getBoolean(null);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameUtil.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    static Field field(String name) throws Exception {
        Field field = GameUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
