// Stand-in for the datatransport transport backend that the scheduler's registry returns
// (app.voice.DispatchRunnable, kind 1).
package r;

public interface f_2 {
}
