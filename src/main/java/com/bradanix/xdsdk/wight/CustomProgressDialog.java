/*
 * Builds a loading Dialog whose layout, view IDs, animation and style are all looked up by name
 * through XDHelper.getIdentifier. The image starts its animation, the text shows the message, and
 * the dialog is returned without being shown, so the caller must call show().
 */
package com.bradanix.xdsdk.wight;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanix.xdsdk.XDHelper;

public class CustomProgressDialog {
	public static Dialog createLoadingDialog(Context context, String mes) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(
				XDHelper.getIdentifier(context,
						"txwy_loading_dialog", "layout"), null);// 得到加载view
		
		// The inner dialog_view layout, not the inflated root, becomes the dialog's content, and
		// it fills the window.
		LinearLayout layout = (LinearLayout) v.findViewById(XDHelper
				.getIdentifier(context, "dialog_view", "id"));// 加载布局
		
		ImageView spaceshipImage = (ImageView) v.findViewById(XDHelper
				.getIdentifier(context, "img", "id"));
		
		TextView tipTextView = (TextView) v.findViewById(XDHelper
				.getIdentifier(context, "tipTextView", "id"));
		
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, XDHelper.getIdentifier(context,
						"load_animation", "anim"));
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(mes);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, XDHelper.getIdentifier(
				context, "loading_dialog", "style"));// 创建自定义样式dialog

		// The back key dismisses the dialog, but touches outside it are ignored.
		loadingDialog.setCancelable(true); // 可以用“返回键”取消
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}

}
