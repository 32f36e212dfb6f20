/*
 * Saves a report record to the activity's history store, queues a background task, and then posts
 * a completion callback to the UI thread. Each text field is clipped to a fixed length, and the
 * new record is placed in front of the stored list, which is capped at 100 entries. The load,
 * change and save are done under the store's shared lock. The report text is also added to the
 * stored key set when the reason is flagged severe.
 */
package app.actions;

import android.content.Context;

import com.telteto.app.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import app.callflow.signal.TaskRunner;
import app.callflow.state.Languages;
import app.moderation.HistoryStore;
import app.moderation.ReportReason;
import app.moderation.ReportRecord;
import app.moderation.ReportState;
import app.moderation.TaskDispatcher;

public final class SaveHistoryTask implements Runnable {
    public final String language;
    public final String title;
    public final String text;
    public final String response;
    public final String category;
    public final String details;
    public final ReportReason categoryCode;
    public final Runnable onDone;
    public final String user;
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String text = this.text;
        String user = this.user;
        String title = this.title;
        String category = this.category;
        String response = this.response;
        String details = this.details;
        ReportReason categoryCode = this.categoryCode;
        Runnable onDone = this.onDone;
        String language = this.language;
        HistoryStore history = activity.historyStore;
        // The timestamp is taken once, before the lock, and stored on the record.
        long now = System.currentTimeMillis();
        String clippedResponse = HistoryStore.clip(1000, response);
        // Nothing is saved when the clipped response is empty, but the background task and the UI
        // callback below still run.
        if (!clippedResponse.isEmpty()) {
            ReportReason reason;
            // A missing reason defaults to INACCURATE_LANGUAGE, the same default given to the UI
            // callback at the end.
            if (categoryCode != null) {
                reason = categoryCode;
            } else {
                reason = ReportReason.INACCURATE_LANGUAGE;
            }
            // Null text becomes an empty string, which also keeps it out of the key set below.
            String trimmedText = text == null ? "" : text.trim();
            String clippedUser = HistoryStore.clip(16, user);
            // When clipping leaves the user empty, "AI" is recorded as the author.
            String author = clippedUser.isEmpty() ? "AI" : clippedUser;
            String clippedTitle = HistoryStore.clip(64, title);
            String normalizedCategory = Languages.normalizeLanguageJa(category);
            String clippedDetails = HistoryStore.clip(500, details);
            ReportRecord record = new ReportRecord(UUID.randomUUID().toString(), trimmedText, author, clippedTitle, normalizedCategory, clippedResponse, clippedDetails, reason, now, false);
            // Holding HistoryStore.LOCK across load and save keeps two writers from each loading
            // the same state and one overwriting the other's record.
            synchronized (HistoryStore.LOCK) {
                ReportState state = history.load();
                // Copying into a LinkedHashSet keeps the stored order and ignores a text that is
                // already present.
                Set keys = new LinkedHashSet<>(state.keys);
                // Only reasons flagged severe, with non-empty text, add that text to the keys.
                if (reason.severe && !trimmedText.isEmpty()) {
                    keys.add(trimmedText);
                }
                // Initial capacity is the item count plus one, capped at 100: with 40 stored items
                // it is 41, and with 150 it is 100.
                ArrayList records = new ArrayList<>(Math.min(100, state.items.size() + 1));
                records.add(record);
                // Newest record first, keeping at most 100 entries
                for (ReportRecord existing : (List<ReportRecord>) state.items) {
                    // With 150 stored items, the new record and the first 99 old ones are kept and
                    // the last 51 are dropped.
                    if (records.size() >= 100) {
                        break;
                    }
                    records.add(existing);
                }
                history.save(new ReportState(keys, records));
            }
        }
        Context applicationContext = activity.getApplicationContext();
        HistoryStore store = activity.historyStore;
        Executor executor = activity.executor;
        // The background task is queued only when the context, the store and the executor are all
        // non-null.
        if (applicationContext != null && store != null && executor != null) {
            Context appContext = applicationContext.getApplicationContext();
            try {
                executor.execute(new TaskDispatcher(0, appContext, store));
            } catch (RuntimeException ignored) {
                // A rejected background task is skipped
            }
        }
        // The UI follow-up gets the language, the defaulted reason and kind 6, and runs whether or
        // not a record was saved.
        activity.runOnUiThread(new TaskRunner(activity, onDone, language, categoryCode != null ? categoryCode : ReportReason.INACCURATE_LANGUAGE, 6));
    }

    public SaveHistoryTask(MainActivity activity, String text, String user, String title, String category, String response, String details, ReportReason categoryCode, Runnable onDone, String language) {
        this.activity = activity;
        this.text = text;
        this.user = user;
        this.title = title;
        this.category = category;
        this.response = response;
        this.details = details;
        this.categoryCode = categoryCode;
        this.onDone = onDone;
        this.language = language;
    }
}
