/*
 * Groups static helpers used across the SDK: resource lookup by name, reading application
 * meta-data, posting a toast from any thread, a tap debounce and the store review dialog. Two
 * static fields hold state for every caller: lastClickTime for the debounce, and the review
 * listener that the dialog's buttons notify.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bradanix.GameCaffSDK;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.Utils;
import com.bradanix.xdsdk.wight.ReviewDialog;
import com.bradanix.xdsdk.wight.ToastCustom;

public class XDHelper {
    private static final String TAG = "SDK XDHelper";
    // 两次点击的最小间隔（毫秒）
    private static final long DOUBLE_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    private static GameCaffSDK.storeReviewListener mStoreReviewListener;

    /**
     * 按名称取得应用包内的资源id
     */
    public static int getIdentifier(Context ctx, String name, String type) {
        // Returns 0 when no resource of that name and type exists in the app package.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    /**
     * 读取AndroidManifest中application的meta-data，不存在时返回""
     */
    public static String getThirdParty(Context ctx, String key) {
        // Numeric or boolean meta-data comes back through toString, so an integer value 123
        // returns "123". A missing key or missing metaData gives an empty string.
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                return metaData.get(key).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 在UI线程显示自定义Toast（可在子线程调用）
     */
    public static void showToast(Context ctx, final String msg) {
        // A null context or an empty message is ignored, and nothing is posted.
        if (ctx == null || TextUtils.isEmpty(msg)) {
            return;
        }
        final Context appCtx = ctx.getApplicationContext();
        // Posting to the main looper lets callers on worker threads show the toast; the runnable
        // keeps only the application context.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastCustom.makeText(appCtx, msg, ToastCustom.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 是否为短时间内的重复点击
     */
    public static boolean isDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        long interval = time - lastClickTime;
        // Only accepted taps update lastClickTime, and 0 means no tap yet. With taps at 1000, 1300
        // and 1600 ms, the first is accepted and the second is a repeat (300 ms). The third is
        // accepted because it is measured from 1000, not 1300.
        if (lastClickTime != 0 && interval > 0 && interval < DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static void setStoreReviewListener(GameCaffSDK.storeReviewListener listener) {
        mStoreReviewListener = listener;
    }

    /**
     * 到期时显示商店评论对话框
     *
     * @param showRefuse 是否显示"真的不"按钮
     */
    public static void showReviewAlert(final Context ctx, boolean showRefuse) {
        // Utils decides from the stored history whether the dialog is due; when it is not, nothing
        // is shown and the listener is not called.
        if (!Utils.showReviewDialog(ctx)) {
            LogUtil.d(TAG, "review dialog is not due");
            return;
        }
        final ReviewDialog dialog = new ReviewDialog(ctx);
        dialog.setNoneVisibily(showRefuse);
        dialog.setOnReviewOnClickListener(new ReviewDialog.OnReviewOnClickListener() {
            @Override
            public void onReview() {
                dialog.dismiss();
                Utils.setShowReviewDialogHistotyTime(ctx, Utils.FLAG_DAY);
                // ctx is cast to Activity here, so a non-Activity context fails only when Review
                // is tapped.
                CometUtility.startBrower((Activity) ctx,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName()));
                if (mStoreReviewListener != null) {
                    mStoreReviewListener.onClickReview();
                }
            }
        });
        dialog.setOnWaitOnClickListener(new ReviewDialog.OnWaitOnClickListener() {
            @Override
            public void onWait() {
                dialog.dismiss();
                // Wait stores FLAG_HOURS while Review and Refuse store FLAG_DAY, so the spacing
                // before the next prompt depends on the button; each button dismisses the dialog
                // before recording.
                Utils.setShowReviewDialogHistotyTime(ctx, Utils.FLAG_HOURS);
                if (mStoreReviewListener != null) {
                    mStoreReviewListener.onClickWait();
                }
            }
        });
        dialog.setOnRefuseOnClickListener(new ReviewDialog.OnRefuseOnClickListener() {
            @Override
            public void onRefuse() {
                dialog.dismiss();
                Utils.setShowReviewDialogHistotyTime(ctx, Utils.FLAG_DAY);
                if (mStoreReviewListener != null) {
                    mStoreReviewListener.onClickRefuse();
                }
            }
        });
        dialog.show();
    }
}
