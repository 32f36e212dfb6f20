/*
 * Ranks the assistance steps; each carries its level, 0 through 3, in declaration order.
 */
package app.callflow.config;

public enum Assistance {
  NONE(0),
  CHOICE(1),
  HINTED(2),
  UNASSISTED(3);
  public final int level;
  private Assistance(int level) {
    this.level = level;
  }
}
