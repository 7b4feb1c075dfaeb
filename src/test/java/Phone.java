/*
 * Starts a local HTTP server as the portal and sets the JVM's HTTP proxy to it, so the game's
 * absolute URLs reach it unchanged. The server logs each request as its path plus the first line
 * of its body and replies with the status and answer that tests set. It then launches the game and
 * waits for the first score fetch. Helpers send keys, play a round, write or delete the sign-in
 * record store and poll for conditions. start returns at once after the first call, so every test
 * class shares one running game.
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.*;

/** Starts the game as the host does (MicroEmulator's Headless, in this JVM) with a portal inside the test. */
public class Phone {
    /**
     * The logged form of a top-scores request: path, a space, then the posted form body.
     */
    static final String TOPSCORES = "/Phone/topscores.asp game_id=" + GameLoop.GAME_ID;
    static final List<String> requests = new Vector<String>(), messages = new Vector<String>();
    static volatile int status = 200;
    static volatile String answer = "";
    static HttpServer portal;

    static synchronized void start() throws Exception {
        if (portal != null)
            return;
        // Port 0 lets the system pick a free port.
        portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/Phone/", ex -> {
            // The request is logged before the reply is sent, so a wait on requests can pass while
            // the game is still reading the response.
            requests.add(ex.getRequestURI().getPath() + " " + new Scanner(ex.getRequestBody()).nextLine());
            // Length -1 tells HttpServer that no body follows, which is used when answer is empty.
            ex.sendResponseHeaders(status, answer.length() == 0 ? -1 : answer.length());
            OutputStream out = ex.getResponseBody();
            out.write(answer.getBytes());
            out.close();
        });
        portal.start();
        proxyTo(portal.getAddress().getPort());
        // Collects the emulator's message texts, which is how the tests see the website being
        // opened.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
        // The first top-scores request shows that the game's init has run.
        waitFor(() -> requests.contains(TOPSCORES));
    }

    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(GameMidlet.instance);
    }

    static void key(int keyCode) {
        host().getDisplayAccess().keyPressed(keyCode);
    }

    static void fire() {
        // Asks the current canvas which key code means FIRE, so the tests do not depend on the
        // device's key layout.
        key(((Canvas) GameMidlet.display.getCurrent()).getKeyCode(Canvas.FIRE));
    }

    static void playRound(int points) throws Exception {
        fire();
        waitFor(() -> GameLoop.state == GameLoop.PLAYING);
        for (int i = 0; i < points; i++)
            fire();
        waitFor(() -> GameLoop.score == points);
        // Cuts the countdown so the round ends on the next tick instead of after the full 200.
        GameLoop.ticksLeft = 1;
        waitFor(() -> GameLoop.state == GameLoop.TABLE);
    }

    static void signIn() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("hovrauth", true);
        // The count 11 is the byte length of the whole string.
        rs.addRecord("alice, 1a2b".getBytes(), 0, 11);
        rs.closeRecordStore();
    }

    static void signOut() {
        // A missing store is ignored, so this also works after tests that never signed in.
        try {
            RecordStore.deleteRecordStore("hovrauth");
        } catch (RecordStoreException e) {
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, and the final assert turns a timeout
        // into a test failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }
}
