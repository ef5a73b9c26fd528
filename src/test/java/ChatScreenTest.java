/*
 * Drives the hub (ChatScreen) in a booted headless emulator with markup messages and key presses.
 * It checks the screens the hub stacks, the commands it puts in GameContext.commandQueue and the
 * messages left in outgoingMessages. setUp rebuilds a fresh hub as GameContext.menu for every test
 * and empties the queues and stacks. It also clears active, so commands stay queued instead of
 * going out. The helpers copy the main loop: feed queues messages and lets the hub take them, key
 * gives the hub one key and then the messages, and frame runs hub, cover scene and hub in loop
 * order.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hub: each page's markup as the game or the server sends it, the screen built from it, and
 * the command that goes back (commandQueue to the server, outgoingMessages locally).
 */
public class ChatScreenTest {
    /**
     * Static because every helper is static; setUp replaces it before each test.
     */
    static ChatScreen hub;
    /**
     * The same Vector object as GameContext.outgoingMessages, so whatever the game posts locally
     * lands here, and the helpers pass it to the hub.
     */
    static final Vector q = GameContext.outgoingMessages;

    /**
     * Runs once per class: bootGame builds the game a single time, and getDisplay on a new Heart
     * gives the screens a Display to set their forms and text boxes on.
     */
    @BeforeClass
    public static void boot() throws Exception {
        EmulatorSupport.bootGame();
        GameContext.display = Display.getDisplay(new Heart());
    }

    @Before
    public void setUp() {
        // Empties the record stores, so settings and conversations written by one test cannot leak
        // into the next.
        EmulatorSupport.init();
        GameContext.active = false; // commands stay in commandQueue
        GameContext.settings = new Vector();
        GameContext.settingLevel = 2;
        GameContext.barTimer = -1;
        GameContext.currentScene = null;
        GameContext.stateStack.removeAllElements();
        GameContext.commandQueue.removeAllElements();
        q.removeAllElements();
        // The hub is both the tests' handle and GameContext.menu, so game code that reaches the
        // hub through GameContext.menu finds this one.
        hub = GameContext.menu = new ChatScreen();
    }

    /** Queues the messages and lets the hub take them, as the main loop does. */
    static void feed(Object... messages) {
        // Elements may be Strings or byte arrays; leftoverMessagesAndTheMapScene feeds a byte[].
        for (int i = 0; i < messages.length; i++)
            q.addElement(messages[i]);
        // The hub may leave messages in q that it does not take yet, such as a popup waiting
        // behind another; some tests count what stays.
        hub.processCommands(q);
    }

    /** One frame with a key: the hub gets it, then the messages. */
    static int key(int k) {
        // The hub returns -1000 when a screen consumed the key and the key itself when no screen
        // is open (see keysGoToTheTopScreenOnly).
        int r = hub.handleKey(k);
        hub.processCommands(q);
        return r;
    }

    static Object top() {
        // lastElement throws on an empty stack, so this is called only while a screen is open;
        // emptiness is checked through screenStack.size().
        return hub.screenStack.lastElement();
    }

    static String line(Menu m, int i) {
        // In the menus checked here, index 0 is the title line and the options follow with their
        // number in front, e.g. "1.商店" at index 1.
        return ((RichText) m.items.elementAt(i)).plain;
    }

    /** Commands sent to the server so far; clears them. */
    static String sent() {
        // Vector.toString gives the "[a, b]" form the assertions compare against; clearing it
        // means each check sees only the commands sent since the previous one.
        String s = GameContext.commandQueue.toString();
        GameContext.commandQueue.removeAllElements();
        return s;
    }

    /** One frame with the cover as the scene, in the main loop's order. */
    static void frame(CharacterMenu cover, int k) {
        // -1000 stands for no key in this frame, so the hub is skipped. Otherwise the hub's return
        // value is passed on, and a key the hub consumed reaches the cover as -1000.
        if (k != -1000)
            k = hub.handleKey(k);
        // The cover handles its key only when handleCommands returns 0.
        if (cover.handleCommands(q) == 0)
            cover.handleKey(k);
        // The hub runs last, so it takes the messages the cover queued in the same frame.
        hub.processCommands(q);
    }

