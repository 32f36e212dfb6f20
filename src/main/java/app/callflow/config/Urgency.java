/*
 * Names four urgency steps, with ordinals rising from NONE to URGENT.
 */
package app.callflow.config;

public enum Urgency {
  NONE,
  GENTLE,
  FIRM,
  URGENT
}
