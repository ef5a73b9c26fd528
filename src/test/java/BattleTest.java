/*
 * Drives a battle through MapSceneTest's helpers and checks the commands it sends. combat() enters
 * a map, sends the lines that open a fight with two fighters per side, runs two frames and drains
 * what was sent, so each later MapSceneTest.sent() holds only what keys and replies caused. Tests
 * then press digit keys, feed "<r>" replies, step frames and compare the sent strings. Every test
 * starts from MapSceneTest's boot, and stop() sets GameContext.active back to true after each one.
 * The last test parses act records with MenuEntry alone, without a battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The battle fed with the messages the stand-in sends; target filters and act records. */
public class BattleTest {

    @Before
    public void boot() throws Exception {
        new MapSceneTest().boot();
    }

    @After
    public void stop() {
        // The fight test expects GameContext.running to be false once the fight ends, so the
        // shared flags are put back for the next test.
        GameContext.active = true;
    }

    /** From the map: Ann (1) and her fallen pet (2) against 海盗 (4) and the fallen 喽啰 (5). */
    static BattleScreen combat() {
        // The map is 8 columns wide; the last step of the first test checks that mapCols reads 8
        // again when the map returns from the cache.
        MapSceneTest.enterMap(MapSceneTest.map(8, 10, new int[0], new int[0]));
        MapSceneTest.send("<r>combat 1", "<r>person 021  Ann,54,1,100,80,0", "<r>person 022  小白,11,2,0,0,1",
                "<r>person 121  海盗,10,4,100,40,0", "<r>person 122  喽啰,11,5,0,0,1", "<r>fight");
        MapSceneTest.frames(2);
        // Drains the fight's opening requests; sent() empties as it reads, so an unchanged state
        // later reads "".
        MapSceneTest.sent();
        return (BattleScreen) GameContext.currentScene;
    }

