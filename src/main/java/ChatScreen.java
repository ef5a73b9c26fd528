import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The layer above the scene: the screens the server's pages open (popups, menus, grids, the sell
 * list, the world map, the chat channels), the news ticker, and the local replies of those pages.
 * A page is "<tag(option)(option)>body"; an option runs to the next ')'.
 */
public class ChatScreen {
    /** Newest client version; ExitPrompt compares it by identity with the "" literal. */
    public static String lastVersion = "";
    /** The screens above the scene, the top one last. */
    public Vector screenStack = new Vector();
    public boolean loggedIn;
    /** Set while a page of the "(g:" page stack is shown. */
    public boolean menuOpen;
    /** Set while a popup is up; further popups wait in the queue until it closes. */
    public boolean modal;
    /** 0 normal, 1 chat channels open, 2 instant messages open. */
    public int mode;
    public ChatChannels channelList;
    public ChatManager chatBox;
    /** The world map on the stack. */
    public MapView mapView;
    /** Markup of the world map's action menu. */
    public String mapMenu;
    public String title;
    /** The sell list that takes the plain commands of its menu. */
    public SellMenu sellMenu;
    /** Ticker line now shown: its x, moveState 0 while it slides in, tickerFrames frames shown. */
    public RichText currentItem;
    public int tickerFrames;
    public int itemX;
    public int moveState;
    /** Ticker lines still waiting. */
    public Vector messageQueue = new Vector();
    /** Hints the ticker shows when a door is entered. */
    public Vector hints = new Vector();
    /** The popup that holds further popups while modal. */
    private Menu popup;
    /** The network test of the first start, until its answer is kept. */
    private static HttpRequestTask uaTask;

    public ChatScreen() {
        channelList = new ChatChannels();
        chatBox = new ChatManager();
    }

    /**
     * Splits two "[cmd]label" halves into {leftCmd, leftLabel, rightCmd, rightLabel}; an empty half
     * gives nulls. Labels are drawn as plain text, so "{icon}" names are left out of them.
     */
    public static String[] createSoftKeys(String left, String right) {
        String[] keys = new String[4];
        splitKey(left, keys, 0);
        splitKey(right, keys, 2);
        return keys;
    }

    private static void splitKey(String half, String[] keys, int i) {
        if (half.length() == 0)
            return;
        // The command is what lies between the first character and the first ']', so "[ok]{i}Yes"
        // gives "ok" and the label "Yes".
        int close = half.indexOf(']');
        keys[i] = half.substring(1, close);
        StringBuffer label = new StringBuffer();
        boolean icon = false;
        // Characters between '{' and '}' are dropped from the label, and so are the braces. A '}'
        // with no '{' before it is dropped too.
        for (int k = close + 1; k < half.length(); k++) {
            char c = half.charAt(k);
            if (c == '{')
                icon = true;
            else if (c == '}')
                icon = false;
            else if (!icon)
                label.append(c);
        }
        keys[i + 1] = label.toString();
    }

    /**
     * First-start network test: one direct gateway request (mode 0) to the "uaurl" setting, or to
     * url when given, answered with "<r>finish_getua". "ua_ed" + phase records the attempt; once the
     * gateway has answered, processCommands keeps its user id in the version line and sets
     * ua_finish.
     */
    public static void requestUserAgent(int phase, String url) {
        // The attempt is recorded and saved before the request goes out, so a start that ends
        // before the answer still finds it recorded.
        GameContext.putSetting("ua_ed" + phase, "1");
        GameContext.saveRecords();
        uaTask = new HttpRequestTask();
        uaTask.send(false, url != null ? url : GameContext.getSetting("uaurl"), null, "<r>finish_getua", (byte) 0);
    }

