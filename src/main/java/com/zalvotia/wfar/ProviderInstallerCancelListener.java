/*
 * Dialog cancel listener: cancelling the dialog runs the activity's
 * onProviderInstallerNotAvailable handling.
 */
package com.zalvotia.wfar;

import android.content.DialogInterface;

public final class ProviderInstallerCancelListener implements DialogInterface.OnCancelListener {
    public final FastarNativeActivity activity;

    public ProviderInstallerCancelListener(FastarNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.onProviderInstallerNotAvailable();
    }
}
