/*
 * Click handler whose behaviour is chosen by a mode number, with four untyped slots whose meaning
 * depends on that mode. Mode 0 opens a call record and passes a MainTasks callback built from the
 * slots. Mode 1 demotes the phrase shown at the head of a review queue, saves and syncs the
 * change, then advances the queue. Mode 2 stores a newly chosen string and, only when it differs
 * from the old one, rebuilds the content panel and runs a follow-up task. The one-element arrays
 * passed in serve as mutable cells shared with whoever built the listener, so changes made here
 * are visible to that code.
 */
package app.actions;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import app.callflow.config.Phrase;
import app.callflow.config.ReminderSettings;
import app.callflow.signal.TaskRunner;
import app.callflow.text.UiUtil;
import app.zalreren.CallConfigLoader;
import app.calls.CallRecord;
import app.sync.SyncManager;
import app.ui.ContentPanel;

import com.telteto.app.MainActivity;

import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick. Any value other than 0 or 1 takes the default branch, which
     * the five-argument constructor sets up as 2.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * The type of each slot is fixed per mode and cast in onClick, so passing an object of the
     * wrong type for a mode fails there with a ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ActionClickListener(MainActivity activity, Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                CallRecord callRecord = (CallRecord) this.first;
                Dialog[] dialogArr = (Dialog[]) this.second;
                Button button = (Button) this.third;
                String str = (String) this.fourth;
                // MainTasks mode 4 receives the dialog holder, record, button and string, so it
                // can use them once the record is open.
                mainActivity.openRecord(callRecord, new MainTasks(mainActivity, dialogArr, callRecord, button, str, 4));
                return;
            case 1:
                Phrase[] phraseArr = (Phrase[]) this.first;
                ArrayDeque arrayDeque = (ArrayDeque) this.second;
                boolean[] zArr = (boolean[]) this.third;
                BonusStatusUpdater bonusStatusUpdater = (BonusStatusUpdater) this.fourth;
                Phrase phrase = phraseArr[0];
                // A null head means the queue is exhausted, and the click does nothing.
                if (phrase != null) {
                    CallConfigLoader callConfigLoader = mainActivity.configLoader;
                    String str2 = phrase.id;
                    long jCurrentTimeMillis = System.currentTimeMillis();
                    ZoneId zoneIdSystemDefault = ZoneId.systemDefault();
                    ReminderSettings reminderSettingsDemotePhrase;
                    // The read, update and save run under CallConfigLoader.LOCK, so another writer
                    // cannot save between load and save and have its change
                    // overwritten.
                    synchronized (CallConfigLoader.LOCK) {
                        // The false argument marks the review as not passed. The settings this
                        // returns are what gets saved and then kept in memory.
                        reminderSettingsDemotePhrase = UiUtil.advanceReview(
                                callConfigLoader.load(), str2, false, jCurrentTimeMillis, zoneIdSystemDefault);
                        callConfigLoader.save(reminderSettingsDemotePhrase);
                    }
                    // The in-memory copy is replaced only after the save. markDirty then flags the
                    // change for the sync manager, if one exists.
                    mainActivity.reminderSettings = reminderSettingsDemotePhrase;
                    SyncManager syncManager = mainActivity.syncManager;
                    if (syncManager != null) {
                        syncManager.markDirty();
                    }
                    ReminderSettings reminderSettings = mainActivity.reminderSettings;
                    String phraseId = phrase.id;
                    // Prefer the matching entry from the updated settings
                    if (reminderSettings != null) {
                        Iterator it = reminderSettings.items.iterator();
                        while (it.hasNext()) {
                            Object next = it.next();
                            if (next instanceof Phrase && ((Phrase) next).id.equals(phraseId)) {
                                phrase = (Phrase) next;
                                break;
                            }
                        }
                    }
                    // The demoted phrase goes to the tail and the next head becomes current.
                    // Example: with A shown and the deque holding B, C, afterwards B is shown and
                    // the deque holds C, A. With an empty deque, the same phrase comes straight
                    // back.
                    arrayDeque.addLast(phrase);
                    phraseArr[0] = (Phrase) arrayDeque.pollFirst();
                    // The shared flag is cleared for the new phrase. bonusStatusUpdater runs last,
                    // after the settings and the queue are both updated.
                    zArr[0] = false;
                    bonusStatusUpdater.run();
                }
                return;
            default:
                String str3 = (String) this.fourth;
                String[] strArr2 = (String[]) this.first;
                TaskRunner taskRunner = (TaskRunner) this.second;
                ReviewResultTask reviewResultTask = (ReviewResultTask) this.third;
                // The comparison is taken before the holder is overwritten. taskRunner runs on
                // every click, but the rebuild and reviewResultTask run only on a real change.
                // Example: with the holder at "a", clicking "a" runs only taskRunner; clicking "b"
                // runs all of them.
                boolean zEquals = str3.equals(strArr2[0]);
                strArr2[0] = str3;
                taskRunner.run();
                if (!zEquals) {
                    ContentPanel contentPanel = mainActivity.contentPanel;
                    if (contentPanel != null) {
                        // The revision is bumped before the rebuild, and the main view is
                        // refreshed after it. A null panel skips these steps, but reviewResultTask
                        // still runs.
                        contentPanel.revision++;
                        contentPanel.rebuild();
                        contentPanel.host.refreshMainView();
                    }
                    reviewResultTask.run();
                }
                return;
        }
    }

    /**
     * Mode-2 constructor that takes its arguments by role and puts them in the slots the default
     * branch reads: the holder in first, the runner in second, the review task in third and the
     * new value in fourth.
     */
    public ActionClickListener(MainActivity activity, String str, String[] strArr, TaskRunner taskRunner, ReviewResultTask reviewResultTask) {
        this.mode = 2;
        this.activity = activity;
        this.fourth = str;
        this.first = strArr;
        this.second = taskRunner;
        this.third = reviewResultTask;
    }
}
