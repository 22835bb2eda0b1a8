/*
 * Hands the phone's lifecycle calls to GameScreen: the first startApp builds the screen and starts
 * its static game thread, and later calls only show the screen again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: one GameScreen, its thread started once; destroyApp shuts it down.
public final class GameMidlet extends MIDlet {
    private GameScreen screen;
    /**
     * Set on the first destroyApp so GameScreen.shutdown runs once, even when both exit() and the
     * platform call destroyApp.
     */
    private boolean destroyed;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (!destroyed) {
            destroyed = true;
            GameScreen.shutdown();
        }
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
