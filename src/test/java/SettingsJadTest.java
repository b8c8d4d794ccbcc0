import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * settings.jad: no settings, soft keys reversed, an extra back key, double buffer, a canvas 20 px
 * shorter than reported and an idle threshold of 500 ms.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJadTest {
    /**
     * Key code of the extra back key that settings.jad declares.
     */
    static final int BACK_KEY = -8;

    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu("src/test/resources/settings.jad");
    }

    @Test
    public void a_noSoundPromptNoOptionsAndAShorterDoubleBufferedScreen() throws Exception {
        // the sound prompt, which stores its answer, never came: sound is off and nothing is stored
        assertEquals(false, Game.get("musicOn"));
        try {
            // Opening without creating it throws when the store was never written.
            RecordStore.openRecordStore("template.1p_0", false);
            fail();
        } catch (RecordStoreNotFoundException e) {
            // never written
        }
        assertArrayEquals(new String[] {"PLAY", "HELP", "ABOUT", "EXIT"}, Game.labels());
        // The game screen is 20 px shorter than the canvas reports, and the double buffer is sized
        // to the game screen.
        assertEquals(Game.canvas().getHeight() - 20, Game.getInt("screenHeight"));
        Image buffer = (Image) Game.get("background");
        assertEquals(Game.getInt("screenWidth"), buffer.getWidth());
        assertEquals(Game.getInt("screenHeight"), buffer.getHeight());
    }

    @Test
    public void b_rightSoftKeySelectsLeftGoesBackAndTheBackKeyActsAsTheRight() throws Exception {
        Game.key(Game.DOWN);
        // In settings.jad the right soft key selects, so this opens Help from the second entry.
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitForState(28, 2000));
        Game.key(Game.SOFT_LEFT);
        assertTrue(Game.waitForState(22, 2000));
        // Going back from Help resets the cursor to the first entry.
        assertEquals("PLAY", Game.selected());
        // The back key acts as the right soft key, so it selects Play.
        Game.key(BACK_KEY);
        assertTrue(PlayTest.playing());
        // in game the left soft key is the one that pauses; the pause menu has no Options either
        Game.key(Game.SOFT_LEFT);
        assertTrue(Game.waitForState(32, 3000));
        assertArrayEquals(new String[] {"RESUME", "RESTART", "HELP", "MAIN MENU"}, Game.labels());
        Game.key(Game.FIRE);
        assertTrue(Game.waitForState(101, 2000));
    }

    @Test
    public void c_aFrameStepOverTheIdleThresholdPausesTheGame() throws Exception {
        // Waits for the game loop to settle into play before the stall.
        Thread.sleep(1000);
        assertEquals(101, Game.getInt("assignedUnit"));
        // the loop waits for the lock for 700 ms, and its next step is that long
        synchronized (Game.midlet) {
            // Holding the lock for 700 ms stalls the loop past the 500 ms threshold, so its next
            // frame step counts as idle.
            Thread.sleep(700);
        }
        assertTrue(Game.waitForState(32, 3000));
    }
}
