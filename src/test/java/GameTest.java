/*
 * Runs against one emulator shared by all test classes and checks the lifecycle. It verifies that
 * pausing and resuming keep the same canvas and game thread, that a pause takes effect only during
 * a round, and that a pause freezes the countdown until a key is pressed.
 */
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheLoopAndResumeKeepsIt() throws Exception {
        // The midlet's game thread is a private static field, so it is read by reflection.
        Field field = GameMidlet.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(null);
        Object canvas = GameMidlet.display.getCurrent();
        assertTrue(canvas instanceof GameLoop && thread.isAlive());

        Phone.host().pauseApp();
        Phone.host().startApp();
        assertSame(canvas, GameMidlet.display.getCurrent());
        assertSame(thread, field.get(null));
        assertTrue(thread.isAlive());
    }

    @Test
    public void pauseOnlyFromARoundAndUntilAKey() throws Exception {
        // On the table a pause has no effect, so the state stays TABLE.
        Phone.host().pauseApp();
        assertEquals(GameLoop.TABLE, GameLoop.state);

        Phone.fire();
        Phone.waitFor(() -> GameLoop.state == GameLoop.PLAYING);
        Phone.host().pauseApp();
        assertEquals(GameLoop.PAUSED, GameLoop.state);
        // The first sleep lets a tick already in progress finish; the next 300 ms would cover
        // about six ticks if the countdown still ran.
        Thread.sleep(100);
        int ticks = GameLoop.ticksLeft;
        Thread.sleep(300);
        assertEquals(ticks, GameLoop.ticksLeft);

        // This key only resumes the round, so the score stays at zero.
        Phone.fire();
        Phone.waitFor(() -> GameLoop.state == GameLoop.PLAYING);
        assertEquals(0, GameLoop.score);
        // With one tick left, the next loop pass ends the round.
        GameLoop.ticksLeft = 1;
        Phone.waitFor(() -> GameLoop.state == GameLoop.TABLE);
    }
}
