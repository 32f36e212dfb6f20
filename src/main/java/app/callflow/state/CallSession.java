/*
 * Holds the whole mutable state of a two-channel voice roleplay call and reacts to events arriving
 * from the Mika and Ren channels. handleEvent is the main entry point: under stateLock it updates
 * flags, the transcript and audio buffers, and collects outgoing commands, audio frames and player
 * tasks; after releasing the lock it sends the commands, feeds the audio player and emits a
 * versioned Call snapshot to listeners. Two counters guard against stale work. sessionEpoch
 * changes when a call ends or fails, and epoch changes whenever a reply is cancelled or turn state
 * is reset, so callbacks still carrying an older value drop out. Follow-up turns, hints and
 * replays run through continueAfterSpeech, scheduleFollowUp, sendHintRequest and replay, while
 * endSession and failSession close the call, store a review item and disconnect both channels.
 */
package app.callflow.state;

import app.call.DaemonThreadFactory;
import app.callflow.config.Assistance;
import app.callflow.dialog.AppUtil;
import app.actions.MiscUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import app.util.IdPredicate;
import app.memory.MemorySnapshot;
import app.memory.MemoryStore;
import app.memory.Candidate;
import app.callflow.match.KeywordMatcher;
import app.callflow.service.VoiceAudioEngine;
import app.callflow.signal.AudioFrame;
import app.callflow.signal.EventChannel;
import app.callflow.signal.RealtimeEvents;
import app.callflow.signal.ReplyTextDelta;
import app.callflow.signal.ReplyTextDone;
import app.callflow.signal.ResponseCreated;
import app.callflow.signal.ResponseDone;
import app.callflow.signal.ServerError;
import app.callflow.signal.ServerEvent;
import app.callflow.signal.SessionCreated;
import app.callflow.signal.SessionUpdated;
import app.callflow.signal.SpeechStarted;
import app.callflow.signal.SpeechStopped;
import app.callflow.signal.TranscriptCompleted;
import app.callflow.signal.TranscriptDelta;
import app.callflow.signal.TranscriptFailed;
import app.callflow.text.UiUtil;

public final class CallSession {
    /**
     * Set by replay and deferPlayback, and cleared by resetTurnState or a SpeechStarted. While
     * it is true, handleEvent drops every user-speech event from Mika except SpeechStarted.
     */
    public boolean replyPending;
    /**
     * Incremented by replay and by resetTurnState. replay passes the new value to its
     * ConnectionTask, so after a reset an earlier task holds a value that no longer equals this
     * field.
     */
    public long audioToken;
    /**
     * Running total of the byte lengths stored in audioCache. cacheAudio and evictAudio keep it in
     * step with the map, and cacheAudio holds it at or below 4194304.
     */
    public int cachedBytes;
    /**
     * Collects the audio frames of Mika's current response so the finished clip can be cached for
     * replay. It becomes null as soon as a frame would take it past 768000 bytes, and a null
     * buffer is never cached.
     */
    public ByteArrayOutputStream userAudioBuffer;
    /**
     * Same role as userAudioBuffer, but for Ren's current response. For an automatic Ren turn it
     * is also the only copy of the audio, which is played once the ResponseDone completion checks pass.
     */
    public ByteArrayOutputStream assistantAudioBuffer;
    /**
     * Read and cleared under stateLock, then cancelled after the lock is released. This happens
     * when both channels report ready, and again in endSession and failSession.
     */
    public ActionCallback floorTimer;
    /**
     * Scheduled when the call starts, if the turn has a positive time limit, as a ConnectionTask
     * with mode 2 carrying the session epoch. endSession and failSession cancel it.
     */
    public ActionCallback limitTimer;
    /**
     * 0 means no hint is wanted. sendHintRequest treats 2 as a request to translate the last
     * assistant line and any other non-zero value as a request for an example reply, and it resets
     * the field to 0 in both cases.
     */
    public int hintMode;
    /**
     * Supplies the scene, language pair, voices and time limit of the current call. When it is
     * null, handleEvent falls back to LanguagePair.DEFAULT_PAIR and the first scenario, and
     * currentLanguage falls back to languageCode.
     */
    public CallSetup activeCall;
    /**
     * The speaker whose response this session explicitly requested. A ResponseCreated from that speaker is
     * accepted even when canRespond is false, and receiving it clears this field.
     */
    public Speaker pendingSpeaker;
    public boolean hintRequested;
    /**
     * Set to Mika while a hint reply is outstanding. An aside reply updates the call's hint text
     * instead of recentDialogue, and in an active turn it keeps Mika's output from being
     * cancelled.
     */
    public Speaker asideSpeaker;
    /**
     * True from the user's SpeechStopped until the transcript completes or fails. While it
     * is true, Mika's output events are held in bufferedEvents instead of being processed.
     */
    public boolean speechActive;
    /**
     * Set by finishBufferedSpeech after a failed or rejected transcript. While it is true, new
     * Mika output is cancelled and partial transcripts are ignored, and each published update from
     * handleEvent is followed by continueAfterSpeech.
     */
    public boolean wrapUpPending;
    /**
     * Incremented for each SpeechStopped. The new value is handed to the 6000 ms
     * DispatchTask scheduled at that moment.
     */
    public long timerSeq;
    /**
     * True for a Ren response in an active turn that is not an aside. Its frames are not played
     * live, and its text is not shown until the ResponseDone completion checks accept it.
     */
    public boolean renAutoTurn;
    /**
     * Allows one retry per follow-up. The first rejected automatic Ren line sends a retry
     * instruction; a second rejection shows a language error instead, and scheduleFollowUp resets
     * the flag.
     */
    public boolean nudged;
    /**
     * Id of the line being replayed. While it is non-null, isListening is false and canReplay
     * refuses another replay.
     */
    public String playingId;
    /**
     * Guards the mutable fields of the session. Sends, audio player calls and listener callbacks
     * happen after it is released, so code holding it does not wait on channel I/O.
     */
    public final Object stateLock;
    /**
     * Serialises emitState, so listener deliveries do not overlap and each version is delivered at
     * most once.
     */
    public final Object emitLock;
    /**
     * Incremented by publishState for every new snapshot, giving each CallUpdate a unique,
     * increasing version.
     */
    public long stateVersion;
    /**
     * Highest version delivered to listeners. It starts at -1 so that version 1 is accepted.
     */
    public long lastEmitted;
    /**
     * Turn generation counter, bumped on cancel, reset, end and failure. Audio frames and player
     * tasks are tagged with its current value, and scheduleFollowUp and continueAfterSpeech
     * compare against it.
     */
    public final AtomicLong epoch;
    /**
     * Call generation counter, bumped only by endSession and failSession. Event handlers and
     * timers carry the value they started with and return once it no longer matches.
     */
    public final AtomicLong sessionEpoch;
    /**
     * Copy-on-write, so emitState can iterate over it while listeners are added or removed from
     * other threads.
     */
    public final CopyOnWriteArrayList<Consumer<Call>> listeners;
    public volatile String languageCode;
    /**
     * 1 is the idle value. isListening reads it, deferPlayback moves it from 2 to 3, and canReplay
     * allows a replay whenever it is 3.
     */
    public volatile int listenState;
    /**
     * 1 is the idle value. isListening rejects 2, canRespond requires 1, deferPlayback moves it
     * from 2 to 3, and resumeSpeaking and a successful transcript return it to 1.
     */
    public volatile int speakState;
    public volatile InteractionMode practiceMode;
    /**
     * Ratchets upward: each completed transcript replaces it only with a level whose numeric level
     * is higher.
     */
    public Assistance assistLevel;
    public boolean choiceMade;
    /**
     * Counts transcripts rated UNASSISTED. At 2 or more, scheduleFollowUp requests reduced prompts
     * unless the mode is LISTEN_AND_CHOOSE.
     */
    public int unassistedTurns;
    public String lastAssessedText;
    public String lastAssessedTarget;
    public String lastAssessedNote;
    public boolean hintDisplayed;
    /**
     * Set after the learner picks a choice; the next end of a Ren turn consumes it and clears the
     * call's hint slot.
     */
    public boolean resumeFlag;
    /**
     * The action deferred to continueAfterSpeech: 1 means none (a hint is tried), 2 reruns
     * scheduleFollowUp, and 3 sends queuedLines to Ren and creates a response.
     */
    public int nextAction;
    /**
     * Insertion-ordered map from line id to audio clip, so iteration starts at the oldest clip.
     * cacheAudio limits it to 24 entries and 4194304 bytes in total.
     */
    public final LinkedHashMap<String, byte[]> audioCache;
    public List scenarioFacts;
    /**
     * The last ten "label: text" lines of the conversation. It feeds prompt builders, isRecentLine
     * and the echo removal in scheduleFollowUp.
     */
    public final ArrayList<String> recentDialogue;
    public boolean mikaConfigured;
    public boolean renConfigured;
    public boolean mikaReady;
    public boolean renReady;
    public boolean callStarted;
    /**
     * Epoch value at which a Ren follow-up was prepared and is waiting for Ren's acknowledging
     * SessionUpdated; -1 means nothing is waiting. A match with the current epoch releases queuedLines.
     */
    public long quietSince;
    /**
     * Serialized events to send to Ren before its next response is created. The field is always
     * replaced by a new unmodifiable or empty list rather than changed in place.
     */
    public List queuedLines;
    public Speaker currentSpeaker;
    public boolean mikaAudioOpen;
    public boolean renAudioOpen;
    /**
     * Epoch value at which Mika's current response was created. Text and audio deltas arriving
     * under a different epoch are ignored, so output from a cancelled reply cannot leak into a
     * newer one.
     */
    public long mikaStreamId;
    public long renStreamId;
    /**
     * Set when Mika's reply is cancelled. It blocks further audio and text for that response, and
     * the response then completes as not completed.
     */
    public boolean mikaTextDone;
    public boolean renTextDone;
    public String lastMikaLine;
    /**
     * Response ids whose remaining output must be dropped. It holds at most ten, dropping the
     * oldest first.
     */
    public final ArrayList<String> ignoredResponseIds;
    /**
     * When Mika's reply completes while this is true, handleEvent queues a DispatchTask that hands
     * the turn onward instead of a StateUpdateTask.
     */
    public boolean awaitingAnswer;
    public boolean asideRequested;
    public boolean userSpeaking;
    public String lastTranscript;
    /**
     * Loudness counters that are reset to zero whenever a snapshot shows the session not openly
     * listening, and on speech start or a completed transcript.
     */
    public final LoudnessGate turnStats;
    public String detectedLanguage;
    /**
     * Item id taken from the latest speech start or stop. matchesExpected uses it to accept only
     * transcript events for that item.
     */
    public String expectedTarget;
    /**
     * Partial transcript built from TranscriptDelta events until a done event replaces it.
     */
    public String partialReply;
    /**
     * Mika output held while speechActive. It is replayed through handleEvent after a good
     * transcript, or flushed by finishBufferedSpeech once it would pass 512 entries.
     */
    public final ArrayList<ServerEvent> bufferedEvents;
    public final StringBuilder mikaTextBuf;
    public final StringBuilder renTextBuf;
    /**
     * Transcript line id of Mika's current reply; null until the first text delta or response
     * creation assigns one.
     */
    public String mikaTextId;
    public String renTextId;
    /**
     * Ren's last completed line in an active turn. isEcho uses it, and the follow-up and retry
     * instructions quote it as already settled.
     */
    public String lastAnswer;
    /**
     * Id of the pending user line shown while partial transcripts arrive; null once the transcript
     * completes or is dropped.
     */
    public String userTextId;
    /**
     * Set when Mika's final transcript arrives, so the ResponseDone branch clears the pending flag
     * instead of rewriting the line.
     */
    public boolean mikaTextFinal;
    public boolean renTextFinal;
    /**
     * Completed user utterances of this call. saveReviewItem consumes and clears them.
     */
    public final ArrayList<String> userLines;
    /**
     * Line.text holds the line id, Line.reading holds the displayed text, and Line.played marks
     * the line as still pending, as indexOfLine and upsertLine use them.
     */
    public final ArrayList<Line> transcript;
    /**
     * Counter behind nextLineId; reset clears the transcript but leaves this counter running, so
     * ids stay unique.
     */
    public int lineCounter;
    public boolean analysisDone;
    public final EventChannel mikaSink;
    public final EventChannel renSink;
    public final VoiceAudioEngine audioPlayer;
    public final MemoryStore storage;
    public final ClockSource timeSource;
    /**
     * Evaluates to 22000 ms.
     */
    public final long timeoutMillis;
    /**
     * A single daemon worker runs every scheduled timer in order. The remove-on-cancel policy
     * takes cancelled timers out of its queue immediately.
     */
    public final ScheduledThreadPoolExecutor scheduler;
    public final ActionCallback timers;
    /**
     * Volatile, so threads reading it without stateLock see the latest snapshot. It is normally
     * replaced through publishState, which also assigns the version used by emitState.
     */
    public volatile Call state;

