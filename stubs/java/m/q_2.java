// Stand-in for Play Billing's ConsumeResponseListener, under the method name the app declares.
package m;

public interface q_2 {
    void onConsumeResponse(h_2 result);
}
