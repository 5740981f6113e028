package com.zalvotia.wfar;

import static com.zalvotia.wfar.Start.awaitWorkers;
import static com.zalvotia.wfar.Start.game;
import static com.zalvotia.wfar.Start.idle;
import static com.zalvotia.wfar.Start.launch;
import static com.zalvotia.wfar.Start.logged;
import static com.zalvotia.wfar.Start.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NDKHelperTest {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void textAndResources() throws Exception {
        NDKHelper game = new NDKHelper(launch().get());
        // Encoding is form style, turning a space into + and & into %26, and decoding reverses it.
        assertEquals("a+b%26c", game.UriEncode("a b&c"));
        assertEquals("a b&c", game.UriDecode("a+b%26c"));
        assertEquals("Unable to sign in to Play Games.", game.getStringResource("sign_in_error_text"));
        // An unknown resource name yields an empty string rather than an exception.
        assertEquals("", game.getStringResource("no_such_string"));
        assertEquals("Fastar", game.getApplicationName());
    }

    @Test
    public void deviceFacts() throws Exception {
        // xxhdpi sets 480 dpi, a scale of 3.0, before any activity is built.
        RuntimeEnvironment.setQualifiers("xxhdpi");
        // Built through create alone, this activity has no window insets yet, so the top inset
        // reads 0.
        NDKHelper unattached = new NDKHelper(Robolectric.buildActivity(FastarNativeActivity.class).create().get());
        assertEquals(0, unattached.getSafeInsetTop());
        // Robolectric shows no system bars unless asked: a status bar and a three-button navigation bar.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        // SystemUi is internal to Robolectric, so it and its nested enum values are reached by
        // reflection.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"),
                "setBehavior",
                ClassParameter.from(Class.forName(systemUi.getName() + "$StatusBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR")),
                ClassParameter.from(Class.forName(systemUi.getName() + "$NavigationBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUi, "THREE_BUTTON_NAVIGATION")));
        FastarNativeActivity activity = launch().get();
        NDKHelper game = new NDKHelper(activity);
        assertEquals(480, game.getBaseDPI());
        assertEquals(3.0f, game.getContentScaleFactor(), 0f);
        // The helper's insets are compared with system bar insets taken while ignoring visibility,
        // since the activity hides its bars.
        Insets bars = activity.getWindow().getDecorView().getRootWindowInsets()
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        assertEquals(bars.top, game.getSafeInsetTop());
        assertEquals(bars.bottom, game.getSafeInsetBottom());
        assertEquals(bars.left, game.getSafeInsetLeft());
        assertEquals(bars.right, game.getSafeInsetRight());

        ApplicationInfo info = activity.getApplicationInfo();
        // A plain app gets its own nativeLibraryDir, a system app gets /system/lib/, and an
        // updated system app gets nativeLibraryDir again.
        assertEquals(info.nativeLibraryDir, game.getNativeLibraryDirectory(activity));
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        assertEquals("/system/lib/", game.getNativeLibraryDirectory(activity));
        info.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertEquals(info.nativeLibraryDir, game.getNativeLibraryDirectory(activity));

        assertFalse(game.isAudioPlayingExternally());
        // External audio follows AudioManager's music-active flag.
        shadowOf(activity.getSystemService(AudioManager.class)).setIsMusicActive(true);
        assertTrue(game.isAudioPlayingExternally());
        assertFalse(game.isInstantApp());
        assertTrue(game.moveTaskToBack());
        // dumpReferenceTables is checked only through its log line.
        game.dumpReferenceTables();
        assertTrue(logged("Fastar", "dumpReferenceTables"));
    }

    @Test
    public void vibrateIsAOneShotOf500Ms() throws Exception {
        FastarNativeActivity activity = launch().get();
        new NDKHelper(activity).vibrate();
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void runOnUIThreadWaitsForTheLibraryThenRunsOnTheUiThread() throws Exception {
        // loadedSO is static, so it is reset here to test the state before any library is loaded,
        // whatever earlier tests did.
        ReflectionHelpers.setStaticField(NDKHelper.class, "loadedSO", false);
        NDKHelper game = new NDKHelper(launch().get());
        // Calls made before wfar is loaded, including those after loading an empty name, never
        // reach the game, even after idle.
        game.runOnUIThread(7);
        game.loadLibrary("");
        game.runOnUIThread(8);
        idle();
        assertFalse(game().stream().anyMatch(line -> line.startsWith("RunOnUiThreadHandler")));

        // Once wfar is loaded, a call from another thread is posted to the main looper and runs
        // only when that looper idles.
        game.loadLibrary("wfar");
        Thread nativeThread = new Thread(() -> game.runOnUIThread(9));
        nativeThread.start();
        nativeThread.join();
        assertFalse(game().contains("RunOnUiThreadHandler(9)"));
        idle();
        assertTrue(game().contains("RunOnUiThreadHandler(9)"));
    }

    private static void assertOpened(String page) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(page), intent.getData());
    }

    @Test
    public void webPagesOpenOrToastTheirAddress() throws Exception {
        NDKHelper game = new NDKHelper(launch().get());
        game.showCiabWebsite();
        assertOpened("https://studio.example");
        game.showGooglePlayListing();
        assertOpened("https://play.google.com/store/apps/details?id=com.zalvotia.wfar");
        game.showPrivacyPolicy();
        assertOpened("https://studio.example/policy/privacy.html");
        // With checkActivities(true), a start with no handler throws, and the helper toasts the
        // address instead.
        shadowOf(app()).checkActivities(true);
        game.showPrivacyPolicy();
        assertEquals("Unable to open https://studio.example/policy/privacy.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSheetSendsTheVictoryImageOrTheTextWithTheIcon() throws Exception {
        FastarNativeActivity activity = launch().get();
        NDKHelper game = new NDKHelper(activity);
        File image = game.getVictoryImageFile();
        // Waiting lets launch's icon copy finish before this test adds its own file to the same
        // cache folder.
        awaitWorkers();
        assertTrue(image.createNewFile());

        // When the image is present, it is shared through the file provider as both EXTRA_STREAM
        // and clip data, with read permission granted.
        game.showShareSheet(true);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = Uri.parse("content://com.zalvotia.wfar.fileprovider/images/fastar.jpg");
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The text share carries the icon's provider URI as clip data and the studio page as its
        // text.
        game.showShareSheet(false);
        send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.parse("content://com.zalvotia.wfar.fileprovider/images/icon.jpg"),
                send.getClipData().getItemAt(0).getUri());
        assertEquals("https://studio.example/fastar", send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(image.delete());
        // A missing image makes even an image request fall back to the text share.
        game.showShareSheet(true);
        send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());

        shadowOf(app()).checkActivities(true);
        // When no activity can take the chooser, a toast replaces it.
        game.showShareSheet(true);
        assertEquals(app().getString(R.string.share_sheet_open_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualSignInAttemptIsRememberedForTheNextStart() throws Exception {
        // The attempt is saved on a worker thread, and the next launch reports false.
        new NDKHelper(launch().get()).setManualGooglePlaySignInAttempted();
        awaitWorkers();
        assertTrue(preferences().contains("saved_try_sign_in"));
        ShadowLog.clear();
        launch();
        assertTrue(game().contains("nativeSetShouldTryManualPlayGamesSignIn(false)"));
    }

    @Test
    public void errorToastsAndInventoryQuery() throws Exception {
        NDKHelper game = new NDKHelper(launch().get());
        game.showLaunchPurchaseFlowError();
        assertEquals(app().getString(R.string.purchase_flow_error), ShadowToast.getTextOfLatestToast());
        game.showPlayGamesAuthenticationError();
        assertEquals(app().getString(R.string.sign_in_error_text), ShadowToast.getTextOfLatestToast());
        ShadowLog.clear();
        // queryInventory starts a purchase query, whose answer needs idle.
        game.queryInventory();
        idle();
        assertTrue(logged("Fastar:Billing", "BillingHelper received purchase list size=0"));
    }
}