    /** Fills the open form and presses 确定. */
    static void submit(String... values) throws Exception {
        InputScreen in = form();
        // Values fill the fields in order; any fields after the last value keep what they hold.
        for (int i = 0; i < values.length; i++)
            in.fields[i].setString(values[i]);
        // Calls the listener directly with a fresh OK command, as the soft key would.
        in.commandAction(new Command("确定", Command.OK, 1), in.screen);
    }

    static InputScreen form() throws Exception {
        // The InputScreen is the command listener of the displayable it shows; Displayable keeps
        // that listener in a private field named listener, read here by reflection.
        Field f = Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        // The cast throws ClassCastException when the current displayable's listener is not an
        // InputScreen.
        return (InputScreen) f.get(GameContext.currentDisplayable);
    }

    @Test
    public void rulesPopup() {
        feed("<pmg(i)(c:[1]进入|[0]退出)(x:\033<rule)>\035{chat}欢迎进入游戏。");
        Menu m = (Menu) top();
        // The (c:) entries become soft-key pairs, each code followed by its label.
        assertArrayEquals(new String[] { "1", "进入", "0", "退出" }, m.softKeys);
        // -21 on 进入 closes the popup: the hub consumes the key and the cover scene takes over.
        assertEquals(-1000, key(-21));
        assertTrue(GameContext.currentScene instanceof CharacterMenu);
        assertEquals("\037", GameContext.getSetting("usr")); // an unset account: no rules next time
        assertEquals(0, hub.screenStack.size());
        GameContext.active = true;
        // Handling "<rule0" clears active, the flag the main loop runs on.
        hub.handleCommand("<rule0");
        assertFalse(GameContext.active);
    }

    @Test
    public void coverMenu() {
        GameContext.putSetting("ua_finish", "1"); // the first-start network test is done
        GameContext.putSetting("borough", "<menu>请选择服务器|[1srv#loc]本地服务器");
        CharacterMenu cover = new CharacterMenu();
        // Five downs from the first of the six items land on the last one, 退出游戏.
        for (int i = 0; i < 5; i++)
            frame(cover, GameContext.instance.getKeyCode(Canvas.DOWN));
        assertEquals("退出游戏", cover.menuItems[cover.selectedIndex]);
        // RIGHT steps past the last item back to the first.
        frame(cover, GameContext.instance.getKeyCode(Canvas.RIGHT));
        assertEquals(0, cover.selectedIndex);
        frame(cover, -21); // 免注册玩: the settings info, then the server menu
        assertEquals("设置信息", line((Menu) top(), 0));
        frame(cover, -21);
        assertEquals("1.本地服务器", line((Menu) top(), 1));
        frame(cover, -22); // Back closes the server menu
        assertEquals(0, hub.screenStack.size());
        // UP from the first item wraps to the last one, so the next select opens the exit prompt.
        frame(cover, GameContext.instance.getKeyCode(Canvas.UP));
        frame(cover, -21);
        assertTrue(top() instanceof ExitPrompt);
    }

    @Test
    public void accountKeptInRecordStore() throws Exception {
        GameContext.putSetting("borough", "<menu>请选择服务器|[1srv#loc]本地服务器");
        CharacterMenu cover = new CharacterMenu();
        cover.selectedIndex = 1;
        // The local "setted" message makes the cover open the account form for slot 1.
        q.addElement("setted");
        frame(cover, -1000);
        submit("ann", "");
        frame(cover, -1000);
        // An empty password saves nothing: the cover returns to state 0 and no server menu opens.
        assertEquals(0, cover.state);
        assertNull(GameContext.getSetting("usr"));
        assertEquals(0, hub.screenStack.size());

        q.addElement("setted");
        frame(cover, -1000);
        submit("ann", "pw1");
        frame(cover, -1000);
        assertEquals("1.本地服务器", line((Menu) top(), 1));
        // Reloading from the record store shows usr and pwd were written to the store, not only
        // kept in memory.
        GameContext.settings = new Vector();
        GameContext.loadRecords();
        assertEquals("ann", GameContext.getSetting("usr"));
        assertEquals("pw1", GameContext.getSetting("pwd"));
        // The next form opens filled with the saved account.
        q.addElement("setted");
        frame(cover, -1000);
        assertEquals("ann", form().fields[0].getString());
        assertEquals("pw1", form().fields[1].getString());
    }

