/*
 * Handles audio focus changes for the MainActivity cast from owner.d. A permanent loss sets
 * abandonFocus and pauses the activity. A transient loss during listenState 1 sets pausedForFocus
 * and runs a StateTransitionTask. Regaining focus clears pausedForFocus and, if listenState is no
 * longer 1, runs another transition. Both loss branches act only when owner.e() returns true, and
 * other focus change values are ignored.
 */
package app.callflow.service;

import android.media.AudioManager;

import com.telteto.app.MainActivity;

import app.actions.StateTransitionTask;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final androidx.activity.f_2 owner;

    public AudioFocusListener(androidx.activity.f_2 owner) {
        this.owner = owner;
    }

    @Override public void onAudioFocusChange(int focusChange) {
        androidx.activity.f_2 owner = this.owner;
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (owner.e()) {
                        MainActivity activity = (MainActivity) owner.d;
                        activity.abandonFocus = true;
                        activity.pause();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (owner.e()) {
                        MainActivity activity = (MainActivity) owner.d;
                        // Checking pausedForFocus first keeps a repeated transient loss from
                        // running a second transition before focus returns.
                        if (!activity.pausedForFocus && activity.callSession.listenState == 1) {
                            MainActivity activity2 = (MainActivity) owner.d;
                            activity2.pausedForFocus = true;
                            activity2.runAction(new StateTransitionTask(activity2.callSession, 0));
                        }
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    MainActivity activity = (MainActivity) owner.d;
                    // The flag is cleared before the owner.e() check, so a gain that runs no
                    // transition still ends the focus pause.
                    if (activity.pausedForFocus) {
                        activity.pausedForFocus = false;
                        if (owner.e() && ((MainActivity) owner.d).callSession.listenState != 1) {
                            MainActivity activity2 = (MainActivity) owner.d;
                            activity2.runAction(new StateTransitionTask(activity2.callSession, 0));
                        }
                    }
                }
    }
}