    /**
     * Starts every flag at its idle value and wraps the stored reviews in an IDLE Call. Both
     * channels start unconfigured and not ready; the call becomes ACTIVE only in handleEvent,
     * after each channel has been configured on its SessionCreated and has sent a SessionUpdated.
     */
    public CallSession(EventChannel mikaSink, EventChannel renSink, VoiceAudioEngine audioPlayer, MemoryStore storage) {
        ClockSource clock = new ClockSource(0);
        stateLock = new Object();
        emitLock = new Object();
        stateVersion = 0L;
        lastEmitted = -1L;
        epoch = new AtomicLong(0L);
        sessionEpoch = new AtomicLong(0L);
        listeners = new CopyOnWriteArrayList<>();
        languageCode = "ko";
        listenState = 1;
        speakState = 1;
        practiceMode = InteractionMode.HINT_SPEAK;
        assistLevel = Assistance.NONE;
        choiceMade = false;
        unassistedTurns = 0;
        lastAssessedText = "";
        lastAssessedTarget = "";
        lastAssessedNote = "";
        hintDisplayed = false;
        nextAction = 1;
        audioCache = new LinkedHashMap<>();
        // scenarioFacts and queuedLines start out as the same shared empty list; queuedLines is
        // later replaced rather than modified.
        List empty = scenarioFacts = Collections.EMPTY_LIST;
        recentDialogue = new ArrayList<>();
        mikaConfigured = false;
        renConfigured = false;
        mikaReady = false;
        renReady = false;
        callStarted = false;
        quietSince = -1L;
        queuedLines = empty;
        currentSpeaker = null;
        mikaAudioOpen = false;
        renAudioOpen = false;
        mikaStreamId = -1L;
        renStreamId = -1L;
        mikaTextDone = false;
        renTextDone = false;
        lastMikaLine = "";
        ignoredResponseIds = new ArrayList<>();
        awaitingAnswer = false;
        asideRequested = false;
        userSpeaking = false;
        lastTranscript = "";
        turnStats = new LoudnessGate();
        detectedLanguage = "";
        expectedTarget = "";
        partialReply = "";
        bufferedEvents = new ArrayList<>();
        mikaTextBuf = new StringBuilder();
        renTextBuf = new StringBuilder();
        mikaTextId = null;
        renTextId = null;
        lastAnswer = "";
        userTextId = null;
        mikaTextFinal = false;
        renTextFinal = false;
        userLines = new ArrayList<>();
        transcript = new ArrayList<>();
        lineCounter = 0;
        analysisDone = false;
        this.mikaSink = mikaSink;
        this.renSink = renSink;
        this.audioPlayer = audioPlayer;
        this.storage = storage;
        timeSource = clock;
        timeoutMillis = Math.max(100L, 22000L);
        // One daemon thread, so the floor timer, the limit timer and the speech-stop timers run
        // one after another and do not keep the process alive.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory(4));
        executor.setRemoveOnCancelPolicy(true);
        scheduler = executor;
        // handleEvent casts this wrapper's handle back to the executor to schedule the limit and
        // speech-stop tasks.
        timers = new ActionCallback(0, scheduler);
        // The initial state carries no speaker and the stored reviews as its choices list.
        state = new Call(CallState.IDLE, null, storage.loadReviews());
    }

    /**
     * The Mika event kinds that carry response output. handleEvent checks their response id
     * against ignoredResponseIds and buffers them while speechActive.
     */
    public static boolean isOutputDelta(ServerEvent event) {
        return event instanceof ResponseCreated || event instanceof AudioFrame || event instanceof ReplyTextDelta
                || event instanceof ReplyTextDone || event instanceof ResponseDone;
    }

