// Backend stand-in, sync: stands in for the backend's per-account study state (GET and PUT
// /api/sync/state): the reminder settings object (studyProgress), the saved lines (bookmarks), the
// memories, their updatedAtMs and a revision that counts the writes. "replace" stores what the app
// pushes; "merge" joins it with what is stored and answers the joined state for the app to apply.
package stub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Sync {
    /** One account's synced state. */
    public static final class State {
        public JSONObject studyProgress = new JSONObject();
        public JSONArray bookmarks = new JSONArray();
        public JSONArray memories = new JSONArray();
        public long updatedAtMs;
        public int revision;

        public JSONObject toJson() {
            return Backend.obj("studyProgress", studyProgress, "bookmarks", bookmarks, "memories", memories,
                    "updatedAtMs", updatedAtMs, "revision", revision);
        }
    }

    private final Map<String, State> byAccount = new HashMap<>();

    Sync(Backend backend) {
        backend.route("GET", "/api/sync/state", call -> backend.auth.withSession(call, account ->
                Backend.Reply.json(200, Backend.obj("ok", true, "state", of(account.id).toJson()))));
        backend.route("PUT", "/api/sync/state", call -> backend.auth.withSession(call, account -> put(account.id, call.json())));
    }

    /** The account's state; tests read it, or set it through put. */
    public synchronized State of(String accountId) {
        return byAccount.computeIfAbsent(accountId, id -> new State());
    }

    synchronized void forget(String accountId) {
        byAccount.remove(accountId);
    }

    /** Applies one PUT body (mode, updatedAtMs, studyProgress, bookmarks, memories) to the account's state. */
    public synchronized Backend.Reply put(String accountId, JSONObject body) {
        String mode = body.optString("mode");
        JSONObject progress = body.optJSONObject("studyProgress");
        JSONArray bookmarks = body.optJSONArray("bookmarks");
        JSONArray memories = body.optJSONArray("memories");
        if (!"replace".equals(mode) && !"merge".equals(mode)) {
            return Backend.Reply.error(400, "INVALID_MODE");
        }
        if (progress == null || bookmarks == null || memories == null) {
            return Backend.Reply.error(400, "INVALID_STATE");
        }
        State state = of(accountId);
        long updatedAtMs = body.optLong("updatedAtMs");
        if ("merge".equals(mode)) {
            // The newer side's settings win whole; lines and memories are joined, the newer side's
            // entry kept where both hold the same one.
            boolean pushedNewer = updatedAtMs >= state.updatedAtMs;
            progress = pushedNewer || state.studyProgress.length() == 0 ? progress : state.studyProgress;
            bookmarks = pushedNewer ? union(bookmarks, state.bookmarks, Sync::lineKey) : union(state.bookmarks, bookmarks, Sync::lineKey);
            memories = pushedNewer ? union(memories, state.memories, Sync::memoryKey) : union(state.memories, memories, Sync::memoryKey);
            updatedAtMs = Math.max(updatedAtMs, state.updatedAtMs);
        }
        state.studyProgress = progress;
        state.bookmarks = bookmarks;
        state.memories = memories;
        state.updatedAtMs = updatedAtMs;
        state.revision++;
        return Backend.Reply.json(200, Backend.obj("ok", true, "state", state.toJson()));
    }

    /** The entries of first, then those of second whose key first does not hold. */
    private static JSONArray union(JSONArray first, JSONArray second, Function<JSONObject, String> key) {
        JSONArray joined = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONArray array : new JSONArray[] {first, second}) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null && seen.add(key.apply(entry))) {
                    joined.put(entry);
                }
            }
        }
        return joined;
    }

    private static String lineKey(JSONObject line) {
        return line.optString("sessionId").trim() + "/" + line.optString("lineId").trim();
    }

    private static String memoryKey(JSONObject memory) {
        return memory.optString("id").trim();
    }
}
