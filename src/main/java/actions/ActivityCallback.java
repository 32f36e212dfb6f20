/*
 * Routes one callback value into a MainActivity, with the handling chosen by the integer action
 * code fixed at construction. Codes 0 and 1 store a display toggle in preferences and redraw the
 * call. Code 2 forwards a microphone chunk to the realtime channel and may first publish a prompt
 * state. Code 3 reacts to a call update. Any other code toggles the reminder setting and
 * reschedules it. Failures are rethrown unchanged.
 */
package actions;

import com.telteto.app.MainActivity;

import app.zalreren.CallConfigLoader;
import app.zalreren.ZalreRenNotifier;
import app.callflow.config.ReminderSettings;
import app.callflow.signal.EventChannel;
import app.callflow.signal.RealtimeEvents;
import app.callflow.state.Call;
import app.callflow.state.CallSession;
import app.callflow.state.CallState;
import app.callflow.state.CallUpdate;
import app.sync.SyncManager;
import app.moderation.TaskDispatcher;
import app.callflow.text.UiUtil;

import java.util.Base64;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Uses the raw Consumer type, so the expected type of obj depends on action; a mismatched value
 * fails with ClassCastException at the cast.
 */
public final class ActivityCallback implements Consumer {
    /**
     * Codes 0 to 3 select a specific branch; every other value takes the reminder toggle branch.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityCallback(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        try {
            switch (this.action) {
                case 0:
                    MainActivity mainActivity = this.activity;
                    mainActivity.pronunciationEnabled = (Boolean) obj;
                    // The field is set first because the preference write and the following
                    // renderCall both read it; apply() writes the preference asynchronously.
                    mainActivity.preferences.edit().putBoolean("pronunciation", this.activity.pronunciationEnabled).apply();
                    activity.renderCall(activity.callSession.state);
                    return;
                case 1:
                    activity.nativeSubtitlesEnabled = (Boolean) obj;
                    activity.preferences.edit().putBoolean("native_subtitles", this.activity.nativeSubtitlesEnabled).apply();
                    activity.renderCall(activity.callSession.state);
                    return;
                case 2:
                    byte[] audio = (byte[]) obj;
                    CallSession session = activity.callSession;
                    // A null or empty chunk is dropped, and no event is sent.
                    if (audio != null && audio.length != 0) {
                        CallUpdate update;
                        synchronized (session.stateLock) {
                            // Returning here also skips sending the audio, so chunks arriving
                            // outside an active, listening, ready session never reach the channel.
                            if (session.state.state != CallState.ACTIVE || !session.callStarted || !session.mikaReady || !session.isListening()) {
                                return;
                            }
                            // Speech detection may only start a new turn while nothing else is in progress
                            if (session.state.speaker == null && session.currentSpeaker == null && !session.audioPlayer.outputActive.get() && !session.speechActive && !session.wrapUpPending) {
                                int speechResult = session.turnStats.classifyChunk(audio);
                                // Since && binds tighter than ||, result 2 always builds the retry
                                // message, while result 3 builds the silence prompt only when no
                                // prompt is currently shown.
                                if (speechResult == 2 || speechResult == 3 && session.state.prompt == null) {
                                    String text = speechResult == 3 ? UiUtil.silencePrompt(session.currentLanguage()) : session.buildRetryMessage();
                                    // The state is published under stateLock, but emitting it is
                                    // deferred until after the lock is released.
                                    update = session.publishState(CallSession.copyState(session.state, session.state.state, null, false, session.state.participants, null, session.state.choices, text));
                                } else {
                                    update = null;
                                }
                            } else {
                                update = null;
                            }
                        }
                        // The audio is sent whether or not a prompt update was built, and outside
                        // the lock, so the channel send does not hold stateLock.
                        EventChannel channel = session.mikaSink;
                        String encodedAudio = Base64.getEncoder().encodeToString(audio);
                        JSONObject event = new JSONObject();
                        event.put("event_id", RealtimeEvents.nextEventId("aud"));
                        event.put("type", "input_audio_buffer.append");
                        event.put("audio", encodedAudio);
                        channel.send(event.toString());
                        // update is null when no prompt was built.
                        session.emitState(update);
                    }
                    return;
                case 3:
                    Call call = (Call) obj;
                    // onCallActive runs only for ACTIVE calls, but the UI task below is posted for
                    // every call update.
                    if (call.state == CallState.ACTIVE) {
                        activity.onCallActive(call.participants);
                    }
                    activity.runOnUiThread(new TaskDispatcher(8, activity, call));
                    return;
                default:
                    final Boolean boolValue = (Boolean) obj;
                    CallConfigLoader configLoader = activity.configLoader;
                    // Unboxing fails with NullPointerException if obj was null.
                    boolean enabled = boolValue;
                    ReminderSettings zalreRenSettings;
                    // Load, modify and save happen under one shared lock, so another holder of
                    // CallConfigLoader.LOCK cannot write between the load and the save.
                    synchronized (CallConfigLoader.LOCK) {
                        zalreRenSettings = UiUtil.applyReminderEnabled(configLoader.load(), enabled);
                        configLoader.save(zalreRenSettings);
                    }
                    activity.reminderSettings = zalreRenSettings;
                    ZalreRenNotifier.refreshSchedule(activity, zalreRenSettings);
                    SyncManager syncManager = activity.syncManager;
                    // Sync is marked dirty only when a sync manager exists; otherwise the change
                    // stays local.
                    if (syncManager != null) {
                        syncManager.markDirty();
                    }
                    activity.refreshMainView();
                    return;
            }
        } catch (Throwable thrown) {
            // Throws the original throwable itself, unwrapped, whether it is checked, unchecked or
            // an Error.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
