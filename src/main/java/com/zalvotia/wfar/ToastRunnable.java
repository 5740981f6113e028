/*
 * Runnable that shows one of three long error toasts chosen by messageId.
 */
package com.zalvotia.wfar;

import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final int messageId;
    public final NDKHelper helper;

    public ToastRunnable(NDKHelper helper, int messageId) {
        this.messageId = messageId;
        this.helper = helper;
    }

    @Override
    public void run() {
        // 0 shows the sign-in error and 1 the purchase flow error; any other value falls back to
        // the share sheet error.
        switch (messageId) {
            case 0: {
                Toast.makeText(helper.activity, helper.activity.getString(R.string.sign_in_error_text),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 1: {
                Toast.makeText(helper.activity, helper.activity.getString(R.string.purchase_flow_error),
                        Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                Toast.makeText(helper.activity, helper.activity.getString(R.string.share_sheet_open_error),
                        Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
