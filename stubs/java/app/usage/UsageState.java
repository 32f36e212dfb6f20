// Stand-in for the GMS telemetry client options that TelemetryClient stores; no member of it is called.
package app.usage;

public final class UsageState {
}
