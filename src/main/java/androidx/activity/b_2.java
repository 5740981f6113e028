package androidx.activity;

import com.zalvotia.wfar.BillingReconnector;

/**
 * Posted by BillingReconnector.scheduleReconnect: when it runs, the billing client connects again.
 * The kind that the reconnector passes (2) names this task; it has no other.
 */
public final class b_2 implements Runnable {
    public final BillingReconnector reconnector;

    public b_2(BillingReconnector reconnector, int kind) {
        this.reconnector = reconnector;
    }

    @Override
    public void run() {
        reconnector.helper.startConnection();
    }
}
