/*
 * Runs the MIDlet lifecycle: startApp shows a BattleCanvas and starts its thread, while pause and
 * destroy stop its thread and music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CovertMIDlet extends MIDlet {
    public CovertMIDlet() {
    }

    public Display display = null;
    private BattleCanvas canvas = null;

    public final void startApp() {
        display = Display.getDisplay(this);
        try {
            // The canvas is built only once, so resuming after a pause reuses it and just restarts
            // its thread.
            if (canvas == null) {
                canvas = new BattleCanvas(this);
            }
            canvas.startThread();
            display.setCurrent(canvas);
        } catch (Exception e) {
        }
    }

    public final void pauseApp() {
        canvas.stopThread();
        canvas.stopMusic();
    }

    public final void destroyApp(boolean unconditional ) {
        canvas.stopThread();
        canvas.stopMusic();
        // The platform is told the MIDlet has ended only after the thread and music have stopped.
        exit();
    }

    public final void exit() {
        this.notifyDestroyed();
    }
}
