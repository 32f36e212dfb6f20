/*
 * Carries up to four untyped values plus an int kind, and run() sends control to one of nine
 * handlers that cast those values to the types that handler expects. Network work (the WebSocket
 * session, the recording download and the recording delete) runs off the UI thread. The download
 * and delete handlers pass their outcome back to the UI thread through MainActivity.runOnUiThread,
 * wrapped in MainTasks or MultiActionTask. The other handlers update views, preferences or toasts
 * directly. Callers must put each value in the slot the chosen kind reads; a mismatch fails with
 * ClassCastException only when run() executes.
 */
package app.callflow.signal;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.Toast;

import com.telteto.app.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.actions.ActionRunnable;
import app.actions.MainTasks;
import app.actions.MultiActionTask;
import app.billing.BillingApi;
import app.calls.CallHistoryStore;
import app.calls.CallRecord;
import app.callflow.dialog.AppUtil;
import app.moderation.ReportReason;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.state.Scenario;
import app.sync.ApiResponse;
import app.sync.SyncRecordResult;
import app.sync.SyncStatus;
import app.callflow.text.UiUtil;
import app.voice.VoiceCatalog;

import org.json.JSONObject;

/** Runs one of several prebuilt actions, selected by {@code kind}. */
public final class TaskRunner implements Runnable {

    /**
     * Selects the handler in run(). The four Object fields below have no fixed meaning; each
     * handler decides which type each slot holds.
     */
    public final int kind;
    public final Object target;
    public final Object argument;
    public final Object payload;
    public final Object extra;

    /**
     * Always builds kind 4, the language switch. runSwitchLanguage reads payload as the callback,
     * argument as the learning language code and extra as the native language.
     */
    public TaskRunner(MainActivity target, String argument, String extra, Runnable payload) {
        this.kind = 4;
        this.target = target;
        this.payload = payload;
        this.argument = argument;
        this.extra = extra;
    }

    /**
     * Parameter order is target, argument, payload, extra; the constructor below takes payload
     * before argument, so callers must match the overload they use.
     */
    public TaskRunner(MainActivity target, String argument, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.argument = argument;
        this.extra = extra;
    }

