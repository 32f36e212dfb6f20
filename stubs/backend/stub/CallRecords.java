// Backend stand-in, call history: stands in for the backend's store of a signed-in account's call
// records and their recordings (POST/GET /api/calls, PUT/GET/DELETE /api/calls/{id}/recording,
// DELETE /api/calls/{id}). Records and recording bytes are kept in memory per account.
package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CallRecords {
    /** The client refuses to download more than this (TaskRunner kind 2), so no larger upload is kept. */
    public static final int MAX_RECORDING_BYTES = 4718592;

    /** One stored call: the fields the app sends, and its recording when one was uploaded. */
    public static final class Stored {
        public JSONObject call;
        public byte[] audio;
        public String audioMime = "";
        public long audioDurationMs;

        /** The call as the app reads it (CallHistoryStore.parseCall); the audio fields come from the upload. */
        public JSONObject toJson() {
            return Backend.obj("id", call.optString("id"), "title", call.optString("title"), "kind", call.optString("kind"),
                    "startedAt", call.optLong("startedAt"), "durationMs", call.optLong("durationMs"),
                    "transcript", call.optString("transcript"), "audioSaved", audio != null,
                    "audioMime", audio != null ? audioMime : "", "audioBytes", audio != null ? audio.length : 0,
                    "audioDurationMs", audio != null ? audioDurationMs : 0);
        }
    }

    private final Backend backend;
    /** Account id to its calls by call id. */
    private final Map<String, Map<String, Stored>> byAccount = new HashMap<>();

    CallRecords(Backend backend) {
        this.backend = backend;
        backend.route("POST", "/api/calls", call -> backend.auth.withSession(call, account -> save(account, call)));
        backend.route("GET", "/api/calls", call -> backend.auth.withSession(call, account -> list(account, call)));
        backend.route("PUT", "/api/calls/", call -> backend.auth.withSession(call, account -> upload(account, call)));
        backend.route("GET", "/api/calls/", call -> backend.auth.withSession(call, account -> download(account, call)));
        backend.route("DELETE", "/api/calls/", call -> backend.auth.withSession(call, account -> delete(account, call)));
    }

    /** The account's calls by id; tests read it to see what the app saved. */
    public synchronized Map<String, Stored> of(String accountId) {
        return byAccount.computeIfAbsent(accountId, id -> new LinkedHashMap<>());
    }

    synchronized void forget(String accountId) {
        byAccount.remove(accountId);
    }

    /** Adds the call, or updates the one with the same id; a recording already uploaded stays. */
    private Backend.Reply save(Accounts.Account account, Backend.Call call) throws Exception {
        JSONObject body = call.json();
        String id = body.optString("id").trim();
        if (id.isEmpty()) {
            return Backend.Reply.error(400, "INVALID_CALL");
        }
        Stored stored = of(account.id).computeIfAbsent(id, key -> new Stored());
        stored.call = body.put("id", id);
        return Backend.Reply.json(200, Backend.obj("ok", true, "call", stored.toJson()));
    }

    /** Newest first, at most limit (1 to 200, 50 when not given). */
    private Backend.Reply list(Accounts.Account account, Backend.Call call) {
        String limit = call.query.getValue("limit");
        int max = Math.max(1, Math.min(200, limit == null || !limit.matches("\\d{1,9}") ? 50 : Integer.parseInt(limit)));
        List<Stored> calls = new ArrayList<>(of(account.id).values());
        calls.sort((a, b) -> Long.compare(b.call.optLong("startedAt"), a.call.optLong("startedAt")));
        JSONArray array = new JSONArray();
        for (Stored stored : calls.subList(0, Math.min(max, calls.size()))) {
            array.put(stored.toJson());
        }
        return Backend.Reply.json(200, Backend.obj("ok", true, "calls", array));
    }

    /** PUT /api/calls/{id}/recording: keeps the bytes, their type and the duration header. */
    private Backend.Reply upload(Accounts.Account account, Backend.Call call) {
        Stored stored = recordingOf(account, call);
        if (stored == null) {
            return Backend.Reply.error(404, "CALL_NOT_FOUND");
        }
        if (call.body.length == 0) {
            return Backend.Reply.error(400, "EMPTY_RECORDING");
        }
        if (call.body.length > MAX_RECORDING_BYTES) {
            return Backend.Reply.error(413, "RECORDING_TOO_LARGE");
        }
        String type = call.headers.get("Content-Type");
        String duration = call.headers.get("X-Telteto-Duration-Ms");
        stored.audio = call.body;
        stored.audioMime = type == null || type.trim().isEmpty() ? "audio/mp4" : type.trim();
        stored.audioDurationMs = duration != null && duration.trim().matches("\\d{1,18}") ? Long.parseLong(duration.trim()) : 0L;
        return Backend.Reply.json(200, Backend.obj("ok", true, "call", stored.toJson()));
    }

    /** GET /api/calls/{id}/recording: the uploaded bytes. */
    private Backend.Reply download(Accounts.Account account, Backend.Call call) {
        Stored stored = recordingOf(account, call);
        if (stored == null) {
            return Backend.Reply.error(404, "CALL_NOT_FOUND");
        }
        if (stored.audio == null) {
            return Backend.Reply.error(404, "RECORDING_NOT_FOUND");
        }
        return Backend.Reply.bytes(stored.audioMime, stored.audio);
    }

    /** DELETE /api/calls/{id}/recording drops the recording; DELETE /api/calls/{id} the whole call. */
    private Backend.Reply delete(Accounts.Account account, Backend.Call call) {
        String rest = call.path.substring("/api/calls/".length());
        if (rest.endsWith("/recording")) {
            Stored stored = recordingOf(account, call);
            if (stored == null) {
                return Backend.Reply.error(404, "CALL_NOT_FOUND");
            }
            stored.audio = null;
            return Backend.Reply.json(200, Backend.obj("ok", true, "call", stored.toJson()));
        }
        if (rest.isEmpty() || rest.contains("/") || of(account.id).remove(rest) == null) {
            return Backend.Reply.error(404, "CALL_NOT_FOUND");
        }
        return Backend.Reply.json(200, Backend.obj("ok", true, "deleted", true));
    }

    /** The call named by /api/calls/{id}/recording, or null. */
    private Stored recordingOf(Accounts.Account account, Backend.Call call) {
        String rest = call.path.substring("/api/calls/".length());
        if (!rest.endsWith("/recording")) {
            return null;
        }
        return of(account.id).get(rest.substring(0, rest.length() - "/recording".length()));
    }
}
