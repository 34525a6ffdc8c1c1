/*
 * Reaches a running game under the game's own frame loop, then calls pauseApp and startApp through
 * the emulator's MIDlet access and checks the loop thread, the music player's state and the screen
 * the canvas resumes on.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifecycleTest extends Emulator {
    @Test
    public void pauseStopsTheLoopAndTheMusicAndStartRunsTheLoopAgain() throws Exception {
        start();
        await("the title", () -> state() == 12);
        press(KEY5);
        await("the menu", () -> state() == 3);
        press(FIRE);
        await("the game", () -> state() == 4);
        Player music = field("audioPlayer");
        await("the music", () -> music.getState() == Player.STARTED);

        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        await("the frame loop to stop", () -> !loopRunning());
        assertEquals(Player.PREFETCHED, music.getState());

        // The frame counter is kept so the wait below needs the restarted loop to have painted,
        // not just a BattleCanvas.run frame on some thread's stack.
        byte frame = GameUtil.frame;
        access.startApp();
        await("the frame loop", () -> loopRunning() && GameUtil.frame != frame);
        // Shown again, the canvas lands on the menu, Continue selected.
        await("the menu", () -> state() == 3 && menuIndex() == MENU_CONTINUE);
    }
}
