import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Full-screen canvas: runs the game loop and passes paint, keys and visibility changes to GameUtil. */
final class GameCanvas extends Canvas implements Runnable {

    /** Lets a list menu move its cursor one step; set again after every painted frame. */
    public static boolean slideMode = true;

    GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        GameUtil.runGameLoop();
    }

    protected void paint(Graphics g) {
        GameUtil.paint(g);
        slideMode = true;
    }

    protected void keyPressed(int keyCode) {
        GameUtil.handleKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        GameUtil.handleKey(keyCode, false);
    }

    protected void hideNotify() {
        if (!GameUtil.ignoreNotify) {
            GameUtil.pauseGame(true);
        }
    }

    protected void showNotify() {
        if (!GameUtil.ignoreNotify) {
            GameUtil.startGame();
        }
    }

    protected void sizeChanged(int width, int height) {
        GameUtil.resizeScreen(width, height);
    }
}
