package app.holder;

import com.telteto.app.MainActivity;

/**
 * The main screen together with what a pending action needs: the UI language, and the scenario and
 * language pair to start. Actions that need an account go through runOrQueue.
 */
public final class ActivityHolder {
    public final Object activity;
    public final Object language;
    public final Object scenario;
    public final Object pair;

    public ActivityHolder(MainActivity activity, String language, Object scenario, Object pair) {
        this.activity = activity;
        this.language = language;
        this.scenario = scenario;
        this.pair = pair;
    }

    /** Runs the task now, or through runOrQueue when it needs a signed-in account. */
    public void dispatch(boolean requireSignIn, Runnable task) {
        if (requireSignIn) {
            runOrQueue(task);
        } else {
            task.run();
        }
    }

    /** Runs the task when signed in; otherwise MainActivity.signIn keeps it until sign-in completes. */
    public void runOrQueue(Runnable task) {
        ((MainActivity) activity).signIn((String) language, false, task);
    }
}
