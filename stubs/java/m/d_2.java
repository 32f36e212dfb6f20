// Stand-in for Play Billing's BillingClientStateListener (obfuscated m.d_2).
package m;

public interface d_2 {
    /** onBillingSetupFinished */
    void a(h_2 result);

    /** onBillingServiceDisconnected */
    void b();
}
