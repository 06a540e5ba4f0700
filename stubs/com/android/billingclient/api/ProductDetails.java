// Stand-in for Play Billing's ProductDetails: a product of the stand-in store's catalogue, with
// one price ("subs" products carry it in one offer, "inapp" products as their one-time offer).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {

    private final String productId;
    final String type;
    private final String formattedPrice;

    public ProductDetails(String productId, String type, String formattedPrice) {
        this.productId = productId;
        this.type = type;
        this.formattedPrice = formattedPrice;
    }

    // getProductId
    public String c() {
        return productId;
    }

    // getSubscriptionOfferDetails
    public List<SubscriptionOfferDetails> e() {
        // The product id serves as the offer token, where the store hands out its own token for
        // each offer.
        return "subs".equals(type) ? Collections.singletonList(new SubscriptionOfferDetails(productId, formattedPrice)) : null;
    }

    // getOneTimePurchaseOfferDetails
    public OneTimePurchaseOfferDetails a() {
        return "inapp".equals(type) ? new OneTimePurchaseOfferDetails(formattedPrice) : null;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + productId + ", " + type + ", " + formattedPrice + "}";
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final String formattedPrice;

        SubscriptionOfferDetails(String offerToken, String formattedPrice) {
            this.offerToken = offerToken;
            this.formattedPrice = formattedPrice;
        }

        // getOfferToken
        public String a() {
            return offerToken;
        }

        // getPricingPhases
        public PricingPhases b() {
            // There is always exactly one phase, where a store offer can list several, such as a
            // free trial before the base price.
            return new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice)));
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        // getPricingPhaseList
        public List<PricingPhase> a() {
            return phases;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        // getFormattedPrice
        public String a() {
            return formattedPrice;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        // getFormattedPrice
        public String a() {
            return formattedPrice;
        }
    }
}
