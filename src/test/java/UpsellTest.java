import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** upsell.jad: the blinking More games entry opens the upsell URL and returns to the menu. */
public class UpsellTest {
    static int[] pixels(Image frame) {
        // Reads the whole frame, one row of the width after another.
        int[] rgb = new int[frame.getWidth() * frame.getHeight()];
        frame.getRGB(rgb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        return rgb;
    }

    /** The main menu as drawn at that point of the blink cycle. */
    static int[] menuAt(int blink) throws Exception {
        // Sets the blink timer, then draws a frame at that point of the cycle.
        Game.set("blinkTimer", blink);
        return pixels(Game.frame());
    }

    @Test
    public void moreGamesBlinksAndOpensTheUpsellUrl() throws Exception {
        // URL recording starts before the boot, so the upsell request is caught.
        Game.recordUrls();
        Game.toMainMenu("src/test/resources/upsell.jad");
        assertArrayEquals(new String[] {"PLAY", "MORE GAMES", "OPTIONS", "HELP", "ABOUT", "EXIT"}, Game.labels());
        // drawn in one pause of the loop, so only the blink differs
        synchronized (Game.midlet) {
            // Timer values 0 and 23 draw the same menu and 24 does not, so the blink flips between
            // 23 and 24.
            assertFalse(Arrays.equals(menuAt(0), menuAt(24)));
            assertTrue(Arrays.equals(menuAt(0), menuAt(23)));
        }
        Game.choose("MORE GAMES");
        assertTrue(Game.waitForUrl());
        assertEquals(Arrays.asList("http://games.example/more"), Game.urls);
        assertTrue(Game.waitForState(22, 2000));
        // Coming back from the upsell, the menu opens with Play selected again.
        assertEquals("PLAY", Game.selected());
    }
}
