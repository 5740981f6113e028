/*
 * Gives billing code the activity it reports to; implementing both empty interfaces lets one
 * object serve as either listener.
 */
package com.zalvotia.wfar;

public final class NativeBillingCallback implements PurchaseVerifyListener, SkuDetailsListener {
    public final FastarNativeActivity activity;

    public NativeBillingCallback(FastarNativeActivity activity) {
        this.activity = activity;
    }
}
