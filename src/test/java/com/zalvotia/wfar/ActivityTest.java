/*
 * Drives FastarNativeActivity under Robolectric through the Start helpers. It checks what the
 * activity tells the native game at launch, its window flags, the cached icon, rotation reports,
 * the security provider dialog, activity results, and the loading and error screens. The game's
 * calls are read as "wfar" log lines through game(), so any step whose lines are counted clears
 * ShadowLog first. Work that the activity hands to worker threads or to the main looper is checked
 * only after awaitWorkers or idle.
 */
package com.zalvotia.wfar;

import static com.zalvotia.wfar.Start.awaitWorkers;
import static com.zalvotia.wfar.Start.game;
import static com.zalvotia.wfar.Start.idle;
import static com.zalvotia.wfar.Start.launch;
import static com.zalvotia.wfar.Start.logged;
import static com.zalvotia.wfar.Start.preferences;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @Test
    public void startTellsTheGameAndSetsUpTheWindowAndIcon() throws Exception {
        FastarNativeActivity activity = launch().get();
        // With empty preferences, the game hears that there is no purchase and that manual Play
        // Games sign-in should be tried.
        assertTrue(game().contains("nativeOnPurchaseVerifiedResult(false, false)"));
        assertTrue(game().contains("nativeSetShouldTryManualPlayGamesSignIn(true)"));
        // Only the flag bit is tested, not the whole value, because the window carries other flags
        // too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masking keeps other visibility bits out of the comparison while still requiring all
        // three of these to be set.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);

        // The asset is copied into the cache on a worker thread, so the file is compared only
        // after awaitWorkers.
        File icon = new File(activity.getCacheDir(), "images/icon.jpg");
        byte[] asset;
        try (InputStream in = activity.getAssets().open("Textures/icon512.jpg")) {
            asset = in.readAllBytes();
        }
        awaitWorkers();
        assertArrayEquals(asset, Files.readAllBytes(icon.toPath()));
    }

    @Test
    public void startReadsTheSavedKeysAndLeavesACachedIconAlone() throws Exception {
        // commit writes synchronously, so the key is stored before launch reads it.
        preferences().edit().putBoolean("saved_purchase", true).commit();
        File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images/icon.jpg");
        icon.getParentFile().mkdirs();
        // A one-byte file stands for an icon that is already cached; launch keeps it instead of
        // copying the asset over it.
        Files.write(icon.toPath(), new byte[] {7});
        launch();
        assertTrue(game().contains("nativeOnPurchaseVerifiedResult(true, false)"));
        assertTrue(game().contains("nativeSetShouldTryManualPlayGamesSignIn(true)"));
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(icon.toPath()));

        // clear drops saved_purchase, so only the sign-in key is left, and its false value reaches
        // the game.
        preferences().edit().clear().putBoolean("saved_try_sign_in", false).commit();
        // Without this, the first launch's lines would satisfy the asserts below.
        ShadowLog.clear();
        launch();
        assertTrue(game().contains("nativeOnPurchaseVerifiedResult(false, false)"));
        assertTrue(game().contains("nativeSetShouldTryManualPlayGamesSignIn(false)"));
    }

    @Test
    public void resumeSendsTheRotationThenOnlyChanges() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // OrientationEventListener enables itself only when an accelerometer exists, so one is
        // added before launch.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<? extends FastarNativeActivity> controller = launch();
        FastarNativeActivity activity = controller.get();
        // Resume sends the display rotation once, and ROTATION_0 arrives as 0.
        assertEquals(Arrays.asList("nativeSetRotation(0)"),
                game().stream().filter(line -> line.startsWith("nativeSetRotation")).toList());
        OrientationEventListener listener = activity.mOrientationEventListener;
        // mEnabled is the framework listener's private flag, so it is read by reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(listener, "mEnabled"));

        ShadowLog.clear();
        // The rotation sent comes from the display, not from the degrees passed. The first call,
        // made while the display is still at 0, sends nothing. Of the three calls made after the
        // display turns to ROTATION_90, only one line, 1, reaches the game.
        listener.onOrientationChanged(90);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        listener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
        listener.onOrientationChanged(90);
        listener.onOrientationChanged(95);
        assertEquals(Arrays.asList("nativeSetRotation(1)"), game());

        // Pause must both clear isRunning and disable the listener, so that no sensor callbacks
        // arrive while paused.
        controller.pause();
        assertFalse(activity.isRunning);
        assertFalse(ReflectionHelpers.<Boolean>getField(listener, "mEnabled"));
    }

    @Test
    public void securityProviderFailureShowsTheDialogAndRetriesOnceAfterIt() throws Exception {
        ActivityController<? extends FastarNativeActivity> controller = launch();
        FastarNativeActivity activity = controller.get();
        // The provider install at launch fails in this environment, so one error dialog is already
        // up before any step.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancelling the dialog logs the failure once the looper runs.
        dialog.cancel();
        idle();
        assertTrue(logged("Fastar", "ProviderInstaller could not be updated!"));

        controller.pause();
        // Request code 1 with RESULT_CANCELED, delivered while paused, is the dialog's answer; the
        // next resume retries the install and shows a second dialog.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Another pause and resume shows no third dialog, so the retry follows the result, not
        // every resume.
        controller.pause().resume();
        idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        ShadowLog.clear();
        // A later failure callback with code 10 only logs; the dialog count stays at 2.
        activity.onProviderInstallFailed(10, null);
        idle();
        assertTrue(logged("Fastar", "ProviderInstaller could not be updated!"));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        activity.onProviderInstalled();
        assertTrue(logged("Fastar", "ProviderInstaller up-to-date!"));
    }

    @Test
    public void activityResultsReachTheGame() throws Exception {
        FastarNativeActivity activity = launch().get();
        Intent request = new Intent("com.zalvotia.wfar.PICK");
        // Starting the activity for a result lets the shadow match the reply to request code 42.
        // The -1 and 0 in the expected lines are RESULT_OK and RESULT_CANCELED.
        activity.startActivityForResult(request, 42);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertTrue(game().contains("nativeOnActivityResult(activity, 42, -1, intent)"));
        // A null intent reaches the game as null.
        activity.onActivityResult(99, Activity.RESULT_CANCELED, null);
        assertTrue(game().contains("nativeOnActivityResult(activity, 99, 0, null)"));
    }

    @Test
    public void loadingScreenFollowsTheGameAndItsButtonsAnswerIt() throws Exception {
        ActivityController<? extends FastarNativeActivity> controller = launch();
        FastarNativeActivity activity = controller.get();
        // The loading and error screens exclude each other: showing one hides the other.
        activity.showLoadingScreen();
        assertTrue(activity.isLoadingScreenShowing());
        assertFalse(activity.isErrorScreenShowing());

        activity.showCacheInitializationError();
        assertTrue(activity.isErrorScreenShowing());
        assertFalse(activity.isLoadingScreenShowing());
        TextView text = activity.loadingErrorContainer.findViewById(R.id.textViewLoadingError);
        assertEquals(activity.getString(R.string.loading_error_installable), text.getText().toString());
        // Retry answers the game with true and continue answers with false, in click order.
        activity.loadingErrorContainer.findViewById(R.id.retryButton).performClick();
        activity.loadingErrorContainer.findViewById(R.id.continueButton).performClick();
        assertEquals(Arrays.asList("nativeCacheErrorResponse(true)", "nativeCacheErrorResponse(false)"),
                game().stream().filter(line -> line.startsWith("nativeCacheErrorResponse")).toList());

        activity.hideLoadingScreen();
        assertFalse(activity.isPopupShowing());
        // A second hide finds no screen and only logs.
        activity.hideLoadingScreen();
        assertTrue(logged("Fastar", "FastarNativeActivity Unable to hide null loading screen"));

        controller.pause();
        // While paused, the popup is not shown. After resume it is shown, and stop takes it down
        // again.
        activity.showLoadingScreen();
        assertFalse(activity.isPopupShowing());
        controller.resume();
        activity.showLoadingScreen();
        assertTrue(activity.isPopupShowing());
        controller.pause().stop();
        assertFalse(activity.isPopupShowing());
    }
}