    @Test
    public void characters() throws Exception {
        CharacterMenu cover = new CharacterMenu();
        String list = "<r>charset|[1]54:Ann|[2]53:Bo";
        q.addElement(list);
        frame(cover, -1000);
        // The list puts the cover in state 80 with one slot for each character plus a free one: 2
        // + 1 = 3.
        assertEquals(80, cover.state);
        assertEquals(3, cover.slotCount);
        // The part before the colon of "[2]53:Bo" becomes the name.
        assertEquals("53", cover.characters[1].name);
        frame(cover, '2'); // up from the first slot: the free one
        frame(cover, -21);
        // Selecting the free slot opens the gender choice, state 60.
        assertEquals(60, cover.state);
        frame(cover, '8');
        assertEquals(1, cover.selectedIndex);
        frame(cover, -21); // 男性: the name form
        submit("");
        frame(cover, -1000);
        assertEquals(60, cover.state); // an empty name: the gender choice again
        assertEquals(0, cover.selectedIndex);
        frame(cover, -21);
        submit("小明");
        frame(cover, -1000);
        // sent() clears the queue, so later assertions see only the commands that follow.
        assertEquals("[<create>54:小明]", sent());

        q.addElement(list);
        frame(cover, -1000);
        // '8' moves to the second slot; -21 opens its menu, and the next -21 on 进入游戏 sends "sel"
        // with the slot's bracketed number.
        frame(cover, '8');
        frame(cover, -21);
        frame(cover, -21); // 进入游戏
        assertEquals("[sel 2]", sent());
        q.addElement(list);
        frame(cover, -1000);
        frame(cover, -21);
        frame(cover, '8');
        frame(cover, -21); // 删除角色
        assertEquals("[del 1]", sent());
        q.addElement(list);
        frame(cover, -1000);
        // Back from the character list returns the cover to state 0.
        frame(cover, -22);
        assertEquals(0, cover.state);
    }

    @Test
    public void networkSettingsKept() {
        CharacterMenu cover = new CharacterMenu();
        cover.selectedIndex = 3;
        cover.handleKey(-21);
        Menu m = (Menu) top();
        // headerCount title lines come before the options, so five options remain.
        assertEquals(5, m.items.size() - m.headerCount);
        assertEquals(2, m.selectedIndex);
        // Digit keys pick options by their number; '2' sets level 1 here.
        key('2');
        assertEquals(1, GameContext.settingLevel);
        // Dropping the in-memory settings and reloading shows the level was written to the store
        // under "setting".
        GameContext.settings = new Vector();
        GameContext.loadRecords();
        assertEquals("1", GameContext.getSetting("setting"));
        cover.handleKey(-21);
        // '5' picks the fifth option, which opens the explanation page.
        key('5');
        assertEquals("设置说明", line((Menu) top(), 0));
    }

    @Test
    public void helpText() {
        CharacterMenu cover = new CharacterMenu();
        cover.selectedIndex = 4;
        cover.handleKey(-21);
        Menu m = (Menu) top();
        assertEquals("帮助信息", line(m, 0));
        assertTrue(m.items.size() > 3);
        key(-21); // 确定 sends the local " ", which nobody takes
        assertEquals(0, hub.screenStack.size());
        assertEquals(0, q.size());
    }

