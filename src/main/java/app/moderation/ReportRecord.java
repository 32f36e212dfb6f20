/*
 * Holds one report as ten final fields: target id, detail, comment, source, context, language,
 * category, reason, creation time and resolved flag. Equality, hashing and the text form all cover
 * the same ten fields, so a field added here must also be added to all three and to the
 * constructor. Records are never changed in place; marking one resolved means building a copy with
 * resolved set to true.
 */
package app.moderation;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

public final class ReportRecord extends MapPutHelper {
    public final String targetId;
    public final String detail;
    public final String comment;
    public final String source;
    public final String context;
    public final String language;
    public final String category;
    public final ReportReason reason;
    public final long createdAt;
    public final boolean resolved;

    /**
     * Null fields compare equal only to null through Objects.equals, and a null argument fails the
     * instanceof test and gives false.
     */
    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof ReportRecord)) {
            return false;
        }
        ReportRecord reportRecord = (ReportRecord)object;
        if (this.resolved == reportRecord.resolved && this.createdAt == reportRecord.createdAt && Objects.equals(this.targetId, reportRecord.targetId) && Objects.equals(this.detail, reportRecord.detail) && Objects.equals(this.comment, reportRecord.comment) && Objects.equals(this.source, reportRecord.source) && Objects.equals(this.context, reportRecord.context) && Objects.equals(this.language, reportRecord.language) && Objects.equals(this.category, reportRecord.category) && Objects.equals(this.reason, reportRecord.reason)) {
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        Object[] values = {targetId, detail, comment, source, context, language, category, reason, Long.valueOf(createdAt), Boolean.valueOf(resolved)};
        // Labels run from a to j instead of field names and are matched to values by position, so
        // both arrays must keep the same length and order; null fields print as null.
        String[] names = "a;b;c;d;e;f;g;h;i;j".split(";");
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(ReportRecord.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

    @Override
    public final int hashCode() {
        // Starts from resolved and createdAt, folds each string field in through mixHash with
        // multiplier 31, then adds the reason's hash, which is 0 when reason is null.
        int n = Boolean.hashCode(this.resolved) * 31;
        int hash = MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash((Long.hashCode(this.createdAt) + n) * 31, 31, this.targetId), 31, this.detail), 31, this.comment), 31, this.source), 31, this.context), 31, this.language), 31, this.category);
        return Objects.hashCode(this.reason) + hash;
    }

    public ReportRecord(String targetId, String detail, String comment, String source, String context, String language, String category, ReportReason reason, long createdAt, boolean resolved) {
        this.targetId = targetId;
        this.detail = detail;
        this.comment = comment;
        this.source = source;
        this.context = context;
        this.language = language;
        this.category = category;
        this.reason = reason;
        this.createdAt = createdAt;
        this.resolved = resolved;
    }
}
