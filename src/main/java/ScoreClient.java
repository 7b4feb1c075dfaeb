/*
 * Fetches and submits high scores over HTTP on background threads, and opens a portal page with
 * credentials read from a record store. fetchScores and submitScore set the mode field and start a
 * new thread on run. run posts a form: a fetch parses newline-separated name and score pairs into
 * the static highScores array, and a submit is followed by a fresh fetch. The mode, score and
 * highScores fields are shared between the calling thread and the workers. run reads gameId and
 * columnWidth, so both need values before any request.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreClient implements Runnable {
    public static String gameId;
    private MIDlet midlet;
    /**
     * 0 makes run fetch scores and 1 makes it submit; it is set just before each worker thread
     * starts.
     */
    private int mode = 0;

    /**
     * After a fetch, index 0 holds the header, index 1 is blank and indices 2 to 11 hold formatted
     * rows; rows with no data stay null.
     */
    public static String[] highScores = null;
    public int columnWidth;

    public int score;

    private static ScoreClient instance;

    public final void fetchScores() {
        mode = 0;
        new Thread(this).start();
    }

    /**
     * Returns the text of record 1 before its first comma, or null when the store, the record or
     * the comma is missing.
     */
    private static String readSubId() {
        RecordStore rs = null;
        String userId = null;
        int commaIndex = -1;
        try {
            rs = RecordStore.openRecordStore("hovrauth", false);
            if (rs != null) {
                byte[] bytes = rs.getRecord(1);
                userId = new String(bytes);
                if ((commaIndex = userId.indexOf(',')) >= 0) {

                    userId = userId.substring(0, commaIndex);
                    return userId;
                }
            }
        } catch (RecordStoreException e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex1) {
                }
            }
        }
        return null;
    }

    /**
     * Reads the same record as readSubId but keeps the part after the comma, so "abc,Xdef" gives
     * "def".
     */
    private static String readHash() {
        RecordStore rs = null;
        String hash = null;
        int commaIndex = -1;
        try {
            rs = RecordStore.openRecordStore("hovrauth", false);
            if (rs != null) {
                byte[] bytes = rs.getRecord(1);
                hash = new String(bytes);
                if ((commaIndex = hash.indexOf(',')) >= 0) {
                    // the hash follows the comma and one separator character
                    hash = hash.substring(commaIndex + 2, hash.length());
                    return hash;
                }
            }
        } catch (RecordStoreException e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex1) {
                }
            }
        }
        return null;
    }

    /**
     * The score is stored in a field because the worker thread reads it later, in mode 1.
     */
    public final void submitScore(int score) {
        this.score = score;
        mode = 1;
        new Thread(this).start();
    }

    public final void openWebsite() {
        StringBuffer url = new StringBuffer("http://portal.example/Phone/index.asp?");
        String username = readSubId();
        String hash = readHash();
        boolean success = false;

        if (username == null)
            return;// it has to be a logged in subscriber

        url.append("sub_id=").append(username).append("&hash=").append(hash);

        try {
            success = midlet.platformRequest(url.toString());
        } catch (ConnectionNotFoundException e1) {
            e1.printStackTrace();
        }

        // The MIDlet is shut down only when the platform accepted the request, and the cast
        // requires the stored MIDlet to be a GameMidlet.
        if (success) {
            try {
                ((GameMidlet) midlet).destroyApp(true);
            } catch (MIDletStateChangeException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Lazily created singleton; the midlet argument is used only on the first call.
     */
    public static ScoreClient getInstance(MIDlet midlet) {
        if (instance == null)
            instance = new ScoreClient(midlet);
        return instance;
    }

    private ScoreClient(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Upper-cases left, cuts it to columnWidth minus 6 characters, and pads with spaces so that
     * right ends at columnWidth. With width 12, "alexander" and "9999", the name becomes "ALEXAN"
     * (6), followed by 12-6-4=2 spaces and "9999". A negative space count adds no padding.
     */
    private static String formatLine(String left, String right, int columnWidth) {
        StringBuffer sb = new StringBuffer(left.toUpperCase());
        int rl = right.length();
        int ll = left.length();

        if (ll > columnWidth - 5 - 1) {
            sb.setLength(columnWidth - 5 - 1);
            ll = sb.length();
        }

        final int space = columnWidth - ll - rl;
        for (int i = 0; i < space; i++)
            sb.append(' ');

        sb.append(right);
        return sb.toString();
    }

    /**
     * The returned connection belongs to the caller, who must close it; on a write failure it is
     * closed here and the exception is rethrown.
     */
    private static HttpConnection postForm(String urlString, String formData)
            throws IOException {
        HttpConnection c = null;
        OutputStream os = null;

        c = (HttpConnection) Connector.open(urlString,
                Connector.READ_WRITE);
        // Set the request method and headers
        c.setRequestMethod(HttpConnection.POST);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Getting the output stream may flush the headers
        try {
            os = c.openOutputStream();
            os.write(formData.getBytes());
        } catch (IOException e) {
            c.close();
            throw e;
        } finally {
            if (os != null)
                os.close();
        }

        return c;
    }

    public final void run() {
        HttpConnection c = null;
        InputStream is = null;

        int ch = 0;
        StringBuffer sb = new StringBuffer();
        int line = 0;// even - name line, odd - score line

        StringBuffer formData = new StringBuffer();

        String name = null;
        String score;

        switch (mode) {
            case 0:
                formData.append("game_id=").append(gameId);

                try {
                    c = postForm(
                            "http://portal.example/Phone/topscores.asp?",
                            formData.toString());

                    if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                        is = c.openInputStream();
                        // A new array is built only on HTTP 200, so a failed request keeps the
                        // previous scores.
                        highScores = new String[12];
                        highScores[0] = "<c>HIGHSCORES";
                        highScores[1] = "";

                        sb.setLength(0);
                        // Each newline byte (10) ends a field; text after the last newline is
                        // never stored.
                        while ((ch = is.read()) > -1) {
                            if (ch == 10) {
                                if (line % 2 == 0) {
                                    name = sb.toString();
                                    sb.setLength(0);
                                } else {
                                    score = sb.toString();
                                    sb.setLength(0);
                                    int row = (line >> 1) + 2;
                                    if (row < highScores.length)
                                        highScores[row] = formatLine(name, score, columnWidth);
                                }
                                line++;
                            } else {
                                sb.append((char) ch);
                            }
                        }
                    }
                } catch (IOException e) {
                    break;// it's ok if no scores posted
                }

                break;
            case 1:

                // Without a stored sub id nothing is posted, but the fetch at the end still runs
                // because mode is still 1.
                String username = readSubId();

                if (username != null) {
                    try {
                        formData.append("subid=").append(username).append(
                                "&gameID=").append(gameId).append(
                                "&score=").append(this.score);

                        c = postForm(
                                "http://portal.example/Phone/submitscore.asp?",
                                formData.toString());

                        if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                            is = c.openInputStream();
                            sb.setLength(0);
                            // The response body is read to the end but not used afterwards.
                            while ((ch = is.read()) > -1) {
                                sb.append((char) ch);
                            }
                        }
                    } catch (IOException e) {
                        break;
                    }
                }
                break;
        }

        // Reached in both modes, even after a caught IOException, because break leaves only the
        // switch.
        try {
            if (is != null)
                is.close();
            if (c != null)
                c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // fetchScores sets mode to 0 and starts another thread, so each submit is followed by a
        // fresh scores fetch.
        if (mode == 1)
            fetchScores();// score submitted, retrieve new scores
    }
}