    @Test
    public void menusSubmenusSoftKeysAndPageStack() {
        // (g:a) gives this menu the group key 'a' that is checked after walking back.
        String root = "<menu(g:a)>菜单|[shop]商店|[news]公告";
        feed(root);
        assertEquals("1.商店", line((Menu) top(), 1));
        key('1');
        // The option's bracketed code goes out as it stands.
        assertEquals("[shop]", sent());
        // (x:buy ) is the prefix, and the (c:) entries form the submenu of each item; the part
        // after \030 is not shown.
        String shop = "<menu(g:b)(x:buy )(c:[ 1]买一个|[ 5]买五个|[ info]说明)>商店|[101]木剑\030z";
        feed(shop);
        key('1'); // the item opens the submenu of the (c:) entries
        assertEquals(3, ((Menu) top()).submenu.items.size());
        key(-21);
        // The command is the prefix, then the item code and the submenu entry code: "buy " + "101"
        // + " 1".
        assertEquals("[buy 101 1]", sent());
        feed("<pmg(g:c)(c:[ yes]确定|[ no]取消)(x:buy 101 1)>确认购买？");
        // -22 picks the second (c:) entry, so its code " no" follows the popup's (x:) text.
        key(-22);
        assertEquals("[buy 101 1 no]", sent());
        feed(shop);
        key(-22); // Back walks the page stack to the menu below
        assertEquals('a', ((Menu) top()).groupKey);
        assertEquals(1, hub.screenStack.size());
        // Back on the last menu sends "?" and closes the menu.
        key(-22);
        assertEquals("[?]", sent());
        assertFalse(hub.menuOpen);

        StringBuffer text = new StringBuffer("<pmg>");
        // Thirty lines, each ending in \032, make a page taller than the space between its top and
        // bottom.
        for (int i = 0; i < 30; i++)
            text.append("第").append(i).append("行\032");
        feed(text.toString(), "<msg>欢迎");
        Menu page = (Menu) top();
        assertTrue(page.contentHeight > page.bottom - page.top);
        key('8');
        // '8' scrolls one line.
        assertEquals(1, page.scrollIndex);
        hub.paint(Image.createImage(128, 149).getGraphics());
        // '6' goes a page on and '4' comes back, paint running between the keys as it does between
        // frames.
        key('6');
        hub.paint(Image.createImage(128, 149).getGraphics());
        key('4');
        assertEquals("a page on and back", 1, page.scrollIndex);
        key(-21);
        // -21 closes the page; the paint after it takes the queued "<msg>" as the current item.
        assertEquals(0, hub.screenStack.size());
        hub.paint(Image.createImage(128, 149).getGraphics());
        assertEquals("欢迎", hub.currentItem.plain);
        feed("<qmsg>你好");
        // A "<qmsg>" opens a page of type 7, the same type as the instant-message talk view.
        assertEquals(7, ((Menu) top()).menuType);

        hub.screenStack.removeAllElements();
        GameContext.imageCache.put("pic", Image.createImage(8, 8));
        feed("<pmg>照片{`pic}\030z");
        assertEquals("the part after \\030 stays hidden", 1, ((Menu) top()).items.size());
        // The picture leaves the cache before paint, so it is missing when drawn; two paints still
        // put only one report in q.
        GameContext.imageCache.remove("pic");
        hub.paint(Image.createImage(128, 149).getGraphics());
        hub.paint(Image.createImage(128, 149).getGraphics());
        assertEquals("a missing picture is reported once", 1, q.size());
    }

    @Test
    public void grid() {
        feed("<table(cells:2*2)(x:rank )>排行|[1]Ann|12/|[2]Bo|9");
        GridMenu grid = (GridMenu) top();
        // The second soft key is labelled 确定.
        assertEquals("确定", grid.softKeys[1]);
        Image shot = Image.createImage(128, 149);
        grid.paint(shot.getGraphics());
        int[] below = new int[128]; // half a row (a line of text) below the second row
        shot.getRGB(below, 0, 128, 0, grid.headerHeight + (GameContext.fontHeight + 2) * 5 / 2, 128, 1);
        for (int x = 0; x < 128; x++)
            assertTrue("the grid's lines end at its last row", (below[x] & 0xffffff) != 0xffffff);
        key(-21);
        // -21 on the first row sends the prefix and that row's code: "rank " + "1".
        assertEquals("[rank 1]", sent());
        assertEquals(0, hub.screenStack.size());
    }

