// Stand-in for the androidx ComponentActivity whose back-press fallback androidx.activity.LibraryCallbackRunnable (action 0)
// runs: d performs the platform's own back handling for the activity.
package androidx.activity;

import android.app.Activity;

public class e_2 extends Activity {
    public static void d(e_2 activity) {
        activity.platformBack();
    }

    private void platformBack() {
        super.onBackPressed();
    }
}
