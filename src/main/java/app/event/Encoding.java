/*
 * Wraps an encoding name as a value object. The constructor rejects null, equals and hashCode
 * depend only on the name, and toString shows it in quotes.
 */
package app.event;

/**
 * エンコードを定義する。
 */
public final class Encoding {

    /**
     * コンストラクタ。
     */
    public Encoding(String name) {
        // Rejecting null here lets equals and hashCode use name without checks.
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
    }

    /**
     * エンコード名。
     */
    public final String name;

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Encoding)) {
            return false;
        }
        Encoding that = (Encoding) o;
        return this.name.equals(that.name);
    }

    @Override public int hashCode() {
        int h = 1000003;
        h ^= this.name.hashCode();
        return h;
    }

    @Override public String toString() {
        return "Encoding{"
                + "name=\"" + name + "\""
                + "}";
    }

}
