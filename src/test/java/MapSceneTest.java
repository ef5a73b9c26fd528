/*
 * Drives ShowState, the map scene, by hand: each test queues text messages and byte packets into
 * GameContext.outgoingMessages, steps frames() and key(), then reads what the scene wrote to
 * GameContext.commandQueue through sent() and inspects its actors. GameContext is static and
 * shared, so boot() empties its queues and resets its flags before every test, and stop() sets
 * active again after. pkt, enter and map build the packet frames and map records the scene parses,
 * and enterMap installs a scene with two actors on it. The last test instead starts the real loop
 * thread and watches it carry on after an exception.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The map scene fed with the messages and packets the stand-in sends. */
public class MapSceneTest {

    /** Boots the canvas once with its loop stopped; the tests run the scenes frame by frame. */
    @Before
    public void boot() throws Exception {
        EmulatorSupport.bootGame();
        // With active cleared, frames() is what advances the scenes; the crash test sets it again
        // before starting the loop thread.
        GameContext.active = false;
        // These queues live in static fields, so anything an earlier test left in them would be
        // read by this one.
        GameContext.outgoingMessages.removeAllElements();
        GameContext.commandQueue.removeAllElements();
        GameContext.dataCache.removeAllElements();
        GameContext.menu.screenStack.removeAllElements();
        GameContext.dataReady = GameContext.inputLocked = GameContext.running = GameContext.keyHeld = false;
        // enterWalkTriggersDoorsAndBirds expects barTimer to still be -1 after a map change.
        GameContext.barTimer = -1;
        // frames() adds one per step, and the crash test waits for the loop thread to move it.
        GameContext.frameCounter = 1000;
    }

    /**
     * Undoes the active = false from boot() once each test ends.
     */
    @After
    public void stop() {
        GameContext.active = true;
    }

    /** A packet frame: Integer fields as varints, String fields as strings, byte[] as they are. */
    static byte[] pkt(int type, Object... fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Two placeholder bytes for the length, filled in at the end once the size is known.
        b.write(0);
        b.write(0);
        b.write(type);
        for (Object f : fields) {
            // Anything that is not an Integer gets v = -1 and falls through to the String or
            // byte[] branches; an Integer writes no raw bytes, hence the empty array.
            int v = f instanceof Integer ? (Integer) f : -1;
            byte[] s = v >= 0 ? new byte[0] : f instanceof String ? ((String) f).getBytes(UTF_8) : (byte[]) f;
            // Numbers up to 126 take one byte; larger ones are 127 followed by the value low byte
            // first, so 300 becomes 127, 44, 1. A string is led by 129 plus its UTF-8 byte count
            // ("Ann" gives 132) and ends with a 0; byte[] fields get no prefix.
            if (v >= 127)
                b.write(new byte[] {127, (byte) v, (byte) (v >> 8)}, 0, 3);
            else if (v >= 0)
                b.write(v);
            else if (f instanceof String)
                b.write(129 + s.length);
            b.write(s, 0, s.length);
            if (f instanceof String)
                b.write(0);
        }
        byte[] out = b.toByteArray();
        // The big-endian length counts every byte after the two length bytes: pkt(5, 0, 300, 8,
        // 300, 8) is 12 bytes long, so it starts 0, 10.
        out[0] = (byte) ((out.length - 2) >> 8);
        out[1] = (byte) (out.length - 2);
        return out;
    }

    /**
     * Packet 1 carries the map name as raw bytes after a lead byte of 128 plus its length, with no
     * trailing 0, unlike pkt string fields; "m1dt" gives 132 and then four bytes.
     */
    static byte[] enter(String name) {
        return pkt(1, new byte[] {(byte) (128 + name.length())}, name.getBytes());
    }

