// Stand-in for the datatransport upload callback that app.voice.ImageTask's upload kind hands to its
// dispatcher; no member of it is called.
package dispatch;

public interface DispatchCallback {
}
