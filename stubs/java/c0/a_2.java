// Stand-in for the GMS API client that androidx.activity.LibraryCallbackRunnable disconnects on sign-out: c disconnects with a
// reason.
package c0;

public interface a_2 {
    void c(String reason);
}
