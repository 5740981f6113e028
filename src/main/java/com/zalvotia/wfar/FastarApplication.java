/*
 * At process start, binds the billing singleton to the application context and initialises its
 * client. On termination it detaches both listeners, clears the static instance and ends the
 * client. Both steps hold the helper's lock, the same lock the activity and NDKHelper take.
 */
package com.zalvotia.wfar;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class FastarApplication extends Application {
	@Override public final void onCreate() {
		super.onCreate();
		BillingHelper helper = BillingHelper.getInstance();
		final Context appContext = getApplicationContext();
		synchronized(helper) {
			helper.context = appContext;
			helper.initClient();
		}
	}

	@Override public final void onTerminate() {
		super.onTerminate();
		BillingHelper helper = BillingHelper.getInstance();
		synchronized(helper) {
			Log.i("Fastar:Billing", "Disconnecting Billing client");
			helper.purchaseVerifyListener = null;
			helper.skuDetailsListener = null;
			BillingHelper.instance = null;
			if (helper.billingClient != null) {
				((e1.b_2) helper.billingClient).b();
			}
		}
	}
}
