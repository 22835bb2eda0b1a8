/*
 * Exits from the main menu with record stores in files and checks that the game thread and the
 * MIDlet end. It then starts again in the same folder and expects to find the volume of 64 saved
 * on the way out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidletAndSavesTheSettings() throws Exception {
        GameHost.startWithFiles();
        // yes to "Enable sound?": sound on at 64 when no volume was saved, its groups loaded; the
        // volume is not written until the settings are saved
        GameHost.toMainMenu(true);
        assertEquals(1, GameScreen.options[0]);
        assertEquals(64, GameScreen.options[2]);
        assertEquals(2, GameScreen.soundGroupStates[1]);
        GameHost.choose(5);
        assertEquals("Exit?", GameScreen.confirmText);
        Thread thread = GameScreen.gameThread;
        GameHost.key(GameHost.SOFT_LEFT);
        // Waits up to 5 s for the game thread to finish after Exit is confirmed.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(GameScreen.gameThread);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);

        GameHost.startWithFiles();
        GameHost.toMainMenu(false);
        assertEquals(64, GameScreen.savedVolume);
    }
}
