// Stand-in for the phone's own com.nokia.mid.ui.DeviceControl, which no registry serves. There is
// no vibrator here: startVibra only keeps the length of the last request, so that a test can see
// that the game asked for vibration, and stopVibra does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static long lastVibraDuration;

    /**
     * Frequency is ignored and neither argument is checked, unlike Nokia's DeviceControl, which
     * rejects a frequency outside 0 to 100 or a negative duration.
     */
    public static void startVibra(int frequency, long duration) {
        lastVibraDuration = duration;
    }

    public static void stopVibra() {
    }
}
