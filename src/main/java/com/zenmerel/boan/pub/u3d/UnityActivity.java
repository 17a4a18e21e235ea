/*
 * Launcher activity that hosts the Unity player and manages its startup. onCreate shows a splash
 * placeholder, initialises SdkManager, then collects permissions through the subclass hooks and
 * hands them to a PermissionsChecker. When the checker reports through ignore(), the device number
 * is loaded, hotfix state is reset on a cover install, and authorizedAfter runs startUnity.
 * startUnity starts HotfixCheckSvr and gives focus to the player. Lifecycle, focus, configuration
 * and input events are forwarded to the player once it exists, and the code path can be redirected
 * by the persisted BASE_CODE_DIR.
 */
package com.zenmerel.boan.pub.u3d;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.hotfix.HotfixCheckSvr;
import com.zenmerel.boan.sdk.PermissionsChecker;
import com.zenmerel.boan.sdk.SdkManager;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

public class UnityActivity extends Activity {

	/**
	 * Null until created, which happens in initUI on API 23 and above or inside startUnity below
	 * that; every forwarder checks for null.
	 */
	protected UnityPlayer mUnityPlayer;
	private PermissionsChecker permissionsManager = null;
	private String[] permissionsArray = null;

	/**
	 * Subclasses may delay startup, but Unity does not start until the Runnable is run.
	 */
	protected void authorizedAfter(Runnable startUnity) {
		startUnity.run();
	}

	/**
	 * Runs after permissions are collected and before the player is set up.
	 */
	protected void authorizedBefore() {

	}

	/**
	 * Subclasses add the names of the permissions they need; the default adds none.
	 */
	protected void permissions( Set<String> permissions ) {
		return;
	}

	/**
	 * Replaced on each initUI, and kept static so code outside this activity can reach the same
	 * Runnable.
	 */
	public static Runnable startUnity = null;