    /**
     * Unlike the previous constructor, payload comes before argument here.
     */
    public TaskRunner(Object target, Object payload, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public void run() {
        // default catches every kind outside 0 to 7, negatives included, and treats it as a
        // time-slot refresh.
        switch (kind) {
            case 0:
                runConnect();
                break;
            case 1:
                MainActivity activity = (MainActivity) target;
                String callId = (String) argument;
                Scenario scenario = (Scenario) payload;
                LanguagePair pair = (LanguagePair) extra;
                // A null sessionStore counts as signed in. Otherwise, with no session, sign-in
                // runs first and receives an ActionRunnable (kind 2) built with the same scenario
                // and pair.
                if (activity.sessionStore == null
                        || activity.sessionStore.hasSession()) {
                    activity.continueScenario(scenario, pair);
                } else {
                    activity.signIn(callId, false, new ActionRunnable(activity, scenario, pair, 2));
                }
                break;
            case 2:
                runSyncRecording();
                break;
            case 3:
                runVoicePricesLoaded();
                break;
            case 4:
                runSwitchLanguage();
                break;
            case 5:
                runDeleteRecording();
                break;
            case 6:
                runSubmitReport();
                break;
            case 7:
                runReintroFinished();
                break;
            default:
                runTimeSlotsRefresh();
                break;
        }
    }

    private void runConnect() {
        WebSocketClient client = (WebSocketClient) target;
        ConnectionContext context = (ConnectionContext) payload;
        String endpoint = (String) argument;
        String token = (String) extra;
        try {
            URI uri = URI.create(endpoint);
            // A missing scheme defaults to wss. Any scheme other than wss, such as ws, means a
            // plain socket.
            String scheme = uri.getScheme() == null
                    ? "wss"
                    : uri.getScheme().toLowerCase(Locale.ROOT);
            boolean tls = "wss".equals(scheme);
            String host = uri.getHost();
            if (host == null || host.isEmpty()) {
                throw new IllegalArgumentException("Invalid WebSocket host: " + endpoint);
            }
            int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 80);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty()
                    ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) {
                path += "?" + uri.getRawQuery();
            }

            Socket socket = client.connect(context, host, port, tls);
            // connect can block. If this context was replaced meanwhile, no handshake is sent.
            if (!client.isCurrent(context)) {
                return;
            }

            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            // Sixteen random bytes encode to a 24-character Sec-WebSocket-Key. The server's
            // Sec-WebSocket-Accept must match the value derived from this key.
            byte[] keyBytes = new byte[16];
            client.random.nextBytes(keyBytes);
            String key = Base64.getEncoder().encodeToString(keyBytes);
            String expectedAccept = WebSocketClient.computeAccept(key);
            // The Host header leaves out the port when it is the scheme default.
            String authority = (tls && port == 443) || (!tls && port == 80)
                    ? host : host + ":" + port;

            StringBuilder request = new StringBuilder()
                    .append("GET ").append(path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(authority).append("\r\n")
                    .append("Upgrade: websocket\r\n")
                    .append("Connection: Upgrade\r\n")
                    .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                    .append("Sec-WebSocket-Version: 13\r\n");
            // The bearer token is sent trimmed and only when it is not blank.
            if (token != null && !token.trim().isEmpty()) {
                request.append("Authorization: Bearer ")
                        .append(token.trim())
                        .append("\r\n");
            }
            // An empty line ends the header block.
            request.append("\r\n");

            output.write(request.toString().getBytes(StandardCharsets.US_ASCII));
            output.flush();
            // A failed check throws and lands in the catch below. Clearing the socket timeout
            // afterwards lets frame reads block without limit.
            WebSocketClient.verifyHandshake(WebSocketClient.readHandshake(input), expectedAccept);
            socket.setSoTimeout(0);

            // The context is checked again before and after publishing the output stream, so a
            // context that was replaced during the handshake never enters the read loop.
            if (!client.isCurrent(context)) {
                return;
            }
            context.outputStream = output;
            if (!client.isCurrent(context)) {
                return;
            }

            WebSocketFrameReader reader = new WebSocketFrameReader(input);
            while (client.isCurrent(context)) {
                WebSocketFrame frame = reader.readFrame();
                // A null frame means end of stream. The OPEN to ABORTED compare-and-set makes sure
                // onClosed(1006) fires at most once, and only for the current context.
                if (frame == null) {
                    if (context.state.compareAndSet(ConnectionState.OPEN, ConnectionState.ABORTED)
                            && client.current == context) {
                        context.listener.onClosed(1006, "EOF");
                    }
                    break;
                }
                if (frame.opcode() == 8) {
                    // 1005 stands when the close payload is shorter than two bytes. Otherwise the
                    // code is big-endian, so bytes 0x03 0xE8 give 1000.
                    int code = 1005;
                    String reason = "";
                    byte[] payload = frame.payload();
                    if (payload.length >= 2) {
                        code = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
                        // Accepted codes are 1000 to 1014 except 1004, 1005 and 1006, plus 3000 to
                        // 4999. Any other code throws, which takes the failure path. The strict
                        // decoder also throws on malformed UTF-8 instead of substituting
                        // characters.
                        if ((code >= 1000 && code <= 1014 && code != 1004 && code != 1005 && code != 1006)
                                || (code >= 3000 && code <= 4999)) {
                            reason = StandardCharsets.UTF_8.newDecoder()
                                    .decode(ByteBuffer.wrap(payload, 2, payload.length - 2))
                                    .toString();
                        } else {
                            throw new IOException("Invalid WebSocket close code");
                        }
                    }
                    // The listener hears the close only when markClosed returns true and this
                    // context is still current.
                    if (client.markClosed(context, true) && client.current == context) {
                        context.listener.onClosed(code, reason);
                    }
                    break;
                } else if (frame.opcode() == 9) {
                    // A ping (opcode 9) is answered with a pong (0xA) that echoes its payload.
                    client.sendControl(context, 0xA, frame.payload());
                } else if (frame.opcode() == 1 && client.isCurrent(context)) {
                    context.listener.onMessage(StandardCharsets.UTF_8.newDecoder()
                            .decode(ByteBuffer.wrap(frame.payload())).toString());
                }
            }
        } catch (Exception exception) {
            // Any exception, including a bad handshake, close code or UTF-8, reports onFailure at
            // most once, using the same compare-and-set as the EOF path.
            if (context.state.compareAndSet(ConnectionState.OPEN, ConnectionState.ABORTED)
                    && client.current == context) {
                context.listener.onFailure();
            }
        } finally {
            // Every end state except GRACEFUL releases the context and clears its stream.
            if (context.state.get() != ConnectionState.GRACEFUL) {
                WebSocketClient.release(context);
                context.outputStream = null;
            }
        }
    }

