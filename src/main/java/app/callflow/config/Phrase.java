/*
 * Holds one study phrase as an immutable value. The constructor trims the text fields and rejects
 * a missing id, phrase or meaning through requireText. It turns null optional text into empty
 * strings, requires languages, clamps level into 0..4 and floors count at 0. After construction
 * every object field is non-null, so hashCode calls hashCode on each field directly. toString
 * prints the fields under single-letter labels a through k, in declaration order.
 */
package app.callflow.config;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.LanguagePair;
import app.callflow.state.MapPutHelper;

/**
 * フレーズ。
 */
public final class Phrase extends MapPutHelper {

  /**
   * 安定識別子。
   */
  public final String id;

  /**
   * 言い回し。
   */
  public final String phrase;

  /**
   * 補足説明。未設定時は空文字列。
   */
  public final String note;

  /**
   * 意味。
   */
  public final String meaning;

  /**
   * 出典。未設定時は空文字列。
   */
  public final String source;

  /**
   * フィルタ用の任意ラベル。未設定時は空文字列。
   */
  public final String tag;

  /**
   * 母語と学習言語。
   */
  public final LanguagePair languages;

  /**
   * 習得レベル（0..4）。
   */
  public final int level;

  /**
   * 作成日時（ミリ秒）。
   */
  public final long createdMillis;

  /**
   * 更新日時（ミリ秒）。
   */
  public final long updatedMillis;

  /**
   * 表示回数。
   */
  public final int count;

  /**
   * コンストラクタ。
   *
   * @param id 安定識別子
   * @param phrase 言い回し
   * @param note 補足説明
   * @param meaning 意味
   * @param source 出典
   * @param tag フィルタ用の任意ラベル
   * @param languages 母語と学習言語
   * @param level 習得レベル（0..4）
   * @param count 表示回数
   */
  public Phrase(
      String id,
      String phrase,
      String note,
      String meaning,
      String source,
      String tag,
      LanguagePair languages,
      int level,
      long createdMillis,
      long updatedMillis,
      int count) {
    // requireText trims before storing, so " p1 " is kept as "p1" and a blank id throws. Fields
    // are checked in this order, so the first bad required field names the exception message.
    this.id = requireText(id, "id");
    this.phrase = requireText(phrase, "phrase");
    // Optional text: null becomes "" and any other value is trimmed, so surrounding whitespace
    // never affects equality.
    this.note = note == null ? "" : note.trim();
    this.meaning = requireText(meaning, "meaning");
    this.source = source == null ? "" : source.trim();
    this.tag = tag == null ? "" : tag.trim();
    this.languages = Objects.requireNonNull(languages, "languages");
    // Clamp example: level 7 gives min(4, 7) = 4, and level -2 gives max(0, -2) = 0.
    this.level = Math.max(0, Math.min(4, level));
    // Both timestamps are stored as given; nothing requires updatedMillis to be at or after
    // createdMillis.
    this.createdMillis = createdMillis;
    this.updatedMillis = updatedMillis;
    // A negative count becomes 0; there is no upper bound.
    this.count = Math.max(0, count);
  }

  /** 未設定値をエラーにしつつ正規化する。 */
  public static String requireText(String value, String name) {
    // Null and whitespace-only input are treated alike: both trim to "" and are rejected.
    String text = value == null ? "" : value.trim();
    if (text.isEmpty()) {
      // The message reads, for example, "meaning must not be empty"; a null name would itself
      // throw NullPointerException from concat.
      throw new IllegalArgumentException(name.concat(" must not be empty"));
    }
    return text;
  }
  
  @Override public boolean equals(Object o) {
    if (o instanceof Phrase) {
      var that = (Phrase) o;
      // Every field takes part, so two phrases with the same id but a different count or
      // updatedMillis are not equal.
      return this.level == that.level &&
          this.count == that.count &&
          this.createdMillis == that.createdMillis &&
          this.updatedMillis == that.updatedMillis &&
          Objects.equals(this.id, that.id) &&
          Objects.equals(this.phrase, that.phrase) &&
          Objects.equals(this.note, that.note) &&
          Objects.equals(this.meaning, that.meaning) &&
          Objects.equals(this.source, that.source) &&
          Objects.equals(this.tag, that.tag) &&
          Objects.equals(this.languages, that.languages);
    }
    return false;
  }

  @Override public int hashCode() {
    int h = 0;
    h *= 31;
    h += level;
    h *= 31;
    h += count;
    h *= 31;
    h += Long.hashCode(createdMillis);
    h *= 31;
    h += Long.hashCode(updatedMillis);
    h *= 31;
    // The constructor leaves id, phrase and meaning non-blank, the optional texts at least "", and
    // languages non-null, so none of these calls meets null.
    h += id.hashCode();
    h *= 31;
    h += phrase.hashCode();
    h *= 31;
    h += note.hashCode();
    h *= 31;
    h += meaning.hashCode();
    h *= 31;
    h += source.hashCode();
    h *= 31;
    h += tag.hashCode();
    h *= 31;
    h += languages.hashCode();
    return h;
  }
  
  @Override public String toString() {
    return MiscUtil.appendClassName(getClass(), new StringBuilder(), "[")
        .append("a").append("=").append(id)
        .append(", ").append("b").append("=").append(phrase)
        .append(", ").append("c").append("=").append(note)
        .append(", ").append("d").append("=").append(meaning)
        .append(", ").append("e").append("=").append(source)
        .append(", ").append("f").append("=").append(tag)
        .append(", ").append("g").append("=").append(languages)
        .append(", ").append("h").append("=").append(level)
        .append(", ").append("i").append("=").append(createdMillis)
        .append(", ").append("j").append("=").append(updatedMillis)
        .append(", ").append("k").append("=").append(count)
        .append("]")
        .toString();
  }
  
}
