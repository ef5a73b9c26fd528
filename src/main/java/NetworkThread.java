import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Carries commands to the game server and its replies back. Each exchange is one POST to the
 * first URL of the chosen section, with its host in X-Online-Host and the session id in the
 * query ("?cid=" + sessionId + "&ck=" + sessionChecksum). The body is the waiting commands joined
 * by '\n' in UTF-8, empty when only polling. The reply is a run of frames
 * [lenHi][lenLo][kind][...], len counting the bytes after the two length bytes: kind 0 is a text
 * message, 1..31 a game packet (the whole frame), 64 a map, 65 a sprite and 66 a cached page,
 * the last three as [nameLen][name][data].
 */
public final class NetworkThread extends Thread {
    /** 空闲时的轮询间隔 */
    private static final long POLL_INTERVAL = 2000L;
    /**
     * Written by close() from another thread and read by this loop, so it is volatile.
     */
    private volatile boolean closing;

    /**
     * Sends what the game queued, or polls once the interval has passed. Ends when another thread
     * has taken its place, or after one last send of the waiting commands once the game stops or
     * close() is called. A failed exchange keeps its commands for the next attempt; the third
     * failure in a row drops them and hides the bar.
     */
    public void run() {
        Vector batch = new Vector();
        GameContext.failureCount = 0;
        while (true) {
            boolean stop = closing || !GameContext.active;
            synchronized (GameContext.commandQueue) {
                // A replaced thread returns before taking anything, so the queued commands stay
                // for the thread that took its place.
                if (!stop && GameContext.network != this)
                    return;
                take(GameContext.commandQueue, batch);
            }
            // take locks each vector itself. sceneList is taken outside the commandQueue lock.
            take(GameContext.sceneList, batch);
            long now = System.currentTimeMillis();
            // After a failure the next attempt also waits for the poll interval.
            boolean due = now - GameContext.lastTick >= POLL_INTERVAL;
            // When stopping, it sends only if something waits. Otherwise it sends once the
            // interval has passed, or at once when commands wait and the last exchange did not
            // fail.
            if (stop ? batch.size() > 0 : due || batch.size() > 0 && GameContext.failureCount == 0) {
                GameContext.lastTick = now;
                // When stopping, the exchange drops the reply, but the commands are still
                // delivered.
                if (exchange(batch, stop)) {
                    batch.removeAllElements();
                    GameContext.failureCount = 0;
                } else if (!stop) {
                    // Above 600 the countdown reads "再次尝试登录！" until it falls back to 600.
                    if (GameContext.loginWait >= 0)
                        GameContext.loginWait = 700;
                    if (++GameContext.failureCount >= 3) {
                        batch.removeAllElements();
                        GameContext.failureCount = 0;
                        GameContext.barTimer = -1;
                    }
                }
            }
            if (stop)
                break;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) { }
        }
        // Nothing reads the messages once the game has stopped.
        GameContext.outgoingMessages.removeAllElements();
    }

    /** The waiting commands still go out, then the thread ends. */
    public void close() {
        closing = true;
    }

    private static void take(Vector from, Vector to) {
        synchronized (from) {
            for (int i = 0; i < from.size(); i++)
                to.addElement(from.elementAt(i));
            from.removeAllElements();
        }
    }

    /** Returns false when the server could not be reached. Replies are dropped when stopping. */
    private boolean exchange(Vector batch, boolean stop) {
        HttpConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            StringBuffer body = new StringBuffer();
            for (int i = 0; i < batch.size(); i++) {
                // Commands are joined by '\n'. An empty batch sends an empty body, which is a
                // poll.
                if (i > 0)
                    body.append('\n');
                body.append((String) batch.elementAt(i));
            }
            byte[] data = body.toString().getBytes("UTF-8");
            // Only the first URL and the first host are used.
            connection = (HttpConnection) Connector.open(GameContext.serverUrls[0] + "?cid="
                    + GameContext.sessionId + "&ck=" + GameContext.sessionChecksum, Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent", "Openwave");
            connection.setRequestProperty("X-Online-Host", GameContext.hostNames[0]);
            output = connection.openOutputStream();
            output.write(data);
            output.close();
            // Closed and cleared before reading, so the finally block does not close it twice.
            output = null;
            input = connection.openInputStream();
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1)
                bufferStream.write(buffer, 0, bytesRead);
            // The whole reply is read before any frame is handled. A stopping or replaced thread
            // drops it, yet still reports success, so its commands are not sent again.
            if (!stop && GameContext.network == this)
                deliver(bufferStream.toByteArray());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
                if (connection != null)
                    connection.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Text and packets are queued in the order they came. A map waits in cachedKey/pendingRecord
     * for ShowState, a sprite goes to BattlePerson so the next one can be asked for, and a cached
     * page is stored and shown as a local hit of sendCommand would be.
     */
    private static void deliver(byte[] reply) throws IOException {
        int offset = 0;
        // A frame needs its two length bytes and its kind. For 00 03 00 'a' 'b', end is 2+3 = 5
        // and the text is the two bytes "ab".
        while (offset + 2 < reply.length) {
            int end = offset + 2 + ((reply[offset] & 0xff) << 8) + (reply[offset + 1] & 0xff);
            int kind = reply[offset + 2];
            if (kind == 0) {
                GameContext.outgoingMessages.addElement(new String(reply, offset + 3, end - offset - 3, "UTF-8"));
            } else if (kind > 0 && kind < 32) {
                // The packet keeps its length bytes and kind.
                byte[] packet = new byte[end - offset];
                System.arraycopy(reply, offset, packet, 0, packet.length);
                GameContext.outgoingMessages.addElement(packet);
            } else {
                // The name is nameLength bytes of UTF-8 after its length byte. The data runs from
                // after the name to end.
                int nameLength = reply[offset + 3] & 0xff;
                String name = new String(reply, offset + 4, nameLength, "UTF-8");
                byte[] data = new byte[end - offset - 4 - nameLength];
                System.arraycopy(reply, offset + 4 + nameLength, data, 0, data.length);
                if (kind == 64) {
                    GameContext.pendingRecord = data;
                    GameContext.cachedKey = name;
                } else if (kind == 65) {
                    BattlePerson.storeEntry(name, data);
                    BattlePerson.lastMissingName = null;
                } else if (kind == 66) {
                    String page = new String(data, "UTF-8");
                    // The page is stored under its name, then shown like any text message.
                    GameContext.putSetting(name, page);
                    GameContext.outgoingMessages.addElement(page);
                }
            }
            offset = end;
        }
    }
}
