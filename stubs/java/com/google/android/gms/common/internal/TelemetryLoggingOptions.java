// Stand-in for the GMS telemetry client options that TelemetryClient stores; no member of it is called.
package com.google.android.gms.common.internal;

public final class TelemetryLoggingOptions {
}
