import javax.microedition.midlet.MIDlet;

public class WRAPPER {

    // tells the host that the MIDlet is destroyed
    public static void NOTIFY_DESTROYED_REPLACEMENT(MIDlet midlet) {
        midlet.notifyDestroyed();
    }
}
