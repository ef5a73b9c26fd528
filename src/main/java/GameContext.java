/*
 * Runs a MIDP canvas whose own thread shows a splash image, loads the decoded list resource and
 * the stored settings, then drives a frame loop of at least 100 ms over the chat screen (menu) and
 * the current scene, painting into a 128x149 off-screen image that paint copies to the display.
 * Most state is static and shared. Keys enter through keyPressed into pendingKey, local messages
 * for the screens pass through outgoingMessages, and sendCommand fills commandQueue, starts a
 * NetworkThread when needed and sets barTimer for the progress bar. Settings are a flat key/value
 * Vector kept in the "kop" record store, and image resources are decoded by encodeBytes and cached
 * by name.
 */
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
    /**
     * Set by the constructor, so mapKeyCode and readResource need a constructed canvas first.
     */
    public static GameContext instance;
    public static int fontHeight;
    public static int screenHeight;
    public static Image screenImage;
    public static int screenWidth;
    public static volatile long lastTick = 1L;
    public static int okLabelWidth;
    public static Display display;
    public static MIDlet midlet;
    /**
     * Progress bar state: negative hides the bar and lets keys through, 1..82 is the looping bar,
     * and 201..282 is the filling bar; run advances it each frame.
     */
    public static int barTimer = -1;
    /** 帧计数器 */
    public static volatile int frameCounter;
    /**
     * Pairs of key and byte[] at even and odd indices, kept in least-recently-used order by
     * getCachedData and trimmed at the front by saveMaps.
     */
    public static Vector dataCache = new Vector();
    public static int sessionChecksum;
    /**
     * Holds -1000 when no key is waiting; run hands any other value to the menu and then to the
     * current scene.
     */
    public static volatile int pendingKey;
    public static Displayable currentDisplayable;
    public static volatile boolean keyHeld;
    public static Vector sceneList;
    /**
     * Messages delivered to the current scene's handleCommands and the menu's processCommands each
     * frame; the exit path waits for this Vector to empty.
     */
    public static Vector outgoingMessages = new Vector();
    public static Stack stateStack;
    /**
     * Commands waiting for the network thread; sendCommand clears it when no thread can be
     * started, and the exit path waits for it to empty.
     */
    public static Vector commandQueue = new Vector();
    public static Vector pendingLines = new Vector();
    /**
     * Flat list of alternating key and value strings, read and written only through getSetting and
     * putSetting.
     */
    public static Vector settings;
    public static Font font;
    /**
     * cachedKey and pendingRecord must both be set before saveMaps, which files the record under
     * the key and then clears both.
     */
    public static String cachedKey;
    public static byte[] pendingRecord;
    public static int failureCount = 0;
    public static volatile boolean keyBlocked;
    public static boolean running;
    public static boolean dataReady;
    /** 脚本或机关运行时禁止走动 */
    public static boolean inputLocked;
    public static byte frameSkip;
    public static boolean initialized;
    /** 版本号的前三个字符 */
    public static String versionCode;
    public static String sessionId = "";
    /** 登录时附加在版本串之后的后缀 */
    public static String serverSuffix;
    public byte sceneResult;

    /** 由 list.dat 的前三段填充 */
    public static String[] iconNames;
    public static String[] signNames;
    public static String[] actionNames;
    public static String[] serverUrls;
    public static String[] hostNames;
    public static NetworkThread network;
    public static ChatScreen menu;
    public static ScreenLayer currentScene;
    public static CharacterMenu scene;
    public static Graphics screenGraphics;
    public static Hashtable imageCache;
    public static String appUrl;
    /**
     * Counts down one per frame while the bar is shown and its value picks the login status text;
     * run sets it to -1 whenever the bar is hidden.
     */
    public static int loginWait;
    /** 来自 setting 设置项，大于 1 时显示登录进度文字 */
    public static int settingLevel = 2;
    public static Random random;

    /** 游戏主循环是否仍在运行 */
    public static boolean active = true;

    /**
     * Keys 2, 4, 6, 8 and 5 always map to UP, LEFT, RIGHT, DOWN and FIRE, whatever the device's
     * own mapping; other codes go through getGameAction, and any exception, such as an invalid key
     * code, yields -1.
     */
    public static int mapKeyCode(int keyCode) {
        try {
            switch (keyCode) {
              case KEY_NUM2:
                return UP;
              case KEY_NUM6:
                return RIGHT;
              case KEY_NUM4:
                return LEFT;
              case KEY_NUM8:
                return DOWN;
              case KEY_NUM5:
                return FIRE;
            }
            return instance.getGameAction(keyCode);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The off-screen buffer is fixed at 128x149 whatever the real canvas size, and the run thread
     * starts only after every shared field below is set.
     */
    public GameContext(MIDlet midlet0, Display display0) {
        setFullScreenMode(true);
        midlet = midlet0;
        display = display0;
        instance = this;
        currentDisplayable = this;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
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
        // -1000 is the sentinel run checks for "no key waiting".
        pendingKey = -1000;
        frameSkip = 3;
        new Thread(this).start();
    }

    public final void paint(Graphics g) {
        if (screenImage != null)
            g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int keyCode) {
        // A key is recorded only once the first frame has run, while no progress bar is shown and
        // keyBlocked is clear; otherwise the press is dropped.
        if (barTimer < 0 && frameCounter > 0 && !keyBlocked) {
            pendingKey = keyCode;
            keyHeld = true;
        }
    }

    public final void keyReleased(int keyCode) {
        keyHeld = false;
    }

    public static void setScreen(Displayable screen) {
        display.setCurrent(screen);
        currentDisplayable = screen;
    }

    /**
     * Each pair becomes a UTF-8 "key:value" line ended by byte 10, so settings
     * {"usr","a","ver","3"} are stored as "usr:a\nver:3\n". Returns false if any step throws.
     */
    public static boolean saveRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("kop", true);
            byte data[] = new byte[0];
            for (int i = 0; i < settings.size(); i += 2) {
                String line = (String) settings.elementAt(i) + ":" + (String) settings.elementAt(i + 1);
                byte bytes[] = line.getBytes("UTF-8");
                byte grown[] = new byte[data.length + bytes.length + 1];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(bytes, 0, grown, data.length, bytes.length);
                grown[grown.length - 1] = 10;
                data = grown;
            }
            // The first save adds the record, and later saves overwrite record 1 in place.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception e) { }
        }
    }

    /**
     * Reads record 1 back line by line and merges each pair through putSetting, so values already
     * in settings are replaced and new keys appended.
     */
    public static void loadRecords() {
        RecordStore store = null;
        if (settings == null)
            settings = new Vector();
        try {
            store = RecordStore.openRecordStore("kop", true);
            if (store.getNumRecords() <= 0) return;
            byte data[] = store.getRecord(1);
            int lineStart = 0;
            for (int pos = 0; pos < data.length; pos++)
                if (data[pos] == 10) {
                    if (pos > lineStart) {
                        byte bytes[] = new byte[pos - lineStart];
                        System.arraycopy(data, lineStart, bytes, 0, bytes.length);
                        String line = new String(bytes, "UTF-8");
                        // Only the first colon splits, so "a:b:c" gives key "a" and value "b:c"; a
                        // line with no colon makes substring throw, the catch ends the read, and
                        // later lines are not loaded.
                        int colon = line.indexOf(":");
                        putSetting(line.substring(0, colon), line.substring(colon + 1));
                    }
                    lineStart = pos + 1;
                }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception e) { }
        }
    }

    /**
     * Scans even indices only, so values are never matched as keys; returns null when the key is
     * absent.
     */
    public static String getSetting(String key) {
        for (int i = 0; i < settings.size(); i += 2)
            if (key.equals(settings.elementAt(i)))
                return (String) settings.elementAt(i + 1);
        return null;
    }

    /** 写入 settings，已有的键替换其值，否则追加 */
    public static void putSetting(String key, String value) {
        for (int i = 0; i < settings.size(); i += 2)
            if (key.equals(settings.elementAt(i))) {
                settings.setElementAt(value, i + 1);
                return;
            }
        settings.addElement(key);
        settings.addElement(value);
    }

    /** 读取内嵌资源文件，失败时返回 null */
    public static byte[] readResource(String name) {
        try {
            // Copies the stream in 128-byte chunks; a missing resource makes getResourceAsStream
            // return null, and the resulting exception turns into a null result.
            byte buffer[] = new byte[128];
            InputStream input = instance.getClass().getResourceAsStream(name);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int count;
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
            input.close();
            return output.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lines are split on '\n', and an empty line closes a section. Section 0 fills iconNames, 1
     * fills signNames and 2 fills actionNames. Section 3 holds key and value lines stored through
     * putSetting; later sections are parsed and dropped. A section not followed by an empty line
     * is never stored.
     */
    private static void loadLists() throws Exception {
        byte data[] = readResource("/csys/list.dat");
        // The key is the length masked to a byte, which matches xorChain's seed, so encodeBytes
        // restores the stored bytes.
        encodeBytes(data, (byte)(data.length & 0xff));
        int lineStart = 0;
        Vector lines = new Vector();
        int section = 0;
        while (lineStart < data.length) {
            int lineEnd;
            for (lineEnd = lineStart; lineEnd < data.length && data[lineEnd] != 10; lineEnd++);
            // An empty line ends the current section; the lineStart++ step moves past its newline.
            if (lineEnd == lineStart) {
                lineStart++;
                if (section == 0) {
                    iconNames = new String[lines.size()];
                    lines.copyInto(iconNames);
                } else
                if (section == 1) {
                    signNames = new String[lines.size()];
                    lines.copyInto(signNames);
                } else
                if (section == 2) {
                    actionNames = new String[lines.size()];
                    lines.copyInto(actionNames);
                } else
                if (section == 3) {
                    for (int i = 0; i < lines.size(); i += 2)
                        putSetting((String) lines.elementAt(i), (String) lines.elementAt(i + 1));

                }
                lines.removeAllElements();
                section++;
                continue;
            }
            byte lineBytes[] = new byte[lineEnd - lineStart];
            System.arraycopy(data, lineStart, lineBytes, 0, lineBytes.length);
            lines.addElement(new String(lineBytes, "UTF-8"));
            lineStart = lineEnd + 1;
        }
    }

    public static Image loadImage(String name) {
        try {
            // Image resources live at "/csys/<name>.dat" and are decoded in place before being
            // handed to Image.createImage; any failure returns null.
            byte data[] = readResource("/csys/" + name + ".dat");
            encodeBytes(data, (byte)(data.length & 0xff));
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** 从 imageCache 取图，未命中时加载后放入缓存 */
    public static Image getCachedImage(String name) {
        Image image = (Image)imageCache.get(name);
        if (image == null) {
            image = loadImage(name);
            imageCache.put(name, image);
        }
        return image;
    }

    /**
     * Searches from the newest pair backwards; a hit is moved to the end so the front holds the
     * least recently used pair. Returns null on a miss and leaves the order unchanged.
     */
    public static byte[] getCachedData(String key) {
        byte data[] = null;
        for (int i = dataCache.size() - 2; i >= 0; i -= 2)
            if (key.equals((String) dataCache.elementAt(i))) {
                data = (byte[])dataCache.elementAt(i + 1);
                String entryKey = (String) dataCache.elementAt(i);
                dataCache.removeElementAt(i + 1);
                dataCache.removeElementAt(i);
                dataCache.addElement(entryKey);
                dataCache.addElement(data);
                break;
            }

        return data;
    }

    public static void saveMaps() {
        // More than 8 pairs means the least recently used pair at indices 0 and 1 is dropped
        // before the new record is filed.
        if (dataCache.size() > 16) {
            dataCache.removeElementAt(1);
            dataCache.removeElementAt(0);
        }
        StringBuffer keyList = new StringBuffer();
        boolean found = false;
        // Replaces the record if cachedKey is already held and builds a comma-joined list of the
        // keys. With keys "a","b" and cachedKey "c" the command is "#maps 60 a,b,c"; with
        // cachedKey "a" it is "#maps 60 a,b,".
        for (int i = 0; i < dataCache.size(); i += 2) {
            String key = (String) dataCache.elementAt(i);
            if (key.equals(cachedKey)) {
                found = true;
                dataCache.setElementAt(pendingRecord, i + 1);
            }
            keyList.append(key);
            keyList.append(",");
        }
        if (!found) {
            dataCache.addElement(cachedKey);
            dataCache.addElement(pendingRecord);
            keyList.append(cachedKey);
        }
        String count;
        if ((count = getSetting("#maps")) == null)
            count = "60";
        // The count comes from the "#maps" setting, or "60" if it is unset. The command starts
        // with '#', so sendCommand queues it unchanged.
        sendCommand("#maps " + count + " " + keyList.toString());
        cachedKey = null;
        pendingRecord = null;
    }

    /**
     * The "ico" sheet holds 16x16 icons, 9 per row; icon = 10 selects column 1, row 1.
     */
    public final void drawIcon(Graphics g, int x, int y, int icon) {
        g.setClip(x, y, 16, 16);
        g.drawImage(getCachedImage("ico"), x - icon % 9 * 16, y - icon / 9 * 16, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The "si" sheet is one row of 9x9 signs, so sign 3 shifts the sheet 27 px left under a 9x9
     * clip.
     */
    public final void drawSign(Graphics g, int x, int y, int sign) {
        g.setClip(x, y, 9, 9);
        g.drawImage(getCachedImage("si"), x - sign * 9, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The "jd" image holds the 86x9 frame at the top and the fill strip from row 9. The fill is
     * clipped to fill px, and fill up to 82 stays inside the frame.
     */
    private void drawBar(Graphics g, int x, int y, int fill) {
        g.setClip(x, y, 86, 9);
        g.drawImage(getCachedImage("jd"), x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + 2, y + 2, fill, 5);
        // The image is drawn 7 px higher so that its row 9 lands at y + 2, and its column 16
        // always sits at the fill's right edge; fill 10 shows columns 7..16 of rows 9..13.
        g.drawImage(getCachedImage("jd"), (x + 2 + fill) - 17, (y - 9) + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * With both labels and oneStrip set, one full-width strip carries both labels. Otherwise each label
     * gets its own plate: the image's left part sized to the text, closed by the image's last 5
     * px.
     */
    public final void drawTitleBar(Graphics g, String leftLabel, String rightLabel, boolean oneStrip) {
        Image image = getCachedImage("comm");
        g.setColor(0);
        if (leftLabel == null || rightLabel == null || !oneStrip) {
            if (leftLabel != null) {
                // The plate is the label's width plus 10: the image's left part covers width + 5,
                // and its last 5 columns are drawn so that they end at width + 10.
                int leftWidth = font.stringWidth(leftLabel) + 5;
                g.setClip(0, screenHeight - 22, leftWidth, 22);
                g.drawImage(image, 0, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
                g.setClip(5 + font.stringWidth(leftLabel), screenHeight - 22, 5, 22);
                g.drawImage(image, (10 + font.stringWidth(leftLabel)) - image.getWidth(), screenHeight - 22, Graphics.TOP | Graphics.LEFT);
                // The text clip is 20 px high, 2 px shorter than the plate, so text cannot spill
                // onto its bottom edge.
                g.setClip(0, screenHeight - 22, 5 + font.stringWidth(leftLabel), 20);
                g.drawString(leftLabel, 5, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
            }
            if (rightLabel != null) {
                int rightWidth = font.stringWidth(rightLabel) + 5;
                // The right plate mirrors the left one: its body ends 5 px from the screen edge
                // and the image's last 5 columns close it at the edge.
                g.setClip(screenWidth - rightWidth - 5, screenHeight - 22, rightWidth, 22);
                g.drawImage(image, screenWidth - rightWidth - 5, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
                g.setClip(screenWidth - 5, screenHeight - 22, 5, 22);
                g.drawImage(image, screenWidth - image.getWidth(), screenHeight - 22, Graphics.TOP | Graphics.LEFT);
                g.setClip(screenWidth - rightWidth, screenHeight - 22, rightWidth, 20);
                g.drawString(rightLabel, screenWidth - rightWidth, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // With one strip, the left label is anchored 3 px from the left edge and the right
            // label is right-anchored 3 px from the right edge.
            g.setClip(0, screenHeight - 22, screenWidth, 22);
            g.drawImage(image, 0, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            g.drawString(leftLabel, 3, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
            g.drawString(rightLabel, screenWidth - 3, screenHeight - 18, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws one band per 32 px of height, plus a shorter band for the remainder. Each band shows the
     * image from its row 2.
     */
    public final void drawTiled(Graphics g, String name, int x, int y, int width, int height) {
        int bands = height / 32;
        for (int band = 0; band < bands; band++) {
            g.setClip(x, y, width, 32);
            g.drawImage(getCachedImage(name), x, y - 2, Graphics.TOP | Graphics.LEFT);
            y += 32;
        }

        if (height % 32 != 0) {
            g.setClip(x, y, width, height % 32);
            g.drawImage(getCachedImage(name), x, y - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Same banding as drawTiled, but the "ba" image is centred on the area and shown from its row
     * 0; height 70 gives two 32 px bands and a 6 px band.
     */
    public final void drawTiledBackground(Graphics g, int x, int y, int width, int height) {
        int bands = height / 32;
        for (int band = 0; band < bands; band++) {
            g.setClip(x, y, width, 32);
            g.drawImage(getCachedImage("ba"), x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += 32;
        }

        if (height % 32 != 0) {
            g.setClip(x, y, width, height % 32);
            g.drawImage(getCachedImage("ba"), x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The fixed clip shows only the image's top-left 144x98 area.
     */
    public final void drawFrameBack(Graphics g, int x, int y) {
        g.setClip(x, y, 144, 98);
        g.drawImage(getCachedImage("fback"), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawMenuFrame(Graphics g, int x, int y) {
        g.setClip(x, y, 80, 151);
        g.drawImage(getCachedImage("fmenu"), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tiles "b2" in 48 px cells. The +1 and the breaks cover a partial last row and column without
     * drawing a cell that starts at the edge, so 128x149 takes columns 0, 48, 96 and rows 0, 48,
     * 96, 144.
     */
    public final void drawBackground(Graphics g) {
        Image image = getCachedImage("b2");
        for (int row = 0; row < screenHeight / 48 + 1; row++) {
            int y = row * 48;
            if (y >= screenHeight)
                break;
            for (int col = 0; col < screenWidth / 48 + 1; col++) {
                int x = col * 48;
                if (x >= screenWidth)
                    break;
                g.setClip(x, y, 48, 48);
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }

        }

    }

    /**
     * Glyphs are 7x9. Digits sit in columns 0–9, '-' in 10, and both '+' and ':' in 11; row picks
     * the glyph row. Any other character leaves a blank 7 px cell.
     */
    public final void drawNumber(Graphics g, int x, int y, String text, int row) {
        Image image = getCachedImage("num");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            g.setClip(x, y, 7, 9);
            if (c >= '0' && c <= '9')
                g.drawImage(image, x - 7 * (c - 48), y - 9 * row, Graphics.TOP | Graphics.LEFT);
            else
            if (c == '-')
                g.drawImage(image, x - 70, y - 9 * row, Graphics.TOP | Graphics.LEFT);
            else
            if (c == '+')
                g.drawImage(image, x - 77, y - 9 * row, Graphics.TOP | Graphics.LEFT);
            else
            if (c == ':')
                g.drawImage(image, x - 77, y - 9 * row, Graphics.TOP | Graphics.LEFT);
            x += 7;
        }

    }

    public static void drawText(Graphics g, int x, int y, String text, int color, int anchor) {
        if (text != null) {
            // The clip spans one font row across the whole buffer width. A null text changes
            // neither the clip nor the colour.
            g.setClip(0, y, screenWidth, fontHeight);
            g.setColor(color);
            g.drawString(text, x, y, anchor);
        }
    }

    public final void drawFrame(Graphics g, int left, int top, int right, int bottom) {
        Image horizontal = getCachedImage("heng");
        // The top edge shows the "heng" image's first 6 rows. The bottom edge draws it 12 px above
        // bottom under a 6 px clip, so it shows rows 6..11. Both span from left + 5 to right - 3.
        g.setClip(left + 5, top, (right - left) - 8, 6);
        g.drawImage(horizontal, left + (right - left) / 2, top, Graphics.TOP | Graphics.HCENTER);
        g.setClip(left + 5, bottom - 6, (right - left) - 8, 6);
        g.drawImage(horizontal, left + (right - left) / 2, bottom - 12, Graphics.TOP | Graphics.HCENTER);
        Image vertical = getCachedImage("shu");
        // The left side uses columns 0..4 of "shu" and the right side, drawn 10 px in under a 5 px
        // clip, uses columns 5..9.
        g.setClip(left, top, 5, bottom - top);
        g.drawImage(vertical, left, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(right - 5, top, 5, bottom - top);
        g.drawImage(vertical, right - 10, top, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawItem(Graphics g, int x, int y, String name) {
        // Nothing is drawn when BattlePerson.loadEntry returns null.
        FrameImage fimage = BattlePerson.loadEntry(name);
        if (fimage != null)
            fimage.drawAt(g, x, y, 24);
    }

    /**
     * Finds tag plus '_' in text and reads up to the next '#'. Items split on '|' start with a type
     * character: 's' goes to serverUrls, 'h' to hostNames, others are ignored. Example: text
     * "#a_sX|hY#b_..." with tag "#a" gives serverUrls {"X"} and hostNames {"Y"}. Without a match
     * it returns false and leaves both arrays unchanged.
     */
    private static boolean parseSection(String text, String tag) {
        if (!tag.endsWith("_"))
            tag = tag + "_";
        int start = text.indexOf(tag);
        if (start < 0)
            return false;
        // The search for the closing '#' starts two characters in, so a '#' at the start of the
        // tag is not matched.
        int end = text.indexOf("#", start + 2);
        if (end < 0)
            end = text.length();
        String body = text.substring(start + tag.length(), end);
        Vector sections = new Vector();
        Vector hits = new Vector();
        DelimitedReader.setSource(body, 0, "|");
        String item;
        while ((item = DelimitedReader.next()) != null) {
            char type = item.charAt(0);
            String value = item.substring(1);
            if (type == 's')
                sections.addElement(value);
            else
            if (type == 'h')
                hits.addElement(value);
        }
        // Both arrays are replaced together, even when the section has no items of a kind.
        hostNames = new String[hits.size()];
        hits.copyInto(hostNames);
        serverUrls = new String[sections.size()];
        sections.copyInto(serverUrls);
        return true;
    }

    /**
     * The first character chooses the route. ESC delivers the rest locally through
     * outgoingMessages without sending it. \034 delivers a stored setting of that name locally;
     * otherwise it queues "cache <name>" and starts the looping bar. '~' queues the rest with the
     * looping bar, and '`' with the filling bar. Anything else is queued unchanged with no bar.
     * command must not be empty.
     */
    public static void sendCommand(String command) {
        char c = command.charAt(0);
        if (c == '\033') {
            if (command.length() > 1)
                outgoingMessages.addElement(command.substring(1));
            return;
        }
        if (c == '\034') {
            String cached;
            if ((cached = getSetting(command.substring(1))) != null) {
                outgoingMessages.addElement(cached);
                return;
            }
            commandQueue.addElement("cache " + command.substring(1));
            barTimer = 1;
        } else
        if (c == '~') {
            commandQueue.addElement(command.substring(1));
            barTimer = 1;
        } else
        if (c == '`') {
            commandQueue.addElement(command.substring(1));
            barTimer = 201;
        } else {
            commandQueue.addElement(command);
        }
        // Runs only when no network thread exists. The proxy list comes from the "newproxy"
        // setting, and its section is named by the part of appUrl from its first '#', which must
        // not be at index 0. If no thread can be started, every queued command is discarded and
        // the bar is hidden.
        if (network == null && commandQueue.size() > 0 && active) {
            String proxies = getSetting("newproxy");
            int tagStart;
            if (appUrl != null && (tagStart = appUrl.indexOf("#")) > 0 && parseSection(proxies, appUrl.substring(tagStart))) {
                network = new NetworkThread();
                network.start();
                return;
            }
            commandQueue.removeAllElements();
            barTimer = -1;
        }
    }

    public final void run() {
        try {
            // The splash image is shown for one second before any loading.
            Image image = loadImage("first");
            screenGraphics.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            repaint();
            serviceRepaints();
            Thread.sleep(1000L);
            // Lists load before records, so a setting stored in the record store replaces the
            // default from list.dat's section 3.
            loadLists();
            loadRecords();
            // getVersion reads the "uaver" setting, so it must run after both loads.
            versionCode = getVersion(null).substring(0, 3);
            String setting;
            if ((setting = getSetting("setting")) != null)
                settingLevel = Integer.parseInt(setting);
            menu = new ChatScreen();
            // With no stored "usr" the menu receives the welcome message; otherwise a
            // CharacterMenu becomes the current scene.
            if (getSetting("usr") == null)
                outgoingMessages.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\033<rule)>\035{chat}欢迎进入《海贼王》网络游戏。\032  《玩家守则》已于海贼王官网\0331http://game.example\033a公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\032\0331  每周一上午\0339为例行停机维护时间，如果无法登陆，请换个时间再试。");
            else {
                scene = new CharacterMenu();
                currentScene = scene;
            }
            while (active) {
                frameCounter++;
                long frameStart;
                ShowState.clockTime = frameStart = System.currentTimeMillis();
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                sceneResult = 0;
                // The menu sees the key first and returns what is left for the scene.
                if (pendingKey != -1000 && menu != null)
                    pendingKey = menu.handleKey(pendingKey);
                if (currentScene != null) {
                    // A nonzero result from handleCommands makes this frame skip both the scene's
                    // key handling and the menu's processCommands.
                    sceneResult = currentScene.handleCommands(outgoingMessages);
                    if (sceneResult == 0)
                        pendingKey = currentScene.handleKey(pendingKey);
                }
                if (sceneResult == 0 && menu != null)
                    menu.processCommands(outgoingMessages);
                if (currentScene != null)
                    currentScene.paint(screenGraphics);
                // The menu is painted after the scene, so it lies on top.
                if (menu != null)
                    menu.paint(screenGraphics);
                // barTimer steps by 3 per frame. Started at 1 it runs 1..82 and wraps to 1, so
                // the bar loops. Started at 201 it climbs to 282 and holds, so the bar (barTimer
                // % 100) fills to 82 px and stays full.
                if (barTimer > 0) {
                    drawBar(screenGraphics, screenWidth / 2 - 44, (screenHeight * 3) / 4, barTimer % 100);
                    barTimer += 3;
                    if (barTimer > 200) {
                        if (barTimer > 282)
                            barTimer = 282;
                    } else
                    if (barTimer > 82)
                        barTimer = 1;
                    // The status shows loginWait / 10, so 450 shows 45. A value above 600 shows
                    // the retry text, and when it reaches 0 the countdown stops.
                    if (loginWait >= 0 && settingLevel > 1) {
                        String status = null;
                        if (loginWait > 600)
                            status = "再次尝试登录！";
                        else
                        if (loginWait >= 0)
                            status = "登录中...." + (loginWait * 100) / 1000;
                        drawOutlinedText(screenGraphics, screenWidth / 2, (screenHeight * 3) / 4 + 6, status, Graphics.TOP | Graphics.HCENTER);
                        if (loginWait > 0)
                            loginWait--;
                    }
                } else {
                    loginWait = -1;
                }
                repaint();
                serviceRepaints();
                long elapsed;
                // Pads each frame to 100 ms: 30 ms of work sleeps 70 ms, and a frame that takes
                // 100 ms or more still sleeps 10 ms.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 100L)
                    Thread.sleep(100L - elapsed);
                else
                    Thread.sleep(10L);
            }

        } catch (Exception exception) {
            try {
                // Reports the exception through sendCommand, switches to a fresh CharacterMenu,
                // then after 5 s posts a notice and runs run again on a new thread, which repeats
                // the splash and loading.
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

        // Reached once active is false. If a network thread exists, the shell polls each second
        // until both queues are empty, then closes it and ends the MIDlet.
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

    /**
     * Needs menu to exist. Drops the network thread, the cached map data, the menu's screens and
     * the session values, then queues a fresh login.
     */
    public static void resetSession() {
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
        String usr = getSetting("usr");
        String pwd = getSetting("pwd");
        String versionLine = getVersion(null) + "." + getSetting("ver") + "\035" + menu.chatBox.maxTimestamp;
        String login = "new";
        if (usr != null && pwd != null)
            login = usr + "\037" + pwd + "\036ds";
        if (serverSuffix != null)
            versionLine = versionLine + "|" + serverSuffix;
        login = login + "\n" + versionLine;
        getSetting("#maps");
        login = login + "\n#maps 60\n#chs";
        sessionId = "";
        sessionChecksum = 0;
        sendCommand(login);
        // The login text has no prefix, so sendCommand queues it without a bar; the looping bar is
        // started here instead.
        barTimer = 1;
    }

    /**
     * Replaces the fifth dot-separated field of ver.dat's text with the "uaver" setting. A
     * non-null uaver is stored as "uaver" first. Example: "1.2.3.4.5.6" with uaver "X" gives
     * "1.2.3.4.X.6". With exactly four dots everything after the fourth is replaced; with fewer,
     * the value is appended after a dot.
     */
    public static String getVersion(String uaver) {
        byte[] data;
        String version;
        // The version text is decoded the same way as the other resources, with the length masked
        // to a byte as key.
        encodeBytes(data = readResource("/csys/ver.dat"), (byte)(data.length & 0xff));
        String text = (new String(data)).trim();
        int dots = 0;
        int fourthDot = -1;
        int fifthDot = -1;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '.') {
                dots++;
                if (fourthDot == -1 && dots == 4)
                    fourthDot = i;
                if (fifthDot == -1 && dots == 5) {
                    fifthDot = i;
                    break;
                }
            }

        if (uaver != null)
            putSetting("uaver", uaver);
        uaver = getSetting("uaver");
        if (fourthDot > 0 && fifthDot > 0)
            version = text.substring(0, fourthDot) + "." + uaver + text.substring(fifthDot);
        else
        if (fourthDot > 0 && fifthDot <= 0)
            version = text.substring(0, fourthDot) + "." + uaver;
        else
            version = text + "." + uaver;
        return version;
    }

    /**
     * Encodes in place and returns the same array. Each output byte becomes the XOR key for the
     * next, seeded with the length masked to a byte, so one changed input byte alters every later
     * output byte.
     */
    public static byte[] xorChain(byte data[]) {
        byte prev = (byte)(data.length & 0xff);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ prev);
            prev = data[i];
        }

        return data;
    }

    /**
     * Undoes xorChain when key is the array's length masked to a byte. Walking from the end,
     * each byte is XORed with its still-unchanged predecessor, and the first byte with key.
     * Example: xorChain turns {1, 2} into {3, 1}, and encodeBytes({3, 1}, 2) restores {1, 2}. The
     * array is changed in place.
     */
    public static void encodeBytes(byte data[], byte key) {
        for (int i = data.length - 1; i > 0; i--)
            data[i] = (byte)(data[i] ^ data[i - 1]);

        if (data.length > 0)
            data[0] = (byte)(data[0] ^ key);
    }

    /** 按 "(g:" 之后的层级字符维护状态栈 */
    public static void pushState(String page, char level) {
        if (stateStack.empty())
            stateStack.addElement(page);
        else
        if (level == 'a') {
            stateStack.removeAllElements();
            stateStack.addElement(page);
        } else {
            char topLevel;
            do {
                String topPage = (String) stateStack.peek();
                int pos = topPage.indexOf("(g:") + 3;
                topLevel = topPage.charAt(pos);
                if (level > topLevel)
                    stateStack.push(page);
                else
                if (level == topLevel) {
                    stateStack.pop();
                    stateStack.push(page);
                } else {
                    stateStack.pop();
                    // A page below every stacked level starts the stack anew.
                    if (stateStack.empty()) {
                        stateStack.push(page);
                        break;
                    }
                }
            } while (level < topLevel);
        }
    }

    /**
     * Unlike the other loaders, the path has no leading '/' and the bytes go to FrameImage without
     * decoding; null when the resource cannot be read.
     */
    public static FrameImage loadFrameImage(String name) {
        byte data[];
        if ((data = readResource("c/" + name + ".chj")) != null) {
            return new FrameImage(data, name);
        } else {
            return null;
        }
    }

    /**
     * Four black copies offset by 1 px outline the text before the white copy is drawn on top. The
     * clip is reset to the whole buffer first.
     */
    public static void drawOutlinedText(Graphics g, int x, int y, String text, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Fills the whole buffer with black and leaves colour 0 and a full clip set.
     */
    public static void clearScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * A 4 px variant of drawFrame. Both horizontal edges use the first 4 rows of "heng2", and both
     * sides use the first 4 columns of "shu2", clipped 1 px short at the top and bottom.
     */
    public final void drawFrame2(Graphics g, int left, int top, int right, int bottom) {
        Image horizontal = getCachedImage("heng2");
        g.setClip(left + 4, top, (right - left) - 8, 4);
        g.drawImage(horizontal, left + (right - left) / 2, top, Graphics.TOP | Graphics.HCENTER);
        g.setClip(left + 4, bottom - 4, (right - left) - 8, 4);
        g.drawImage(horizontal, left + (right - left) / 2, bottom - 4, Graphics.TOP | Graphics.HCENTER);
        Image vertical = getCachedImage("shu2");
        g.setClip(left, top + 1, 4, (bottom - top) - 2);
        g.drawImage(vertical, left, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(right - 4, top + 1, 4, (bottom - top) - 2);
        g.drawImage(vertical, right - 4, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * percent is a percentage of the inner width, width - 8; width = 108 with percent = 50 gives a
     * 50 px fill.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int color, int percent) {
        // The fill is drawn before the 0x764500 outline, so the outline stays visible over it.
        g.setColor(color);
        g.fillRoundRect(x + 3, y + 2, ((width - 8) * percent) / 100, height - 4, 5, 5);
        g.setColor(0x764500);
        g.drawRoundRect(x + 3, y + 2, width - 8, height - 4, 5, 5);
    }

}
