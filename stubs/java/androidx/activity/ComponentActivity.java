// Stand-in for the androidx ComponentActivity whose back-press fallback androidx.activity.LibraryCallbackRunnable (action 0)
// runs: superOnBackPressed performs the platform's own back handling for the activity.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    public static void superOnBackPressed(ComponentActivity activity) {
        activity.platformBack();
    }

    private void platformBack() {
        super.onBackPressed();
    }
}
