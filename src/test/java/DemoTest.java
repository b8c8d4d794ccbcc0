/*
 * Drives the trial set up by demo.jad in name order on one MIDlet: Buy, a first play, crossing the
 * level cap, the last play and a script's exit request, then a restart. The byte in store 2 counts
 * the plays left: it reads 1 after the first play and 0 after the second, and it stays 0 across
 * the restart. panel and record are shared helpers that CheatsTest and DemoTimeLimitTest also use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial of demo.jad: two plays, levels up to 1, Buy through the demo URL. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    static final String JAD = "src/test/resources/demo.jad";
    static final String INFO = "THIS DEMO LETS YOU PLAY UP TO LEVEL 1. BUY THE FULL GAME TO PLAY THEM ALL.";
    static final String OVER = "THE DEMO IS OVER. BUY THE FULL GAME TO GO ON WITH THE ADVENTURE.";

    @BeforeClass
    public static void boot() throws Exception {
        // The host-message listener is added before the MIDlet starts, so the Buy request in case
        // a is caught.
        Game.recordUrls();
        Game.toMainMenu(JAD);
    }

    /** The header and body the demo panel shows. */
    static String panel() throws Exception {
        // Joining the header and the body lines with spaces compares the whole panel text,
        // whatever the line wrapping.
        return String.join(" ", (String[]) Game.get("menuLabels")) + ": "
                + String.join(" ", (String[]) Game.get("panelBodyLines"));
    }

    static byte[] record(int store) throws Exception {
        // Passing false makes a missing store throw instead of creating it; record ID 1 is the
        // first record added to a store.
        RecordStore rs = RecordStore.openRecordStore("template.1p_" + store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_mainMenuOffersBuyWhichOpensTheDemoUrl() throws Exception {
        // In a trial the menu opens with a Buy entry, and PLAY becomes PLAY DEMO.
        assertArrayEquals(new String[] {"BUY FULL GAME", "PLAY DEMO", "OPTIONS", "HELP", "ABOUT", "EXIT"},
                Game.labels());
        Game.choose("BUY FULL GAME");
        assertTrue(Game.waitForUrl());
        assertEquals(Arrays.asList("http://buy.example/knight"), Game.urls);
        // After the URL request the game goes back to the main menu, state 22.
        assertTrue(Game.waitForState(22, 5000));
    }

    @Test
    public void b_playDemoShowsTheLevelLimitAndAGameTakesAPlay() throws Exception {
        Game.choose("PLAY DEMO");
        assertTrue(Game.waitForState(34, 2000));
        assertEquals("DEMO: " + INFO, panel());
        Game.key(Game.FIRE);
        assertTrue(PlayTest.playing());
        assertEquals(0, Game.getInt("levelIndex"));
        // The play is counted as soon as play begins.
        assertArrayEquals(new byte[] {1}, record(2));
    }

    @Test
    public void c_aLevelPastTheCapEndsInDemoOverAndKeepsTheCap() throws Exception {
        // level 0's banner: level 1 loads, but a trial limited to level 1 does not unlock it
        PlayTest.reachBanner(PlayTest.GOAL, 1);
        assertEquals(0, Game.getInt("unlockedLevel"));
        // level 1's banner asks for level 2, past the cap
        PlayTest.touchBanner(PlayTest.GOAL);
        assertTrue(Game.waitForState(45, 3000));
        assertEquals("DEMO OVER: " + OVER, panel());
        assertEquals(1, Game.getInt("levelIndex"));
        byte[] settings = record(0);
        // Bytes 1 and 2 of the stored settings are progress and level 1, the cap, even though
        // unlockedLevel read 0 during level 1.
        assertEquals(1, settings[1]);
        assertEquals(1, settings[2]);
        // SOFT_RIGHT leaves the demo-over panel for the main menu.
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitForState(22, 5000));
    }

    @Test
    public void d_theLastPlayThenTheScriptsExitRequestShowsThePanelAndNoPlaysAreLeft() throws Exception {
        Game.choose("PLAY DEMO");
        // FIRE dismisses the info panel that PLAY DEMO shows first.
        Game.key(Game.FIRE);
        // the progress kept at the cap opens level select
        assertTrue(Game.waitForState(40, 2000));
        Game.key(Game.FIRE);
        assertTrue(PlayTest.playing());
        assertArrayEquals(new byte[] {0}, record(2));
        // a script's front-end request 0 (exit) shows the demo panel in a trial
        synchronized (Game.midlet) {
            // The write is made under the loop's lock, as Game.call does.
            Game.set("pendingAction", 0);
        }
        assertTrue(Game.waitForState(44, 2000));
        assertEquals("DEMO: " + INFO, panel());
        // FIRE on the info panel leads on to the demo-over panel, and the play count does not
        // change.
        Game.key(Game.FIRE);
        assertTrue(Game.waitForState(43, 2000));
        assertEquals("DEMO OVER: " + OVER, panel());
        assertArrayEquals(new byte[] {0}, record(2));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitForState(22, 5000));
    }

    @Test
    public void e_noPlaysLeftAfterARestart() throws Exception {
        Game.choose("EXIT");
        // UP moves to the other answer of the exit dialog, and FIRE confirms it; only the press is
        // sent before the restart.
        Game.key(Game.UP);
        Game.press(Game.FIRE);
        // restart gives a fresh AgData but keeps the record stores, so store 2 still reads 0.
        Game.restart();
        Game.toMainMenu(JAD);
        Game.choose("PLAY DEMO");
        assertTrue(Game.waitForState(34, 2000));
        Game.key(Game.FIRE);
        // With no plays left, FIRE on the info panel goes straight to the demo-over panel, without
        // starting a game.
        assertTrue(Game.waitForState(43, 2000));
        assertArrayEquals(new byte[] {0}, record(2));
    }
}
