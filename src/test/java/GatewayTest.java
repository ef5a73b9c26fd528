/*
 * Runs a local HttpServer as the gateway and points wapproxy and uaurl at it. Through it the test
 * checks HttpRequestTask and ChatScreen.requestUserAgent, what they write to the settings, and
 * what they put in commandQueue or outgoingMessages. It also checks the URL that Heart2 asks the
 * platform to open. answer, delay and lastRequest are volatile because the server thread reads or
 * writes them while the test thread sets answer and delay before each request.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpServer;

/**
 * The operator gateway: the first-start network test (mode 0), the billing request (mode 2), the
 * plain fetch (mode 1) and the launcher Heart2. A local server on 127.0.0.1 plays the gateway;
 * "wapproxy" and "uaurl" point at it.
 */
public class GatewayTest {
    static HttpServer gateway;
    static String base;
    static volatile String answer;
    static volatile long delay;
    static volatile String lastRequest;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 lets the system choose a free port; base is built from it once the server has
        // started.
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            // Records the path and the X-Online-Host header, so a test can see the address that
            // travelled through the proxy.
            lastRequest = ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("X-Online-Host");
            try {
                // A delay longer than zhuoTimeOut makes the answer arrive after the watchdog has
                // fired.
                Thread.sleep(delay);
            } catch (InterruptedException e) { }
            byte[] b = answer.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        gateway.start();
        base = "127.0.0.1:" + gateway.getAddress().getPort();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop(0);
    }

    @Before
    public void reset() throws Exception {
        EmulatorSupport.bootGame();
        GameContext.settings = new Vector();
        GameContext.putSetting("wapproxy", base);
        GameContext.putSetting("uaurl", "http://" + base + "/gw");
        GameContext.active = false; // upsession stays in commandQueue
        GameContext.commandQueue.removeAllElements();
        GameContext.outgoingMessages.removeAllElements();
        delay = 0;
    }

    /** Sends one request to the gateway and waits until it is answered or timed out. */
    static HttpRequestTask send(boolean proxy, String prefix, int mode, String reply) throws Exception {
        answer = reply;
        HttpRequestTask task = new HttpRequestTask();
        // Addresses port 9 on the local host; with proxy set, the request goes to wapproxy, here
        // the test server.
        task.send(proxy, "http://127.0.0.1:9/bill", null, prefix, (byte) mode);
        // Waits at most five seconds while the task is active, then 50 ms more so its result is
        // queued.
        for (int i = 0; i < 100 && task.active; i++)
            Thread.sleep(50);
        Thread.sleep(50);
        return task;
    }

    /** Waits until the queue holds more than n elements. */
    static void await(Vector v, int n) throws Exception {
        for (int i = 0; i < 100 && v.size() <= n; i++)
            Thread.sleep(50);
        Thread.sleep(50);
    }

    @Test
    public void networkTestPhasesAndSettings() throws Exception {
        ChatScreen hub = new ChatScreen();
        GameContext.putSetting("uaurl", "http://127.0.0.1:1/gw"); // nothing listens there
        // Phase 0 against a closed port ends with finish_getua, marks ua_ed0, sets userId to
        // "other" and leaves ua_finish unset.
        ChatScreen.requestUserAgent(0, null);
        await(GameContext.outgoingMessages, 0);
        // The hub runs once with an empty queue; the finish message stays in outgoingMessages.
        hub.processCommands(new Vector());
        assertEquals("[<r>finish_getua]", GameContext.outgoingMessages.toString());
        assertEquals("1", GameContext.getSetting("ua_ed0"));
        assertEquals("other", GameContext.getSetting("userId"));
        assertNull(GameContext.getSetting("ua_finish"));

        GameContext.outgoingMessages.removeAllElements();
        GameContext.putSetting("uaurl", "http://" + base + "/gw");
        // The answer is lines of key=value ended by \r.
        answer = "hRet=1\rstatus=unpaid\ruserId=13800000000\rkey=k1\r";
        ChatScreen.requestUserAgent(1, null);
        await(GameContext.outgoingMessages, 0);
        hub.processCommands(new Vector());
        assertEquals("[<r>finish_getua]", GameContext.outgoingMessages.toString());
        assertEquals("1", GameContext.getSetting("ua_ed1"));
        assertEquals("k1", GameContext.getSetting("key"));
        assertEquals("1", GameContext.getSetting("ua_finish"));
        // The userId now appears in the version string where the earlier test saw null.
        assertEquals("1.0.0.0.13800000000.0", GameContext.getVersion(null));
    }

    @Test
    public void billingAnswersUpsession() throws Exception {
        // A reply with hRet=0 queues "upsession 0".
        send(true, "", 2, "hRet=0\rstatus=1800\r");
        assertEquals("/bill 127.0.0.1:9", lastRequest); // through wapproxy, host in X-Online-Host
        answer = "hRet=1\rstatus=1101\r";
        GameContext.menu.handleCommand("<http(m:2)>http://" + base + "/gw");
        // Waits until a second upsession is queued.
        await(GameContext.commandQueue, 1);
        send(true, "", 2, "<html>busy</html>");
        // hRet=1 queues "upsession 1" followed by the status; a reply with no hRet line queues
        // "upsession 1" alone.
        assertEquals("[upsession 0, upsession 1 1101, upsession 1]", GameContext.commandQueue.toString());

        // No answer within zhuoTimeOut: the watchdog queues the prefix once; the late answer is dropped.
        GameContext.commandQueue.removeAllElements();
        GameContext.putSetting("zhuoTimeOut", "200");
        delay = 800;
        send(true, "<r>x", 2, "hRet=0\rstatus=0\r");
        // The watchdog sets userId to "timeo" when it fires.
        assertEquals("timeo", GameContext.getSetting("userId"));
        // Sleeps past the 800 ms delay, so the late answer has arrived and been dropped.
        Thread.sleep(900);
        assertEquals("[<r>x]", GameContext.outgoingMessages.toString());
        assertEquals(0, GameContext.commandQueue.size());
    }

    @Test
    public void plainFetchQueuesPrefixedBody() throws Exception {
        send(true, "<pmg>", 1, "hello");
        assertEquals("[<pmg>hello]", GameContext.outgoingMessages.toString());
    }

    /** Runs Heart2 with the host's platformRequest caught; returns the URL it asked for. */
    static String launch() throws Exception {
        Map<String, Object[]> caught = new HashMap<>();
        // platformRequest and notifyDestroyed are caught so that starting Heart2 neither opens a
        // URL nor ends the MIDlet.
        MicroEmulator real = EmulatorSupport.catchHost(caught, "platformRequest", "notifyDestroyed");
        try {
            // With settings null, Heart2 takes the account from the records saved just before.
            GameContext.settings = null;
            new Heart2().startApp();
        } finally {
            MIDletBridge.setMicroEmulator(real);
        }
        // The URL is the first argument of the caught platformRequest.
        return (String) caught.get("platformRequest")[0];
    }

    @Test
    public void launcherCarriesSavedAccount() throws Exception {
        GameContext.putSetting("usr", "ann");
        GameContext.putSetting("pwd", "pw1");
        GameContext.saveRecords();
        assertEquals("http://dl.portal.example/ad/hzwad.jsp?u=ann&p=pw1", launch());
        GameContext.putSetting("pwd", "p&w 1");
        GameContext.saveRecords();
        // The password is percent-encoded: & becomes %26 and the space %20.
        assertEquals("http://dl.portal.example/ad/hzwad.jsp?u=ann&p=p%26w%201", launch());
        GameContext.putSetting("usr", "\u001f");
        GameContext.saveRecords();
        assertEquals("http://dl.portal.example/ad/hzwad.jsp", launch());
    }
}
