/*
 * Boots the game with cheats.jad and runs three cases in name order on the same MIDlet, so each
 * starts where the previous one stopped. Case a starts play and skips a level with key 9, b
 * toggles invulnerability with key 7 during that play, and c quits to the main menu to try both
 * answers of the Reset data dialog. Progress is checked in the settings record through
 * DemoTest.record(0), where byte 2 holds the unlocked level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** cheats.jad: 9 skips a level, 7 toggles invulnerability, Options offers Reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {
    /**
     * 55 and 57 are the character codes of '7' and '9', which MIDP uses as the key codes of the
     * number keys.
     */
    static final int KEY_7 = 55, KEY_9 = 57;

    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu("src/test/resources/cheats.jad");
    }

    @Test
    public void a_nineSkipsToTheNextLevelAndUnlocksIt() throws Exception {
        Game.choose("PLAY");
        assertTrue(PlayTest.playing());
        assertEquals(0, Game.getInt("levelIndex"));
        Game.key(KEY_9);
        // The skip is applied by the game loop, so the level index is polled for up to 3 s instead
        // of being read once.
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt("levelIndex") == 1;
            }
        }, 3000));
        assertTrue(PlayTest.playing());
        // Byte 2 of the settings record is 1, so the skip also stored level 1 as unlocked.
        assertEquals(1, DemoTest.record(0)[2]);
    }

    @Test
    public void b_sevenMakesTheKnightInvulnerableAndBack() throws Exception {
        final Object knight = Game.entity(PlayTest.KNIGHT);
        Game.key(KEY_7);
        assertEquals(true, Game.get("invulnerable"));
        // Holding the MIDlet's lock, which Game.call also takes, keeps this write from landing in
        // the middle of a frame.
        synchronized (Game.midlet) {
            PlayTest.put(knight, PlayTest.HEALTH, 1, 10);
        }
        // the goblin's touch empties the health, which fills up again instead of the knight falling
        PlayTest.touch(knight, Game.entity(PlayTest.GOBLIN));
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.record(knight, PlayTest.HEALTH, 1) == 100;
            }
        }, 3000));
        // After the refill the state must still be 101, the state PLAY leads to, so the emptied
        // health did not end the game.
        Thread.sleep(500);
        assertEquals(101, Game.getInt("assignedUnit"));
        Game.key(KEY_7);
        assertEquals(false, Game.get("invulnerable"));
    }

    @Test
    public void c_resetNoKeepsProgressAndYesDeletesTheStores() throws Exception {
        Game.quitToMainMenu();
        Game.choose("OPTIONS");
        // With cheats on, Options has a third entry that the plain game does not show.
        assertArrayEquals(new String[] {"SOUND OFF", "VIBRATION ON", "RESET DATA"}, Game.labels());
        Game.choose("RESET DATA");
        assertTrue(Game.waitForState(17, 2000));
        assertEquals("NO", Game.selected());
        // FIRE on NO returns to the main menu with progress kept, so the first entry reads
        // CONTINUE instead of PLAY.
        Game.key(Game.FIRE);
        assertTrue(Game.waitForState(22, 5000));
        assertEquals("CONTINUE", Game.labels()[0]);
        assertEquals(1, DemoTest.record(0)[2]);
        // stores 1 to 3, which the code reads nowhere, are deleted too
        for (int store = 1; store <= 3; store++) {
            // Passing true creates each store if it is missing, so the Yes answer has stores to
            // delete.
            RecordStore.openRecordStore("template.1p_" + store, true).closeRecordStore();
        }
        Game.choose("OPTIONS");
        Game.choose("RESET DATA");
        // UP moves the cursor off NO onto YES.
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue(Game.waitForState(22, 5000));
        assertEquals("PLAY", Game.labels()[0]);
        // the settings store is written again at once with sound on and no progress
        byte[] settings = DemoTest.record(0);
        assertEquals(1, settings[0]);
        assertEquals(0, settings[1]);
        assertEquals(0, settings[2]);
        for (int store = 1; store <= 3; store++) {
            try {
                // With false, openRecordStore throws RecordStoreNotFoundException for a missing
                // store, so reaching fail means the store survived.
                RecordStore.openRecordStore("template.1p_" + store, false);
                fail("store " + store);
            } catch (RecordStoreNotFoundException e) {
                // deleted
            }
        }
    }
}
