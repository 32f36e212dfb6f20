/*
 * Immutable record of one PKCE sign-in in progress, built by SessionStore.consumePkceState from
 * the stored pending entry and handed to the caller once its state check passes. equals and
 * hashCode cover all four fields, and toString labels them by position.
 */
package app.callflow.text;

import java.util.Objects;

import app.actions.MiscUtil;

public final class PendingPkce extends MiscUtil {
    public final String provider;
    public final String codeVerifier;
    public final String clientState;
    /**
     * Creation time in epoch milliseconds; SessionStore treats entries more than 600000 ms old as
     * expired.
     */
    public final long createdAtMs;

    public PendingPkce(String provider, String codeVerifier, String clientState, long createdAtMs) {
        this.provider = provider;
        this.codeVerifier = codeVerifier;
        this.clientState = clientState;
        this.createdAtMs = createdAtMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof PendingPkce)) return false;
        PendingPkce other = (PendingPkce) o;
        return createdAtMs == other.createdAtMs && Objects.equals(provider, other.provider)
                && Objects.equals(codeVerifier, other.codeVerifier) && Objects.equals(clientState, other.clientState);
    }

    @Override
    public final int hashCode() {
        int result = MiscUtil.mixHash(MiscUtil.mixHash(Long.hashCode(createdAtMs) * 31, 31, provider), 31, codeVerifier);
        return Objects.hashCode(clientState) + result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[] {provider, codeVerifier, clientState, createdAtMs};
        // Splitting yields the labels a, b, c and d, matched by index to the values array, so both
        // must keep the same length and order.
        String[] names = "a;b;c;d".length() == 0 ? new String[0] : "a;b;c;d".split(";");
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(PendingPkce.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