    /**
     * Gives the key to the top screen only and returns -1000, or returns the key when no screen is
     * open. '#' opens the chat channels; there '7' opens the form to speak in the channel.
     */
    public int handleKey(int key) {
        // With no screen open, only '#' is taken, and only once the channel list has arrived.
        // Every other key goes back to the caller.
        if (screenStack.size() == 0) {
            if (key != '#' || channelList.channelNames == null)
                return key;
            channelList.notice = new RichText();
            channelList.notice.totalWidth = GameContext.screenWidth;
            channelList.notice.wrap("<" + channelList.channelNames[ChatChannels.currentChannel] + ">按7发言,按0换频道", 0, 1000, '1', '1');
            screenStack.addElement(channelList);
            mode = 1;
        } else if (key == '7' && screenStack.lastElement() == channelList) {
            int c = ChatChannels.currentChannel;
            // The (x:) prefix ends in a space, so the typed text follows the channel id as a
            // separate word.
            new InputScreen().parseTemplate("<input(@)(64)(x:chat " + channelList.channelIds[c] + " )>"
                    + channelList.channelNames[c] + "发言：");
        } else {
            ((ScreenLayer) screenStack.lastElement()).handleKey(key);
        }
        // -1000 tells the caller the key was used here.
        return -1000;
    }

    /**
     * Shows the messages the scene left and removes them. Packets and the scene's lines ("<r>",
     * "<a>", "<cid") stay; popups wait while another popup is up. On "<r>walk" or "<r>follow" the
     * cover gives way to the map scene, which gets that line next.
     */
    public void processCommands(Vector q) {
        // Once the test request has ended, the userId setting holds its result. The ids "other"
        // and "timeo" leave ua_finish unset, but the records are saved and the task is dropped
        // either way.
        if (uaTask != null && !uaTask.active) {
            String id = GameContext.getSetting("userId");
            if (!"other".equals(id) && !"timeo".equals(id)) {
                GameContext.getVersion(id);
                GameContext.putSetting("ua_finish", "1");
            }
            GameContext.saveRecords();
            uaTask = null;
        }
        // The popup is closed when it has left the stack, and clearing modal lets the queued
        // popups through.
        if (modal && !screenStack.contains(popup))
            modal = false;
        int i = 0;
        while (i < q.size()) {
            Object o = q.elementAt(i);
            if (o instanceof String) {
                String s = (String) o;
                // The return leaves the walk line and everything after it in q, for the new scene
                // to read. If the cover is not the current scene, the line just stays in q.
                if (s.startsWith("<r>walk") || s.startsWith("<r>follow")) {
                    if (GameContext.currentScene instanceof CharacterMenu) {
                        GameContext.currentScene = new ShowState();
                        loggedIn = true;
                        return;
                    }
                } else if (modal && (s.startsWith("<pmg") || s.startsWith("<smg"))) {
                    // The answer has come, so the bar goes even while the popup waits.
                    GameContext.barTimer = -1;
                } else if (!s.startsWith("<r>") && !s.startsWith("<a>") && !s.startsWith("<cid")) {
                    // Removing at i moves the next message to index i, so the loop continues
                    // without a step. While modal, "<pmg" and "<smg" never get here; the branch
                    // above leaves them in q.
                    q.removeElementAt(i);
                    handleCommand(s);
                    continue;
                }
            }
            i++;
        }
    }

    /** Paints the screens bottom to top, then the ticker line at the top of the screen. */
    public void paint(Graphics g) {
        // Drawn bottom to top, so the top screen ends up over the others.
        for (int i = 0; i < screenStack.size(); i++)
            ((ScreenLayer) screenStack.elementAt(i)).paint(g);
        // A new line is taken only after the last one is gone. It starts fully off the left edge
        // and slides in 8 px per frame: a 100 px line reaches -4 after 12 frames and is clamped to
        // 0 on the 13th.
        if (currentItem == null && messageQueue.size() > 0) {
            currentItem = new RichText();
            currentItem.wrap((String) messageQueue.elementAt(0), 0, 1000, '9', '9');
            messageQueue.removeElementAt(0);
            itemX = -currentItem.lineWidth;
            tickerFrames = 0;
            moveState = 0;
        }
        if (currentItem != null) {
            // The line is drawn white on a black strip as high as the line.
            g.setClip(0, 0, GameContext.screenWidth, currentItem.lineHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameContext.screenWidth, currentItem.lineHeight);
            currentItem.draw(g, 16777215, itemX, 0, false);
            if (moveState == 0) {
                itemX += 8;
                if (itemX >= 0) {
                    itemX = 0;
                    moveState = 1;
                }
            } else if (itemX + currentItem.lineWidth > GameContext.screenWidth) {
                // A line wider than the screen runs on to its end.
                itemX -= 2;
            } else if (++tickerFrames > 30) {
                currentItem = null;
            }
        }
    }

