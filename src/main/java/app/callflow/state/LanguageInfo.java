/*
 * Holds six strings for one language, each public and final. The static Languages.byCode table
 * builds one instance per supported code. Equality, hashing and text output each take all six
 * fields in declaration order, so equal instances compare field by field.
 */
package app.callflow.state;

/**
 * Static descriptor for a single language: its code, emoji flag, and its name
 * in the language itself, in English, in Korean and in Japanese.
 */
public final class LanguageInfo extends RecordBase {
    public final String code;
    public final String flag;
    public final String nativeName;
    public final String englishName;
    public final String koreanName;
    public final String japaneseName;

    public LanguageInfo(String code, String flag, String nativeName, String englishName, String koreanName, String japaneseName) {
        super();
        this.code = code;
        this.flag = flag;
        this.nativeName = nativeName;
        this.englishName = englishName;
        this.koreanName = koreanName;
        this.japaneseName = japaneseName;
    }

    @Override
    public final boolean equals(final Object o) {
        // Compares all six fields with Objects.equals, so two null fields count as equal. Because
        // the class is final, the instanceof check rules out subclasses.
        return o instanceof LanguageInfo && java.util.Objects.equals(this.code, ((LanguageInfo) o).code) && java.util.Objects.equals(this.flag, ((LanguageInfo) o).flag) && java.util.Objects.equals(this.nativeName, ((LanguageInfo) o).nativeName) && java.util.Objects.equals(this.englishName, ((LanguageInfo) o).englishName) && java.util.Objects.equals(this.koreanName, ((LanguageInfo) o).koreanName) && java.util.Objects.equals(this.japaneseName, ((LanguageInfo) o).japaneseName);
    }

    @Override
    public final int hashCode() {
        // Starts from code's hash times 31, then feeds flag, nativeName, englishName and
        // koreanName in turn through MiscUtil.mixHash, passing 31 each time. japaneseName's hash
        // is added on the next line instead of going through mixHash.
        final int partial = app.actions.MiscUtil.mixHash(app.actions.MiscUtil.mixHash(app.actions.MiscUtil.mixHash(app.actions.MiscUtil.mixHash(java.util.Objects.hashCode(this.code) * 31, 31, this.flag), 31, this.nativeName), 31, this.englishName), 31, this.koreanName);
        return java.util.Objects.hashCode(this.japaneseName) + partial;
    }

    @Override
    public final String toString() {
        final java.lang.Object[] values = new java.lang.Object[]{this.code, this.flag, this.nativeName, this.englishName, this.koreanName, this.japaneseName};
        // Labels a to f map by index to code, flag, nativeName, englishName, koreanName and
        // japaneseName.
        final java.lang.String[] names = "a;b;c;d;e;f".length() == 0 ? new java.lang.String[0] : "a;b;c;d;e;f".split(";");
        final java.lang.StringBuilder sb = new java.lang.StringBuilder();
        app.actions.MiscUtil.appendClassName(LanguageInfo.class, sb, "[");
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
