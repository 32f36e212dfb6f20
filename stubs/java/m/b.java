// Stand-in for Play Billing's BillingClient.Builder (obfuscated m.b): a = pending-purchases params,
// c = purchases-updated listener, d = auto service reconnection; a() tells whether the app's manifest
// asks for the testing client (meta-data com.google.android.play.billingclient.enableBillingOverridesTesting).
package m;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class b {
    public final Context b;
    public e0.f_2 a;
    public n_2 c;
    public boolean d;

    public b(Context context) {
        this.b = context;
    }

    public boolean a() {
        try {
            ApplicationInfo info = b.getPackageManager().getApplicationInfo(b.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null
                    && info.metaData.getBoolean("com.google.android.play.billingclient.enableBillingOverridesTesting", false);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }
}
