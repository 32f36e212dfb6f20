/*
 * Maps a button's action code to one step on the main activity: playing or resetting the prompt,
 * listening and microphone control, starting and ending calls, menus, history, account, hints,
 * saving a recording, and replaying the last message's audio. Most codes call a single activity
 * method, and several codes share a branch. Codes without a case fall back to showing the menu.
 * The longer branches read the activity's call session, stores and audio engine directly, and pass
 * number-tagged tasks such as MainActivityTask or ItemActionRunnable to the activity's methods.
 */
package app.actions;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import app.call.Practice;
import app.callflow.service.VoiceAudioEngine;
import app.callflow.state.CallSession;
import app.callflow.state.CallState;
import app.callflow.state.Languages;
import app.callflow.state.LocaleDetails;
import app.callflow.text.SessionStore;
import app.moderation.TaskDispatcher;
import app.calls.CallHistoryStore;
import app.calls.CallRecord;
import app.voice.DispatchRunnable;

import com.telteto.app.MainActivity;

import java.util.List;

public final class MainActionListener implements View.OnClickListener {

    /**
     * Button code chosen by the creator. Codes 1 and 4 do the same thing, as do 10 and 13, 12 and
     * 20, 16 and 19, 8 and 24, and 25 and 26; code 6 matches the default.
     */
    public final int action;
    public final MainActivity activity;

