package app.callflow.config;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

/**
 * The study reminder as UiUtil.computeAlert works it out: urgency, title and text, the number of
 * review cards due, whether to vibrate and sound, and when it rings next (epoch milliseconds).
 */
public final class Alert extends MapPutHelper {
  public final Urgency urgency;
  public final String title;
  public final String body;
  public final int dueCards;
  public final boolean vibrate;
  public final boolean sound;
  public final long nextRingMillis;
  public Alert(
      Urgency urgency,
      String title,
      String body,
      int dueCards,
      boolean vibrate,
      boolean sound,
      long nextRingMillis) {
    // Nothing is validated. urgency, title and body may be null, and dueCards and nextRingMillis
    // are kept as given.
    this.urgency = urgency;
    this.title = title;
    this.body = body;
    this.dueCards = dueCards;
    this.vibrate = vibrate;
    this.sound = sound;
    this.nextRingMillis = nextRingMillis;
  }
  @Override public boolean equals(Object o) {
    if (o instanceof Alert) {
      var that = (Alert) o;
      return this.vibrate == that.vibrate &&
          this.sound == that.sound &&
          this.dueCards == that.dueCards &&
          this.nextRingMillis == that.nextRingMillis &&
          Objects.equals(this.urgency, that.urgency) &&
          Objects.equals(this.title, that.title) &&
          Objects.equals(this.body, that.body);
    }
    return false;
  }
  /**
   * Objects.hashCode hashes null fields as 0. This matches the null-tolerant Objects.equals in
   * equals.
   */
  @Override public int hashCode() {
    int h = 0;
    h *= 31;
    h += Boolean.hashCode(vibrate);
    h *= 31;
    h += Boolean.hashCode(sound);
    h *= 31;
    h += dueCards;
    h *= 31;
    h += Long.hashCode(nextRingMillis);
    h *= 31;
    h += Objects.hashCode(urgency);
    h *= 31;
    h += Objects.hashCode(title);
    h *= 31;
    h += Objects.hashCode(body);
    return h;
  }
  /**
   * Fields print under the letters a..g in declaration order, and null fields print as "null".
   */
  @Override public String toString() {
    return MiscUtil.appendClassName(getClass(), new StringBuilder(), "[")
        .append("a").append("=").append(urgency)
        .append(", ").append("b").append("=").append(title)
        .append(", ").append("c").append("=").append(body)
        .append(", ").append("d").append("=").append(dueCards)
        .append(", ").append("e").append("=").append(vibrate)
        .append(", ").append("f").append("=").append(sound)
        .append(", ").append("g").append("=").append(nextRingMillis)
        .append("]")
        .toString();
  }
}
