/*
 * Runs a timed key-press game on a canvas, with all game state in static fields shared with the
 * midlet and the tests. The run loop ticks about every 50 ms, counts down the round only while
 * playing, and when it reaches zero returns to the score table and submits the score through the
 * midlet's score client. Key presses drive the states: FIRE starts a round from the table or
 * scores during one, any key resumes a paused round, and the pound key on the table opens the
 * website. paint draws either the fetched high-score lines or the running score and ticks. The
 * constructor must run before init, which reads the stored instance and midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameLoop extends Canvas implements Runnable {

    public static final String GAME_ID = "1";

    public static final int TABLE = 0;
    public static final int PLAYING = 10;
    public static final int PAUSED = 11;

    public static final int ROUND_TICKS = 200;

    private static final Font FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static volatile boolean running = false;
    public static int state = TABLE;
    public static int score = 0;
    public static int ticksLeft = 0;

    private static GameLoop instance;
    private static GameMidlet midlet;

    public GameLoop(GameMidlet midlet) {
        GameLoop.midlet = midlet;
        instance = this;
        running = true;
    }

    public static void init() {
        ScoreClient.gameId = GAME_ID;
        // Gives the number of monospace characters that fit across the screen, for example 176 px
        // wide with an 8 px 'W' gives 22 columns.
        midlet.scores.columnWidth = instance.getWidth() / FONT.charWidth('W');
        midlet.scores.fetchScores();
    }

    public static void pause() {
        state = PAUSED;
    }

    public void run() {
        while (running) {
            // Only a playing round counts down, so a pause freezes ticksLeft; 200 ticks at 50 ms
            // make a round of about ten seconds.
            if (state == PLAYING && --ticksLeft <= 0) {
                // The state leaves PLAYING before the submit call, so the next tick cannot end the
                // round a second time.
                state = TABLE;
                midlet.scores.submitScore(score);
            }
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        // Set only after running turns false and the loop exits, so it marks that the game thread
        // has actually stopped.
        GameMidlet.finished = true;
    }

    protected void keyPressed(int keyCode) {
        // Any key resumes, and the key is then ignored, so FIRE pressed while paused neither
        // scores nor restarts the round.
        if (state == PAUSED) {
            state = PLAYING;
        } else if (getGameAction(keyCode) == FIRE) {
            if (state == PLAYING) {
                score++;
            } else {
                // Reached from the table, so a new round always starts from zero score and a full
                // count of ticks.
                score = 0;
                ticksLeft = ROUND_TICKS;
                state = PLAYING;
            }
        } else if (keyCode == KEY_POUND && state == TABLE) {
            midlet.scores.openWebsite();
        }
    }

    protected void paint(Graphics g) {
        int h = FONT.getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(FONT);
        if (state == TABLE) {
            String[] lines = ScoreClient.highScores;
            for (int i = 0; lines != null && i < lines.length; i++) {
                if (lines[i] == null)
                    continue;
                // A "<c>" prefix marks a centred line and is stripped before drawing; row i is
                // drawn at y = i times the font height, and null rows stay blank.
                if (lines[i].startsWith("<c>"))
                    g.drawString(lines[i].substring(3), getWidth() / 2, i * h, Graphics.TOP | Graphics.HCENTER);
                else
                    g.drawString(lines[i], 0, i * h, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawString("SCORE " + score, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawString("TICKS " + ticksLeft, 0, h, Graphics.TOP | Graphics.LEFT);
            if (state == PAUSED)
                g.drawString("PAUSED - PRESS A KEY", getWidth() / 2, 3 * h, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
