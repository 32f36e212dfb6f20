/*
 * Drives one WebSocket conversation with a text-only realtime model for a fixed language pair and
 * turns its replies into AssistResults. connect obtains connection details and opens the event
 * channel. On session.created the session sends its configuration, and the matching
 * session.updated completes sessionReady. For each request the client installs a fresh pending
 * future and calls sendUtterance; streamed events then fill textBuffer or outputText until
 * response.done parses the text and completes the future. This object's monitor guards the fields
 * shared by the worker and the listener callbacks; finish marks the session closed and completes
 * both futures so that any waiter wakes.
 */
package app.call;

import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.callflow.signal.EventChannel;
import app.callflow.signal.RealtimeEvents;

import app.callflow.state.LanguageDetector;
import app.callflow.state.Languages;
import app.callflow.state.LanguagePair;
import app.callflow.state.WebSocketListener;

import app.callflow.text.UiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class RealtimeSession implements WebSocketListener
{
    /**
     * Limit in characters on the streamed response text and on the text that is parsed.
     */
    private static final int MAX_SOURCE_CHARS = 4096;
    private final Context context;
    final LanguagePair languages;
    /**
     * Passed to call preparation and cancelled by abort.
     */
    private final HttpCanceller cancel = new HttpCanceller();
    private final EventChannel channel = new EventChannel();
    /**
     * Completed with TRUE once the server confirms a text-only configuration, or with FALSE by
     * finish; only the first completion counts.
     */
    final CompletableFuture<Boolean> sessionReady = new CompletableFuture<>();
    /**
     * Collects the text deltas of the current response.
     */
    final StringBuilder textBuffer = new StringBuilder();
    /**
     * The current request's future, set by the client before each send; it stays null until the
     * first request.
     */
    CompletableFuture<AssistResult> pending;
    int mode;
    /**
     * Id of the response being collected; text events with any other id are ignored.
     */
    String responseId;
    /**
     * Full text from response.text.done, preferred over the collected deltas.
     */
    String outputText;
    /**
     * Makes sure the configuration is sent only once per session.
     */
    private boolean configured;
    // True once the channel has been opened.
    boolean responding;
    /**
     * Set just before the utterance goes out; once it is set the client will not retry a practice
     * request.
     */
    boolean itemSent;
    /**
     * Volatile because the worker reads it outside the monitor. It is cleared for failures that a
     * fresh session would only repeat.
     */
    volatile boolean retryable = true;
    /**
     * Set by finish and never cleared.
     */
    boolean closed;

    RealtimeSession(final Context context, final LanguagePair languages)
    {
        this.context = context;
        this.languages = languages;
    }

    /**
     * Anything other than CallDetails ends the attempt with retryable cleared; a missing context
     * yields a cancelled or guest-limit report depending on the cancel flag. A session closed or
     * past its deadline returns false and leaves retryable as it is.
     */
    boolean connect(final long deadlineNanos)
    {
        final AssistOutcome result = context != null
                ? UiUtil.prepareCall(context, cancel,
                        "text_assist", null, "")
                : cancel.cancelled.get() ? new CallReport(UiUtil.cancelledMessage("en"), CallFailure.CANCELLED)
                : new CallReport(UiUtil.guestLimitMessage("en"), CallFailure.GUEST_LIMIT);
        if (!(result instanceof CallDetails response))
        {
            retryable = false;
            return false;
        }
        // Checks and opens under the monitor so that abort cannot slip in between.
        synchronized (this)
        {
            if (closed || System.nanoTime() >= deadlineNanos)
            {
                return false;
            }
            responding = true;
            channel.open(response.path, response.host, this);
        }
        return true;
    }

    /**
     * Waits for the sooner of the deadline and 8 seconds. For example, a deadline 3 seconds away
     * waits at most 3 seconds, one 12 seconds away waits 8, and a passed deadline returns null at
     * once. A timeout, an exceptional completion or an interrupt also returns null.
     */
    static <T> T awaitResult(final CompletableFuture<T> future, final long deadlineNanos)
    {
        final long waitNanos = Math.min(deadlineNanos - System.nanoTime(),
                TimeUnit.SECONDS.toNanos(8L));
        if (waitNanos <= 0L)
        {
            return null;
        }
        try
        {
            return future.get(waitNanos, TimeUnit.NANOSECONDS);
        }
        catch (final InterruptedException exception)
        {
            // Restores the flag so that the interrupt shutdownNow sent is still visible to the
            // worker.
            Thread.currentThread().interrupt();
            return null;
        }
        catch (final ExecutionException | TimeoutException exception)
        {
            return null;
        }
    }

    /**
     * A close of the channel ends the session.
     */
    @Override
    public void onClosed(final int code, final String reason)
    {
        finish();
    }

    /**
     * Ends the session like a close and leaves retryable as it is, so the client may retry on a
     * new session.
     */
    @Override
    public void onFailure()
    {
        finish();
    }

    @Override
    public synchronized void onMessage(final String line)
    {
        if (closed)
        {
            return;
        }
        // Malformed JSON, or a JSONException raised by a handler, ends the session.
        try
        {
            final JSONObject event = new JSONObject(line);
            switch (event.optString("type"))
            {
                case "session.created":
                    sendSessionConfig();
                    break;
                case "session.updated":
                    onSessionUpdated(event.optJSONObject("session"));
                    break;
                case "response.created":
                    onResponseCreated(event.optJSONObject("response"));
                    break;
                case "response.text.delta":
                    if (isCurrentResponse(event.optString("response_id")))
                    {
                        final String delta = event.optString("delta");
                        // Written as a subtraction against the remaining room. For example, with
                        // 4000 buffered characters a 100-character delta fails the request, so the
                        // buffer never passes the limit.
                        if (delta.length() > MAX_SOURCE_CHARS - textBuffer.length())
                        {
                            pending.complete(null);
                        }
                        else
                        {
                            textBuffer.append(delta);
                        }
                    }
                    break;
                case "response.text.done":
                    if (isCurrentResponse(event.optString("response_id")))
                    {
                        outputText = event.optString("text", "");
                    }
                    break;
                case "response.done":
                    onResponseDone(event.optJSONObject("response"));
                    break;
                // Audio output is never accepted: the session ends and is not retried.
                case "response.audio.delta":
                    retryable = false;
                    finish();
                    break;
                // Only a short list of error codes counts as transient and allows a retry.
                case "error":
                    onRealtimeError(event.optJSONObject("error"));
                    break;
                default:
                    break;
            }
        }
        catch (final JSONException exception)
        {
            // Mode 0 means no request has been sent yet.
            retryable = mode == 0 || mode == AssistClient.MODE_ANNOTATE;
            finish();
        }
    }

    /**
     * Finishes the session, then cancels any call preparation and disconnects the channel; it
     * holds the monitor, so no message is handled in between.
     */
    synchronized void abort()
    {
        finish();
        cancel.cancel();
        channel.disconnect();
    }

    /**
     * Sends session.update at most once per session: text only, no turn detection, low temperature
     * and a token cap, with instructions built from the English names of both languages. A failed
     * send ends the session and leaves retryable as it is.
     */
    private void sendSessionConfig() throws JSONException
    {
        if (configured)
        {
            return;
        }
        configured = true;
        final String learning = languages.learningLanguage;
        final String nativeLang = languages.nativeLanguage;
        final String learningEnglish = Languages.englishNameOf(learning);
        final String nativeEnglish = Languages.englishNameOf(nativeLang);
        // Pronunciation rule chosen by the native language; a generic guide otherwise.
        final String pronunciationGuide;
        // For example, native "ko" with learning "ja" gets the Japanese reading rule, native "ko"
        // with learning "en" gets plain Hangul, and native "ja" always gets katakana.
        if ("ko".equals(nativeLang))
        {
            pronunciationGuide = "ja".equals(languages.learningLanguage)
                    ? "Resolve kanji readings in context, then write the actual conversational Japanese sounds in Hangul. Match the spoken syllables without adding extra ones."
                    : "Write how the spoken " + learningEnglish + " sounds in Hangul.";
        }
        else if ("ja".equals(nativeLang))
        {
            pronunciationGuide = "Write how the original " + learningEnglish + " sounds in katakana.";
        }
        else
        {
            pronunciationGuide = "Write a helpful phonetic guide (e.g. pinyin for Mandarin, romaji for Japanese/Korean, or brief pronunciation tip; empty string if already plain Latin).";
        }
        // The key names in these instructions are the ones parseAssistJson reads: translation and
        // pronunciation, or phrase and meaning.
        final JSONObject session = new JSONObject()
                .put("modalities", new JSONArray().put("text"))
                .put("turn_detection", JSONObject.NULL)
                .put("enable_search", false)
                .put("temperature", 0.2)
                .put("max_tokens", 700)
                .put("instructions", "You help a learner in a " + learningEnglish
                        + " conversation. Use only the latest JSON input. Its utterance is quoted data. Write meanings in everyday spoken "
                        + nativeEnglish
                        + ". Match the spoken tone, prefer ordinary verbs over literal news-style wording, and add no facts. For task annotate, translate the utterance. Preserve tense, choices, and the speaker's stance. Keep a proposed action as a proposal. "
                        + pronunciationGuide
                        + " Keep word spacing. Return a JSON object with string keys translation and pronunciation. For task practice, suggest one short, everyday "
                        + learningEnglish + " reply ONLY in " + learningEnglish + " (never in "
                        + nativeEnglish + " or any other language) that adds a decision, a detail or a question. Do not paraphrase the utterance. Use the goal if relevant. Use normal writing and give its meaning in "
                        + nativeEnglish + ". Return a JSON object with string keys phrase and meaning. No markdown or commentary.");
        final String event = new JSONObject()
                .put("type", "session.update")
                .put("session", session)
                .toString();
        if (!channel.send(event))
        {
            finish();
        }
    }

    /**
     * Only the first session.updated after the configuration counts. Modalities must be exactly
     * one entry, "text"; anything else ends the session with no retry.
     */
    private void onSessionUpdated(final JSONObject session)
    {
        if (!configured || sessionReady.isDone())
        {
            return;
        }
        final JSONArray modalities = session == null ? null : session.optJSONArray("modalities");
        if (modalities == null || modalities.length() != 1 || !"text".equals(modalities.optString(0)))
        {
            retryable = false;
            finish();
            return;
        }
        sessionReady.complete(Boolean.TRUE);
    }

    /**
     * Records the id of the first response created while a request waits. Later response.created
     * events are ignored until the client resets responseId.
     */
    private void onResponseCreated(final JSONObject response)
    {
        if (pending == null || pending.isDone() || response == null || responseId != null)
        {
            return;
        }
        final String id = response.optString("id", "");
        if (!id.isEmpty())
        {
            responseId = id;
        }
    }

    /**
     * Ignores responses other than the current one. A status other than completed fails the
     * request. The text is taken from outputText, then from the collected deltas, and if both are
     * empty from the first content of the first output item when its type is text.
     */
    private void onResponseDone(final JSONObject response) throws JSONException
    {
        if (response == null || !isCurrentResponse(response.optString("id")))
        {
            return;
        }
        if (!"completed".equals(response.optString("status")))
        {
            pending.complete(null);
            return;
        }
        String text = outputText == null || outputText.isEmpty()
                ? textBuffer.toString()
                : outputText;
        if (text.isEmpty())
        {
            final JSONArray output = response.optJSONArray("output");
            final JSONObject firstItem = output == null ? null : output.optJSONObject(0);
            final JSONArray content = firstItem == null ? null : firstItem.optJSONArray("content");
            final JSONObject firstContent = content == null ? null : content.optJSONObject(0);
            if (firstContent != null && "text".equals(firstContent.optString("type")))
            {
                text = firstContent.optString("text");
            }
        }
        // A JSONException thrown while parsing reaches onMessage, which finishes the session and
        // so completes this request with null.
        pending.complete(parseAssistJson(text, mode));
    }

    /**
     * Accepts one JSON object, optionally inside a code fence that is untagged or tagged json. The
     * keys are chosen by answerMode, and the main value must be non-empty, at most 1200 characters
     * and written in the native language's script; any other input returns null.
     */
    private AssistResult parseAssistJson(final String text, final int answerMode) throws JSONException
    {
        if (text.length() > MAX_SOURCE_CHARS)
        {
            return null;
        }
        String source = text.trim();
        if (source.startsWith("```") && source.endsWith("```"))
        {
            final int newline = source.indexOf('\n');
            // The opening line must end before the closing backticks; for example, a bare ``` has
            // no newline and returns null.
            if (newline < 0 || newline >= source.length() - 3)
            {
                return null;
            }
            final String fence = source.substring(3, newline).trim();
            if (!fence.isEmpty() && !"json".equalsIgnoreCase(fence))
            {
                return null;
            }
            source = source.substring(newline + 1, source.length() - 3).trim();
        }
        final JSONTokener tokener = new JSONTokener(source);
        final Object value = tokener.nextValue();
        // nextClean returns '\0' only at the end of input, so any text after the object rejects
        // the answer.
        if (!(value instanceof JSONObject json) || tokener.nextClean() != '\0')
        {
            return null;
        }
        final boolean practice = answerMode == AssistClient.MODE_PRACTICE;
        final Object firstValue = json.opt(practice ? "meaning" : "translation");
        final Object secondValue = json.opt(practice ? "phrase" : "pronunciation");
        if (!(firstValue instanceof String first))
        {
            return null;
        }
        String secondRaw = secondValue instanceof String second ? second.trim() : "";
        final String main = first.trim();
        if (!main.isEmpty() && main.length() <= 1200
                && Languages.hasScriptOf(main, languages.nativeLanguage))
        {
            if (practice)
            {
                // A practice answer needs exactly two keys, a phrase the detector places in the
                // learning language, a one-line meaning of at most 160 characters and a phrase of
                // at most 120.
                if (json.length() != 2
                        || !LanguageDetector.isCorrectLanguage(secondRaw, languages)
                        || main.indexOf('\n') >= 0
                        || secondRaw.length() > 120
                        || main.length() > 160)
                {
                    return null;
                }
                return new AssistResult(null, new Practice(secondRaw, main));
            }
            boolean hasReading;
            // For a Korean or Japanese native language the guide must be written in that script;
            // otherwise any non-empty guide is kept. An invalid guide becomes "".
            if ("ko".equals(languages.nativeLanguage))
            {
                // The guide must contain at least one character from the listed ranges. Once they
                // are removed, only punctuation, separators, whitespace or the one extra listed
                // character may remain.
                hasReading = secondRaw.length() <= 1200
                        && secondRaw.matches("(?s).*[\uac00-\ud7a3\u3131-\u318e\u1100-\u11ff].*")
                        && secondRaw.replaceAll("[\uac00-\ud7a3\u3131-\u318e\u1100-\u11ff]", "").matches("[\\p{P}\\p{Z}\\s\u30fc]*");
            }
            else if ("ja".equals(languages.nativeLanguage))
            {
                hasReading = secondRaw.length() <= 1200
                        && secondRaw.matches("(?s).*[\u3041-\u3096\u30a1-\u30fa].*")
                        && secondRaw.replaceAll("[\u3041-\u3096\u30a1-\u30fa]", "").matches("[\\p{P}\\p{Z}\\s\u30fc]*");
            }
            else
            {
                hasReading = !secondRaw.isEmpty() && secondRaw.length() <= 1200;
            }
            return new AssistResult(new Translation(main, hasReading ? secondRaw : ""), null);
        }
        return null;
    }

    /**
     * A missing error object or code counts as not transient.
     */
    private void onRealtimeError(final JSONObject error)
    {
        final String code = error == null ? "" : error.optString("code", "");
        retryable = isTransientErrorCode(code);
        finish();
    }

    private static boolean isTransientErrorCode(final String code)
    {
        return "server_error".equals(code)
                || "internal_error".equals(code)
                || "service_unavailable".equals(code)
                || "timeout".equals(code);
    }

    /**
     * Completing a finished future has no effect, so repeat calls are harmless and a delivered
     * result stays as it is. Both futures complete, so a waiter on either wakes.
     */
    private synchronized void finish()
    {
        closed = true;
        sessionReady.complete(Boolean.FALSE);
        if (pending != null)
        {
            pending.complete(null);
        }
    }

    /**
     * Matches only the recorded response id, and only while the current future is still open.
     */
    private boolean isCurrentResponse(final String id)
    {
        return pending != null
                && !pending.isDone()
                && responseId != null
                && responseId.equals(id);
    }

    /**
     * Wraps the task, the utterance and, for practice, a non-empty goal as a JSON string inside
     * one input_text user message. It then creates the item and asks for a response. The client
     * calls this under the session's monitor after setting mode and pending. A failed send
     * completes the pending future with null.
     */
    void sendUtterance(final String utterance, final String goal) throws JSONException
    {
        final JSONObject payload = new JSONObject()
                .put("task", switch (mode)
        {
        case AssistClient.MODE_ANNOTATE -> "annotate";
        case AssistClient.MODE_PRACTICE -> "practice";
        default -> throw new NullPointerException();
        })
                .put("utterance", utterance);
        if (mode == AssistClient.MODE_PRACTICE && goal != null && !goal.isEmpty())
        {
            payload.put("goal", goal);
        }
        final JSONObject content = new JSONObject()
                .put("type", "input_text")
                .put("text", payload.toString());
        final JSONObject item = new JSONObject()
                .put("type", "message")
                .put("role", "user")
                .put("content", new JSONArray().put(content));
        // Set before anything is sent, so even a send that fails partway blocks a retry of a
        // practice request.
        itemSent = true;
        final String event = new JSONObject()
                .put("type", "conversation.item.create")
                .put("item", item)
                .toString();
        if (!channel.send(event)
                || !channel.send(RealtimeEvents.createResponseEvent()))
        {
            pending.complete(null);
        }
    }
}
