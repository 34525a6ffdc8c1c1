import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs CovertMIDlet in MicroEmulator, as a user's emulator does, and plays it through its keys.
 * Each test class extends it and gets a JVM of its own (see the pom), so each starts at the logo.
 *
 * The game's own loop paints a frame every 100 ms. Tests that play long stretches stop it with
 * {@link #takeOver()} and then paint the frames themselves, as fast as the emulator paints them,
 * each through repaint and serviceRepaints just as the loop does.
 */
abstract class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, KEY1 = 49, KEY5 = 53, KEY7 = 55;
    static final int MENU_START = 0, MENU_CONTINUE = 1, MENU_OPTION = 2, MENU_HELP = 3,
            MENU_ABOUT = 4, MENU_QUIT = 5;

    static MIDlet midlet;
    static BattleCanvas canvas;

    /** Starts the emulator on the MIDlet and waits for its canvas. */
    static void start() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "CovertMIDlet" });
        await("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof CovertMIDlet
                && current() instanceof BattleCanvas);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (BattleCanvas) current();
    }

    /** Starts the MIDlet, lets its loop run the logo and title to the menu, then takes over. */
    static void startToMenu() {
        start();
        await("the title", () -> state() == 12);
        press(KEY5);
        await("the menu", () -> state() == 3);
        takeOver();
    }

    /** Stops the game's frame loop; from here on the test paints the frames. */
    static void takeOver() {
        canvas.stopThread();
        await("the frame loop to end", () -> !loopRunning());
    }

    static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("BattleCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A press and release, queued in the emulator's event queue like a user's. */
    static void press(int keyCode) {
        DisplayAccess display = display(); // a quit may destroy the MIDlet before the release
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    /** Presses the key and paints the frame that reads it. */
    static void tap(int keyCode) {
        press(keyCode);
        frame();
    }

    /** One frame: what the game's loop does each 100 ms. */
    static void frame() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** Paints frames until the condition holds. */
    static void play(String what, Callable<Boolean> condition) {
        try {
            for (int i = 0; !condition.call(); i++) {
                assertTrue("no " + what + " after " + i + " frames", i < 20000);
                frame();
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits, while the game's own threads run, until the condition holds. */
    static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Chooses the current screen's first command, as its soft key does. */
    static void command() {
        Displayable screen = current();
        Command command = ((CommandUI) display().getCurrentUI().getCommandsUI().get(0))
                .getCommand();
        display().commandAction(command, screen);
    }

    /** Reads a field of the canvas, or a static of BattleCanvas, where the game keeps it. */
    @SuppressWarnings("unchecked")
    static <T> T field(String name) {
        try {
            Field f = BattleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int number(String name) {
        return ((Number) field(name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) field(name);
    }

    static int state() {
        return number("state");
    }

    static int scene() {
        return number("sceneState");
    }

    static int menuIndex() {
        return number("menuIndex");
    }

    /** Moves through the menu with down until the item is selected. */
    static void selectMenu(int item) {
        for (int i = 0; menuIndex() != item; i++) {
            assertTrue("menu item " + item + " not reached", i < 6);
            tap(DOWN);
        }
    }

    /** From the game or the menu, starts a new game and plays to the deployment choice. */
    static void newGameToDeployment() {
        if (state() == 4) {
            tap(SOFT_RIGHT);
        }
        assertEquals(3, state());
        selectMenu(MENU_START);
        tap(FIRE);
        play("the stage intro", () -> state() == 4);
        turnIntroPages();
        assertEquals(4, scene());
    }

    /** Turns the stage intro's pages with 5, each once its text has unrolled. */
    static void turnIntroPages() {
        while (scene() == 0) {
            play("a page to unroll", () -> flag("introDone") || scene() != 0);
            if (scene() == 0) {
                tap(KEY5);
                // The page a press turns to is read on a frame with no key.
                frame();
            }
        }
    }

    /** Chooses automatic deployment and plays on to the battle, past stage 1's hint panel. */
    static void autoDeployToBattle() {
        assertEquals(4, scene());
        tap(UP);
        tap(FIRE);
        assertEquals(6, scene());
        tap(FIRE);
        if (scene() == 50) {
            tap(FIRE);
        }
        assertEquals(10, scene());
    }

    /** Moves the cursor with the arrow keys to the cell. */
    static void moveCursor(int col, int row) {
        while (number("cursorCol") != col) {
            tap(number("cursorCol") < col ? RIGHT : LEFT);
        }
        while (number("cursorRow") != row) {
            tap(number("cursorRow") < row ? DOWN : UP);
        }
    }

    /** The player fires at the cell and the shot plays out. */
    static void shoot(int col, int row) {
        assertTrue(flag("playerTurn"));
        moveCursor(col, row);
        tap(FIRE);
        assertTrue("the shot at " + col + "," + row + " is taken", flag("pendingShot"));
        play("the shot to resolve", () -> !flag("pendingShot"));
    }

    static boolean covers(int col, int row, int width, int height, int c, int r) {
        return c >= col && c < col + width && r >= row && r < row + height;
    }
}
