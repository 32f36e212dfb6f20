// Stand-in for Play Billing's ProductDetailsResponseListener (obfuscated m.s_2), under the method name the
// app's QueryResponseHandler declares.
package m;

public interface s_2 {
    void handleResponse(h_2 result, v_2 productDetailsResult);
}
