/*
 * Keeps one account's reminder settings, study lines, memory notes and call history in step with a
 * sync server, and doubles as a factory for SyncService. Sync tasks call currentAccountId and
 * resetIfOwnerChanged first, then mergeFromCloud or pullState; pushState uploads local state and
 * applySnapshot writes server state into the local stores. One SharedPreferences file shared by
 * all of them holds the owner account, the local_dirty flag with its dirty_at_ms time, and
 * last_pull_ms. markDirty sets the flag and a successful push clears it.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.internal.play_billing.n_2;

import app.provider.InstanceProvider;

import app.cloud.CloudClient;

import app.store.LocalStore;

import app.store.TraceLogger;

import app.usage.Serializer;

import app.types.Parser;

import app.service.SyncService;

import app.executor.ExecutorHandle;

import app.inject.InstanceFactory;

import app.zalreren.CallConfigLoader;

import app.callflow.config.ReminderSettings;

import app.callflow.state.ConnectionTask;

import app.callflow.state.LanguagePair;

import app.callflow.state.Speaker;

import app.actions.MainActivityTask;

import app.callflow.dialog.AppUtil;

import app.callflow.text.Session;

import app.callflow.text.SessionStore;

import app.callflow.text.UiUtil;

import app.memory.MemoryStore;

import app.memory.TimestampKey;

import app.study.MemoryItem;

import app.study.MemoryEntry;

import app.study.StudyStore;

import app.memory.Candidate;

import app.calls.CallHistoryStore;

import app.calls.CallRecord;

import org.json.JSONArray;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * 계정별 학습 진행, 북마크, 메모, 통화 기록을 서버와 동기화한다.
 * 팩토리로 쓰일 때는 같은 필드들이 각각 Provider를 담는다.
 */
public final class SyncManager implements InstanceFactory {

    /**
     * In sync mode these hold the Context and the stores cast below; in factory mode get() reads
     * every field as a provider with a different mapping. Store fields are null-checked in
     * applySnapshot, pushState, pullState and mergeFromCloud, so a null store skips its part
     * there.
     */
    public Object contextProvider;
    public Object reminderSettings;
    public Object studyStore;
    public Object bookmarkStore;
    public Object memoryStore;
    /**
     * Run by resetIfOwnerChanged before the local metadata is cleared.
     */
    public Object onAccountChanged;
    public Object executor;

    /**
     * Persists the flag and timestamp before scheduling, so even with a shut-down executor the
     * next mode-0 SyncTask sees local_dirty and merges; dirty_at_ms also becomes the lower bound
     * for updatedAtMs in pushState.
     */
    public void markDirty() {
        long now = System.currentTimeMillis();
        getPreferences().edit().putBoolean("local_dirty", true)
                .putLong("dirty_at_ms", now).apply();
        ExecutorService ex = (ExecutorService) executor;
        // A shut-down ExecutorService rejects new work, so scheduling is skipped instead.
        if (ex.isShutdown()) {
            return;
        }
        ex.execute(new ConnectionTask(this, now, 3));
    }

    /**
     * Pushes local state with the merge action, which also applies the server's reply, re-uploads
     * every stored call when that push succeeded, then replaces local calls with the server list.
     * Either step succeeding records the pull time and owner; if both fail nothing is recorded and
     * the caller gets no signal.
     */
    public void mergeFromCloud(String accountId) {
        Context context = (Context) contextProvider;
        CallHistoryStore store = (CallHistoryStore) memoryStore;
        boolean pushed = pushState(System.currentTimeMillis(), "merge", accountId);
        if (pushed && store != null) {
            List<CallRecord> snapshot;
            // Copy under the store lock so the uploads below run without holding it.
            synchronized (CallHistoryStore.LOCK) {
                snapshot = store.loadAll();
            }
            for (CallRecord row : snapshot) {
                AppUtil.saveCall(context, row);
            }
        }
        // Fetched even when the push failed, so calls can still refresh while the state upload
        // fails.
        SyncListResult calls = AppUtil.fetchCalls(context);
        if (calls.ok && store != null) {
            store.replaceAll(calls.items);
        }
        boolean ok = pushed || calls.ok;
        if (ok) {
            getPreferences().edit().putLong("last_pull_ms", System.currentTimeMillis()).apply();
            saveOwner(accountId);
        }
    }

