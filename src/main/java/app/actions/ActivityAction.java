package app.actions;

import com.telteto.app.MainActivity;

import app.billing.BillingApi;
import app.callflow.config.ReminderSettings;
import app.callflow.state.CallSession;
import app.callflow.state.CallUpdate;
import app.zalreren.CallConfigLoader;
import app.zalreren.ZalreRenNotifier;

/**
 * action selects a step on the activity. Codes 0 and 3 re-post codes 5 and 7 onto the UI thread,
 * and any code above 8 opens subscriptions.
 */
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
        switch (act2)
        {
            case 0:
                act.runOnUiThread(new ActivityAction(act, 5));
                return;
            case 1:
                act.reloadState();
                return;
            case 2:
                {
                    CallSession session = act.callSession;
                    // UI sync is skipped once the call has reached a finished phase.
                    if (session != null && !MainActivity.isFinishedState(session.state.phase))
                    {
                        act.syncCallUi();
                    }
                    return;
                }
            case 3:
                act.runOnUiThread(new ActivityAction(act, 7));
                return;
            case 4:
                // Cases 4 through 7 stop early once the activity is finishing or destroyed, since
                // they may run after teardown.
                if (!act.isFinishing() && !act.isDestroyed())
                {
                    act.refreshMainView();
                }
                return;
            case 5:
                if (!act.isFinishing() && !act.isDestroyed())
                {
                    CallConfigLoader loader = act.callConfigLoader;
                    if (loader != null)
                    {
                        ReminderSettings savedSettings = loader.loadSettings();
                        act.reminderSettings = savedSettings;
                        // Reminders are rescheduled only when the saved settings enable them.
                        if (savedSettings.enabled)
                        {
                            ZalreRenNotifier.refreshSchedule(act, savedSettings);
                        }
                    }

                    CallSession session = act.callSession;
                    if (session != null)
                    {
                        CallUpdate update;
                        // The state copy keeps every field but reloads storage. It is built and
                        // published under the lock, and emitted outside it.
                        synchronized (session.stateLock)
                        {
                            update = session.publishState(CallSession.copyState(session.state, session.state.phase, session.state.mode, session.state.topic, session.state.transcript, session.state.notice, session.storage.read(), session.state.extras));
                        }

                        session.emitState(update);
                    }

                    // With a live worker pool and remote client, the refresh goes through
                    // ActionTask 12; otherwise the view refreshes directly.
                    if (!act.workers.isShutdown() && act.remoteClient != null)
                    {
                        act.workers.execute(new ActionTask(act, 12));
                    }
                    else
                    {
                        act.refreshMainView();
                    }
                }
                return;
            case 6:
                if (!act.isFinishing() && !act.isDestroyed())
                {
                    act.renderState(act.callSession.state);
                }
                return;
            case 7:
                if (!act.isFinishing() && !act.isDestroyed())
                {
                    act.refreshMainView();
                    act.syncCallUi();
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
