// Stand-in for Play Billing's QueryProductDetailsParams.Product (obfuscated m.p_2), built from its
// builder (androidx.activity.f_2: c = product id, d = product type).
package m;

public final class p_2 {
    public final String a;
    public final String b;

    public p_2(androidx.activity.f_2 builder) {
        this.a = (String) builder.c;
        this.b = (String) builder.d;
    }
}
