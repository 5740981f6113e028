/*
 * Handles billing-client setup results and reconnection. On a setup result whose a field is 0, it
 * refreshes purchases through the shared helper. Then, under the helper's lock, it either requests
 * details for the single premium in-app SKU or restarts the connection. On other results it may
 * schedule a retry. Retries are posted on a Handler with a delay that doubles from one second to a
 * fifteen-minute cap, and retryDelayMs carries that delay between attempts.
 */
package com.zalvotia.wfar;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

/**
 * Class responsible for reconnecting the BillingClient with the Play Store service.
 */
public final class BillingReconnector {
    private final static long MAX_RETRY_TIME_MS = 15 * 60 * 1000L; //15 minutes maximum
    private final static long MIN_RETRY_TIME_MS      = 1000L; // 1 sec
    public final BillingHelper helper;
    /**
     * Delay used for the next reconnect. It starts at MIN_RETRY_TIME_MS and doubles after each
     * scheduling: 1000, 2000, 4000 ms and so on, until it is held at 900000 ms.
     */
    public long retryDelayMs;
    public final Handler handler;

    public BillingReconnector(final BillingHelper helper) {
        this.helper = helper;
        this.retryDelayMs = MIN_RETRY_TIME_MS;
        // The no-argument Handler binds to the looper of the constructing thread, so reconnect
        // runnables run on that thread.
        this.handler = new Handler();
    }

    public final void onSetupFinished(final e1.f_2 result) {
        if(result.a == 0) {
            Log.i("Fastar:Billing", "BillingHelper client connected");
            helper.queryPurchases();
            synchronized (helper) {
                //Start receiving in-app purchase list
                if (helper.billingClient != null && ((e1.b_2) helper.billingClient).c()) {
                    final ArrayList<String> skuList = new ArrayList<>();
                    skuList.add("zalvotia.wfar.premium_content");
                    final e1.h_2 skuDetailsParams = new e1.h_2(1);
                    skuDetailsParams.a = "inapp";
                    skuDetailsParams.b = new ArrayList<>(skuList);
                    ((e1.b_2) helper.billingClient).f(skuDetailsParams,
                            new PurchaseUpdateListener(helper)
                    );
                } else {
                    helper.startConnection();
                }
            }
        } else {
            Log.e("Fastar:Billing", "BillingHelper failed to connect responseCode=" + result.b);
            if (((e1.b_2) helper.billingClient).a != 1) {
                scheduleReconnect();
            }
        }
    }

    public final void scheduleReconnect() {
        Log.i("Fastar:Billing", "Will try to reconnecting BillingClient in " + retryDelayMs + " ms");
        try {
            handler.postDelayed(new ReconnectRunnable(this), retryDelayMs);
        } catch (final Exception e) {
            Log.e("Fastar:Billing", "Unable to start reconnect timer " + e.getMessage() );
        }
        // The doubling happens after posting, so this attempt uses the old delay. For example,
        // 480000 doubled to 960000 is clamped to 900000. It also runs when posting threw.
        retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_TIME_MS);
    }
}
