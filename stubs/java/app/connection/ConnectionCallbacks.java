// Stand-in for the GMS connection callbacks that TelemetryClient hands to its GmsClient base; no member of
// it is called.
package app.connection;

public interface ConnectionCallbacks {
}