    public MainActionListener(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final MainActivity this_ = this.activity;

        switch (action) {
            case 0: {
                // The prompt is reset with true only when none exists yet, and the current prompt
                // is then played in its mode.
                this_.resetPrompt(this_.currentPrompt == null);
                this_.playPrompt(this_.currentPrompt, this_.promptMode);
                return;
            }

            case 21: {
                this_.runAction(new MainActivityTask(this_, 0));
                return;
            }

            case 6: {
                this_.showMenu();
                return;
            }

            case 4: {
                this_.resetPrompt(true);
                this_.refreshHeader();
                this_.refreshPanels();
                this_.playPrompt(this_.currentPrompt, this_.promptMode);
                return;
            }

            // Without the permission and no rationale to show, send the user to the app settings
            case 2: {
                if (this_.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED &&
                        !this_.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.fromParts("package", this_.getPackageName(), null));
                    this_.startActivity(intent);
                } else {
                    // Reached when the permission is granted or when a rationale can still be
                    // shown.
                    this_.startListening(false);
                }
                return;
            }

            case 20: {
                this_.resumeMic();
                return;
            }

            case 10:
            case 13: {
                this_.speakPrompt(
                        this_.currentPrompt,
                        this_.promptMode,
                        false);
                return;
            }

            // Save the recording, or ask the user to sign in first
            case 17: {
                String accPass;

                // The last recording id is used when present, otherwise the current one. If both
                // are blank, or the activity is finishing or destroyed, the click ends.
                if (!MainActivity.isBlank(this_.lastRecordingId)) {
                    accPass = this_.lastRecordingId;
                } else {
                    accPass = this_.recordingId;
                }

                if (MainActivity.isBlank(accPass) || this_.isFinishing() || this_.isDestroyed()) {
                    return;
                }

                CallHistoryStore accountStore = this_.callRepository;
                CallRecord rec = accountStore != null ? accountStore.findRecord(accPass) : null;

                // A record that already holds saved audio is opened rather than saved again. A
                // missing store or an unknown id falls through to the save path.
                if (rec != null && rec.audioSaved) {
                    this_.openRecord(rec, new MainActivityTask(this_, 11));
                } else {
                    String normLanTag = this_.getUiLanguage();
                    SessionStore sessionStore = this_.sessionStore;
                    boolean userSigned = sessionStore != null && sessionStore.hasSession();

                    if (userSigned) {
                        this_.saveRecording(accPass);
                    } else {
                        String language = Languages.normalizeLanguage(normLanTag);
                        String string_;
                        switch (language) {
                            case "ja":
                                string_ = "録音の保存にはログインが必要です。";
                                break;
                            case "ko":
                                string_ = "녹음 저장은 로그인 후 이용할 수 있어요.";
                                break;
                            case "zh":
                                string_ = "登录后即可保存通话录音。";
                                break;
                            default:
                                string_ = "Sign in to save your call recording.";
                                break;
                        }

                        Toast.makeText(
                                this_,
                                string_,
                                Toast.LENGTH_SHORT)
                                .show();

                        // The id is stored as pending before sign-in starts, and it is also given
                        // to the ItemActionRunnable passed as the sign-in callback.
                        this_.pendingRecordingId = accPass;
                        this_.signIn(normLanTag, false, new ItemActionRunnable(this_, accPass, 1));
                    }
                }
                return;
            }

            case 3: {
                this_.startListening(false);
                return;
            }

            case 27: {
                // Transition 0 runs only while the call is ACTIVE. Code 22 below runs transition 1
                // with no state check.
                if (this_.callSession.state.state == CallState.ACTIVE) {
                    CallSession callSession = this_.callSession;
                    this_.runAction(new StateTransitionTask(callSession, 0));
                }
                return;
            }

            case 22: {
                CallSession callSession = this_.callSession;
                this_.runAction(new StateTransitionTask(callSession, 1));
                return;
            }

            case 11: {
                this_.moveNext(
                        new MainActivityTask(this_, 4));
                return;
            }

            case 9: {
                this_.showWordList(new ActivityAction(this_, 8));
                return;
            }

            case 26:
            case 25: {
                this_.endCall();
                return;
            }

            case 24: {
                this_.startCall();
                return;
            }

            case 16: {
                this_.showAccount();
                return;
            }

            case 14: {
                Practice practice = this_.currentTarget;
                if (practice == null) return;

                // A hint needs a current target with a non-blank phrase. The phrase fills two
                // fields of the event, and the last field is empty.
                if (!MainActivity.isBlank(practice.phrase())) {
                    LocaleDetails eventState = new LocaleDetails(
                            "hint", practice.meaning(), practice.phrase(), practice.phrase(), "");

                    this_.runAction(new TaskDispatcher(5, this_, eventState));
                }
                return;
            }

            case 5: {
                this_.playPrompt(this_.currentPrompt, this_.promptMode);
                return;
            }

            case 7: {
                this_.showHistory(false);
                return;
            }

            // Replay the cached audio of the last message
            case 15: {
                MessageView lastMessage = this_.getLastMessage();

                if (lastMessage == null) return;
                if (this_.replaying) return;

                byte[] wavBytes;
                // The cache is read under the session's stateLock, so the lookup does not overlap
                // another holder of that lock.
                synchronized (this_.callSession.stateLock) {
                    wavBytes = this_.callSession.audioCache.get(lastMessage.messageId);
                }

                // If the audio is missing or shorter than 2 bytes, the replay ends before any
                // state changes.
                if (wavBytes == null || wavBytes.length < 2) return;

                // replaying is set and the call re-rendered before playback starts, so a second
                // tap returns at the replaying check above.
                this_.replaying = true;
                this_.renderCall(this_.callSession.state);

                VoiceAudioEngine audioEngine = this_.engine;
                MainActivityTask onDone = new MainActivityTask(this_, 9);
                if (wavBytes.length < 2) {
                    onDone.run();
                } else {
                    // Pending playback is cancelled first. The thread gets its own clone of the
                    // bytes, so later changes to the cached array do not reach it.
                    // MainActivityTask 9 goes along as its completion task.
                    audioEngine.cancelPending();
                    byte[] bytesCopy = wavBytes.clone();
                    Thread thread = new Thread(new DispatchRunnable(audioEngine, bytesCopy, onDone, 11), "sampleapp-post-replay");
                    thread.setDaemon(true);
                    // The thread is recorded on the engine under trackLock before it starts, so
                    // the engine holds it by the time it runs.
                    synchronized (audioEngine.trackLock) {
                        audioEngine.pendingThread = thread;
                    }
                    thread.start();
                }
                return;
            }

            case 8: {
                this_.startCall();
                return;
            }

            case 1: {
                this_.resetPrompt(true);
                this_.refreshHeader();
                this_.refreshPanels();
                this_.playPrompt(this_.currentPrompt, this_.promptMode);
                return;
            }

            case 23: {
                this_.restoreSound();
                return;
            }

            case 12: {
                this_.resumeMic();
                return;
            }

            case 19: {
                this_.showAccount();
                return;
            }

            case 18: {
                MessageView messageView = this_.getLastMessage();

                // With no last message, the id is null and is still passed on.
                String phrase = messageView != null ? messageView.messageId : null;

                this_.runAction(new ItemActionRunnable(this_, phrase, 0));
                return;
            }

            default: {
                this_.showMenu();
                return;
            }
        }
    }
}
