/*
 * Starts the game on a fresh emulator and checks that the main loop runs, that the name lists,
 * version and default settings are read, and that the rules popup is pending. Static state is
 * reset first, so values left by earlier tests cannot pass the checks. After each test, active is
 * cleared long enough for the loop thread to end, then set again for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game starts, shows the splash, and reads list.dat, ver.dat and the settings. */
public class GameStartTest {

    @After
    public void stop() throws Exception {
        GameContext.active = false;
        // Gives the running loop time to see active false and stop.
        Thread.sleep(300);
        GameContext.active = true;
    }

    @Test
    public void firstStartReadsListsVersionAndSettings() throws Exception {
        EmulatorSupport.init();
        GameContext.active = true;
        GameContext.frameCounter = 0;
        GameContext.currentScene = null;
        // Nulling the lists makes the checks prove this start loaded them.
        GameContext.iconNames = GameContext.signNames = GameContext.actionNames = null;
        GameContext.versionCode = null;
        GameContext.outgoingMessages.removeAllElements();
        new GameContext(null, null);
        // Waits at most 50 × 100 ms, five seconds, for three frames.
        for (int i = 0; i < 50 && GameContext.frameCounter < 3; i++)
            Thread.sleep(100);
        assertTrue("the main loop runs", GameContext.frameCounter >= 3);
        assertNull("no crash recovery", GameContext.currentScene);

        assertEquals(18, GameContext.iconNames.length);
        assertEquals("chat", GameContext.iconNames[9]);
        assertEquals(4, GameContext.signNames.length);
        assertEquals(18, GameContext.actionNames.length);
        assertEquals("交谈", GameContext.actionNames[0]);

        assertTrue(GameContext.getSetting("newproxy").startsWith("#loc_s"));
        assertTrue(GameContext.getSetting("borough").startsWith("<menu(e)"));
        assertEquals("1", GameContext.getSetting("ver"));
        assertEquals(2, GameContext.settingLevel);
        assertNotNull(GameContext.getSetting("quitNote"));
        assertEquals("20000", GameContext.getSetting("zhuoTimeOut"));
        assertEquals("127.0.0.1:8099", GameContext.getSetting("wapproxy"));
        assertNull("a first start has no account", GameContext.getSetting("usr"));

        assertEquals("1.0", GameContext.versionCode);
        assertEquals("1.0.0.0.null.0", GameContext.getVersion(null));

        // The rules popup is queued for the hub, or already open on its stack.
        boolean queued = false;
        for (int i = 0; i < GameContext.outgoingMessages.size(); i++)
            queued |= ((String) GameContext.outgoingMessages.elementAt(i)).indexOf("<rule") > 0;
        // Depending on how far the game thread got, the popup is still queued or already on the
        // hub's stack.
        assertTrue(queued || GameContext.menu.screenStack.size() > 0);
    }
}
