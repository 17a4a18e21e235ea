/*
 * Shows a full-screen splash image over a UnityPlayer and removes it again. One static ImageView
 * is shared. show() builds it from the splash drawable on first use, or moves the existing one
 * onto the given player. hide() removes it on the UI thread and clears the reference, so the next
 * show() builds a fresh view. show() changes views directly, so by Android's view-thread rule it
 * has to be called on the UI thread.
 */
package com.zenmerel.boan.pub.u3d;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

public class Splash {
	/**
	 * Null before the first show and after hide; otherwise it is the current splash view.
	 */
	private static ImageView	imageView;

	public static void show( UnityPlayer player ) {

		// Reuse path: the existing view is detached from its old parent and attached to the new
		// player, keeping the settings made when it was built.
		if (imageView != null) {
			// 要先检测该图片的父控件是否为空。
			UnityPlayer parent = (UnityPlayer) imageView.getParent();
			if (parent != null) {
				parent.removeView(imageView); // 要把当前的 splashImage
																			// 从上一个父控件中移除，不然就会崩溃
			}
			Resources resources = UnityPlayer.currentActivity.getResources();
			// The size is set to the screen's pixel width and height from the current activity's
			// display metrics.
			player.addView(imageView, resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
			return;
		}
		Resources resources = UnityPlayer.currentActivity.getResources();
		// 将图片动态加入代码中：
		imageView = new ImageView(UnityPlayer.currentActivity); // ImageView 放入到这个Activity中
		// getIdentifier returns 0 when no splash drawable exists, and background resource 0 leaves
		// the view with no background.
		int id = resources.getIdentifier("splash", "drawable", UnityPlayer.currentActivity.getPackageName());
		imageView.setBackgroundResource(id); // 绑定
		// Being clickable lets the splash consume touches, so they do not reach the player beneath
		// it.
		imageView.setClickable(true);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		// On API 19 and above, immersive full-screen flags hide the system bars; older versions
		// only clear the low-profile flag.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			imageView.setSystemUiVisibility(imageView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else {
			imageView.setSystemUiVisibility(imageView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		player.addView(imageView, resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
	}

	public static void hide() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Makes hide() harmless before any show() or when called twice.
				if (imageView == null) {
					return;
				}
				ViewParent viewParent = imageView.getParent();
				// Only a UnityPlayer parent is detached; the reference is cleared either way.
				if (viewParent != null && viewParent instanceof UnityPlayer) {
					((UnityPlayer) viewParent).removeView(imageView); // 要把当前的
																														// splashImage
																														// 从上一个父控件中移除，不然就会崩溃
				}
				imageView = null;
			}
		});
	}
}
