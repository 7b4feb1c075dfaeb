/*
 * Runs the game as a MIDlet, showing one GameLoop canvas and driving it from a single thread at
 * maximum priority. startApp builds the score client and game loop on its first call and reuses
 * them on later resumes. The current display and the instance are kept in static fields.
 * destroyApp stops the loop by clearing GameLoop.running, then waits up to two seconds for the
 * finished flag before notifying the platform. pauseApp pauses the game only while it is playing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet implements CommandListener {

    public static Display display = null;
    private static Thread thread = null;
    private static GameLoop gameLoop = null;

    /**
     * Volatile so that each pass of destroyApp's polling loop reads a fresh value, not a cached
     * one.
     */
    public static volatile boolean finished = false;

    public ScoreClient scores;

    public static GameMidlet instance;

    public GameMidlet() {
        display = Display.getDisplay(this);
        instance = this;
    }

    public void startApp() {

        // Creation happens only on the first start; a resume after pauseApp reuses both objects
        // and only shows the canvas again.
        if (gameLoop == null) {
            scores = ScoreClient.getInstance(this);
            gameLoop = new GameLoop(this);
            GameLoop.init();
        }
        display.setCurrent(gameLoop);
        startThread();
    }

    public void startThread() {
        // The thread field is never reset, so at most one loop thread is ever started, however
        // often startApp runs.
        if (thread == null) {
            thread = new Thread(gameLoop);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (GameLoop.running) {
            System.out.println("destroying MIDlet.");
            GameLoop.running = false;

            // wait for game loop to cease or 2 seconds
            long time = System.currentTimeMillis();
            // Spins until finished becomes true or 2000 ms have passed, whichever comes first.
            while (!finished && (System.currentTimeMillis() - time) < 2000) {
            }
        }
        notifyDestroyed();
    }

    public void pauseApp() {
        if (GameLoop.state == GameLoop.PLAYING)
            GameLoop.pause();
        notifyPaused();
    }

    public void commandAction(Command c, Displayable d) {
    }
}
