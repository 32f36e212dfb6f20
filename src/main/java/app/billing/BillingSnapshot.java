/*
 * Plan flags, product and order IDs, and billing state held together.
 */
package app.billing;

public final record BillingSnapshot(boolean premium, boolean trial, boolean expired, boolean guest, String productId, String orderId, BillingState billing) {
}
