import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts MadFighters in MicroEmulator, headless and in this JVM, with a fresh memory record store.
 * Once the loop is past the splash it is stopped, so the test drives the canvas with its own key
 * methods and tick().
 */
abstract class PhoneTest {
    static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, FIRE = Canvas.KEY_NUM5, RIGHT = Canvas.KEY_NUM6,
            DOWN = Canvas.KEY_NUM8, BACK = Canvas.KEY_POUND, SOFT_LEFT = -6;
    /** The phone's arrow keys and select, for the code screen where number keys are digits. */
    static final int ARROW_UP = -1, ARROW_LEFT = -3, ARROW_RIGHT = -4, SELECT = -5;
    static final Vector messages = new Vector();

    static {
        // The headless phone reports each platformRequest as a message.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
    }

    MadFighters midlet;
    FightCanvas canvas;

    /** Starts the MIDlet and waits until its loop runs, leaving the loop running. */
    void boot() throws Exception {
        // Statics outlive a MIDlet in one JVM; a new phone starts from zero.
        MadFighters.rcCount = 0;
        FightCanvas.random = new Random(1);
        messages.clear();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MadFighters"});
        waitForLoop();
    }

    void start() throws Exception {
        boot();
        stopLoop();
    }

    /** Starts the MIDlet again in the same phone, so the record store is kept. */
    void restart() throws Exception {
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((Common) instance.invoke(null)).initMIDlet(true);
        waitForLoop();
        stopLoop();
    }

    void waitForLoop() throws Exception {
        midlet = FightCanvas.midlet;
        canvas = midlet.canvas;
        for (int i = 0; i < 500 && canvas.background == null; i++) {
            Thread.sleep(10);
        }
    }

    void stopLoop() throws Exception {
        canvas.stop();
        canvas.thread.join();
    }

    void tap(int key) {
        canvas.keyPressed(key);
        canvas.tick();
        canvas.keyReleased(key);
        canvas.tick();
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            canvas.tick();
        }
    }

    boolean ended() {
        return canvas.stopped && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The URL the MIDlet handed to platformRequest. */
    String requestedUrl() throws InterruptedException {
        String marker = "following URL: ";
        for (int i = 0; i < 500; i++) {
            for (int j = 0; j < messages.size(); j++) {
                String text = (String) messages.elementAt(j);
                if (text.indexOf(marker) >= 0) {
                    return text.substring(text.indexOf(marker) + marker.length());
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Passes the RegCode check in test code, then plays through the intro into a round. */
    void fight() {
        canvas.registered = 1;
        tap(FIRE);
        for (int i = 0; i < 500 && canvas.screenState != 2; i++) {
            canvas.tick();
        }
        canvas.tick();
    }

    /** A random source that always rolls the same value, for the enemy's choices. */
    static Random rolls(final int value) {
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }
}
