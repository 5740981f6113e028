/*
 * Reapplies the activity's sticky immersive mode on every system UI visibility change, whatever
 * the new visibility value is.
 */
package com.zalvotia.wfar;

import android.view.View;

public final class ImmersiveModeListener implements View.OnSystemUiVisibilityChangeListener {
    public final FastarNativeActivity activity;

    public ImmersiveModeListener(FastarNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        activity.setImmersiveSticky();
    }
}
