/*
 * Click handler that records the current review card as reviewed and advances to the next card. It
 * shares one-element arrays with BonusStatusUpdater. It writes the next card into items[0] and the
 * increased count into counters[0], then runs that updater directly to redraw the screen.
 */
package app.actions;

import android.view.View;

import com.telteto.app.MainActivity;

import app.callflow.config.Phrase;
import app.callflow.config.ReminderSettings;
import app.callflow.text.UiUtil;
import app.zalreren.CallConfigLoader;
import app.sync.SyncManager;

import java.time.ZoneId;
import java.util.ArrayDeque;

public final class ReviewClickListener implements View.OnClickListener
{
    public final MainActivity activity;
    public final Phrase[] items;
    public final int[] counters;
    public final ArrayDeque queue;
    public final boolean[] busy;
    public final BonusStatusUpdater nextTask;

    public ReviewClickListener(MainActivity ac, Phrase[] card, int[] counter, ArrayDeque queue, boolean[] busy, BonusStatusUpdater nextUpdateRunnable)
    {
        this.activity = ac;
        this.items = card;
        this.counters = counter;
        this.queue = queue;
        this.busy = busy;
        this.nextTask = nextUpdateRunnable;
    }

    @Override
    public final void onClick(View v)
    {
        MainActivity ac = this.activity;
        Phrase[] card = this.items;
        int[] counter = this.counters;
        ArrayDeque queue = this.queue;
        boolean[] busy = this.busy;
        BonusStatusUpdater nextTask = this.nextTask;
        Phrase currentCard = card[0];
        // An empty slot means the queue is used up, so clicks after the last card do nothing.
        if (currentCard == null)
        {
            return;
        }
        else
        {
            CallConfigLoader loader = ac.configLoader;
            String phraseId = currentCard.id;
            long nowMs = System.currentTimeMillis();
            ZoneId zone = ZoneId.systemDefault();
            ReminderSettings newSettings;
            // Load, advance and save happen under CallConfigLoader's lock, so no other holder of
            // that lock can save between this load and this save.
            synchronized (CallConfigLoader.LOCK)
            {
                newSettings = UiUtil.advanceReview(loader.load(), phraseId, true, nowMs, zone);
                loader.save(newSettings);
            }
            ac.reminderSettings = newSettings;
            SyncManager syncMgr = ac.syncManager;
            if (syncMgr != null)
            {
                syncMgr.markDirty();
            }

            int nextCount = counter[0] + 1;
            counter[0] = nextCount;
            // pollFirst returns null on an empty queue, which sends the updater to its
            // end-of-review path.
            Phrase nextCard = (Phrase)queue.pollFirst();
            card[0] = nextCard;
            // busy[0] is cleared before the redraw so the shared flag reads false for the next
            // card.
            busy[0] = false;
            nextTask.run();
        }

    }
}
