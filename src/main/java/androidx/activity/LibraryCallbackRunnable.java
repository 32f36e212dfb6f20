/*
 * Runs one of several callbacks picked by the integer action code, casting target to whatever type
 * that case needs. Action 0 performs the activity's default back press, and action 1 calls h on
 * the target. Actions 2, 4 and 5 report a sign-out, a dropped service connection or a failed
 * pending request. Any action above 5 runs target as a plain Runnable. The caller must pair the
 * code with a target of the matching type, or run() fails with a ClassCastException.
 */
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
 * Runnable whose work is chosen by action; target is cast to a different type in each case.
 */
public final class LibraryCallbackRunnable implements Runnable {

    // Selects the action performed by run()
    public final int action;

    public final Object target;


    public LibraryCallbackRunnable(int i, Object o) {
        this.action = i;
        this.target = o;
    }

    /**
     * Fixes the action to 3 and stores only value; source is not kept.
     */
    public LibraryCallbackRunnable(d0.e_2 source, v_2 value) {
        this.action = 3;
        this.target = value;
    }


    @Override
    public final void run() {
        switch (action) {
            case 0:
                try {
                    ComponentActivity.superOnBackPressed((ComponentActivity) target);
                    break;
                } catch (IllegalStateException e) {
                    // Only the message thrown for an action after the state has been saved is
                    // swallowed; any other IllegalStateException propagates.
                    if (TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        break;
                    } else {
                        throw e;
                    }
                }
            case 1:
                ((h_2) target).h();
                break;
            case 2:
                // Target here is a TaskHolder whose own target is an h_2, and that object's field
                // b is the client told to disconnect.
                c0.a_2 client = ((h_2) ((TaskHolder) target).target).b;
                client.c(client.getClass().getName().concat(" disconnecting because it was signed out."));
                break;
            case 3:
                throw null;
            case 4:
                f_2 owner = (f_2) target;
                try {
                    ((m.c_2) owner.d).A.b();
                    break;
                } catch (Throwable th) {
                    // Any Throwable from the listener is logged rather than rethrown, so run()
                    // returns normally.
                    w_2.i("BillingClient", "Exception calling onBillingServiceDisconnected.", th);
                    break;
                }
            case 5:
                x_2 pending = (x_2) target;
                m.c_2 billingClient = pending.e;
                // Calls v(0) before reporting; u receives the code 24, pending.d and the shared
                // result f0_2.k, and the same result is then handed to pending.c.
                billingClient.v(0);
                m.h_2 result = f0_2.k;
                billingClient.u(24, pending.d, result);
                pending.c(result);
                break;
            default:
                // Catches Exception only, so an Error raised by the wrapped runnable still
                // propagates.
                try {
                    ((Runnable) target).run();
                    break;
                } catch (Exception e) {
                    UiUtil.logError("Executor", "Background execution failure.", e);
                    break;
                }
        }
    }
}
