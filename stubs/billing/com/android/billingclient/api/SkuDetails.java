// Stand-in for the Play billing library's product details; billing services are not rebuilt here.
package com.android.billingclient.api;

public class SkuDetails {
    public final String productId;
    public final String type;

    /**
     * The library's SkuDetails is built from JSON, not from two strings.
     */
    public SkuDetails(String productId, String type) {
        this.productId = productId;
        this.type = type;
    }
}
