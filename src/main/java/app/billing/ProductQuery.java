/*
 * Immutable value object holding four query fields, with equality, hashing and a text form all
 * computed from the same four values in the same order, so equal instances hash alike and can
 * serve as map or set keys.
 */
package app.billing;

import app.callflow.state.MapPutHelper;

import app.actions.MiscUtil;

public final class ProductQuery extends MapPutHelper {

    public final boolean subscription;

    public final boolean inApp;

    public final int offerCount;

    public final String productId;

    public ProductQuery(boolean subscription, boolean inApp, int offerCount, String productId) {
        this.subscription = subscription;
        this.inApp        = inApp;
        this.offerCount   = offerCount;
        this.productId    = productId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProductQuery) {
            ProductQuery that = (ProductQuery) obj;
            return this.subscription == that.subscription
                && this.inApp       == that.inApp
                && this.offerCount  == that.offerCount
                && this.productId.equals(that.productId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        boolean isSubscription = this.subscription;
        // Combines the fields as ((31*h(subscription) + h(inApp))*31 + offerCount)*31 + productId
        // hash; for true, false, 2 the prefix is 31*1231 = 38161, plus 1237 gives 39398, times 31
        // plus 2 gives 1221340.
        int first              = 31 * Boolean.hashCode(isSubscription);
        boolean iap            = this.inApp;
        int second             = (first + Boolean.hashCode(iap)) * 31 + this.offerCount;
        return second * 31 + this.productId.hashCode();
    }

    @Override
    public String toString() {
        Object[] values = {
                this.subscription,
                this.inApp,
                this.offerCount,
                this.productId
        };
        String[] names;
        // The literal always splits into a, b, c, d, which label the four values in declaration
        // order, so the empty branch is never taken.
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(ProductQuery.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // The separator is skipped after the last pair, giving text like [a=true, b=false,
            // c=2, d=...] after the class-name prefix.
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
