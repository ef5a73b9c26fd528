import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator's headless phone once per JVM, so that tests can use
 * javax.microedition.* (images, fonts, Display, MIDlets, record stores).
 */
public class EmulatorSupport {
    private static boolean started;

    /**
     * Starts the phone on the first call (default device, no window, record
     * stores in memory) and empties the record stores on every call.
     */
    public static synchronized void init() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[0]);
            started = true;
        }
        MIDletBridge.getRecordStoreManager().deleteStores();
    }
}
