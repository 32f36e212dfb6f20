// Stand-in for the datatransport synchronization guard held by the scheduler (v.b.e): f runs a critical
// section under the guard.
package y;

public interface c_2 {
    void f(Runnable section);
}