    /** Builds a Menu from the markup: a numbered list for "<menu", a conversation for "<qmsg", else a popup. */
    public Menu createMenu(String markup, boolean push) {
        Menu m = new Menu(markup.startsWith("<menu") ? 3 : markup.startsWith("<qmsg") ? 7 : 2);
        showText(m, markup, push);
        return m;
    }

    /**
     * Lays the markup out into m, after what m holds, and opens m when push. Options: (x:prefix);
     * (c:[cmd]label|[cmd]label) soft keys, or with more entries the item submenu (Menu.menuNames);
     * (g:C) page group, kept on the page stack; (i) title before \035; (s) submenu; (nonum);
     * (bg); (tou:5); (sel:N) first selection; (e) expanded. A list is "header|[value]label|...",
     * any other body is text.
     */
    public void showText(Menu m, String markup, boolean push) {
        int end = markup.indexOf('>');
        boolean info = false;
        boolean numbers = true;
        // Each pass reads the option that begins right after the previous ')'. The loop ends at
        // '>' or when no ')' is left, because indexOf gives -1 and pos becomes 0. A '(' in the
        // body is never read.
        for (int pos = markup.indexOf('('); pos > 0 && pos < end; pos = markup.indexOf(')', pos) + 1) {
            int close = markup.indexOf(')', pos);
            if (markup.startsWith("(x:", pos)) {
                m.prefix = markup.substring(pos + 3, close);
            } else if (markup.startsWith("(c:", pos)) {
                Vector entries = new Vector();
                int start = pos + 3;
                for (int bar; (bar = markup.indexOf('|', start)) >= 0 && bar < close; start = bar + 1)
                    entries.addElement(markup.substring(start, bar));
                entries.addElement(markup.substring(start, close));
                // Only exactly two entries become soft keys. "(c:[ok]确定|[no]返回)" gives
                // {"ok","确定","no","返回"}. One entry, or three or more, becomes the item submenu
                // behind a single "选项" key.
                if (entries.size() == 2) {
                    m.softKeys = createSoftKeys((String) entries.elementAt(0), (String) entries.elementAt(1));
                } else {
                    m.menuNames = new String[entries.size()];
                    entries.copyInto(m.menuNames);
                    m.softKeys = createSoftKeys("[]选项", "");
                }
            } else if (markup.startsWith("(g:", pos)) {
                // The whole markup goes to the page stack under its group char.
                m.groupKey = markup.charAt(pos + 3);
                GameContext.pushState(markup, m.groupKey);
                menuOpen = true;
            } else if (markup.startsWith("(i)", pos)) {
                info = true;
            } else if (markup.startsWith("(s)", pos)) {
                m.menuType = 31;
            } else if (markup.startsWith("(nonum)", pos)) {
                numbers = false;
            } else if (markup.startsWith("(bg)", pos)) {
                m.backgroundMode = -1;
            } else if (markup.startsWith("(tou:", pos)) {
                m.backgroundMode = -3;
            } else if (markup.startsWith("(sel:", pos)) {
                // A value that is not a number throws NumberFormatException.
                m.selectedIndex = Integer.parseInt(markup.substring(pos + 5, close));
            } else if (markup.startsWith("(e)", pos)) {
                m.expanded = true;
            }
        }
        String body = markup.substring(end + 1);
        if (info) {
            // Without \035, split is -1 and the body stays whole with no title. With \035 first,
            // there is no title and the body starts after it.
            int split = body.indexOf('\035');
            if (split > 0)
                m.layoutText(body.substring(0, split), '2', m.width);
            body = body.substring(split + 1);
            m.headerCount = m.items.size();
        }
        // "(s)" sets type 31 while the options are read, so a submenu is laid out as a list
        // whatever its tag.
        if (m.menuType == 3 || m.menuType == 31) {
            int bar = body.indexOf('|');
            if (bar < 0)
                bar = body.length();
            // An empty header adds no lines. headerCount then counts the lines above the entries.
            if (bar > 0)
                m.layoutText(body.substring(0, bar), '9', m.width);
            m.headerCount = m.items.size();
            // "选择|[a]甲|乙" gives the header "选择", then "1.甲" with value "a" and "2.乙" with value
            // "".
            for (int n = 1; bar < body.length(); n++) {
                int next = body.indexOf('|', bar + 1);
                if (next < 0)
                    next = body.length();
                String entry = body.substring(bar + 1, next);
                RichText item = new RichText();
                item.value = "";
                if (entry.startsWith("[")) {
                    item.value = entry.substring(1, entry.indexOf(']'));
                    entry = entry.substring(entry.indexOf(']') + 1);
                }
                item.wrap(numbers ? n + "." + entry : entry, 0, 1000, '9', '9');
                m.items.addElement(item);
                m.contentHeight += item.lineHeight;
                bar = next;
            }
        } else {
            m.layoutText(body, '9', m.width);
        }
        int height = m.contentHeight;
        // The height is capped at 40 px under the screen, and the box is centred in the height
        // less 22. On a 208 px screen with 300 px of content: height 168, top (208-22-168)/2 = 9,
        // bottom 177.
        if (height > GameContext.screenHeight - 40)
            height = GameContext.screenHeight - 40;
        m.left = 10;
        m.top = (GameContext.screenHeight - 22 - height) / 2;
        m.bottom = m.top + height;
        // Laying out into a menu already on the stack does not stack it twice.
        if (push && !screenStack.contains(m))
            screenStack.addElement(m);
        // Showing a page hides the bar.
        GameContext.barTimer = -1;
    }

