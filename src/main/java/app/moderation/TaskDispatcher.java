/*
 * Runs one of thirteen tasks from run(), chosen by kind: values 0 to 11 each have their own
 * branch, and every other value falls to the last one. Each branch casts first and second to the
 * types it expects, so whoever creates the task must pair each kind with matching objects, or
 * run() fails with ClassCastException. The branches send unresolved reports and mark them
 * resolved, finish a broadcast after a schedule refresh, apply a sign-in result, refresh a voice
 * catalog, apply a phrase chosen during a call, react to network errors and loss, render call
 * state, finish a job, run the audio playback loop and run a subscription update. Several branches
 * first check that the activity, request or call state they were made for is still current, and do
 * nothing if it is not.
 */
package app.moderation;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioTrack;
import android.net.Network;
import android.widget.Toast;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.internal.play_billing.n_2;
import com.telteto.app.MainActivity;
import com.telteto.app.study.StudyBootReceiver;

import app.actions.ActivityAction;
import app.actions.NetworkLossCallback;
import app.billing.BillingApi;
import app.billing.SubscriptionStatusUpdater;
import app.call.HttpCanceller;
import app.callflow.config.Assistance;
import app.callflow.dialog.AppUtil;
import app.callflow.service.ChunkData;
import app.callflow.service.ClampedDecrement;
import app.callflow.service.QueueItem;
import app.callflow.service.TimedTask;
import app.callflow.service.VoiceAudioEngine;
import app.callflow.signal.EventChannel;
import app.callflow.signal.RealtimeEvents;
import app.callflow.state.CallSetup;
import app.callflow.state.Call;
import app.callflow.state.CallSession;
import app.callflow.state.CallState;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.state.Line;
import app.callflow.state.ListenerTextPair;
import app.callflow.state.LocaleDetails;
import app.callflow.state.Speaker;
import app.callflow.state.CallUpdate;
import app.callflow.text.SignInResult;
import app.callflow.text.StampedValue;
import app.callflow.text.UiUtil;
import app.zalreren.CallConfigLoader;
import app.zalreren.ZalreRenNotifier;
import app.core.TaskHolder;
import app.sync.SyncManager;
import app.sync.SyncTask;
import app.voice.VoiceCatalog;
import app.voice.VoiceCatalogCache;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class TaskDispatcher implements Runnable {
    /**
     * Payload objects whose types depend on kind; each branch of run() casts them to what it
     * needs.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    /**
     * Drains queue on the calling thread until outputRunning is false, the thread is
     * interrupted, or playbackTrack no longer refers to audioTrack.
     */
    private void pollPlayback() {
        VoiceAudioEngine engine = (VoiceAudioEngine) this.first;
        AudioTrack audioTrack = (AudioTrack) this.second;
        while (engine.outputRunning.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // The 120 ms timeout wakes the loop even when nothing is queued, so the running
                // flag, the interrupt status and the idle check below are rechecked about that
                // often.
                QueueItem nextQueueItem = (QueueItem) engine.queue.poll(120L, TimeUnit.MILLISECONDS);
                if (Thread.currentThread().isInterrupted()) break;
                if (nextQueueItem != null) {
                    if (nextQueueItem instanceof ChunkData) {
                        ChunkData chunkData = (ChunkData) nextQueueItem;
                        // Every chunk taken off the queue updates queuedFrames through
                        // ClampedDecrement, including chunks that the next line drops, so the
                        // counter follows what is left in the queue.
                        engine.queuedFrames.updateAndGet(new ClampedDecrement());
                        // A chunk stamped with an older generation is thrown away unplayed, so
                        // bumping generation drops everything queued before the bump.
                        if (chunkData.time != engine.generation.get()) continue;
                        engine.writePlayback(audioTrack, chunkData);
                        continue;
                    }
                    if (nextQueueItem instanceof TimedTask) {
                        TimedTask waitItem = (TimedTask) nextQueueItem;
                        // After waiting on the track for this item's time, the action runs only if
                        // the same track, generation and running flag still hold under queueLock.
                        // It then runs after the lock is released, and not at all once the thread
                        // has been interrupted.
                        engine.awaitPlaybackDrain(audioTrack, waitItem.time);
                        boolean stillCurrent = true;
                        synchronized (engine.queueLock) {
                            if (engine.playbackTrack != audioTrack || waitItem.time != engine.generation.get()
                                    || !engine.outputRunning.get()) {
                                stillCurrent = false;
                            }
                            if (stillCurrent) {
                                engine.setOutputActive(false);
                            }
                        }
                        if (stillCurrent && !Thread.currentThread().isInterrupted()) {
                            waitItem.action.run();
                        }
                    }
                    // Queue items of any other type are taken off the queue and ignored.
                    continue;
                }
                // Nothing queued: output stays active only while written frames are still playing.
                synchronized (engine.queueLock) {
                    if (engine.playbackTrack == audioTrack) {
                        // Head position is read as an unsigned 32-bit count. For example, with
                        // playbackFrames at 4800, a head at 4000 keeps output active and a head at
                        // 4800 turns it off.
                        engine.setOutputActive(
                                Integer.toUnsignedLong(audioTrack.getPlaybackHeadPosition()) < engine.playbackFrames);
                        // If another track has replaced this one, control skips this continue and
                        // reaches the break below, which ends the loop.
                        continue;
                    }
                }
            }
            catch (InterruptedException interruptedException) {
            }
            catch (Exception exception) {
                // Any other exception turns output off if this track is still current and then
                // keeps looping, so one failed write or wait does not stop playback handling.
                synchronized (engine.queueLock) {
                    if (engine.playbackTrack == audioTrack) {
                        engine.setOutputActive(false);
                    }
                    continue;
                }
            }
            // Reached only after an interrupted poll or after the track was replaced; both cases
            // end the loop.
            break;
        }
        // However the loop ended, output is left inactive unless a newer track has taken over.
        synchronized (engine.queueLock) {
            if (engine.playbackTrack == audioTrack) {
                engine.setOutputActive(false);
            }
        }
    }

    @Override
    public void run() {
        switch (this.kind) {
            // Sends each unresolved report to the server in turn, and marks every report that
            // succeeds as resolved in HistoryStore.
            case 0: {
                Context context = (Context) this.first;
                HistoryStore historyStore = (HistoryStore) this.second;
                List<ReportRecord> list;
                // Takes an immutable snapshot of the unresolved records under the lock, so the
                // network calls below run without holding it.
                synchronized (HistoryStore.LOCK) {
                    ArrayList<ReportRecord> unresolved = new ArrayList<>();
                    for (ReportRecord reportRecord : historyStore.load().items) {
                        if (!reportRecord.resolved) {
                            unresolved.add(reportRecord);
                        }
                    }
                    list = List.copyOf(unresolved);
                }
                if (list.isEmpty()) break;
                TaskHolder taskHolder = new TaskHolder(context);
                StampedValue stampedValue = null;
                // Loads a stored session from the holder's file: a JSON object with baseUrl,
                // sessionToken and expiresAtMs. An empty file is left as it is. A URL that
                // normalizeUrl rejects, a blank token, an expiry at or before now, or a parse
                // failure deletes the file and leaves stampedValue null. A missing expiresAtMs
                // reads as 0, so such a session always counts as expired.
                synchronized (taskHolder) {
                    if (((File) taskHolder.target).exists()) {
                        try {
                            String text = new String(TaskHolder.readFileBytes((File) taskHolder.target), StandardCharsets.UTF_8).trim();
                            if (!text.isEmpty()) {
                                JSONObject json = UiUtil.parseJsonObject(text);
                                String baseUrl = TaskHolder.normalizeUrl(json.optString("baseUrl", ""));
                                String sessionToken = json.optString("sessionToken", "").trim();
                                long expiresAtMs = json.optLong("expiresAtMs", 0L);
                                if (baseUrl == null || sessionToken.isEmpty()) {
                                    taskHolder.deleteFile();
                                } else {
                                    // Holds the expiry, base URL and token; below, key is used as
                                    // the base URL and value as the session token.
                                    StampedValue stored = new StampedValue(expiresAtMs, baseUrl, sessionToken);
                                    long currentTimeMillis = System.currentTimeMillis();
                                    if (TaskHolder.isNullOrBlank(baseUrl) || TaskHolder.isNullOrBlank(sessionToken)
                                            || expiresAtMs <= currentTimeMillis || TaskHolder.normalizeUrl(baseUrl) == null) {
                                        taskHolder.deleteFile();
                                    } else {
                                        stampedValue = stored;
                                    }
                                }
                            }
                        }
                        catch (Exception exception) {
                            taskHolder.deleteFile();
                        }
                    }
                }
                // One user token serves every record, unless the retry below swaps it for a guest
                // token.
                String userToken = BillingApi.loadUserToken(context);
                boolean retried = false;
                for (ReportRecord reportRecord : list) {
                    // With a valid stored session, the report goes to that session's base URL with
                    // its token; otherwise it goes to the default URL, normalized when
                    // normalizeUrl accepts it, with no session token.
                    String sessionToken = stampedValue != null ? stampedValue.value : null;
                    int result;
                    if (stampedValue != null) {
                        String baseUrl = stampedValue.key;
                        try {
                            result = UiUtil.sendReport(baseUrl, sessionToken, userToken, reportRecord);
                        }
                        catch (Exception exception) {
                            // Any exception counts as result 3, which ends the batch at the check
                            // after the retry.
                            result = 3;
                        }
                    } else {
                        String baseUrl = "https://api.example";
                        String normalized = TaskHolder.normalizeUrl("https://api.example");
                        if (normalized != null) {
                            baseUrl = normalized;
                        }
                        try {
                            result = UiUtil.sendReport(baseUrl, null, userToken, reportRecord);
                        }
                        catch (Exception exception) {
                            result = 3;
                        }
                    }
                    // On a result of 4, retry once with another token.
                    if (result == 4 && !retried) {
                        String guestToken = BillingApi.obtainGuestToken(context, userToken);
                        if (!guestToken.isEmpty() && !guestToken.equals(userToken)) {
                            int retryResult = 3;
                            String retrySessionToken = stampedValue != null ? stampedValue.value : null;
                            if (stampedValue != null) {
                                String baseUrl = stampedValue.key;
                                try {
                                    retryResult = UiUtil.sendReport(baseUrl, retrySessionToken, guestToken, reportRecord);
                                }
                                catch (Exception exception) {
                                    // keeps the failure code
                                }
                            } else {
                                String baseUrl = "https://api.example";
                                String normalized = TaskHolder.normalizeUrl("https://api.example");
                                if (normalized != null) {
                                    baseUrl = normalized;
                                }
                                try {
                                    retryResult = UiUtil.sendReport(baseUrl, null, guestToken, reportRecord);
                                }
                                catch (Exception exception) {
                                    // keeps the failure code
                                }
                            }
                            userToken = guestToken;
                            result = retryResult;
                        }
                        retried = true;
                    }
                    // Only results 1 and 2 count as sent. Any other result ends the whole task,
                    // leaving this record and all later ones unresolved for a later run, while
                    // earlier records stay marked.
                    if (result != 1 && result != 2) return;
                    String targetId = reportRecord.targetId;
                    // A record with a blank targetId is sent but cannot be matched, so it stays
                    // unresolved.
                    if (targetId == null || targetId.trim().isEmpty()) continue;
                    // Reloads the state under the lock instead of reusing the snapshot, so records
                    // added in the meantime are kept. Every unresolved record with this targetId
                    // is replaced by a resolved copy. For example, with items A(t1, open), B(t1,
                    // resolved) and C(t2, open) and target t1, only A changes. The state is saved
                    // only if something changed.
                    synchronized (HistoryStore.LOCK) {
                        ReportState reportState = historyStore.load();
                        ArrayList<ReportRecord> arrayList = new ArrayList<>(reportState.items.size());
                        boolean changed = false;
                        for (ReportRecord reportRecord2 : reportState.items) {
                            if (targetId.equals(reportRecord2.targetId) && !reportRecord2.resolved) {
                                arrayList.add(new ReportRecord(reportRecord2.targetId, reportRecord2.detail,
                                        reportRecord2.comment, reportRecord2.source, reportRecord2.context,
                                        reportRecord2.language, reportRecord2.category, reportRecord2.reason,
                                        reportRecord2.createdAt, true));
                                changed = true;
                            } else {
                                arrayList.add(reportRecord2);
                            }
                        }
                        if (changed) {
                            historyStore.save(new ReportState(reportState.keys, arrayList));
                        }
                    }
                }
                break;
            }
            // Calls ZalreRenNotifier.refreshSchedule with the config loaded by CallConfigLoader.
            // The finally block finishes the pending broadcast result even when loading or
            // refreshing throws, as an asynchronous receiver must.
            case 1: {
                Context context = (Context) this.first;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.second;
                try {
                    Context applicationContext = context.getApplicationContext();
                    ZalreRenNotifier.refreshSchedule(applicationContext,
                            new CallConfigLoader(applicationContext).load());
                }
                finally {
                    pendingResult.finish();
                }
                break;
            }
            // Deletes the file held in first, ignoring whether that succeeds, then calls
            // requestEnded(false) on second.
            case 2: {
                ((File) this.first).delete();
                ((n_2) this.second).requestEnded(false);
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.first;
                SignInResult signInResult = (SignInResult) this.second;
                // signingIn is cleared before the lifecycle check, so it resets even when the
                // activity is already finishing and nothing else runs.
                activity.signingIn = false;
                if (activity.isFinishing() || activity.isDestroyed()) break;
                boolean newUser = signInResult.newUser;
                String message = signInResult.message;
                // When newUser is false, any queued pendingAction is discarded instead of run. The
                // message is shown unless shouldSuppressToast says otherwise.
                if (!newUser) {
                    activity.pendingAction = null;
                    activity.refreshMainView();
                    if (MainActivity.shouldSuppressToast(message)) break;
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    break;
                }
                // On success, the sign-in dialog is closed and dropped, and a confirmation toast
                // is shown, localized when the normalized UI language is ko or ja and in English
                // otherwise. Purchases are then queried and a sync is started.
                if (activity.signInDialog != null && activity.signInDialog.isShowing()) {
                    activity.signInDialog.dismiss();
                    activity.signInDialog = null;
                }
                activity.onSignedIn();
                String language = Languages.normalizeLanguage(activity.getUiLanguage());
                String text = language.equals("ko") ? "계정이 연결되었습니다" : (language.equals("ja") ? "アカウントを連携しました" : "Signed in");
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                if (activity.billing != null) {
                    activity.billing.queryPurchases(false);
                }
                SyncManager syncManager = activity.syncManager;
                if (syncManager != null) {
                    ActivityAction activityAction = new ActivityAction(activity, 0);
                    ExecutorService executorService = (ExecutorService) syncManager.executor;
                    // A shut-down executor is skipped here, since it would reject the task with
                    // RejectedExecutionException.
                    if (!executorService.isShutdown()) {
                        executorService.execute(new SyncTask(syncManager, activityAction, 1));
                    }
                }
                // pendingAction is cleared before it runs, so it runs at most once here, and any
                // action it queues in turn is kept for later.
                Runnable pendingAction = activity.pendingAction;
                activity.pendingAction = null;
                if (pendingAction != null) {
                    pendingAction.run();
                }
                activity.refreshMainView();
                break;
            }
            // Refreshes the voice catalog for a language, unless the cached copy is less than an
            // hour old.
            case 4: {
                Context context = (Context) this.first;
                String language = (String) this.second;
                // The cache is read before the null and language checks; the fetch below happens
                // only for a non-null context and a supported language.
                VoiceCatalog voiceCatalog = VoiceCatalogCache.readCached(context, language);
                if (context == null || !Languages.isSupported(language)) break;
                Long savedAt = VoiceCatalogCache.cacheTimes.get(Languages.normalizeLanguage(language));
                if (voiceCatalog != null) {
                    long fetchedAt = savedAt == null ? 0L : savedAt;
                    long currentTimeMillis = System.currentTimeMillis();
                    // A cached catalog fetched within the last hour is still fresh.
                    if (fetchedAt > 0L && currentTimeMillis >= fetchedAt && currentTimeMillis - fetchedAt < 3600000L) {
                        break;
                    }
                }
                VoiceCatalogCache.fetchVoices(context, language);
                break;
            }
            // Applies the phrase the user picked during a call, given as LocaleDetails with
            // nativeName, englishName, koreanName and flag.
            case 5: {
                MainActivity activity = (MainActivity) this.first;
                LocaleDetails localeDetails = (LocaleDetails) this.second;
                CallSession callSession = activity.callSession;
                List<ListenerTextPair> list = new ArrayList<>();
                long followUpSessionEpoch;
                long followUpEpoch;
                CallUpdate stateChange;
                synchronized (callSession.stateLock) {
                    CallSetup activeCall = callSession.activeCall;
                    // The choice is ignored unless the call is ACTIVE, mikaReady and renReady are
                    // set, the call has started, canRespond allows it, and no one is speaking or
                    // playing audio. If any check fails, the method returns with nothing changed.
                    if (activeCall == null || callSession.state.state != CallState.ACTIVE || !callSession.mikaReady
                            || !callSession.renReady || !callSession.callStarted || !callSession.canRespond()
                            || callSession.currentSpeaker != null || callSession.mikaAudioOpen || callSession.renAudioOpen
                            || callSession.userSpeaking || callSession.speechActive
                            || callSession.audioPlayer.outputActive.get()) {
                        return;
                    }
                    LanguagePair languages = activeCall.pair;
                    String nativeName = localeDetails.nativeName == null ? "" : localeDetails.nativeName.trim();
                    String englishName = localeDetails.englishName == null ? "" : localeDetails.englishName.trim();
                    // Both the native and the English name must be non-blank; the Korean name and
                    // the flag may be empty.
                    if (nativeName.isEmpty() || englishName.isEmpty()) {
                        return;
                    }
                    String koreanName = localeDetails.koreanName == null ? "" : localeDetails.koreanName.trim();
                    String flag = localeDetails.flag == null ? "" : localeDetails.flag.trim();
                    // Resets the turn-tracking fields and clears bufferedEvents before the choice
                    // is recorded.
                    callSession.speakState = 1;
                    callSession.listenState = 1;
                    callSession.wrapUpPending = false;
                    callSession.replyPending = true;
                    callSession.nextAction = 1;
                    callSession.quietSince = -1L;
                    callSession.bufferedEvents.clear();
                    // A null assistLevel counts as NONE. A level of at least 1 is kept, and
                    // anything lower becomes CHOICE.
                    Assistance assistance = callSession.assistLevel == null ? Assistance.NONE : callSession.assistLevel;
                    callSession.assistLevel = 1 <= assistance.level ? assistance : Assistance.CHOICE;
                    callSession.choiceMade = false;
                    // The native name is stored as the answer and as a user line, while the
                    // transcript shows the English name after a pointing-hand marker.
                    callSession.lastAnswer = nativeName;
                    callSession.lastAssessedNote = koreanName;
                    callSession.lastAssessedTarget = flag;
                    callSession.userLines.add(nativeName);
                    callSession.addRecentLine(CallSession.speakerLabel(languages, Speaker.USER) + ": " + nativeName);
                    callSession.transcript.add(new Line(callSession.nextLineId(), Speaker.USER, "👉 " + englishName, false));
                    String choicePrompt = UiUtil.buildChoicePrompt(languages.nativeLanguage, englishName, koreanName);
                    // When activeCall.active is set, Ren speaks next. Only a clear-buffer event
                    // goes to Mika, the choice prompt is dropped, and the current epochs are
                    // captured for a follow-up.
                    if (activeCall.active) {
                        callSession.currentSpeaker = Speaker.REN;
                        callSession.resumeFlag = true;
                        followUpSessionEpoch = callSession.sessionEpoch.get();
                        followUpEpoch = callSession.epoch.get();
                        list.add(new ListenerTextPair(Speaker.MIKA, RealtimeEvents.clearAudioBufferEvent()));
                        choicePrompt = null;
                    } else {
                        // Otherwise Mika speaks next. After its buffer is cleared, Mika receives a
                        // director note quoting both names and then a create-response event, in
                        // that order, and becomes the pending speaker awaiting an answer.
                        String directorNote = "The learner chose this move in " + Languages.englishNameOf(languages.learningLanguage) + ": 「" + nativeName + "」. Back up their choice enthusiastically toward Ren in ONE short lively beat that naturally echoes 「" + englishName + "」, and stop so Ren can answer. " + AppUtil.lengthGuidance(languages);
                        Speaker speaker = Speaker.MIKA;
                        callSession.currentSpeaker = speaker;
                        callSession.pendingSpeaker = speaker;
                        callSession.awaitingAnswer = true;
                        callSession.hintDisplayed = false;
                        callSession.resumeFlag = true;
                        list.add(new ListenerTextPair(speaker, RealtimeEvents.clearAudioBufferEvent()));
                        list.add(new ListenerTextPair(speaker, RealtimeEvents.directorText(directorNote)));
                        list.add(new ListenerTextPair(speaker, RealtimeEvents.createResponseEvent()));
                        // -1 means no follow-up is scheduled, which is what the followUpEpoch >= 0
                        // check below tests.
                        followUpSessionEpoch = -1L;
                        followUpEpoch = -1L;
                    }
                    Call oldState = callSession.state;
                    CallState callState = callSession.state.state;
                    Speaker speaker = callSession.currentSpeaker;
                    // The published state gets an immutable copy of the transcript, not the live
                    // list.
                    List<Line> transcript = List.copyOf(callSession.transcript);
                    stateChange = callSession.publishState(CallSession.copyState(oldState, callState, speaker, false, transcript, choicePrompt, callSession.state.choices, null));
                }
                // Events are sent in the order they were added, and state is emitted and the
                // follow-up scheduled, only after stateLock is released.
                for (ListenerTextPair listenerTextPair : list) {
                    ((EventChannel) callSession.sinkFor(listenerTextPair.listener)).send(listenerTextPair.text);
                }
                callSession.emitState(stateChange);
                if (followUpEpoch >= 0L) {
                    callSession.scheduleFollowUp(followUpSessionEpoch, followUpEpoch);
                }
                break;
            }
            case 6: {
                HttpCanceller httpCanceller = (HttpCanceller) this.first;
                Runnable runnable = (Runnable) this.second;
                // The wrapped runnable is skipped once the request has been cancelled.
                if (!httpCanceller.cancelled.get()) {
                    runnable.run();
                }
                break;
            }
            case 7: {
                MainActivity activity = (MainActivity) this.first;
                HttpCanceller activeRequest = (HttpCanceller) this.second;
                // Shows the network error only if this request is still the activity's current
                // one, the activity is resumed and alive, and the call is still in ERROR_NETWORK;
                // a stale callback does nothing.
                if (activeRequest != activity.activeRequest || !activity.resumed || activity.isFinishing() || activity.isDestroyed()) break;
                if (activity.callSession.state.state != CallState.ERROR_NETWORK) break;
                activity.showNetworkError(true);
                break;
            }
            case 8: {
                MainActivity activity = (MainActivity) this.first;
                Call call = (Call) this.second;
                // Identity check: a call state that has since been replaced is not rendered, so a
                // late update cannot overwrite newer state.
                if (call != activity.callSession.state) break;
                activity.renderCall(call);
                break;
            }
            case 9: {
                NetworkLossCallback callback = (NetworkLossCallback) this.first;
                Network lostNetwork = (Network) this.second;
                Network activeNetwork = callback.activity.connectivityManager.getActiveNetwork();
                // Ignores the loss when some other network is active; a null active network, or
                // the lost one itself, counts as lost connectivity.
                if (activeNetwork != null && !activeNetwork.equals(lostNetwork)) break;
                CallState callState = callback.activity.callSession.state.state;
                // Only an ACTIVE or CONNECTING call is torn down. The current request is
                // cancelled, both sinks are disconnected, and an error is reported for the current
                // session epoch with a message in the UI language.
                if (callState != CallState.ACTIVE && callState != CallState.CONNECTING) break;
                HttpCanceller httpCanceller = callback.activity.activeRequest;
                if (httpCanceller != null) {
                    httpCanceller.cancel();
                }
                callback.activity.callSession.mikaSink.disconnect();
                callback.activity.callSession.renSink.disconnect();
                MainActivity mainActivity = callback.activity;
                CallSession callSession = mainActivity.callSession;
                String message = UiUtil.networkErrorMessage(mainActivity.getUiLanguage());
                callSession.reportError(callSession.sessionEpoch.get(), message);
                break;
            }
            case 10: {
                JobService jobService = (JobInfoSchedulerService) this.first;
                JobParameters jobParameters = (JobParameters) this.second;
                // false tells the job scheduler not to reschedule this job.
                jobService.jobFinished(jobParameters, false);
                break;
            }
            case 11: {
                // Blocks this thread until the playback loop ends.
                this.pollPlayback();
                break;
            }
            default: {
                // Every kind above 11 or below 0 lands here. The subscription update runs only
                // while the activity is neither finishing nor destroyed.
                MainActivity activity = (MainActivity) this.first;
                SubscriptionStatusUpdater updater = (SubscriptionStatusUpdater) this.second;
                if (activity.isFinishing() || activity.isDestroyed()) break;
                updater.run();
            }
        }
    }

    /**
     * Arguments come in the order kind, first, second, and first and second must match the types
     * that the chosen branch casts to.
     */
    public TaskDispatcher(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
