import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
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
            // Set before Headless.main loads any AWT class, so no window is opened.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[0]);
            started = true;
        }
        // Runs on every call, so settings saved by one test never reach the next.
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /**
     * init(), then builds the game's canvas once with its loop stopped: the game thread loads the
     * lists and records, creates the hub and ends.
     */
    public static void bootGame() throws InterruptedException {
        init();
        if (GameContext.instance == null) {
            GameContext.active = false;
            new GameContext(null, null);
            // Waits for both the hub to exist and no thread to still be inside GameContext.run.
            // That way the game thread cannot change statics while tests run.
            while (GameContext.menu == null || gameThreadAlive())
                Thread.sleep(50);
        }
    }

    /**
     * Puts a host in place that keeps the arguments of the named calls in caught instead of making
     * them (a request answers false) and passes every other call on; returns the real host.
     */
    public static MicroEmulator catchHost(final Map<String, Object[]> caught, final String... names) {
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, (p, m, a) -> {
                    if (!Arrays.asList(names).contains(m.getName()))
                        return m.invoke(real, a);
                    // A no-argument call arrives with null args. It is kept as an empty array so
                    // callers can still index it.
                    caught.put(m.getName(), a == null ? new Object[0] : a);
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        return real;
    }

    private static boolean gameThreadAlive() {
        // The game thread is found by a GameContext.run frame on some thread's stack.
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st)
                if (e.getClassName().equals("GameContext") && e.getMethodName().equals("run"))
                    return true;
        return false;
    }
}