    /** Map data: cols x rows cells of tile 0 open from all sides but flags (col, row, flags); triggers (col, row, value). */
    static byte[] map(int cols, int rows, int[] flags, int[] triggers) {
        // t is where the cell table ends: a 20-byte header plus four bytes per cell, 164 for 6 x
        // 6.
        int t = 20 + 4 * cols * rows;
        // Three spare bytes after the cells, then four per trigger; triggers holds triples, so
        // three triggers on 6 x 6 give 164 + 3 + 12 = 179 bytes.
        byte[] d = new byte[t + 3 + 4 * triggers.length / 3];
        d[6] = 1;
        // Header numbers are little-endian: the end of the cells at 8-9, the trigger count at 14,
        // the trigger table offset t + 3 at 16-17, then one byte each for columns and rows.
        d[8] = (byte) t;
        d[9] = (byte) (t >> 8);
        d[14] = (byte) (triggers.length / 3);
        d[16] = (byte) (t + 3);
        d[17] = (byte) ((t + 3) >> 8);
        d[18] = (byte) cols;
        d[19] = (byte) rows;
        // Bytes 0 and 3 of each cell get 15 and byte 2 gets 255, while byte 1 stays 0; byte 3 is
        // the one the flags loop below overwrites.
        for (int i = 20; i < t; i += 4) {
            d[i] = d[i + 3] = 15;
            d[i + 2] = (byte) 255;
        }
        // Cells are stored row by row, so the flags byte of (col, row) is at 23 + 4 * (row * cols
        // + col); (2, 2) on a 4 x 4 map is byte 63.
        for (int i = 0; i < flags.length; i += 3)
            d[23 + 4 * (flags[i + 1] * cols + flags[i])] = (byte) flags[i + 2];
        // Each trigger is column, row and the value in two little-endian bytes, so 12001 becomes
        // 0xE1, 0x2E.
        for (int i = 0, p = t + 3; i < triggers.length; i += 3, p += 4) {
            d[p] = (byte) triggers[i];
            d[p + 1] = (byte) triggers[i + 1];
            d[p + 2] = (byte) triggers[i + 2];
            d[p + 3] = (byte) (triggers[i + 2] >> 8);
        }
        return d;
    }

    /** The answer to "sel 1": map m1, the player 5 at 1,2 and the guide 1001 at 3,0. */
    static ShowState enterMap(byte[] data) {
        ShowState show = new ShowState();
        // cachedKey and pendingRecord are where NetworkThread puts a map frame (see
        // NetworkThreadTest), so m1sj counts as already received.
        GameContext.currentScene = show;
        GameContext.cachedKey = "m1sj";
        GameContext.pendingRecord = data;
        // Packet 4 lists actors in groups of six fields ending with the id, column and row.
        send(enter("m1dt"), pkt(4, "Ann", 54, 0, 5, 1, 2, "向导", 10, 0, 1001, 3, 0), "<r>walk 5");
        // One frame takes in all three queued messages.
        frames(1);
        return show;
    }

    /**
     * The scene reads this queue in handleCommands during frames().
     */
    static void send(Object... messages) {
        for (Object m : messages)
            GameContext.outgoingMessages.addElement(m);
    }

