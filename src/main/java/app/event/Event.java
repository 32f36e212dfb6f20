/*
 * Wraps a z3 payload as an event. Its code is always null and its priority always
 * Priority.DEFAULT, so in effect equals and hashCode depend only on the payload. toString prints
 * all three parts.
 */
package app.event;

import com.google.android.datatransport.Priority;
import com.google.android.gms.internal.play_billing.z3;

/**
 * 送信データ。
 */
public final class Event {

    /**
     * 送信データ本源。
     */
    public final z3 payload;

    public Event(z3 payload) {
        // The payload is stored without a null check. A null payload makes equals and hashCode
        // throw NullPointerException.
        this.payload = payload;
    }

    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof Event) {
            Event that = (Event) o;
            return this.payload.equals(that.payload)
                    && Priority.DEFAULT.equals(Priority.DEFAULT);
        } else {
            return false;
        }
    }

    @Override public int hashCode() {
        int hash = 1;
        hash *= 1000003;
        // code は常に null のため 0 として扱う
        hash *= 1000003;
        // Multiplying before each XOR keeps the position of each part distinct. The constant
        // priority term mixes in the same value for every event.
        hash ^= this.payload.hashCode();
        hash *= 1000003;
        hash ^= Priority.DEFAULT.hashCode();
        return hash;
    }

    @Override public String toString() {
        return "Event{"
                + "code=" + null + ", "
                + "payload=" + this.payload + ", "
                + "priority=" + Priority.DEFAULT
                + "}";
    }

}
