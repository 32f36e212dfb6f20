// Stand-in for the GMS API-manager connection entry that androidx.activity.LibraryCallbackRunnable drives: h runs the entry's
// pending work (supplied by the library's concrete entry), b is the client it manages.
package d0;

public abstract class h_2 {
    public c0.a_2 b;

    public abstract void h();
}
