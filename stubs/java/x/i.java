// Stand-in for the datatransport guard implementation that app.voice.DispatchRunnable (kind 1) casts the
// scheduler's guard to: f runs the section while holding this guard's lock.
package x;

public class i implements y.c_2 {
    @Override public void f(Runnable section) {
        synchronized (this) {
            section.run();
        }
    }
}
