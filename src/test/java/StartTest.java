/*
 * Checks, under the game's own loop, that the logo comes first, the title follows, and key 5 opens
 * the menu on Start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Emulator {
    @Test
    public void logoThenPressAnyKeyThenMenu() {
        start();
        assertEquals("the logo comes first", 2, state());
        await("the title", () -> state() == 12);
        assertTrue(loopRunning());
        press(KEY5);
        await("the menu", () -> state() == 3);
        assertEquals(MENU_START, menuIndex());
    }
}
