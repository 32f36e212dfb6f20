/*
 * A single Runnable whose mode picks one of several small jobs. The jobs are: loading a voice
 * catalog in two phases, applying a translation to a shown message and queueing its save,
 * delivering a catalog to the UI, starting playback of a downloaded recording, relabeling a
 * dialog's play button, and, for any other mode, reading the microphone in a loop. Five untyped
 * fields carry each job's inputs, and their meaning changes per mode, so the constructor used and
 * the casts in run must agree. Mode 0 passes its result on by posting a mode-2 instance to the UI
 * thread.
 */
package app.actions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.Toast;

import com.telteto.app.MainActivity;

import java.io.File;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.call.AssistClient;
import app.call.Translation;
import app.callflow.dialog.AppUtil;
import app.callflow.service.AudioRecorder;
import app.callflow.service.VoiceAudioEngine;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.state.Line;
import app.callflow.state.MapPutHelper;
import app.callflow.state.Scenario;
import app.callflow.text.UiUtil;
import app.calls.CallRecord;
import app.sync.SyncStatus;
import app.callflow.signal.TaskRunner;
import app.voice.VoiceCatalog;
import app.voice.VoiceCatalogCache;

public final class MainTasks implements Runnable {
    /**
     * Values 0 to 4 have their own cases, and every other value runs the microphone loop.
     */
    public final int mode;
    /**
     * The activity in modes 0 to 4, and a VoiceAudioEngine in the default mode.
     */
    public final Object host;
    public final Object first;
    public final Object second;
    public final Object extra;
    public final Object callback;

