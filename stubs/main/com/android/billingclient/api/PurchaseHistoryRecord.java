// Stand-in for the billing library's PurchaseHistoryRecord: one past purchase, as its JSON.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {

    private final String productType;
    private final String originalJson;

    public PurchaseHistoryRecord(String productType, String originalJson) {
        this.productType = productType;
        this.originalJson = originalJson;
    }

    public String getProductType() {
        return productType;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
