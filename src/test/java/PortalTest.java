/*
 * Tests the score client against Phone's portal: how the table is built, that a failed fetch keeps
 * the old table, that a round ends with a submit and then a fetch, the pound key's website link,
 * and what happens without sign-in. After each test the status, answer, proxy and sign-in record
 * are reset, so no test leaks its portal setup into the next.
 */
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PortalTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @After
    public void reset() {
        Phone.status = 200;
        Phone.answer = "";
        Phone.proxyTo(Phone.portal.getAddress().getPort());
        Phone.signOut();
    }

    @Test
    public void tableShowsTheBestTenRowsFilledToTheColumn() throws Exception {
        // The answer alternates name and score lines and holds twelve entries, but the table has a
        // header, a blank row and ten rows, so sub0 to sub7 land on rows 4 to 11.
        StringBuffer answer = new StringBuffer("averyveryverylongsubscribername\n120\nbob\n99\n");
        for (int i = 0; i < 10; i++)
            answer.append("sub").append(i).append('\n').append(50 - i).append('\n');
        Phone.answer = answer.toString();
        GameMidlet.instance.scores.fetchScores();
        // The fetch runs off the test thread, so the test waits for the last row to be filled.
        Phone.waitFor(() -> ScoreClient.highScores[11] != null);

        int width = GameMidlet.instance.scores.columnWidth;
        String[] table = ScoreClient.highScores;
        assertEquals(12, table.length);
        assertEquals("<c>HIGHSCORES", table[0]);
        assertEquals("", table[1]);
        // Names are upper-cased and cut to leave six columns, three spaces and the score, for
        // example width 22 gives 16 name characters and then "   120".
        assertEquals("AVERYVERYVERYLONGSUBSCRIBERNAME".substring(0, width - 6) + "   120", table[2]);
        assertEquals(width, table[3].length());
        assertTrue(table[3].startsWith("BOB ") && table[3].endsWith(" 99") && table[11].startsWith("SUB7 "));
    }

    @Test
    public void tableStaysWhenThePortalFails() throws Exception {
        String[] table = ScoreClient.highScores;
        Phone.requests.clear();
        // An error status with a body must not replace the table: the same array object has to
        // stay.
        Phone.status = 500;
        Phone.answer = "bob\n99\n";
        GameMidlet.instance.scores.fetchScores();
        Phone.waitFor(() -> Phone.requests.contains(Phone.TOPSCORES));
        // The pause gives the client time to handle the 500 reply before the check.
        Thread.sleep(300);
        assertSame(table, ScoreClient.highScores);

        // Binding and then closing a socket yields a port with no listener, so the proxy
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        Phone.proxyTo(closed.getLocalPort());
        closed.close();
        GameMidlet.instance.scores.fetchScores();
        Thread.sleep(1000);
        assertSame(table, ScoreClient.highScores);
    }

    @Test
    public void roundEndSubmitsTheScoreThenFetchesTheTable() throws Exception {
        Phone.signIn();
        Phone.requests.clear();
        Phone.playRound(2);
        // A signed-in round end makes exactly two requests, the submit first and then the fresh
        // table fetch.
        Phone.waitFor(() -> Phone.requests.size() == 2);
        assertEquals("/Phone/submitscore.asp subid=alice&gameID=1&score=2", Phone.requests.get(0));
        assertEquals(Phone.TOPSCORES, Phone.requests.get(1));
    }

    @Test
    public void poundOpensThePortalWebsite() throws Exception {
        Phone.signIn();
        Phone.key(Canvas.KEY_POUND);
        Phone.waitFor(() -> !Phone.messages.isEmpty());
        // The website opening shows up as an emulator message whose text ends with the portal URL
        // carrying the stored id and hash.
        assertTrue(Phone.messages.get(0).endsWith(" http://portal.example/Phone/index.asp?sub_id=alice&hash=1a2b"));
        assertEquals(GameLoop.TABLE, GameLoop.state);
        // Cleared so that later tests, such as the one without sign-in, start with an empty
        // message list.
        Phone.messages.clear();
    }

    @Test
    public void withoutSignInNoSubmitAndNoWebsite() throws Exception {
        Phone.requests.clear();
        Phone.playRound(1);
        Phone.key(Canvas.KEY_POUND);
        Phone.waitFor(() -> Phone.requests.contains(Phone.TOPSCORES));
        Thread.sleep(300);
        // Only the fetch after the round reaches the portal: with no sign-in record there is no
        // submit, and the empty message list shows the pound key opened nothing.
        assertEquals(1, Phone.requests.size());
        assertTrue(Phone.messages.isEmpty());
    }
}