    /** n frames of the game loop, without the hub. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameContext.frameCounter++;
            if (GameContext.currentScene.handleCommands(GameContext.outgoingMessages) == 0)
                GameContext.currentScene.handleKey(-1000);
            GameContext.currentScene.paint(GameContext.screenGraphics);
        }
    }

    static void key(char k) {
        // The character is passed as the key code, so '6' is 54.
        GameContext.currentScene.handleKey(k);
    }

    /** The commands sent since the last call, each followed by '|'. */
    static String sent() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < GameContext.commandQueue.size(); i++)
            b.append(GameContext.commandQueue.elementAt(i)).append('|');
        // Draining makes each call report only what came after the previous one, which is why
        // tests call it once just to discard.
        GameContext.commandQueue.removeAllElements();
        return b.toString();
    }

    static boolean queued(String message) {
        // The scene also adds its own messages, such as menus and notices, to this queue, so tests
        // look for them here.
        return GameContext.outgoingMessages.contains(message);
    }

    static BattlePerson actor(ShowState show, int id) {
        // Linear search by npcId; null tells a test the actor was dropped or removed.
        for (int i = 0; i < show.actors.size(); i++)
            if (((BattlePerson) show.actors.elementAt(i)).npcId == id)
                return (BattlePerson) show.actors.elementAt(i);
        return null;
    }

    @Test
    public void packetsReadLengthsVarintsAndStrings() {
        ShowState show = enterMap(map(6, 6, new int[0], new int[0]));
        // Dropping the last byte leaves the length header claiming one byte more than the frame
        // holds.
        byte[] cut = pkt(4, "Cut", 53, 0, 9, 1, 1);
        // In the second packet \036 starts a colour and \035 a second name line for Bo; 2 * 4096 +
        // 1002 and 9 * 4096 + 1004 put a colour number in bits 12-15 above the ids 1002 and 1004.
        send(java.util.Arrays.copyOf(cut, cut.length - 1),
                pkt(4, "Bo\036FF0000\035船长", 53, 2, 300, 1, 5, "红名", 11, 0, 2 * 4096 + 1002, 2, 2,
                        "渔夫\035钓鱼", 11, 0, 1003, 3, 3, "海盗", 10, 0, 9 * 4096 + 1004, 4, 4));
        frames(1);
        assertNull("a frame shorter than its length is dropped", actor(show, 9));
        BattlePerson bo = actor(show, 300);
        assertEquals("船长", bo.lines[1]);
        assertEquals(0xFF0000, bo.lineColors[0]);
        assertEquals(10, bo.posY);
        assertEquals("bits 12-15 of an id pick the name colour", 0x00FFFF, actor(show, 1002).lineColors[0]);
        assertEquals("ids from 1000 on keep one line", "渔夫", actor(show, 1003).lines[0]);
        assertEquals("colour 9 wraps round to the second", 0xFFFF00, actor(show, 1004).lineColors[0]);
        send(pkt(5, 0, 300, 8, 300, 8), pkt(7, 1002, 0, 5, 0, 0, 6));
        frames(5);
        assertEquals(3, bo.cellX);
        assertEquals("at rest the facing is even", 6, bo.facing);
        assertEquals(0, actor(show, 1002).posX);
        // Packet 6 lists ids to remove: of the six actors (9 was dropped), 300, 1002, 1003 and
        // 1004 go, leaving 5 and 1001.
        send(pkt(6, 300, 1002, 1003, 1004));
        frames(1);
        assertEquals(2, show.actors.size());
    }

    @Test
    public void movesFollowCellFlagsAndTriggersTheirRanges() {
        // (2,2) admits no move; (1,2) may slide down; (1,3) admits a move down.
        ShowState show = enterMap(map(4, 4, new int[] {2, 2, 0, 1, 2, 15 | 32, 1, 3, 1}, new int[0]));
        BattlePerson me = actor(show, 5);
        // Discards the commands sent on entering the map.
        sent();
        me.tryMove(5, show, true, false);
        me.tryMove(5, show, true, false);
        assertEquals("a turn, then blocked to the right: a slide down", "#16|#15|", sent());
        frames(2);
        me.tryMove(2, show, true, true);
        assertEquals("turns and steps while the key is held", "#13|#3|", sent());
        frames(2);
        me.tryMove(2, show, true, false);
        me.tryMove(1, show, false, true);
        assertEquals("no step past the edge; others only turn", "", sent());
        assertEquals(6, me.targetY);

        // Packet 29 sets triggers as (column, row, value) triples.
        send(pkt(29, 1, 1, 1500, 2, 1, 2500, 3, 1, 5000, 1, 3, 6500, 2, 3, 9000, 3, 3, 12500, 0, 0, 4500));
        frames(1);
        // Each group is findTrigger's three arguments and the value expected; the first two are
        // twice the cell, so (6, 6, 5) finds 12500 at 3,3. At (6, 2) a third argument of 1 finds
        // 5000 but 5 finds nothing, and (0, 0, 5) gives 0 though 4500 lies at 0,0.
        int[] hits = {2, 2, 0, 1500, 4, 2, 5, 2500, 6, 2, 1, 5000, 6, 2, 5, 0, 2, 6, 6, 6500, 4, 6, 2, 9000,
            6, 6, 5, 12500, 0, 0, 5, 0, 7, 6, 5, 0};
        for (int i = 0; i < hits.length; i += 4)
            assertEquals(hits[i + 3], show.findTrigger(hits[i], hits[i + 1], hits[i + 2]));
    }

    @Test
    public void enterWalkTriggersDoorsAndBirds() {
        GameContext.currentScene = new ShowState();
        key('6'); // no player yet: nothing happens
        ShowState show = enterMap(map(6, 6, new int[0], new int[] {2, 2, 1500, 3, 2, 2001, 4, 2, 12001}));
        // Its record is already cached under m1sj, so the scene asks with #maps; compare #map for
        // m2dt below.
        assertEquals("#maps 60 m1sj|", sent());
        // The player at 1,2 first turns, then steps right onto 2,2 (trigger 1500) and 3,2 (2001),
        // which locks input.
        key('6');
        key('6');
        frames(3);
        key('6');
        frames(3);
        assertEquals("a turn, steps, a silent and a locking trigger", "#16|#4|t l 1500|#4|t l 2001|", sent());
        assertTrue(GameContext.inputLocked);
        // While input is locked, a move key queues a notice instead of sending a command.
        key('6');
        assertTrue(queued("<pmg>你现在还不能走动"));
        // The t l 2002 in this reply ends up among the commands sent.
        send("<r>wait 1,t l 2002,搜索*");
        frames(12);
        key('6');
        assertEquals("a move off the locking trigger fires it again", "t l 2002|t l 2001|", sent());
        // Value 0 for 3,2 replaces 2001 there and <r>cnt unlocks input, so the next moves send
        // only trigger 12001 at 4,2.
        send(pkt(29, 3, 2, 0), "<r>cnt");
        frames(1);
        key('6');
        frames(3);
        key('6');
        assertEquals("#4|t l 12001|", sent());
        send(enter("m2dt"));
        frames(1);
        assertEquals("#map 60 m2sj|", sent());
        // Supplied as NetworkThread would after the #map request.
        GameContext.cachedKey = "m2sj";
        GameContext.pendingRecord = map(9, 5, new int[0], new int[0]);
        // The player now starts at 0,2, and <r>bird sets birdMode.
        send(pkt(4, "Ann", 54, 6, 5, 0, 2), "<r>walk 5", "<r>bird");
        frames(2);
        assertEquals(9, show.mapCols);
        assertEquals(-1, GameContext.barTimer);
        assertTrue(show.birdMode);
    }

    @Test
    public void npcMenuDialogueIdleLinesAndEmotes() {
        ShowState show = enterMap(map(6, 6, new int[0], new int[0]));
        // The fisher 1002 at 1,1 stands above the player at 1,2 and the child 1003 at 0,2 to its
        // left, so keys 2 and 4 face them; the npc lines give the guide menu letters a, c and d
        // plus a shop entry, and the fisher z.
        send(pkt(7, 1001, 2, 2, 0, 0, 0), pkt(4, "渔夫", 11, 0, 1002, 1, 1, "小孩", 10, 0, 1003, 0, 2),
                "<r>npc 1001:acd;[~shop]商店", "<r>npc 1002:z", "<r>intros <pmg>你好\037<pmg>你好");
        frames(1);
        sent();
        key('6');
        key('6');
        // Letters a, c and d become 交谈, 战斗 and 任务, and [~shop] becomes an entry with a ~ before
        // npc.
        assertTrue(queued("<menu(g:a)>{.10}向导|[npc 1001 a]交谈|[npc 1001 c]战斗|[npc 1001 d]任务|[~npc 1001 shop]商店"));
        key('2');
        key('2');
        // The fisher's z sends o 1 1002 with no menu and locks input until <r>cnt arrives.
        assertEquals("#16|#7|o 1 1002|", sent());
        assertTrue(GameContext.inputLocked);
        send("<r>cnt");
        frames(1);
        assertFalse(GameContext.inputLocked);
        // The child has no npc line, so its name is joined to an intro line; both intros are
        // equal, so either gives the expected text.
        key('4');
        key('4');
        assertTrue(queued("<pmg>{.10}小孩\032你好"));
        // After \037, the number before the comma is the bubble time: 30, less one for the frame
        // drawn, gives 29.
        send(pkt(13, 1001, "向导\03730,你好呀！"));
        frames(1);
        assertEquals("向导", actor(show, 1001).lines[0]);
        assertEquals("the bubble counts down while drawn", 29, actor(show, 1001).bubbleTimer);
    }

    @Test
    public void storyCaptionPansActorsAndEnd() {
        ShowState show = enterMap(map(20, 20, new int[0], new int[0]));
        sent();
        // Story steps: t 3 shows caption tou3 and w waits; c adds actor 8 at column 10, f pans the
        // view, m walks it to column 8, d 8 removes it, and n done sends storyend done before
        // input unlocks.
        send("<a>t 3", "<a>w 2", "<a>t 0", "<a>c 小芸 53 4 8 10 2", "<a>f 2 10 10", "<a>m 8 77",
                "<a>w 6", "<a>k 2", "<a>d 8", "<a>z 1 -1 0", "<a>n done", "<a>l");
        frames(1);
        assertEquals("tou3", show.captionName);
        assertTrue(GameContext.inputLocked);
        frames(4);
        assertNull(show.captionName);
        // Cells are 16 pixels wide and the pan centres column 10, so a view 176 wide would give
        // viewX 160 - 88 = 72.
        assertEquals("panned to the cell", 10 * 16 - show.viewWidth / 2, show.viewX);
        frames(6);
        assertEquals("walked two cells left", 8, actor(show, 8).cellX);
        frames(6);
        assertNull(actor(show, 8));
        assertEquals("storyend done|", sent());
        assertFalse(GameContext.inputLocked);
    }

    @Test
    public void crashIsReportedAndTheCoverShown() throws Exception {
        ScreenLayer show = enterMap(map(6, 6, new int[0], new int[0]));
        GameContext.midlet = new Heart();
        Map<String, Object[]> caught = new HashMap<>();
        // catchHost records notifyDestroyed calls in caught and returns the emulator that finally
        // puts back.
        MicroEmulator real = EmulatorSupport.catchHost(caught, "notifyDestroyed");
        try {
            GameContext.network = new NetworkThread();
            GameContext.active = true;
            new Thread(GameContext.instance).start();
            // Waits until the loop thread has run a frame before the map scene is swapped in.
            for (int frame = GameContext.frameCounter; GameContext.frameCounter == frame;)
                Thread.sleep(20);
            GameContext.currentScene = show;
            // 半天 is not a number, so this wait step throws NumberFormatException inside the loop.
            send("<a>w 半天");
            // Polls for up to about two seconds for the loop to leave the map scene.
            for (int i = 0; i < 20 && GameContext.currentScene == show; i++)
                Thread.sleep(100);
            assertTrue(GameContext.currentScene instanceof CharacterMenu);
            // indexOf > 0 means the crash report was sent, and not as the first command.
            assertTrue(sent().indexOf("|crash java.lang.NumberFormatException") > 0);
            // The notice is only checked after more than five seconds.
            Thread.sleep(5300);
            assertTrue(queued("<pmg>游戏发生严重错误，已经重新启动"));
            assertFalse("the game goes on", caught.containsKey("notifyDestroyed"));
        } finally {
            GameContext.midlet = null;
            MIDletBridge.setMicroEmulator(real);
        }
        // Stops the loop thread and gives it time to see active cleared before the next test
        // boots.
        GameContext.active = false;
        Thread.sleep(1500);
    }
}