    /**
     * Shows one message. Pages: "<pmg", "<smg" popups; "<menu", "<qmsg", "<table" (grid) lists;
     * "<msg" ticker line; "<sell(x:cmd)>" sell list; "<input..." form; "<im..." instant messages;
     * "<wmap(n:map)(s:room)(e:room)>menu\037bytes" world map, one char per byte; "<chat(list)>"
     * channels and "<chat(chnl:N)(name:X)(id:Y)>" chat lines; "<http(m:N)(x:prefix)>url" a gateway
     * request (1 fetch, 2 billing). Local replies: "<rule1" / "<rule0", "<setting" + 0..4. Plain
     * commands go to the sell list, then to the screens (the world map); what nobody takes is
     * dropped.
     */
    public void handleCommand(String markup) {
        if (markup.length() == 0) {
            return;
        } else if (markup.charAt(0) != '<') {
            // A non-zero result means the sell list took the command.
            if (sellMenu != null && sellMenu.handleCommand(markup) != 0)
                return;
            Vector one = new Vector();
            one.addElement(markup);
            // Offered to the top screen first. The loop stops once a screen has removed the
            // command from the vector.
            for (int i = screenStack.size() - 1; i >= 0 && one.size() > 0; i--)
                ((ScreenLayer) screenStack.elementAt(i)).handleCommands(one);
        } else if (markup.startsWith("<rule1")) {
            // The account stays unset (\037) until one is entered, but the rules are not shown again.
            GameContext.putSetting("usr", "\037");
            GameContext.saveRecords();
            GameContext.scene = new CharacterMenu();
            GameContext.currentScene = GameContext.scene;
        } else if (markup.startsWith("<rule0")) {
            GameContext.active = false;
        } else if (markup.startsWith("<setting")) {
            // The character right after "<setting": '4' shows the help, '0' to '3' set and save
            // the level, and anything else is ignored.
            char c = markup.charAt(8);
            if (c == '4') {
                showPopup("<pmg(i)>设置说明\035网络A、网络B：经移动梦网(CMWAP)接入点连接。\032高速1、高速2：经CMNET接入点直接连接，速度较快。"
                        + "\032如果当前的连接方式无法进入游戏，请在网络设置中换一种方式再试，各种方式均无任何额外费用。");
            } else if (c >= '0' && c < '4') {
                GameContext.settingLevel = c - '0';
                GameContext.putSetting("setting", String.valueOf(GameContext.settingLevel));
                GameContext.saveRecords();
            }
        } else if (markup.startsWith("<pmg") || markup.startsWith("<smg")) {
            showPopup(markup);
        } else if (markup.startsWith("<menu") || markup.startsWith("<qmsg") || markup.startsWith("<table")) {
            showItem(markup, true);
        } else if (markup.startsWith("<msg")) {
            handleTickerMessage(markup);
        } else if (markup.startsWith("<sell")) {
            sellMenu = new SellMenu();
            sellMenu.loadMenu(markup);
        } else if (markup.startsWith("<input")) {
            GameContext.barTimer = -1;
            new InputScreen().parseTemplate(markup);
        } else if (markup.startsWith("<im")) {
            chatBox.handleCommand(markup);
        } else if (markup.startsWith("<wmap")) {
            int end = markup.indexOf('>');
            int split = markup.indexOf('\037', end);
            MapView map = new MapView();
            map.mapName = option(markup, "(n:", end);
            mapMenu = markup.substring(end + 1, split);
            byte[] data = new byte[markup.length() - split - 1];
            // Each byte is the low 8 bits of one character after \037. The menu markup lies
            // between '>' and \037.
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) markup.charAt(split + 1 + i);
            String start = option(markup, "(s:", end);
            String exit = option(markup, "(e:", end);
            // A missing (s:) or (e:) passes 65535.
            map.loadMap(data, start == null ? 65535 : Integer.parseInt(start), exit == null ? 65535 : Integer.parseInt(exit));
        } else if (markup.startsWith("<chat")) {
            int end = markup.indexOf('>');
            if (markup.startsWith("<chat(list)")) {
                channelList.setChannels(markup.substring(end + 1));
            } else {
                channelList.addMessages(markup.substring(end + 1), '9', GameContext.screenWidth, channelList.parseChannel(markup),
                        option(markup, "(name:", end), option(markup, "(id:", end));
            }
        } else if (markup.startsWith("<http")) {
            // The prefix may hold markup, so the options end at ")>".
            int end = markup.indexOf(")>") + 1;
            String prefix = option(markup, "(x:", end);
            // A missing (x:) sends an empty prefix.
            new HttpRequestTask().send(false, markup.substring(end + 1), null, prefix == null ? "" : prefix,
                    (byte) Integer.parseInt(option(markup, "(m:", end)));
        }
    }

    /** Value of the option that starts with key before end, or null. */
    private static String option(String markup, String key, int end) {
        // The first match anywhere in the markup counts. If it lies past end, the option is
        // absent. The value runs to the next ')': "(s:3)" gives "3".
        int pos = markup.indexOf(key);
        if (pos < 0 || pos > end)
            return null;
        return markup.substring(pos + key.length(), markup.indexOf(')', pos));
    }

    /** Shows a popup; until it closes, further popups wait in the queue. */
    public void showPopup(String markup) {
        // The last popup is kept, so processCommands can see when it leaves the stack.
        popup = createMenu(markup, true);
        modal = true;
    }

    /** Shows a list page: a grid for "<table", otherwise a menu. */
    public void showItem(String markup, boolean push) {
        if (markup.startsWith("<table")) {
            GridMenu grid = new GridMenu();
            // The grid is stacked only when its layout parses, but the bar is hidden either way.
            if (grid.parseLayout(markup))
                screenStack.addElement(grid);
            GameContext.barTimer = -1;
        } else {
            createMenu(markup, push);
        }
    }

    /** Queues the text of a "<msg>" line for the ticker. */
    public void handleTickerMessage(String markup) {
        // The ticker text is everything after the first '>'.
        messageQueue.addElement(markup.substring(markup.indexOf('>') + 1));
    }
}
