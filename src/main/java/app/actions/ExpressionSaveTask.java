/*
 * Saves a study expression from one message in three ordered steps. First it writes the
 * translation's text and pronunciation into the message's saved study entry. Next it records a
 * bookmark reminder for the expression in the call configuration and posts those settings to the
 * UI thread. Last it marks sync data dirty and refreshes the activity's lists. The constructor
 * captures every input, and run reads each once. A RuntimeException at any step ends the task
 * quietly, so the steps after it do not run.
 */
package app.actions;

import app.callflow.config.ReminderSettings;
import app.callflow.state.LanguagePair;
import app.call.Translation;
import app.zalreren.CallConfigLoader;
import app.callflow.text.UiUtil;
import app.study.StudyStore;
import app.sync.SyncManager;

import com.telteto.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class ExpressionSaveTask implements Runnable {
    public final MainActivity activity;
    public final MessageView messageView;
    public final Translation translation;
    public final String expression;
    public final LanguagePair languagePair;
    public final String label;
    public final String note;

    public ExpressionSaveTask(MainActivity mainActivity, MessageView messageView, Translation translation, String expression, LanguagePair languagePair, String label, String note) {
        this.activity = mainActivity;
        this.messageView = messageView;
        this.translation = translation;
        this.expression = expression;
        this.languagePair = languagePair;
        this.label = label;
        this.note = note;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        MessageView messageView = this.messageView;
        Translation translation = this.translation;
        String expression = this.expression;
        LanguagePair languagePair = this.languagePair;
        String label = this.label;
        String note = this.note;
        try {
            StudyStore expressionStore = mainActivity.studyStore;
            String threadKey = messageView.threadKey;
            String messageId = messageView.messageId;
            String translatedText = translation.translation();
            String pronunciation = translation.pronunciation();
            // getClass() throws a NullPointerException on a null store, which the catch below
            // absorbs, skipping every later step.
            expressionStore.getClass();
            // The saved entry changes only when the text or the pronunciation is non-empty after
            // normalizing.
            if (!StudyStore.normalize(translatedText).isEmpty() || !StudyStore.normalize(pronunciation).isEmpty()) {
                // Load, lookup and update share StudyStore.LOCK, so concurrent saves cannot
                // interleave between reading and writing the list.
                synchronized (StudyStore.LOCK) {
                    ArrayList saved = expressionStore.load();
                    int index = StudyStore.indexOf(saved, threadKey, messageId);
                    // A negative index means no saved entry matches this thread and message; no
                    // entry is added in that case.
                    if (index >= 0) {
                        expressionStore.update(saved, index, translatedText, pronunciation);
                    }
                }
            }
            if (!MainActivity.isBlank(expression) && languagePair != null) {
                CallConfigLoader callConfigLoader = mainActivity.configLoader;
                // For thread t1 and message m9 the key is bm:t1:m9.
                String bookmarkKey = "bm:" + messageView.threadKey + ":" + messageView.messageId;
                String bookmarkPronunciation = translation.pronunciation();
                String bookmarkTranslation = translation.translation();
                long currentTimeMillis = System.currentTimeMillis();
                callConfigLoader.getClass();
                ReminderSettings reminderSettings;
                // Load, change and save run under one lock, so concurrent bookmark writes do not
                // lose each other's changes.
                synchronized (CallConfigLoader.LOCK) {
                    reminderSettings = UiUtil.withReminder(callConfigLoader.load(), bookmarkKey, expression, bookmarkPronunciation, bookmarkTranslation, label, note, languagePair, currentTimeMillis);
                    callConfigLoader.save(reminderSettings);
                }
                mainActivity.runOnUiThread(new MainActionRunnable(mainActivity, reminderSettings, 2));
            }
            SyncManager syncManager = mainActivity.syncManager;
            // Sync may be absent, in which case only the list refresh follows.
            if (syncManager != null) {
                syncManager.markDirty();
            }
            mainActivity.refreshLists();
        } catch (RuntimeException ignored) {
        }
    }
}
