// Stand-in for Play Billing's timeout callback (obfuscated d0.j_2): when a purchases query times out, the
// listener gets the timeout result and an empty list.
package d0;

import com.google.android.gms.internal.play_billing.y_2;

import m.c_2;
import m.f0_2;
import m.m_2;

public final class j_2 implements Runnable {
    public final c_2 a;
    public final m_2 b;
    public final int c;
    public final boolean d;

    public j_2(c_2 client, m_2 listener, int operation, boolean inApp) {
        this.a = client;
        this.b = listener;
        this.c = operation;
        this.d = inApp;
    }

    @Override
    public void run() {
        a.C(24, c, f0_2.k);
        b.a(f0_2.k, y_2.e);
    }
}
