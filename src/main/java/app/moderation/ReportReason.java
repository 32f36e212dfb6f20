/*
 * Lists the reasons a report can give, each with a lowercase code string and a flag marking the
 * severe ones.
 */
package app.moderation;

public enum ReportReason {
    INACCURATE_LANGUAGE("inaccurate_language", false),
    OFF_TOPIC("off_topic", false),
    OFFENSIVE_OR_UNSAFE("offensive_or_unsafe", true);

    public final String code;
    public final boolean severe;

    private ReportReason(String code, boolean severe) {
        this.code = code;
        this.severe = severe;
    }
}
