// Stand-in for Play Billing's ConsumeParams / AcknowledgePurchaseParams (obfuscated m.a_2): the purchase token.
package m;

public final class a_2 {
    public String a;
}
