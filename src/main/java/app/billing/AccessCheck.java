/*
 * Carries a status check's outcome: access allowed, code, message, billing state.
 */
package app.billing;

public final record AccessCheck(boolean allowed, String code, String detail, BillingState billing) {
}
