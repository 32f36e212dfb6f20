/*
 * Turns a dialog choice into work for the holder's activity. Kind 0 re-queries purchases and
 * refreshes the activity's purchase state. The other kinds pass a PurchaseTask, built with the
 * holder's language, to holder.dispatch.
 */
package app.actions;

import com.telteto.app.MainActivity;

import app.billing.BillingManager;
import app.holder.ActivityHolder;

/**
 * Kind 0 refreshes purchases. Kinds 1 and 2 dispatch with true, and any other kind dispatches with
 * false. holder.language is read when the task runs, not when it is built.
 */
public final class DialogActionTask implements Runnable
{
    public final int kind;
    public final ActivityHolder holder;
    
    public DialogActionTask(final ActivityHolder holder, final int kind) {
        super();
        this.kind = kind;
        this.holder = holder;
    }
    
    @Override
    public final void run() {
        final int kind = this.kind;
        final ActivityHolder holder = this.holder;
        switch (kind) {
            default: {
                // The cast needs holder.language to hold a String or null; any other type throws
                // ClassCastException here.
                final String s = (String)holder.language;
                holder.dispatch(false, new PurchaseTask(holder, s, 0));
                break;
            }
            case 2: {
                final String s2 = (String)holder.language;
                // Kind 2 builds PurchaseTask kind 1, while kind 1 below builds PurchaseTask kind
                // 2.
                holder.dispatch(true, new PurchaseTask(holder, s2, 1));
                break;
            }
            case 1: {
                final String s3 = (String)holder.language;
                holder.dispatch(true, new PurchaseTask(holder, s3, 2));
                break;
            }
            case 0: {
                final MainActivity mainActivity = (MainActivity)holder.activity;
                final BillingManager billingManager = mainActivity.billing;
                // Without a billing manager the query is skipped, but refreshPurchaseState below
                // still runs in either case.
                if (billingManager != null) {
                    billingManager.queryPurchases(true);
                }
                mainActivity.refreshPurchaseState();
                break;
            }
        }
    }
}
