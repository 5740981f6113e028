/*
 * Manages a Google Play billing client for one premium product. getInstance builds a helper with
 * its reconnector and purchase listener, initClient builds the client once a context is set,
 * startConnection connects it, and queryPurchases asks for purchases whose results reach
 * PurchaseUpdateListener. That listener hands each purchase to acknowledgeIfNeeded, which checks
 * it with verifyPurchase, reports the result to native code and acknowledges it if needed. The
 * untyped fields are shared with PurchaseUpdateListener, and what they hold depends on the
 * constructor used. initClient, startConnection, queryPurchases and acknowledgeIfNeeded all lock
 * on the helper.
 */
package com.zalvotia.wfar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingHelper {
    /**
     * The only product ID verifyPurchase accepts; a purchase counts only if its productIds or
     * productId contains this exact string.
     */
    final static String PRODUCT_ID = "zalvotia.wfar.premium_content";

    public static BillingHelper instance;

    /**
     * Only the Context constructor sets this, so after getInstance it stays null and must be
     * assigned before initClient can build a client.
     */
    public Object context;
    /**
     * Holds a PurchaseUpdateListener in billing use, which initClient requires; the Context
     * constructor stores the inflated tooltip View here instead.
     */
    public Object purchaseListener;
    /**
     * Holds the client built by initClient, or the tooltip's message view after the Context
     * constructor; every billing method casts it to the client type.
     */
    public Object billingClient;
    /**
     * Receives the raw list from onSkuDetailsResponse in billing use, or the tooltip window's
     * layout params from the Context constructor.
     */
    public Object skuDetails;

    // Listener to handle purchase verification result
    public Object purchaseVerifyListener;
    // Listener to handle sku details request result
    public Object skuDetailsListener;

    // Listener to attempt to reconnect when billing connection is lost
    public Object connectionListener;

    /**
     * Sets the shared fields up for a tooltip popup window instead of billing.
     *
     * @param context The context used to inflate the tooltip
     */
    public BillingHelper(Context context) {
        skuDetails = new WindowManager.LayoutParams();
        purchaseVerifyListener = new Rect();
        skuDetailsListener = new int[2];
        connectionListener = new int[2];
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null);
        purchaseListener = view;
        billingClient = view.findViewById(R.id.message);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) skuDetails;
        params.setTitle(BillingHelper.class.getSimpleName());
        params.packageName = context.getPackageName();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = R.style.Animation_AppCompat_Tooltip;
        // The window neither takes focus nor receives touches, so input keeps going to the window
        // beneath it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    /**
     * getInstance passes 0; any kind other than 2 or 3 creates a reconnector and a purchase
     * listener bound to this helper, which startConnection and initClient later cast and use.
     */
    public BillingHelper(int kind) {
        // Kinds 2 and 3 leave every field unset
        if (kind != 2 && kind != 3) {
            connectionListener = new BillingReconnector(this);
            purchaseListener = new PurchaseUpdateListener(this);
        }
    }

    /**
     * Return the singleton instance of BillingHelper.
     *
     * @return BillingHelper An instance of BillingHelper
     */
    public static BillingHelper getInstance() {
        // Checked once without the lock and again inside it, so only the first caller that finds
        // it null builds the helper.
        if (instance == null) {
            synchronized (BillingHelper.class) {
                if (instance == null) {
                    instance = new BillingHelper(0);
                }
            }
        }
        return instance;
    }

    public synchronized void initClient() {
        // Without a context no client is built, so startConnection returns without connecting if
        // it had none.
        if (context == null) {
            Log.e("Fastar:Billing", "BillingClient has not be initialized!");
            return;
        }
        // An earlier client has b() called on it before it is replaced, so each call discards the
        // previous client.
        if (billingClient != null) {
            ((e1.b_2) billingClient).b();
        }
        Log.i("Fastar:Billing", "BillingClient building a new client!");
        Context appContext = (Context) context;
        PurchaseUpdateListener listener = (PurchaseUpdateListener) purchaseListener;
        if (appContext == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // Kinds 2 and 3 leave purchaseListener null, which ends here with an exception instead of
        // a client.
        if (listener == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        billingClient = new e1.b_2(appContext, listener);
    }

    /**
     * Start BillingClient services and establish a connection to Google Play.
     */
    public synchronized void startConnection() {
        if (billingClient == null) {
            initClient();
            if (this.billingClient == null) {
                return;
            }
        }

        // Connection states: 1 connecting, 2 connected, 3 closed
        if (((e1.b_2) billingClient).a == 2) {
            Log.i("Fastar:Billing", "BillingClient already connected");
        } else if (((e1.b_2) billingClient).a == 1) {
            Log.i("Fastar:Billing", "BillingClient already trying to connect");
        } else {
            // A client whose state is 3 is rebuilt through initClient and the new one gets g();
            // any state other than 1, 2 or 3 passes the existing client to g() with the
            // reconnector.
            if (((e1.b_2) billingClient).a == 3) {
                initClient();
            }
            Log.i("Fastar:Billing", "BillingClient startConnection");
            ((e1.b_2) billingClient).g((BillingReconnector) connectionListener);
        }
    }

    /**
     * Query purchase records and verify whether user has purchased the
     * premium product. If the verification result is a success, user owns
     * the premium content, otherwise, they need to purchase the content.
     */
    public synchronized void queryPurchases() {
        // A missing client, or one where c() is false, only starts a connection and nothing is
        // queried, so callers must ask again later; otherwise e() gets a fresh listener bound to
        // this helper.
        if (billingClient == null || !((e1.b_2) billingClient).c()) {
            startConnection();
        } else {
            ((e1.b_2) billingClient).e(new PurchaseUpdateListener(this));
        }
    }

    /**
     * Verify that user has bought the premium content or not.
     *
     * @param purchase A user's purchase record
     * @return true if user has purchased the premium content, otherwise false
     */
    public boolean verifyPurchase(Purchase purchase) {
        boolean isPurchased;
        ArrayList<String> productIds = new ArrayList<>();
        // A productIds array takes precedence, and a single productId is read only when no array
        // is present.
        JSONObject rawPurchase = purchase.c;

        // Extract all product IDs in a user's purchase record
        if (rawPurchase.has("productIds")) {
            JSONArray jsonIds = rawPurchase.optJSONArray("productIds");
            if (jsonIds != null) {
                for (int i = 0; i < jsonIds.length(); i++) {
                    productIds.add(jsonIds.optString(i));
                }
            }
        } else if (rawPurchase.has("productId")) {
            productIds.add(rawPurchase.optString("productId"));
        }

        // Verify the purchase
        if (productIds.contains(PRODUCT_ID) && rawPurchase.optInt("purchaseState", 1) != 4) {
            isPurchased = true;
        } else {
            isPurchased = false;
        }
        Log.i("Fastar:Billing", "Purchase verification=" + isPurchased);
        // When set, the listener must be a NativeBillingCallback; native code gets the result
        // first, then the activity saves it.
        if (purchaseVerifyListener != null) {
            NativeBillingCallback nativeBilling = (NativeBillingCallback) purchaseVerifyListener;
            FastarNativeActivity.nativeOnPurchaseVerifiedResult(isPurchased, true);
            nativeBilling.activity.savePurchaseState(isPurchased);
        }
        return isPurchased;
    }

    /**
     * Check the user's purchase state and acknowledge the purchase if needed.
     *
     * @param helper   An instance of this class
     * @param purchase A user's purchase record
     */
    public static void acknowledgeIfNeeded(BillingHelper helper, Purchase purchase) {
        // Locks the same monitor as the synchronized instance methods, so acknowledging can't
        // overlap initClient replacing the client.
        synchronized (helper) {
            Log.i("Fastar", "BillingHelper handle purchase");
            boolean isValid = helper.verifyPurchase(purchase);
            boolean isPurchased = purchase.c.optInt("purchaseState", 1) != 4;
            // acknowledged defaults to true, so a record missing that field is never acknowledged.
            boolean isAcknowledged = purchase.c.optBoolean("acknowledged", true);
            if (isPurchased && isValid && !isAcknowledged) {
                JSONObject json = purchase.c;
                // Prefers the token field and falls back to purchaseToken; with neither, optString
                // yields the empty string.
                String val = json.optString("token", json.optString("purchaseToken"));
                if (val == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                // The token goes into params.b, and the request goes to the client's a() with a
                // new listener bound to the same helper.
                e1.a_2 params = new e1.a_2(1);
                params.b = val;
                PurchaseUpdateListener listener = new PurchaseUpdateListener(helper);
                ((e1.b_2) helper.billingClient).a(params, listener);
            }
        }
    }
}
