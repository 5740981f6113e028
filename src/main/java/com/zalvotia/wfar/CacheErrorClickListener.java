/*
 * Click listener that reports to native code: mode 0 sends true to nativeCacheErrorResponse, and
 * any other mode sends false.
 */
package com.zalvotia.wfar;

import android.view.View;

public final class CacheErrorClickListener implements View.OnClickListener {
    public final int mode;

    public CacheErrorClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                FastarNativeActivity.nativeCacheErrorResponse(true);
                break;
            default:
                FastarNativeActivity.nativeCacheErrorResponse(false);
                break;
        }
    }
}
