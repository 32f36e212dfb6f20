/*
 * Carries out one of many MainActivity actions, chosen by the integer code given to the
 * constructor; run switches on it and returns after that one branch. Branches range from view
 * updates and toasts to blocking work such as logout, account deletion and billing checks. Several
 * hand off by code: 9 posts 18 to the UI thread, 17 runs 20 on the activity's executor, and 20
 * posts 26 when it fails. Call-session branches change fields under callSession.stateLock and send
 * events or emit state only after releasing it. The accountCheckRunning flag keeps account
 * deletion to one run at a time.
 */
package app.actions;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.billing.BillingApi;
import app.billing.BillingStateStore;
import app.callflow.config.ReminderSettings;
import app.callflow.dialog.AppUtil;
import app.callflow.service.AudioRecorder;
import app.callflow.signal.EventChannel;
import app.callflow.signal.RealtimeEvents;
import app.callflow.state.Call;
import app.callflow.state.CallSession;
import app.callflow.state.CallState;
import app.callflow.state.CallUpdate;
import app.callflow.state.ListenerTextPair;
import app.callflow.state.MessageSink;
import app.callflow.state.MapPutHelper;
import app.callflow.text.SessionStatus;
import app.callflow.text.SessionStore;
import app.callflow.text.StatusMessage;
import app.callflow.text.UiUtil;
import app.moderation.HistoryStore;
import app.moderation.ReportState;
import app.sync.SyncManager;

