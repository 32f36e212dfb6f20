// Stand-in for the datatransport executor that app.voice.ImageTask's upload kind runs its steps on:
// execute runs one step (a Runnable or a guarded section) on the dispatcher's thread.
package dispatch;

public interface Dispatcher {
    void execute(Object step);
}
