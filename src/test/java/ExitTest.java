/*
 * Checks that destroying the app through the host returns within two seconds, stops the game loop,
 * sets the finished flag and hands the emulator back to its launcher.
 */
import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.*;

public class ExitTest {

    @Test
    public void exitStopsTheLoopAndTellsTheHost() throws Exception {
        Phone.start();
        long time = System.currentTimeMillis();
        Phone.host().destroyApp(true);
        assertTrue(System.currentTimeMillis() - time < 2000);
        assertTrue(GameMidlet.finished);
        assertFalse(GameLoop.running);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
