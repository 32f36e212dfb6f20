// Stand-in for the datatransport backend that decorates an event before it is stored: a returns the
// decorated event (app.voice.DispatchRunnable, kind 1).
package o;

public interface c_2 extends r.f_2 {
    q.i a(q.i event);
}
