/*
 * Runnable that drives the activity's loading popup. Action 0 shows the progress view, action 1
 * shows the error view, and any other value dismisses the popup and clears its fields.
 */
package com.zalvotia.wfar;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.wrappers.InstantApps;

public final class LoadingScreenRunnable implements Runnable {
    public final int action;
    public final FastarNativeActivity activity;

    public LoadingScreenRunnable(FastarNativeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                // Nothing is shown once the activity has stopped running; the popup is created
                // lazily on first use.
                if (activity.isRunning) {
                    if (activity.loadingScreen == null) {
                        Log.i("Fastar", "Creating loading screen");
                        activity.createLoadingScreen();
                    }
                    activity.loadingContainer.setVisibility(View.VISIBLE);
                    activity.loadingErrorContainer.setVisibility(View.GONE);
                    // Showing is skipped when the popup is already up, so repeated calls only
                    // switch which container is visible.
                    if (!activity.isPopupShowing()) {
                        Log.i("Fastar", "Loading screen is not showing, show it now");
                        activity.loadingScreen.showAtLocation(
                                activity.mainLayout, Gravity.CENTER, 0, 0);
                        activity.loadingScreen.update();
                    }
                }
                break;
            }
            case 1: {
                if (activity.isRunning) {
                    if (activity.loadingScreen == null) {
                        Log.i("Fastar", "Creating cache initialization error screen");
                        activity.createLoadingScreen();
                    }
                    // Outside an instant app the error text becomes loading_error_installable; in
                    // an instant app the layout's own text stays.
                    if (!InstantApps.isInstantApp(activity.getApplicationContext())) {
                        TextView errorText = activity.loadingErrorContainer.findViewById(
                                R.id.textViewLoadingError);
                        if (errorText != null) {
                            errorText.setText(R.string.loading_error_installable);
                        }
                    }
                    activity.loadingContainer.setVisibility(View.GONE);
                    activity.loadingErrorContainer.setVisibility(View.VISIBLE);
                    if (!activity.isPopupShowing()) {
                        Log.i("Fastar", "Loading screen is not showing, show it now");
                        activity.loadingScreen.showAtLocation(
                                activity.mainLayout, Gravity.CENTER, 0, 0);
                        activity.loadingScreen.update();
                    }
                }
                break;
            }
            default: {
                if (activity.loadingScreen != null) {
                    activity.loadingScreen.dismiss();
                    // Cases 0 and 1 check only loadingScreen before using both containers, so
                    // createLoadingScreen must set all three again after this reset.
                    activity.loadingScreen = null;
                    activity.loadingContainer = null;
                    activity.loadingErrorContainer = null;
                    Log.i("Fastar", "FastarNativeActivity Loading screen should be hidden");
                } else {
                    Log.e("Fastar", "FastarNativeActivity Unable to hide null loading screen");
                }
                break;
            }
        }
    }
}
