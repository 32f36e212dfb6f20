/*
 * Runs one of several MainActivity refresh or navigation steps, chosen by an integer code fixed at
 * construction. Codes 0 and 3 only post a new ActivityAction with code 5 or 7 to the UI thread, so
 * those two can be run from any thread. The other codes touch views and activity fields directly.
 * Most view steps first check that the activity is neither finishing nor destroyed. Code 5 does
 * the most work: it reloads reminder settings, republishes the call state with freshly loaded
 * reviews, and then refreshes the main view.
 */
package app.actions;

import com.telteto.app.MainActivity;

import app.billing.BillingApi;
import app.callflow.config.ReminderSettings;
import app.callflow.state.CallSession;
import app.callflow.state.CallUpdate;
import app.zalreren.CallConfigLoader;
import app.zalreren.ZalreRenNotifier;

public final class ActivityAction implements Runnable
{
    public final int action;
    public final MainActivity activity;

    public ActivityAction(MainActivity ac, int act)
    {
        this.action = act;
        this.activity = ac;
    }

    @Override
    public final void run()
    {
        MainActivity act = this.activity;
        int act2 = this.action;
        // Any code outside 0 to 8 falls to the default branch and opens the subscriptions screen.
        switch (act2)
        {
            case 0:
                act.runOnUiThread(new ActivityAction(act, 5));
                return;
            case 1:
                act.reloadSettings(true);
                return;
            case 2:
                {
                    CallSession session = act.callSession;
                    // Rendering is skipped once the session's state counts as finished, so a
                    // completed call is not redrawn by this code.
                    if (session != null && !MainActivity.isFinishedState(session.state.state))
                    {
                        act.renderCall(act.callSession.state);
                    }
                    return;
                }
            case 3:
                act.runOnUiThread(new ActivityAction(act, 7));
                return;
            case 4:
                if (!act.isFinishing() && !act.isDestroyed())
                {
                    act.refreshMainView();
                }
                return;
            case 5:
                if (!act.isFinishing() && !act.isDestroyed())
                {
                    CallConfigLoader loader = act.configLoader;
                    if (loader != null)
                    {
                        // The loaded settings replace the activity's copy even when reminders are
                        // disabled. The notifier schedule is refreshed only when enabled is true.
                        ReminderSettings savedSettings = loader.load();
                        act.reminderSettings = savedSettings;
                        if (savedSettings.enabled)
                        {
                            ZalreRenNotifier.refreshSchedule(act, savedSettings);
                        }
                    }

                    CallSession session = act.callSession;
                    if (session != null)
                    {
                        CallUpdate update;
                        synchronized (session.stateLock)
                        {
                            // Every argument is carried over from the current state except the
                            // reviews, which are reloaded from the session's storage. Building and
                            // publishing both happen under stateLock, so no other holder of that
                            // lock can change the state in between.
                            update = session.publishState(CallSession.copyState(session.state, session.state.state, session.state.speaker, session.state.muted, session.state.participants, session.state.callId, session.storage.loadReviews(), session.state.prompt));
                        }

                        // The update is emitted after the lock is released, so whatever emitState
                        // calls runs without holding stateLock.
                        session.emitState(update);
                    }

                    // With a live executor and sync manager, the refresh goes through
                    // MainActivityTask 12; otherwise the view refreshes directly.
                    if (!act.executor.isShutdown() && act.syncManager != null)
                    {
                        act.executor.execute(new MainActivityTask(act, 12));
                    }
                    else
                    {
                        act.refreshMainView();
                    }
                }
                return;
            case 6:
                if (!act.isFinishing() && !act.isDestroyed() && act.callSession != null)
                {
                    act.renderCall(act.callSession.state);
                }
                return;
            case 7:
                if (!act.isFinishing() && !act.isDestroyed())
                {
                    act.refreshMainView();
                    if (act.callSession != null)
                    {
                        act.renderCall(act.callSession.state);
                    }
                }
                return;
            case 8:
                act.resumeFlow();
                return;
            default:
                BillingApi.openSubscriptions(act);
        }
    }
}
