package app.voice;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.widget.TextView;

import app.holder.ActivityHolder;
import app.moderation.TaskDispatcher;
import app.zalreren.TimeSetListener;
import app.sync.SyncRecordResult;
import app.callflow.dialog.AppUtil;
import app.callflow.state.Call;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.state.Scenario;
import app.actions.MainActivityTask;
import app.actions.MessageView;
import app.callflow.service.AudioRecorder;
import app.callflow.service.FileKey;
import app.callflow.service.VoiceAudioEngine;
import app.callflow.text.PendingPkce;
import app.callflow.text.SessionStore;
import app.callflow.text.SignInResult;
import app.callflow.text.UiUtil;
import app.billing.BillingApi;
import app.billing.BillingStateStore;
import app.billing.TokenStore;
import app.calls.CallRecord;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.cct.CctTransportBackend;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.PersistEventSection;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.telteto.app.MainActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs one of several unrelated tasks chosen by kind; target, arg and payload are cast to whatever
 * that kind expects, so a mismatched kind throws ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    public final Object payload;
    /** The schedule callback of kind 1, told of success (null) or the failure. */
    public TransportScheduleCallback callback;

    /**
     * Takes arg before payload, the reverse of the general constructor's order.
     */
    public DispatchRunnable(MainActivity activity, String arg, Object payload, int kind) {
        this.kind = kind;
        this.target = activity;
        this.arg = arg;
        this.payload = payload;
    }

    /**
     * Runs under the recorder lock. It opens the output only if this task's file and key are still
     * the pending ones, so a stale task cannot replace the stream of a newer recording.
     */
    private final void openOutputStream() {
        AudioRecorder recorder = (AudioRecorder) target;
        File file = (File) payload;
        String key = (String) arg;
        synchronized (recorder.lock) {
            // Only open the stream if this file is still the one being recorded
            if (recorder.tmpFile != file || !key.equals(recorder.sessionName)) {
                return;
            }
            File dir = recorder.directory;
            if (dir != null && !dir.exists()) {
                recorder.directory.mkdirs();
            }
            try {
                recorder.output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 16384));
            } catch (IOException e) {
                // A null stream marks that the open failed.
                recorder.output = null;
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                PortraitLoader loader = (PortraitLoader) target;
                Bitmap bitmap = (Bitmap) payload;
                String url = (String) arg;
                // Failed loads are not cached, but waiting callbacks still receive the null
                // bitmap.
                if (bitmap != null) {
                    ((BitmapLruCache) loader.cache).put(url, bitmap);
                }
                // The list is removed before it is notified, so each queued callback runs at most
                // once for this load.
                List<java.util.function.Consumer<Bitmap>> callbacks = ((java.util.Map<String, List<java.util.function.Consumer<Bitmap>>>) loader.pending).remove(url);
                if (callbacks != null) {
                    for (java.util.function.Consumer<Bitmap> cb : callbacks) {
                        cb.accept(bitmap);
                    }
                }
                return;
            }

            case 1: {
                DefaultScheduler scheduler = (DefaultScheduler) target;
                TransportContext transportContext = (TransportContext) payload;
                String backendName = transportContext.backendName;
                EventInternal event = (EventInternal) arg;
                // Lookup and scheduling failures are logged and handed to the callback; this kind
                // never throws from run().
                Logger logger = DefaultScheduler.LOGGER;
                try {
                    TransportBackend backend = scheduler.backendRegistry.get(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        callback.onSchedule(new IllegalArgumentException(message));
                    } else {
                        EventInternal decorated = ((CctTransportBackend) backend).decorate(event);
                        SynchronizationGuard guard = scheduler.guard;
                        PersistEventSection task = new PersistEventSection(scheduler, transportContext, decorated, 0);
                        ((SQLiteEventStore) guard).runCriticalSection(task);
                        callback.onSchedule(null);
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.onSchedule(e);
                }
                return;
            }

            case 2: {
                MainActivity activity = (MainActivity) target;
                String language = (String) arg;
                Runnable onApplied = (Runnable) payload;
                String norm = Languages.normalizeLanguage(language);
                // The override is stored in normalized form, then the language pair is resolved
                // again and the UI refreshed.
                activity.getApplicationContext().getSharedPreferences("telteto_language_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("native_language_override", norm)
                        .apply();
                activity.defaultLanguagePair = activity.languagePair = AppUtil.resolveLanguagePair(activity, activity.reminderSettings);
                activity.callSession.setLanguage(language);
                activity.refreshMainView();
                // onApplied may be null and runs only after the refresh.
                if (onApplied != null) {
                    onApplied.run();
                }
                return;
            }

            case 3: {
                MainActivity activity = (MainActivity) target;
                Runnable rollback = (Runnable) payload;
                MessageView pending = (MessageView) arg;
                // The rollback always runs before the message view is shown again.
                rollback.run();
                activity.showMessage(pending);
                return;
            }

            case 4: {
                MainActivity activity = (MainActivity) target;
                Runnable r = (Runnable) payload;
                Call call = (Call) arg;
                // The pending action runs before the call is deleted.
                r.run();
                activity.deleteCall(call.callId, "", new MainActivityTask(activity, 16));
                return;
            }

            case 5: {
                MainActivity activity = (MainActivity) target;
                CallRecord record = (CallRecord) payload;
                String convId = (String) arg;
                // A null record reports failure on the UI thread without touching storage.
                if (record == null) {
                    activity.runOnUiThread(new MainActivityTask(activity, 23));
                } else {
                    boolean ok = false;
                    File upFile = null;
                    FileKey upKey = null;
                    try {
                        // The record is saved first because the recording is then looked up in
                        // callRepository.records.
                        activity.callRepository.save(record);
                        upKey = activity.audioRecorder.exportAudio(activity.callRepository.records, convId);
                        if (upKey != null) {
                            String savedFileName = upKey.name;
                            upFile = upKey.file;
                            if (AppUtil.saveCall(activity.getApplicationContext(), record).ok) {
                                SyncRecordResult result = AppUtil.uploadRecording(activity.getApplicationContext(), convId, upFile, savedFileName, upKey.timestamp);
                                if (result.ok) {
                                    CallRecord uploaded = result.record;
                                    if (uploaded != null) {
                                        activity.callRepository.save(uploaded);
                                    } else {
                                        activity.callRepository.markUploaded(convId, true, savedFileName, upFile.length(), upKey.timestamp);
                                    }
                                    activity.audioRecorder.discard();
                                    ok = true;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // On any throwable the recording file is deleted and failure is posted
                        // before the throwable is rethrown.
                        if (upKey != null) {
                            upKey.file.delete();
                        }
                        activity.runOnUiThread(new MainActivityTask(activity, 23));
                        throw t;
                    }
                    if (ok) {
                        activity.runOnUiThread(new MainActivityTask(activity, 24));
                    } else {
                        // Any path that did not finish the upload deletes the recording and posts
                        // task 23; only full success posts 24.
                        if (upFile != null) {
                            upFile.delete();
                        }
                        activity.runOnUiThread(new MainActivityTask(activity, 23));
                    }
                }
                return;
            }

            case 6: {
                MainActivity activity = (MainActivity) target;
                TextView textView = (TextView) this.payload;
                String scheduledTime = (String) arg;

                // Reload the settings the dialog starts from
                activity.reminderSettings = activity.configLoader.load();
                // The final true selects the 24-hour picker view.
                new TimePickerDialog(activity, new TimeSetListener(activity, textView, scheduledTime, 1), activity.reminderSettings.hour, activity.reminderSettings.minute, true).show();
                return;
            }

            case 7: {
                MainActivity activity = (MainActivity) target;
                String authCode = (String) arg;
                String state = (String) this.payload;
                Context ctx = activity.getApplicationContext();
                SessionStore sessionStore = activity.sessionStore;
                BillingStateStore billingStateStore = activity.billingStore;
                String lang = AppUtil.getNativeLanguage(ctx);
                SignInResult result;
                // A blank code, or a missing context or session store, fails without any network
                // call.
                if (ctx == null || sessionStore == null || authCode == null || authCode.trim().isEmpty()) {
                    result = new SignInResult(false, "INVALID_AUTH_CODE", UiUtil.signInErrorMessage(lang), null, null);
                } else {
                    // A missing PKCE entry for this state ends the sign-in as PKCE_MISMATCH.
                    PendingPkce pkce = sessionStore.consumePkceState(state);
                    if (pkce == null) {
                        result = new SignInResult(false, "PKCE_MISMATCH", UiUtil.signInErrorMessage(lang), null, null);
                    } else {
                        try {
                            String guestToken = new TokenStore(ctx).getOrCreateToken();
                            JSONObject body = new JSONObject()
                                    .put("authCode", authCode.trim())
                                    .put("codeVerifier", pkce.codeVerifier)
                                    .put("guestUserToken", guestToken)
                                    .put("tzOffsetMinutes", BillingApi.getTimezoneOffsetMinutes());
                            result = UiUtil.exchangeAuthCode(ctx, body, sessionStore, billingStateStore);
                        } catch (Exception e) {
                            // Any exception from building the body or from the exchange is
                            // reported as NETWORK_ERROR.
                            result = new SignInResult(false, "NETWORK_ERROR", UiUtil.networkErrorMessage(lang), null, null);
                        }
                    }
                }
                // Every outcome, including failures, is delivered on the UI thread.
                activity.runOnUiThread(new TaskDispatcher(3, activity, result));
                return;
            }

            case 8: {
                MainActivity activity = (MainActivity) target;
                java.util.List<Call> calls = (java.util.List<Call>) payload;
                java.util.HashMap msgs = (java.util.HashMap) arg;
                // Results that arrive after the activity is finishing or destroyed are dropped.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.loadedCalls = calls;
                activity.loadedMessages = msgs;
                activity.refreshMainView();
                activity.renderCall(activity.callSession.state);
                return;
            }

            case 9: {
                ActivityHolder holder = (ActivityHolder) target;
                Scenario scenario = (Scenario) payload;
                LanguagePair pair = (LanguagePair) arg;
                ((MainActivity) holder.activity).startScenario(scenario, pair);
                return;
            }

            case 10:
                openOutputStream();
                return;

            default: {
                // Plays raw 16-bit mono PCM at 24 kHz. The finally block runs even on the early
                // returns, so done always runs.
                VoiceAudioEngine engine = (VoiceAudioEngine) target;
                byte[] bytes = (byte[]) payload;
                MainActivityTask done = (MainActivityTask) arg;
                AudioTrack playbackTrack = null;
                try {
                    int sampleRate = 24000;
                    int minBufferBytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    if (minBufferBytes <= 0) return;
                    // At 2 bytes per frame, 9600 bytes is 4800 frames, or 200 ms at 24 kHz.
                    int playbackBufferBytes = Math.max(minBufferBytes, 9600);
                    playbackTrack = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                            .setBufferSizeInBytes(playbackBufferBytes)
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .build();
                    if (playbackTrack.getState() != AudioTrack.STATE_INITIALIZED) return;
                    // The interrupt check and the publish share the lock, so a thread cancelled
                    // under that lock never exposes its track.
                    synchronized (engine.trackLock) {
                        if (Thread.currentThread().isInterrupted()) return;
                        engine.pendingTrack = playbackTrack;
                    }
                    playbackTrack.play();
                    int written = 0;
                    // A short or failed write ends the loop; an interrupt stops writing at the
                    // next chunk.
                    while (written < bytes.length && !Thread.currentThread().isInterrupted()) {
                        int n = playbackTrack.write(bytes, written, bytes.length - written, AudioTrack.WRITE_BLOCKING);
                        if (n <= 0) {
                            break;
                        }
                        written += n;
                    }
                    // Wait up to 1.2 s for the written frames to finish playing
                    long expectedFrames = written / 2L;
                    long deadline = SystemClock.elapsedRealtime() + 1200L;
                    while (!Thread.currentThread().isInterrupted()
                            && SystemClock.elapsedRealtime() < deadline
                            && Integer.toUnsignedLong(playbackTrack.getPlaybackHeadPosition()) < expectedFrames) {
                        Thread.sleep(20L);
                    }
                } catch (InterruptedException cancelled) {
                    // The interrupt flag is restored so the caller can still see the cancellation.
                    Thread.currentThread().interrupt();
                } catch (RuntimeException ignored) {
                } finally {
                    synchronized (engine.trackLock) {
                        // The track and thread are cleared only while they still refer to this
                        // run, so a newer playback stays registered.
                        if (engine.pendingTrack == playbackTrack) {
                            engine.pendingTrack = null;
                        }
                        if (engine.pendingThread == Thread.currentThread()) {
                            engine.pendingThread = null;
                        }
                    }
                    if (playbackTrack != null) {
                        try {
                            // pause and flush drop queued audio before stop. An
                            // IllegalStateException is ignored so release still runs.
                            playbackTrack.pause();
                            playbackTrack.flush();
                            playbackTrack.stop();
                        } catch (IllegalStateException ignored) {
                        }
                        playbackTrack.release();
                    }
                    done.run();
                }
                return;
            }
        }
    }

    public DispatchRunnable(Object target, Object payload, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.arg = arg;
    }

    /**
     * This constructor always builds kind 1.
     */
    public DispatchRunnable(DefaultScheduler scheduler, TransportContext transportContext, TransportScheduleCallback callback, EventInternal event) {
        this.kind = 1;
        this.callback = callback;
        this.target = scheduler;
        this.payload = transportContext;
        this.arg = event;
    }
}
