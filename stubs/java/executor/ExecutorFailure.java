// Stand-in for the datatransport failure that a dispatcher throws when it cannot run a step
// (app.voice.ImageTask's upload kind catches it).
package executor;

public class ExecutorFailure extends RuntimeException {
    public ExecutorFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