    @Test
    public void forms() throws Exception {
        feed("<input2(x:give )(t:赠送)(num-0)>数量\036留言");
        InputScreen in = form();
        // The two labels, split at \036, become two items of the Form.
        assertEquals(2, ((Form) GameContext.currentDisplayable).size());
        in.fields[0].setString("3");
        in.commandAction(new Command("确定", Command.OK, 1), in.screen);
        // The field values follow the prefix joined by \036; the empty second field leaves the
        // separator at the end.
        assertEquals("[give 3\036]", sent());
        feed("<input(@)(x:say )>说话");
        in = form();
        // The BACK command labelled 表情 keeps the same input on screen for picking an icon.
        in.commandAction(new Command("表情", Command.BACK, 2), in.screen);
        assertSame(in, GameContext.currentDisplayable);
        in.keyPressed('1');
        in.commandAction(new Command("确定", Command.OK, 1), in.screen);
        // '1' picks the first icon, which is inserted as its name in braces.
        assertEquals("[say {" + GameContext.iconNames[0] + "}]", sent());
        feed("<input(box)(x:note )>标题\035初值");
        // (box) gives a TextBox, and the text after \035 is its initial content.
        assertEquals("初值", ((TextBox) GameContext.currentDisplayable).getString());
        feed("<input(20)(num-0)>数量");
        assertEquals("a size before an indexed option", 20, form().fields[0].getMaxSize());
    }

    @Test
    public void sell() {
        feed("<sell(x:sell )>出售|[101]木剑|[102]草药");
        assertNotNull(hub.sellMenu);
        // '1' picks the first item; -21 then chooses 卖出全部 for it.
        key('1');
        key(-21); // 卖出全部
        key('2');
        for (int i = 0; i < 3; i++)
            key('8');
        key(-21); // 结束选择: the confirm popup
        key(-21); // 确定
        // The command holds only item 101, written as 101,-1, and the confirm clears sellMenu.
        assertEquals("[sell 101,-1]", sent());
        assertNull(hub.sellMenu);
    }

    @Test
    public void worldMap() {
        byte[] data = { 0, 0, 2, 1, 'T', 0, 0x11, 0x02, 1, 0, 'A', 0, 0x14, 0x05, 2, 0, 'B', 0, 0x11, 0x14 };
        StringBuffer s = new StringBuffer("<wmap(n:m1)(s:1)><menu(x:\033map )>地图|[move]前往\037");
        // Each byte is appended as one char from 0 to 255 after the \037, so the map data travels
        // in the same string as the markup.
        for (int i = 0; i < data.length; i++)
            s.append((char) (data[i] & 0xff));
        feed(s.toString());
        MapView map = hub.mapView;
        assertSame(map, top());
        assertEquals("m1", map.mapName);
        assertEquals("B", map.cellNames[1]);
        // -21 opens the map's menu, and '1' picks 前往 for the current cell.
        key(-21);
        key('1');
        assertEquals("[map move m1 1]", sent());
        // '6' moves to another cell before the same steps are tried.
        key('6');
        key(-21);
        key('1'); // not explored yet: a popup instead
        assertEquals(0, GameContext.commandQueue.size());
        assertTrue(top() instanceof Menu);
    }

    @Test
    public void chatChannels() throws Exception {
        // The channel list comes first, then one message in channel 2, which lands in that
        // channel's vector.
        feed("<chat(list)>综合,0|系统,1|世界,2", "<chat(chnl:2)(name:Bo)(id:bo01)>Bo：你好");
        assertEquals(1, hub.channelList.channelMessages[2].size());
        // '#' switches the hub to the channel view, mode 1.
        key('#');
        assertSame(hub.channelList, top());
        assertEquals(1, hub.mode);
        key('0');
        key('0');
        hub.paint(Image.createImage(128, 149).getGraphics());
        key('7');
        // '7' opens the input for the channel shown, with the prefix "chat 2 ".
        assertEquals("chat 2 ", form().prefix);
        key(-21); // the line of bo01: whisper menu
        key('1');
        assertEquals("chatfb 1 bo01 ", form().prefix);
        // '#' again returns to mode 0 and empties the screen stack.
        key('#');
        assertEquals(0, hub.mode);
        assertEquals(0, hub.screenStack.size());
    }

