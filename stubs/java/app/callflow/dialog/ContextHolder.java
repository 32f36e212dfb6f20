// Stand-in for the GMS package-manager wrapper lookup that connection.ServiceBinder uses: from(context)
// gives a holder of the application context.
package app.callflow.dialog;

import android.content.Context;

public final class ContextHolder {
    public final Context context;

    private ContextHolder(Context context) {
        this.context = context;
    }

    public static ContextHolder from(Context context) {
        Context application = context.getApplicationContext();
        return new ContextHolder(application != null ? application : context);
    }
}