import com.telteto.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    /**
     * Rereads the history list under HistoryStore.LOCK, copying its entries and requiring each to
     * be non-null. It then reloads the billing state into cachedState under BillingStateStore.LOCK
     * and refreshes the lists.
     */
    private void refreshCaches() {
        MainActivity mainActivity = this.activity;
        HistoryStore historyStore = mainActivity.historyStore;
        synchronized (HistoryStore.LOCK) {
            Collection entries = historyStore.load().items;
            ArrayList copy = new ArrayList(entries.size());
            for (Object entry : entries) {
                Objects.requireNonNull(entry);
                copy.add(entry);
            }
            Collections.unmodifiableList(copy);
        }
        BillingStateStore billingStore = mainActivity.billingStore;
        synchronized (BillingStateStore.LOCK) {
            billingStore.cachedState = billingStore.readState();
        }
        mainActivity.refreshLists();
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity mainActivity = this.activity;
                // While the session is speaking, code 0 only resumes speaking and changes no
                // state.
                if (mainActivity.callSession.isSpeaking()) {
                    mainActivity.callSession.resumeSpeaking();
                    return;
                }
                CallSession callSession = mainActivity.callSession;
                CallUpdate snapshotState;
                // The turn changes only when the call is ACTIVE, speakState is 1 and neither the
                // user nor speech is active; otherwise nothing is touched.
                synchronized (callSession.stateLock) {
                    if (callSession.state.state != CallState.ACTIVE) {
                        return;
                    }
                    if (callSession.speakState != 1) {
                        return;
                    }
                    if (callSession.userSpeaking || callSession.speechActive) {
                        return;
                    }
                    callSession.listenState = 1;
                    callSession.choiceMade = true;
                    // A set quietSince (anything but -1) drops the current speaker before
                    // speakState is chosen.
                    if (callSession.quietSince != -1L) {
                        callSession.currentSpeaker = null;
                    }
                    // speakState becomes 3 when there is neither a current speaker nor a playing
                    // id, and 2 otherwise; for example, a null speaker with playingId set gives 2.
                    callSession.speakState = (callSession.currentSpeaker == null && callSession.playingId == null) ? 3 : 2;
                    // A reply is queued only for state 3, and only when no wrap-up is pending.
                    if (callSession.speakState == 3 && !callSession.wrapUpPending) {
                        callSession.replyPending = true;
                    }
                    snapshotState = callSession.snapshotState();
                }
                // The clear-audio-buffer event and the state snapshot go out after the lock is
                // released, so neither runs while holding stateLock.
                callSession.mikaSink.send(RealtimeEvents.clearAudioBufferEvent());
                callSession.emitState(snapshotState);
                return;
            case 1:
                // View.GONE hides the overlay and frees its layout space.
                this.activity.overlayView.setVisibility(View.GONE);
                return;
            case 2:
                if (activity.autoScroll) {
                    // Scrolling to the content's height brings the view to the bottom; nothing
                    // happens when autoScroll is off.
                    activity.scrollView.scrollTo(0, activity.contentContainer.getHeight());
                    return;
                }
                return;
            case 3:
                CallSession callSession2 = this.activity.callSession;
                Objects.requireNonNull(callSession2);
                // StateTransitionTask with code 2 falls to its default branch, which resumes
                // speaking; code 14 does the same.
                StateTransitionTask stateTransitionTask = new StateTransitionTask(callSession2, 2);
                activity.runAction(stateTransitionTask);
                return;
            case 4:
                this.activity.setLoading(false);
                return;
            case 5:
                // getClass() throws on a null activity before the page is opened; codes 6 to 8 do
                // the same with other addresses.
                activity.getClass();
                activity.openUri(Uri.parse("https://app.example/privacy"));
                return;
            case 6:
                activity.getClass();
                activity.openUri(Uri.parse("https://app.example/terms"));
                return;
            case 7:
                activity.getClass();
                activity.openUri(Uri.parse("https://app.example/refund"));
                return;
            case 8:
                activity.getClass();
                activity.openUri(Uri.parse("mailto:contact@app.example"));
                return;
            case 9:
                // Code 9 defers to code 18 on the UI thread, which clears replaying and redraws
                // the call.
                activity.runOnUiThread(new MainActivityTask(activity, 18));
                return;
            case 10:
                CallSession callSession3 = this.activity.callSession;
                callSession3.getClass();
                ArrayList arrayList = new ArrayList();
                long epoch;
                CallUpdate publishState;
                synchronized (callSession3.stateLock) {
                    // Interrupting needs an ACTIVE call, a listening session not busy with user
                    // audio, and no user speech. It also needs something to cut off: a current
                    // speaker, mikaAudioOpen, renAudioOpen or active audio output. With none of
                    // these, it returns.
                    if (callSession3.state.state != CallState.ACTIVE || callSession3.userSpeaking || !callSession3.isListening() || callSession3.isBusyForUserAudio()
                            || callSession3.currentSpeaker == null && !callSession3.mikaAudioOpen && !callSession3.renAudioOpen && !callSession3.audioPlayer.outputActive.get()) {
                        return;
                    }
                    // cancelActiveReply fills arrayList with listener and text pairs, which are
                    // sent after the lock is released.
                    callSession3.cancelActiveReply(arrayList);
                    // The epoch is read inside the lock so the playback flush below matches the
                    // cancelled state.
                    epoch = callSession3.epoch.get();
                    Call call = callSession3.state;
                    ArrayList transcript = callSession3.transcript;
                    // The transcript is copied item by item, each required to be non-null, so the
                    // published state keeps its own unmodifiable list.
                    ArrayList transcriptCopy = new ArrayList(transcript.size());
                    int size = transcript.size();
                    for (int index = 0; index < size; index++) {
                        Object line = transcript.get(index);
                        Objects.requireNonNull(line);
                        transcriptCopy.add(line);
                    }
                    publishState = callSession3.publishState(CallSession.copyState(call, call.state, callSession3.currentSpeaker, callSession3.userSpeaking, Collections.unmodifiableList(transcriptCopy), callSession3.state.callId, callSession3.state.choices, callSession3.state.prompt));
                }
                // Order after the lock: flush playback for that epoch, send each queued event to
                // its listener's sink, then emit the new state.
                callSession3.audioPlayer.flushPlayback(epoch);
                for (Object item : arrayList) {
                    ListenerTextPair listenerTextPair = (ListenerTextPair) item;
                    MessageSink eventSink = callSession3.sinkFor(listenerTextPair.listener);
                    ((EventChannel) eventSink).send(listenerTextPair.text);
                }
                callSession3.emitState(publishState);
                return;
            case 11:
                // No redraw happens once the activity is finishing or destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.renderCall(activity.callSession.state);
                return;
            case 12:
                this.activity.refreshLists();
                return;
            case 13:
                activity.getApplicationContext();
                SessionStore sessionStore = activity.sessionStore;
                // For logout, the POST is sent only for a non-empty token. Any exception,
                // including one from a null token, is swallowed, and finally clears the session
                // either way.
                if (sessionStore != null) {
                    String token = sessionStore.getSessionToken();
                    try {
                        if (!token.isEmpty()) {
                            AppUtil.sendRequest("POST", "/api/auth/logout", token, "{}");
                        }
                    } catch (Exception ignored) {
                    } finally {
                        sessionStore.clearSession();
                    }
                }
                // After logout, billing status is fetched and settings are reloaded, and the
                // result is handed to the UI through MainActionRunnable code 1.
                BillingApi.fetchStatus(activity.getApplicationContext(), activity.billingStore);
                final ReminderSettings settings = activity.reloadSettings(true);
                activity.runOnUiThread(new MainActionRunnable(activity, settings, 1));
                return;
            case 14:
                CallSession callSession4 = this.activity.callSession;
                Objects.requireNonNull(callSession4);
                StateTransitionTask stateTransitionTask2 = new StateTransitionTask(callSession4, 2);
                activity.runAction(stateTransitionTask2);
                return;
            case 15:
                this.activity.setLoading(false);
                return;
            case 16:
                this.activity.overlayView.setVisibility(View.GONE);
                return;
            case 17:
                ExecutorService executorService = activity.executor;
                // compareAndSet lets only the caller that moves the flag from false to true start
                // a deletion; a running check or a shut-down executor ends here.
                if (executorService.isShutdown() || !activity.accountCheckRunning.compareAndSet(false, true)) {
                    return;
                }
                executorService.execute(new MainActivityTask(activity, 20));
                return;
            case 18:
                // When the activity is finishing or destroyed, replaying stays set.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.replaying = false;
                activity.renderCall(activity.callSession.state);
                return;
            case 19:
                this.activity.setLoading(false);
                return;
            case 20:
                try {
                    StatusMessage statusMessage = UiUtil.deleteAccount(activity.getApplicationContext(), activity.sessionStore, activity.billingStore);
                    // Only the DELETED status counts as deleted; any other status leaves local
                    // data alone.
                    boolean deleted = statusMessage.status == SessionStatus.DELETED;
                    // A deleted account wipes local state in order: audio player, recorder,
                    // settings, history (in memory and on disk), the credential file, language
                    // preferences and activity preferences.
                    if (deleted) {
                        // Playback and recording stop before any stored data is cleared.
                        com.google.android.gms.internal.play_billing.n_2 player = activity.audioPlayer;
                        if (player != null) {
                            player.stop();
                        }
                        AudioRecorder audioRecorder = activity.audioRecorder;
                        if (audioRecorder != null) {
                            audioRecorder.discard();
                        }
                        activity.reloadSettings(false);
                        HistoryStore historyStore = activity.historyStore;
                        if (historyStore != null) {
                            synchronized (HistoryStore.LOCK) {
                                // History is emptied in memory and its file removed while holding
                                // HistoryStore.LOCK; a failed delete is ignored so the wipe
                                // continues.
                                historyStore.state = new ReportState(Collections.EMPTY_SET, Collections.EMPTY_LIST);
                                try {
                                    Files.deleteIfExists(historyStore.path);
                                } catch (IOException ignored) {
                                }
                            }
                        }
                        Context applicationContext = activity.getApplicationContext();
                        File file = new File(applicationContext.getFilesDir(), "telteto_device_credential.json");
                        try {
                            // The credential file is removed only if present; the result of delete
                            // is not checked.
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (Throwable error) {
                            throw error;
                        }
                        Context applicationContext2 = activity.getApplicationContext();
                        if (applicationContext2 != null) {
                            // apply() clears the preferences in memory at once and writes to disk
                            // in the background.
                            applicationContext2.getApplicationContext().getSharedPreferences("telteto_language_prefs", Context.MODE_PRIVATE).edit().clear().apply();
                        }
                        activity.preferences.edit().clear().apply();
                    }
                    // DeleteResultUi receives the deleted flag and the status for every completed
                    // request, whether or not the account was deleted.
                    activity.runOnUiThread(new DeleteResultUi(activity, deleted, statusMessage, 0));
                    return;
                } catch (RuntimeException failure) {
                    // A RuntimeException posts code 26, which clears accountCheckRunning so a
                    // later deletion can start; no result UI is shown in that case.
                    activity.runOnUiThread(new MainActivityTask(activity, 26));
                    return;
                }
            case 21:
                // Clears the call session's memory and, when sync exists, marks it dirty.
                activity.callSession.clearMemory();
                SyncManager syncManager = activity.syncManager;
                if (syncManager != null) {
                    syncManager.markDirty();
                    return;
                }
                return;
            case 22:
                if (activity.isDestroyed()) {
                    return;
                }
                String language = activity.getUiLanguage();
                // Builds the failure message in twelve languages keyed by language code, then
                // shows the one UiUtil.localize picks for the UI language.
                HashMap hashMap = new HashMap(12);
                for (Map.Entry entry : new AbstractMap.SimpleImmutableEntry[]{new AbstractMap.SimpleImmutableEntry("ko", "표현을 저장하지 못했습니다."), new AbstractMap.SimpleImmutableEntry("en", "Couldn't save the expression."), new AbstractMap.SimpleImmutableEntry("ja", "表現を保存できませんでした。"), new AbstractMap.SimpleImmutableEntry("zh", "无法保存该表达。"), new AbstractMap.SimpleImmutableEntry("es", "No se pudo guardar la expresión."), new AbstractMap.SimpleImmutableEntry("fr", "Impossible d’enregistrer l’expression."), new AbstractMap.SimpleImmutableEntry("de", "Ausdruck konnte nicht gespeichert werden."), new AbstractMap.SimpleImmutableEntry("pt", "Não foi possível salvar a expressão."), new AbstractMap.SimpleImmutableEntry("it", "Impossibile salvare l’espressione."), new AbstractMap.SimpleImmutableEntry("ru", "Не удалось сохранить выражение."), new AbstractMap.SimpleImmutableEntry("vi", "Không thể lưu cách nói này."), new AbstractMap.SimpleImmutableEntry("id", "Ungkapan tidak dapat disimpan.")}) {
                    Object key = entry.getKey();
                    // A non-null return from putEntry throws IllegalArgumentException with a
                    // duplicate key message naming the key.
                    if (MapPutHelper.putEntry(key, entry, hashMap, key) != null) {
                        throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                    }
                }
                Toast.makeText(activity, UiUtil.localize(language, Collections.unmodifiableMap(hashMap)), Toast.LENGTH_SHORT).show();
                return;
            case 23:
                // Codes 23 and 24 differ only in the flag passed to switchMode.
                MainActivity.switchMode(this.activity, false);
                return;
            case 24:
                MainActivity.switchMode(this.activity, true);
                return;
            case 25:
                activity.reloadSettings(true);
                return;
            case 26:
                // Resets the deletion guard set by code 17.
                this.activity.accountCheckRunning.set(false);
                return;
            case 27:
                refreshCaches();
                return;
            case 28:
                // Fetches billing status and posts ActivityAction 4 only when it is allowed.
                if (BillingApi.fetchStatus(activity.getApplicationContext(), activity.billingStore).allowed()) {
                    activity.runOnUiThread(new ActivityAction(activity, 4));
                    return;
                }
                return;
            default:
                // Every code not listed above posts ActivityAction 6.
                activity.runOnUiThread(new ActivityAction(activity, 6));
                return;
        }
    }
}
