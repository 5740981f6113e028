/*
 * Orientation listener that forwards display rotation changes to native code.
 */
package com.zalvotia.wfar;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;

public final class RotationListener extends OrientationEventListener {
    public final FastarNativeActivity activity;

    public RotationListener(FastarNativeActivity activity, Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Uses the display's rotation, not the sensor angle, so many angle changes within one
        // rotation make no native call.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Only a change from activity.mCurrRotation is forwarded, and it is stored first, so
        // native code gets one call per change.
        if (rotation != activity.mCurrRotation) {
            activity.mCurrRotation = rotation;
            // Call update rotation
            FastarNativeActivity.nativeSetRotation(rotation);
        }
    }
}
