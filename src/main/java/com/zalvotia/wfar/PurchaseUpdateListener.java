/*
 * Receives billing results for purchase updates, purchase queries and product details, and routes
 * them into its BillingHelper. Successful purchase lists go to acknowledgeIfNeeded one at a time,
 * an empty query result is reported to native code as not purchased, and product details are
 * stored in skuDetails.
 */
package com.zalvotia.wfar;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseUpdateListener {
    public final BillingHelper billingHelper;

    public PurchaseUpdateListener(BillingHelper helper) {
        billingHelper = helper;
    }

    public void onPurchasesUpdated(e1.f_2 result, List<Purchase> purchases) {
        // Response code 0 is OK, 1 is user cancelled
        if (result.a == 0 && purchases != null) {
            Log.i("Fastar:Billing", "Purchases updated numPurchases=" + purchases.size());
            for (Purchase purchase : purchases) {
                BillingHelper.acknowledgeIfNeeded(billingHelper, purchase);
            }
        } else if (result.a == 1) {
            Log.i("Fastar:Billing", "User cancelled billing purchase");
            // A cancelled purchase starts a new query, so the stored purchase state is checked
            // again.
            billingHelper.queryPurchases();
        } else {
            Log.e("Fastar:Billing", "Error with purchase: responseCode=" + result.a + " " + result.b);
        }
    }

    public void onPurchasesQueried(e1.f_2 result, List<Purchase> purchases) {
        if (result.a == 0) {
            Log.i("Fastar:Billing", "BillingHelper received purchase list size=" + purchases.size());
            if (purchases.isEmpty()) {
                // purchaseVerifyListener must already hold a NativeBillingCallback here, since it
                // is used without the null check verifyPurchase makes.
                NativeBillingCallback nativeBilling = (NativeBillingCallback) billingHelper.purchaseVerifyListener;
                FastarNativeActivity.nativeOnPurchaseVerifiedResult(false, true);
                nativeBilling.activity.savePurchaseState(false);
            } else {
                for (Purchase purchase : purchases) {
                    BillingHelper.acknowledgeIfNeeded(billingHelper, purchase);
                }
            }
        } else {
            Log.e("Fastar:Billing", "Error receiving purchases: " + result.b);
        }
    }

    public void onSkuDetailsResponse(e1.f_2 result, ArrayList skuDetails) {
        if (result.a == 0) {
            Log.i("Fastar:Billing", "BillingHelper received sku details size=" + skuDetails.size());
            // Replaces any earlier list; on an error the earlier list stays.
            billingHelper.skuDetails = skuDetails;
        } else {
            Log.e("Fastar:Billing", "Error receiving sku details: " + result.b);
        }
    }

    public static void onAcknowledgeSucceeded() {
        Log.i("Fastar:Billing", "BillingHelper acknowledge purchase succeeded");
    }
}
