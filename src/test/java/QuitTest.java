/*
 * Selects Quit and waits until the emulator no longer reports this MIDlet as current.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends Emulator {
    @Test
    public void quitDestroysTheMidlet() {
        startToMenu();
        selectMenu(MENU_QUIT);
        press(FIRE);
        await("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
