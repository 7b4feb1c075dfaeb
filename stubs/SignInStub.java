// Stand-in for the portal's sign-in, which can't be had here: a MIDlet that stores "<subid>, <hash>" (the
// hash its own, from the id) as record 1 of "hovrauth" for the system property "subid"; none given, it
// deletes the store. Started by class name, it shares the store of the game started by class name.
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SignInStub extends MIDlet {

    public void startApp() {
        String subId = System.getProperty("subid", "");
        byte[] record = (subId + ", " + Integer.toHexString(subId.hashCode())).getBytes();
        try {
            RecordStore.deleteRecordStore("hovrauth");
        } catch (RecordStoreException e) {
        }
        try {
            if (subId.length() > 0) {
                RecordStore rs = RecordStore.openRecordStore("hovrauth", true);
                rs.addRecord(record, 0, record.length);
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