    public SharedPreferences getPreferences() {
        // resetIfOwnerChanged clears this whole file.
        return ((Context) contextProvider).getSharedPreferences("telteto_sync_meta", Context.MODE_PRIVATE);
    }

    /**
     * Fetches the server state and the call list, writes whatever succeeded into local stores, and
     * returns true only when something local was replaced. Each failure becomes a disabled
     * SyncState with an error code: AUTH_REQUIRED for an empty token, the body's code for a bad
     * response, NETWORK_ERROR for any exception.
     */
    public boolean pullState(long now, String accountId) {
        Context app = (Context) contextProvider;
        String lang = AppUtil.getNativeLanguage(app);
        String token = AppUtil.getAuthToken(app);

        SyncState state;
        if (token.isEmpty()) {
            state = new SyncState(false, "AUTH_REQUIRED", "", null, null, null, 0L, 0);
        } else {
            try {
                ApiResponse resp = AppUtil.sendRequest("GET", "/api/sync/state", token, null);
                JSONObject body = resp.body;
                int status = resp.httpStatus;
                // Runs before the success check, so AppUtil.handleUnauthorized sees failing
                // responses too.
                AppUtil.handleUnauthorized(app, token, status, body);
                // A missing body fails, and so does a 200 whose body has ok false or no ok key.
                if (status != HttpURLConnection.HTTP_OK || body == null || !body.optBoolean("ok", false)) {
                    state = new SyncState(false, AppUtil.errorCode(body),
                            AppUtil.messageOrDefault(body, UiUtil.fallbackMessage(lang)),
                            null, null, null, 0L, 0);
                } else {
                    JSONObject st = body.optJSONObject("state");
                    if (st == null) {
                        state = new SyncState(false, AppUtil.errorCode(body),
                                AppUtil.messageOrDefault(body, UiUtil.fallbackMessage(lang)),
                                null, null, null, 0L, 0);
                    } else {
                        state = new SyncState(true, "", "",
                                st.optJSONObject("studyProgress"),
                                st.optJSONArray("bookmarks"),
                                st.optJSONArray("memories"),
                                st.optLong("updatedAtMs", 0L),
                                st.optInt("revision", 0));
                    }
                }
            } catch (Exception e) {
                state = new SyncState(false, "NETWORK_ERROR",
                        UiUtil.networkErrorMessage(lang), null, null, null, 0L, 0);
            }
        }

        boolean ok = state.enabled;
        boolean changed = false;
        // Failure states carry version 0, so only a successful state with a positive version is
        // applied.
        if (ok && state.version > 0) {
            applySnapshot(state);
            changed = true;
        }
        SyncListResult calls = AppUtil.fetchCalls(app);
        if (calls.ok && memoryStore != null) {
            ((CallHistoryStore) memoryStore).replaceAll(calls.items);
            changed = true;
        }
        // Stores the caller's now rather than a fresh reading, the same value SyncTask compared
        // against its 15-second window.
        if (ok || calls.ok) {
            getPreferences().edit().putLong("last_pull_ms", now).apply();
            saveOwner(accountId);
        }
        return changed;
    }

