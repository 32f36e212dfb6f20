/*
 * Asks the owning VoiceAudioEngine to recompute its audio route whenever devices are added or
 * removed, but only while its active flag is set. Neither callback inspects the device arrays it
 * receives.
 */
package app.callflow.service;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class AudioDeviceListener extends AudioDeviceCallback {
    public final VoiceAudioEngine owner;

    public AudioDeviceListener(VoiceAudioEngine owner) {
        this.owner = owner;
    }

    @Override public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        VoiceAudioEngine owner = this.owner;
                if (owner.active.get()) {
                    owner.updateRoute();
                }
    }

    @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        VoiceAudioEngine owner = this.owner;
                if (owner.active.get()) {
                    owner.updateRoute();
                }
    }

}
