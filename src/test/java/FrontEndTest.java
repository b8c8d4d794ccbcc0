/*
 * Boots game.jad to the main menu; toMainMenu's FIRE answers the sound prompt with No, and
 * vibrations are recorded from then on. Cases run in name order on one MIDlet, and each before z
 * leaves the game on the main menu, state 22, with sound off as the next case expects. The cases
 * call AgData methods through Game.call and read or replace the settings record in store
 * template.1p_0 directly. Layout is checked by painting a frame and measuring the heights of runs
 * of rows that hold white pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main menu, options, help, about and the settings record, in English with sound answered No. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Game.toMainMenu("game.jad");
        Game.recordVibrations();
    }

    @Test
    public void a_soundAndVibrationOnlyWhenEnabled() throws Exception {
        // the intro jingle of state 9 stayed silent after No
        assertNull(Game.get("musicPlayer"));
        // the sound and vibration the components ask for
        Game.set("vibrationOn", false);
        Game.call("playTrack", 0);
        Game.call("startVibration", 500);
        assertNull(Game.get("musicPlayer"));
        assertTrue(Game.vibrations.isEmpty());
        Game.set("musicOn", true);
        Game.set("vibrationOn", true);
        Game.call("playTrack", 0);
        Game.call("startVibration", 500);
        // With both flags on, playTrack leaves a started player and the vibration request is
        // recorded once, lasting 500 ms.
        assertEquals(Player.STARTED, ((Player) Game.get("musicPlayer")).getState());
        assertEquals(Arrays.asList(500), Game.vibrations);
        // the music-off command stops it; sound goes back to the answer given
        Game.call("stopMusic");
        Game.set("musicOn", false);
        // Sound is turned off and the recorded vibrations are cleared, because case d expects
        // SOUND OFF first and an empty list.
        Game.vibrations.clear();
    }

    @Test
    public void b_mainMenuWrapsBothWays() throws Exception {
        assertEquals("PLAY", Game.selected());
        // UP from the first entry wraps to the last, and DOWN from the last wraps back to the
        // first.
        Game.key(Game.UP);
        assertEquals("EXIT", Game.selected());
        Game.key(Game.DOWN);
        assertEquals("PLAY", Game.selected());
    }

    @Test
    public void c_mainMenuEntriesOpenTheirScreensAndBackReturns() throws Exception {
        String[] entries = {"OPTIONS", "HELP", "ABOUT", "EXIT"};
        // Entry i is expected to open state states[i], and SOFT_RIGHT from each must return to the
        // main menu.
        int[] states = {27, 28, 29, 16};
        for (int i = 0; i < entries.length; i++) {
            Game.choose(entries[i]);
            assertTrue(entries[i], Game.waitForState(states[i], 3000));
            Game.key(Game.SOFT_RIGHT);
            assertTrue(Game.waitForState(22, 3000));
        }
    }

    @Test
    public void d_optionsToggleSoundAndVibrationAndBackSavesThem() throws Exception {
        Game.choose("OPTIONS");
        assertArrayEquals(new String[] {"SOUND OFF", "VIBRATION ON"}, Game.labels());
        Game.key(Game.FIRE);
        assertEquals("SOUND ON", Game.selected());
        Player sample = (Player) Game.get("musicPlayer");
        assertEquals(Player.STARTED, sample.getState());
        Game.key(Game.FIRE);
        assertEquals("SOUND OFF", Game.selected());
        assertNull(Game.get("musicPlayer"));
        // Switching sound off closes that same sample player and clears the field.
        assertEquals(Player.CLOSED, sample.getState());
        Game.key(Game.FIRE);
        assertNotNull(Game.get("musicPlayer"));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("VIBRATION OFF", Game.selected());
        assertTrue(Game.vibrations.isEmpty());
        Game.key(Game.FIRE);
        assertEquals("VIBRATION ON", Game.selected());
        // Switching vibration off vibrates nothing; switching it on gives one 800 ms vibration.
        assertEquals(Arrays.asList(800), Game.vibrations);
        // the sound prompt stored No; Back stores the sound now on
        assertEquals(0, settings()[0]);
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitForState(22, 3000));
        assertEquals(1, settings()[0]);
    }

    @Test
    public void e_helpScrollsWithArrowsAndAboutShowsVersionAndName() throws Exception {
        Game.choose("HELP");
        String[] lines = Game.labels();
        // The help lines joined with spaces rebuild the string that getString returns for that
        // argument, so wrapping loses no words.
        assertEquals(Game.call("getString", 570360423), String.join(" ", lines));
        // wrapped to the screen width less 20: nothing is drawn in the 9 px at either side
        Image frame = Game.frame();
        int width = frame.getWidth();
        assertEquals("", runs(frame, 0, 9));
        assertEquals("", runs(frame, width - 9, 9));
        // last is the largest scroll, lines minus visible rows; it must be positive so the text
        // can scroll.
        int last = lines.length - Game.getInt("menuVisibleRows");
        assertTrue(last > 0);
        assertEquals("-v", arrows());
        Game.key(Game.UP);
        // UP at the top keeps the scroll at 0.
        assertEquals(0, Game.getInt("menuScroll"));
        Game.key(Game.DOWN);
        assertEquals(1, Game.getInt("menuScroll"));
        assertEquals("^v", arrows());
        // The bound of twice the line count ends the loop even if the scroll never reaches last.
        for (int i = 0; i < 2 * lines.length && Game.getInt("menuScroll") < last; i++) {
            Game.tap(Game.DOWN);
        }
        // One more DOWN at the bottom does not scroll past last.
        Game.key(Game.DOWN);
        assertEquals(last, Game.getInt("menuScroll"));
        assertEquals("^-", arrows());
        Game.key(Game.SOFT_RIGHT);
        Game.choose("ABOUT");
        assertEquals("KNIGHT VERSION 1.0.0. A KNIGHT CROSSES THE WALL, THE KEEP AND THE TOWER TO FREE THE CASTLE.",
                String.join(" ", Game.labels()));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitForState(22, 3000));
    }

    @Test
    public void f_settingsRecordIsSoundProgressAndLevelIn512Bytes() throws Exception {
        byte[] record = settings();
        // The record is 512 bytes, all zero except byte 0, the sound that case d saved as on.
        assertEquals(512, record.length);
        byte[] expected = new byte[512];
        expected[0] = 1;
        assertArrayEquals(expected, record);
        // read back the same way (the menu shown keeps its entries until it is opened again)
        expected[0] = 0;
        expected[1] = 1;
        expected[2] = 5;
        // The record now holds sound off in byte 0, the progress flag in byte 1 and level 5 in
        // byte 2.
        writeSettings(expected);
        Game.call("loadSettings");
        assertEquals(false, Game.get("musicOn"));
        assertEquals(true, Game.get("hasProgress"));
        assertEquals(5, Game.getInt("unlockedLevel"));
    }

    @Test
    public void g_unreadableSettingsRecordIsDeletedAndReported() throws Exception {
        // A one-byte record is too short to load.
        writeSettings(new byte[] {1});
        try {
            Game.call("loadSettings");
            fail();
        } catch (InvocationTargetException e) {
            assertEquals("Control:  Could not load settings", e.getCause().getMessage());
        }
        try {
            // settings() opens the store with false, so it throws once the store is gone.
            settings();
            fail();
        } catch (RecordStoreNotFoundException e) {
            // deleted
        }
    }

    @Test
    public void z_playStartsANewGame() throws Exception {
        Game.choose("PLAY");
        assertTrue(Game.waitForState(101, 3000));
        // the flow agent loads the first level's map, map 0
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt("loadedMapIndex") == 0;
            }
        }, 10000));
    }

    /** "^" when the scroll arrow above the text is drawn, "v" for the one below, "-" for none. */
    private static String arrows() throws Exception {
        // down the middle the title comes first; text and title are 7 px high, arrows 5
        String runs = runs(Game.frame(), Game.getInt("screenWidth") / 2 - 4, 9);
        // Heights are single digits, so the run string reads one character per run; title 7, arrow
        // 5, two text lines and a lower arrow give "757775", which yields "^v".
        return (runs.charAt(1) == '5' ? "^" : "-") + (runs.endsWith("5") ? "v" : "-");
    }

    /** The heights of the runs of rows that have white in columns x to x + width - 1. */
    private static String runs(Image frame, int x, int width) {
        int[] rgb = new int[width];
        StringBuilder runs = new StringBuilder();
        int run = 0;
        // The loop runs one row past the bottom, so a run that touches the last row is still
        // appended.
        for (int y = 0; y <= frame.getHeight(); y++) {
            boolean white = false;
            if (y < frame.getHeight()) {
                frame.getRGB(rgb, 0, width, x, y, width, 1);
                for (int c : rgb) {
                    // Masking off the alpha byte matches opaque or translucent white alike.
                    white |= (c & 0xffffff) == 0xffffff;
                }
            }
            if (white) {
                run++;
            } else if (run > 0) {
                runs.append(run);
                run = 0;
            }
        }
        return runs.toString();
    }

    private static byte[] settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("template.1p_0", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void writeSettings(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("template.1p_0", false);
        // setRecord replaces record 1 in place, so loadSettings reads these bytes next.
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }
}
