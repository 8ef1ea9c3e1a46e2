import javax.microedition.midlet.MIDlet;

/** The MIDlet: hands the display to the game's canvas and loads the resources on a worker thread. */
public class Ninjas99 extends MIDlet implements Runnable {

    private boolean started;

    protected void startApp() {
        if (!started) {
            started = true;
            GameUtil.midlet = this;
            GameCanvas canvas = GameUtil.createCanvas();
            GameUtil.display.setCurrent(canvas);
        }
        GameUtil.startGame();
    }

    protected void pauseApp() {
        GameUtil.pauseGame(true);
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Loader worker, started by the loading-bar state; the state moves on once the slot is cleared. */
    public void run() {
        GameUtil.initResources();
        GameUtil.workers[0] = null;
    }
}
