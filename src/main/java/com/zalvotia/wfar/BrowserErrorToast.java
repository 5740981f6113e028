/*
 * Runnable that shows a long toast built from browser_open_error, formatted with the uri's string
 * form; uri must be non-null, since toString is called on it.
 */
package com.zalvotia.wfar;

import android.net.Uri;
import android.widget.Toast;

public final class BrowserErrorToast implements Runnable {
    public final NDKHelper helper;
    public final Uri uri;

    public BrowserErrorToast(NDKHelper helper, Uri uri) {
        this.helper = helper;
        this.uri = uri;
    }

    @Override
    public void run() {
        Toast.makeText(helper.activity, helper.activity.getString(R.string.browser_open_error, uri.toString()),
                Toast.LENGTH_LONG).show();
    }
}
