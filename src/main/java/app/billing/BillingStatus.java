/*
 * Active and trial flags with token, message and billing state.
 */
package app.billing;

public final record BillingStatus(boolean active, boolean trial, String userToken, String message, BillingState billing) {
}
