// Stand-in for the library value that androidx.activity.LibraryCallbackRunnable's action 3 holds; no member of it is called.
package d0;

public final class v_2 {
}
