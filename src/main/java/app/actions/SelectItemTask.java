/*
 * Runnable that, for the MainActivity in an ActivityHolder, either starts a scenario at once for a
 * paid user or records a scenario and language pair as pending and then runs a follow-up callback.
 */
package app.actions;

import android.widget.Toast;

import com.telteto.app.MainActivity;

import app.callflow.state.LanguagePair;
import app.callflow.state.Scenario;
import app.callflow.text.UiUtil;
import app.holder.ActivityHolder;

public final class SelectItemTask implements Runnable {
    public final ActivityHolder holder;
    public final boolean keepOpen;
    public final String message;
    public final boolean checkEntitlement;
    public final Scenario pendingItem;
    public final Scenario nextItem;
    public final Runnable onSuccess;
    public final LanguagePair selection;

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) holder.activity;
        boolean check = checkEntitlement;
        LanguagePair pair = selection;
        // Both checkEntitlement and a paid user are needed to start nextItem directly with a
        // toast. Otherwise pendingItem and the pair are stored on the activity before onSuccess
        // runs, so the callback can read them.
        if (check && activity.isPaidUser()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            activity.startScenario(nextItem, pair);
            return;
        }
        activity.pendingScenario = pendingItem;
        activity.pendingPair = pair;
        onSuccess.run();
    }

    public SelectItemTask(ActivityHolder holder, boolean checkEntitlement, String message, Scenario nextItem, LanguagePair selection, boolean keepOpen, Scenario pendingItem, Runnable onSuccess) {
        this.holder = holder;
        this.checkEntitlement = checkEntitlement;
        this.message = message;
        this.nextItem = nextItem;
        this.selection = selection;
        this.keepOpen = keepOpen;
        this.pendingItem = pendingItem;
        this.onSuccess = onSuccess;
    }
}
