/*
 * Java side of calls made from native code, bound to the FastarNativeActivity passed to the
 * constructor. It covers URL coding, app and library info, safe-area insets, string resources,
 * audio, vibration, browser and share intents, and purchase launching. launchPurchaseFlow reads
 * the SKU details cached on the shared BillingHelper and, under its lock, builds flow parameters
 * for the first SKU. If the launch does not succeed, it may restart the connection, and it shows
 * an error toast. The static loadedSO flag, set by loadLibrary, gates runOnUIThread. That method
 * wraps a value from native code in a runnable and posts it to the UI thread.
 */
package com.zalvotia.wfar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.common.wrappers.InstantApps;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods used by native code.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class NDKHelper
{
	/**
	 * Static, so one successful loadLibrary counts for every helper instance; nothing resets it.
	 */
	private static boolean loadedSO = false;

	//This is the root FastarNativeActivity we need access to
	final FastarNativeActivity activity;
	public NDKHelper(Activity instance){
		// The cast is unchecked here: any other activity type throws ClassCastException.
		activity = (FastarNativeActivity) instance;
	}

	//When loading library from other library, you might need to call this function to make sure SO is properly loaded
	public static Boolean checkSOLoaded()
	{
		if (!loadedSO)
		{
			Log.e("NDKHelper",
					"--------------------------------------------\n" +
							".so has not been loaded. To use JUI helper, please initialize with \n" +
							"NDKHelper::Init( Activity* activity, const char* helper_class_name, const char* native_soname);\n" +
							"--------------------------------------------\n");
			return false;
		}
		return true;
	}

	/**
	 * If startActivity throws, for example because no app handles the link, a toast reports it on
	 * the UI thread and the error does not reach native code.
	 */
	private void openInBrowser(final Uri uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(intent);
		} catch (Throwable err) {
			activity.runOnUiThread(new BrowserErrorToast(this, uri));
		}
	}

	/**
	 * Form-style decoding turns + into spaces and %XX sequences into bytes, so a%20b+c becomes "a
	 * b c". On the encoding-exception path the input is returned unchanged. Malformed escapes such
	 * as %zz throw IllegalArgumentException, which is not caught here.
	 */
	public String UriDecode(String encodedString) {
		try {
			return URLDecoder.decode(encodedString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(FastarNativeActivity.TAG, "Unable to URL decode string");
		}
		return encodedString;
	}

	/**
	 * Form-style encoding: a space becomes +, so "a b&c" becomes a+b%26c.
	 */
	public String UriEncode(String toEncode) {
		try {
			return URLEncoder.encode(toEncode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(FastarNativeActivity.TAG, "Unable to URL encode string");
		}
		return toEncode;
	}

	/**
	 * Reaches android.os.Debug.dumpReferenceTables by reflection, instantiating Debug through its
	 * private constructor. Any reflection failure is only logged.
	 */
	public void dumpReferenceTables(){
		try{
			Log.i(FastarNativeActivity.TAG,"dumpReferenceTables");
			Class cDebug = Class.forName("android.os.Debug");
			Method mDumpReferenceTables = cDebug.getDeclaredMethod("dumpReferenceTables");

			Constructor c = cDebug.getDeclaredConstructor();
			c.setAccessible(true);
			Object oDebug = c.newInstance();

			mDumpReferenceTables.invoke(oDebug);
		}catch(Exception e){
			Log.i(FastarNativeActivity.TAG,"exception="+e.getMessage());
		}
	}

	/**
	 * Returns "(unknown)" when the package lookup fails.
	 */
	public String getApplicationName() {
		ApplicationInfo applicationInfo;
		PackageManager packageManager = activity.getPackageManager();
		try {
			applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		final String applicationName = (String)(applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
		return applicationName;
	}

	public String getNativeLibraryDirectory(Context context) {
		ApplicationInfo ai = activity.getApplicationInfo();
        Log.w("NDKHelper", "ai.nativeLibraryDir:"+ai.nativeLibraryDir);
		// A non-system app, or an updated system app, gets its own native library directory. Only
		// a system app that has not been updated gets /system/lib/.
		if ( ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) ||
                ((ai.flags & ApplicationInfo.FLAG_SYSTEM) ==0)) {
            return ai.nativeLibraryDir;
		}
        return "/system/lib/";
	}

	/**
	 * Returns 0 until the decor view and its root insets exist, for example before the window is
	 * attached. On Android 11+ it returns the system-bar inset regardless of visibility, so hidden
	 * immersive bars still count. Earlier versions return the larger of the cutout safe inset
	 * (Android 9+ only) and the stable inset. For example, cutout 0 and stable 48 gives 48.
	 */
	public int getSafeInsetBottom() {
		View root = activity.getWindow().getDecorView();
		if (root == null) return 0;
		WindowInsets insets = root.getRootWindowInsets();
		if (insets == null) return 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Insets cutout = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			return cutout.bottom;
		}
		int cutout = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout displayCutout = insets.getDisplayCutout();
			if (displayCutout != null)
				cutout = displayCutout.getSafeInsetBottom();
		}
		return Math.max(cutout, insets.getStableInsetBottom());
	}

	/**
	 * Same rules as getSafeInsetBottom, for the left edge.
	 */
	public int getSafeInsetLeft() {
		View root = activity.getWindow().getDecorView();
		if (root == null) return 0;
		WindowInsets insets = root.getRootWindowInsets();
		if (insets == null) return 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Insets cutout = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			return cutout.left;
		}
		int cutout = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout displayCutout = insets.getDisplayCutout();
			if (displayCutout != null)
				cutout = displayCutout.getSafeInsetLeft();
		}
		return Math.max(cutout, insets.getStableInsetLeft());
	}

	/**
	 * Same rules as getSafeInsetBottom, for the right edge.
	 */
	public int getSafeInsetRight() {
		View root = activity.getWindow().getDecorView();
		if (root == null) return 0;
		WindowInsets insets = root.getRootWindowInsets();
		if (insets == null) return 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Insets cutout = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			return cutout.right;
		}
		int cutout = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout displayCutout = insets.getDisplayCutout();
			if (displayCutout != null)
				cutout = displayCutout.getSafeInsetRight();
		}
		return Math.max(cutout, insets.getStableInsetRight());
	}

	/**
	 * Same rules as getSafeInsetBottom, for the top edge.
	 */
	public int getSafeInsetTop() {
		View root = activity.getWindow().getDecorView();
		if (root == null) return 0;
		WindowInsets insets = root.getRootWindowInsets();
		if (insets == null) return 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Insets cutout = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			return cutout.top;
		}
		int cutout = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout displayCutout = insets.getDisplayCutout();
			if (displayCutout != null)
				cutout = displayCutout.getSafeInsetTop();
		}
		return Math.max(cutout, insets.getStableInsetTop());
	}

  /**
   * Resolves a string resource by name at runtime. An unknown name gives id 0 and an empty string.
   */
  public String getStringResource(String name) {
		String stringValue = "";
		final int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
		if (id != 0) {
			stringValue = (String)activity.getResources().getText(id);
		}
		return stringValue;
	}

	/**
	 * The file is read by showShareSheet.
	 */
	public File getVictoryImageFile() {
		File cacheDir = new File(activity.getApplicationContext().getCacheDir(), "images");
		return new File(cacheDir, "fastar.jpg");
	}

	/**
	 * isMusicActive reports whether any music stream is playing on the device.
	 */
	public boolean isAudioPlayingExternally() {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isMusicActive();
    }
    
    /**
     * Returns true only when the client accepted the flow for the first cached SKU. Missing or
     * empty details, or a client that is absent or fails its c() check, trigger startConnection.
     * Every false return also posts the purchase-error toast.
     */
    public boolean launchPurchaseFlow() {
        boolean launchSuccessful = false;
        final BillingHelper helper = BillingHelper.getInstance();
		final List<SkuDetails> details = (List<SkuDetails>) helper.skuDetails;
		if(details != null && !details.isEmpty()) {
			final SkuDetails productDetails = details.get(0);
			// The client is checked and used under the same lock that BillingReconnector and the
			// activity take, so it is not replaced between the check and the call.
			synchronized (helper) {
				if (helper.billingClient != null && ((e1.b_2) helper.billingClient).c()) {
					final e1.c_2 newBuilder = new e1.c_2();
					final ArrayList<SkuDetails> mutableList = new ArrayList<SkuDetails>();
					mutableList.add(productDetails);
					newBuilder.a = mutableList;
					final e1.e_2 billingFlowParams = newBuilder.a();
					final e1.f_2 result = ((e1.b_2) helper.billingClient).d(activity, billingFlowParams);
					// An a field of 0 counts as success, the same test BillingReconnector applies
					// to setup results.
					if (result.a == 0) {
						Log.i(FastarNativeActivity.TAG, "BillingHelper launched purchase flow");
						launchSuccessful = true;
					} else {
						Log.e(FastarNativeActivity.TAG, "Error launching purchase flow" + result.b);
					}
				} else {
					//Something is wrong, maybe we need to reconnect?
					Log.e("Fastar:Billing", "BillingHelper unable to launch purchase screen because BillingClient is not connected");
					helper.startConnection();
				}
			}
		} else {
			Log.e("Fastar:Billing", "Unable to launch purchase flow. No Skus available to purchase!");
			//Something is wrong, maybe we need to reconnect?
			helper.startConnection();
		}
        if(!launchSuccessful) {
            showLaunchPurchaseFlowError();
        }
        return launchSuccessful;
    }
	
	public void loadLibrary(String libNameWithoutLibPrefix) {
		// An empty name is ignored and leaves loadedSO unchanged. A failed load throws before the
		// flag is set.
		if (!libNameWithoutLibPrefix.isEmpty()) {
			System.loadLibrary(libNameWithoutLibPrefix);
			loadedSO = true;
		}
	}
	
	public native void RunOnUiThreadHandler(long handler);
	
	/**
	 * Until loadLibrary has succeeded, the call only logs an error and posts nothing.
	 */
	public void runOnUIThread(long runnable) {
		if (checkSOLoaded()) {
			activity.runOnUiThread(new UiThreadRunnable(this, runnable));
		}
	}

	public void setManualGooglePlaySignInAttempted() {
		// Instant apps skip the save; otherwise it runs on a background thread.
		if(!isInstantApp()) {
			final Thread saverThread = new SignInResetThread(this);
			saverThread.start();
		}
	}

	public void showCiabWebsite() {
		final Uri site = Uri.parse("https://studio.example");
		openInBrowser(site);
	}

	public void showGooglePlayListing() {
		final Uri site = Uri.parse("https://play.google.com/store/apps/details?id=com.zalvotia.wfar");
		openInBrowser(site);
	}

	public void showPrivacyPolicy() {
		final Uri site = Uri.parse("https://studio.example/policy/privacy.html");
		openInBrowser(site);
	}

	/**
	 * With includeImage and an existing victory image, it shares that image as image/jpeg through
	 * the FileProvider, granting read access. Otherwise it uses text/plain and, outside instant
	 * apps, attaches the cached icon as clip data. The link, subject and title are always added.
	 * Instant apps on Android 14+ start the send intent directly; everyone else goes through a
	 * chooser. Any outer failure ends in toast 2 on the UI thread.
	 */
	public void showShareSheet(final boolean includeImage) {
		try {
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			boolean imageAdded = false;
			if (includeImage) {
				try {
						File imageFile = getVictoryImageFile();
						if (imageFile.exists()) {
								Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.zalvotia.wfar.fileprovider", imageFile);
								sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
								sendIntent.setClipData(ClipData.newUri(activity.getApplicationContext().getContentResolver(), "Fastar!", uri));
								sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								sendIntent.setType("image/jpeg");
								imageAdded = true;
						} else {
								Log.e(FastarNativeActivity.TAG, "Requested to add high score to share sheet intent but it did not exist");
						}
				} catch (final Exception e) {
						Log.e(FastarNativeActivity.TAG, "Unable to add high score to share sheet intent " + e.getMessage(), e);
				}
			}
			// Reached when no image was requested, the file was absent, or attaching it threw.
			if (!imageAdded) {
				sendIntent.setType("text/plain");
				if(!isInstantApp()) {
					try {
						final File iconFile = getCachedIconFile();
						if(iconFile.exists()) {
							final Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.zalvotia.wfar.fileprovider", iconFile);
							sendIntent.setClipData(ClipData.newUri(activity.getApplicationContext().getContentResolver(), "Fastar!", uri));
							sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					} catch (Exception e) {
						Log.e(FastarNativeActivity.TAG, "Unable to add image to share sheet intent " + e.getMessage(), e);
					}
				}
			}
			sendIntent.putExtra(Intent.EXTRA_TEXT, "https://studio.example/fastar");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Can you beat my score in Fastar!?");
			sendIntent.putExtra(Intent.EXTRA_TITLE, "Fastar!");
			if (isInstantApp() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				activity.startActivity(sendIntent);
			} else {
				final Intent chooser = Intent.createChooser(sendIntent, "Tell a Friend!");
				activity.startActivity(chooser);
			}
		} catch (final Exception e) {
			Log.e(FastarNativeActivity.TAG, "Unable to show share sheet " + e.getMessage(), e);
			activity.runOnUiThread(new ToastRunnable(this, 2));
		}
	}

	/**
	 * One 500 ms vibration at default amplitude; below API 26 the duration-only overload is used.
	 */
	public void vibrate() {
		Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
            //deprecated in API 26
			v.vibrate(500);
		}
	}

	/**
	 * densityDpi is the density bucket, for example 480 on an xxhdpi screen. getContentScaleFactor
	 * gives the matching scale, 480 / 160 = 3.0.
	 */
	public int getBaseDPI() {
		return activity.getApplicationContext().getResources().getDisplayMetrics().densityDpi;
	}

	public File getCachedIconFile() {
		return activity.getCachedIconFile();
	}

	public float getContentScaleFactor() {
		return activity.getApplicationContext().getResources().getDisplayMetrics().density;
	}

    public boolean isInstantApp() {
		return InstantApps.isInstantApp(activity.getApplicationContext());
	}

	public boolean moveTaskToBack() {
		// Passing true moves the task back whichever activity is on top. The return value says
		// whether it moved.
		return activity.moveTaskToBack(true);
	}

	public void queryInventory() {
		BillingHelper helper = BillingHelper.getInstance();
		helper.queryPurchases();
	}

	public void showLaunchPurchaseFlowError() {
		// ToastRunnable takes a message number: 1 here, 0 for sign-in errors, 2 for share
		// failures.
		activity.runOnUiThread(new ToastRunnable(this, 1));
	}

	public void showPlayGamesAuthenticationError() {
		activity.runOnUiThread(new ToastRunnable(this, 0));
	}
}
