// Stand-in for the library source object passed to androidx.activity.LibraryCallbackRunnable's action-3 constructor; no member
// of it is called.
package d0;

public final class e_2 {
}
