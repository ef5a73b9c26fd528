import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameContext extends Canvas implements Runnable {
    public static GameContext instance;
    public static int fontHeight;
    public static int screenHeight;
    public static Image screenImage;
    public static int screenWidth;
    public static volatile long lastTick = 1L;
    public static int okLabelWidth;
    public static Display display;
    public static MIDlet midlet;
    public static int toastTimer = -1;
    /** 帧计数器 */
    public static volatile int frameCounter;
    public static Vector dataCache = new Vector();
    public static int pendingCount;
    public static volatile int pendingKey;
    public static Displayable currentDisplayable;
    public static volatile boolean keyHeld;
    public static Vector sceneList;
    public static Vector outgoingMessages = new Vector();
    public static Stack stateStack;
    public static Vector commandQueue = new Vector();
    public static Vector pendingLines = new Vector();
    public static Vector settings;
    public static Font font;
    public static String cachedKey;
    public static byte[] pendingRecord;
    public static int loadCounter = 0;
    public static volatile boolean keyBlocked;
    public static boolean running;
    public static boolean dataReady;
    /** 脚本或机关运行时禁止走动 */
    public static boolean inputLocked;
    public static byte frameSkip;
    public static boolean initialized;
    /** 版本号的前三个字符 */
    public static String versionCode;
    public static String pendingText = "";
    /** 登录时附加在版本串之后的后缀 */
    public static String serverSuffix;
    public byte sceneResult;

    /** 由 list.dat 的前三段填充 */
    public static String[] chapterNames;
    public static String[] mapNames;
    public static String[] modeNames;
    public static String[] sectionNames;
    public static String[] hitNames;
    public static NetworkThread network;
    public static ChatScreen menu;
    public static ScreenLayer currentScene;
    public static CharacterMenu scene;
    public static Graphics screenGraphics;
    public static Hashtable imageCache;
    public static String appUrl;
    public static int loginWait;
    /** 来自 setting 设置项，大于 1 时显示登录进度文字 */
    public static int settingLevel = 2;
    public static Random random;

    /** 游戏主循环是否仍在运行 */
    public static boolean active = true;

    /**
     * Digit keys 2, 6, 4, 8 and 5 map to the Canvas game actions UP, RIGHT, LEFT, DOWN and FIRE.
     * Other codes go through getGameAction, and a code it rejects gives -1.
     */
    public static int mapKeyCode(int i) {
        try {
            switch (i) {
              case 50:
                return 1;
              case 54:
                return 5;
              case 52:
                return 2;
              case 56:
                return 6;
              case 53:
                return 8;
            }
            return instance.getGameAction(i);
        } catch (Exception _ex) {
            return -1;
        }
    }

    /**
     * All drawing goes to a fixed 128x149 offscreen image that paint copies to the screen. The
     * thread is started last, after every field it reads is set.
     */
    public GameContext(MIDlet midlet0, Display display0) {
        setFullScreenMode(true);
        midlet = midlet0;
        display = display0;
        instance = this;
        currentDisplayable = this;
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        screenWidth = 128;
        screenHeight = 149;
        okLabelWidth = font.stringWidth("确定");
        screenImage = Image.createImage(screenWidth, screenHeight);
        screenGraphics = screenImage.getGraphics();
        screenGraphics.setFont(font);
        imageCache = new Hashtable();
        commandQueue = new Vector();
        settings = new Vector();
        stateStack = new Stack();
        random = new Random();
        sceneList = new Vector();
        // -1000 marks that no key is pending.
        pendingKey = -1000;
        frameSkip = 3;
        new Thread(this).start();
    }

    public final void paint(Graphics g) {
        if (screenImage != null)
            g.drawImage(screenImage, 0, 0, 20);
    }

    /**
     * Keys are taken only while no bar is shown, after the first frame, and when keyBlocked is
     * clear. pendingKey holds one key, so a second press before the loop reads it replaces the
     * first.
     */
    public final void keyPressed(int k) {
        if (toastTimer < 0 && frameCounter > 0 && !keyBlocked) {
            pendingKey = k;
            keyHeld = true;
        }
    }

    public final void keyReleased(int i) {
        keyHeld = false;
    }

    public static void setScreen(Displayable s) {
        display.setCurrent(s);
        currentDisplayable = s;
    }

    /**
     * The whole settings list goes into record 1 of store "kop" as UTF-8 "key:value\n" lines. The
     * first write adds the record and later ones overwrite it. Returns false on any failure.
     */
    public static boolean saveRecords() {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("kop", true);
            byte data0[] = new byte[0];
            for (int i = 0; i < settings.size(); i += 2) {
                String s = (String) settings.elementAt(i) + ":" + (String) settings.elementAt(i + 1);
                byte bs[] = s.getBytes("UTF-8");
                byte bs1[] = new byte[data0.length + bs.length + 1];
                System.arraycopy(data0, 0, bs1, 0, data0.length);
                System.arraycopy(bs, 0, bs1, data0.length, bs.length);
                bs1[bs1.length - 1] = 10;
                data0 = bs1;
            }
            if (recordstore.getNumRecords() == 0)
                recordstore.addRecord(data0, 0, data0.length);
            else
                recordstore.setRecord(1, data0, 0, data0.length);
            return true;
        } catch (Exception _ex) {
            _ex.printStackTrace();
            return false;
        } finally {
            try {
                if (recordstore != null)
                    recordstore.closeRecordStore();
            } catch (Exception _ex) { }
        }
    }

    /**
     * Empty lines are skipped and bytes after the last '\n' are ignored. The key ends at the first
     * ':', so values may contain ':' but keys may not. A line without ':' throws and ends loading,
     * keeping the pairs read before it.
     */
    public static void loadRecords() {
        RecordStore recordstore = null;
        if (settings == null)
            settings = new Vector();
        try {
            recordstore = RecordStore.openRecordStore("kop", true);
            if (recordstore.getNumRecords() <= 0) return;
            byte data0[] = recordstore.getRecord(1);
            int j = 0;
            for (int k = 0; k < data0.length; k++)
                if (data0[k] == 10) {
                    if (k > j) {
                        byte bs[] = new byte[k - j];
                        System.arraycopy(data0, j, bs, 0, bs.length);
                        String s = new String(bs, "UTF-8");
                        int i = s.indexOf(":");
                        String s3 = s.substring(0, i);
                        String s4 = s.substring(i + 1);
                        putSetting(s3, s4);
                    }
                    j = k + 1;
                }
        } catch (Exception _ex) {
            _ex.printStackTrace();
        } finally {
            try {
                if (recordstore != null)
                    recordstore.closeRecordStore();
            } catch (Exception _ex) { }
        }
    }

    /**
     * Only even indices are matched as keys. Returns null when the key is missing.
     */
    public static String getSetting(String s) {
        for (int i = 0; i < settings.size(); i += 2)
            if (s.equals(settings.elementAt(i)))
                return (String) settings.elementAt(i + 1);
        return null;
    }

    /** 写入 settings，已有的键替换其值，否则追加 */
    public static void putSetting(String s, String s1) {
        for (int i = 0; i < settings.size(); i += 2)
            if (s.equals(settings.elementAt(i))) {
                settings.setElementAt(s1, i + 1);
                return;
            }
        settings.addElement(s);
        settings.addElement(s1);
    }

    /** 读取内嵌资源文件，失败时返回 null */
    public static byte[] readResource(String s) {
        try {
            byte bs[] = new byte[128];
            InputStream inputstream = instance.getClass().getResourceAsStream(s);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            int i;
            while ((i = inputstream.read(bs)) != -1)
                bytearrayoutputstream.write(bs, 0, i);
            inputstream.close();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            return abyte0;
        } catch (Exception _ex) {
            return null;
        }
    }

    /**
     * Lines are split on '\n', and an empty line closes a section. Section 0 fills chapterNames, 1
     * fills mapNames and 2 fills modeNames. Section 3 holds key and value lines stored through
     * putSetting; later sections are parsed and dropped. A section not followed by an empty line
     * is never stored.
     */
    private static void loadLists() throws Exception {
        byte abyte0[] = readResource("/csys/list.dat");
        encodeBytes(abyte0, (byte)(abyte0.length & 0xff));
        int i = 0;
        Vector vector = new Vector();
        int j = 0;
        while (i < abyte0.length) {
            int k;
            for (k = i; k < abyte0.length && abyte0[k] != 10; k++);
            if (k == i) {
                i++;
                if (j == 0) {
                    chapterNames = new String[vector.size()];
                    vector.copyInto(chapterNames);
                } else
                if (j == 1) {
                    mapNames = new String[vector.size()];
                    vector.copyInto(mapNames);
                } else
                if (j == 2) {
                    modeNames = new String[vector.size()];
                    vector.copyInto(modeNames);
                } else
                if (j == 3) {
                    // Keys sit on even lines of this section, each followed by its value.
                    for (int l = 0; l < vector.size(); l += 2)
                        putSetting((String) vector.elementAt(l), (String) vector.elementAt(l + 1));

                }
                vector.removeAllElements();
                j++;
                continue;
            }
            byte abyte1[] = new byte[k - i];
            System.arraycopy(abyte0, i, abyte1, 0, abyte1.length);
            vector.addElement(new String(abyte1, "UTF-8"));
            i = k + 1;
        }
    }

    /**
     * Resources are read from /csys/<name>.dat and decoded with their own length. Any failure
     * yields null.
     */
    public static Image loadImage(String s) {
        try {
            String s1 = "/csys/" + s + ".dat";
            byte abyte0[] = readResource(s1);
            encodeBytes(abyte0, (byte)(abyte0.length & 0xff));
            return Image.createImage(abyte0, 0, abyte0.length);
        } catch (Exception _ex) {
            return null;
        }
    }

    /** 从 imageCache 取图，未命中时加载后放入缓存 */
    public static Image getCachedImage(String s) {
        Image image = (Image)imageCache.get(s);
        if (image == null) {
            image = loadImage(s);
            imageCache.put(s, image);
        }
        return image;
    }

    /**
     * dataCache alternates keys and byte[] values, oldest first. A hit moves its pair to the end,
     * so the front is the least recently used. Returns null on a miss.
     */
    public static byte[] getCachedData(String s) {
        byte abyte0[] = null;
        for (int i = dataCache.size() - 2; i >= 0; i -= 2)
            if (s.equals((String) dataCache.elementAt(i))) {
                abyte0 = (byte[])dataCache.elementAt(i + 1);
                Object obj = (String) dataCache.elementAt(i);
                dataCache.removeElementAt(i + 1);
                dataCache.removeElementAt(i);
                dataCache.addElement(obj);
                dataCache.addElement(abyte0);
                break;
            }

        return abyte0;
    }

    /**
     * Expects cachedKey and pendingRecord to be set, and clears both afterwards. Only one oldest
     * pair is dropped per call, so the cache settles at 9 pairs: 18 entries shrink to 16, then the
     * new pair makes 18 again.
     */
    public static void saveMaps() {
        if (dataCache.size() > 16) {
            dataCache.removeElementAt(1);
            dataCache.removeElementAt(0);
        }
        StringBuffer stringbuffer = new StringBuffer();
        boolean flag = false;
        // An existing key gets its data replaced in place and keeps its position. The key list is
        // sent as "k1,k2,", with a new key appended last without a comma.
        for (int i = 0; i < dataCache.size(); i += 2) {
            String s = (String) dataCache.elementAt(i);
            if (s.equals(cachedKey)) {
                flag = true;
                dataCache.setElementAt(pendingRecord, i + 1);
            }
            stringbuffer.append(s);
            stringbuffer.append(",");
        }
        if (!flag) {
            dataCache.addElement(cachedKey);
            dataCache.addElement(pendingRecord);
            stringbuffer.append(cachedKey);
        }
        String s1;
        if ((s1 = getSetting("#maps")) == null)
            s1 = "60";
        // The count comes from the "#maps" setting, 60 by default.
        sendCommand("#maps " + s1 + " " + stringbuffer.toString());
        cachedKey = null;
        pendingRecord = null;
    }

    /**
     * The "ico" sheet holds 16x16 icons, 9 per row; k = 10 selects column 1, row 1.
     */
    public final void drawIcon(Graphics g, int i, int j, int k) {
        g.setClip(i, j, 16, 16);
        g.drawImage(getCachedImage("ico"), i - k % 9 * 16, j - k / 9 * 16, 20);
    }

    public final void drawSign(Graphics g, int i, int j, int k) {
        g.setClip(i, j, 9, 9);
        g.drawImage(getCachedImage("si"), i - k * 9, j, 20);
    }

    /**
     * The "jd" image holds the 86x9 frame at the top and the fill strip from row 9. The fill is
     * clipped to k px, and k up to 82 stays inside the frame.
     */
    private void drawBar(Graphics g, int i, int j, int k) {
        g.setClip(i, j, 86, 9);
        g.drawImage(getCachedImage("jd"), i, j, 20);
        g.setClip(i + 2, j + 2, k, 5);
        g.drawImage(getCachedImage("jd"), (i + 2 + k) - 17, (j - 9) + 2, 20);
    }

    /**
     * With both labels and f set, one full-width strip carries both labels. Otherwise each label
     * gets its own plate: the image's left part sized to the text, closed by the image's last 5
     * px.
     */
    public final void drawTitleBar(Graphics g, String s, String s2, boolean f) {
        Image image = getCachedImage("comm");
        g.setColor(0);
        if (s == null || s2 == null || !f) {
            if (s != null) {
                int i9 = font.stringWidth(s) + 5;
                g.setClip(0, screenHeight - 22, i9, 22);
                g.drawImage(image, 0, screenHeight - 22, 20);
                g.setClip(5 + font.stringWidth(s), screenHeight - 22, 5, 22);
                g.drawImage(image, (10 + font.stringWidth(s)) - image.getWidth(), screenHeight - 22, 20);
                g.setClip(0, screenHeight - 22, 5 + font.stringWidth(s), 20);
                g.drawString(s, 5, screenHeight - 18, 20);
            }
            if (s2 != null) {
                int j9 = font.stringWidth(s2) + 5;
                g.setClip(screenWidth - j9 - 5, screenHeight - 22, j9, 22);
                g.drawImage(image, screenWidth - j9 - 5, screenHeight - 22, 20);
                g.setClip(screenWidth - 5, screenHeight - 22, 5, 22);
                g.drawImage(image, screenWidth - image.getWidth(), screenHeight - 22, 20);
                g.setClip(screenWidth - j9, screenHeight - 22, j9, 20);
                g.drawString(s2, screenWidth - j9, screenHeight - 18, 20);
            }
        } else {
            g.setClip(0, screenHeight - 22, screenWidth, 22);
            g.drawImage(image, 0, screenHeight - 22, 20);
            g.drawString(s, 3, screenHeight - 18, 20);
            g.drawString(s2, screenWidth - 3, screenHeight - 18, 24);
        }
    }

    /**
     * Draws one band per 32 px of l, plus a shorter band for the remainder. Each band shows the
     * image from its row 2.
     */
    public final void drawTiled(Graphics g, String s, int i, int j, int k, int l) {
        int i1 = l / 32;
        for (int j1 = 0; j1 < i1; j1++) {
            g.setClip(i, j, k, 32);
            g.drawImage(getCachedImage(s), i, j - 2, 20);
            j += 32;
        }

        if (l % 32 != 0) {
            g.setClip(i, j, k, l % 32);
            g.drawImage(getCachedImage(s), i, j - 2, 20);
        }
    }

    public final void drawTiledBackground(Graphics g, int i, int j, int k, int l) {
        int i1 = l / 32;
        for (int j1 = 0; j1 < i1; j1++) {
            g.setClip(i, j, k, 32);
            g.drawImage(getCachedImage("ba"), i + k / 2, j, 17);
            j += 32;
        }

        if (l % 32 != 0) {
            g.setClip(i, j, k, l % 32);
            g.drawImage(getCachedImage("ba"), i + k / 2, j, 17);
        }
    }

    public final void drawFrameBack(Graphics g, int i, int j) {
        g.setClip(i, j, 144, 98);
        g.drawImage(getCachedImage("fback"), i, j, 20);
    }

    public final void drawMenuFrame(Graphics g, int i, int j) {
        g.setClip(i, j, 80, 151);
        g.drawImage(getCachedImage("fmenu"), i, j, 20);
    }

    /**
     * The +1 covers a partial last tile, and the break skips tiles that would start off screen. At
     * 128x149 that is 3 columns by 4 rows.
     */
    public final void drawBackground(Graphics g) {
        Image image = getCachedImage("b2");
        for (int i = 0; i < screenHeight / 48 + 1; i++) {
            int j = i * 48;
            if (j >= screenHeight)
                break;
            for (int k = 0; k < screenWidth / 48 + 1; k++) {
                int l = k * 48;
                if (l >= screenWidth)
                    break;
                g.setClip(l, j, 48, 48);
                g.drawImage(image, l, j, 20);
            }

        }

    }

    /**
     * Glyphs are 7x9. Digits sit in columns 0–9, '-' in 10, and both '+' and ':' in 11; k picks
     * the row. Any other character leaves a blank 7 px cell.
     */
    public final void drawNumber(Graphics g, int i, int j, String s, int k) {
        Image image = getCachedImage("num");
        for (int l = 0; l < s.length(); l++) {
            char c = s.charAt(l);
            g.setClip(i, j, 7, 9);
            if (c >= '0' && c <= '9')
                g.drawImage(image, i - 7 * (c - 48), j - 9 * k, 20);
            else
            if (c == '-')
                g.drawImage(image, i - 70, j - 9 * k, 20);
            else
            if (c == '+')
                g.drawImage(image, i - 77, j - 9 * k, 20);
            else
            if (c == ':')
                g.drawImage(image, i - 77, j - 9 * k, 20);
            i += 7;
        }

    }

    public static void drawText(Graphics g, int i, int j, String s, int k, int l) {
        if (s != null) {
            g.setClip(0, j, screenWidth, fontHeight);
            g.setColor(k);
            g.drawString(s, i, j, l);
        }
    }

    /**
     * "heng" holds the top edge in rows 0–5 and the bottom edge in rows 6–11. "shu" holds the left
     * edge in columns 0–4 and the right edge in 5–9.
     */
    public final void drawFrame(Graphics g, int i, int j, int k, int l) {
        Image image = getCachedImage("heng");
        g.setClip(i + 5, j, (k - i) - 8, 6);
        g.drawImage(image, i + (k - i) / 2, j, 17);
        g.setClip(i + 5, l - 6, (k - i) - 8, 6);
        g.drawImage(image, i + (k - i) / 2, l - 12, 17);
        Image image1 = getCachedImage("shu");
        g.setClip(i, j, 5, l - j);
        g.drawImage(image1, i, j, 20);
        g.setClip(k - 5, j, 5, l - j);
        g.drawImage(image1, k - 10, j, 20);
    }

    public static void drawItem(Graphics g, int i, int j, String s) {
        FrameImage fimage = BattlePerson.loadEntry(s);
        if (fimage != null)
            fimage.drawAt(g, i, j, 24);
    }

    /**
     * Finds s2 plus '_' in s and reads up to the next '#'. Items split on '|' start with a type
     * character: 's' goes to sectionNames, 'h' to hitNames, others are ignored. Example: s
     * "#a_sX|hY#b_..." with s2 "#a" gives sectionNames {"X"} and hitNames {"Y"}. Without a match
     * it returns false and leaves both arrays unchanged.
     */
    private static boolean parseSection(String s, String s2) {
        if (!s2.endsWith("_"))
            s2 = s2 + "_";
        int i = s.indexOf(s2);
        if (i < 0)
            return false;
        // Starting at i + 2 skips the tag's own leading '#'.
        int j = s.indexOf("#", i + 2);
        if (j < 0)
            j = s.length();
        String s3 = s.substring(i + s2.length(), j);
        Vector vector = new Vector();
        Vector vector1 = new Vector();
        DelimitedReader.setSource(s3, 0, "|");
        String s4;
        while ((s4 = DelimitedReader.next()) != null) {
            char c = s4.charAt(0);
            String s5 = s4.substring(1);
            if (c == 's')
                vector.addElement(s5);
            else
            if (c == 'h')
                vector1.addElement(s5);
        }
        hitNames = new String[vector1.size()];
        vector1.copyInto(hitNames);
        sectionNames = new String[vector.size()];
        vector.copyInto(sectionNames);
        return true;
    }

    /**
     * The first character chooses the route. ESC delivers the rest locally through
     * outgoingMessages without sending it. \034 delivers a stored setting of that name locally;
     * otherwise it queues "cache <name>" and starts the looping bar. '~' queues the rest with the
     * looping bar, and '`' with the filling bar. Anything else is queued unchanged with no bar. s
     * must not be empty.
     */
    public static void sendCommand(String s) {
        char c = s.charAt(0);
        if (c == '\033') {
            if (s.length() > 1)
                outgoingMessages.addElement(s.substring(1));
            return;
        }
        if (c == '\034') {
            String s1;
            if ((s1 = getSetting(s.substring(1))) != null) {
                outgoingMessages.addElement(s1);
                return;
            }
            commandQueue.addElement("cache " + s.substring(1));
            toastTimer = 1;
        } else
        if (c == '~') {
            commandQueue.addElement(s.substring(1));
            toastTimer = 1;
        } else
        if (c == '`') {
            commandQueue.addElement(s.substring(1));
            toastTimer = 201;
        } else {
            commandQueue.addElement(s);
        }
        // A NetworkThread is started only when none exists. It needs a '#' tag in appUrl after the
        // first character and a matching section in the "newproxy" setting. Otherwise every queued
        // command is dropped and the bar cleared.
        if (network == null && commandQueue.size() > 0 && active) {
            String s2 = getSetting("newproxy");
            int i;
            if (appUrl != null && (i = appUrl.indexOf("#")) > 0 && parseSection(s2, appUrl.substring(i))) {
                network = new NetworkThread();
                network.start();
                return;
            }
            commandQueue.removeAllElements();
            toastTimer = -1;
        }
    }

    public final void run() {
        try {
            Image image = loadImage("first");
            screenGraphics.drawImage(image, screenWidth / 2, screenHeight / 2, 3);
            repaint();
            serviceRepaints();
            Thread.sleep(1000L);
            loadLists();
            loadRecords();
            // getVersion(null) leaves "uaver" unchanged. Only the first three characters are kept.
            versionCode = getVersion(null).substring(0, 3);
            String s;
            // The "setting" value must parse as an integer.
            if ((s = getSetting("setting")) != null)
                settingLevel = Integer.parseInt(s);
            menu = new ChatScreen();
            if (getSetting("usr") == null)
                outgoingMessages.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\033<rule)>\035{chat}欢迎进入《海贼王》网络游戏。\032  《玩家守则》已于海贼王官网\0331http://game.example\033a公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\032\0331  每周一上午\0339为例行停机维护时间，如果无法登陆，请换个时间再试。");
            else {
                scene = new CharacterMenu();
                currentScene = scene;
            }
            // Each frame the menu gets the key first, then the scene takes messages. A nonzero
            // sceneResult skips the scene's key handling and the menu's message processing for
            // that frame. The menu is painted after the scene so it draws on top.
            while (active) {
                frameCounter++;
                long frameStart;
                ShowState.clockTime = frameStart = System.currentTimeMillis();
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                sceneResult = ((byte) (0));
                if (pendingKey != -1000 && menu != null)
                    pendingKey = menu.handleKey(pendingKey);
                if (currentScene != null) {
                    sceneResult = currentScene.handleCommands(outgoingMessages);
                    if (sceneResult == 0)
                        pendingKey = currentScene.handleKey(pendingKey);
                }
                if (sceneResult == 0 && menu != null)
                    menu.processCommands(outgoingMessages);
                if (currentScene != null)
                    currentScene.paint(screenGraphics);
                if (menu != null)
                    menu.paint(screenGraphics);
                // toastTimer steps by 3 per frame. Started at 1 it runs 1..82 and wraps to 1, so
                // the bar loops. Started at 201 it climbs to 282 and holds, so the bar (toastTimer
                // % 100) fills to 82 px and stays full.
                if (toastTimer > 0) {
                    drawBar(screenGraphics, screenWidth / 2 - 44, (screenHeight * 3) / 4, toastTimer % 100);
                    toastTimer += 3;
                    if (toastTimer > 200) {
                        if (toastTimer > 282)
                            toastTimer = 282;
                    } else
                    if (toastTimer > 82)
                        toastTimer = 1;
                    if (loginWait >= 0 && settingLevel > 1) {
                        String s1 = null;
                        if (loginWait > 600)
                            s1 = "再次尝试登录！";
                        else
                        if (loginWait >= 0)
                            s1 = "登录中...." + (loginWait * 100) / 1000;
                        drawOutlinedText(screenGraphics, screenWidth / 2, (screenHeight * 3) / 4 + 6, s1, 17);
                        if (loginWait > 0)
                            loginWait--;
                    }
                } else {
                    // Any frame without a bar discards the login countdown.
                    loginWait = -1;
                }
                repaint();
                serviceRepaints();
                long elapsed;
                // Frames are paced to 100 ms; an overlong frame still sleeps 10 ms.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 100L)
                    Thread.sleep(100L - elapsed);
                else
                    Thread.sleep(10L);
            }

        } catch (Exception exception) {
            // Reports "crash ..." as a command, swaps in a new CharacterMenu, waits 5 s, queues a
            // notice, and starts a fresh thread that reruns this method from the splash onward.
            try {
                sendCommand("crash " + exception.toString());
                scene = new CharacterMenu();
                currentScene = scene;
                Thread.sleep(5000L);
                outgoingMessages.addElement("<pmg>游戏发生严重错误，已经重新启动");
                network = null;
                new Thread(this).start();
                // The new thread carries on; this one must not end the MIDlet below.
                return;
            }
            catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
        }

        // The network is closed only after both queues have drained, checked once a second.
        if (midlet != null) {
            if (network != null) {
                while (commandQueue.size() > 0 || outgoingMessages.size() > 0)
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException interruptedexception1) {
                        interruptedexception1.printStackTrace();
                    }
                network.close();
                network = null;
            }
            midlet.notifyDestroyed();
        }
    }

    public static void resetSession() {
        // Clearing network first lets the sendCommand below start a new NetworkThread.
        network = null;
        menu.loggedIn = false;
        menu.mode = 0;
        dataCache.removeAllElements();
        menu.menuOpen = false;
        menu.screenStack.removeAllElements();
        menu.channelList.notice = null;
        // The login command is "usr\037pwd\036ds", or "new" when either is missing. Next comes a
        // line with the version, ".", the "ver" setting, \035 and the chat box's maxTimestamp, plus
        // "|serverSuffix" if set. Then come the "#maps 60" and "#chs" lines.
        String s = getSetting("usr");
        String s1 = getSetting("pwd");
        String s2 = getVersion(null);
        String s3 = s2 + "." + getSetting("ver") + "\035" + menu.chatBox.maxTimestamp;
        String s4 = "new";
        if (s != null && s1 != null)
            s4 = s + "\037" + s1 + "\036ds";
        if (serverSuffix != null)
            s3 = s3 + "|" + serverSuffix;
        s4 = s4 + "\n" + s3;
        getSetting("#maps");
        s4 = s4 + "\n#maps 60\n#chs";
        pendingText = "";
        pendingCount = 0;
        sendCommand(s4);
        toastTimer = 1;
    }

    /**
     * Replaces the fifth dot-separated field of ver.dat's text with the "uaver" setting. A
     * non-null s is stored as "uaver" first. Example: "1.2.3.4.5.6" with uaver "X" gives
     * "1.2.3.4.X.6". With exactly four dots everything after the fourth is replaced; with fewer,
     * the value is appended after a dot.
     */
    public static String getVersion(String s) {
        byte[] abyte0;
        String s2;
        encodeBytes(abyte0 = readResource("/csys/ver.dat"), ((byte)(abyte0.length & 0xff)));
        String s1 = (new String(abyte0)).trim();
        int i = 0;
        int j = -1;
        int k = -1;
        for (int l = 0; l < s1.length(); l++)
            if (s1.charAt(l) == '.') {
                i++;
                if (j == -1 && i == 4)
                    j = l;
                if (k == -1 && i == 5) {
                    k = l;
                    break;
                }
            }

        if (s != null)
            putSetting("uaver", s);
        s = getSetting("uaver");
        if (j > 0 && k > 0)
            s2 = s1.substring(0, j) + "." + s + s1.substring(k);
        else
        if (j > 0 && k <= 0)
            s2 = s1.substring(0, j) + "." + s;
        else
            s2 = s1 + "." + s;
        return s2;
    }

    /**
     * Works in place. The first byte is XORed with the length's low byte and each later byte with
     * the previous output byte. The same array is returned.
     */
    public static byte[] xorChain(byte abyte0[]) {
        byte b = (byte)(abyte0.length & 0xff);
        for (int i = 0; i < abyte0.length; i++) {
            abyte0[i] = (byte)(abyte0[i] ^ b);
            b = abyte0[i];
        }

        return abyte0;
    }

    /**
     * Undoes xorChain when byte0 is the array's length masked to a byte. Walking from the end,
     * each byte is XORed with its still-unchanged predecessor, and the first byte with byte0.
     * Example: xorChain turns {1, 2} into {3, 1}, and encodeBytes({3, 1}, 2) restores {1, 2}. The
     * array is changed in place.
     */
    public static void encodeBytes(byte abyte0[], byte byte0) {
        // Must run from the end down; going forward would XOR with bytes already restored.
        for (int i = abyte0.length - 1; i > 0; i--)
            abyte0[i] = (byte)(abyte0[i] ^ abyte0[i - 1]);

        if (abyte0.length > 0)
            abyte0[0] = (byte)(abyte0[0] ^ byte0);
    }

    /** 按 "(g:" 之后的层级字符维护状态栈 */
    public static void pushState(String s, char c) {
        if (stateStack.empty())
            stateStack.addElement(s);
        else
        if (c == 'a') {
            stateStack.removeAllElements();
            stateStack.addElement(s);
        } else {
            char c1;
            do {
                String s1 = (String) stateStack.peek();
                int i = s1.indexOf("(g:") + 3;
                c1 = s1.charAt(i);
                if (c > c1)
                    stateStack.push(s);
                else
                if (c == c1) {
                    stateStack.pop();
                    stateStack.push(s);
                } else {
                    stateStack.pop();
                    // A page below every stacked level starts the stack anew.
                    if (stateStack.empty()) {
                        stateStack.push(s);
                        break;
                    }
                }
            } while (c < c1);
        }
    }

    public static FrameImage loadScript(String s) {
        byte abyte0[];
        if ((abyte0 = readResource("c/" + s + ".chj")) != null) {
            return new FrameImage(abyte0, s);
        } else {
            return null;
        }
    }

    public static void drawOutlinedText(Graphics g, int i, int j, String s, int k) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawString(s, i - 1, j, k);
        g.drawString(s, i + 1, j, k);
        g.drawString(s, i, j - 1, k);
        g.drawString(s, i, j + 1, k);
        g.setColor(0xffffff);
        g.drawString(s, i, j, k);
    }

    public static void clearScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void drawFrame2(Graphics g, int i, int j, int k, int l) {
        Image image = getCachedImage("heng2");
        g.setClip(i + 4, j, (k - i) - 8, 4);
        g.drawImage(image, i + (k - i) / 2, j, 17);
        g.setClip(i + 4, l - 4, (k - i) - 8, 4);
        g.drawImage(image, i + (k - i) / 2, l - 4, 17);
        Image image1 = getCachedImage("shu2");
        g.setClip(i, j + 1, 4, (l - j) - 2);
        g.drawImage(image1, i, j, 20);
        g.setClip(k - 4, j + 1, 4, (l - j) - 2);
        g.drawImage(image1, k - 4, j, 20);
    }

    /**
     * j1 is a percentage of the inner width k - 8; k = 108 with j1 = 50 gives a 50 px fill.
     */
    public static void drawProgressBar(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        g.setColor(i1);
        g.fillRoundRect(i + 3, j + 2, ((k - 8) * j1) / 100, l - 4, 5, 5);
        g.setColor(0x764500);
        g.drawRoundRect(i + 3, j + 2, k - 8, l - 4, 5, 5);
    }

}
