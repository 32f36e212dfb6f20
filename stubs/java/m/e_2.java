// Stand-in for Play Billing's BillingFlowParams.ProductDetailsParams (obfuscated m.e_2), built from its
// builder (androidx.activity.f_2: c = ProductDetails, d = offer token).
package m;

public final class e_2 {
    public final l_2 a;
    public final String b;

    public e_2(androidx.activity.f_2 builder) {
        this.a = (l_2) builder.c;
        this.b = (String) builder.d;
    }
}
