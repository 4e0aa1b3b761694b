// Stand-in for the billing library's client: the purchase history of this device. It holds no
// purchases (unpaid) unless a test's own call adds one with addPurchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClient {

    private static final List<PurchaseHistoryRecord> HISTORY = new CopyOnWriteArrayList<>();

    private BillingClient() {
    }

    public static void addPurchase(PurchaseHistoryRecord record) {
        HISTORY.add(record);
    }

    /** The purchases of the params' product type, oldest first. */
    public static List<PurchaseHistoryRecord> queryPurchaseHistory(QueryPurchaseHistoryParams params) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (PurchaseHistoryRecord record : HISTORY) {
            if (record.getProductType().equals(params.getProductType())) {
                records.add(record);
            }
        }
        return records;
    }
}
