import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts. Holds the registration state that FightCanvas reads and writes, and
 * keeps it in one record of the MIDlet's record store.
 */
public final class MadFighters extends MIDlet {
    static int downloadFlag;
    static int digit1;
    static int digit2;
    static int digit3;
    static int offsetA;
    static int offsetB;
    static int offsetC;
    static int rcCount;
    static String regCodeText;
    /**
     * Referrer sent as ref in both site URLs.
     */
    static String refId = "0";
    static final String STORE_NAME = "MadFighters";
    FightCanvas canvas;

    /**
     * Makes the canvas once; on resume the same canvas comes back and its running loop is reused.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new FightCanvas(Display.getDisplay(this), this);
        }
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    /**
     * Reads the saved state back, if any; a fresh store leaves the state as it is.
     */
    final void loadRegistration() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                regCodeText = in.readUTF();
                downloadFlag = in.readInt();
                digit1 = in.readInt();
                digit2 = in.readInt();
                digit3 = in.readInt();
                offsetA = in.readInt();
                offsetB = in.readInt();
                offsetC = in.readInt();
                rcCount = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the state as the store's one record, replacing the last.
     */
    final void pauseGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(regCodeText);
            out.writeInt(downloadFlag);
            out.writeInt(digit1);
            out.writeInt(digit2);
            out.writeInt(digit3);
            out.writeInt(offsetA);
            out.writeInt(offsetB);
            out.writeInt(offsetC);
            out.writeInt(rcCount);
            byte[] data = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
