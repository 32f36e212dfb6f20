/*
 * Click listener whose kind decides what first and second hold and what a click does. It can close
 * a dialog and then run an option's action or a plain Runnable, apply a chosen voice, set a flag
 * and run a bonus status update, show a list of items, or close a dialog and start a scenario.
 * first and second are cast to the types each kind expects, so a mismatched pair throws a
 * ClassCastException on click.
 */
package ui;

import android.app.Dialog;
import android.view.View;

import com.telteto.app.MainActivity;

import app.holder.ActivityHolder;

import app.voice.VoicePicker;
import app.voice.VoiceInfo;
import app.voice.VoiceCatalog;
import app.voice.DispatchRunnable;

import app.callflow.state.ActionCallback;
import app.callflow.state.LanguagePair;
import app.callflow.state.Scenario;

import app.callflow.text.SessionStore;

import app.actions.BonusStatusUpdater;

import java.util.List;

public final class MultiClickListener implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final int kind;

    public MultiClickListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                Dialog[] dialogArray = (Dialog[]) this.first;
                ActionOption actionOption = (ActionOption) this.second;
                // The dialog is dismissed before the action runs, so the action sees it already
                // closed. A null dialog slot or a null action is skipped.
                Dialog dialog = dialogArray[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                Runnable action = actionOption.action;
                if (action != null) {
                    action.run();
                }
                break;
            }
            case 1: {
                Dialog[] dialogArray = (Dialog[]) this.first;
                java.lang.Runnable runnable = (java.lang.Runnable) this.second;
                Dialog dialog = dialogArray[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (runnable != null) {
                    runnable.run();
                }
                break;
            }
            case 2: {
                VoicePicker voicePicker = (VoicePicker) this.first;
                VoiceInfo voiceInfo = (VoiceInfo) this.second;
                ActionCallback callback = voicePicker.callback;
                // Without a callback or a voice set, the click does nothing.
                if (callback != null) {
                    VoiceCatalog voiceSet = voicePicker.voiceSet;
                    if (voiceSet != null) {
                        // The activity behind the callback applies the voice, given the picker,
                        // its voice set and the clicked voice.
                        MainActivity.applyVoice((MainActivity) callback.handle, voicePicker, voiceSet, voiceInfo);
                    }
                }
                break;
            }
            case 3: {
                boolean[] flags = (boolean[]) this.first;
                BonusStatusUpdater bonusStatusUpdater = (BonusStatusUpdater) this.second;
                // The flag is set before the updater runs, so any code sharing the array sees it
                // set during and after the update.
                flags[0] = true;
                bonusStatusUpdater.run();
                break;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) this.first;
                // Shows the given list, with null as the second argument and the activity's
                // current language pair.
                mainActivity.showItems((List) this.second, null, mainActivity.languagePair);
                break;
            }
            default: {
                Dialog[] dialogArray = (Dialog[]) this.first;
                ActivityHolder activityHolder = (ActivityHolder) this.second;
                Dialog dialog = dialogArray[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                LanguagePair languagePair = (LanguagePair) activityHolder.pair;
                Scenario scenario = (Scenario) activityHolder.scenario;
                MainActivity mainActivity = (MainActivity) activityHolder.activity;
                SessionStore sessionStore = mainActivity.sessionStore;
                // Without an active session, the start is handed to runOrQueue as a
                // DispatchRunnable carrying the same scenario and pair. In that path the pending
                // fields are left as they are.
                if (sessionStore != null && !sessionStore.hasSession()) {
                    activityHolder.runOrQueue(new DispatchRunnable(activityHolder, scenario, languagePair, 9));
                    break;
                }
                // The pending scenario and pair are cleared before the direct start, so nothing
                // stays pending after it.
                mainActivity.pendingScenario = null;
                mainActivity.pendingPair = null;
                mainActivity.startScenario(scenario, languagePair);
                break;
            }
        }
    }
}
