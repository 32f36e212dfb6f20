// Stand-in for Play Billing's service connection (obfuscated m.x_2): d = attempt number, e = client;
// c(result) reports the setup result to the state listener once.
package m;

public final class x_2 {
    public final d_2 a;
    public final int d;
    public final c_2 e;
    private boolean reported;

    public x_2(c_2 client, d_2 listener, int attempt) {
        this.e = client;
        this.a = listener;
        this.d = attempt;
    }

    public void c(h_2 result) {
        synchronized (this) {
            if (reported) {
                return;
            }
            reported = true;
        }
        a.a(result);
    }
}
