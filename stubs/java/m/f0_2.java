// Stand-in for Play Billing's BillingResults table (obfuscated m.f0_2): the fixed results the client hands out.
package m;

public final class f0_2 {
    private f0_2() {
    }

    public static final h_2 a = new h_2(0, "");
    public static final h_2 c = new h_2(-1, "Service connection is disconnected.");
    public static final h_2 e = new h_2(6, "An internal error occurred.");
    public static final h_2 g = new h_2(8, "Item is not owned by the user.");
    public static final h_2 k = new h_2(-3, "Timeout communicating with service.");
}
