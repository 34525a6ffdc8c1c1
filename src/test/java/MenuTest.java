/*
 * Checks the main menu's key navigation and its Help and About forms, with the test painting
 * frames after startToMenu takes over. Every test shares one MIDlet started once in toMenu, so a
 * test first moves to a known item with selectMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Emulator {
    @BeforeClass
    public static void toMenu() {
        startToMenu();
    }

    @Test
    public void upAndDownWrapAndSkipContinueBeforeAGame() {
        selectMenu(MENU_START);
        // No game has started, so down from Start lands on Option. Up and left from Start wrap to
        // Quit, and right or down from Quit wrap back to Start.
        tap(DOWN);
        assertEquals("Continue is skipped", MENU_OPTION, menuIndex());
        tap(UP);
        assertEquals(MENU_START, menuIndex());
        tap(UP);
        assertEquals(MENU_QUIT, menuIndex());
        tap(RIGHT);
        assertEquals(MENU_START, menuIndex());
        tap(LEFT);
        assertEquals(MENU_QUIT, menuIndex());
        tap(DOWN);
        assertEquals(MENU_START, menuIndex());
    }

    @Test
    public void helpAndAboutShowTheirFormsAndOkReturnsToTheMenu() {
        showsForm(MENU_HELP, "Help", GameUtil.getText(9));
        showsForm(MENU_ABOUT, "About", GameUtil.getText(8));
    }

    private static void showsForm(int item, String title, String text) {
        selectMenu(item);
        tap(FIRE);
        frame();
        await(title, () -> current() instanceof Form);
        Form form = (Form) current();
        assertEquals(title, form.getTitle());
        assertEquals(text, ((StringItem) form.get(0)).getText());
        // Fires the form's first command as its soft key would, and the wait allows the emulator
        // time to show the canvas again.
        command();
        await("the canvas", () -> current() == canvas);
        assertEquals(3, state());
        assertSame(canvas, current());
        assertTrue(canvas.isShown());
    }
}
