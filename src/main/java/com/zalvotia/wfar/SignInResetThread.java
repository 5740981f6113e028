/*
 * Thread that sets the saved try-sign-in flag to false in the activity's private preferences, so
 * the write runs off the thread that starts it.
 */
package com.zalvotia.wfar;

import android.content.Context;
import android.content.SharedPreferences;

public final class SignInResetThread extends Thread {
    public final NDKHelper helper;

    public SignInResetThread(NDKHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        SharedPreferences sharedPref = helper.activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(helper.activity.getString(R.string.saved_try_sign_in_key), false);
        editor.apply();
    }
}
