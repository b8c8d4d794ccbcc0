/*
 * Runs one MIDlet lifetime across three tests that must run in name order, as each starts from
 * what the last left behind. French is chosen with sound answered yes. An Exit is then confirmed
 * after level progress is stored, and a restart must read that sound answer and progress back. The
 * Game helper sends keys, waits on states with millisecond timeouts and reads fields of the
 * running game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** French from the language list, sound on; then Exit ends the MIDlet and the host starts it again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageExitRestartTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Only this setup starts from the JAD; tests a and b rely on the MIDlet it leaves running.
        Game.start("game.jad");
    }

    @Test
    public void a_frenchFromTheListGivesFrenchTexts() throws Exception {
        assertTrue(Game.waitForState(4, 20000));
        // DOWN then FIRE picks the second entry of the language list; the state waited for next
        // shows the OUI/NON prompt.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue(Game.waitForState(6, 5000));
        assertArrayEquals(new String[] {"OUI", "NON"}, Game.labels());
        // UP moves to OUI, the answer that leaves sound on for the jingle check in test b and the
        // musicOn check after the restart.
        Game.key(Game.UP);
        Game.toMainMenu("game.jad");
        assertArrayEquals(new String[] {"JOUER", "OPTIONS", "AIDE", "A PROPOS", "QUITTER"}, Game.labels());
        assertEquals("CHEVALIER VERSION 1.0.0. UN CHEVALIER TRAVERSE LE REMPART, LE DONJON ET LA TOUR POUR LIBERER "
                + "LE CHATEAU.", Game.get("aboutText"));
    }

    @Test
    public void b_exitNoReturnsAndYesStopsTheSoundAndEndsTheMidlet() throws Exception {
        // what finishing the first level stores, to be found after the restart
        Game.call("unlockLevel", 1);
        // The exit confirmation preselects NON, so FIRE declines and the menu state 22 comes back
        // with the MIDlet still running.
        Game.choose("QUITTER");
        assertEquals("NON", Game.selected());
        Game.key(Game.FIRE);
        assertTrue(Game.waitForState(22, 3000));
        // the intro jingle played, as sound was answered Oui
        Player jingle = (Player) Game.get("musicPlayer");
        assertNotNull(jingle);
        Game.choose("QUITTER");
        Game.key(Game.UP);
        Game.press(Game.FIRE);
        // The MIDlet counts as ended once the emulator's current MIDlet is no longer the instance
        // booted here.
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Game.midlet;
            }
        }, 5000));
        assertEquals(39, Game.getInt("assignedUnit"));
        // The player fetched before the exit must be closed and the field cleared, so the exit
        // stops the sound.
        assertEquals(Player.CLOSED, jingle.getState());
        assertNull(Game.get("musicPlayer"));
    }

    @Test
    public void c_soundAndProgressSurviveTheRestartAndContinueOpensLevelSelect() throws Exception {
        // Starts the MIDlet again, so only stored data carries over: the sound answer from test a
        // and the level unlocked in test b.
        Game.restart();
        // boot state 3 has read the settings before the language list
        assertTrue(Game.waitForState(4, 20000));
        assertEquals(true, Game.get("musicOn"));
        assertEquals(true, Game.get("hasProgress"));
        assertEquals(1, Game.getInt("unlockedLevel"));
        Game.toMainMenu("game.jad");
        assertEquals("CONTINUE", Game.labels()[0]);
        // With one level unlocked, level select opens on index 1, the highest unlocked level.
        Game.choose("CONTINUE");
        assertTrue(Game.waitForState(40, 3000));
        assertEquals(1, Game.getInt("selectedOption"));
    }
}
