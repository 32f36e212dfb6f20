package app.zalreren;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/** Routing of the call audio to a device. */
public final class AudioRouteHelper {
    private AudioRouteHelper() {
    }

    /** Makes the device the communication device (API 31+); false when the system refuses it. */
    public static boolean routeToDevice(AudioManager manager, AudioDeviceInfo device) {
        return manager.setCommunicationDevice(device);
    }
}
