// Stand-in for a datatransport lambda class (renamed app.callflow.state.StateTask); kind 8 runs the
// WorkInitializer's (app.request.CallRequest) scheduling work.
package app.callflow.state;

import app.request.CallRequest;

public final class StateTask implements Runnable {
    public final int kind;
    public final Object target;

    public StateTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 8) {
            ((CallRequest) target).scheduleContexts.run();
        } else {
            throw new IllegalStateException("Unknown task kind " + kind);
        }
    }
}
