import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChatScreen {
    public static String lastVersion = "";
    public Vector screenStack = new Vector();
    public boolean loggedIn;
    public boolean menuOpen;
    public boolean modal;
    public int mode;
    public ChatChannels channelList;
    public ChatManager chatBox;
    public MapView display;
    public String bottom;
    public String title;
    public SellMenu activeHandler;
    public RichText currentItem;
    public int scrollOffset;
    public int itemX;
    public int moveState;
    public Vector messageQueue = new Vector();
    public Vector hints = new Vector();

    public static String[] createSoftKeys(String left, String right) {
        return null;
    }

    public static void requestUserAgent(int phase, String x) {
    }

    public int handleKey(int key) {
        return key;
    }

    public void processCommands(Vector q) {
    }

    public void paint(Graphics g) {
    }

    public Menu createMenu(String markup, boolean push) {
        return null;
    }

    public void showText(Menu m, String markup, boolean push) {
    }

    public void handleCommand(String markup) {
    }

    public void showPopup(String markup) {
    }

    public void showItem(String markup, boolean push) {
    }

    public void handleImMessage(String markup) {
    }
}
