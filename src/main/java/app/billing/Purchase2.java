/*
 * Validity flag, token, expiry value and billing state held together.
 */
package app.billing;

public final record Purchase2(boolean valid, String token, long expiresAt, BillingState billing) {
}
