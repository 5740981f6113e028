/*
 * Hosts the native game. It loads the wfar library, wires billing callbacks into the shared
 * BillingHelper, and forwards activity results, rotation and saved purchase state to native
 * methods. onCreate starts an asynchronous security-provider install. Outside instant apps it also
 * seeds native code with the saved purchase and sign-in flags. It registers listeners on the
 * helper before starting its connection, and caches the icon in the background. A resolvable
 * provider failure shows a dialog; that dialog's result sets retryProviderInstall, which
 * onPostResume consumes. Loading, error and hide requests for the popup are posted to the UI
 * thread as LoadingScreenRunnable modes 0, 1 and 2.
 */
package com.zalvotia.wfar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.wrappers.InstantApps;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;

public class FastarNativeActivity extends NativeActivity implements ProviderInstaller.ProviderInstallListener {
	public final static String TAG               = "Fastar";
    private final static int ERROR_DIALOG_REQUEST_CODE = 1;

	/**
	 * Two separate NativeBillingCallback instances fill the purchase-verify and SKU-details roles.
	 * Both are handed to the helper in onCreate.
	 */
	private final PurchaseVerifyListener purchaseVerificationCallback = new NativeBillingCallback(this);
	private final SkuDetailsListener inAppPurchaseAvailableCallback = new NativeBillingCallback(this);
	/**
	 * Set when a result for request code 1 arrives. onPostResume reads and clears it, so the
	 * install is retried once, after the activity is back in front.
	 */
	private boolean retryProviderInstall;
	/**
	 * True when the saved-purchase key exists. The sign-in flag below is true only while the
	 * try-sign-in key is absent.
	 */
	private boolean hasSavedPurchase;
	private boolean shouldTryManualGooglePlayGamesSignIn;
	PopupWindow loadingScreen;
	LinearLayout loadingContainer;
	LinearLayout loadingErrorContainer;
	LinearLayout mainLayout;

	/**
	 * True between onResume and onPause.
	 */
	boolean isRunning;
	OrientationEventListener mOrientationEventListener;
	int mCurrRotation;

	static {
		// Loaded in the static initialiser so the native methods declared below resolve before any
		// lifecycle callback uses them.
		System.loadLibrary("wfar");
	}

	private void checkSharedPreferances() {
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		//Check for a saved purchase and whether the user has already tried a manual Play Games sign in.
		hasSavedPurchase = sharedPref.contains(getString(R.string.saved_purchase_key));
		shouldTryManualGooglePlayGamesSignIn = !sharedPref.contains(getString(R.string.saved_try_sign_in_key));
	}

