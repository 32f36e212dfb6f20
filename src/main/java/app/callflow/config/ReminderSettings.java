/*
 * Holds reminder options as an immutable value. The constructor normalizes label with
 * Languages.normalizeLanguageJa. It clamps hour to 0..23 and minute to 0..59, and floors second
 * and retryCount at 0. It copies days, items and extras into unmodifiable collections, rejecting
 * null members. From the stored extras it then derives assistanceByKey, taking entries whose value
 * prints as an Assistance constant name. defaults() supplies the baseline. equals, hashCode and
 * toString cover every field except the derived assistanceByKey.
 */
package app.callflow.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.actions.MiscUtil;
import app.callflow.state.Languages;
import app.callflow.state.MapPutHelper;

/**
 * リマインダー設定。
 */
public final class ReminderSettings extends MapPutHelper {

  /**
   * リマインダーが有効か。
   */
  public final boolean enabled;

  /**
   * 選択言語。
   */
  public final String label;

  /**
   * 送信時刻の時（0..23）。
   */
  public final int hour;

  /**
   * 送信時刻の分（0..59）。
   */
  public final int minute;

  /**
   * 送信時刻の秒。
   */
  public final int second;

  /**
   * 開始日時（ミリ秒）。
   */
  public final long startMillis;

  /**
   * 終了日時（ミリ秒）。
   */
  public final long endMillis;

  /**
   * スヌーズ時間（ミリ秒）。
   */
  public final long snoozeMillis;

  /**
   * 繰り返し間隔（ミリ秒）。
   */
  public final long repeatMillis;

  /**
   * リトライ回数。
   */
  public final int retryCount;

  /**
   * 対象曜日。
   */
  public final Set<Integer> days;

  /**
   * 最小間隔（ミリ秒）。
   */
  public final long windowMillis;

  /**
   * 送信する例文のID一覧。
   */
  public final List<String> items;

  /**
   * 有効状態。
   */
  public final boolean active;

  /**
   * 予備（拡張フィールド）。
   */
  public final Map<String, Object> extras;

  /** Assistance level per UiUtil.assistKey, read from extras. */
  public final Map<String, Assistance> assistanceByKey;

  /**
   * コンストラクタ。
   *
   * @param enabled 有効状態
   * @param label 言語ラベル
   * @param hour 送信時刻の時（0..23）
   * @param minute 送信時刻の分（0..59）
   * @param second 送信時刻の秒
   * @param startMillis 開始日時（ミリ秒）
   * @param endMillis 終了日時（ミリ秒）
   * @param snoozeMillis スヌーズ時間（ミリ秒）
   * @param repeatMillis 繰り返し間隔（ミリ秒）
   * @param retryCount リトライ回数
   * @param days 対象曜日
   * @param windowMillis 最小間隔（ミリ秒）
   * @param items 送信する例文のID一覧
   * @param active 有効状態
   * @param extras 予備
   */
  public ReminderSettings(
      boolean enabled,
      String label,
      int hour,
      int minute,
      int second,
      long startMillis,
      long endMillis,
      long snoozeMillis,
      long repeatMillis,
      int retryCount,
      Set<Integer> days,
      long windowMillis,
      List<String> items,
      boolean active,
      Map<String, Object> extras) {
    this.enabled = enabled;
    // Only the value returned by normalizeLanguageJa is kept, so equals and hashCode compare the
    // normalized label, not the caller's input.
    this.label = Languages.normalizeLanguageJa(label);
    // Clamp examples: hour 25 gives 23 and hour -1 gives 0. Minute 75 likewise gives 59.
    this.hour = Math.max(0, Math.min(23, hour));
    this.minute = Math.max(0, Math.min(59, minute));
    // second has only a lower bound: 90 stays 90, and -5 becomes 0.
    this.second = Math.max(0, second);
    // The four millisecond values are stored unchecked; a start after the end, or a negative
    // interval, is accepted.
    this.startMillis = startMillis;
    this.endMillis = endMillis;
    this.snoozeMillis = snoozeMillis;
    this.repeatMillis = repeatMillis;
    this.retryCount = Math.max(0, retryCount);
    // A null set becomes an empty set, so days is never null and equals and hashCode need no null
    // check.
    if (days == null) {
      this.days = Collections.emptySet();
    } else {
      HashSet<Integer> copy = new HashSet<>(days.size());
      for (Integer day : days) {
        // A null day throws NullPointerException and aborts construction. The copy means later
        // changes to the caller's set do not reach this object, and duplicate days collapse.
        copy.add(Objects.requireNonNull(day));
      }
      this.days = Collections.unmodifiableSet(copy);
    }
    this.windowMillis = windowMillis;
    if (items == null) {
      this.items = Collections.emptyList();
    } else {
      // Items keep their order and duplicates. As with days, a null entry throws and aborts
      // construction.
      ArrayList copy = new ArrayList<>(items.size());
      for (Object item : (List<?>) items) {
        copy.add(Objects.requireNonNull(item));
      }
      this.items = Collections.unmodifiableList(copy);
    }
    this.active = active;
    if (extras == null) {
      this.extras = Collections.emptyMap();
    } else {
      HashMap<String, Object> copy = new HashMap<>(extras.size());
      for (Map.Entry<String, Object> entry : extras.entrySet()) {
        // Both the key and the value of every entry must be non-null; one null anywhere throws
        // NullPointerException.
        copy.put(Objects.requireNonNull(entry.getKey()), Objects.requireNonNull(entry.getValue()));
      }
      this.extras = Collections.unmodifiableMap(copy);
    }
    // The assistance level reached per scene and language: extras entries keyed
    // UiUtil.assistKey(scene, lang) whose value names an Assistance.
    HashMap<String, Assistance> levels = new HashMap<>();
    // This loop reads the stored copy, not the argument, so null extras yields an empty
    // assistanceByKey.
    for (Map.Entry<String, Object> entry : this.extras.entrySet()) {
      for (Assistance level : Assistance.values()) {
        // The comparison uses String.valueOf, so a String "HINTED" and the enum constant HINTED
        // both match, and matching is case-sensitive. Example: extras {"k"="CHOICE", "x"=3} gives
        // {"k"=CHOICE}, because "3" matches no name. Constant names are distinct, so at most one
        // level is stored per key.
        if (level.name().equals(String.valueOf(entry.getValue()))) {
          levels.put(entry.getKey(), level);
        }
      }
    }
    this.assistanceByKey = Collections.unmodifiableMap(levels);
  }

