// Stand-in for the executor type of Google's datatransport runtime (renamed app.executor.ExecutorHandle):
// the executor handed to its workers; the concrete one is app.dispatch.Dispatcher.
package app.executor;

import java.util.concurrent.Executor;

public interface ExecutorHandle extends Executor {
}
