/*
 * Handles the outcome of a call-setup request on the activity, after checking that the request was
 * not cancelled and the activity is still alive. The outcome's runtime type picks a branch. Call
 * details start the audio engine, choose up to three past review entries that match the scenario,
 * and publish the connecting call before opening both realtime sinks. The sign-in, free-limit,
 * realtime-unavailable and call-report outcomes stop the engine and then sign in, restart, show a
 * dialog or toast, or publish an error state. The stored epoch is checked under
 * callSession.stateLock so that a stale result cannot change a newer session.
 */
package app.actions;

import android.media.AudioManager;
import android.widget.Toast;

import actions.ActivityCallback;

import app.billing.BillingState;
import app.call.AssistOutcome;
import app.call.CallDetails;
import app.call.CallFailure;
import app.call.FreeLimitReached;
import app.call.RealtimeUnavailable;
import app.call.CallReport;
import app.call.SignInRequired;
import app.call.HttpCanceller;
import app.callflow.config.Assistance;
import app.callflow.config.ReminderSettings;
import app.callflow.dialog.AppUtil;
import app.memory.Candidate;
import app.callflow.match.KeywordMatcher;
import app.callflow.match.ScoreKey;
import app.callflow.match.ScoredCandidate;
import app.callflow.service.AudioFocusException;
import app.callflow.service.AudioRecorder;
import app.callflow.signal.TaskRunner;
import app.callflow.state.ActionCallback;
import app.callflow.state.Call;
import app.callflow.state.CallSession;
import app.callflow.state.CallState;
import app.callflow.state.CallUpdate;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.state.MapPutHelper;
import app.callflow.state.RealtimeEventListener;
import app.callflow.state.Scenario;
import app.callflow.state.Speaker;
import app.callflow.state.StopReason;
import app.callflow.state.CallSetup;
import app.callflow.text.SessionStore;
import app.callflow.text.UiUtil;
import app.memory.TimestampKey;
import com.telteto.app.MainActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ConversationTask implements Runnable {

    /**
     * Target of every UI, audio and session change; run does nothing once it is finishing or
     * destroyed.
     */
    public final MainActivity activity;
    /**
     * Only its cancelled flag is read: it is checked before any work and is also handed to the
     * engine's fourth start callback.
     */
    public final HttpCanceller canceller;
    /**
     * Request result; its runtime type alone decides which branch of run executes, and an
     * unmatched type does nothing beyond resetCallUi.
     */
    public final AssistOutcome outcome;
    public final CallKey avatar;
    /**
     * Session epoch captured when the request began; compared with callSession.sessionEpoch so
     * results from an older attempt are dropped and errors are reported against the right session.
     */
    public final long epoch;
    /**
     * May be null on the call-details path, where the learning language then falls back to "ja",
     * but pair.nativeLanguage is read directly in the error and sign-in branches.
     */
    public final LanguagePair pair;
    public final Scenario scenario;

    /**
     * Only stores the values; all work happens in run on whatever thread executes this Runnable.
     */
    public ConversationTask(MainActivity mainActivity, HttpCanceller httpCanceller, AssistOutcome assistOutcome, CallKey avatar, long epoch, LanguagePair languagePair, Scenario scenario) {
        this.activity = mainActivity;
        this.canceller = httpCanceller;
        this.outcome = assistOutcome;
        this.avatar = avatar;
        this.epoch = epoch;
        this.pair = languagePair;
        this.scenario = scenario;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        AssistOutcome pollResponse = this.outcome;
        long epoch = this.epoch;
        LanguagePair pair = this.pair;
        Scenario scenario = this.scenario;
        // A cancelled request or a dead activity ends here without touching the UI, so a late
        // network result cannot revive a closed screen.
        if (!canceller.cancelled.get() && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            // Clears the call UI before every branch, including outcome types that are not handled
            // below.
            mainActivity.resetCallUi();
            if (pollResponse instanceof CallDetails) {
                CallDetails loaded = (CallDetails) pollResponse;
                // Call details arriving after the user left the connecting state are ignored; the
                // return further down skips engine start entirely.
                if (mainActivity.callSession.state.state == CallState.CONNECTING) {
                    // Remembered on the activity before the engine starts, so the avatar is set
                    // even if audio start then fails.
                    mainActivity.renAvatar = this.avatar;
                    int maxSeconds = loaded.maxSeconds;
                    // Seconds become milliseconds, and zero or negative means no limit: maxSeconds
                    // 300 gives 300000, while 0 or -5 gives 0.
                    mainActivity.callLimitMillis = maxSeconds > 0 ? maxSeconds * 1000L : 0L;
                    // Both flags are cleared before the engine starts; audioReady is expected to
                    // be set again by the engine's callbacks.
                    mainActivity.requestPending = false;
                    mainActivity.audioReady = false;
                    try {
                        // Routes the hardware volume keys to the voice-call stream for the rest of
                        // the call.
                        mainActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        AudioRecorder recorder = mainActivity.audioRecorder;
                        if (recorder != null) {
                            // Recording starts before engine.start and the recorder is attached to
                            // the engine only when one exists. A null recorder leaves
                            // engine.frameListener as it was.
                            recorder.startRecording(mainActivity.recordingName);
                            // Reads the field again rather than using recorder; both name the same
                            // object at this point.
                            mainActivity.engine.frameListener = mainActivity.audioRecorder;
                        }
                        // The four callbacks are created fresh for this attempt; ResultConsumer
                        // gets the epoch so engine results can be tied to this session.
                        mainActivity.engine.start(
                                new ActivityCallback(mainActivity, 2),
                                new MainActivityTask(mainActivity, 10),
                                new ResultConsumer(mainActivity, epoch),
                                new androidx.activity.f_2(15, mainActivity, canceller.cancelled));
                    } catch (AudioFocusException ex) {
                        // Rollback order on failure: detach the recorder, discard the partial
                        // recording, stop the engine, clear audioBusy, then report an error to the
                        // session under this epoch.
                        mainActivity.engine.frameListener = null;
                        AudioRecorder recorder = mainActivity.audioRecorder;
                        if (recorder != null)
                            recorder.discard();
                        mainActivity.engine.stop();
                        mainActivity.audioBusy = false;
                        CallSession session = mainActivity.callSession;
                        String nativeLanguage = pair.nativeLanguage;
                        // Localized message for audio held by another call or app; UiUtil.localize
                        // picks the entry by the native language.
                        Map.Entry[] entryArr = new Map.Entry[12];
                        entryArr[0] = new AbstractMap.SimpleImmutableEntry("ko", "다른 통화나 앱이 오디오를 사용 중이에요. 끝난 뒤 다시 시작해 주세요.");
                        entryArr[1] = new AbstractMap.SimpleImmutableEntry("en", "Another call or app is using the audio. Start again when it's finished.");
                        entryArr[2] = new AbstractMap.SimpleImmutableEntry("ja", "別の通話やアプリが音声を使用中です。終わってからもう一度始めてください。");
                        entryArr[3] = new AbstractMap.SimpleImmutableEntry("zh", "其他通话或应用正在使用音频，请结束后再重新开始。");
                        entryArr[4] = new AbstractMap.SimpleImmutableEntry("es", "Otra llamada o app está usando el audio. Vuelve a empezar cuando termine.");
                        entryArr[5] = new AbstractMap.SimpleImmutableEntry("fr", "Un autre appel ou une autre app utilise l’audio. Recommencez une fois terminé.");
                        entryArr[6] = new AbstractMap.SimpleImmutableEntry("de", "Ein anderer Anruf oder eine andere App nutzt gerade das Audio. Starte erneut, sobald das vorbei ist.");
                        entryArr[7] = new AbstractMap.SimpleImmutableEntry("pt", "Outra chamada ou app está usando o áudio. Comece de novo quando terminar.");
                        entryArr[8] = new AbstractMap.SimpleImmutableEntry("it", "Un’altra chiamata o app sta usando l’audio. Ricomincia quando ha finito.");
                        entryArr[9] = new AbstractMap.SimpleImmutableEntry("ru", "Звук занят другим звонком или приложением. Начните снова, когда он освободится.");
                        entryArr[10] = new AbstractMap.SimpleImmutableEntry("vi", "Một cuộc gọi hoặc ứng dụng khác đang dùng âm thanh. Hãy bắt đầu lại khi nó kết thúc.");
                        entryArr[11] = new AbstractMap.SimpleImmutableEntry("id", "Panggilan atau aplikasi lain sedang memakai audio. Mulai lagi setelah selesai.");
                        HashMap map = new HashMap<>(12);
                        for (int i = 0; i < 12; i++) {
                            Map.Entry entry = entryArr[i];
                            Object key = entry.getKey();
                            // A non-null result from putEntry is treated as a repeated language
                            // key and throws, so each language code may appear only once.
                            if (MapPutHelper.putEntry(key, entry, map, key) != null) {
                                throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                            }
                        }
                        // Aborts the call start; nothing below runs, and the session is never
                        // marked connecting with a call setup.
                        session.reportError(epoch, UiUtil.localize(nativeLanguage, Collections.unmodifiableMap(map)));
                        return;
                    } catch (RuntimeException ex) {
                        // Any other runtime failure during recorder or engine start gets the same
                        // rollback but a generic message saying the device call audio could not
                        // start.
                        mainActivity.engine.frameListener = null;
                        AudioRecorder recorder = mainActivity.audioRecorder;
                        if (recorder != null)
                            recorder.discard();
                        mainActivity.engine.stop();
                        mainActivity.audioBusy = false;
                        CallSession session = mainActivity.callSession;
                        String nativeLanguage = pair.nativeLanguage;
                        Map.Entry[] entryArr = new Map.Entry[12];
                        entryArr[0] = new AbstractMap.SimpleImmutableEntry("ko", "기기의 통화 오디오를 시작하지 못했습니다.");
                        entryArr[1] = new AbstractMap.SimpleImmutableEntry("en", "Couldn't start the device's call audio.");
                        entryArr[2] = new AbstractMap.SimpleImmutableEntry("ja", "端末の通話音声を開始できませんでした。");
                        entryArr[3] = new AbstractMap.SimpleImmutableEntry("zh", "无法启动设备的通话音频。");
                        entryArr[4] = new AbstractMap.SimpleImmutableEntry("es", "No se pudo iniciar el audio de llamada del dispositivo.");
                        entryArr[5] = new AbstractMap.SimpleImmutableEntry("fr", "Impossible de démarrer l’audio d’appel de l’appareil.");
                        entryArr[6] = new AbstractMap.SimpleImmutableEntry("de", "Das Gesprächsaudio des Geräts konnte nicht gestartet werden.");
                        entryArr[7] = new AbstractMap.SimpleImmutableEntry("pt", "Não foi possível iniciar o áudio de chamada do aparelho.");
                        entryArr[8] = new AbstractMap.SimpleImmutableEntry("it", "Impossibile avviare l’audio di chiamata del dispositivo.");
                        entryArr[9] = new AbstractMap.SimpleImmutableEntry("ru", "Не удалось запустить звук звонка на устройстве.");
                        entryArr[10] = new AbstractMap.SimpleImmutableEntry("vi", "Không thể khởi động âm thanh cuộc gọi của thiết bị.");
                        entryArr[11] = new AbstractMap.SimpleImmutableEntry("id", "Audio panggilan perangkat tidak dapat dimulai.");
                        HashMap map = new HashMap<>(12);
                        for (int i = 0; i < 12; i++) {
                            Map.Entry entry = entryArr[i];
                            Object key = entry.getKey();
                            if (MapPutHelper.putEntry(key, entry, map, key) != null) {
                                throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                            }
                        }
                        // Return mirrors the focus case: no call setup is published and the sinks
                        // are never opened.
                        session.reportError(epoch, UiUtil.localize(nativeLanguage, Collections.unmodifiableMap(map)));
                        return;
                    }

                    ReminderSettings settings = mainActivity.reminderSettings;
                    String scenarioId = scenario.id;
                    // Missing settings fall back to ReminderSettings.defaults(), so the assistance
                    // map is never read from a null settings object.
                    Map<String, Assistance> assistance = (settings == null ? ReminderSettings.defaults() : settings).assistanceByKey;
                    String language;
                    if (pair != null) {
                        // Language is normalized so it matches the language part of the assistance
                        // keys checked below.
                        language = Languages.normalizeLanguage(pair.learningLanguage);
                    } else {
                        language = "ja";
                    }
                    String assistKey = UiUtil.assistKey(scenarioId, language);
                    // A null or empty key skips the lookup and counts as Assistance.NONE, leaving
                    // only the same-language rule below to mark the call unassisted.
                    Assistance direct = assistKey != null && !assistKey.isEmpty()
                            ? assistance.getOrDefault(assistKey, Assistance.NONE)
                            : Assistance.NONE;
                    boolean unassisted;
                    if (direct == Assistance.UNASSISTED) {
                        unassisted = true;
                    } else {
                        // Two unassisted entries in the same language also count as unassisted
                        String suffix = ":".concat(language);
                        int count = 0;
                        unassisted = false;
                        for (Map.Entry<String, Assistance> entry : assistance.entrySet()) {
                            // Counting stops at the second match. For example, keys "a:ja" and
                            // "b:ja" both UNASSISTED make a new scenario in "ja" unassisted even
                            // with no entry of its own.
                            if (entry.getKey().endsWith(suffix) && entry.getValue() == Assistance.UNASSISTED && ++count >= 2) {
                                unassisted = true;
                                break;
                            }
                        }
                    }

                    CallSession callMetadata = mainActivity.callSession;

                    // Snapshot of everything the call needs: the endpoints and both voices from
                    // the response, the time limit computed above, the language pair, the scenario
                    // and the assistance flag.
                    CallSetup turnContext = new CallSetup(loaded.path, loaded.host, loaded.mikaVoice, loaded.renVoice, mainActivity.callLimitMillis, pair, scenario, unassisted);

                    // Pick up to three past entries whose keywords overlap the scenario's words
                    List<Candidate> pendingHistory = callMetadata.storage.loadReviews();
                    Scenario pendingScene = turnContext.scene;
                    List<Candidate> preloadedSourceFacts;
                    if (pendingHistory != null && !pendingHistory.isEmpty() && pendingScene != null) {
                        // Scene tokens come from the scenario text, its Korean and Japanese
                        // titles, its English description and directorContext, merged into one set
                        // so repeated words count once.
                        HashSet<String> sceneTokens = new HashSet<>(KeywordMatcher.tokenize(KeywordMatcher.textOf(pendingScene)));
                        sceneTokens.addAll(KeywordMatcher.tokenize(pendingScene.getTitle("ko") + " " + pendingScene.getTitle("ja")));
                        sceneTokens.addAll(KeywordMatcher.tokenize(pendingScene.getSceneDescription("en") + " " + pendingScene.directorContext));
                        // If the scene yields no tokens, no entry can match, so the list is empty
                        // rather than scored.
                        if (sceneTokens.isEmpty()) {
                            preloadedSourceFacts = Collections.emptyList();
                        } else {
                            ArrayList<ScoredCandidate> scored = new ArrayList<>();
                            for (Candidate candidate : pendingHistory) {
                                HashSet<String> candidateTokens = new HashSet<>();
                                for (String keyword : candidate.keywords) {
                                    // Blank keywords are skipped and the others are lowercased
                                    // with Locale.ROOT, so the result does not depend on the
                                    // device locale.
                                    if (keyword != null && !keyword.trim().isEmpty()) {
                                        candidateTokens.add(keyword.toLowerCase(Locale.ROOT));
                                    }
                                }
                                candidateTokens.addAll(KeywordMatcher.tokenize(candidate.topicTitle));
                                candidateTokens.addAll(KeywordMatcher.tokenize(candidate.userNote));
                                int exact = 0;
                                // Each scene token is counted once, however many candidate tokens
                                // equal it, since both sides are sets.
                                for (String token : sceneTokens) {
                                    if (candidateTokens.contains(token)) {
                                        exact++;
                                    }
                                }
                                // Partial matches only count when nothing matched exactly
                                int partial = 0;
                                if (exact == 0) {
                                    for (String token : sceneTokens) {
                                        // Tokens shorter than three characters are skipped on both
                                        // sides, so tiny words cannot produce substring hits.
                                        if (token.length() < 3) {
                                            continue;
                                        }
                                        for (String other : candidateTokens) {
                                            // Containment works in either direction, and each
                                            // scene token adds at most one. Scene "coffee" against
                                            // candidate "coffeeshop" adds 1 when there was no
                                            // exact hit.
                                            if (other.length() >= 3 && (other.contains(token) || token.contains(other))) {
                                                partial++;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Exact hits weigh twice as much as partial ones, and the two
                                // never mix. One exact hit scores 2, while three partial hits with
                                // no exact hit score 3.
                                int score = exact * 2 + partial;
                                // Entries with no overlap are dropped, so fewer than three, or
                                // none, may be chosen.
                                if (score > 0) {
                                    scored.add(new ScoredCandidate(candidate, score));
                                }
                            }
                            // Sorted by score from high to low; ties go to the higher TimestampKey
                            // value first.
                            scored.sort(Comparator.comparingInt(new ScoreKey()).reversed()
                                    .thenComparing(Comparator.comparingLong(new TimestampKey(1)).reversed()));
                            ArrayList<Candidate> top = new ArrayList<>();
                            preloadedSourceFacts = top;
                            // Keeps at most the first three; with two scored entries both are
                            // kept.
                            for (int i = 0; i < Math.min(3, scored.size()); i++) {
                                top.add(scored.get(i).candidate);
                            }
                        }
                    } else {
                        // No stored history, or no scene on the setup, means no preloaded facts.
                        preloadedSourceFacts = Collections.emptyList();
                    }

                    boolean stillConnecting;
                    CallUpdate update = null;
                    // Epoch and state are rechecked under the lock because the work above runs
                    // unlocked and the user may have stopped or restarted the call meanwhile.
                    synchronized (callMetadata.stateLock) {
                        stillConnecting = callMetadata.sessionEpoch.get() == epoch && callMetadata.state.state == CallState.CONNECTING;
                        if (stillConnecting) {
                            // The call setup, mode and chosen facts are stored together with the
                            // state change, so readers holding the lock see all of them or none.
                            callMetadata.activeCall = turnContext;
                            callMetadata.practiceMode = turnContext.mode;
                            callMetadata.scenarioFacts = preloadedSourceFacts;
                            // The published state carries the full loaded history, not only the
                            // three chosen entries.
                            update = callMetadata.publishState(new Call(CallState.CONNECTING, turnContext.scene, (List) pendingHistory));
                        }
                    }
                    // A stale attempt undoes its audio start but reports no error, since the newer
                    // session owns the UI.
                    if (!stillConnecting) {
                        mainActivity.engine.frameListener = null;
                        AudioRecorder recorder = mainActivity.audioRecorder;
                        if (recorder != null)
                            recorder.discard();
                        mainActivity.engine.stop();
                        return;
                    }
                    // Emitted outside the lock so listeners never run while stateLock is held.
                    callMetadata.emitState(update);
                    // Both sinks open only after the connecting state is published; each listener
                    // carries the epoch and its speaker so events can be matched to this session.
                    callMetadata.mikaSink.open(turnContext.path, turnContext.host, new RealtimeEventListener(callMetadata, epoch, Speaker.MIKA));
                    callMetadata.renSink.open(turnContext.path, turnContext.host, new RealtimeEventListener(callMetadata, epoch, Speaker.REN));
                    return;
                }
                return;
            }
            if (pollResponse instanceof SignInRequired) {
                mainActivity.engine.stop();
                mainActivity.requestEnded = false;
                // Ends the session with no reason before sign-in, so a later retry starts clean.
                mainActivity.callSession.endSession(null, null, StopReason.NONE);
                mainActivity.setLoading(false);
                // ActionRunnable with mode 0 is the continuation after sign-in; it receives this
                // scenario and pair.
                mainActivity.signIn(pair.nativeLanguage, false, new ActionRunnable(mainActivity, scenario, pair, 0));
                return;
            } else if (pollResponse instanceof FreeLimitReached) {
                FreeLimitReached accessResult = (FreeLimitReached) pollResponse;
                mainActivity.engine.stop();
                mainActivity.requestEnded = false;
                mainActivity.callSession.endSession(null, null, StopReason.NONE);
                mainActivity.setLoading(false);
                // A paid status, either known locally or reported in the response, skips the
                // paywall and starts the same scenario again at once.
                if (mainActivity.isPaidUser() || accessResult.billing.isPaid()) {
                    mainActivity.startScenario(scenario, pair);
                    return;
                }
                BillingState accessEntity = accessResult.billing;
                // Rechecked because startScenario and endSession above may have changed the
                // activity's state before a dialog is shown.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                // Prompt language falls back from the request's pair to the default pair, then to
                // the pair for the alternate of the UI language.
                LanguagePair promptPair = pair != null ? pair : mainActivity.defaultLanguagePair;
                if (promptPair == null) {
                    promptPair = mainActivity.pairFor(Languages.alternateLanguage(mainActivity.getUiLanguage()));
                }
                boolean canGrant = accessEntity.canUnlockFreeBonus();
                // When the account is paid, needs sign-in or still has free calls today, the
                // message starts empty; the blank check below then fills it with the same prompt
                // text.
                String message = (accessEntity.isPaid() || accessEntity.requiresAuth || accessEntity.freeRemainingToday > 0)
                        ? ""
                        : UiUtil.promptFor(promptPair.nativeLanguage, accessEntity.canUnlockFreeBonus());
                if (MainActivity.isBlank(message)) {
                    message = UiUtil.promptFor(promptPair.nativeLanguage, canGrant);
                }
                String titleFor = UiUtil.titleFor(promptPair.nativeLanguage);
                String reviewLabel = null;
                // The review label and the TaskRunner exist only when a free bonus can be
                // unlocked. Otherwise the dialog offers the plans sheet (SelectItemTask keeps the
                // scene pending, so a completed purchase starts it).
                if (canGrant) {
                    Map.Entry[] entryArr3 = new Map.Entry[12];
                    entryArr3[0] = new AbstractMap.SimpleImmutableEntry("ko", "표현 복습하고 +1회 받기");
                    entryArr3[1] = new AbstractMap.SimpleImmutableEntry("en", "Review for +1 call");
                    entryArr3[2] = new AbstractMap.SimpleImmutableEntry("ja", "復習して+1回もらう");
                    entryArr3[3] = new AbstractMap.SimpleImmutableEntry("zh", "复习领取 +1 次通话");
                    entryArr3[4] = new AbstractMap.SimpleImmutableEntry("es", "Repasar para +1 llamada");
                    entryArr3[5] = new AbstractMap.SimpleImmutableEntry("fr", "Réviser pour +1 appel");
                    entryArr3[6] = new AbstractMap.SimpleImmutableEntry("de", "Wiederholen für +1 Gespräch");
                    entryArr3[7] = new AbstractMap.SimpleImmutableEntry("pt", "Revisar para +1 chamada");
                    entryArr3[8] = new AbstractMap.SimpleImmutableEntry("it", "Ripassa per +1 chiamata");
                    entryArr3[9] = new AbstractMap.SimpleImmutableEntry("ru", "Повторить и получить +1");
                    entryArr3[10] = new AbstractMap.SimpleImmutableEntry("vi", "Ôn tập để nhận +1 lượt");
                    entryArr3[11] = new AbstractMap.SimpleImmutableEntry("id", "Ulas untuk +1 panggilan");
                    HashMap map3 = new HashMap<>(12);
                    for (int i = 0; i < 12; i++) {
                        Map.Entry entry = entryArr3[i];
                        Object key = entry.getKey();
                        if (MapPutHelper.putEntry(key, entry, map3, key) != null) {
                            throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                        }
                    }
                    reviewLabel = UiUtil.localize(promptPair.nativeLanguage, Collections.unmodifiableMap(map3));
                }
                // Built for every dialog; the final Runnable is the SelectItemTask below unless a
                // free bonus can be unlocked.
                String helpFor = UiUtil.helpFor(promptPair.nativeLanguage);
                Runnable taskRunner = new SelectItemTask(new app.holder.ActivityHolder(mainActivity, promptPair.nativeLanguage, scenario, promptPair), true,
                        UiUtil.planActiveMessage(promptPair.nativeLanguage), scenario, promptPair, false, scenario, mainActivity::handleBillingClick);
                if (canGrant) {
                    // With a bonus available, the dialog's action becomes the review TaskRunner;
                    // otherwise the label switches to the plans label and the SelectItemTask
                    // stays.
                    taskRunner = new TaskRunner(mainActivity, promptPair.nativeLanguage, scenario, promptPair, 1);
                } else {
                    reviewLabel = UiUtil.plansLabel(promptPair.nativeLanguage);
                }
                // The Runnable is passed in and is expected to run when the dialog's main button
                // is pressed.
                AppUtil.showConfirmDialog(mainActivity, titleFor, message, reviewLabel, false, helpFor, taskRunner);
                return;
            } else if (pollResponse instanceof RealtimeUnavailable) {
                RealtimeUnavailable errorDialogPayload = (RealtimeUnavailable) pollResponse;
                mainActivity.engine.stop();
                CallSession endSess = mainActivity.callSession;
                String rawMessage = errorDialogPayload.message;
                boolean hasSession;
                ActionCallback limitTimer;
                CallUpdate update;
                ActionCallback savedSkillLevel;
                synchronized (endSess.stateLock) {
                    // A result for an older epoch is ignored so it cannot end a newer session.
                    if (endSess.sessionEpoch.get() != epoch) {
                        return;
                    }
                    CallState current = endSess.state.state;
                    // The sinks are disconnected below only when a call was connecting or active,
                    // since only then were they opened.
                    hasSession = current == CallState.CONNECTING || current == CallState.ACTIVE;
                    // Bumping the epoch makes every callback still holding the old value stale,
                    // including the realtime listeners and ResultConsumer.
                    endSess.sessionEpoch.incrementAndGet();
                    // Both timers are taken out and cleared under the lock and cancelled only
                    // after it is released, so a timer that fires now finds null.
                    limitTimer = endSess.floorTimer;
                    endSess.floorTimer = null;
                    savedSkillLevel = endSess.limitTimer;
                    endSess.limitTimer = null;
                    // A blank server message is replaced by default text in the session's current
                    // language.
                    String message2 = CallSession.isBlank(rawMessage) ? UiUtil.defaultText(endSess.currentLanguage()) : rawMessage;
                    // The ERROR_MISSING_KEY state keeps the participants and callId and loads the
                    // stored reviews again.
                    update = endSess.publishState(CallSession.copyState(endSess.state, CallState.ERROR_MISSING_KEY, null, false, endSess.state.participants, endSess.state.callId, endSess.storage.loadReviews(), message2));
                }
                if (limitTimer != null)
                    limitTimer.cancel();
                if (savedSkillLevel != null)
                    savedSkillLevel.cancel();
                if (hasSession) {
                    endSess.mikaSink.disconnect();
                    endSess.renSink.disconnect();
                }
                // Emitted last, after the timers are cancelled and the sinks disconnected, so
                // listeners see the error once the call is down.
                endSess.emitState(update);
                return;
            } else if (pollResponse instanceof CallReport) {
                CallReport stopReason = (CallReport) pollResponse;
                mainActivity.engine.stop();
                CallFailure failureKind = stopReason.reason;
                // Transport and cancel failures stay within the session as an error state; only
                // TRANSPORT also sets audioBusy, and CANCELLED clears it.
                if (failureKind == CallFailure.TRANSPORT || failureKind == CallFailure.CANCELLED) {
                    mainActivity.audioBusy = failureKind == CallFailure.TRANSPORT;
                    mainActivity.callSession.reportError(epoch, stopReason.label);
                    return;
                }
                // Every other failure ends the session and shows its label in a toast.
                mainActivity.requestEnded = false;
                mainActivity.callSession.endSession(null, null, StopReason.NONE);
                mainActivity.setLoading(false);
                String conversationFacts = stopReason.label;
                // Only the BUSY reason with detail "FREE_CAPACITY_REACHED" for a non-paying user
                // swaps the server label for a localized message that today's free calls are full.
                if (stopReason.reason == CallFailure.BUSY && "FREE_CAPACITY_REACHED".equals(stopReason.detail) && !mainActivity.isPaidUser()) {
                    String nativeLanguage3 = pair.nativeLanguage;
                    Map.Entry[] entryArr4 = new Map.Entry[12];
                    entryArr4[0] = new AbstractMap.SimpleImmutableEntry("ko", "오늘은 무료 통화 자리가 모두 찼어요. 무료 통화는 내일 다시 열려요.");
                    entryArr4[1] = new AbstractMap.SimpleImmutableEntry("en", "Today's free calls are full. Your free call opens again tomorrow.");
                    entryArr4[2] = new AbstractMap.SimpleImmutableEntry("ja", "今日の無料通話は受付上限に達しました。無料通話は明日また使えるようになります。");
                    entryArr4[3] = new AbstractMap.SimpleImmutableEntry("zh", "今天的免费通话名额已满。免费通话明天会再次开放。");
                    entryArr4[4] = new AbstractMap.SimpleImmutableEntry("es", "Las llamadas gratis de hoy están completas. Tu llamada gratis vuelve a estar disponible mañana.");
                    entryArr4[5] = new AbstractMap.SimpleImmutableEntry("fr", "Les appels gratuits du jour sont complets. Votre appel gratuit sera de nouveau disponible demain.");
                    entryArr4[6] = new AbstractMap.SimpleImmutableEntry("de", "Die Gratis-Gespräche für heute sind ausgebucht. Dein Gratis-Gespräch ist morgen wieder verfügbar.");
                    entryArr4[7] = new AbstractMap.SimpleImmutableEntry("pt", "As chamadas grátis de hoje esgotaram. Sua chamada grátis volta a ficar disponível amanhã.");
                    entryArr4[8] = new AbstractMap.SimpleImmutableEntry("it", "Le chiamate gratuite di oggi sono esaurite. La tua chiamata gratuita torna disponibile domani.");
                    entryArr4[9] = new AbstractMap.SimpleImmutableEntry("ru", "Бесплатные звонки на сегодня закончились. Бесплатный звонок снова будет доступен завтра.");
                    entryArr4[10] = new AbstractMap.SimpleImmutableEntry("vi", "Lượt gọi miễn phí hôm nay đã kín. Cuộc gọi miễn phí sẽ mở lại vào ngày mai.");
                    entryArr4[11] = new AbstractMap.SimpleImmutableEntry("id", "Panggilan gratis hari ini sudah penuh. Panggilan gratismu tersedia lagi besok.");
                    HashMap map4 = new HashMap<>(12);
                    for (int i = 0; i < 12; i++) {
                        Map.Entry entry = entryArr4[i];
                        Object key = entry.getKey();
                        if (MapPutHelper.putEntry(key, entry, map4, key) != null) {
                            throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                        }
                    }
                    conversationFacts = UiUtil.localize(nativeLanguage3, Collections.unmodifiableMap(map4));
                }
                // The toast is shown for every non-transport failure, including GUEST_LIMIT before
                // sign-in is offered.
                Toast.makeText(mainActivity, conversationFacts, Toast.LENGTH_LONG).show();
                if (stopReason.reason == CallFailure.GUEST_LIMIT) {
                    SessionStore phrase = mainActivity.sessionStore;
                    // A guest limit leads to sign-in only when no session store exists or it holds
                    // no session; signed-in users see just the toast.
                    if (phrase == null || !phrase.hasSession()) {
                        // ActionRunnable mode 1 is the continuation used after a guest-limit
                        // sign-in, unlike mode 0 in the sign-in-required branch.
                        mainActivity.signIn(pair.nativeLanguage, false, new ActionRunnable(mainActivity, scenario, pair, 1));
                        return;
                    }
                }
            }
        }
    }
}