    /**
     * The code is read from the speaker field and the message from text. For example, a message of
     * "No active response in progress." is trimmed and lower-cased, loses its final period and
     * then matches, so this returns true and handleEvent ignores the error instead of failing the
     * session.
     */
    public static boolean isNoActiveResponse(ServerError err) {
        String code = err.code().trim();
        Locale locale = Locale.ROOT;
        String errorCode = code.toLowerCase(locale);
        if (!"no_active_response".equals(errorCode) && !"response_cancel_not_active".equals(errorCode)) {
            String message = err.message().trim().toLowerCase(locale);
            if (message.endsWith(".")) {
                message = message.substring(0, message.length() - 1);
            }
            if (!"no active response".equals(message) && !"no active response in progress".equals(message)
                    && !"cancellation failed: no active response in progress".equals(message)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes whitespace and the listed punctuation, then lower-cases and compares against a fixed
     * phrase set. For example, "Thank you!" becomes "thankyou" and matches, while "thanks a lot"
     * becomes "thanksalot" and does not. A match keeps awaitingAnswer false for that utterance.
     */
    public static boolean isThanks(String text) {
        String normalized = text.replaceAll("[\\s\u3002\uff01\uff1f.!?\u2026\u3001,~\u301c\uff5e]", "")
                .toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "\u0441\u043f\u0430\u0441\u0438\u0431\u043e":
            case "terimakasih":
            case "grazie":
            case "\u3042\u308a\u304c\u3068\u3046":
            case "thanks":
            case "\uac10\uc0ac\ud569\ub2c8\ub2e4":
            case "\u3042\u308a\u304c\u3068\u3046\u3054\u3056\u3044\u307e\u3057\u305f":
            case "\uc815\ub9d0\uace0\ub9c8\uc6cc\uc694":
            case "\u3069\u3046\u3082\u3042\u308a\u304c\u3068\u3046":
            case "ty":
            case "\u591a\u8c22":
            case "\u8c22\u8c22":
            case "\uace0\ub9c8\uc6cc":
            case "danke":
            case "merci":
            case "gracias":
            case "obrigada":
            case "obrigado":
            case "c\u1ea3m\u01a1n":
            case "thankyou":
            case "\uac10\uc0ac\ud574\uc694":
            case "\uace0\ub9c8\uc6cc\uc694":
            case "thankyousomuch":
            case "\u3042\u308a\u304c\u3068\u3046\u3054\u3056\u3044\u307e\u3059":
            case "\uc815\ub9d0\uace0\ub9c8\uc6cc":
                return true;
            default:
                return false;
        }
    }

    /**
     * The Mika event kinds that describe the user's own speech. handleEvent drops them while the
     * session is not listening or is busy with playback.
     */
    public static boolean isUserSpeechEvent(ServerEvent event) {
        return event instanceof SpeechStarted || event instanceof SpeechStopped || event instanceof TranscriptDelta
                || event instanceof TranscriptCompleted || event instanceof TranscriptFailed;
    }

    /**
     * Each event kind keeps its response id in a different field. Other kinds yield "", which
     * never matches ignoredResponseIds because ignoreResponse skips empty ids.
     */
    public static String responseIdOf(ServerEvent event) {
        if (event instanceof ResponseCreated) {
            return ((ResponseCreated) event).responseId();
        }
        if (event instanceof AudioFrame) {
            return ((AudioFrame) event).responseId();
        }
        if (event instanceof ReplyTextDelta) {
            return ((ReplyTextDelta) event).responseId();
        }
        if (event instanceof ReplyTextDone) {
            return ((ReplyTextDone) event).responseId();
        }
        if (event instanceof ResponseDone) {
            return ((ResponseDone) event).responseId();
        }
        return "";
    }

    /**
     * NFKC folds full-width and compatibility characters before punctuation, separators and
     * whitespace are removed. For example, "Hello,  World!" becomes "helloworld", so spacing or
     * punctuation differences do not defeat the echo check.
     */
    public static String normalizeKey(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC).replaceAll("[\\p{P}\\p{Z}\\s]+", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * The instruction Mika receives when the call starts in a non-active turn, and also the
     * opening passed to its partner prompt on first configuration.
     */
    public static String buildOpeningPrompt(Scenario scene, LanguagePair pair) {
        return "Begin the roleplay in " + Languages.englishNameOf(pair.learningLanguage) + " from inside scene " + scene.id
                + ". Turn to the learner as their partner-in-crime and flag the immediate predicament right now against Ren with one lively remark, without narrating the setup or assigning a role to the learner. End with a statement. "
                + AppUtil.lengthGuidance(pair);
    }

    /**
     * Scene and endReason are always taken from base; every other field comes from the arguments.
     */
    public static Call copyState(Call base, CallState phase, Speaker speaker, boolean muted, List participants,
            String callId, List choices, String prompt) {
        return new Call(phase, speaker, muted, participants, callId, base.scene, choices, prompt, base.endReason);
    }

    public static String buildTurnPrompt(Scenario scene, LanguagePair pair, InteractionMode mode) {
        String learning = pair.learningLanguage;
        // The counterpart name is looked up in the learning language only for Korean and Japanese,
        // and in English for every other language.
        String counterpart = scene.getRenRole(!"ko".equals(learning) && !"ja".equals(learning) ? "en" : learning);
        String sceneId = scene.id;
        // Only LISTEN_AND_CHOOSE builds a two-option question. Every other mode falls through to
        // the open question below.
        if (mode == InteractionMode.LISTEN_AND_CHOOSE) {
            String nativeLanguage = pair.nativeLanguage;
            List choices;
            // Korean learners start from the scene's Korean choices and everyone else from its
            // primary choices. A scene missing from CHOICES leaves choices null.
            if ("ko".equals(learning)) {
                ListPair set = Scenario.CHOICES.get(sceneId);
                if (set != null) {
                    choices = set.second;
                } else {
                    choices = null;
                }
            } else {
                ListPair set = Scenario.CHOICES.get(sceneId);
                if (set != null) {
                    choices = set.first;
                } else {
                    choices = null;
                }
            }
            // For a non-default pair, the opposite choice list is used as the source for
            // localisation: primary choices when learning Japanese, Korean choices otherwise.
            if (!pair.isKoreanJapanese()) {
                boolean japanese = "ja".equals(learning);
                List sourceChoices;
                if (japanese) {
                    ListPair set = Scenario.CHOICES.get(sceneId);
                    if (set != null) {
                        sourceChoices = set.first;
                    } else {
                        sourceChoices = null;
                    }
                } else {
                    ListPair set = Scenario.CHOICES.get(sceneId);
                    if (set != null) {
                        sourceChoices = set.second;
                    } else {
                        sourceChoices = null;
                    }
                }
                List localized;
                localize: {
                    // Localisation is attempted only when the source has exactly two options. If a
                    // supported language has no set for this scene, the block exits with null and
                    // the default handling below takes over.
                    if (sourceChoices != null && sourceChoices.size() == 2) {
                        SceneLines learningSet;
                        if (SceneLoader.isSupportedLanguage(learning)) {
                            learningSet = SceneLoader.findScene(learning, sceneId);
                            if (learningSet == null) {
                                localized = null;
                                break localize;
                            }
                        } else {
                            learningSet = null;
                        }
                        SceneLines nativeSet;
                        if (SceneLoader.isSupportedLanguage(nativeLanguage)) {
                            nativeSet = SceneLoader.findScene(nativeLanguage, sceneId);
                            if (nativeSet == null) {
                                localized = null;
                                break localize;
                            }
                        } else {
                            nativeSet = null;
                        }
                        // Glosses are kept from the source only when neither language has a
                        // localized set. With only a native set, ReadingLookup provides them;
                        // otherwise they are empty.
                        boolean keepGloss = learningSet == null && nativeSet == null;
                        Exercise glosses;
                        if (learningSet == null && nativeSet != null) {
                            glosses = ReadingLookup.find(learning, sceneId);
                        } else {
                            glosses = null;
                        }
                        int size = sourceChoices.size();
                        ArrayList built = new ArrayList<>(size);
                        for (int i = 0; i < sourceChoices.size(); i++) {
                            Choice choice = (Choice) sourceChoices.get(i);
                            Choice option;
                            if (learningSet != null) {
                                option = learningSet.choices.get(i);
                            } else {
                                option = null;
                            }
                            String text;
                            if (option != null) {
                                text = option.fullText;
                            } else {
                                text = choice.fullText;
                            }
                            String reading = option != null ? option.reading : choice.reading;
                            String gloss = option != null ? option.shortText
                                    : keepGloss ? choice.shortText : glosses != null ? (String) glosses.choices.get(i) : "";
                            String label;
                            // Labels prefer the native-language set: a Japanese learner reads from
                            // its labels list, anyone else from its options.
                            if (nativeSet != null) {
                                label = japanese ? (String) nativeSet.jaLabels.get(i)
                                        : nativeSet.choices.get(i).label;
                            } else if (learningSet != null && "ko".equals(nativeLanguage)) {
                                String sourceLabel = choice.label;
                                label = choice.fullText;
                                int space = sourceLabel.indexOf(32);
                                if (space > 0) {
                                    space++;
                                    label = app.util.TextUtil.concat(sourceLabel.substring(0, space), label);
                                }
                            } else {
                                label = choice.label;
                            }
                            built.add(new Choice(label, gloss, text, reading));
                        }
                        int builtSize = built.size();
                        ArrayList copy = new ArrayList<>(builtSize);
                        int count = built.size();
                        Object item;
                        for (int i = 0; i < count; i = MiscUtil.addAndSum(i, 1, item, item, copy)) {
                            item = built.get(i);
                        }
                        localized = Collections.unmodifiableList(copy);
                    } else {
                        localized = null;
                    }
                }
                if (localized != null) {
                    choices = localized;
                } else {
                    SceneTexts labels = SceneCatalog.forLanguage(nativeLanguage);
                    // For languages other than Korean and Japanese, or when fewer than two choices
                    // exist, two generic options are built from SceneCatalog's labels and the
                    // learning language's lines, falling back to English.
                    if (!"ko".equals(learning) && !"ja".equals(learning) || choices == null || choices.size() < 2) {
                        Object[] defaults = new Object[2];
                        Map texts = SceneCatalog.lines;
                        PhrasesWithReadings fallback = (PhrasesWithReadings) texts.getOrDefault(learning, (PhrasesWithReadings) texts.get("en"));
                        String firstLabel = labels.partD;
                        String firstText = fallback.partA;
                        String firstReading = fallback.partB;
                        String firstGloss = fallback.partG;
                        defaults[0] = new Choice(firstLabel, firstGloss, firstText, firstReading);
                        String secondLabel = labels.partE;
                        String secondText = fallback.partC;
                        String secondReading = fallback.partD;
                        String secondGloss = fallback.partH;
                        defaults[1] = new Choice(secondLabel, secondGloss, secondText, secondReading);
                        ArrayList copy = new ArrayList<>(2);
                        Object item;
                        for (int i = 0; i < 2; i = MiscUtil.addAndSum(i, 1, item, item, copy)) {
                            item = defaults[i];
                        }
                        choices = Collections.unmodifiableList(copy);
                    } else {
                        // For Korean or Japanese learners the scene's own options are kept. A
                        // native language other than Korean or Japanese blanks the glosses and the
                        // labels, except in "last-pudding", which receives the default labels.
                        boolean lastPudding = "last-pudding".equals(sceneId);
                        int size = choices.size();
                        ArrayList built = new ArrayList<>(size);
                        for (int i = 0; i < choices.size(); i++) {
                            Choice choice = (Choice) choices.get(i);
                            String label = !"ko".equals(nativeLanguage) && !"ja".equals(nativeLanguage)
                                    ? !lastPudding ? "" : i == 0 ? labels.partD : labels.partE
                                    : choice.label;
                            String gloss = !"ko".equals(nativeLanguage) && !"ja".equals(nativeLanguage) ? "" : choice.shortText;
                            String text = choice.fullText;
                            String reading = choice.reading;
                            built.add(new Choice(label, gloss, text, reading));
                        }
                        int builtSize = built.size();
                        ArrayList copy = new ArrayList<>(builtSize);
                        int count = built.size();
                        Object item;
                        for (int i = 0; i < count; i = MiscUtil.addAndSum(i, 1, item, item, copy)) {
                            item = built.get(i);
                        }
                        choices = Collections.unmodifiableList(copy);
                    }
                }
            } else if (choices == null) {
                Triple prompt = SceneCatalog.resolve(scene, pair);
                String label = prompt.two;
                String japaneseLabel = prompt.three;
                String firstLabel = "ja".equals(nativeLanguage) ? japaneseLabel : label;
                String firstReading;
                String firstText = firstReading = prompt.one;
                Choice first = new Choice(firstLabel, "", firstText, firstReading);
                String secondLabel = "ja".equals(nativeLanguage) ? japaneseLabel : label;
                Object[] defaults = new Object[2];
                defaults[0] = first;
                String secondReading;
                String secondText = secondReading = prompt.one;
                defaults[1] = new Choice(secondLabel, "", secondText, secondReading);
                ArrayList copy = new ArrayList<>(2);
                Object item;
                for (int i = 0; i < 2; i = MiscUtil.addAndSum(i, 1, item, item, copy)) {
                    item = defaults[i];
                }
                choices = Collections.unmodifiableList(copy);
            }
            // A missing option becomes "", so the prompt still builds when fewer than two choices
            // exist.
            String firstOption = choices.size() > 0 ? ((Choice) choices.get(0)).fullText : "";
            String secondOption = choices.size() > 1 ? ((Choice) choices.get(1)).fullText : "";
            return "Stay inside scene " + sceneId + " as counterpart (" + counterpart + ") and speak in "
                    + Languages.englishNameOf(learning)
                    + ". Address the learner directly with ONE simple either-or question so even a beginner can answer by picking between \u300c"
                    + firstOption + "\u300d and \u300c" + secondOption
                    + "\u300d (or saying a single word). Stop and wait for their reaction. " + AppUtil.lengthGuidance(pair);
        }
        return "Stay inside scene " + sceneId + " as counterpart (" + counterpart + ") and speak in "
                + Languages.englishNameOf(learning)
                + ". Address the learner directly and choose ONE: push back on what Mika just said with a playful condition from Ren's own point of view, OR ask one tiny question that follows naturally and lets the learner decide what happens next. Accept even a single-word answer warmly. Do not combine them. Then wait for their answer. Save any later twist until the learner reacts. "
                + AppUtil.lengthGuidance(pair);
    }

    /**
     * A null or default pair gets the escaped labels, and any other pair gets bracketed English
     * names. These labels are also the prefixes matched in recentDialogue, so they must stay
     * stable within a call.
     */
    public static String speakerLabel(LanguagePair pair, Speaker speaker) {
        boolean japaneseLabels = pair == null || pair.isKoreanJapanese();
        switch (speaker) {
            case MIKA:
                return japaneseLabels ? "[\u30df\u30ab]" : "[Mika]";
            case REN:
                return japaneseLabels ? "[\u30ec\u30f3]" : "[Ren]";
            case USER:
                return japaneseLabels ? "[\u30e6\u30fc\u30b6\u30fc]" : "[User]";
            default:
                // Reached only for a Speaker constant other than the three handled.
                throw new IncompatibleClassChangeError();
        }
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * True for any speakState other than the idle value 1.
     */
    public final boolean isSpeaking() {
        return speakState != 1;
    }

    /**
     * Walks the transcript from the newest line and returns the first non-user line that is not
     * pending, has text and also appears in recentDialogue; it returns null when none qualifies.
     * stateLock is reentrant, so sendHintRequest can call this while already holding it.
     */
    public final String findLastAssistantText() {
        synchronized (stateLock) {
            for (int i = transcript.size() - 1; i >= 0; i--) {
                Line line = transcript.get(i);
                if (line.speaker != Speaker.USER && !line.played && !isBlank(line.reading) && isRecentLine(line)) {
                    return line.reading;
                }
            }
            return null;
        }
    }

    /**
     * Rebuilds the line with its pending flag cleared. Unknown ids and lines that are already
     * settled are left unchanged.
     */
    public final void clearPending(String lineId) {
        int index = indexOfLine(lineId);
        if (index >= 0) {
            ArrayList<Line> lines = transcript;
            if (lines.get(index).played) {
                Line line = lines.get(index);
                lines.set(index, new Line(line.text, line.speaker, line.reading, false));
            }
        }
    }

    /**
     * An empty item id is always accepted. An id equal to lastTranscript, which has already
     * completed, is rejected. Otherwise the id must equal expectedTarget, unless that is empty;
     * for example, with expectedTarget "item_7", the ids "item_7" and "" pass but "item_6" fails.
     */
    public final boolean matchesExpected(String itemId) {
        return itemId.isEmpty()
                || !lastTranscript.equals(itemId) && (expectedTarget.isEmpty() || expectedTarget.equals(itemId));
    }

    /**
     * Pre-increments, so the first id is "line_1".
     */
    public final String nextLineId() {
        return "line_" + ++lineCounter;
    }

    /**
     * Null updates, which come from early exits, are ignored. Versions at or below lastEmitted are
     * dropped, so if version 6 is delivered before version 5 reaches this method, 5 is discarded
     * and listeners never step back to an older snapshot.
     */
    public final void emitState(CallUpdate update) {
        if (update != null && update.call != null) {
            synchronized (emitLock) {
                long version = update.timestamp;
                if (version > lastEmitted) {
                    lastEmitted = version;
                    for (Consumer<Call> consumer : listeners) {
                        consumer.accept(update.call);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Prepares Ren's next line after a user turn or at the start of an active turn. It returns
     * unless the session, the ACTIVE phase and the epoch still match and nobody is speaking or
     * streaming. If the session cannot respond yet, nextAction becomes 2 so that
     * continueAfterSpeech retries later.
     */
    public final void scheduleFollowUp(long sEpoch, long expectedEpoch) {
        String sessionUpdate;
        CallUpdate update;
        synchronized (stateLock) {
            if (sessionEpoch.get() != sEpoch || state.state != CallState.ACTIVE || epoch.get() != expectedEpoch
                    || userSpeaking || mikaAudioOpen || renAudioOpen) {
                return;
            }
            CallSetup turn = activeCall;
            if (turn == null) {
                return;
            }
            boolean respond = canRespond();
            int index = 0;
            sessionUpdate = null;
            if (!respond) {
                nextAction = 2;
                currentSpeaker = null;
                // Any listen or speak state that is still 2 becomes 3, so playback is held until
                // the session resumes.
                deferPlayback();
            } else {
                currentSpeaker = Speaker.REN;
                // Records the epoch in quietSince. Ren's next SessionUpdated at this epoch sends queuedLines
                // and creates the response, once the session update below has been sent.
                quietSince = expectedEpoch;
                ArrayList<String> dialogue = new ArrayList<>(recentDialogue);
                String instructions;
                // With no user line yet, Ren opens the scene. An active turn outside
                // LISTEN_AND_CHOOSE replaces the opener with a short scene question, built from
                // directorContext for languages other than Korean and Japanese and from the
                // premise otherwise.
                if (userLines.isEmpty()) {
                    nudged = false;
                    String opener = buildTurnPrompt(turn.scene, turn.pair, practiceMode);
                    if (turn.active && practiceMode != InteractionMode.LISTEN_AND_CHOOSE) {
                        Scenario scene = turn.scene;
                        String learning = turn.pair.learningLanguage;
                        opener = "Start with one short question about the scene: "
                                + (!"ko".equals(learning) && !"ja".equals(learning) ? scene.directorContext
                                        : scene.getSceneDescription(learning));
                    }
                    if (turn.active) {
                        Scenario scene = turn.scene;
                        LanguagePair pair = turn.pair;
                        instructions = AppUtil.buildSoloPrompt(dialogue, scenarioFacts, pair, scene, false);
                    } else {
                        instructions = AppUtil.buildCounterpartPrompt(turn.scene, scenarioFacts, dialogue, opener, turn.pair);
                    }
                    Object[] lines = {RealtimeEvents.directorText(opener)};
                    ArrayList queued = new ArrayList<>(1);
                    Object line = lines[0];
                    Objects.requireNonNull(line);
                    queued.add(line);
                    queuedLines = Collections.unmodifiableList(queued);
                } else {
                    nudged = false;
                    ArrayList<String> lines = userLines;
                    // Only the newest user line is used. Its labelled copy is removed from the
                    // dialogue so the prompt does not contain it twice, because it is queued
                    // separately as a text item.
                    String lastLine = lines.get(lines.size() - 1);
                    int lastIndex = dialogue.lastIndexOf(speakerLabel(turn.pair, Speaker.USER) + ": " + lastLine);
                    if (lastIndex >= 0) {
                        dialogue.remove(lastIndex);
                    }
                    boolean reduced;
                    // Reduced prompts are used outside LISTEN_AND_CHOOSE when the turn is muted or
                    // the learner has given two or more unassisted answers.
                    if (practiceMode != InteractionMode.LISTEN_AND_CHOOSE && (turn.unassisted || unassistedTurns >= 2)) {
                        reduced = true;
                    } else {
                        reduced = false;
                    }
                    if (turn.active) {
                        Scenario scene = turn.scene;
                        LanguagePair pair = turn.pair;
                        instructions = AppUtil.buildSoloPrompt(dialogue, scenarioFacts, pair, scene, reduced);
                    } else {
                        Scenario scene = turn.scene;
                        instructions = AppUtil.buildReplyPrompt(dialogue, scenarioFacts, turn.pair, scene, reduced);
                    }
                    String userItem = RealtimeEvents.textItemEvent(lastLine);
                    List queued;
                    // Active turns queue a director note in the learning language (Japanese,
                    // Korean or English text) ahead of the user item, followed by lastAnswer as
                    // the settled context. Other turns queue only the user item.
                    if (turn.active) {
                        LanguagePair pair = turn.pair;
                        String learningForJapanese = pair.learningLanguage;
                        String learning = pair.learningLanguage;
                        Object[] items = {RealtimeEvents.directorText(("ja".equals(learningForJapanese)
                                ? "\u6b21\u306f\u5b66\u7fd2\u8005\u672c\u4eba\u306e\u30bb\u30ea\u30d5\u3002\u8cea\u554f\u306a\u3089\u307e\u305a\u7b54\u3048\u308b\u3002\u5e0c\u671b\u3084\u9078\u629e\u306a\u3089\u3082\u3046\u6c7a\u5b9a\u3057\u305f\u5834\u9762\u3068\u3057\u3066\u3001\u6b21\u306e\u77ac\u9593\u306e\u30bb\u30ea\u30d5\u3092\u30ec\u30f3\u3068\u3057\u3066\u8a00\u3046\u3002\u4f8b\u3048\u3070\u884c\u304d\u5148\u304c\u6c7a\u307e\u3063\u305f\u3089\u3001\u5230\u7740\u3057\u305f\u5148\u3067\u4f55\u304c\u898b\u3048\u305f\uff1f\u307e\u3060\u51fa\u3066\u3044\u306a\u3044\u5177\u4f53\u7269\u3084\u884c\u52d5\u3092\u4e00\u3064\u5165\u308c\u308b\u3002\u5fa9\u5531\u30fb\u8cdb\u6210\u3060\u3051\u30fb\u540c\u3058\u9078\u629e\u306e\u805e\u304d\u76f4\u3057\u306f\u7701\u304f\u3002\u81ea\u7136\u306a\u4e00\u8a00\u3067\u3002"
                                : "ko".equals(learning)
                                        ? "\ub2e4\uc74c \uba54\uc2dc\uc9c0\ub294 \ud559\uc2b5\uc790\uc758 \ub300\uc0ac\uc57c. \uc9c8\ubb38\uc774\uba74 \ub2f5\ud558\uace0, \uacb0\uc815\uc744 \ub9d0\ud558\uba74 \uc774\ubbf8 \uadf8 \uc77c\uc774 \uc774\ub8e8\uc5b4\uc9c4 \ub2e4\uc74c \uc21c\uac04\ubd80\ud130 \uc774\uc5b4\uac00. \ub3c4\ucc29\ud55c \uacf3\uc5d0\uc11c \ub208\uc5d0 \ub748 \ubb3c\uac74\uc774\ub098 \ub80c\uc774 \uba3c\uc800 \ud560 \ud589\ub3d9 \ud558\ub098\ub97c \uc9e7\uac8c \ub9d0\ud574. \uac19\uc740 \uacb0\uc815\uc5d0 \ub2e4\uc2dc \ub3d9\uc758\ub97c \uad6c\ud558\uac70\ub098 \uadf8\ub300\ub85c \ub418\ud480\uc774\ud558\uc9c0 \ub9c8."
                                        : app.util.TextUtil.concat("The next message is from the learner. Speak conversational ",
                                                Languages.englishNameOf(learning),
                                                ". Answer their question first, or if they picked an option, act as if it is decided and move to the very next moment with one concrete detail or action. Never echo or re-ask the settled choice."))
                                + "\nAlready said and settled: " + lastAnswer), userItem};
                        ArrayList copy = new ArrayList<>(2);
                        for (int i = 0; i < 2; i++) {
                            Object item = items[i];
                            Objects.requireNonNull(item);
                            copy.add(item);
                        }
                        queued = Collections.unmodifiableList(copy);
                    } else {
                        Object[] items = {userItem};
                        ArrayList copy = new ArrayList<>(1);
                        Object item = items[0];
                        Objects.requireNonNull(item);
                        copy.add(item);
                        queued = Collections.unmodifiableList(copy);
                    }
                    queuedLines = queued;
                }
                // The session update carries Ren's voice and the new instructions and is sent
                // after the lock is released; the queued lines wait for Ren's acknowledgement.
                sessionUpdate = RealtimeEvents.sessionUpdateEvent(turn.renVoice, instructions, 1, 0, null);
            }
            Call current = state;
            CallState phase = state.state;
            Speaker speaker = currentSpeaker;
            boolean speaking = userSpeaking;
            ArrayList<Line> lines = transcript;
            // Copies the transcript so the published Call holds a list that later edits under the
            // lock cannot change.
            ArrayList copy = new ArrayList<>(lines.size());
            int size = lines.size();
            while (index < size) {
                Object line = lines.get(index);
                index++;
                Objects.requireNonNull(line);
                copy.add(line);
            }
            update = publishState(copyState(current, phase, speaker, speaking, Collections.unmodifiableList(copy),
                    state.callId, state.choices, state.prompt));
        }
        // Emitting and sending after the lock keeps listener code and channel I/O outside
        // stateLock.
        emitState(update);
        if (sessionUpdate != null) {
            renSink.send(sessionUpdate);
        }
    }

    /**
     * Must run under stateLock, since it only edits fields and appends cancel commands for the
     * caller to send. Bumping the epoch first makes every frame and task tagged with the old epoch
     * stale.
     */
    public final void cancelActiveReply(ArrayList<ListenerTextPair> commands) {
        epoch.incrementAndGet();
        quietSince = -1L;
        awaitingAnswer = false;
        // If playback is running, the interrupted speaker's cached clip is evicted, so the
        // transcript does not offer a replay of audio that was cut off.
        boolean playing = audioPlayer.outputActive.get();
        Speaker ren = Speaker.REN;
        Speaker mika = Speaker.MIKA;
        if (playing) {
            if (currentSpeaker == mika) {
                evictAudio(mikaTextId);
            }
            if (currentSpeaker == ren) {
                evictAudio(renTextId);
            }
        }
        currentSpeaker = null;
        pendingSpeaker = null;
        hintRequested = false;
        asideSpeaker = null;
        asideRequested = false;
        // An open Mika reply loses its buffer, its id is ignored, and it is marked done, so late
        // deltas are dropped before the cancel command reaches the channel.
        if (mikaAudioOpen) {
            userAudioBuffer = null;
            ignoreResponse(lastMikaLine);
            mikaTextDone = true;
            mikaAudioOpen = false;
            commands.add(new ListenerTextPair(mika, RealtimeEvents.cancelResponseEvent()));
        }
        // Ren's id is not added to ignoredResponseIds here; renTextDone and the epoch change keep
        // its remaining output out.
        if (renAudioOpen) {
            assistantAudioBuffer = null;
            renTextDone = true;
            renAudioOpen = false;
            commands.add(new ListenerTextPair(ren, RealtimeEvents.cancelResponseEvent()));
        }
        // Lines left pending by the cancelled replies are marked settled.
        clearTransientFlags();
    }

    /**
     * Callers must hold stateLock. The snapshot keeps the current phase, callId, choices and
     * prompt and refreshes the speaker, the speaking flag and a copy of the transcript.
     */
    public final CallUpdate snapshotState() {
        Call current = state;
        CallState phase = state.state;
        Speaker speaker = currentSpeaker;
        boolean speaking = userSpeaking;
        ArrayList<Line> lines = transcript;
        ArrayList copy = new ArrayList<>(lines.size());
        int size = lines.size();
        Object item;
        for (int i = 0; i < size; i = MiscUtil.addAndSum(i, 1, item, item, copy)) {
            item = lines.get(i);
        }
        return publishState(copyState(current, phase, speaker, speaking, Collections.unmodifiableList(copy),
                state.callId, state.choices, state.prompt));
    }

    /** Remembers a response id whose events are to be ignored; keeps the last ten. */
    public final void ignoreResponse(String responseId) {
        // Empty ids are skipped, and a repeated id keeps its original position, so it can age out
        // before ids added after it.
        if (!responseId.isEmpty()) {
            ArrayList<String> ignored = ignoredResponseIds;
            if (!ignored.contains(responseId)) {
                if (ignored.size() == 10) {
                    ignored.remove(0);
                }
                ignored.add(responseId);
            }
        }
    }

    /**
     * Keeps cachedBytes in step with the map; unknown ids change nothing.
     */
    public final void evictAudio(String lineId) {
        byte[] audio = audioCache.remove(lineId);
        if (audio != null) {
            cachedBytes -= audio.length;
        }
    }

    /**
     * Removes the pending user line built from partial transcripts, using the id saved in
     * userTextId; nothing happens when no line is pending.
     */
    public final void dropPendingUserLine() {
        String pendingId = userTextId;
        if (pendingId == null) {
            return;
        }
        userTextId = null;
        IdPredicate predicate = new IdPredicate(2, pendingId);
        transcript.removeIf(predicate);
    }

    /**
     * Returns true when the text normalizes to "" or equals lastAnswer. Otherwise it compares the
     * text with the newest user line; for example, with "Ok, let's go!" as the newest user line,
     * "ok lets go" is an echo.
     */
    public final boolean isEcho(String text) {
        String candidate = normalizeKey(text);
        if (!candidate.isEmpty() && !candidate.equals(normalizeKey(lastAnswer))) {
            ArrayList<String> lines = userLines;
            if (lines.isEmpty()) {
                return false;
            }
            return candidate.equals(normalizeKey(lines.get(lines.size() - 1)));
        }
        return true;
    }

    /**
     * Checks canReplay, then claims playback under the lock: it sets playingId and replyPending,
     * takes a new audioToken and records the current epoch. Afterwards it clears the Mika
     * channel's audio buffer and queues the clip, followed by a ConnectionTask with mode 1
     * carrying the token.
     */
    public final boolean replay(String lineId) {
        byte[] audio;
        long token;
        long epochValue;
        CallUpdate update;
        synchronized (stateLock) {
            if (!canReplay(lineId)) {
                return false;
            }
            audio = audioCache.get(lineId);
            playingId = lineId;
            replyPending = true;
            token = audioToken += 1L;
            epochValue = epoch.get();
            update = snapshotState();
        }
        emitState(update);
        mikaSink.send(RealtimeEvents.clearAudioBufferEvent());
        audioPlayer.enqueueFrame(epochValue, audio);
        audioPlayer.enqueueTask(epochValue, new ConnectionTask(this, token, 1));
        return true;
    }

    /**
     * A blank detail is replaced by the default text for the native language, and failSession
     * ignores the call if the session epoch has moved on.
     */
    public final void reportError(long sEpoch, String detail) {
        failSession(sEpoch, isBlank(detail) ? UiUtil.defaultText(currentLanguage()) : detail);
    }

    /**
     * Clears per-call conversation state for a new call while keeping sessionEpoch, lineCounter
     * and the listeners. It is not synchronized, so callers are expected to hold stateLock or to
     * own the session exclusively.
     */
    public final void reset() {
        epoch.incrementAndGet();
        resetTurnState();
        recentDialogue.clear();
        lastAnswer = "";
        nudged = false;
        renAutoTurn = false;
        mikaConfigured = false;
        renConfigured = false;
        mikaReady = false;
        renReady = false;
        callStarted = false;
        quietSince = -1L;
        currentSpeaker = null;
        mikaAudioOpen = false;
        renAudioOpen = false;
        mikaStreamId = -1L;
        renStreamId = -1L;
        mikaTextDone = false;
        renTextDone = false;
        lastMikaLine = "";
        ignoredResponseIds.clear();
        awaitingAnswer = false;
        asideRequested = false;
        hintMode = 0;
        hintRequested = false;
        asideSpeaker = null;
        userSpeaking = false;
        speechActive = false;
        wrapUpPending = false;
        expectedTarget = "";
        lastTranscript = "";
        detectedLanguage = "";
        partialReply = "";
        bufferedEvents.clear();
        mikaTextBuf.setLength(0);
        renTextBuf.setLength(0);
        mikaTextId = null;
        renTextId = null;
        userTextId = null;
        mikaTextFinal = false;
        renTextFinal = false;
        userLines.clear();
        transcript.clear();
        analysisDone = false;
        assistLevel = Assistance.NONE;
        choiceMade = false;
        unassistedTurns = 0;
        lastAssessedText = "";
        lastAssessedTarget = "";
        lastAssessedNote = "";
        hintDisplayed = false;
    }

    /**
     * Builds a language-code-to-message map of twelve entries and lets UiUtil pick the text for
     * the current language. A non-null result from MapPutHelper.putEntry is treated as a duplicate
     * code and throws IllegalArgumentException.
     */
    public final String buildRetryMessage() {
        String language = currentLanguage();
        AbstractMap.SimpleImmutableEntry<String, String> korean = new AbstractMap.SimpleImmutableEntry<>("ko",
                "\uc798 \ub4e3\uc9c0 \ubabb\ud588\uc5b4\uc694. \ub2e4\uc2dc \ub9d0\ud574 \uc8fc\uc138\uc694.");
        AbstractMap.SimpleImmutableEntry<String, String> english = new AbstractMap.SimpleImmutableEntry<>("en",
                "Didn't catch that. Please say it again.");
        AbstractMap.SimpleImmutableEntry<String, String> japanese = new AbstractMap.SimpleImmutableEntry<>("ja",
                "\u3082\u3046\u4e00\u5ea6\u8a00\u3063\u3066\u304f\u3060\u3055\u3044\u3002");
        AbstractMap.SimpleImmutableEntry<String, String> chinese = new AbstractMap.SimpleImmutableEntry<>("zh",
                "\u6ca1\u542c\u6e05\uff0c\u8bf7\u518d\u8bf4\u4e00\u904d\u3002");
        AbstractMap.SimpleImmutableEntry<String, String> spanish = new AbstractMap.SimpleImmutableEntry<>("es",
                "No te escuch\u00e9 bien. Rep\u00edtelo, por favor.");
        AbstractMap.SimpleImmutableEntry<String, String> french = new AbstractMap.SimpleImmutableEntry<>("fr",
                "Je n\u2019ai pas bien saisi. R\u00e9p\u00e9tez s\u2019il vous pla\u00eet.");
        AbstractMap.SimpleImmutableEntry<String, String> german = new AbstractMap.SimpleImmutableEntry<>("de",
                "Nicht verstanden. Bitte sag es noch einmal.");
        AbstractMap.SimpleImmutableEntry<String, String> portuguese = new AbstractMap.SimpleImmutableEntry<>("pt",
                "N\u00e3o entendi bem. Pode repetir?");
        AbstractMap.SimpleImmutableEntry<String, String> italian = new AbstractMap.SimpleImmutableEntry<>("it",
                "Non ho capito bene. Puoi ripetere?");
        AbstractMap.SimpleImmutableEntry<String, String> russian = new AbstractMap.SimpleImmutableEntry<>("ru",
                "\u041d\u0435 \u0440\u0430\u0441\u0441\u043b\u044b\u0448\u0430\u043b. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430.");
        AbstractMap.SimpleImmutableEntry<String, String> vietnamese = new AbstractMap.SimpleImmutableEntry<>("vi",
                "Ch\u01b0a nghe r\u00f5, b\u1ea1n n\u00f3i l\u1ea1i nh\u00e9.");
        AbstractMap.SimpleImmutableEntry<String, String> indonesian = new AbstractMap.SimpleImmutableEntry<>("id",
                "Kurang terdengar, coba ucapkan lagi.");
        Map.Entry[] entries = new Map.Entry[12];
        int i = 0;
        entries[0] = korean;
        entries[1] = english;
        entries[2] = japanese;
        entries[3] = chinese;
        entries[4] = spanish;
        entries[5] = french;
        entries[6] = german;
        entries[7] = portuguese;
        entries[8] = italian;
        entries[9] = russian;
        entries[10] = vietnamese;
        entries[11] = indonesian;
        HashMap map = new HashMap<>(12);
        for (; i < 12; i++) {
            Map.Entry entry = entries[i];
            Object key = entry.getKey();
            if (MapPutHelper.putEntry(key, entry, map, key) != null) {
                throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
            }
        }
        return UiUtil.localize(language, Collections.unmodifiableMap(map));
    }

    /**
     * Runs at most once per call: analysisDone stops repeats until reset. It turns the user's
     * usable utterances into one review Candidate and clears userLines, whether or not anything
     * was stored.
     */
    public final void saveReviewItem() {
        if (analysisDone) {
            return;
        }
        CallSetup turn = activeCall;
        Scenario scene;
        if (turn != null) {
            scene = turn.scene;
        } else {
            scene = null;
        }
        LanguagePair pair;
        if (turn != null) {
            pair = turn.pair;
        } else {
            pair = null;
        }
        ArrayList<String> lines = userLines;
        long now = System.currentTimeMillis();
        Candidate candidate;
        if (lines != null && !lines.isEmpty()) {
            ArrayList<String> kept = new ArrayList<>();
            int size = lines.size();
            int i = 0;
            while (i < size) {
                Object item = lines.get(i);
                i++;
                String raw = (String) item;
                if (raw == null) {
                    continue;
                }
                // Whitespace runs collapse to single spaces, and lines shorter than three
                // characters or listed in ignoredPhrases are dropped.
                String clean = raw.trim().replaceAll("\\s+", " ");
                if (clean.length() < 3) {
                    continue;
                }
                Set ignored = KeywordMatcher.ignoredPhrases;
                Locale locale = Locale.ROOT;
                if (ignored.contains(clean.toLowerCase(locale))) {
                    continue;
                }
                if (pair != null) {
                    // Skip lines in the native language that only ask for help.
                    String nativeLanguage = pair.nativeLanguage;
                    Map phrasesByLanguage = LanguageRules.metaPhrasesByLanguage;
                    String code = Languages.normalizeLanguage(nativeLanguage);
                    boolean meta = false;
                    if (Languages.hasScriptOf(clean, code)) {
                        List phrases = (List) phrasesByLanguage.getOrDefault(code, Collections.EMPTY_LIST);
                        String lower = clean.toLowerCase(locale);
                        Iterator iterator = phrases.iterator();
                        while (iterator.hasNext()) {
                            if (lower.contains((String) iterator.next())) {
                                meta = true;
                                break;
                            }
                        }
                    }
                    // Korean and Japanese natives need both their script pattern and a meta phrase
                    // match. Other languages check keywords only when the line is written in that
                    // language.
                    if (!meta) {
                        String nativeCode = Languages.normalizeLanguage(nativeLanguage);
                        if ("ko".equals(nativeCode)) {
                            meta = LanguageRules.koreanPattern.matcher(clean).find()
                                    && LanguageRules.koreanMetaPhrases.stream().anyMatch(new IdPredicate(1, clean));
                        } else if ("ja".equals(nativeCode)) {
                            meta = LanguageRules.japanesePattern.matcher(clean).find()
                                    && LanguageRules.japaneseMetaPhrases.stream().anyMatch(new IdPredicate(1, clean));
                        } else if (Languages.hasScriptOf(clean, nativeCode)) {
                            String lower = clean.toLowerCase(Locale.ROOT);
                            meta = ((List) LanguageRules.metaKeywordsByLanguage.getOrDefault(nativeCode,
                                    Collections.EMPTY_LIST)).stream().anyMatch(new IdPredicate(1, lower));
                        } else {
                            meta = false;
                        }
                    }
                    if (meta) {
                        continue;
                    }
                } else {
                    // Without a language pair, a line is dropped if it contains Korean script
                    // together with a Korean marker, or if it contains Korean script, no Japanese
                    // script and ends with "?".
                    String trimmed = clean.trim();
                    boolean meta = false;
                    if (!trimmed.isEmpty() && LanguageRules.koreanPattern.matcher(trimmed).find()) {
                        Iterator iterator = LanguageRules.koreanMarkers.iterator();
                        while (iterator.hasNext()) {
                            if (trimmed.contains((String) iterator.next())) {
                                meta = true;
                                break;
                            }
                        }
                        if (!meta && trimmed.endsWith("?") && !LanguageRules.japanesePattern.matcher(trimmed).find()) {
                            meta = true;
                        }
                    }
                    if (meta) {
                        continue;
                    }
                }
                kept.add(clean);
            }
            if (!kept.isEmpty()) {
                String joined = String.join(" / ", kept);
                // Long quotes keep 117 characters plus "...", for 120 in total; for example, a
                // 150-character join is cut at 117.
                String quote = joined.length() > 120 ? app.util.TextUtil.concat(joined.substring(0, 117), "...") : joined;
                String topic = scene != null ? KeywordMatcher.topicFor(scene) : "\u30d5\u30ea\u30fc\u4f1a\u8a71";
                // The keywords start with the topic's own keywords, followed by up to eight from
                // each kept line; the insertion-ordered set removes duplicates, and only the first
                // twelve are kept.
                Set<String> keywords = new LinkedHashSet<>(KeywordMatcher.keywordsFor(topic));
                int keptSize = kept.size();
                int k = 0;
                while (k < keptSize) {
                    Object item = kept.get(k);
                    k++;
                    List words = KeywordMatcher.keywordsFor((String) item);
                    for (int w = 0; w < Math.min(8, words.size()); w++) {
                        keywords.add((String) words.get(w));
                    }
                }
                ArrayList<String> allKeywords = new ArrayList<>(keywords);
                List<String> topKeywords = allKeywords.size() > 12 ? allKeywords.subList(0, 12) : allKeywords;
                // The id is the first 12 characters of a random UUID.
                candidate = new Candidate(UUID.randomUUID().toString().substring(0, 12), now, topic, topKeywords, quote);
            } else {
                candidate = null;
            }
        } else {
            candidate = null;
        }
        if (candidate != null) {
            MemoryStore store = storage;
            // Entries matching IdPredicate(4, candidate) are removed before the candidate is
            // inserted at the front. Nothing is saved unless the snapshot is ready.
            synchronized (MemoryStore.LOCK) {
                MemorySnapshot snapshot = store.snapshot();
                if (snapshot.ready) {
                    ArrayList items = new ArrayList<>(snapshot.items);
                    items.removeIf(new IdPredicate(4, candidate));
                    items.add(0, candidate);
                    store.save(items);
                }
            }
        }
        analysisDone = true;
        userLines.clear();
    }

    /**
     * A null code or one made only of whitespace leaves languageCode unchanged. Any other code is
     * normalized through Languages.normalizeLanguage.
     */
    public final void setLanguage(String code) {
        if (code != null) {
            int length = code.length();
            int codePoint;
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                codePoint = code.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    languageCode = Languages.normalizeLanguage(code);
                    return;
                }
            }
        }
    }

    /**
     * Sends Mika a one-off hint instruction and asks it to respond. Nothing is sent while no hint
     * is wanted, no call is ACTIVE, the session cannot respond, the user is speaking or
     * transcribing, or someone already holds the floor.
     */
    public final void sendHintRequest() {
        String instruction;
        Speaker target;
        CallUpdate update;
        synchronized (stateLock) {
            if (hintMode == 0 || activeCall == null || state.state != CallState.ACTIVE || !canRespond() || userSpeaking
                    || speechActive || currentSpeaker != null) {
                return;
            }
            LanguagePair pair = activeCall.pair;
            // Mode 2 asks for a translation of the last assistant line. hintMode is cleared before
            // the null check, so a request with no eligible line is dropped rather than retried.
            if (hintMode == 2) {
                String lastLine = findLastAssistantText();
                hintMode = 0;
                if (lastLine == null) {
                    return;
                }
                instruction = "The learner explicitly requested the meaning of the last line, not an example reply. Give only its short natural translation in "
                        + Languages.englishNameOf(pair.nativeLanguage) + ". Do not restart the discussion. Last line: " + lastLine;
            } else {
                hintMode = 0;
                String learningName = Languages.englishNameOf(pair.learningLanguage);
                String nativeName = Languages.englishNameOf(pair.nativeLanguage);
                Scenario scene = activeCall.scene;
                String nativeLanguage = pair.nativeLanguage;
                instruction = "The learner explicitly requested an expression hint for this moment. Give one easy contextual "
                        + learningName + " reply inside \u300c...\u300d and its brief " + nativeName
                        + " meaning so they can respond to Ren right now. Then leave the floor to the learner.\nGoal context: "
                        + scene.getUserGoal(!"ko".equals(nativeLanguage) && !"ja".equals(nativeLanguage) ? "en" : nativeLanguage)
                        + (recentDialogue.isEmpty() ? "" : "\nRecent dialogue: " + String.join("\n", recentDialogue));
            }
            // Marking Mika as the current, pending and aside speaker lets its response through the
            // ResponseCreated checks and routes its text into the call's hint field. callId and prompt are
            // cleared in the published state.
            wrapUpPending = false;
            target = Speaker.MIKA;
            currentSpeaker = target;
            pendingSpeaker = target;
            asideSpeaker = target;
            hintRequested = true;
            asideRequested = true;
            awaitingAnswer = false;
            update = publishState(copyState(state, state.state, currentSpeaker, false, state.participants, null,
                    state.choices, null));
        }
        emitState(update);
        MessageSink sink = sinkFor(target);
        String directive = RealtimeEvents.directorText(instruction);
        ((EventChannel) sink).send(directive);
        MessageSink responseSink = sinkFor(target);
        String create = RealtimeEvents.createResponseEvent();
        ((EventChannel) responseSink).send(create);
    }

    /**
     * True only when listenState is 1, speakState is not 2 and no replay is playing.
     */
    public final boolean isListening() {
        return listenState == 1 && speakState != 2 && playingId == null;
    }

    /**
     * Every speaker other than Ren, the user included, maps to the Mika channel.
     */
    public final MessageSink sinkFor(Speaker speaker) {
        if (speaker == Speaker.REN) {
            return renSink;
        }
        return mikaSink;
    }

    /**
     * Tighter than isListening: speakState must be exactly 1, so the deferred value 3 also blocks
     * responses.
     */
    public final boolean canRespond() {
        return isListening() && speakState == 1;
    }

    /**
     * Replaces the pending line when its id is still present. Otherwise it appends the text under
     * a new id, as happens when the pending line was never created or has already been dropped.
     */
    public final void upsertUserText(String lineId, String text) {
        Speaker user = Speaker.USER;
        ArrayList<Line> lines = transcript;
        if (lineId != null) {
            int index = indexOfLine(lineId);
            if (index >= 0) {
                lines.set(index, new Line(lineId, user, text, false));
                return;
            }
        }
        lines.add(new Line(nextLineId(), user, text, false));
    }

    /**
     * Appends, then trims from the front, so only the ten newest lines remain.
     */
    public final void addRecentLine(String line) {
        ArrayList<String> dialogue = recentDialogue;
        dialogue.add(line);
        while (dialogue.size() > 10) {
            dialogue.remove(0);
        }
    }

    /**
     * Replaces the line in place when its id already exists, which keeps its position while
     * streamed text grows; otherwise it appends.
     */
    public final void upsertLine(String lineId, Speaker speaker, String text, boolean pending) {
        int index = indexOfLine(lineId);
        ArrayList<Line> lines = transcript;
        if (index >= 0) {
            lines.set(index, new Line(lineId, speaker, text, pending));
            return;
        }
        lines.add(new Line(lineId, speaker, text, pending));
    }

    /**
     * Ignores null ids, blank text and empty or null buffers. The old clip for the same id is
     * removed first, so re-caching moves that id to the newest position.
     */
    public final void cacheAudio(String lineId, String text, ByteArrayOutputStream stream) {
        if (lineId != null && !isBlank(text) && stream != null && stream.size() != 0) {
            byte[] audio = stream.toByteArray();
            evictAudio(lineId);
            while (true) {
                LinkedHashMap<String, byte[]> cache = audioCache;
                // Limits are 24 clips and 4194304 bytes. For example, with 24 clips stored, a new
                // one evicts the oldest, and with 4,000,000 bytes stored, a 300,000-byte clip
                // evicts old clips until the total fits.
                if (cache.size() < 24 && cachedBytes + audio.length <= 4194304) {
                    cache.put(lineId, audio);
                    cachedBytes += audio.length;
                    return;
                }
                // Evict the oldest clip until the new one fits.
                Iterator<Map.Entry<String, byte[]>> iterator = cache.entrySet().iterator();
                cachedBytes -= iterator.next().getValue().length;
                iterator.remove();
            }
        }
    }

    /**
     * A replay needs an ACTIVE call, a cached clip and nothing else playing, speaking,
     * transcribing or streaming. Unless listenState is 3, it also requires that no action,
     * follow-up or hint is pending.
     */
    public final boolean canReplay(String lineId) {
        boolean result;
        synchronized (stateLock) {
            if (state.state == CallState.ACTIVE && lineId != null && audioCache.containsKey(lineId) && playingId == null
                    && currentSpeaker == null && !userSpeaking && !speechActive && !audioPlayer.outputActive.get()) {
                int listen = listenState;
                result = true;
                if (listen != 3 && (nextAction != 1 || quietSince != -1L || hintMode != 0)) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Does nothing if speakState is already 1 or the call is not ACTIVE. Otherwise it publishes
     * the change and then lets continueAfterSpeech run whatever was deferred.
     */
    public final void resumeSpeaking() {
        CallUpdate update;
        synchronized (stateLock) {
            if (speakState == 1 || state.state != CallState.ACTIVE) {
                return;
            }
            speakState = 1;
            update = snapshotState();
        }
        emitState(update);
        continueAfterSpeech();
    }

    /**
     * Returns false whenever no hint is displayed. While one is shown, user speech is ignored as
     * long as any reply is in progress, queued or playing.
     */
    public final boolean isBusyForUserAudio() {
        return hintDisplayed && (currentSpeaker != null || mikaAudioOpen || renAudioOpen || quietSince != -1L
                || audioPlayer.outputActive.get());
    }

    /**
     * Deletes the stored file under the store's lock, then publishes the call with an empty
     * choices list.
     */
    public final void clearMemory() {
        MemoryStore store = storage;
        synchronized (MemoryStore.LOCK) {
            try {
                Files.deleteIfExists(store.file);
            } catch (IOException e) {
                // Deletion failures are ignored.
            }
        }
        CallUpdate update;
        synchronized (stateLock) {
            update = publishState(copyState(state, state.state, state.speaker, state.muted, state.participants,
                    state.callId, Collections.EMPTY_LIST, state.prompt));
        }
        emitState(update);
    }

    /**
     * Returns both listen and speak state to 1, drops pending actions, queued lines and replay
     * state, and empties the clip cache. The audioToken bump makes earlier replay tokens outdated.
     */
    public final void resetTurnState() {
        listenState = 1;
        speakState = 1;
        pendingSpeaker = null;
        nextAction = 1;
        playingId = null;
        queuedLines = Collections.EMPTY_LIST;
        replyPending = false;
        audioToken += 1L;
        audioCache.clear();
        cachedBytes = 0;
        userAudioBuffer = null;
        assistantAudioBuffer = null;
    }

    /**
     * Callers must hold stateLock. When the next state is not an open listening state, the
     * loudness counters are zeroed so stale samples cannot carry over. The returned version orders
     * the update for emitState.
     */
    public final CallUpdate publishState(Call next) {
        if (next.state != CallState.ACTIVE || next.speaker != null || next.muted || !isListening() || speechActive) {
            LoudnessGate stats = turnStats;
            stats.quietSamples = 0;
            stats.burstBudget = 0;
            stats.pendingSamples = 0;
        }
        state = next;
        long version = stateVersion += 1L;
        return new CallUpdate(next, version);
    }

    /**
     * Builds "label: text" with Mika's label for Mika lines and Ren's label for every other
     * speaker, so a line counts as recent only while that exact signature is still among the last
     * ten dialogue lines.
     */
    public final boolean isRecentLine(Line line) {
        CallSetup turn = activeCall;
        LanguagePair pair = turn != null ? turn.pair : null;
        Speaker speaker = line.speaker;
        Speaker mika = Speaker.MIKA;
        String signature = speakerLabel(pair, speaker != mika ? Speaker.REN : mika) + ": " + line.reading;
        return recentDialogue.contains(signature);
    }

    /**
     * Runs the action deferred while the session could not respond. The action is read and reset
     * under the lock, and the work happens after it. When neither action 3 nor a matching
     * quietSince applies, no state is published (emitState ignores null) before scheduleFollowUp
     * or the hint attempt.
     */
    public final void continueAfterSpeech() {
        List lines = Collections.EMPTY_LIST;
        int action;
        long sessionValue;
        long epochValue;
        CallUpdate update;
        synchronized (stateLock) {
            if (state.state != CallState.ACTIVE || !canRespond() || userSpeaking || speechActive) {
                return;
            }
            action = nextAction;
            nextAction = 1;
            sessionValue = sessionEpoch.get();
            epochValue = epoch.get();
            if (action != 3 && quietSince != epochValue) {
                update = null;
            } else {
                Speaker ren = currentSpeaker = Speaker.REN;
                // Action 3 swaps queuedLines for the empty list, so the lines are sent exactly
                // once.
                if (action == 3) {
                    pendingSpeaker = ren;
                    List queued = queuedLines;
                    queuedLines = lines;
                    lines = queued;
                }
                update = snapshotState();
            }
        }
        emitState(update);
        if (action == 2) {
            scheduleFollowUp(sessionValue, epochValue);
            return;
        }
        if (action == 3) {
            for (String line : (List<String>) lines) {
                renSink.send(line);
            }
            renSink.send(RealtimeEvents.createResponseEvent());
            return;
        }
        // Action 1 ends in sendHintRequest, which returns at once unless a hint is wanted and
        // nobody holds the floor.
        sendHintRequest();
    }

    /**
     * Prefers the active turn's native language over languageCode.
     */
    public final String currentLanguage() {
        CallSetup turn = activeCall;
        if (turn != null) {
            return turn.pair.nativeLanguage;
        }
        return languageCode;
    }

    /**
     * Callers must hold stateLock. It drops the held Mika output after a failed or rejected
     * transcript: every buffered response id is ignored, and a cancel is queued if the last
     * buffered response was created but not finished. It then publishes the retry message as the
     * call's prompt.
     */
    public final CallUpdate finishBufferedSpeech(ArrayList<ListenerTextPair> commands) {
        ArrayList<ServerEvent> buffered = bufferedEvents;
        int size = buffered.size();
        int index = 0;
        boolean responseOpen = false;
        int i = 0;
        while (i < size) {
            Object item = buffered.get(i);
            i++;
            ServerEvent event = (ServerEvent) item;
            // responseOpen tracks only the newest response. For example, a ResponseCreated, a ResponseDone and
            // another ResponseCreated leave it true, so one cancel is sent.
            if (event instanceof ResponseCreated) {
                ignoreResponse(((ResponseCreated) event).responseId());
                responseOpen = true;
            }
            if (event instanceof ResponseDone) {
                responseOpen = false;
            }
        }
        if (responseOpen) {
            commands.add(new ListenerTextPair(Speaker.MIKA, RealtimeEvents.cancelResponseEvent()));
        }
        buffered.clear();
        speechActive = false;
        // wrapUpPending makes handleEvent call continueAfterSpeech after publishing, and it
        // cancels Mika output until the next speech start.
        wrapUpPending = true;
        userSpeaking = false;
        awaitingAnswer = false;
        asideRequested = false;
        partialReply = "";
        dropPendingUserLine();
        Call current = state;
        CallState phase = state.state;
        Speaker speaker = currentSpeaker;
        ArrayList<Line> lines = transcript;
        ArrayList copy = new ArrayList<>(lines.size());
        int count = lines.size();
        Object item;
        for (; index < count; index = MiscUtil.addAndSum(index, 1, item, item, copy)) {
            item = lines.get(index);
        }
        return publishState(copyState(current, phase, speaker, false, Collections.unmodifiableList(copy), null,
                state.choices, buildRetryMessage()));
    }

    /**
     * Ends the call with a localized message. A missing turn or a non-positive time limit is
     * reported as 60000 ms.
     */
    public final void announceTimeLimit(long sEpoch) {
        Long sessionValue = sEpoch;
        CallSetup turn;
        synchronized (stateLock) {
            turn = activeCall;
        }
        long limit;
        if (turn == null || (limit = turn.timeLimitMs) <= 0L) {
            limit = 60000L;
        }
        String language = Languages.normalizeLanguage(turn != null ? turn.pair.nativeLanguage : languageCode);
        String message;
        // Whole minutes of two or more are shown in minutes, everything else in seconds. For
        // example, 300000 gives 5 min, 90000 gives 90 s, and 500 gives 1 s because of the max.
        if (limit >= 120000L && limit % 60000L == 0L) {
            long minutes = limit / 60000L;
            message = !language.equals("ja")
                    ? !language.equals("ko") ? "Call time limit (" + minutes + " min) reached"
                            : "\ud1b5\ud654 \uc81c\ud55c \uc2dc\uac04(" + minutes
                                    + "\ubd84)\uc774 \uc885\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4"
                    : "\u901a\u8a71\u306e\u5236\u9650\u6642\u9593\uff08" + minutes
                            + "\u5206\uff09\u306b\u306a\u308a\u307e\u3057\u305f";
        } else {
            long seconds = Math.max(1L, limit / 1000L);
            message = !language.equals("ja")
                    ? !language.equals("ko") ? "Call time limit (" + seconds + "s) reached"
                            : "\ud1b5\ud654 \uc81c\ud55c \uc2dc\uac04(" + seconds
                                    + "\ucd08)\uc774 \uc885\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4"
                    : "\u901a\u8a71\u306e\u5236\u9650\u6642\u9593\uff08" + seconds
                            + "\u79d2\uff09\u306b\u306a\u308a\u307e\u3057\u305f";
        }
        endSession(sessionValue, message, StopReason.TIME_LIMIT);
    }

    /**
     * A null sEpoch ends the current session unconditionally; otherwise a mismatch means the call
     * has already moved on. Repeated calls after ENDED do nothing.
     */
    public final void endSession(Long sEpoch, String message, StopReason reason) {
        boolean wasOpen;
        ActionCallback floor;
        ActionCallback limit;
        CallUpdate update;
        synchronized (stateLock) {
            if (sEpoch != null && sessionEpoch.get() != sEpoch.longValue()) {
                return;
            }
            CallState phase = state.state;
            CallState ended = CallState.ENDED;
            if (phase == ended) {
                return;
            }
            wasOpen = phase == CallState.CONNECTING || phase == CallState.ACTIVE;
            // Bumping both epochs before any timer is cancelled means a timer that is already
            // running sees a mismatch and exits.
            sessionEpoch.incrementAndGet();
            floor = floorTimer;
            floorTimer = null;
            limit = limitTimer;
            limitTimer = null;
            epoch.incrementAndGet();
            resetTurnState();
            quietSince = -1L;
            currentSpeaker = null;
            mikaAudioOpen = false;
            renAudioOpen = false;
            awaitingAnswer = false;
            userSpeaking = false;
            clearTransientFlags();
            // Saves the review item before the snapshot, and the reloaded reviews then become the
            // ended call's choices.
            saveReviewItem();
            int i = 0;
            ArrayList<Line> lines = transcript;
            int size = lines.size();
            ArrayList copy = new ArrayList<>(size);
            int count = lines.size();
            while (i < count) {
                Object line = lines.get(i);
                i++;
                Objects.requireNonNull(line);
                copy.add(line);
            }
            List participants = Collections.unmodifiableList(copy);
            String callId = state.callId;
            Scenario scene = state.scene;
            List reviews = storage.loadReviews();
            update = publishState(new Call(ended, null, false, participants, callId, scene, reviews, message, reason));
        }
        // Timers are cancelled and channels disconnected after the lock is released; only calls
        // that were connecting or active disconnect their channels.
        if (floor != null) {
            floor.cancel();
        }
        if (limit != null) {
            limit.cancel();
        }
        emitState(update);
        audioPlayer.flushPlayback(epoch.get());
        if (wasOpen) {
            mikaSink.disconnect();
            renSink.disconnect();
        }
    }

    /**
     * Mirrors endSession but moves to ERROR_NETWORK and needs a matching session epoch. Calls that
     * are already ended or failed are left unchanged, so only the first failure is reported.
     */
    public final void failSession(long sEpoch, String message) {
        boolean wasOpen;
        ActionCallback floor;
        ActionCallback limit;
        CallUpdate update;
        synchronized (stateLock) {
            if (sessionEpoch.get() != sEpoch) {
                return;
            }
            CallState phase = state.state;
            if (phase != CallState.IDLE && phase != CallState.CONNECTING && phase != CallState.ACTIVE) {
                return;
            }
            CallState connecting = CallState.CONNECTING;
            int i = 0;
            wasOpen = phase == connecting || phase == CallState.ACTIVE;
            sessionEpoch.incrementAndGet();
            floor = floorTimer;
            floorTimer = null;
            limit = limitTimer;
            limitTimer = null;
            epoch.incrementAndGet();
            resetTurnState();
            quietSince = -1L;
            currentSpeaker = null;
            mikaAudioOpen = false;
            renAudioOpen = false;
            awaitingAnswer = false;
            userSpeaking = false;
            clearTransientFlags();
            saveReviewItem();
            Call current = state;
            CallState failed = CallState.ERROR_NETWORK;
            ArrayList<Line> lines = transcript;
            ArrayList copy = new ArrayList<>(lines.size());
            int size = lines.size();
            while (i < size) {
                Object line = lines.get(i);
                i++;
                Objects.requireNonNull(line);
                copy.add(line);
            }
            update = publishState(copyState(current, failed, null, false, Collections.unmodifiableList(copy),
                    state.callId, storage.loadReviews(), message));
        }
        if (floor != null) {
            floor.cancel();
        }
        if (limit != null) {
            limit.cancel();
        }
        emitState(update);
        audioPlayer.flushPlayback(epoch.get());
        if (wasOpen) {
            mikaSink.disconnect();
            renSink.disconnect();
        }
    }

    /**
     * Marks every pending transcript line as settled; lines that are already settled are not
     * rebuilt.
     */
    public final void clearTransientFlags() {
        int i = 0;
        while (true) {
            ArrayList<Line> lines = transcript;
            if (i >= lines.size()) {
                return;
            }
            Line line = lines.get(i);
            if (line.played) {
                lines.set(i, new Line(line.text, line.speaker, line.reading, false));
            }
            i++;
        }
    }

    /**
     * Returns the newest non-user line that is settled and still has cached audio, or null; lines
     * whose clips were evicted are skipped.
     */
    public final String latestReplayId() {
        ArrayList<Line> lines = transcript;
        for (int i = lines.size() - 1; i >= 0; i--) {
            Line line = lines.get(i);
            Speaker speaker = line.speaker;
            String lineId = line.text;
            if (speaker != Speaker.USER && !line.played && audioCache.containsKey(lineId)) {
                return lineId;
            }
        }
        return null;
    }

    /**
     * Only the value 2 is deferred to 3. A deferred speakState also sets replyPending, so
     * user-speech events other than SpeechStarted are dropped until the speech state clears.
     */
    public final void deferPlayback() {
        if (listenState == 2) {
            listenState = 3;
        }
        if (speakState == 2) {
            speakState = 3;
            replyPending = true;
        }
    }

    /**
     * Handles one event from the given channel in three phases. Errors and failed responses are
     * checked first, then state changes under stateLock, then the collected effects run in order:
     * timer cancel, playback flush, audio frame, channel commands, dispatch and turn-end tasks,
     * state emission, redispatch of held events and a resume.
     */
    public final void handleEvent(long sEpoch, Speaker who, ServerEvent event) {
        if (event instanceof ServerError) {
            // Errors that only report a missing active response are ignored. Any other error fails
            // the session with a disconnect message naming the channel.
            if (!isNoActiveResponse((ServerError) event)) {
                String language;
                synchronized (stateLock) {
                    language = currentLanguage();
                }
                failSession(sEpoch, UiUtil.formatDisconnect(language, who.name()));
            }
            return;
        }
        if (event instanceof ResponseDone) {
            ResponseDone failedResponse = (ResponseDone) event;
            // A failed response ends the session unless it was expected. For Mika, that covers a
            // wrap-up, an active turn with no transcription or aside under way, or an ignored
            // response id; for Ren, a reply already marked done. Mika failures during
            // transcription fall through to the buffering below.
            if ("failed".equals(failedResponse.status())) {
                String language;
                boolean bufferedFailure;
                synchronized (stateLock) {
                    language = currentLanguage();
                    Speaker mika = Speaker.MIKA;
                    if (who == mika) {
                        if (wrapUpPending) {
                            return;
                        }
                        CallSetup turn = activeCall;
                        if (turn != null && turn.isActive() && !speechActive && !asideRequested
                                || ignoredResponseIds.contains(failedResponse.responseId())) {
                            return;
                        }
                    }
                    if (who == Speaker.REN && renTextDone) {
                        return;
                    }
                    bufferedFailure = who == mika && speechActive;
                }
                if (!bufferedFailure) {
                    failSession(sEpoch, UiUtil.formatFailure(language, who.name()));
                    return;
                }
            }
        }
        ArrayList<ListenerTextPair> commands = new ArrayList<>();
        List redispatch = Collections.EMPTY_LIST;
        ActionCallback timerToCancel = null;
        long flushEpoch = -1L;
        long frameEpoch = -1L;
        byte[] frame = null;
        long dispatchEpoch = -1L;
        long turnEndEpoch = -1L;
        Speaker turnEndSpeaker = null;
        boolean resume = false;
        CallUpdate update = null;
        synchronized (stateLock) {
            // Events from an earlier session, or arriving after the call left CONNECTING or
            // ACTIVE, are dropped.
            if (sessionEpoch.get() != sEpoch) {
                return;
            }
            CallState phase = state.state;
            if (phase != CallState.CONNECTING && phase != CallState.ACTIVE) {
                return;
            }
            CallSetup turnForPair = activeCall;
            LanguagePair pair;
            if (turnForPair != null) {
                pair = turnForPair.getPair();
            } else {
                pair = LanguagePair.DEFAULT_PAIR;
            }
            CallSetup turnForScene = activeCall;
            Scenario scene;
            if (turnForScene != null) {
                scene = turnForScene.getScene();
            } else {
                scene = (Scenario) Scenario.ALL.get(0);
            }
            Speaker mika = Speaker.MIKA;
            boolean publish = true;
            process: {
                // User-speech events are ignored while not listening or busy with playback. A
                // speech start (SpeechStarted) resets the loudness counters and clears replyPending; any
                // other speech event is dropped while a reply is pending.
                if (who == mika && isUserSpeechEvent(event)) {
                    if (!isListening() || isBusyForUserAudio()) {
                        return;
                    }
                    if (event instanceof SpeechStarted) {
                        LoudnessGate stats = turnStats;
                        stats.quietSamples = 0;
                        stats.burstBudget = 0;
                        stats.pendingSamples = 0;
                        replyPending = false;
                    } else if (replyPending) {
                        return;
                    }
                }
                if (who == mika && isOutputDelta(event)) {
                    if (ignoredResponseIds.contains(responseIdOf(event))) {
                        return;
                    }
                    // While the user's transcript is pending, Mika output is held. The 513th event
                    // is still added and then the whole buffer is discarded through
                    // finishBufferedSpeech, so memory stays bounded.
                    if (speechActive) {
                        // Hold Mika's output until the user's transcript arrives; flush when the buffer is full.
                        if (bufferedEvents.size() == 512) {
                            bufferedEvents.add(event);
                            update = finishBufferedSpeech(commands);
                            resume = true;
                            publish = false;
                            break process;
                        }
                        bufferedEvents.add(event);
                        return;
                    }
                    // During wrap-up, or in an active turn with no aside, Mika's output is
                    // unwanted. A ResponseCreated registers the response as ignored and cancels it, and no
                    // state is published.
                    if (wrapUpPending || activeCall.isActive() && !asideRequested && asideSpeaker != mika) {
                        if (event instanceof ResponseCreated) {
                            ignoreResponse(((ResponseCreated) event).responseId());
                            commands.add(new ListenerTextPair(mika, RealtimeEvents.cancelResponseEvent()));
                        }
                        publish = false;
                        break process;
                    }
                }
                // Each channel is configured on its first SessionCreated only. Mika gets guide-only
                // instructions in an active turn and the partner prompt otherwise; Ren gets the
                // counterpart prompt without an opener.
                if (event instanceof SessionCreated) {
                    CallSetup turn = activeCall;
                    if (turn != null) {
                        if (who == mika && !mikaConfigured) {
                            mikaConfigured = true;
                            String voice = turn.mikaVoice;
                            String instructions;
                            if (turn.isActive()) {
                                instructions = "You are a private text guide for a learner of "
                                        + Languages.englishNameOf(pair.learningLanguage) + ". Give only one short answer in "
                                        + Languages.englishNameOf(pair.nativeLanguage)
                                        + " to an explicit request for help. Never roleplay.";
                            } else {
                                instructions = AppUtil.buildRoleplayPrompt(
                                        "Mika (\u30df\u30ab), the learner's spirited ally, partner-in-crime, and guide against Ren. Always take the learner's side first, hype or sharpen their point toward Ren in ONE lively quip, and stop. Start with the actual remark. When the learner tries a rough phrase, naturally echo or upgrade one helpful piece inside your reaction without lecturing. Leave counter-arguments and follow-up questions to Ren.",
                                        scene, scenarioFacts, recentDialogue, buildOpeningPrompt(scene, pair), pair,
                                        AppUtil.lengthGuidance(pair));
                            }
                            String sessionUpdate = RealtimeEvents.sessionUpdateEvent(voice, instructions,
                                    turn.isActive() ? 3 : 2, 1100, pair.learningLanguage);
                            commands.add(new ListenerTextPair(mika, sessionUpdate));
                        } else {
                            Speaker ren = Speaker.REN;
                            if (who == ren && !renConfigured) {
                                renConfigured = true;
                                String sessionUpdate = RealtimeEvents.sessionUpdateEvent(turn.getRenVoice(),
                                        AppUtil.buildCounterpartPrompt(scene, scenarioFacts, recentDialogue, null, pair),
                                        1, 0, null);
                                commands.add(new ListenerTextPair(ren, sessionUpdate));
                            }
                        }
                    }
                } else if (event instanceof SessionUpdated) {
                    if (who == mika) {
                        mikaReady = true;
                    } else if (who == Speaker.REN) {
                        renReady = true;
                    }
                    // The call starts once both channels are ready. The floor timer is cancelled,
                    // the limit timer is scheduled with this session epoch, and either Ren gets
                    // the floor through a DispatchTask or Mika receives the opening instruction
                    // and a response request.
                    if (mikaReady && renReady && !callStarted) {
                        callStarted = true;
                        timerToCancel = floorTimer;
                        floorTimer = null;
                        CallSetup turn = activeCall;
                        if (turn != null) {
                            long limit = turn.timeLimitMs;
                            if (limit > 0L) {
                                ActionCallback callbacks = timers;
                                ConnectionTask limitTask = new ConnectionTask(this, sEpoch, 2);
                                ScheduledFuture future = ((ScheduledThreadPoolExecutor) callbacks.handle)
                                        .schedule(limitTask, limit, TimeUnit.MILLISECONDS);
                                limitTimer = new ActionCallback(1, future);
                            }
                        }
                        if (activeCall.isActive()) {
                            currentSpeaker = Speaker.REN;
                            dispatchEpoch = epoch.get();
                        } else {
                            awaitingAnswer = true;
                            currentSpeaker = mika;
                            pendingSpeaker = mika;
                            String opening = RealtimeEvents.directorText(buildOpeningPrompt(scene, pair));
                            commands.add(new ListenerTextPair(mika, opening));
                            String create = RealtimeEvents.createResponseEvent();
                            commands.add(new ListenerTextPair(mika, create));
                            dispatchEpoch = -1L;
                        }
                        // The ACTIVE phase is assigned directly here; the publish step at the end
                        // of the block then copies it into a versioned snapshot.
                        state = copyState(state, CallState.ACTIVE, currentSpeaker, userSpeaking,
                                app.util.TextUtil.copyOf(transcript), state.callId, state.getChoices(), null);
                        break process;
                    }
                    if (callStarted) {
                        Speaker ren = Speaker.REN;
                        // A SessionUpdated from Ren at the epoch stored in quietSince acknowledges the
                        // follow-up. The queued lines and a response request go out now if the
                        // session can respond; otherwise nextAction 3 defers them to
                        // continueAfterSpeech.
                        if (who == ren && quietSince == epoch.get()) {
                            quietSince = -1L;
                            if (canRespond() && !userSpeaking && !speechActive) {
                                pendingSpeaker = ren;
                                for (String line : (List<String>) queuedLines) {
                                    commands.add(new ListenerTextPair(Speaker.REN, line));
                                }
                                queuedLines = Collections.EMPTY_LIST;
                                String create = RealtimeEvents.createResponseEvent();
                                commands.add(new ListenerTextPair(Speaker.REN, create));
                            } else {
                                nextAction = 3;
                                currentSpeaker = null;
                            }
                        }
                    }
                } else if (event instanceof SpeechStarted) {
                    SpeechStarted speechStarted = (SpeechStarted) event;
                    if (who == mika) {
                        // A new speech start ends any transcription still under way, discarding
                        // its held output, and adopts the new item id.
                        if (speechActive) {
                            finishBufferedSpeech(commands);
                        }
                        wrapUpPending = false;
                        expectedTarget = speechStarted.itemId();
                        detectedLanguage = "";
                        partialReply = "";
                        // If nothing is playing or streaming, the user simply takes the floor.
                        // Otherwise the active reply is cancelled, and the playback queued under
                        // the old epoch is flushed after the lock is released.
                        if (currentSpeaker == null && !mikaAudioOpen && !renAudioOpen && !audioPlayer.isOutputActive()) {
                            awaitingAnswer = false;
                            if (speakState == 1) {
                                quietSince = -1L;
                            }
                        } else {
                            cancelActiveReply(commands);
                            flushEpoch = epoch.get();
                        }
                        userSpeaking = true;
                        // The hint shown in callId is cleared when the user starts speaking,
                        // unless hintDisplayed is set, in which case the displayed hint is kept.
                        String keptHint = hintDisplayed ? null : state.callId;
                        hintDisplayed = false;
                        state = copyState(state, phase, currentSpeaker, true, state.participants, keptHint,
                                state.getChoices(), null);
                        break process;
                    }
                } else if (event instanceof SpeechStopped) {
                    SpeechStopped speechStopped = (SpeechStopped) event;
                    if (who == mika) {
                        userSpeaking = false;
                        if (!speechStopped.itemId().isEmpty()) {
                            expectedTarget = speechStopped.itemId();
                        }
                        // After speech stops, transcription is pending. A 6000 ms DispatchTask
                        // tagged with a new timerSeq is scheduled, and its future is not kept.
                        speechActive = true;
                        long seq = timerSeq += 1L;
                        ActionCallback callbacks = timers;
                        DispatchTask floorTask = new DispatchTask(this, sEpoch, seq, 0);
                        ((ScheduledThreadPoolExecutor) callbacks.handle).schedule(floorTask, 6000L, TimeUnit.MILLISECONDS);
                        if (!asideRequested) {
                            awaitingAnswer = true;
                        }
                    }
                } else if (event instanceof TranscriptDelta) {
                    TranscriptDelta progress = (TranscriptDelta) event;
                    // Partial transcripts for the expected item are accumulated, and a done event
                    // replaces the accumulated text with its own. The pending user line is shown
                    // only while the text is non-blank and not judged to be in the wrong language;
                    // otherwise it is removed.
                    if (who == mika && !wrapUpPending && matchesExpected(progress.itemId())) {
                        if (!isBlank(progress.language())) {
                            detectedLanguage = progress.language();
                        }
                        String accumulated;
                        if (progress.done()) {
                            accumulated = progress.text();
                        } else {
                            accumulated = partialReply + progress.text();
                        }
                        partialReply = accumulated;
                        if (!isBlank(accumulated) && !LanguageDetector.isWrongLanguage(partialReply, detectedLanguage, pair)) {
                            if (userTextId == null) {
                                userTextId = nextLineId();
                            }
                            upsertLine(userTextId, Speaker.USER, partialReply, true);
                        } else {
                            dropPendingUserLine();
                        }
                    }
                } else if (event instanceof TranscriptCompleted) {
                    TranscriptCompleted completed = (TranscriptCompleted) event;
                    // A completed transcript for the expected item. It is accepted when at least
                    // one code point passes CharFilter(0) and the language check passes;
                    // otherwise the held output is discarded through finishBufferedSpeech.
                    if (who == mika && !wrapUpPending && matchesExpected(completed.itemId())) {
                        LoudnessGate stats = turnStats;
                        stats.quietSamples = 0;
                        stats.burstBudget = 0;
                        stats.pendingSamples = 0;
                        lastTranscript = completed.itemId();
                        if (!isBlank(completed.language())) {
                            detectedLanguage = completed.language();
                        }
                        String spoken = completed.transcript().trim();
                        if (!spoken.codePoints().noneMatch(new CharFilter(0))
                                && !LanguageDetector.isWrongLanguage(spoken, detectedLanguage, pair)) {
                            if (speakState == 3) {
                                speakState = 1;
                            }
                            nextAction = 1;
                            quietSince = -1L;
                            speechActive = false;
                            // The held Mika events are copied for redispatch and cleared. Because
                            // speechActive is now false, the redispatch after the lock processes
                            // them normally instead of buffering them again.
                            redispatch = app.util.TextUtil.copyOf(bufferedEvents);
                            bufferedEvents.clear();
                            String pendingId = userTextId;
                            userTextId = null;
                            partialReply = "";
                            userLines.add(spoken);
                            addRecentLine(speakerLabel(pair, Speaker.USER) + ": " + spoken);
                            // CHOICE applies in LISTEN_AND_CHOOSE before a choice is made, NONE
                            // when the language check fails, HINTED when any help was given, and
                            // UNASSISTED otherwise. assistLevel keeps the highest level seen.
                            boolean assisted = practiceMode != InteractionMode.FREE_SPEAK || choiceMade;
                            Assistance level;
                            if (practiceMode == InteractionMode.LISTEN_AND_CHOOSE && !choiceMade) {
                                level = Assistance.CHOICE;
                            } else if (!LanguageDetector.matchesTargetLanguage(spoken, detectedLanguage, pair)) {
                                level = Assistance.NONE;
                            } else if (assisted) {
                                level = Assistance.HINTED;
                            } else {
                                level = Assistance.UNASSISTED;
                            }
                            Assistance previous = assistLevel;
                            if (previous == null) {
                                previous = Assistance.NONE;
                            }
                            assistLevel = level.level > previous.level ? level : previous;
                            if (level == Assistance.UNASSISTED) {
                                unassistedTurns++;
                            }
                            choiceMade = false;
                            upsertUserText(pendingId, spoken);
                            asideRequested = false;
                            // Outside active turns, the user's answer waits for Mika to react,
                            // unless it is a thanks phrase. In an active turn, Ren is dispatched
                            // directly at the current epoch.
                            awaitingAnswer = !activeCall.isActive() && !isThanks(spoken);
                            if (activeCall.isActive()) {
                                currentSpeaker = Speaker.REN;
                                dispatchEpoch = epoch.get();
                            } else {
                                dispatchEpoch = -1L;
                            }
                            state = copyState(state, state.state, state.getSpeaker(), state.isMuted(), state.participants,
                                    null, state.getChoices(), state.prompt);
                        } else {
                            finishBufferedSpeech(commands);
                            dispatchEpoch = -1L;
                        }
                        break process;
                    }
                } else if (event instanceof TranscriptFailed) {
                    TranscriptFailed failedTranscript = (TranscriptFailed) event;
                    if (who == mika && !wrapUpPending && matchesExpected(failedTranscript.itemId())) {
                        finishBufferedSpeech(commands);
                    }
                } else if (event instanceof ResponseCreated) {
                    ResponseCreated created = (ResponseCreated) event;
                    // A response that was explicitly requested is accepted even if canRespond is
                    // false. Mika is refused while Ren holds the floor or the user is speaking,
                    // and Ren is refused likewise, so two replies never stream at once.
                    boolean expected = pendingSpeaker == who;
                    if (expected) {
                        pendingSpeaker = null;
                    }
                    if (who == mika) {
                        // Opening Mika's reply records its response id for later cancels, ties the
                        // stream to the current epoch and starts a fresh line id and audio buffer.
                        if (!userSpeaking && currentSpeaker != Speaker.REN && !renAudioOpen && (canRespond() || expected)) {
                            currentSpeaker = mika;
                            lastMikaLine = created.responseId();
                            mikaAudioOpen = true;
                            mikaStreamId = epoch.get();
                            mikaTextDone = false;
                            mikaTextFinal = false;
                            mikaTextBuf.setLength(0);
                            mikaTextId = nextLineId();
                            userAudioBuffer = new ByteArrayOutputStream();
                        } else {
                            ignoreResponse(created.responseId());
                            commands.add(new ListenerTextPair(mika, RealtimeEvents.cancelResponseEvent()));
                        }
                    } else if (!userSpeaking && currentSpeaker != mika && !mikaAudioOpen && (canRespond() || expected)) {
                        currentSpeaker = Speaker.REN;
                        // An active-turn Ren response that is not an aside becomes an automatic
                        // turn, held back until its completion is checked.
                        renAutoTurn = activeCall.isActive() && asideSpeaker == null;
                        renAudioOpen = true;
                        renStreamId = epoch.get();
                        renTextDone = false;
                        renTextFinal = false;
                        renTextBuf.setLength(0);
                        renTextId = nextLineId();
                        assistantAudioBuffer = new ByteArrayOutputStream();
                    } else {
                        commands.add(new ListenerTextPair(Speaker.REN, RealtimeEvents.cancelResponseEvent()));
                    }
                } else if (event instanceof AudioFrame) {
                    AudioFrame chunk = (AudioFrame) event;
                    long current = epoch.get();
                    byte[] data;
                    // Mika's audio is played and buffered only for its current, uncancelled stream
                    // in a non-active turn. The capacity test subtracts from 768000 so the sum
                    // cannot overflow; once exceeded, the buffer is discarded and the reply is not
                    // cached.
                    if (who == mika && mikaAudioOpen && !mikaTextDone && currentSpeaker == mika && mikaStreamId == current
                            && !userSpeaking && !activeCall.isActive() && (data = chunk.data()).length > 0) {
                        ByteArrayOutputStream buffer = userAudioBuffer;
                        if (buffer != null && data.length <= 768000 - buffer.size()) {
                            buffer.write(data, 0, data.length);
                        } else {
                            buffer = null;
                        }
                        userAudioBuffer = buffer;
                        frame = data;
                        frameEpoch = current;
                    } else {
                        Speaker ren = Speaker.REN;
                        // Ren frames are buffered under the same stream checks, except for asides
                        // in active turns.
                        if (who == ren && renAudioOpen && !renTextDone && currentSpeaker == ren && renStreamId == current
                                && !userSpeaking && (!activeCall.isActive() || asideSpeaker != ren)) {
                            data = chunk.data();
                            if (data.length > 0) {
                                ByteArrayOutputStream buffer = assistantAudioBuffer;
                                if (buffer != null && data.length <= 768000 - buffer.size()) {
                                    buffer.write(data, 0, data.length);
                                } else {
                                    buffer = null;
                                }
                                assistantAudioBuffer = buffer;
                                // Automatic Ren turns are only played once they pass the checks at completion.
                                frame = renAutoTurn ? null : data;
                                frameEpoch = current;
                            }
                        }
                    }
                    break process;
                } else if (event instanceof ReplyTextDelta) {
                    ReplyTextDelta delta = (ReplyTextDelta) event;
                    long current = epoch.get();
                    // Text deltas grow the speaker's buffer. Mika's line is shown live only
                    // outside active turns, and Ren's only when the turn is neither automatic nor
                    // an aside.
                    if (who == mika && !mikaTextDone && mikaStreamId == current) {
                        mikaTextBuf.append(delta.delta());
                        if (mikaTextId == null) {
                            mikaTextId = nextLineId();
                        }
                        if (!activeCall.isActive()) {
                            upsertLine(mikaTextId, mika, mikaTextBuf.toString(), true);
                        }
                    } else {
                        Speaker ren = Speaker.REN;
                        if (who == ren && !renTextDone && renStreamId == current) {
                            renTextBuf.append(delta.delta());
                            if (renTextId == null) {
                                renTextId = nextLineId();
                            }
                            if (!renAutoTurn && (!activeCall.isActive() || asideSpeaker != ren)) {
                                upsertLine(renTextId, ren, renTextBuf.toString(), true);
                            }
                        }
                    }
                } else if (event instanceof ReplyTextDone) {
                    ReplyTextDone transcriptDone = (ReplyTextDone) event;
                    long current = epoch.get();
                    if (who == mika && !mikaTextDone && mikaStreamId == current) {
                        // The final transcript wins over the accumulated deltas unless it is
                        // blank. Hidden replies keep the text in the buffer for the ResponseDone branch
                        // instead of updating the transcript.
                        String text = (isBlank(transcriptDone.transcript()) ? mikaTextBuf.toString() : transcriptDone.transcript()).trim();
                        mikaTextFinal = true;
                        if (mikaTextId == null) {
                            mikaTextId = nextLineId();
                        }
                        if (activeCall.isActive()) {
                            mikaTextBuf.setLength(0);
                            mikaTextBuf.append(text);
                        } else if (!text.isEmpty()) {
                            upsertLine(mikaTextId, mika, text, false);
                        }
                    } else {
                        Speaker ren = Speaker.REN;
                        if (who == ren && !renTextDone && renStreamId == current) {
                            String text = (isBlank(transcriptDone.transcript()) ? renTextBuf.toString() : transcriptDone.transcript()).trim();
                            renTextFinal = true;
                            if (renTextId == null) {
                                renTextId = nextLineId();
                            }
                            if (!renAutoTurn && (!activeCall.isActive() || asideSpeaker != ren)) {
                                if (!text.isEmpty()) {
                                    upsertLine(renTextId, ren, text, false);
                                }
                            } else {
                                renTextBuf.setLength(0);
                                renTextBuf.append(text);
                            }
                        }
                    }
                } else if (event instanceof ResponseDone) {
                    ResponseDone done = (ResponseDone) event;
                    long current = epoch.get();
                    if (who != mika) {
                        // A Ren reply counts as completed only if it was not cancelled, belongs to
                        // the current epoch and reports "completed". An automatic turn is played
                        // from its buffer only when it passes the language and echo checks.
                        boolean completed = !renTextDone && renStreamId == current && "completed".equals(done.status());
                        renAudioOpen = false;
                        String text = renTextBuf.toString().trim();
                        if (renAutoTurn) {
                            renAutoTurn = false;
                            boolean wrongLanguage = completed && !LanguageDetector.isCorrectLanguage(text, pair);
                            boolean echo = completed && !wrongLanguage && isEcho(text);
                            if (!completed) {
                                assistantAudioBuffer = null;
                                text = "";
                            } else {
                                ByteArrayOutputStream buffer = assistantAudioBuffer;
                                if (buffer != null && !wrongLanguage && !echo) {
                                    frame = buffer.size() > 0 ? assistantAudioBuffer.toByteArray() : null;
                                    upsertLine(renTextId, Speaker.REN, text, false);
                                    frameEpoch = current;
                                } else {
                                    assistantAudioBuffer = null;
                                    // The first rejection asks Ren to try again with a
                                    // wrong-language or continuation note, and publishes nothing.
                                    // A later rejection shows a language error prompt while the
                                    // discarded text becomes "".
                                    if (!nudged && canRespond() && !userSpeaking && !speechActive) {
                                        // Discard the line once and ask Ren to try again.
                                        nudged = true;
                                        Speaker ren = Speaker.REN;
                                        pendingSpeaker = ren;
                                        String retry = RealtimeEvents.directorText(wrongLanguage
                                                ? "Your last generated line was discarded because it was not strictly in "
                                                        + Languages.englishNameOf(pair.learningLanguage)
                                                        + ". Speak strictly and ONLY in natural "
                                                        + Languages.englishNameOf(pair.learningLanguage) + " with zero words in "
                                                        + Languages.englishNameOf(pair.nativeLanguage)
                                                        + " or any other language."
                                                : "Your last generated line was discarded. Continue from AFTER this action: "
                                                        + lastAnswer
                                                        + ". Ask about a new practical detail in one short question in "
                                                        + Languages.englishNameOf(pair.learningLanguage) + ".");
                                        commands.add(new ListenerTextPair(ren, retry));
                                        String create = RealtimeEvents.createResponseEvent();
                                        commands.add(new ListenerTextPair(ren, create));
                                        publish = false;
                                        break process;
                                    }
                                    if (nudged && canRespond() && !userSpeaking && !speechActive) {
                                        String error = UiUtil.languageErrorText(pair.getNativeLanguage());
                                        state = copyState(state, phase, currentSpeaker, false,
                                                app.util.TextUtil.copyOf(transcript), null, state.getChoices(), error);
                                    }
                                    text = "";
                                }
                            }
                        }
                        Speaker ren = Speaker.REN;
                        // Aside replies, missing ids, empty text and lines already finalized only
                        // have their pending flag cleared. Otherwise the line is written as
                        // settled, and then the stored text is read back so the cache and history
                        // use exactly what is shown.
                        if (activeCall.isActive() && asideSpeaker == ren || renTextId == null || text.isEmpty()
                                || renTextFinal) {
                            String lineId = renTextId;
                            if (lineId != null) {
                                clearPending(lineId);
                            }
                        } else {
                            upsertLine(renTextId, ren, text, false);
                        }
                        String renLineId = renTextId;
                        if (renLineId != null) {
                            int index = indexOfLine(renLineId);
                            if (index >= 0) {
                                text = transcript.get(index).reading;
                            }
                        }
                        if (completed) {
                            cacheAudio(renTextId, text, assistantAudioBuffer);
                        }
                        assistantAudioBuffer = null;
                        // An aside reply puts its text into the call's hint slot. A normal
                        // completed reply joins the dialogue history, and outside active turns
                        // Mika's instructions are refreshed with it.
                        if (asideSpeaker == ren) {
                            if (completed && !isBlank(text)) {
                                state = copyState(state, state.state, currentSpeaker, userSpeaking,
                                        app.util.TextUtil.copyOf(transcript), text, state.getChoices(), state.prompt);
                            }
                            hintRequested = false;
                            asideSpeaker = null;
                        } else if (completed && !isBlank(text)) {
                            if (activeCall.isActive()) {
                                lastAnswer = text;
                            }
                            addRecentLine(speakerLabel(pair, ren) + ": " + text);
                            CallSetup turn = activeCall;
                            if (turn != null && !turn.isActive()) {
                                String sessionUpdate = RealtimeEvents.sessionUpdateEvent(turn.mikaVoice,
                                        AppUtil.buildRoleplayPrompt(
                                                "Mika (\u30df\u30ab), the learner's spirited ally, partner-in-crime, and guide against Ren. Always take the learner's side first, hype or sharpen their point toward Ren in ONE lively quip, and stop. Start with the actual remark. When the learner tries a rough phrase, naturally echo or upgrade one helpful piece inside your reaction without lecturing. Leave counter-arguments and follow-up questions to Ren.",
                                                scene, scenarioFacts, recentDialogue, null, pair, AppUtil.lengthGuidance(pair)),
                                        2, 1100, pair.learningLanguage);
                                commands.add(new ListenerTextPair(mika, sessionUpdate));
                            }
                        }
                        turnEndSpeaker = ren;
                        turnEndEpoch = current;
                        break process;
                    }
                    // Mika's completion mirrors Ren's. The line is settled or written from the
                    // buffer, and the clip is cached only for a completed reply; aside replies are
                    // kept out of recentDialogue.
                    boolean completed = !mikaTextDone && mikaStreamId == current && "completed".equals(done.status());
                    mikaAudioOpen = false;
                    String text = mikaTextBuf.toString().trim();
                    if (!activeCall.isActive() && mikaTextId != null && !text.isEmpty() && !mikaTextFinal) {
                        upsertLine(mikaTextId, mika, text, false);
                    } else {
                        String lineId = mikaTextId;
                        if (lineId != null) {
                            clearPending(lineId);
                        }
                    }
                    String mikaLineId = mikaTextId;
                    if (mikaLineId != null) {
                        int index = indexOfLine(mikaLineId);
                        if (index >= 0) {
                            text = transcript.get(index).reading;
                        }
                    }
                    if (completed) {
                        cacheAudio(mikaTextId, text, userAudioBuffer);
                    }
                    userAudioBuffer = null;
                    if (completed && !asideRequested && !isBlank(text)) {
                        addRecentLine(speakerLabel(pair, mika) + ": " + text);
                    }
                    turnEndSpeaker = mika;
                    turnEndEpoch = current;
                    if (!asideRequested && !hintRequested && asideSpeaker != mika) {
                        // When Mika finishes an answer the learner was waiting on, the turn is
                        // handed on through a DispatchTask instead of a StateUpdateTask.
                        if (completed && awaitingAnswer && !userSpeaking) {
                            awaitingAnswer = false;
                            dispatchEpoch = current;
                            turnEndSpeaker = null;
                            turnEndEpoch = -1L;
                        } else if (!completed) {
                            awaitingAnswer = false;
                        }
                    } else {
                        // A completed aside puts the cleaned hint, or for an explicit hint request
                        // the raw text with blank turned into null, into the call's hint slot,
                        // then clears all aside flags.
                        if (completed) {
                            if (!hintRequested) {
                                text = LanguageRules.cleanHint(text, pair);
                            } else if (isBlank(text)) {
                                text = null;
                            }
                            state = copyState(state, state.state, currentSpeaker, userSpeaking,
                                    app.util.TextUtil.copyOf(transcript), text, state.getChoices(), state.prompt);
                        }
                        asideRequested = false;
                        hintRequested = false;
                        asideSpeaker = null;
                        awaitingAnswer = false;
                    }
                    break process;
                }
            }
            // Branches that cancel or retry skip publishing. Otherwise a snapshot is published,
            // and during wrap-up continueAfterSpeech runs after emission.
            if (publish) {
                update = publishState(copyState(state, state.state, currentSpeaker, userSpeaking,
                        app.util.TextUtil.copyOf(transcript), state.callId, state.getChoices(), state.prompt));
                resume = wrapUpPending;
            }
        }
        if (timerToCancel != null) {
            timerToCancel.cancel();
        }
        if (flushEpoch >= 0L) {
            audioPlayer.flushPlayback(flushEpoch);
        }
        // The frame is enqueued before commands are sent, and tasks are enqueued after it, so
        // turn-end and dispatch tasks sit behind the audio of the same epoch.
        if (frame != null) {
            audioPlayer.enqueueFrame(frameEpoch, frame);
        }
        int size = commands.size();
        int i = 0;
        while (i < size) {
            Object item = commands.get(i);
            i++;
            ListenerTextPair command = (ListenerTextPair) item;
            MessageSink sink = sinkFor(command.getListener());
            String payload = command.getText();
            ((EventChannel) sink).send(payload);
        }
        if (dispatchEpoch >= 0L) {
            audioPlayer.enqueueTask(dispatchEpoch, new DispatchTask(this, sEpoch, dispatchEpoch, 1));
        }
        if (turnEndEpoch >= 0L && turnEndSpeaker != null) {
            audioPlayer.enqueueTask(turnEndEpoch, new StateUpdateTask(this, sEpoch, turnEndEpoch, turnEndSpeaker));
        }
        emitState(update);
        // Held events are replayed recursively after the lock is released, in their original
        // order.
        for (ServerEvent buffered : (List<ServerEvent>) redispatch) {
            handleEvent(sEpoch, who, buffered);
        }
        if (resume) {
            continueAfterSpeech();
        }
    }

    /**
     * Linear search on the id stored in Line.text; returns -1 when no line has that id.
     */
    public final int indexOfLine(String lineId) {
        int i = 0;
        while (true) {
            ArrayList<Line> lines = transcript;
            if (i >= lines.size()) {
                return -1;
            }
            if (lines.get(i).text.equals(lineId)) {
                return i;
            }
            i++;
        }
    }
}