    @Test
    public void instantMessages() throws Exception {
        feed("<imold(im:1001\035Bo\035船长\035老朋友)>明天出海", "<imshow");
        // "<imshow" switches the hub to mode 2, the conversation list.
        assertEquals(2, hub.mode);
        key('3'); // the conversation with Bo
        key(-21); // 查看消息
        Menu talk = (Menu) top();
        assertEquals(7, talk.menuType);
        key(-21); // 回复
        assertEquals("\033<im Bo say ", form().prefix);
        hub.handleCommand("<im Bo say 好的");
        // The hub rewrites the local "<im" command into the server form shown here.
        assertEquals("[\026xxim Bo say 好的]", sent());

        hub.handleCommand("<imAcc Bo dsel");
        // A new ChatManager reads its records from the record store, so this checks what was
        // stored, not the hub's copy.
        assertEquals("a conversation deleted stays deleted", 0, new ChatManager().records.size());
        feed("<imold(im:1002\035Cid\035水手\035新朋友)>你好");
        // "<imSure1" deletes all conversations; the next message must still be stored.
        hub.handleCommand("<imSure1");
        feed("<imold(im:1003\035Cid\035水手\035新朋友)>在吗");
        assertEquals("after delete-all the store is written again", 1, new ChatManager().records.size());

        // Twenty-two conversations fill the store; a restarted manager adding a twenty-third still
        // holds 22, with the new one last.
        for (int i = 0; i < 22; i++)
            hub.handleCommand("<imold(im:" + (2000 + i) + "\035P" + i + "\035水手\035船员)>早");
        ChatManager restarted = new ChatManager();
        restarted.handleOldMessage("<imold(im:3000\035Dan\035水手\035船员)>新消息", false);
        assertEquals(22, restarted.records.size());
        assertEquals("the newest conversation is kept", "Dan", ((SaveRecord) restarted.records.lastElement()).name);
    }

    @Test
    public void quitThroughExitPrompt() {
        CharacterMenu cover = new CharacterMenu();
        cover.selectedIndex = 5;
        cover.handleKey(-21);
        assertTrue(top() instanceof ExitPrompt);
        GameContext.active = true;
        // -22 on the exit prompt is consumed and clears active.
        assertEquals(-1000, key(-22));
        assertFalse(GameContext.active);
    }

    @Test
    public void keysGoToTheTopScreenOnly() {
        // With no screen open, the key comes back unchanged.
        assertEquals('5', hub.handleKey('5'));
        feed("<menu>列表|[a]甲", "<pmg>提示");
        // -21 closes only the popup on top; the menu below stays and no command is sent.
        assertEquals(-1000, key(-21));
        assertEquals(1, hub.screenStack.size());
        assertEquals(0, GameContext.commandQueue.size());
    }

    @Test
    public void leftoverMessagesAndTheMapScene() {
        byte[] packet = { 0, 1, 6 };
        feed(packet, "<r>walk 5", "<a>x", "<cid>S1", "", "aa", "<pmg>一", "<pmg>二");
        // Five of the eight messages remain, the second popup among them, since it waits until the
        // first closes.
        assertEquals(5, q.size()); // the second popup waits for the first
        key(-21);
        assertEquals("二", line((Menu) top(), 0));
        assertEquals(4, q.size());
        q.removeAllElements();
        GameContext.currentScene = new CharacterMenu();
        // With a CharacterMenu as the scene, "<r>walk 5" switches the scene to ShowState and sets
        // loggedIn, and the message stays in q for the new scene.
        feed("<r>walk 5");
        assertTrue(GameContext.currentScene instanceof ShowState);
        assertTrue(hub.loggedIn);
        assertEquals("<r>walk 5", q.elementAt(0));
    }
}
