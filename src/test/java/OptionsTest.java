/*
 * Changes each option in the menu and checks the options array after every key. It then restarts
 * without leaving the menu, to show the values were stored as they changed. Slot 0 follows whether
 * sound is on, slot 2 holds the volume, slot 1 vibration and slot 4 hide answers;
 * soundGroupStates[1] goes from 1 to 2 once sound comes on.
 */
import static org.junit.Assert.assertEquals;

import com.nokia.mid.ui.DeviceControl;
import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsAreWrittenAtEachChangeAndComeBackAtTheNextStart() throws Exception {
        GameHost.startWithFiles();
        // no to "Enable sound?": sound stays off and the sound groups asked for stay unloaded
        GameHost.toMainMenu(false);
        assertEquals(0, GameScreen.options[0]);
        assertEquals(1, GameScreen.soundGroupStates[1]);

        GameHost.choose(2);
        // Sound slider: select switches between 0 (sound off) and 64, which turns sound on and
        // loads the groups; left and right step by 8 and wrap
        GameHost.key(GameHost.FIRE);
        assertEquals(64, GameScreen.options[2]);
        assertEquals(1, GameScreen.options[0]);
        assertEquals(2, GameScreen.soundGroupStates[1]);
        GameHost.key(GameHost.FIRE);
        assertEquals(0, GameScreen.options[2]);
        assertEquals(0, GameScreen.options[0]);
        GameHost.key(GameHost.RIGHT);
        assertEquals(8, GameScreen.options[2]);
        assertEquals(1, GameScreen.options[0]);
        // From 8, LEFT gives 0 and a second LEFT wraps to 64.
        GameHost.key(GameHost.LEFT, GameHost.LEFT);
        assertEquals(64, GameScreen.options[2]);
        GameHost.key(GameHost.RIGHT);
        assertEquals(0, GameScreen.options[2]);
        assertEquals(0, GameScreen.options[0]);
        // RIGHT wrapped 64 to 0; now LEFT wraps 0 to 64 and LEFT again gives 56.
        GameHost.key(GameHost.LEFT, GameHost.LEFT);
        assertEquals(56, GameScreen.options[2]);

        // Vibration: off, then on again, which vibrates
        GameHost.key(GameHost.DOWN, GameHost.FIRE);
        assertEquals(0, GameScreen.options[1]);
        // Clearing it first means a 200 read next can only come from this press.
        DeviceControl.lastVibraDuration = 0;
        GameHost.key(GameHost.FIRE);
        assertEquals(1, GameScreen.options[1]);
        assertEquals(200, DeviceControl.lastVibraDuration);
        // Vibration goes off again here, which is why slot 1 reads 0 after the restart.
        GameHost.key(GameHost.FIRE);
        // Hide answers on
        GameHost.key(GameHost.DOWN, GameHost.FIRE);
        assertEquals(1, GameScreen.options[4]);

        // switched off without leaving through the menu: what came back was written at once
        GameHost.restart();
        GameHost.toMainMenu(false);
        assertEquals(0, GameScreen.options[0]);
        assertEquals(0, GameScreen.options[1]);
        assertEquals(1, GameScreen.options[4]);
        // The volume of 56 comes back in savedVolume, while slot 0 is 0 after answering no at the
        // start.
        assertEquals(56, GameScreen.savedVolume);
    }
}
