/*
 * Dispatches a click by kind: 0 calls BillingApi.openSubscriptions with the activity, and any
 * other value calls activity.handleBillingClick.
 */
package app.billing;

import android.view.View;

import com.telteto.app.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ClickHandler(MainActivity activity, int kind) { this.kind = kind; this.activity = activity;  }

    @Override public final void onClick(View view) {
        switch (kind) {
            case 0 -> BillingApi.openSubscriptions(activity);
            default -> activity.handleBillingClick();
        }
    }
}
