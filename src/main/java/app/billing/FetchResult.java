/*
 * A response together with the user token that was sent for it.
 */
package app.billing;

public final record FetchResult(HttpResponse response, String userToken) {
}
