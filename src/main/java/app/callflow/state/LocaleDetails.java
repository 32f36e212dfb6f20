/*
 * Holds five strings describing one language, like LanguageInfo but without a Japanese name.
 * Fields are set once in the constructor. Equals, hashCode and toString each go through the fields
 * in declaration order.
 */
package app.callflow.state;

/**
 * Static descriptor for a single language: its code, emoji flag, and its name
 * in the language itself, in English and in Korean.
 */
public final class LocaleDetails extends RecordBase {
    public final String code;
    public final String flag;
    public final String nativeName;
    public final String englishName;
    public final String koreanName;

    public LocaleDetails(String code, String flag, String nativeName, String englishName, String koreanName) {
        super();
        this.code = code;
        this.flag = flag;
        this.nativeName = nativeName;
        this.englishName = englishName;
        this.koreanName = koreanName;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof LocaleDetails && java.util.Objects.equals(this.code, ((LocaleDetails) o).code) && java.util.Objects.equals(this.flag, ((LocaleDetails) o).flag) && java.util.Objects.equals(this.nativeName, ((LocaleDetails) o).nativeName) && java.util.Objects.equals(this.englishName, ((LocaleDetails) o).englishName) && java.util.Objects.equals(this.koreanName, ((LocaleDetails) o).koreanName);
    }

    @Override
    public final int hashCode() {
        // Multiplies code's hash by 31, then chains flag, nativeName and englishName through
        // MiscUtil.mixHash with 31. koreanName's hash is added afterwards rather than mixed in.
        final int partial = app.actions.MiscUtil.mixHash(app.actions.MiscUtil.mixHash(app.actions.MiscUtil.mixHash(java.util.Objects.hashCode(this.code) * 31, 31, this.flag), 31, this.nativeName), 31, this.englishName);
        return java.util.Objects.hashCode(this.koreanName) + partial;
    }

    @Override
    public final String toString() {
        final java.lang.Object[] values = new java.lang.Object[]{this.code, this.flag, this.nativeName, this.englishName, this.koreanName};
        // Labels a to e stand for code, flag, nativeName, englishName and koreanName, paired by
        // index with the values array.
        final java.lang.String[] names = "a;b;c;d;e".length() == 0 ? new java.lang.String[0] : "a;b;c;d;e".split(";");
        final java.lang.StringBuilder sb = new java.lang.StringBuilder();
        app.actions.MiscUtil.appendClassName(LocaleDetails.class, sb, "[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
