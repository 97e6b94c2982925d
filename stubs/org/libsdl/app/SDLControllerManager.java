/*
 * Stand-in for SDL's controller manager (org.libsdl.app.SDLControllerManager), which no registry
 * serves: only the question Underground2Activity asks of it.
 */
package org.libsdl.app;

import android.view.InputDevice;

public class SDLControllerManager {
    /** True when SDL handles the device as a joystick: a known device with a joystick source. */
    public static boolean isDeviceSDLJoystick(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        // Unlike SDL, which also accepts gamepad or D-pad devices.
        return device != null && device.supportsSource(InputDevice.SOURCE_JOYSTICK);
    }
}
