// Stand-in for the datatransport event that app.voice.ImageTask's upload kind sends; no member of it is
// called.
package transport;

public class TransportEvent {
}
