/*
 * HTTP status code with the response body already parsed as JSON.
 */
package app.billing;

import org.json.JSONObject;

public final record HttpResponse(int statusCode, JSONObject body) {
}
