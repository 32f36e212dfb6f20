// Stand-in for the androidx compat helper that connection.ServiceBinder calls to bind a service with an
// Executor (Context.bindService with an Executor, API 29+).
package androidx.lifecycle;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.concurrent.Executor;

public final class k {
    // Uses the same bind flags as ServiceBinder's plain bindService path.
    public static boolean k(Context context, Intent intent, Executor executor, ServiceConnection connection) {
        return context.bindService(intent, 4225, executor, connection);
    }
}