  /** 既定値を返す。 */
  public static ReminderSettings defaults() {
    // Defaults: disabled, label "ja" (normalized), 20:00:00, all millisecond values and retryCount
    // 0, no days, items or extras, and active true.
    return new ReminderSettings(false, "ja", 20, 0, 0, 0L, 0L, 0L, 0L, 0, Collections.emptySet(), 0L,
        Collections.emptyList(), true, Collections.emptyMap());
  }
  
  @Override public boolean equals(Object o) {
    if (o instanceof ReminderSettings) {
      var that = (ReminderSettings) o;
      // assistanceByKey is left out, because it follows from extras; equal extras always yield
      // equal maps.
      return this.enabled == that.enabled &&
          this.active == that.active &&
          this.hour == that.hour &&
          this.minute == that.minute &&
          this.second == that.second &&
          this.retryCount == that.retryCount &&
          this.startMillis == that.startMillis &&
          this.endMillis == that.endMillis &&
          this.snoozeMillis == that.snoozeMillis &&
          this.repeatMillis == that.repeatMillis &&
          this.windowMillis == that.windowMillis &&
          Objects.equals(this.label, that.label) &&
          Objects.equals(this.days, that.days) &&
          Objects.equals(this.items, that.items) &&
          Objects.equals(this.extras, that.extras);
    }
    return false;
  }

  @Override public int hashCode() {
    int h = 0;
    h *= 31;
    h += Boolean.hashCode(enabled);
    h *= 31;
    h += Boolean.hashCode(active);
    h *= 31;
    h += hour;
    h *= 31;
    h += minute;
    h *= 31;
    h += second;
    h *= 31;
    h += retryCount;
    h *= 31;
    h += Long.hashCode(startMillis);
    h *= 31;
    h += Long.hashCode(endMillis);
    h *= 31;
    h += Long.hashCode(snoozeMillis);
    h *= 31;
    h += Long.hashCode(repeatMillis);
    h *= 31;
    h += Long.hashCode(windowMillis);
    h *= 31;
    h += label.hashCode();
    h *= 31;
    // days, items and extras are never null after construction. Set and Map hash codes do not
    // depend on iteration order, so equal copies hash alike.
    h += days.hashCode();
    h *= 31;
    h += items.hashCode();
    h *= 31;
    h += extras.hashCode();
    return h;
  }
  
  /**
   * Labels a through o follow declaration order; assistanceByKey is not printed.
   */
  @Override public String toString() {
    return MiscUtil.appendClassName(getClass(), new StringBuilder(), "[")
        .append("a").append("=").append(enabled)
        .append(", ").append("b").append("=").append(label)
        .append(", ").append("c").append("=").append(hour)
        .append(", ").append("d").append("=").append(minute)
        .append(", ").append("e").append("=").append(second)
        .append(", ").append("f").append("=").append(startMillis)
        .append(", ").append("g").append("=").append(endMillis)
        .append(", ").append("h").append("=").append(snoozeMillis)
        .append(", ").append("i").append("=").append(repeatMillis)
        .append(", ").append("j").append("=").append(retryCount)
        .append(", ").append("k").append("=").append(days)
        .append(", ").append("l").append("=").append(windowMillis)
        .append(", ").append("m").append("=").append(items)
        .append(", ").append("n").append("=").append(active)
        .append(", ").append("o").append("=").append(extras)
        .append("]")
        .toString();
  }
  
}
