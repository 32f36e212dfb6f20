// Stand-in for the datatransport executor handle held by scheduling.PurchaseTask; app.voice.ImageTask casts
// it to dispatch.Dispatcher.
package executor;

public interface ExecutorHandle {
}
