package com.zalvotia.wfar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start, run by the README's start command alone: the host has created FastarApplication;
 * this launches the manifest's launcher activity, then plays the native game's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<? extends FastarNativeActivity> controller = launch();
        shadowOf(Looper.getMainLooper()).idle();
        NDKHelper game = new NDKHelper(controller.get());
        game.loadLibrary("wfar");
        game.activity.showLoadingScreen();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("isLoadingScreenShowing: " + game.activity.isLoadingScreenShowing());
        game.activity.hideLoadingScreen();
        System.out.println("launchPurchaseFlow: " + game.launchPurchaseFlow());
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    /**
     * Launches the activity that the manifest names as launcher, as the host does. AsyncTasks run at
     * once, so the security provider's answer is on the main looper when setup idles it.
     */
    static ActivityController<? extends FastarNativeActivity> launch() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(FastarNativeActivity.class), intent)
                .setup();
    }

    /** What the native game was told: the stand-in's "wfar" log lines. */
    static List<String> game() {
        return ShadowLog.getLogsForTag("wfar").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(msg));
    }

    /** Waits for the app's own worker threads, such as the preference and icon writers. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        Assert.assertTrue(done.getAsBoolean());
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("FastarNativeActivity", 0);
    }
}
