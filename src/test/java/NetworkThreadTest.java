/*
 * Runs the real NetworkThread against a JDK HttpServer on a free local port. The /g handler
 * records each request body and raw query in arrival order, answers with answer only when the body
 * contains trigger, and returns 500 while failures is above 0; setUp points the newproxy setting
 * and appUrl at it. frame() writes reply frames as NetworkThread parses them: a two-byte length, a
 * kind, and for a non-zero kind a one-byte name length and the name, then the data. The tests
 * check request batching and the session query, where each reply kind ends up, the login retry and
 * close().
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** NetworkThread against a small HTTP answer on 127.0.0.1. */
public class NetworkThreadTest {
    private HttpServer server;
    /**
     * Filled on the server's handler thread and read by the tests; Vector's methods are
     * synchronized.
     */
    private final Vector bodies = new Vector();
    private final Vector queries = new Vector();
    /** Answer to the request whose body contains trigger; the first `failures` requests get 500. */
    private String trigger;
    private byte[] answer;
    private int failures;

    @Before
    public void setUp() throws Exception {
        EmulatorSupport.bootGame();
        GameContext.active = true;
        // Cleared so the thread read later is the one this test's first call starts, which
        // tearDown joins.
        GameContext.network = null;
        GameContext.outgoingMessages.removeAllElements();
        GameContext.commandQueue.removeAllElements();
        GameContext.sceneList = new Vector();
        GameContext.failureCount = 0;
        // Port 0 lets the system choose a free port, read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/g", ex -> {
            String body = new String(readAll(ex.getRequestBody()), "UTF-8");
            bodies.addElement(body);
            queries.addElement(ex.getRequestURI().getRawQuery());
            byte[] out = trigger != null && body.contains(trigger) ? answer : new byte[0];
            // failures-- > 0 gives 500 to the first failures requests; -1 as the length means an
            // empty body.
            ex.sendResponseHeaders(failures-- > 0 ? 500 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        // Every asserted request arrives at /g, so this setting together with appUrl is what
        // routes NetworkThread here.
        GameContext.putSetting("newproxy", "#t_shttp://127.0.0.1:" + port + "/g|h127.0.0.1:" + port);
        GameContext.appUrl = "srv#t";
    }

    @After
    public void tearDown() throws Exception {
        // Taken before active is cleared so the thread can still be joined after it stops.
        NetworkThread t = GameContext.network;
        GameContext.active = false;
        if (t != null)
            t.join(5000);
        server.stop(0);
    }

    @Test
    public void repliesKeepTheirOrderAndDataGoesWhereItIsAwaited() throws Exception {
        // A packet in the same framing: length 4 counts the bytes after the two length bytes and 4
        // is its type; it reaches outgoingMessages as this byte[].
        byte[] packet = {0, 4, 4, (byte) 0x84, 'A', 0};
        byte[] map = {1, 2, 3};
        byte[] sprite = readAll(getClass().getResourceAsStream("/c/53.chj"));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Kind 0 carries text, 64 a map record, 65 a sprite and 66 a page; the asserts below show
        // where each goes.
        frame(b, 0, "".getBytes(), "<cid>S1".getBytes("UTF-8"));
        b.write(packet);
        frame(b, 64, "m1sj".getBytes(), map);
        frame(b, 0, "".getBytes(), "<r>walk 5".getBytes("UTF-8"));
        frame(b, 65, "60".getBytes(), sprite);
        frame(b, 66, "1".getBytes(), "<menu>商店".getBytes("UTF-8"));
        trigger = "sel 1";
        answer = b.toByteArray();
        GameContext.sessionId = "S0";
        // 'S' + '0' is 83 + 48 = 131, the ck sent in the first query.
        GameContext.sessionChecksum = 'S' + '0';
        // Cleared once the sprite frame named 60 is stored.
        BattlePerson.lastMissingName = "60";

        // Everything queued before the thread starts goes out in one request.
        GameContext.commandQueue.addElement("a");
        GameContext.sceneList.addElement("#ch 60 60");
        GameContext.sendCommand("sel 1");
        // storeEntry reports the sprites it holds in the next request.
        waitFor(() -> bodies.size() > 1 && bodies.elementAt(1).toString().matches("#chs (.*,)?60"));

        assertEquals("a\nsel 1\n#ch 60 60", bodies.elementAt(0));
        // The first query still carries S0, since <cid>S1 only comes back in its reply.
        assertEquals("cid=S0&ck=131", queries.elementAt(0));
        Vector q = GameContext.outgoingMessages;
        // Text, the packet and the page are queued; the map goes to cachedKey and pendingRecord
        // instead, and the page is also stored as setting 1.
        assertEquals(4, q.size());
        assertEquals("<cid>S1", q.elementAt(0));
        assertTrue(Arrays.equals(packet, (byte[]) q.elementAt(1)));
        assertEquals("<r>walk 5", q.elementAt(2));
        assertEquals("<menu>商店", q.elementAt(3));
        assertEquals("m1sj", GameContext.cachedKey);
        assertTrue(Arrays.equals(map, GameContext.pendingRecord));
        assertNull(BattlePerson.lastMissingName);
        assertEquals("<menu>商店", GameContext.getSetting("1"));

        // Replaced by another thread, it ends by itself.
        NetworkThread t = GameContext.network;
        // Clearing GameContext.network is how the running thread learns it was replaced.
        GameContext.network = null;
        t.join(3000);
        assertFalse(t.isAlive());
    }

    @Test
    public void loginLineIsSentAgainAfterAFailedAttempt() throws Exception {
        GameContext.putSetting("usr", "ann");
        GameContext.putSetting("pwd", "pw");
        GameContext.serverSuffix = "s1";
        trigger = "ann";
        // One text frame answering the login request, the one whose body contains ann.
        answer = frame(new ByteArrayOutputStream(), 0, "".getBytes(), "<r>charset|[1]54:Ann".getBytes()).toByteArray();
        // The first login request gets 500, so the second body must repeat the first.
        failures = 1;
        GameContext.loginWait = 600;
        GameContext.resetSession();
        waitFor(() -> GameContext.outgoingMessages.contains("<r>charset|[1]54:Ann"));

        String login = "ann\037pw\036ds\n" + GameContext.getVersion(null) + "." + GameContext.getSetting("ver")
                + "\035" + GameContext.menu.chatBox.maxTimestamp + "|s1\n#maps 60\n#chs";
        assertEquals(login, bodies.elementAt(0));
        assertEquals(login, bodies.elementAt(1));
        // After resetSession the query has an empty cid and ck 0.
        assertEquals("cid=&ck=0", queries.elementAt(0));
        // The failed attempt turned the countdown into the retry notice.
        assertTrue(GameContext.loginWait > 600);
    }

    @Test
    public void closeSendsTheWaitingCommandsThenStops() throws Exception {
        GameContext.sendCommand("x");
        waitFor(() -> bodies.contains("x"));
        NetworkThread t = GameContext.network;
        // Queued after the first request, so it has to go out during close() for the last body to
        // be bye.
        GameContext.commandQueue.addElement("bye");
        t.close();
        t.join(3000);
        assertFalse(t.isAlive());
        assertEquals("bye", bodies.lastElement());
    }

    private static ByteArrayOutputStream frame(ByteArrayOutputStream b, int kind, byte[] name, byte[] data) {
        // The length counts the kind byte, for a non-zero kind a name-length byte and the name,
        // then the data: kind 64, name m1sj and three data bytes give 1 + 5 + 3 = 9, written 0, 9.
        int len = 1 + (kind == 0 ? 0 : 1 + name.length) + data.length;
        b.write(len >> 8);
        b.write(len);
        b.write(kind);
        if (kind != 0) {
            b.write(name.length);
            b.write(name, 0, name.length);
        }
        b.write(data, 0, data.length);
        return b;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1)
            b.write(buf, 0, n);
        return b.toByteArray();
    }

    private interface Condition { boolean holds(); }

    private static void waitFor(Condition c) throws InterruptedException {
        // Polls up to 100 times 100 ms, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 100 && !c.holds(); i++)
            Thread.sleep(100);
        assertTrue(c.holds());
    }
}
