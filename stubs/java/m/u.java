// Stand-in for Play Billing's purchases-query task (obfuscated m.u): run on the client's executor, it answers
// the listener on the main thread.
package m;

import java.util.concurrent.Callable;

public final class u implements Callable<Object> {
    public final c_2 a;
    public final m_2 b;
    public final String c;

    public u(c_2 client, m_2 listener, String productType) {
        this.a = client;
        this.b = listener;
        this.c = productType;
    }

    @Override
    public Object call() {
        a.answerPurchases(c, b);
        return null;
    }
}
