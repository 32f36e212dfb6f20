package app.telemetry;

public abstract class TelemetryConstants {

		public static final TelemetryType clientTelemetry = new TelemetryType( "CLIENT_TELEMETRY", -1, 1L, false );

		/**
		 * Lists every constant declared in this class; currently only one.
		 */
		public static final TelemetryType[] values = {
			clientTelemetry,
		};
}
