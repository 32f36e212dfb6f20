// Stand-in for the datatransport executor handle held by its Uploader; app.voice.ImageTask casts
// it to dispatch.Dispatcher.
package executor;

public interface ExecutorHandle {
}
