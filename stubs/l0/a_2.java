// Stand-in for Play Billing's AcknowledgePurchaseParams and its Builder. The stand-in store
// acknowledges every purchase, so the token is not kept.
package l0;

public final class a_2 {

    private a_2() { }

    // newBuilder
    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        // setPurchaseToken
        public Builder b(String purchaseToken) {
            return this;
        }

        // build
        public a_2 a() {
            // Play Billing throws here if no token is set.
            return new a_2();
        }
    }
}
