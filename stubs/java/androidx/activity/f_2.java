// Stand-in for an R8-merged builder class (obfuscated androidx.activity.f_2). In the billing code it is the
// Product builder (kind 9: c = product id, d = product type) and the ProductDetailsParams builder
// (kind 8: c = ProductDetails, d = offer token); in androidx.activity.LibraryCallbackRunnable its d holds the billing client.
package androidx.activity;

public final class f_2 {
    public final int a;
    public final boolean b;
    public Object c;
    public Object d;

    public f_2(int kind, boolean flag) {
        this.a = kind;
        this.b = flag;
    }

    // Kind 15 (ConversationTask): the audio-focus owner of one call; d = MainActivity, c = the cancelled flag of
    // the call's access request (HttpCanceller.cancelled).
    public f_2(int kind, Object activity, java.util.concurrent.atomic.AtomicBoolean cancelled) {
        this.a = kind;
        this.b = false;
        this.d = activity;
        this.c = cancelled;
    }

    /** Kind 15: the call this owner belongs to is still live (its access request was not cancelled). */
    public boolean e() {
        return !((java.util.concurrent.atomic.AtomicBoolean) this.c).get();
    }
}
