// Stand-in for Play Billing's QueryPurchasesParams and its Builder.
package l0;

public final class h_2 {

    public final String productType;

    private h_2(String productType) {
        this.productType = productType;
    }

    // newBuilder
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        // setProductType
        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        // build
        public h_2 a() {
            // Null type accepted here; Play Billing's build throws.
            return new h_2(productType);
        }
    }
}
