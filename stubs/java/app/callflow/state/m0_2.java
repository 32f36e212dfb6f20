// Stand-in for the datatransport schedule callback passed to app.voice.DispatchRunnable's kind-1
// constructor; a is told the scheduling result (null on success, else the failure).
package app.callflow.state;

public interface m0_2 {
    void a(Exception error);
}