    /**
     * Builds a mode-1 job. The reading is the line text the translation was requested for, and it
     * is compared with the view's current line before anything is applied.
     */
    public MainTasks(MainActivity activity, AssistClient client, MessageView view, String reading, Translation translation) {
        mode = 1;
        host = activity;
        first = client;
        second = view;
        this.extra = reading;
        this.callback = translation;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        // Used as the shown reading when the view has no line.
        String empty = "";
        switch (mode) {
            case 0: {
                // Loads the voice catalog: cached copy first, then a fresh one
                MainActivity activity = (MainActivity) host;
                Context context = (Context) first;
                String key = (String) extra;
                BooleanSupplier isCurrent = (BooleanSupplier) second;
                Consumer onLoaded = (Consumer) callback;
                VoiceCatalog cached = VoiceCatalogCache.readCached(context, key);
                if (cached != null) {
                    // The cached copy goes to the UI thread through a mode-3 TaskRunner, together
                    // with isCurrent and onLoaded, before the fetch starts.
                    activity.runOnUiThread(new TaskRunner(activity, isCurrent, onLoaded, cached, 3));
                }
                // fetchVoices runs on whatever thread runs this job. Its result, null or not, goes
                // together with the cached copy to a mode-2 job on the UI thread.
                VoiceCatalog fresh = VoiceCatalogCache.fetchVoices(context, key);
                activity.runOnUiThread(new MainTasks(activity, isCurrent, fresh, onLoaded, cached));
                return;
            }
            case 1: {
                // Applies a translation result to a message that is still shown
                MainActivity activity = (MainActivity) host;
                AssistClient client = (AssistClient) first;
                MessageView view = (MessageView) second;
                String reading = (String) extra;
                Translation translation = (Translation) callback;
                // The result is dropped if the activity is closing, if a different AssistClient
                // has replaced the one that made the request, or if the view is no longer among
                // the shown message views.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.assistClient == client
                        && activity.messageViews.contains(view)) {
                    Line line = view.message;
                    String threadKey = view.threadKey;
                    // If the line's reading no longer matches, the message has changed since the
                    // request, and the result is ignored without rebinding.
                    if (reading.equals(line.reading)) {
                        // Cleared for any matching reply, even one with a null translation.
                        view.reloadShown = false;
                        if (translation != null) {
                            String pronunciation = translation.pronunciation();
                            String text = translation.translation();
                            Translation previous = view.translation;
                            // Blank parts of the new translation keep the previous value. With
                            // previous ("hello", "heh-loh") and new ("", "hə-loʊ"), the merge is
                            // ("hello", "hə-loʊ"). With no previous translation, the blank value
                            // is kept.
                            Translation merged = view.translation = new Translation(
                                    MainActivity.isBlank(text) && previous != null ? previous.translation() : text,
                                    MainActivity.isBlank(pronunciation) && previous != null ? previous.pronunciation() : pronunciation);
                            String messageId = view.messageId;
                            // Only messages already stored in memoryItems, or pending under
                            // memoryKey(threadKey, messageId), get the merged translation saved.
                            if (activity.memoryItems.get(MainActivity.memoryKey(threadKey, messageId)) != null
                                    || activity.pendingMemoryKeys.contains(MainActivity.memoryKey(threadKey, messageId))) {
                                Scenario scenario = activity.scenario;
                                String scenarioId = scenario != null ? scenario.id : "";
                                LanguagePair pair;
                                String title;
                                // The title needs both a scenario and a language pair, and either
                                // one missing gives an empty title. A missing scenario also gives
                                // an empty scenario id.
                                if (scenario != null && (pair = activity.languagePair) != null) {
                                    title = scenario.getTitle(pair.nativeLanguage);
                                } else {
                                    title = "";
                                }
                                LanguagePair current = activity.languagePair;
                                // Falls back to the default language pair when none is active.
                                LanguagePair languages = current == null ? activity.defaultLanguagePair : current;
                                Line shownLine = view.message;
                                String shownReading = shownLine != null ? shownLine.reading : empty;
                                // Saving is queued on saveExecutor, with the merged translation
                                // and the line's reading at this moment.
                                activity.saveExecutor.execute(new ExpressionSaveTask(activity, view, merged, shownReading,
                                        languages, scenarioId, title));
                            }
                        }
                        // Rebinds with the view's current line whenever the reading matched,
                        // including when translation is null.
                        view.bind(view.message);
                    }
                }
                return;
            }
            case 2: {
                // Delivers the fresh catalog, or null when neither copy could be loaded
                Activity activity = (MainActivity) host;
                BooleanSupplier isCurrent = (BooleanSupplier) second;
                VoiceCatalog fresh = (VoiceCatalog) first;
                Consumer onLoaded = (Consumer) callback;
                VoiceCatalog cached = (VoiceCatalog) extra;
                // When isCurrent returns false, or the activity is closing, nothing is delivered.
                if (!activity.isFinishing() && !activity.isDestroyed() && isCurrent.getAsBoolean()) {
                    if (fresh != null) {
                        onLoaded.accept(fresh);
                    } else if (cached == null) {
                        onLoaded.accept(null);
                    }
                }
                return;
            }
            case 3: {
                // Plays a downloaded call recording
                MainActivity activity = (MainActivity) host;
                SyncStatus result = (SyncStatus) first;
                File audioFile = (File) second;
                Runnable onDone = (Runnable) callback;
                String callId = (String) extra;
                // Cleared first, even when the activity is closing and nothing else happens.
                activity.loadingAudioId = "";
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // Plays only when the download succeeded and the file exists and is non-empty.
                    // A zero-length file counts as unavailable and shows the toast.
                    if (result.ok && audioFile.isFile() && audioFile.length() != 0L) {
                        // Both PlaybackCallback instances share onDone and differ only in mode, 4
                        // and 5.
                        activity.audioPlayer.play(callId, audioFile, new PlaybackCallback(activity, onDone, 4),
                                new PlaybackCallback(activity, onDone, 5));
                        // onDone runs once in either branch, right after playback starts or after
                        // the toast. It does not run when the activity is closing.
                        onDone.run();
                    } else {
                        Toast.makeText(activity, UiUtil.audioUnavailableMessage(activity.getUiLanguage()),
                                Toast.LENGTH_SHORT).show();
                        onDone.run();
                    }
                }
                return;
            }
            case 4: {
                // Updates the play/stop button label of an open call dialog
                MainActivity activity = (MainActivity) host;
                Dialog[] dialogHolder = (Dialog[]) first;
                CallRecord call = (CallRecord) second;
                Button button = (Button) callback;
                String language = (String) extra;
                // Reads the dialog from a one-element holder, so a dialog stored there after this
                // job was built is still seen. A null or hidden dialog skips the update.
                Dialog dialog = dialogHolder[0];
                if (dialog != null && dialog.isShowing()) {
                    com.google.android.gms.internal.play_billing.n_2 player = activity.audioPlayer;
                    String label;
                    // The stop label is used while player.isPlaying(call.id) is true, and the play label
                    // otherwise. Languages other than ja, ko and zh get English.
                    if (player != null && player.isPlaying(call.id)) {
                        switch (Languages.normalizeLanguage(language)) {
                            case "ja":
                                label = "\u505c\u6b62";
                                break;
                            case "ko":
                                label = "\uc7ac\uc0dd \uc815\uc9c0";
                                break;
                            case "zh":
                                label = "\u505c\u6b62\u64ad\u653e";
                                break;
                            default:
                                label = "Stop Audio";
                                break;
                        }
                    } else {
                        switch (Languages.normalizeLanguage(language)) {
                            case "ja":
                                label = "\u9332\u97f3\u3092\u518d\u751f";
                                break;
                            case "ko":
                                label = "\ub179\uc74c \ub4e3\uae30";
                                break;
                            case "zh":
                                label = "\u64ad\u653e\u5f55\u97f3";
                                break;
                            default:
                                label = "Play Audio";
                                break;
                        }
                    }
                    MainActivity.setButtonText(button, label);
                }
                return;
            }
            default: {
                // Microphone capture loop
                VoiceAudioEngine engine = (VoiceAudioEngine) host;
                AudioRecord record = (AudioRecord) first;
                Consumer onError = (Consumer) extra;
                Runnable onBargeIn = (Runnable) second;
                Consumer onFrame = (Consumer) callback;
                // Each read asks for 1280 bytes, which is 640 16-bit samples.
                byte[] buffer = new byte[1280];
                // Counts consecutive loud frames while output is active. Any quiet frame, any
                // frame with output idle, and every trigger reset it to 0.
                int loudFrames = 0;
                while (engine.inputRunning.get() && !Thread.currentThread().isInterrupted()) {
                    // Starts at -3, AudioRecord's ERROR_INVALID_OPERATION value, so an
                    // IllegalStateException from read falls through as a failed read.
                    int read = -3;
                    try {
                        read = record.read(buffer, 0, 1280, AudioRecord.READ_BLOCKING);
                    } catch (IllegalStateException e) {
                        // treated as a failed read below
                    }
                    // Rechecked after the blocking read, because a stop may have been requested
                    // while it waited, and such a frame must not be delivered.
                    if (!engine.inputRunning.get() || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // Only positive, even byte counts are used, so no half sample is processed.
                    // Zero, odd or negative counts fall through to the error report and end the
                    // loop.
                    if (read > 0 && (read & 1) == 0) {
                        // Copies just the bytes read, because buffer is overwritten by the next
                        // read.
                        byte[] frame = new byte[read];
                        System.arraycopy(buffer, 0, frame, 0, read);
                        boolean outputActive = engine.outputActive.get();
                        if (!engine.communicationRouted) {
                            // Without echo-cancelled routing, drop input while playing and shortly after
                            if (outputActive) {
                                loudFrames = 0;
                                continue;
                            }
                            // With lastPlaybackTime at 10000 ms of elapsed time, input at 10300 is
                            // dropped and input at 10400 is kept. A value of 0 or less disables
                            // this window.
                            if (engine.lastPlaybackTime > 0L && SystemClock.elapsedRealtime() - engine.lastPlaybackTime < 400L) {
                                loudFrames = 0;
                                continue;
                            }
                        }
                        if (outputActive) {
                            // RMS of the 16-bit little-endian samples; loud speech interrupts playback
                            int samples = read / 2;
                            double rms = 0.0;
                            if (samples != 0) {
                                for (int i = 0; i < samples; i++) {
                                    int offset = i * 2;
                                    // The low byte is masked to unsigned and the high byte keeps
                                    // its sign when shifted. For example, bytes 0x10 and 0xFF give
                                    // 0xFF10, which is -240.
                                    double sample = (short) (frame[offset] & 0xff | frame[offset + 1] << 8);
                                    rms = sample * sample + rms;
                                }
                                // Turns the sum of squares into RMS. For example, samples 3000 and
                                // -3000 sum to 18000000, and the root of half of that is 3000.
                                rms = Math.sqrt(rms / samples);
                            }
                            // Four consecutive frames at RMS 2200 or more call onBargeIn once, and
                            // then the count restarts. Loud input that goes on therefore fires it
                            // again every four frames.
                            if (rms >= 2200.0) {
                                loudFrames++;
                                if (loudFrames >= 4) {
                                    onBargeIn.run();
                                    loudFrames = 0;
                                }
                            } else {
                                loudFrames = 0;
                            }
                        } else {
                            loudFrames = 0;
                        }
                        // Checked once more, so an interrupt arriving during the RMS work stops
                        // delivery of this frame.
                        if (!Thread.currentThread().isInterrupted()) {
                            var recorder = engine.frameListener;
                            if (recorder != null) {
                                // The frame reaches frameListener, tagged with 1 and the current
                                // elapsed time, before onFrame receives it.
                                recorder.enqueueFrame((byte) 1, frame, SystemClock.elapsedRealtime());
                            }
                            onFrame.accept(frame);
                        }
                        continue;
                    }
                    // Reached only after a failed or odd-sized read. The error is localized by the
                    // native language and reported once before the loop ends.
                    String language = AppUtil.getNativeLanguage(engine.context);
                    Map.Entry[] entries = {new AbstractMap.SimpleImmutableEntry<>("ko",
                            "\ub9c8\uc774\ud06c \uc785\ub825\uc744 \uc77d\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ud1b5\ud654\ub97c \ub2e4\uc2dc \uc2dc\uc791\ud574 \uc8fc\uc138\uc694."),
                            new AbstractMap.SimpleImmutableEntry<>("en",
                            "Couldn't read the microphone input. Please start the call again."),
                            new AbstractMap.SimpleImmutableEntry<>("ja",
                            "\u30de\u30a4\u30af\u306e\u5165\u529b\u3092\u8aad\u307f\u53d6\u308c\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u901a\u8a71\u3092\u3082\u3046\u4e00\u5ea6\u59cb\u3081\u3066\u304f\u3060\u3055\u3044\u3002"),
                            new AbstractMap.SimpleImmutableEntry<>("zh",
                            "\u65e0\u6cd5\u8bfb\u53d6\u9ea6\u514b\u98ce\u8f93\u5165\uff0c\u8bf7\u91cd\u65b0\u5f00\u59cb\u901a\u8bdd\u3002"),
                            new AbstractMap.SimpleImmutableEntry<>("es",
                            "No se pudo leer el micr\u00f3fono. Vuelve a iniciar la llamada."),
                            new AbstractMap.SimpleImmutableEntry<>("fr",
                            "Impossible de lire l\u2019entr\u00e9e du micro. Relancez l\u2019appel."),
                            new AbstractMap.SimpleImmutableEntry<>("de",
                            "Der Mikrofoneingang konnte nicht gelesen werden. Bitte starte das Gespr\u00e4ch neu."),
                            new AbstractMap.SimpleImmutableEntry<>("pt",
                            "N\u00e3o foi poss\u00edvel ler o microfone. Inicie a chamada novamente."),
                            new AbstractMap.SimpleImmutableEntry<>("it",
                            "Impossibile leggere l\u2019ingresso del microfono. Riavvia la chiamata."),
                            new AbstractMap.SimpleImmutableEntry<>("ru",
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0441\u0438\u0433\u043d\u0430\u043b \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d\u0430. \u041d\u0430\u0447\u043d\u0438\u0442\u0435 \u0437\u0432\u043e\u043d\u043e\u043a \u0437\u0430\u043d\u043e\u0432\u043e."),
                            new AbstractMap.SimpleImmutableEntry<>("vi",
                            "Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c t\u00edn hi\u1ec7u micro. H\u00e3y b\u1eaft \u0111\u1ea7u l\u1ea1i cu\u1ed9c g\u1ecdi."),
                            new AbstractMap.SimpleImmutableEntry<>("id",
                            "Input mikrofon tidak terbaca. Silakan mulai panggilan lagi.")};
                    // The loop bound of 12 is the length of entries.
                    HashMap map = new HashMap<>(12);
                    for (int i = 0; i < 12; i++) {
                        Map.Entry entry = entries[i];
                        Object key = entry.getKey();
                        // A non-null result from putEntry is treated as a duplicate key and throws
                        // IllegalArgumentException, so each language code may appear only once.
                        if (MapPutHelper.putEntry(key, entry, map, key) != null) {
                            throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                        }
                    }
                    // The map is passed read-only to localize together with the native language.
                    onError.accept(UiUtil.localize(language, Collections.unmodifiableMap(map)));
                    // Leaves the capture loop after the single error report. The job then returns,
                    // leaving record and inputRunning as they are.
                    break;
                }
                return;
            }
        }
    }

    /**
     * Takes any mode with the activity as host and a String in extra, which modes 0, 3 and 4 read
     * as a language, a key or a call id.
     */
    public MainTasks(MainActivity activity, Object first, Object second, Object callback, String extra, int mode) {
        this.mode = mode;
        host = activity;
        this.first = first;
        this.second = second;
        this.callback = callback;
        this.extra = extra;
    }

    /**
     * Builds a mode-2 job. fresh goes into first and isCurrent into second, matching the casts in
     * case 2, not the parameter order.
     */
    public MainTasks(MainActivity activity, BooleanSupplier isCurrent, VoiceCatalog fresh, Consumer onLoaded, VoiceCatalog cached) {
        mode = 2;
        host = activity;
        second = isCurrent;
        first = fresh;
        this.callback = onLoaded;
        this.extra = cached;
    }

    /**
     * Accepts any host, which the microphone loop needs for its VoiceAudioEngine. Unlike the
     * constructor above, extra comes before second here.
     */
    public MainTasks(Object host, Object first, Object extra, Object second, Consumer callback, int mode) {
        this.mode = mode;
        this.host = host;
        this.first = first;
        this.extra = extra;
        this.second = second;
        this.callback = callback;
    }
}
