// Stand-in for the datatransport transport context read by app.voice.DispatchRunnable (kind 1): a is the
// backend name.
package q;

public class j_2 {
    public String a;
}
