package com.zalvotia.wfar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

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
        idle();
        NDKHelper game = new NDKHelper(controller.get());
        game.loadLibrary("wfar");
        game.activity.showLoadingScreen();
        idle();
        System.out.println("isLoadingScreenShowing: " + game.activity.isLoadingScreenShowing());
        game.activity.hideLoadingScreen();
        System.out.println("launchPurchaseFlow: " + game.launchPurchaseFlow());
        idle();
        controller.pause().stop().destroy();
    }

    /**
     * Launches the activity that the manifest names as launcher, as the host does. AsyncTasks run at
     * once, so the security provider's answer is on the main looper when setup idles it.
     */
    static ActivityController<? extends FastarNativeActivity> launch() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // The launcher is read from the manifest rather than named directly. asSubclass throws
        // ClassCastException if the launcher is not a FastarNativeActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(FastarNativeActivity.class), intent)
                .setup();
    }

    /** Runs what is due on the main looper, as the app's own posts and the billing stand-in's answers. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the native game was told: the stand-in's "wfar" log lines. */
    static List<String> game() {
        // Lines come in log order and include those from earlier steps unless ShadowLog.clear ran.
        return ShadowLog.getLogsForTag("wfar").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    static boolean logged(String tag, String msg) {
        // Matches the whole message exactly; a message that only contains msg does not count.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(msg));
    }

    /** Waits for the app's own worker threads, the preference and icon writers, to end. */
    static void awaitWorkers() throws InterruptedException {
        // Joins only threads of these three types that are alive when the snapshot is taken; a
        // thread started after it is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PurchaseStateSaver || thread instanceof SignInResetThread
                    || thread instanceof IconCacheThread) {
                thread.join();
            }
        }
    }

    static SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE; the tests read the activity's saved keys from this file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("FastarNativeActivity", 0);
    }
}
