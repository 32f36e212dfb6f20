package app.actions;

import app.callflow.state.LanguagePair;
import app.callflow.state.Scenario;
import com.telteto.app.MainActivity;

/**
 * Runs one MainActivity scenario call with the activity, scenario and language pair it was built
 * with. Mode 2 continues the scenario; mode 0 and every other mode start it.
 */
public final class ActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Scenario target;
    public final LanguagePair pending;

    public ActionRunnable(MainActivity activity, Scenario target, LanguagePair pending, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
        this.pending = pending;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Scenario target = this.target;
        LanguagePair pending = this.pending;
        switch (this.mode) {
            case 2: {
                activity.continueScenario(target, pending);
                return;
            }
            case 0: {
                activity.startScenario(target, pending);
                return;
            }
            default: {
                activity.startScenario(target, pending);
                return;
            }
        }
    }
}
