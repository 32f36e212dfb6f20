/*
 * Binds and unbinds Android services with failure handling around both calls. bindSafely refuses
 * to bind into a package marked stopped, and otherwise picks the bindService overload that the
 * platform level and the given executor allow. unbindQuietly ignores the exceptions an unbind can
 * raise.
 */
package connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.service.ServiceConnectionCallback;

import app.callflow.dialog.ContextHolder;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

public final class ServiceBinder {
    public static volatile ServiceBinder instance;
    public static final Object lock = new Object();

    /**
     * The three exception types are swallowed, so unbinding a connection the system does not know
     * simply returns.
     */
    public final void unbindQuietly(Context context, ServiceConnectionCallback serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
            return;
        }
    }

    public final boolean bindSafely(Context context, String str, Intent intent, ServiceConnectionCallback serviceConnection, Executor executor) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            try {
                // Only explicit intents with a component get this check. A package that cannot be
                // found is ignored, and binding still goes ahead.
                ApplicationInfo applicationInfo = ContextHolder.from(context).context.getPackageManager().getApplicationInfo(packageName, 0);
                // Binding into a stopped package is refused and reported as false.
                if ((applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // The executor overload exists only from Android Q on, so older levels, or a null
        // executor, use the classic call with the same flags.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || executor == null ? context.bindService(intent, serviceConnection, 4225) : context.bindService(intent, 4225, executor, serviceConnection);
    }
}
