/*
 * Runs a scenario on the MainActivity with the scenario and language pair it was built with,
 * choosing by mode: mode 2 continues the scenario, while mode 0 and every other value start it.
 */
package app.actions;

import app.callflow.state.LanguagePair;
import app.callflow.state.Scenario;
import com.telteto.app.MainActivity;

public final class ActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Scenario scenario;
    public final LanguagePair languagePair;

    public ActionRunnable(MainActivity activity, Scenario scenario, LanguagePair languagePair, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.scenario = scenario;
        this.languagePair = languagePair;
    }

    @Override
    public final void run() {
        // Only 2 behaves differently; an unknown mode falls to default and starts rather than
        // continues, so a new mode value needs its own case here.
        switch (this.mode) {
            case 2: {
                activity.continueScenario(scenario, languagePair);
                return;
            }
            case 0: {
                activity.startScenario(scenario, languagePair);
                return;
            }
            default: {
                activity.startScenario(scenario, languagePair);
                return;
            }
        }
    }
}
