/*
 * Runnable that, when run, passes its stored handlerId to helper.RunOnUiThreadHandler.
 */
package com.zalvotia.wfar;

public final class UiThreadRunnable implements Runnable {
    public final NDKHelper helper;
    public final long handlerId;

    public UiThreadRunnable(NDKHelper helper, long handlerId) {
        this.helper = helper;
        this.handlerId = handlerId;
    }

    @Override
    public void run() {
        helper.RunOnUiThreadHandler(handlerId);
    }
}
