// Stand-in for the datatransport schedule callback passed to app.voice.DispatchRunnable's kind-1
// constructor; no member of it is called.
package app.callflow.state;

public interface m0_2 {
}
