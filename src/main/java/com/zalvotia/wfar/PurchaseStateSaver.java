/*
 * Thread that stores the purchase flag in the activity's private preferences, writing only when
 * the stored state changes.
 */
package com.zalvotia.wfar;

import android.content.Context;
import android.content.SharedPreferences;

public final class PurchaseStateSaver extends Thread {
    public final FastarNativeActivity activity;
    public final boolean purchased;

    public PurchaseStateSaver(FastarNativeActivity activity, boolean purchased) {
        this.activity = activity;
        this.purchased = purchased;
    }

    @Override
    public void run() {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        String saveKey = activity.getString(R.string.saved_purchase_key);
        boolean isSaved = sharedPref.contains(saveKey);
        // Example: purchased true with the key already present writes nothing; true with no key
        // puts true; false always removes the key.
        if (!purchased || !isSaved) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (purchased)
                editor.putBoolean(saveKey, true);
            else
                editor.remove(saveKey);
            editor.apply();
        }
    }
}
