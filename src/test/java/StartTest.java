import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The JAD asks for the language menu; the boot then runs on to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        // A fresh start of game.jad, separate from the other test classes.
        Game.start("game.jad");
    }

    @Test
    public void a_languageMenuThenSoundPromptWhoseAnswerIsStored() throws Exception {
        assertTrue(Game.waitForState(4, 20000));
        assertArrayEquals(new String[] {"English", "Francais"}, Game.labels());
        // Fire picks the first entry, English.
        Game.key(Game.FIRE);
        assertTrue(Game.waitForState(6, 5000));
        // the second entry, No, is preselected; move up to Yes
        assertEquals("NO", Game.selected());
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                // By unit 9 the boot has written the sound answer, so the record can be read.
                return Game.getInt("assignedUnit") >= 9;
            }
        }, 5000));
        RecordStore store = RecordStore.openRecordStore("template.1p_0", false);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        // The settings record is 512 bytes, and byte 0 holds the sound answer, 1 for Yes.
        assertEquals(512, settings.length);
        assertEquals(1, settings[0]);
    }

    @Test
    public void b_bootsThroughTheIntroToTheMainMenu() throws Exception {
        // The intro can take up to 30 s before the main menu.
        assertTrue(Game.waitForState(22, 30000));
        assertArrayEquals(new String[] {"PLAY", "OPTIONS", "HELP", "ABOUT", "EXIT"}, Game.labels());
        // the title script that opened the menu started the game-flow agent (type 102)
        assertTrue(((Integer) Game.call("agentForType", 102)).intValue() != -1);
    }
}
