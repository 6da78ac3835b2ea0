// Stand-in for Play Billing's shrunk AcknowledgePurchaseParams: the token to acknowledge.
package c0;

public class b_2 {
    private final String token;

    private b_2(String token) {
        this.token = token;
    }

    // new builder
    public static Builder b() {
        return new Builder();
    }

    // read by the stand-in client to answer with the token
    public String getPurchaseToken() {
        return token;
    }

    public static class Builder {
        private String token;

        // purchase token
        public Builder b(String token) {
            this.token = token;
            return this;
        }

        // build
        public b_2 a() {
            // No token check; Play Billing throws.
            return new b_2(token);
        }
    }
}
