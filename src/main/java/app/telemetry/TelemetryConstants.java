/*
 * Declares a single Feature named CLIENT_TELEMETRY and exposes it in a one-element array.
 */
package app.telemetry;

import com.google.android.gms.common.Feature;

public abstract class TelemetryConstants {

		public static final Feature clientTelemetry = new Feature( "CLIENT_TELEMETRY", -1, 1L, false );

		public static final Feature[] values = {
			clientTelemetry,
		};
}
