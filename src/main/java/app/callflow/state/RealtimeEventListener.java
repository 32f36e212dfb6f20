/*
 * Turns one realtime WebSocket session's callbacks into calls on its CallSession. Incoming JSON is
 * parsed, and its type field is mapped to a typed server event, with missing fields given
 * defaults. Each message forwards one event through handleEvent, tagged with this listener's
 * generation and speaker. Close and failure callbacks check that generation against the session's
 * current epoch, so a listener left over from an older connection cannot fail a newer one.
 */
package app.callflow.state;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import app.callflow.signal.AudioFrame;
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
import app.callflow.signal.UnknownEvent;
import app.callflow.text.UiUtil;

public final class RealtimeEventListener implements WebSocketListener {
    public final CallSession connection;
    public final long generation;
    public final Speaker listener;

    public RealtimeEventListener(CallSession connection, long generation, Speaker listener) {
        this.connection = connection;
        this.generation = generation;
        this.listener = listener;
    }

    @Override
    public void onClosed(int code, String reason) {
        // A server close for the call duration limit, with code 1000 or 4060, is reported as a
        // time-limit announcement rather than as a failure, and nothing else runs.
        if ("MAX_CALL_DURATION_REACHED".equals(reason) && (code == 1000 || code == 4060)) {
            connection.announceTimeLimit(generation);
            return;
        }
        CallState state;
        boolean isCurrent;
        String lang;
        // State, language and epoch are read together under the lock, so the decision uses one
        // consistent view, while failSession runs after the lock is released.
        synchronized (connection.stateLock) {
            state = connection.state.state;
            lang = connection.currentLanguage();
            isCurrent = connection.sessionEpoch.get() == generation
                && (state == CallState.CONNECTING || state == CallState.ACTIVE);
        }
        // Closes of a superseded generation, or of a session already past CONNECTING or ACTIVE,
        // are ignored.
        if (isCurrent) {
            connection.failSession(generation, UiUtil.disconnectedText(lang));
        }
    }

    @Override
    public void onFailure() {
        CallState state;
        boolean isActive;
        String lang;
        synchronized (connection.stateLock) {
            state = connection.state.state;
            lang = connection.currentLanguage();
            isActive = connection.sessionEpoch.get() == generation
                && (state == CallState.CONNECTING || state == CallState.ACTIVE);
        }
        if (isActive) {
            // The message depends on when the failure happened: during CONNECTING the user sees
            // the connecting text, and during ACTIVE the disconnected text.
            String reason = (state == CallState.CONNECTING)
                ? UiUtil.connectingText(lang) : UiUtil.disconnectedText(lang);
            connection.failSession(generation, reason);
        }
    }

