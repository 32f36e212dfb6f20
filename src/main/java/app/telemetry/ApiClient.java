/*
 * Empty subclass of AppUtil that adds nothing; every member is inherited.
 */
package app.telemetry;

import app.callflow.dialog.AppUtil;

public final class ApiClient extends AppUtil {
}
