// Stand-in for Play Billing's PendingPurchasesParams / SubscriptionUpdateParams (obfuscated e0.f_2):
// the stand-in supports pending one-time purchases, which is what the app asks for.
package e0;

public final class f_2 {
    public final boolean a;

    public f_2() {
        this.a = true;
    }
}
