// Stand-in for the Play billing library's purchase record; billing services are not rebuilt here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    /** The purchase as Play sends it: productId or productIds, purchaseState, purchaseToken, acknowledged. */
    public final JSONObject c;

    /**
     * Takes only JSON here, whereas the library's Purchase also takes a signature.
     */
    public Purchase(String json) throws JSONException {
        c = new JSONObject(json);
    }
}
