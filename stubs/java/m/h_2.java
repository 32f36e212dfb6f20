// Stand-in for Play Billing's BillingResult (obfuscated m.h_2): a response code and a debug message.
package m;

public final class h_2 {
    public final int a;
    public final String b;

    public h_2(int code, String debugMessage) {
        this.a = code;
        this.b = debugMessage == null ? "" : debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + a + ", Debug Message: " + b;
    }
}
