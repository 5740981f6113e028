/*
 * Wraps one BillingReconnector so that a posted, possibly delayed, run calls its helper's
 * startConnection; the runnable keeps no state of its own.
 */
package com.zalvotia.wfar;

/**
 * Posted by BillingReconnector.scheduleReconnect: when it runs, the billing client connects again.
 */
public final class ReconnectRunnable implements Runnable {
    public final BillingReconnector reconnector;

    public ReconnectRunnable(BillingReconnector reconnector) {
        this.reconnector = reconnector;
    }

    @Override
    public void run() {
        reconnector.helper.startConnection();
    }
}
