/*
 * Boots the phone with a device that counts vibrate calls, and checks that GameMIDlet.vibrate
 * reaches the device only while vibrationEnabled is true.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDevice;

public class VibrateTest
{
    // The emulator's device, counting the vibrate calls it gets.
    public static class CountingDevice extends J2SEDevice
    {
        public static int calls = 0;

        public boolean vibrate(int duration)
        {
            calls++;
            return true;
        }
    }

    @Test
    public void vibratesOnlyWhileVibrationIsEnabled() throws Exception
    {
        // The device argument only applies if this is the first boot in the JVM, because Phone
        // keeps its first MIDlet.
        GameMIDlet midlet = Phone.boot("--device", "VibrateTest$CountingDevice");

        midlet.vibrate(100);
        assertEquals(1, CountingDevice.calls);

        midlet.engine.vibrationEnabled = false;
        midlet.vibrate(100);
        assertEquals(1, CountingDevice.calls);
    }
}
