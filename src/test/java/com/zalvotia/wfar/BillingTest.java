package com.zalvotia.wfar;

import static com.zalvotia.wfar.Start.awaitWorkers;
import static com.zalvotia.wfar.Start.game;
import static com.zalvotia.wfar.Start.idle;
import static com.zalvotia.wfar.Start.launch;
import static com.zalvotia.wfar.Start.logged;
import static com.zalvotia.wfar.Start.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String PREMIUM = "{\"productId\":\"zalvotia.wfar.premium_content\",\"purchaseToken\":\"t1\""
            + ",\"purchaseState\":1,\"acknowledged\":false}";

    private static e1.b_2 client() {
        return (e1.b_2) BillingHelper.getInstance().billingClient;
    }

    private static List<String> billingLog() {
        return ShadowLog.getLogsForTag("Fastar:Billing").stream().map(log -> log.msg).toList();
    }

    @Test
    public void startConnectsAndAClosedClientIsRebuilt() throws Exception {
        launch();
        BillingHelper helper = BillingHelper.getInstance();
        assertTrue(logged("Fastar:Billing", "BillingHelper client connected"));
        assertTrue(logged("Fastar:Billing", "BillingHelper received purchase list size=0"));
        List<SkuDetails> details = (List<SkuDetails>) helper.skuDetails;
        assertEquals("zalvotia.wfar.premium_content", details.get(0).productId);

        // Starting again on a connected client only logs.
        helper.startConnection();
        assertTrue(logged("Fastar:Billing", "BillingClient already connected"));
        e1.b_2 old = client();
        // b() closes the client (state 3), so startConnection then builds a new client rather than
        // reusing the old one.
        old.b();
        helper.startConnection();
        assertNotSame(old, client());
        // The new client stays connecting (state 1) until idle delivers its setup answer, so a
        // third start only logs that it is trying.
        helper.startConnection();
        assertTrue(logged("Fastar:Billing", "BillingClient already trying to connect"));
        idle();
        assertTrue(client().c());
    }

    @Test
    public void failedSetupReconnectsWithDoublingDelaysUpToFifteenMinutes() throws Exception {
        launch();
        BillingHelper helper = BillingHelper.getInstance();
        BillingReconnector reconnector = (BillingReconnector) helper.connectionListener;
        e1.b_2 old = client();
        old.b();
        // A failed setup, code 3, schedules a reconnect after retryDelayMs, which is 1000 here.
        // The old client remains at 999 ms and is replaced after one more millisecond.
        reconnector.onSetupFinished(new e1.f_2(3, "unavailable"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertSame(old, client());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNotSame(old, client());
        assertTrue(client().c());

        // Each failure logs the current delay and then doubles it, capped at 900000. The first two
        // logs are 1000 and 2000. The directly set 512000 is logged, and its double, 1024000, is
        // cut to 900000, which is then logged and kept.
        reconnector.onSetupFinished(new e1.f_2(3, "unavailable"));
        reconnector.retryDelayMs = 512_000;
        reconnector.onSetupFinished(new e1.f_2(3, "unavailable"));
        reconnector.onSetupFinished(new e1.f_2(3, "unavailable"));
        assertEquals(Arrays.asList(1000L, 2000L, 512_000L, 900_000L), billingLog().stream()
                .filter(line -> line.startsWith("Will try"))
                .map(line -> Long.parseLong(line.replaceAll("\\D", ""))).toList());
        assertEquals(900_000L, reconnector.retryDelayMs);

        ShadowLog.clear();
        // A failure reported while the freshly started client is still connecting schedules no
        // retry, so no Will try line appears.
        client().b();
        helper.startConnection();
        reconnector.onSetupFinished(new e1.f_2(3, "unavailable"));
        assertFalse(billingLog().stream().anyMatch(line -> line.startsWith("Will try")));
    }

    @Test
    public void purchaseRulesAcknowledgeAndSaveTheVerdict() throws Exception {
        launch();
        awaitWorkers();
        BillingHelper helper = BillingHelper.getInstance();
        // A match on any id in productIds counts, and a verified purchase saves the key on a
        // worker thread.
        assertTrue(helper.verifyPurchase(new Purchase("{\"productIds\":[\"x\",\"zalvotia.wfar.premium_content\"]}")));
        awaitWorkers();
        assertTrue(preferences().contains("saved_purchase"));
        // A wrong product and purchaseState 4 both fail and remove the key; every verdict here
        // reaches the game with true as its second argument.
        assertFalse(helper.verifyPurchase(new Purchase("{\"productId\":\"x\"}")));
        awaitWorkers();
        assertFalse(preferences().contains("saved_purchase"));
        assertFalse(helper.verifyPurchase(
                new Purchase("{\"productId\":\"zalvotia.wfar.premium_content\",\"purchaseState\":4}")));
        awaitWorkers();
        assertEquals(Arrays.asList("nativeOnPurchaseVerifiedResult(true, true)",
                "nativeOnPurchaseVerifiedResult(false, true)", "nativeOnPurchaseVerifiedResult(false, true)"),
                game().subList(game().size() - 3, game().size()));

        Purchase purchase = new Purchase(PREMIUM);
        client().owned.add(purchase);
        BillingHelper.acknowledgeIfNeeded(helper, purchase);
        idle();
        assertTrue(purchase.c.getBoolean("acknowledged"));
        BillingHelper.acknowledgeIfNeeded(helper, purchase);
        idle();
        assertEquals(1, billingLog().stream().filter(line -> line.contains("acknowledge purchase succeeded")).count());
        awaitWorkers();
        assertTrue(preferences().contains("saved_purchase"));

        ShadowLog.clear();
        // The next launch reads the saved key and reports true, with false as the second argument.
        launch();
        assertTrue(game().contains("nativeOnPurchaseVerifiedResult(true, false)"));
    }

    @Test
    public void queriedPurchasesDecideTheSavedKey() throws Exception {
        preferences().edit().putBoolean("saved_purchase", true).commit();
        launch();
        assertTrue(game().contains("nativeOnPurchaseVerifiedResult(false, true)"));
        awaitWorkers();
        assertFalse(preferences().contains("saved_purchase"));

        client().owned.add(new Purchase(PREMIUM));
        BillingHelper.getInstance().queryPurchases();
        idle();
        assertTrue(game().contains("nativeOnPurchaseVerifiedResult(true, true)"));
        awaitWorkers();
        assertTrue(preferences().contains("saved_purchase"));

        ShadowLog.clear();
        // A query error, code 6, only logs: nothing reaches the game and the saved key stays.
        new PurchaseUpdateListener(BillingHelper.getInstance()).onPurchasesQueried(new e1.f_2(6, "error"), null);
        assertTrue(logged("Fastar:Billing", "Error receiving purchases: error"));
        assertTrue(game().isEmpty());
        assertTrue(preferences().contains("saved_purchase"));
    }

    @Test
    public void purchaseUpdatesAreHandledByCode() throws Exception {
        launch();
        PurchaseUpdateListener listener = (PurchaseUpdateListener) BillingHelper.getInstance().purchaseListener;
        ShadowLog.clear();
        // Code 0 with a premium purchase reports it at once, with no idle needed.
        listener.onPurchasesUpdated(new e1.f_2(0, ""), Collections.singletonList(new Purchase(PREMIUM)));
        assertEquals(Arrays.asList("nativeOnPurchaseVerifiedResult(true, true)"), game());

        // Code 1 is followed by a new purchase query, whose answer arrives after idle.
        listener.onPurchasesUpdated(new e1.f_2(1, "cancelled"), null);
        idle();
        assertTrue(logged("Fastar:Billing", "BillingHelper received purchase list size=0"));

        // Any other code, 7 here, is logged with its code and message.
        listener.onPurchasesUpdated(new e1.f_2(7, "owned"), null);
        assertTrue(logged("Fastar:Billing", "Error with purchase: responseCode=7 owned"));
    }

    @Test
    public void purchaseFlowLaunchesOnlyWithDetailsAndAConnectedClient() throws Exception {
        NDKHelper game = new NDKHelper(launch().get());
        String error = RuntimeEnvironment.getApplication().getString(R.string.purchase_flow_error);
        assertTrue(game.launchPurchaseFlow());
        idle();
        assertTrue(logged("Fastar:Billing", "User cancelled billing purchase"));
        assertEquals(0, ShadowToast.shownToastCount());

        // On a closed client, the flow fails with a toast and the helper starts a new connection,
        // so the current client is connecting (state 1).
        client().b();
        assertFalse(game.launchPurchaseFlow());
        assertEquals(1, client().a);
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        idle();
        ShadowLog.clear();
        // Without product details, the flow fails even on a connected client: it calls
        // startConnection, which logs already connected, and toasts again.
        BillingHelper.getInstance().skuDetails = null;
        assertFalse(game.launchPurchaseFlow());
        assertTrue(logged("Fastar:Billing", "BillingClient already connected"));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void terminateDropsTheListenersAndEndsTheClient() throws Exception {
        launch();
        BillingHelper helper = BillingHelper.getInstance();
        e1.b_2 client = client();
        // onTerminate drops both listeners, closes the client (state 3), and leaves getInstance to
        // return a different helper.
        RuntimeEnvironment.getApplication().onTerminate();
        assertNull(helper.purchaseVerifyListener);
        assertNull(helper.skuDetailsListener);
        assertEquals(3, client.a);
        assertNotSame(helper, BillingHelper.getInstance());
    }

    @Test
    public void otherConstructorsSetUpATooltipOrNothing() throws Exception {
        // The tooltip layout is appcompat's, so it is inflated in an appcompat theme.
        BillingHelper tooltip = new BillingHelper(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat));
        // This constructor puts the tooltip's message view in billingClient and its window
        // parameters in skuDetails, so what these fields hold depends on which constructor was
        // used.
        assertEquals(R.id.message, ((TextView) tooltip.billingClient).getId());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) tooltip.skuDetails;
        assertEquals("BillingHelper", params.getTitle());
        assertEquals(R.style.Animation_AppCompat_Tooltip, params.windowAnimations);
        assertEquals(1002, params.type);
        // Kinds 2 and 3 leave both listeners null, while kind 0 installs a BillingReconnector.
        for (int kind : new int[] {2, 3}) {
            BillingHelper unset = new BillingHelper(kind);
            assertNull(unset.connectionListener);
            assertNull(unset.purchaseListener);
        }
        assertTrue(new BillingHelper(0).connectionListener instanceof BillingReconnector);
    }
}
