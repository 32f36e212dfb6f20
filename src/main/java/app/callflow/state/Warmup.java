/*
 * Holds one warm-up line as four strings and gives it value semantics: equals compares all four
 * fields, hashCode mixes the same four, and toString prints them under short labels.
 */
package app.callflow.state;

import app.actions.MiscUtil;

import java.util.Objects;

/** One warm-up line: its English text, the phrase to say, its reading and its meaning. */
public final class Warmup extends MapPutHelper {
  public final String english;
  public final String phrase;
  public final String reading;
  public final String meaning;

  /**
   * Null is accepted for any field; equals and hashCode go through Objects, so null fields compare
   * and hash without throwing.
   */
  public Warmup(String english, String phrase, String reading, String meaning) {
    this.english = english;
    this.phrase = phrase;
    this.reading = reading;
    this.meaning = meaning;
  }

  @Override
  public final boolean equals(Object o) {
    // instanceof is false for null, so equals(null) returns false rather than throwing.
    if (o instanceof Warmup) {
      Warmup t = (Warmup) o;
      if (Objects.equals(english, t.english) && Objects.equals(phrase, t.phrase) && Objects.equals(reading, t.reading)
          && Objects.equals(meaning, t.meaning)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Chains all four fields, like equals, so equal warm-ups hash alike; null fields hash as 0.
    int combined = MiscUtil.mixHash(MiscUtil.mixHash(Objects.hashCode(english)
                * 31, 31, phrase), 31, reading);
    return Objects.hashCode(meaning) + combined;
  }

  @Override
  public final String toString() {
    Object[] values = {english, phrase, reading, meaning};
    // The four labels pair with values by index: "a" with english through "d" with meaning.
    String[] names = "a;b;c;d".length() == 0 ? new String[0] : "a;b;c;d".split(";");
    Class<Warmup> c = Warmup.class;
    StringBuilder builder = new StringBuilder();
    MiscUtil.appendClassName(c, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      // Separators go only between pairs, so four pairs give three ", " separators and no trailing
      // one.
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }
}