	/**
	 * The permission name is also used as a string resource name for the message. The dialog
	 * cannot be dismissed; Cancel kills the process and Set opens the app's settings page.
	 */
	private void showMissDialog( String permission ) {

		Resources resources = getResources();
		Drawable drawable = getApplicationInfo().loadIcon(getPackageManager());
		AlertDialog dialog = new AlertDialog.Builder(UnityActivity.this).setIcon(drawable).setCancelable(false).setTitle(resources.getIdentifier("SDK_LIB_DIALOG_MESSAGE", "string", getPackageName())).setMessage(" * " + resources.getString(resources.getIdentifier(permission, "string", getPackageName()))).setNegativeButton(resources.getIdentifier("SDK_LIB_DIALOG_BTN_CANCLE", "string", getPackageName()), new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {

				dialog.dismiss();
				Process.killProcess(Process.myPid());
			}
		}).setPositiveButton(resources.getIdentifier("SDK_LIB_DIALOG_BTN_SET", "string", getPackageName()), new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {

				dialog.dismiss();
				PermissionsChecker.startAppSettings(UnityActivity.this);
			}
		}).create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {

		if (permissionsManager != null) {
			// Hands the user's answer back to the checker so it can re-evaluate the permissions.
			permissionsManager.recheckPermissions(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		// A window feature has to be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Resources resources = getResources();
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundResource(resources.getIdentifier("splash", "drawable", getPackageName()));
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			imageView.setSystemUiVisibility(imageView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else {
			imageView.setSystemUiVisibility(imageView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		// This image is a placeholder until setContentView swaps in the player.
		setContentView(imageView);
		SdkManager.getInstance().init(this);
		initUI(this);
	}

	private void initUI( final Activity act ) {

		Set<String> permissions = new HashSet<String>();
		permissions(permissions);
		// An empty set gives a zero-length array, never null.
		permissionsArray = new String[permissions.size()];
		permissions.toArray(permissionsArray);
		authorizedBefore();
		// On API 23 and above the player is created and shown at once; below that, creating it is
		// deferred into startUnity.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			mUnityPlayer = new UnityPlayer(act);
			setContentView(mUnityPlayer);
			Splash.show(mUnityPlayer);
			mUnityPlayer.requestFocus();
			startUnity = new Runnable() {

				@Override
				public void run() {

					HotfixCheckSvr.start(act);
					// Passes focus to the player, since the real focus event may have come before
					// startup.
					onWindowFocusChanged(true);
				}
			};
		} else {
			startUnity = new Runnable() {

				@Override
				public void run() {

					HotfixCheckSvr.start(act);
					mUnityPlayer = new UnityPlayer(act);
					setContentView(mUnityPlayer);
					Splash.show(mUnityPlayer);
					// Called by hand so the new player is resumed and the background flag cleared,
					// because the lifecycle onResume may have run while the player was still null.
					onResume();
					onWindowFocusChanged(true);
					LogUtil.d("Unity", "sdk_init<23");
				}
			};
		}
		permissionsManager = new PermissionsChecker(act) {
			@Override
			public void noAuthorization( int lacksPermissionsLength, String permissionsName ) {

				UnityActivity.this.showMissDialog(permissionsName);
			}

			@Override
			public void ignore( int requestCode ) {

				SdkManager.getInstance().loadDeviceNo(act);
				// A cover install clears the stored code path, the unzip flag and the CRC. These
				// are the keys VersionInfo.update writes.
				if (SDKUtils.isCoverInstall(act)) {
					SDCard.putString("BASE_CODE_DIR", "", act);
					SDCard.putBoolean("UN_ZIP_KEY", false, act);
					SDCard.putString("CURRENT_CRC32_KEY", "", act);
				}
				UnityActivity.this.authorizedAfter(startUnity);
			}
		};
		checkPermissions(permissionsManager, permissionsArray, startUnity);
	}

	private void checkPermissions( PermissionsChecker checker, String[] permissions, Runnable startU3D ) {

		// initUI always passes a non-null array, so from there the checker path is taken.
		if (permissions == null) {
			authorizedAfter(startU3D);
		} else {
			checker.checkPermissions(permissions);
		}
	}

	@Override
	public void onBackPressed() {

		// Back does not finish the activity; exiting is left to SdkManager.
		SdkManager.getInstance().exitApp();
	}

	@Override
	protected void onNewIntent( Intent intent ) {

		// Makes later getIntent calls return the newest intent.
		setIntent(intent);
	}

	// Quit Unity
	@Override
	protected void onDestroy() {

		if (mUnityPlayer != null) {
			// The player is quit before the activity itself is torn down.
			mUnityPlayer.quit();
		}
		super.onDestroy();
	}

	// Pause Unity
	@Override
	protected void onPause() {

		if (mUnityPlayer != null) {
			mUnityPlayer.pause();
		}
		// Persisted, so it can be read outside this activity; it is set true on pause and false on
		// resume.
		SDCard.putBoolean("ACTIVITY_RUN_IN_BACKGROUND", true, this);
		super.onPause();
	}

	// Resume Unity
	@Override
	protected void onResume() {

		super.onResume();
		SDCard.putBoolean("ACTIVITY_RUN_IN_BACKGROUND", false, this);
		if (mUnityPlayer != null) {
			mUnityPlayer.resume();
		}
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {

		super.onConfigurationChanged(newConfig);

		if (mUnityPlayer != null) {
			mUnityPlayer.configurationChanged(newConfig);
		}
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {

		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null) {
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent event ) {

		// Only ACTION_MULTIPLE goes straight to the player; other key events reach it through
		// onKeyDown and onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			if (mUnityPlayer != null)
				return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {

		// Once the player exists, its result is returned and super is not called.
		if (mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {

		if (mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {

		if (mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent( MotionEvent event ) {

		if (mUnityPlayer != null) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public String getPackageCodePath() {

		// A non-empty BASE_CODE_DIR overrides the installed code path; an empty value falls back
		// to the platform's path.
		String path = SDCard.getString("BASE_CODE_DIR", this);
		if (TextUtils.isEmpty(path)) {
			return super.getPackageCodePath();
		}
		return path;
	}

}
