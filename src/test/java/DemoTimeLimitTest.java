/*
 * Runs the time-limited trial of demo-time.jad in name order on one MIDlet. Case a checks how a
 * level limit outside levelTable is shown on the panel and turned into demoLevelCap. Case b times
 * a play until the game ends on its own, then checks that a new play ends at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial of demo-time.jad: 3 s of play, and a level limit of 20, outside levelTable. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTimeLimitTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu("src/test/resources/demo-time.jad");
    }

    @Test
    public void a_aLimitOutsideTheTableShowsLevel2AndCapsPastLevelTable2() throws Exception {
        Game.choose("PLAY DEMO");
        assertTrue(Game.waitForState(34, 2000));
        assertTrue(DemoTest.panel(), DemoTest.panel().contains("UP TO LEVEL 2."));
        // the level past which the game ends in the demo-over panel
        assertEquals(3, Game.getInt("demoLevelCap"));
    }

    @Test
    public void b_theGameEndsInDemoOverAfterThreeSecondsAndTheTimeStaysSpent() throws Exception {
        long start = System.currentTimeMillis();
        Game.key(Game.FIRE);
        assertTrue(PlayTest.playing());
        assertTrue(Game.waitForState(45, 10000));
        // The end came no sooner than 3 s after FIRE started the play.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitForState(22, 5000));
        Game.choose("PLAY DEMO");
        Game.key(Game.FIRE);
        // A new play reaches state 45 within 2 s, so the time already spent is not reset.
        assertTrue(Game.waitForState(45, 2000));
    }
}