    private void runSyncRecording() {
        MainActivity activity = (MainActivity) target;
        String callId = (String) argument;
        File target = (File) payload;
        Runnable callback = (Runnable) extra;
        Context appContext = activity.getApplicationContext();
        String lang = AppUtil.getNativeLanguage(appContext);
        String token = AppUtil.getAuthToken(appContext);
        SyncStatus res;
        // With an empty token the result is AUTH_REQUIRED and no request is made.
        if (token.isEmpty()) {
            res = new SyncStatus(false, "AUTH_REQUIRED", "");
        } else {
            // A null res means no backend has produced an answer yet.
            res = null;
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            List<String> backends = BillingApi.getBackendUrls();
            // The label lets the size limit leave both the read loop and the backend loop at once.
            attempt:
            for (String base : backends) {
                Path tmp = null;
                HttpURLConnection conn = null;
                try {
                    // The call id is form-encoded, so "a b" becomes "a+b".
                    String path = "/api/calls/"
                            + URLEncoder.encode(callId, "UTF-8") + "/recording";
                    conn = (HttpURLConnection) new URL(base + path).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(20000);
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    int status = conn.getResponseCode();
                    // A non-200 status ends the loop without trying other backends. The error body
                    // supplies the code and message and is also passed to handleUnauthorized.
                    if (status != HttpURLConnection.HTTP_OK) {
                        JSONObject errBody = AppUtil.readJsonStream(
                                conn.getErrorStream());
                        AppUtil.handleUnauthorized(appContext, token, status, errBody);
                        res = new SyncStatus(false,
                                AppUtil.errorCode(errBody),
                                AppUtil.messageOrDefault(errBody, UiUtil.networkErrorMessage(lang)));
                        break;
                    }
                    // The temp file is created in the destination directory, so the move below
                    // stays on one filesystem.
                    tmp = Files.createTempFile(parent.toPath(), "telteto_dl_", ".tmp");
                    try (InputStream in =
                                 new BufferedInputStream(conn.getInputStream(),
                                         8192);
                         OutputStream out = new FileOutputStream(
                                 tmp.toFile())) {
                        byte[] buf = new byte[8192];
                        int n;
                        long total = 0;
                        while ((n = in.read(buf)) >= 0) {
                            total += n;
                            // The limit 4718592 equals 4.5 × 1048576, which is 4.5 MiB. Going past
                            // it yields RECORDING_TOO_LARGE, and the finally block deletes the
                            // partial temp file because tmp is still set.
                            if (total > 4718592L) {
                                res = new SyncStatus(false, "RECORDING_TOO_LARGE",
                                        UiUtil.networkErrorMessage(lang));
                                break attempt;
                            }
                            out.write(buf, 0, n);
                        }
                        out.flush();
                    }
                    try {
                        // An atomic replace is tried first. When the filesystem refuses it, a
                        // plain replacing move is used.
                        Files.move(
                                tmp, target.toPath(),
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (AtomicMoveNotSupportedException ex) {
                        Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    // Clearing tmp stops the finally block from deleting the file that was just
                    // moved.
                    tmp = null;
                    res = new SyncStatus(true, "", "");
                    break;
                } catch (ConnectException ex) {
                    // Backend unreachable: try the next one.
                } catch (Exception ex) {
                    // Only ConnectException moves on to the next backend. Timeouts and other I/O
                    // errors stop the loop with NETWORK_ERROR.
                    res = new SyncStatus(false, "NETWORK_ERROR", UiUtil.networkErrorMessage(lang));
                    break;
                } finally {
                    if (tmp != null) {
                        try { Files.deleteIfExists(tmp); } catch (Exception ignore) {}
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            // res is still null when the backend list is empty or every backend refused the
            // connection.
            if (res == null) {
                res = new SyncStatus(false, "NETWORK_ERROR", UiUtil.networkErrorMessage(lang));
            }
        }
        // Every outcome, including AUTH_REQUIRED, is handed to the UI thread together with the
        // file, the callback and the call id.
        activity.runOnUiThread(new MainTasks(activity, res, target, callback, callId, 3));
    }

    private void runSwitchLanguage() {
        MainActivity activity = (MainActivity) target;
        String code = (String) argument;
        String nativeLang = (String) extra;
        Runnable callback = (Runnable) payload;
        // The language is saved twice: through AppUtil and under "learning_language" in the
        // activity preferences.
        AppUtil.saveLearningLanguage(activity, code);
        activity.preferences.edit().putString("learning_language", code).apply();
        // The default pair and the current pair both receive the same resolved pair. The views are
        // refreshed before the callback runs.
        activity.defaultLanguagePair = activity.languagePair = Languages.resolvePair(nativeLang, code);
        activity.refreshMainView();
        activity.refreshPanels();
        if (callback != null) {
            callback.run();
        }
    }

    private void runVoicePricesLoaded() {
        MainActivity activity = (MainActivity) target;
        Consumer<VoiceCatalog> callback = (Consumer<VoiceCatalog>) argument;
        VoiceCatalog catalog = (VoiceCatalog) extra;
        BooleanSupplier shouldApply = (BooleanSupplier) payload;
        // shouldApply is evaluated only while the activity is alive, because of short-circuiting.
        // The catalog is dropped when it returns false.
        if (!activity.isFinishing() && !activity.isDestroyed() && shouldApply.getAsBoolean()) {
            callback.accept(catalog);
        }
    }

    private void runDeleteRecording() {
        MainActivity activity = (MainActivity) target;
        CallRecord call = (CallRecord) payload;
        Button playButton = (Button) argument;
        Dialog[] dialogRef = (Dialog[]) extra;
        // serverOk starts true, so without a session only the local record is changed.
        boolean serverOk = true;
        if (activity.sessionStore != null && activity.sessionStore.hasSession()) {
            Context ctx = activity.getApplicationContext();
            String callId = call.id;
            String lang = AppUtil.getNativeLanguage(ctx);
            String token = AppUtil.getAuthToken(ctx);
            SyncRecordResult deleteResult;
            if (token.isEmpty()) {
                deleteResult = new SyncRecordResult(false, "AUTH_REQUIRED", "", null);
            } else {
                try {
                    String path = "/api/calls/"
                            + URLEncoder.encode(callId, "UTF-8") + "/recording";
                    ApiResponse api = AppUtil.sendRequest("DELETE", path, token, null);
                    JSONObject body = api.body;
                    int status = api.httpStatus;
                    AppUtil.handleUnauthorized(ctx, token, status, body);
                    if (status == HttpURLConnection.HTTP_OK
                            && body != null
                            && body.optBoolean("ok", false)) {
                        deleteResult = new SyncRecordResult(
                                true, "", "",
                                CallHistoryStore.parseCall(body.optJSONObject("call")));
                    } else {
                        deleteResult = new SyncRecordResult(false,
                                AppUtil.errorCode(body),
                                AppUtil.messageOrDefault(
                                        body, deleteFailedMessage(lang)),
                                null);
                    }
                } catch (Exception ex) {
                    deleteResult = new SyncRecordResult(false, "NETWORK_ERROR", deleteFailedMessage(lang),
                            null);
                }
            }
            // Only success survives here. The error code, the message and the call returned by the
            // server are discarded.
            SyncStatus backend = deleteResult.ok ? new SyncStatus(true, "", "") : new SyncStatus(false, "", "");
            serverOk = backend.ok;
        }
        if (serverOk) {
            // The local upload flag is cleared only when the server delete succeeded or no session
            // existed.
            activity.callRepository.markUploaded(call.id, false, "", 0L, 0L);
        }
        // The UI update runs whatever the outcome; serverOk tells it which case happened.
        activity.runOnUiThread(new MultiActionTask(activity, playButton, serverOk, dialogRef, call, 1));
    }

    private static String deleteFailedMessage(String language) {
        // Any language other than ja, ko or zh falls back to English.
        return switch (Languages.normalizeLanguage(language)) {
            case "ja" -> "録音を削除できませんでした。通信状況をご確認ください。";
            case "ko" -> "통화 녹음을 삭제하지 못했어요. 네트워크 연결을 확인해 주세요.";
            case "zh" -> "未能删除通话录音，请检查网络。";
            default -> "Could not delete the recording.";
        };
    }

    private void runSubmitReport() {
        MainActivity activity = (MainActivity) target;
        Runnable callback = (Runnable) payload;
        String language = (String) argument;
        ReportReason reason = (ReportReason) extra;
        // Nothing happens, not even the callback, once the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (callback != null) {
            callback.run();
        }
        String message;
        // severe picks the report-and-hide text. Only ko and ja are localized here; zh and all
        // other languages get English.
        if (!reason.severe) {
            message = switch (Languages.normalizeLanguage(language)) {
                case "ko" -> "피드백이 접수되었습니다. 감사합니다.";
                case "ja" -> "フィードバックを受け付けました。";
                default -> "Feedback received. Thank you!";
            };
        } else {
            message = switch (Languages.normalizeLanguage(language)) {
                case "ko" -> "신고가 접수되어 해당 응답을 숨겼습니다.";
                case "ja" -> "報告を受け付け、この応答を非表示にしました。";
                default -> "Report sent and reply hidden.";
            };
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private void runReintroFinished() {
        MainActivity activity = (MainActivity) target;
        HashMap<String, Button> buttons = (HashMap<String, Button>) payload;
        String language = (String) argument;
        // correctCode is a one-element holder, and index 0 is read when the task runs. Option
        // names are rendered in the given display language.
        String[] correctCode = (String[]) extra;
        for (Map.Entry<String, Button> e : buttons.entrySet()) {
            String lang = e.getKey();
            String name = Languages.nameIn(lang, language);
            boolean correct = lang.equals(correctCode[0]);
            activity.styleOption(e.getValue(), name, correct);
        }
    }

    private void runTimeSlotsRefresh() {
        MainActivity activity = (MainActivity) target;
        int[][] slots = (int[][]) payload;
        int[] selected = (int[]) argument;
        ArrayList<Button> buttons = (ArrayList<Button>) extra;
        // Exactly four slots and four buttons are read, and shorter arrays or lists throw.
        // selected holds {hour, minute}. For example, slot {9, 5} shows "09:05" and is highlighted
        // only when selected is {9, 5}.
        for (int i = 0; i < 4; i++) {
            int[] slot = slots[i];
            int hour = slot[0];
            int minute = slot[1];
            boolean isSelected = hour == selected[0] && minute == selected[1];
            activity.styleOption(buttons.get(i),
                    String.format(Locale.US, "%02d:%02d", hour, minute), isSelected);
        }
    }
}
