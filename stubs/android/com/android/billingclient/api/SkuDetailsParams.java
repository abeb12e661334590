/* Stand-in for Google Play Billing (not served here): only the members the app calls. */
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    private List<String> skus;
    private String type;

    public List<String> getSkusList() {
        return skus;
    }

    public String getSkuType() {
        return type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * Builds even with no type or sku list set, whereas Play Billing's build throws then.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
