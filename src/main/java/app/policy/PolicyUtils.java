/*
 * Relaxes a StrictMode VM policy builder with permitUnsafeIntentLaunch and returns that builder
 * for chaining.
 */
package app.policy;

import android.os.StrictMode;

public abstract class PolicyUtils {

    public static StrictMode.VmPolicy.Builder allowUnsafeIntentLaunch(StrictMode.VmPolicy.Builder builder) {
        return builder.permitUnsafeIntentLaunch();
    }
}
