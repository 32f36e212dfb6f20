// Stand-in for Play Billing's AcknowledgePurchaseResponseListener, under the method name the app declares.
package m;

public interface r_2 {
    void onAcknowledgeResponse(h_2 result);
}
