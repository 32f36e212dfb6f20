/*
 * The first pass halts playback if this call is playing, then hands a mode-1 copy of itself to the
 * activity's I/O executor. That copy asks the server to delete the call when a session exists, and
 * decides from the reply whether the local history entry goes too. It edits the history file under
 * a shared lock. Finally it posts a DeleteResultUi to the UI thread, carrying that decision and
 * the dialog to close.
 */
package app.actions;

import android.app.Dialog;
import android.content.Context;

import com.telteto.app.MainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import app.callflow.dialog.AppUtil;
import app.callflow.state.Languages;
import app.callflow.text.SessionStore;
import app.callflow.text.UiUtil;
import app.calls.CallHistoryStore;
import app.calls.CallRecord;
import app.sync.ApiResponse;
import app.sync.SyncStatus;
import app.util.IdPredicate;

/**
 * Deletes a call: mode 0 stops its playback and queues the deletion, any other mode
 * deletes it on the server and in the local history.
 */
public final class CallDeleter implements Runnable {
    /**
     * Selects the step: 0 runs the first pass, and any other value runs the background pass.
     */
    public final int mode;
    public final MainActivity activity;
    public final CallRecord call;
    /**
     * Passed through unchanged to DeleteResultUi, which dismisses it only after a successful local
     * removal.
     */
    public final Dialog dialog;

    public CallDeleter(MainActivity activity, CallRecord call, Dialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.call = call;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ExecutorService executor = activity.ioExecutor;
                com.google.android.gms.internal.play_billing.n_2 player = activity.audioPlayer;
                // Playback stops only when the player reports this very call as playing, so audio
                // of another call keeps going.
                if (player != null && player.isPlaying(call.id)) {
                    activity.audioPlayer.stop();
                }
                // Submitting to a shut-down executor would throw RejectedExecutionException. Here
                // nothing is queued, and no result toast appears.
                if (!executor.isShutdown()) {
                    executor.execute(new CallDeleter(activity, call, dialog, 1));
                }
                return;
            }
            default: {
                SessionStore sessionStore = activity.sessionStore;
                boolean removeLocally;
                // Without a stored session the server is not contacted, and the call is removed
                // locally only.
                if (sessionStore != null && sessionStore.hasSession()) {
                    Context context = activity.getApplicationContext();
                    String callId = call.id;
                    String language = AppUtil.getNativeLanguage(context);
                    String token = AppUtil.getAuthToken(context);
                    removeLocally = false;
                    SyncStatus status;
                    // An empty token yields AUTH_REQUIRED without any request, so removeLocally
                    // stays false and the call is kept.
                    if (token.isEmpty()) {
                        status = new SyncStatus(false, "AUTH_REQUIRED", "");
                    } else {
                        try {
                            // The id is URL-encoded as UTF-8, so an id such as "a/b" becomes
                            // "a%2Fb" and stays a single path segment.
                            ApiResponse response = AppUtil.sendRequest("DELETE",
                                    "/api/calls/" + URLEncoder.encode(callId, "UTF-8"), token, null);
                            JSONObject body = response.body;
                            int httpStatus = response.httpStatus;
                            // Called for every response, success or not, before the outcome is
                            // judged.
                            AppUtil.handleUnauthorized(context, token, httpStatus, body);
                            // Success needs all three: HTTP 200, a parsed body, and "ok": true in
                            // it. A 200 with {"ok": false}, or with no body, counts as a failure.
                            if (httpStatus == HttpURLConnection.HTTP_OK && body != null && body.optBoolean("ok", false)) {
                                status = new SyncStatus(true, "", "");
                            } else {
                                String code = AppUtil.errorCode(body);
                                String fallback;
                                // The default text follows the user's native language, with
                                // English for anything other than ja, ko and zh. It goes to
                                // messageOrDefault together with the body.
                                switch (Languages.normalizeLanguage(language)) {
                                    case "ja":
                                        fallback = "\u901a\u8a71\u5c65\u6b74\u3092\u524a\u9664\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002";
                                        break;
                                    case "ko":
                                        fallback = "\ud1b5\ud654 \uae30\ub85d\uc744 \uc0ad\uc81c\ud558\uc9c0 \ubabb\ud588\uc5b4\uc694.";
                                        break;
                                    case "zh":
                                        fallback = "\u672a\u80fd\u5220\u9664\u901a\u8bdd\u8bb0\u5f55\u3002";
                                        break;
                                    default:
                                        fallback = "Could not delete call.";
                                        break;
                                }
                                String message = AppUtil.messageOrDefault(body, fallback);
                                status = new SyncStatus(false, code, message);
                            }
                        } catch (Exception e) {
                            // Any exception, from encoding or from the request, becomes
                            // NETWORK_ERROR, so the call stays in the local history.
                            status = new SyncStatus(false, "NETWORK_ERROR", UiUtil.networkErrorMessage(language));
                        }
                    }
                    // A call the server no longer knows is removed locally as well
                    if (status.ok || "CALL_NOT_FOUND".equals(status.code)) {
                        removeLocally = true;
                    }
                } else {
                    removeLocally = true;
                }
                if (removeLocally) {
                    CallHistoryStore store = activity.callRepository;
                    // When normalizeId gives an empty string the history is not touched, although
                    // the UI is still told removeLocally is true.
                    String id = CallHistoryStore.normalizeId(call.id);
                    if (!id.isEmpty()) {
                        // The load, filter and write run under one lock, so no other holder of
                        // CallHistoryStore.LOCK can change the file between the read and the
                        // write-back.
                        synchronized (CallHistoryStore.LOCK) {
                            List calls = store.loadAll();
                            // Filters a copy, so the list returned by loadAll is left as it was.
                            ArrayList remaining = new ArrayList<>(calls);
                            // removeIf reports whether any entry matched. With no match the file
                            // is not rewritten, but clearCallData below still runs.
                            if (remaining.removeIf(new IdPredicate(3, id))) {
                                // Removing the last call deletes the file instead of writing an
                                // empty list.
                                if (remaining.isEmpty()) {
                                    try {
                                        Files.deleteIfExists(store.file);
                                    } catch (IOException e) {
                                        // the history file is left as it is
                                    }
                                } else {
                                    store.replaceAll(remaining);
                                }
                            }
                            // Per-call data for the id is cleared whether or not the id was in the
                            // list.
                            store.clearCallData(id);
                        }
                    }
                }
                // Mode 1 of DeleteResultUi handles calls. removeLocally is its success flag, so a
                // call kept after a server failure produces the failure toast.
                activity.runOnUiThread(new DeleteResultUi(activity, removeLocally, dialog, 1));
                return;
            }
        }
    }
}