    @Override
    public void onMessage(String rawJson) {
        AtomicLong sequence = RealtimeEvents.eventCounter;
        ServerEvent transmission;
        JSONObject signal;
        try {
            signal = new JSONObject(rawJson);
        } catch (Exception ex) {
            transmission = new UnknownEvent("invalid_json");
            connection.handleEvent(generation, listener, transmission);
            return;
        }
        // A missing type reads as the empty string and falls through to the default branch as an
        // UnknownEvent with an empty type.
        String actionType = RealtimeEvents.optString("type", "", signal);
        switch (actionType) {
            case "input_audio_transcription.delta":
                // This delta type carries only text, so the flag is false and the item id and
                // language are left empty.
                transmission = new TranscriptDelta(
                    RealtimeEvents.optString("delta", "", signal), false, "", "");
                break;
            case "conversation.item.input_audio_transcription.completed":
                transmission = new TranscriptCompleted(
                    RealtimeEvents.optString("transcript", "", signal).trim(),
                    RealtimeEvents.optString("item_id", "", signal),
                    RealtimeEvents.optString("language", "", signal));
                break;
            case "conversation.item.input_audio_transcription.text":
            case "conversation.item.input_audio_transcription.delta": {
                // For item-level transcription the visible text and the stash are joined: text Hel
                // with stash lo becomes the delta Hello, flagged true with its item id and
                // language.
                String displayText = RealtimeEvents.optString("text", "", signal);
                String hiddenText = RealtimeEvents.optString("stash", "", signal);
                transmission = new TranscriptDelta(
                    displayText + hiddenText, true,
                    RealtimeEvents.optString("item_id", "", signal),
                    RealtimeEvents.optString("language", "", signal));
                break;
            }
            case "conversation.item.input_audio_transcription.failed": {
                String incompleteMessageId = RealtimeEvents.optString("item_id", "", signal);
                transmission = new TranscriptFailed(incompleteMessageId);
                break;
            }
            case "response.created": {
                JSONObject payload = signal.optJSONObject("response");
                // The id comes from the nested response object when it is present; otherwise the
                // top-level response_id is used.
                String replyId = (payload != null)
                    ? RealtimeEvents.optString("id", "", payload)
                    : RealtimeEvents.optString("response_id", "", signal);
                transmission = new ResponseCreated(replyId);
                break;
            }
            case "response.audio_transcript.delta":
            case "response.output_audio_transcript.delta": {
                String segment = RealtimeEvents.optString("delta", "", signal);
                String referenceId = RealtimeEvents.optString("response_id", "", signal);
                transmission = new ReplyTextDelta(segment, referenceId);
                break;
            }
            case "response.audio.delta":
            case "response.output_audio.delta": {
                String encoded = RealtimeEvents.optString("delta", "", signal);
                String streamId = RealtimeEvents.optString("response_id", "", signal);
                // A missing or malformed base64 payload becomes a zero-length byte array, so the
                // AudioFrame is still sent and no exception leaves the callback.
                byte[] binary = new byte[0];
                if (!encoded.isEmpty()) {
                    try { binary = Base64.getDecoder().decode(encoded); }
                    catch (IllegalArgumentException dataError) { binary = new byte[0]; }
                }
                transmission = new AudioFrame(binary, streamId);
                break;
            }
            case "response.audio_transcript.completed":
            // Three type names for the final reply transcript all map to the same ReplyTextDone
            // event.
            case "response.output_audio_transcript.done":
            case "response.audio_transcript.done": {
                String content = RealtimeEvents.optString("transcript", "", signal);
                String turnId = RealtimeEvents.optString("response_id", "", signal);
                transmission = new ReplyTextDone(content, turnId);
                break;
            }
            case "response.done": {
                JSONObject result = signal.optJSONObject("response");
                String resultId = (result != null)
                    ? RealtimeEvents.optString("id", "", result)
                    : RealtimeEvents.optString("response_id", "", signal);
                // The status defaults to completed when the response object or its status field is
                // missing.
                String resultStatus = (result != null)
                    ? RealtimeEvents.optString("status", "completed", result) : "completed";
                transmission = new ResponseDone(resultId, resultStatus);
                break;
            }
            case "input_audio_buffer.speech_started": {
                String messageId = RealtimeEvents.optString("item_id", "", signal);
                transmission = new SpeechStarted(messageId);
                break;
            }
            case "input_audio_buffer.speech_stopped": {
                String messageId = RealtimeEvents.optString("item_id", "", signal);
                transmission = new SpeechStopped(messageId);
                break;
            }
            case "session.created": {
                transmission = new SessionCreated();
                break;
            }
            case "session.updated": {
                transmission = new SessionUpdated();
                break;
            }
            case "error": {
                JSONObject detailObj = signal.optJSONObject("error");
                String errorCode = (detailObj != null)
                    ? RealtimeEvents.optString("code", "error", detailObj) : "error";
                // The code defaults to error. The message is read from the nested error object
                // when it exists, otherwise from the top level, and falls back to Unknown server
                // error.
                String errorMsg = (detailObj != null)
                    ? RealtimeEvents.optString("message", "Unknown server error", detailObj)
                    : RealtimeEvents.optString("message", "Unknown server error", signal);
                transmission = new ServerError(errorCode, errorMsg);
                break;
            }
            default:
                transmission = new UnknownEvent(actionType);
        }
        // Every branch above assigns exactly one event, and this single call sends it with the
        // generation so the session can drop events from stale connections.
        connection.handleEvent(generation, listener, transmission);
    }
}