	/**
	 * Builds the popup only once; later calls do nothing while loadingScreen is non-null. It
	 * attaches retry (0) and continue (1) click handlers only to the buttons that are found.
	 */
	final void createLoadingScreen() {
		if(loadingScreen == null) {
			LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			View popupView = layoutInflater.inflate(R.layout.loading_screen, null);
			loadingScreen = new PopupWindow(
					popupView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
			mainLayout = new LinearLayout(this);
			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			// An empty LinearLayout is installed as the content view first, so showAtLocation has
			// an attached anchor to centre the popup on.
			this.setContentView(mainLayout, params);
			loadingScreen.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
			loadingScreen.update();
			loadingContainer = popupView.findViewById(R.id.loadingContainer);
			loadingErrorContainer = popupView.findViewById(R.id.errorContainer);
			Button retryButton = loadingErrorContainer.findViewById(R.id.retryButton);
			Button continueButton = loadingErrorContainer.findViewById(R.id.continueButton);
			if(retryButton != null) {
				retryButton.setOnClickListener(new CacheErrorClickListener(0));
			} if(continueButton != null) {
				continueButton.setOnClickListener(new CacheErrorClickListener(1));
			}
		}
	}

	/**
	 * Runs on every onResume. It pushes the current display rotation to native code and creates a
	 * new RotationListener, which is enabled only if the device can detect orientation. onPause
	 * disables it.
	 */
	private void initOrientation () {
		int rotation = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		nativeSetRotation(rotation);
		mCurrRotation = rotation;
		mOrientationEventListener = new RotationListener(this, this);
		// start listening
		if (mOrientationEventListener.canDetectOrientation())
			mOrientationEventListener.enable();
	}

	final void onProviderInstallerNotAvailable() {
		// This is reached if the provider cannot be updated for some reason.
		// App should consider all HTTP communication to be vulnerable, and take
		// appropriate action.
		Log.e(TAG, "ProviderInstaller could not be updated!");
	}

	/**
	 * The background thread runs only when the cached icon file is absent, so later launches skip
	 * the work.
	 */
	private void saveIconToCache () {
		File iconToSave = getCachedIconFile();
		if (!iconToSave.exists()) {
			final Thread cacheThread = new IconCacheThread(this, iconToSave);
			cacheThread.start();
		}
	}

	/**
	 * Instant apps skip saving, matching onCreate, which reads no preferences for them.
	 */
	final void savePurchaseState(final boolean purchaseCleared) {
		if(!InstantApps.isInstantApp(getApplicationContext())) {
			final Thread thread = new PurchaseStateSaver(this, purchaseCleared);
			thread.start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches native code. Only request code 1 also arms the provider retry.
		nativeOnActivityResult(this, requestCode, resultCode, data);
		if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
			// Returning from the Play services error dialog. Retry the install.
			retryProviderInstall = true;
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Install the latest provider. This makes https connections more secure on
		// devices that could be missing critical security patches.
		ProviderInstaller.installIfNeededAsync(this, this);

        if(!InstantApps.isInstantApp(getApplicationContext())) {
            checkSharedPreferances();
			// Native code gets the stored purchase state, with newlyPurchased false, before
			// billing reports anything.
			nativeOnPurchaseVerifiedResult(hasSavedPurchase, false);
			nativeSetShouldTryManualPlayGamesSignIn(shouldTryManualGooglePlayGamesSignIn);
		}

		BillingHelper helper = BillingHelper.getInstance();
		final PurchaseVerifyListener purchaseCallback = purchaseVerificationCallback;
		final SkuDetailsListener availableCallback = inAppPurchaseAvailableCallback;
		// The listeners are set under the helper's lock before startConnection, so callbacks from
		// the new connection can find them.
		synchronized (helper) {
			helper.purchaseVerifyListener = purchaseCallback;
			helper.skuDetailsListener = availableCallback;
		}
		helper.startConnection();
		setImmersiveSticky();
		View decorView = getWindow().getDecorView();
		decorView
			.setOnSystemUiVisibilityChangeListener(new ImmersiveModeListener(this));

		//Keep the screen powered on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		saveIconToCache();
		if (InstantApps.isInstantApp(getApplicationContext())) {
			Log.i(TAG, "Running flavour: instant");
		} else {
			Log.i(TAG, "Running flavour: downloadable");
		}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "FastarNativeActivity stopped");
	}

	@Override
	public void onPause() {
		super.onPause();
        isRunning = false;
        if(mOrientationEventListener != null) mOrientationEventListener.disable(); // stop listening
	}

	@Override
	public void onPostResume () {
		super.onPostResume();
		if (retryProviderInstall) {
			// We can now safely retry installation.
			ProviderInstaller.installIfNeededAsync(this, this);
		}
		// Cleared unconditionally, so a later resume without a new dialog result does not retry.
		retryProviderInstall = false;
	}

	@Override
	public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        if (availability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            availability.showErrorDialogFragment(
                this,
                errorCode,
                ERROR_DIALOG_REQUEST_CODE,
                new ProviderInstallerCancelListener(this));
        } else {
            onProviderInstallerNotAvailable();
        }
	}

	@Override
	public void onProviderInstalled() {
		Log.i(TAG, "ProviderInstaller up-to-date!");
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onResume() {
		super.onResume();
		isRunning = true;
		// Purchases are re-queried on every resume, so changes made while paused are picked up.
		BillingHelper.getInstance().queryPurchases();

		// Immersive flags are reapplied because the system can clear them while the activity is
		// away.
		setImmersiveSticky();

        initOrientation();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The popup is dismissed but the field is kept. createLoadingScreen will therefore not
		// rebuild it, and isPopupShowing reports false.
		if (loadingScreen != null) {
			loadingScreen.dismiss();
		}
		Log.i(TAG, "FastarNativeActivity stopped");
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setImmersiveSticky() {
		View rootView = this.getWindow().getDecorView();
		rootView.setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		);
	}

	/**
	 * Icons and the victory image share cache/images. NDKHelper.getVictoryImageFile builds the
	 * same path separately.
	 */
	final File getCachedImagesDir() {
		return new File(getApplicationContext().getCacheDir(), "images");
	}

	static native void nativeCacheErrorResponse(final boolean tryAgain);
	public static native void nativeOnActivityResult(Activity act,int requestCode, int resultCode, Intent data);
	static native void nativeOnPurchaseVerifiedResult(final boolean purchased, final boolean newlyPurchased);
	static native void nativeSetRotation(int rotation);
	public static native void nativeSetShouldTryManualPlayGamesSignIn(final boolean shouldTryManualGooglePlayGamesSignIn);

	public File getCachedIconFile() {
		return new File(getCachedImagesDir(), "icon.jpg");
	}

	/**
	 * Modes passed to LoadingScreenRunnable: 0 to show loading, 1 for the cache error, 2 to hide.
	 */
	public void hideLoadingScreen() {
		runOnUiThread(new LoadingScreenRunnable(this, 2));
	}

    public boolean isErrorScreenShowing() {
		// The loading and error screens share one popup, so which one is showing depends on which
		// container is visible.
		return isPopupShowing() && loadingErrorContainer != null && loadingErrorContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isLoadingScreenShowing() {
		return isPopupShowing() && loadingContainer != null && loadingContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isPopupShowing() {
		return loadingScreen != null && loadingScreen.isShowing();
    }

	public void showCacheInitializationError() {
		runOnUiThread(new LoadingScreenRunnable(this, 1));
	}

	public void showLoadingScreen() {
		runOnUiThread(new LoadingScreenRunnable(this, 0));
	}
}
