/*
 * Holds a validated pair of language codes, one the learner speaks and one they study, with value
 * equality and a fixed-format string form. The public final fields are set only in the
 * constructor, which rejects unsupported codes and identical codes.
 */
package app.callflow.state;

import app.actions.MiscUtil;

import java.util.Objects;

/** Selected native/learning language pair. */
public final class LanguagePair extends MapPutHelper {
  /**
   * Built through the same checks as any other pair, so class initialization fails if either code
   * is rejected.
   */
  public static final LanguagePair DEFAULT_PAIR = new LanguagePair("ko", "ja");
  public final String nativeLanguage;
  public final String learningLanguage;

  public LanguagePair(String nativeLanguage, String learningLanguage) {
    // Equal codes such as ("ja", "ja") are refused along with unsupported ones, so a pair always
    // names two different languages.
    if (!Languages.isSupported(nativeLanguage)
        || !Languages.isSupported(learningLanguage)
        || nativeLanguage.equals(learningLanguage)) {
      throw new IllegalArgumentException(
          "Choose two distinct supported languages: native="
              + nativeLanguage
              + ", learning="
              + learningLanguage);
    }
    this.nativeLanguage = nativeLanguage;
    this.learningLanguage = learningLanguage;
  }

  public final boolean isKoreanJapanese() {
    // Direction does not matter: both ko→ja and ja→ko return true.
    return ("ko".equals(nativeLanguage) && "ja".equals(learningLanguage))
        || ("ja".equals(nativeLanguage) && "ko".equals(learningLanguage));
  }

  public final String getNativeLanguage() {
    return nativeLanguage;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof LanguagePair) {
      LanguagePair that = (LanguagePair) o;
      return Objects.equals(this.nativeLanguage, that.nativeLanguage)
          && Objects.equals(this.learningLanguage, that.learningLanguage);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Order-sensitive like equals: (ko, ja) and (ja, ko) are different pairs.
    return Objects.hashCode(nativeLanguage) * 31 + Objects.hashCode(learningLanguage);
  }

  @Override
  public final String toString() {
    Object[] values = {nativeLanguage, learningLanguage};
    // The labels are always a and b, so the default pair's text ends in "a=ko, b=ja]"; what comes
    // before comes from MiscUtil.appendClassName.
    String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
    Class<LanguagePair> c = LanguagePair.class;
    StringBuilder builder = new StringBuilder();
    MiscUtil.appendClassName(c, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }
}