    static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++)
            MapSceneTest.key(keys.charAt(i));
    }

    @Test
    public void fightMenuActionsAutoAndBackToTheMap() {
        BattleScreen b = combat();
        BattlePerson ann = (BattlePerson) b.persons.elementAt(0);
        BattlePerson pirate = (BattlePerson) b.persons.elementAt(2);
        assertEquals(14, ann.posX);
        assertEquals("the right side faces left", 4, pirate.facing);
        assertEquals(0, b.menuCursor);
        MapSceneTest.frames(10);
        assertTrue("the countdown runs", b.countdown < 25);
        // The first 5 takes attack at cursor 0, the second confirms the first matching target,
        // fighter 4, giving "attack 4|".
        keys("55");
        assertEquals("attack 4|", MapSceneTest.sent());

        // Ann (1) strikes fighter 4; the lm line sets its hp to 40 and the state line its flags to
        // 3, as the asserts below check.
        MapSceneTest.send("<r>act1,0,1,4,猛击", "<r>act0,4,4,-60,,好痛,1", "<r>lm 4,40,40", "<r>state 4|3",
                "<r>emotion 4,20,哈哈", "<r>act9,12");
        MapSceneTest.frames(3);
        assertEquals(-1, b.menuCursor);
        assertTrue("Ann runs at the pirate", ann.posX > 30);
        assertEquals(40, pirate.hp);
        assertEquals(3, pirate.stateFlags);
        MapSceneTest.frames(12);
        assertEquals("eft|", MapSceneTest.sent());
        assertEquals("back at base", 14, ann.posX);
        MapSceneTest.frames(6);
        assertEquals("the menu opens again", 0, b.menuCursor);

        // Two downs reach the entry after attack; with no select line received yet it only shows a
        // notice.
        keys("885");
        assertEquals("no skill yet: a notice, no menu", -1, b.menuCursor);
        MapSceneTest.send("<r>select1 fire");
        MapSceneTest.frames(1);
        keys("5");
        MapSceneTest.send("<r>fmenu");
        MapSceneTest.frames(1);
        keys("25");
        assertEquals("fire 4|escape|", MapSceneTest.sent());

        MapSceneTest.send("<r>auto 1");
        MapSceneTest.frames(1);
        keys("5");
        assertEquals("keys wait in auto battle", "", MapSceneTest.sent());
        MapSceneTest.send("<r>auto 0", "<r>endfight", "<r>act9,0");
        MapSceneTest.frames(8);
        assertFalse(GameContext.running);
        assertEquals("the fight is over: no menu", "eft|", MapSceneTest.sent());
        assertEquals(-1, b.menuCursor);

        MapSceneTest.send(MapSceneTest.enter("m1dt"), MapSceneTest.pkt(4, "Ann", 54, 0, 5, 1, 2), "<r>walk 5");
        MapSceneTest.frames(2);
        assertEquals("the map comes from the cache", 8, ((ShowState) GameContext.currentScene).mapCols);
        assertTrue(GameContext.outgoingMessages.isEmpty());

        AnimatedLabel atTarget = new AnimatedLabel();
        atTarget.text = "闪避";
        atTarget.easing = 2;
        atTarget.steps = 4;
        assertTrue("a label already at its target ends", atTarget.drawStep(GameContext.screenGraphics, 0));
    }

    @Test
    public void targetFiltersPickMatchingFighters() {
        BattleScreen b = combat();
        keys("885");
        // the filter (digit - '0'), then what is sent for the first match from the second fighter on
        String[] cases = {"0", "x 1|", "1", "x 4|", "5", "x 1|", "6", "x 2|", "8", "x 4|", "9", "x 5|",
            ";", "x 4|", "?", "x 2|"};
        for (int i = 0; i < cases.length; i += 2) {
            MapSceneTest.send("<r>select" + cases[i] + " x");
            MapSceneTest.frames(1);
            keys("5");
            assertEquals(cases[i], cases[i + 1], MapSceneTest.sent());
        }
        MapSceneTest.send("<r>select2 x");
        MapSceneTest.frames(1);
        assertEquals("a whole side needs no pick", "x|", MapSceneTest.sent());
        MapSceneTest.send("<r>select4 x");
        MapSceneTest.frames(1);
        keys("85");
        // From the first match, down passes over fighters that are not standing and wraps round to
        // Ann (1).
        assertEquals("down: the next standing fighter, round to the first", "x 1|", MapSceneTest.sent());
        // '@' is filter 16, which no fighter matches, so a popup is queued and the menu comes back
        // at cursor 0.
        MapSceneTest.send("<r>select@ x");
        MapSceneTest.frames(1);
        assertEquals("no match: back to the menu", 0, b.menuCursor);
        assertTrue(MapSceneTest.queued("<pmg>没有合适的对象"));
    }

    @Test
    public void actRecordsReadTheirFieldsByType() {
        MenuEntry e = new MenuEntry();
        // The base frame 100 plus the delay field 3 gives startFrame 103; the empty fifth field
        // leaves option null.
        e.parse("<r>act0,3,7,-20,,哎,ab12", 100);
        assertEquals(103, e.startFrame);
        assertEquals("7 -20 null 哎 ab12", e.value + " " + e.command + " " + e.option + " " + e.detail + " " + e.label);
        e.parse("<r>act1,0,1,4,猛击", 0);
        assertEquals("4 猛击", e.extra + " " + e.detail);
        e.parse("<r>act2,0,1,hea,+30,+5,好", 0);
        assertEquals("hea +30 +5 好", e.label + " " + e.command + " " + e.option + " " + e.detail);
        e.parse("<r>act3,2,1,-1,bolt,火", 0);
        assertEquals("-1 bolt 火", e.extra + " " + e.label + " " + e.detail);
        e.parse("<r>act5,0,9", 0);
        assertEquals(9, e.value);
        // Type 8 keeps the text after its delay field as detail, so a whole reply line can be
        // replayed later.
        e.parse("<r>act8,5,<r>fmenu", 0);
        assertEquals('8', e.type);
        assertEquals("<r>fmenu", e.detail);
        // A fresh entry is used so no label is left over from the type 2 and 3 records above; type
        // 9 sets none.
        e = new MenuEntry();
        e.parse("<r>act9,5", 0);
        assertNull(e.label);
    }
}
