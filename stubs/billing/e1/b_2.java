// Stand-in for the Play billing client; billing services are not rebuilt here. It answers on the main
// looper as Play does, and unpaid: it owns no purchase until a test's own call adds one to owned.
package e1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalvotia.wfar.BillingReconnector;
import com.zalvotia.wfar.PurchaseUpdateListener;

import java.util.ArrayList;
import java.util.List;

public final class b_2 {
    /** 0 new, 1 connecting, 2 connected, 3 closed. */
    public int a;
    public final List<Purchase> owned = new ArrayList<>();
    private final PurchaseUpdateListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public b_2(Context context, PurchaseUpdateListener listener) {
        this.listener = listener;
    }

    public void g(BillingReconnector reconnector) {
        a = 1;
        main.post(() -> {
            a = 2;
            reconnector.onSetupFinished(new f_2(0, ""));
        });
    }

    public boolean c() {
        return a == 2;
    }

    public void b() {
        a = 3;
    }

    public void e(PurchaseUpdateListener queried) {
        List<Purchase> purchases = new ArrayList<>(owned);
        main.post(() -> queried.onPurchasesQueried(new f_2(0, ""), purchases));
    }

    public void f(h_2 params, PurchaseUpdateListener answered) {
        ArrayList<SkuDetails> details = new ArrayList<>();
        for (String id : params.b) {
            details.add(new SkuDetails(id, params.a));
        }
        main.post(() -> answered.onSkuDetailsResponse(new f_2(0, ""), details));
    }

    public f_2 d(Activity activity, e_2 params) {
        if (!c()) {
            return new f_2(-1, "Service disconnected");
        }
        // Every launched flow is answered as a user cancel here, whereas Play's client shows its
        // purchase screen and reports the user's actual choice.
        main.post(() -> listener.onPurchasesUpdated(new f_2(1, "User cancelled"), null));
        return new f_2(0, "");
    }

    public void a(a_2 params, PurchaseUpdateListener acknowledged) {
        for (Purchase purchase : owned) {
            if (params.b.equals(purchase.c.optString("purchaseToken"))) {
                try {
                    purchase.c.put("acknowledged", true);
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        main.post(PurchaseUpdateListener::onAcknowledgeSucceeded);
    }
}