    /**
     * Writes a server snapshot into up to three local stores, each only when the store is set and
     * the snapshot carries that section. Settings in payload replace local ones unless they would
     * turn off enabled local settings. For study items and notes the server list replaces the
     * whole local set, and a present but empty or fully invalid list deletes the local file.
     */
    public void applySnapshot(SyncState snap) {
        if (reminderSettings != null) {
            JSONObject rs = snap.payload;
            // An empty settings object leaves local settings untouched.
            if (rs != null && rs.length() > 0) {
                CallConfigLoader loader = (CallConfigLoader) reminderSettings;
                ReminderSettings parsed = CallConfigLoader.parse(snap.payload);
                ReminderSettings local = loader.load();
                if (!parsed.enabled && local.enabled) {
                    // 서버의 비활성 설정으로 로컬 활성 설정을 덮어쓰지 않음.
                } else {
                    synchronized (CallConfigLoader.LOCK) {
                        loader.save(parsed);
                    }
                }
            }
        }
        StudyStore study = (StudyStore) studyStore;
        if (study != null) {
            JSONArray entries = snap.items;
            if (entries != null) {
                ArrayList<MemoryItem> mapped = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject e = entries.optJSONObject(i);
                    if (e == null) continue;
                    String sessionId = e.optString("sessionId", "").trim();
                    String lineId = e.optString("lineId", "").trim();
                    String originalText = e.optString("originalText", "").trim();
                    // Entries missing sessionId, lineId or originalText after trimming are
                    // dropped; speaker is REN only for a case-insensitive "REN", else MIKA, and a
                    // blank character name falls back to that speaker's name.
                    if (sessionId.isEmpty() || lineId.isEmpty() || originalText.isEmpty()) continue;
                    Speaker speaker = "REN".equalsIgnoreCase(e.optString("speaker", ""))
                            ? Speaker.REN : Speaker.MIKA;
                    String character = e.optString("characterName", "").trim();
                    if (character.isEmpty()) {
                        character = speaker == Speaker.REN ? "Ren" : "Mika";
                    }
                    // Absent or blank languages fall back to ko and ja.
                    String nativeLanguage = e.optString("nativeLanguage", "ko").trim();
                    String learn = e.optString("learningLanguage", "ja").trim();
                    // An entry that a constructor rejects with IllegalArgumentException is skipped
                    // instead of aborting the whole snapshot.
                    try {
                        LanguagePair pair = new LanguagePair(
                                nativeLanguage.isEmpty() ? "ko" : nativeLanguage,
                                learn.isEmpty() ? "ja" : learn);
                        mapped.add(new MemoryItem(
                                sessionId, lineId, speaker, character, originalText, pair,
                                e.optString("translation", ""),
                                e.optString("pronunciation", ""),
                                e.optString("sceneTitle", "")));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                synchronized (StudyStore.LOCK) {
                    if (mapped.isEmpty()) {
                        try {
                            Files.deleteIfExists(study.file);
                        } catch (IOException ignored) {
                        }
                    } else {
                        // Keeps the first entry per sessionId/lineId key: two entries for s1/l1
                        // leave only the earlier one in array order.
                        HashSet<String> seen = new HashSet<>();
                        ArrayList<MemoryEntry> records = new ArrayList<>();
                        for (MemoryItem r : mapped) {
                            if (r == null) continue;
                            String sessionId = r.sessionId == null ? "" : r.sessionId.trim();
                            String lineId = r.lineId == null ? "" : r.lineId.trim();
                            String originalText = r.originalText == null ? "" : r.originalText.trim();
                            if (sessionId.isEmpty() || lineId.isEmpty() || originalText.isEmpty()) continue;
                            String key = sessionId + "/" + lineId;
                            if (!seen.add(key)) continue;
                            records.add(new MemoryEntry(r, null));
                        }
                        // Every item was filtered out, so the file is deleted as for an empty
                        // list.
                        if (records.isEmpty()) {
                            try {
                                Files.deleteIfExists(study.file);
                            } catch (IOException ignored) {
                            }
                        } else {
                            study.replaceAll(records);
                        }
                    }
                }
            }
        }
        MemoryStore memories = (MemoryStore) bookmarkStore;
        if (memories != null) {
            JSONArray entries = snap.extras;
            if (entries != null) {
                ArrayList<Candidate> mapped = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject e = entries.optJSONObject(i);
                    if (e == null) continue;
                    String id = e.optString("id", "").trim();
                    String note = e.optString("userNote", "").trim();
                    // Notes need both an id and a user note; blank keywords are dropped.
                    if (id.isEmpty() || note.isEmpty()) continue;
                    ArrayList<String> keywords = new ArrayList<>();
                    JSONArray ka = e.optJSONArray("keywords");
                    if (ka != null) {
                        for (int j = 0; j < ka.length(); j++) {
                            String kw = ka.optString(j, "").trim();
                            if (!kw.isEmpty()) {
                                keywords.add(kw);
                            }
                        }
                    }
                    mapped.add(new Candidate(
                            id, e.optLong("createdAtEpochMs", 0L),
                            e.optString("topicTitle", ""), keywords, note));
                }
                synchronized (MemoryStore.LOCK) {
                    if (mapped.isEmpty()) {
                        try {
                            Files.deleteIfExists(memories.file);
                        } catch (IOException ignored) {
                        }
                    } else {
                        // 같은 id는 가장 최근 항목만 남긴다.
                        LinkedHashMap<String, Candidate> byId = new LinkedHashMap<>();
                        for (Candidate r : mapped) {
                            // Excluded ids or notes are dropped; because of >=, an entry with an
                            // equal timestamp replaces the earlier one, so ties resolve to the
                            // last in the array.
                            if (r == null
                                    || MemoryStore.isExcluded(r.id)
                                    || MemoryStore.isExcluded(r.userNote)) continue;
                            Candidate prev = byId.get(r.id);
                            if (prev == null || r.createdAtEpochMs >= prev.createdAtEpochMs) {
                                byId.put(r.id, r);
                            }
                        }
                        if (byId.isEmpty()) {
                            try {
                                Files.deleteIfExists(memories.file);
                            } catch (IOException ignored) {
                            }
                        } else {
                            ArrayList<Candidate> records = new ArrayList<>(byId.values());
                            // Sorted descending by the TimestampKey value, then cut to 200: 250
                            // notes keep the first 200 after sorting.
                            records.sort(Comparator.comparingLong(new TimestampKey(0)).reversed());
                            if (records.size() > 200) {
                                List<Candidate> subList = records.subList(0, 200);
                                // subList is a view backed by the full list, so copying it
                                // detaches the 200 kept entries.
                                records = new ArrayList<>(subList);
                            }
                            memories.save(records);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uploads reminder settings, study lines and notes in one request and returns true only when
     * the server accepts; any exception, including during serialization, yields false.
     */
    public boolean pushState(long requestedAtMs, String action, String accountId) {
        try {
            JSONObject rs;
            CallConfigLoader loader = (CallConfigLoader) reminderSettings;
            if (loader != null) {
                rs = CallConfigLoader.toJson(loader.load());
            } else {
                rs = CallConfigLoader.toJson(ReminderSettings.defaults());
            }
            SharedPreferences sp = getPreferences();
            long dirty = sp.getLong("dirty_at_ms", 0L);
            // A change marked after the request time wins: requestedAtMs 1000 with dirty_at_ms
            // 1500 sends 1500; with no stored dirty time the request time is used.
            long updatedAtMs = Math.max(requestedAtMs, dirty);
            rs.put("updatedAtMs", updatedAtMs);
            StudyStore study = (StudyStore) studyStore;
            JSONArray studyProgress = serializeLines(study != null ? study.getItems() : Collections.emptyList());
            MemoryStore memories = (MemoryStore) bookmarkStore;
            JSONArray notes = serializeNotes(memories != null ? memories.loadReviews() : Collections.emptyList());
            SyncState remote = AppUtil.putSyncState((Context) contextProvider, action, rs, studyProgress, notes, updatedAtMs);
            if (remote.enabled) {
                // Only merge applies the server's reply locally; replace keeps local data as
                // uploaded.
                if ("merge".equals(action)) {
                    applySnapshot(remote);
                }
                // Clearing local_dirty only on success leaves a failed push pending for the next
                // mode-0 SyncTask merge.
                getPreferences().edit().putBoolean("local_dirty", false)
                        .putLong("last_pull_ms", System.currentTimeMillis()).apply();
                saveOwner(accountId);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Stores the owner only when the id is non-empty and still equals the signed-in account, so an
     * id read before a sign-out or switch is not stored.
     */
    public void saveOwner(String accountId) {
        String expected = accountId;
        if (!expected.isEmpty() && expected.equals(currentAccountId())) {
            getPreferences().edit().putString("owner_account_id", expected).apply();
        }
    }

    /**
     * No stored owner, or an equal one after trimming, returns false, so the first account is
     * adopted only later through saveOwner. Otherwise it runs onAccountChanged, wipes every key
     * including local_dirty and last_pull_ms, stores the new owner and pulls that account's state
     * before returning true. Example: stored A with current B resets; stored A with current " A"
     * does not.
     */
    public boolean resetIfOwnerChanged(String accountId) {
        String owner = "";
        String stored = getPreferences().getString("owner_account_id", "");
        String next = accountId;
        if (stored != null) owner = stored.trim();
        if (owner.isEmpty() || owner.equals(next.trim())) return false;
        // 다른 계정으로 바뀌면 로컬 메타를 비우고 새 계정 상태를 가져온다.
        if (onAccountChanged != null) ((MainActivityTask) onAccountChanged).run();
        getPreferences().edit().clear().putString("owner_account_id", next).apply();
        pullState(System.currentTimeMillis(), accountId);
        return true;
    }

    /**
     * null means no valid session; a valid session without an account id gives an empty string,
     * which callers let through but saveOwner refuses to store.
     */
    public String currentAccountId() {
        SessionStore store = new SessionStore((Context) contextProvider);
        Session s = store.getSession();
        return s == null || !s.isValid() ? null : (s.accountId == null ? "" : s.accountId.trim());
    }

    /**
     * Factory mode: resolves each provider field and builds a new SyncService, with a fresh
     * Serializer and Parser per call. Field names do not match what they supply here; for example
     * memoryStore yields the Executor and executor yields the TraceLogger.
     */
    @Override
    public Object get() {
        Context context = (Context) ((InstanceProvider) contextProvider).get();
        CloudClient client = (CloudClient) ((InstanceProvider) reminderSettings).get();
        LocalStore store = (LocalStore) ((InstanceProvider) studyStore).get();
        n_2 settings = (n_2) ((n_2) bookmarkStore).get();
        Executor executor = (Executor) ((InstanceProvider) memoryStore).get();
        ExecutorHandle exec = (ExecutorHandle) ((InstanceProvider) onAccountChanged).get();
        Serializer serializer = new Serializer();
        Parser parser = new Parser();
        TraceLogger logger = (TraceLogger) ((InstanceProvider) this.executor).get();
        return new SyncService(context, client, store, settings, executor, exec, serializer, parser, logger);
    }

    /**
     * Writes each study line under the keys applySnapshot reads back; a null list gives an empty
     * array, and null items or items whose fields throw while building are skipped.
     */
    public static JSONArray serializeLines(List<MemoryItem> list) {
        JSONArray arr = new JSONArray();
        if (list != null) {
            for (MemoryItem l : list) {
                if (l == null) continue;
                try {
                    arr.put(new JSONObject()
                            .put("sessionId", l.sessionId)
                            .put("lineId", l.lineId)
                            .put("speaker", l.speaker.name())
                            .put("characterName", l.characterName)
                            .put("originalText", l.originalText)
                            .put("nativeLanguage", l.pair.nativeLanguage)
                            .put("learningLanguage", l.pair.learningLanguage)
                            .put("translation", l.translation)
                            .put("pronunciation", l.pronunciation)
                            .put("sceneTitle", l.sceneTitle));
                } catch (Exception ignored) {
                }
            }
        }
        return arr;
    }

    /**
     * Same pattern for notes, copying keywords into a nested array under the keys applySnapshot
     * expects.
     */
    public static JSONArray serializeNotes(List<Candidate> list) {
        JSONArray arr = new JSONArray();
        if (list != null) {
            for (Candidate c : list) {
                if (c == null) continue;
                try {
                    JSONArray keywords = new JSONArray();
                    for (String kw : (List<String>) c.keywords) {
                        keywords.put(kw);
                    }
                    arr.put(new JSONObject()
                            .put("id", c.id)
                            .put("createdAtEpochMs", c.createdAtEpochMs)
                            .put("topicTitle", c.topicTitle)
                            .put("keywords", keywords)
                            .put("userNote", c.userNote));
                } catch (Exception ignored) {
                }
            }
        }
        return arr;
    }
}
