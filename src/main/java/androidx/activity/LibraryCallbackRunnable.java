package androidx.activity;

import android.text.TextUtils;

import com.google.android.gms.internal.play_billing.w_2;

import d0.h_2;
import d0.v_2;

import m.f0_2;
import m.x_2;

import app.callflow.text.UiUtil;

import app.core.TaskHolder;

/**
 * Runnable whose action is chosen by a; b is cast to a different type in each case.
 */
public final class LibraryCallbackRunnable implements Runnable {

    // Selects the action performed by run()
    public final int a;

    public final Object b;


    public LibraryCallbackRunnable(int i, Object o) {
        this.a = i;
        this.b = o;
    }

    /**
     * The source argument is not stored; only the value is kept, under action 3.
     */
    public LibraryCallbackRunnable(d0.e_2 source, v_2 value) {
        this.a = 3;
        this.b = value;
    }


    @Override
    public final void run() {
        switch (a) {
            case 0:
                try {
                    ComponentActivity.superOnBackPressed((ComponentActivity) b);
                    break;
                } catch (IllegalStateException e) {
                    // Only this exact state-loss message is swallowed; any other
                    // IllegalStateException is rethrown.
                    if (TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        break;
                    } else {
                        throw e;
                    }
                }
            case 1:
                ((h_2) b).h();
                break;
            case 2:
                c0.a_2 client = ((h_2) ((TaskHolder) b).target).b;
                client.c(client.getClass().getName().concat(" disconnecting because it was signed out."));
                break;
            case 3:
                throw null;
            case 4:
                f_2 owner = (f_2) b;
                try {
                    ((m.c_2) owner.d).A.b();
                    break;
                } catch (Throwable th) {
                    // A failing disconnect callback is logged instead of propagating to the
                    // running thread.
                    w_2.i("BillingClient", "Exception calling onBillingServiceDisconnected.", th);
                    break;
                }
            case 5:
                x_2 pending = (x_2) b;
                m.c_2 billingClient = pending.e;
                billingClient.v(0);
                m.h_2 result = f0_2.k;
                billingClient.u(24, pending.d, result);
                pending.c(result);
                break;
            default:
                // Exceptions from the wrapped task are logged and dropped; Errors still propagate.
                try {
                    ((Runnable) b).run();
                    break;
                } catch (Exception e) {
                    UiUtil.logError("Executor", "Background execution failure.", e);
                    break;
                }
        }
    }
}
