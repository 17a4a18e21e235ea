/*
 * Holds static helpers that decide when to show the review prompt and the guest recharge alert,
 * plus checks for an installed package and a landscape screen. setShowReviewDialogHistotyTime
 * passes the current time in milliseconds and a unit flag to SP. showReviewDialog later reads them
 * back and, through getTimeDifference, compares the whole days or hours that have passed with a
 * threshold. alertGuest reads guest flags and its own last alert time in the same way, and writes
 * a new alert time when it decides to show.
 */
package com.bradanix.xdsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.bradanix.xdsdk.Constants;

import java.util.Calendar;

public class Utils {
    private static final String TAG = "UTILS";
    private static final int DAY = 30;                //默认的应用登录的天数
    private static final int HOURS = 24;              //默认的应用登录的小时
    // 默认的游客充值提示间隔天数
    private static final int DAY_GUEST_CHARGE_ALERT = 7; // 显示游客登录的时间

    /**
     * 用来当做flag判断是以天数还是以小时为单位来计算
     */
    public static final int FLAG_DAY = 0;             // 用来当做flag判断是以天数为单位来计算

    public static final int FLAG_HOURS = 1;           // 用来当做flag判断是以小时数为单位来计算
    /**
     * 获取两个时间相隔的时间
     * @param time       记录的时间
     * @param flag       来判断时按照多少 0表示按照天数来计算，1表示按照小时来计算
     * @return
     */
    private static long getTimeDifference(long time, int flag) {
        // 获取当前的时间的日历
        Calendar currentCalendar = Calendar.getInstance();
        // The difference is in milliseconds; a time of 0 makes it the full time since the epoch,
        // so any threshold check passes.
        long differences = currentCalendar.getTimeInMillis() - time;

        // Integer division truncates, so 36 hours ago gives 1 day or 36 hours. The divisor
        // 86,400,000 still fits in an int.
        if (flag == FLAG_DAY) {
            // 返回的结果为天数
            return differences / (1000 * 60 * 60 * 24);
        } else if (flag == FLAG_HOURS) {
            // 返回的结果为小时
            return differences / (1000 * 60 * 60);
        }
        // Any flag other than FLAG_DAY or FLAG_HOURS yields -1.
        return -1;
    }
    /**
     * 当前已经显示过的评论弹框保存在shared中
     * @param context
     */
    public static void setShowReviewDialogHistotyTime(Context context, int flag) {
        // The flag stored next to the time decides whether showReviewDialog later measures the gap
        // in days or in hours.
        SP.putLong(context, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME, Calendar.getInstance().getTimeInMillis());

        // 保存flag
        SP.putInt(context, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG, flag);
    }
    /**
     * 判断是否显示出评论对话框
     * @return
     */
    public static boolean showReviewDialog(Context context) {
        long historyTime = SP.getLong(context, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME, 0);
        // The default of -1 means no time has ever been recorded, which the last branch treats as
        // a first login.
        int flag = SP.getInt(context, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG, -1);
        if (flag == Utils.FLAG_DAY) {
            // 判断时间间隔是否大于 DAY 或者 historyTime = 0
            if (getTimeDifference(historyTime, Utils.FLAG_DAY) > DAY || historyTime == 0) {
                return true;
            }
        } else if (flag == Utils.FLAG_HOURS) {
            //判断记录时间与当前时间相差的小时数是否大于DAY_GUEST_CHARGE_ALERT
            if (getTimeDifference(historyTime, Utils.FLAG_HOURS) > DAY_GUEST_CHARGE_ALERT || historyTime == 0) {
                return true;
            }
        } else if (flag == -1) {
            // 首次登录
            return true;
        }
        // Reached when the threshold has not passed, or when the stored flag is neither 0, 1 nor
        // -1.
        return false;
    }
    /**
     * 游客充值提示
     *
     * @param activity
     * @return
     */
    public static boolean alertGuest(Activity activity) {
        LogUtil.d("Utils", "游客登录提示");
        // 是否弹出决策 true 表示已经弹 false 表示没有弹
        boolean isAlertGuestLogin = SP.getBoolean(activity,
                Constants.IS_ALERT_GUEST_LOGIN, false);
        // 是否游客登录
        boolean isGuestLogin = SP.getBoolean(activity,
                Constants.IS_GUEST_LOGIN, false);
        // 是否充值相似用户 true 充值相似用户 false 没有充值相似用户
        boolean isGuestRecharge = SP.getBoolean(activity,
                Constants.IS_GUEST_RECHARGE, false);

        long alertTime = SP.getLong(activity,
                Constants.GUEST_RECHARGE_ALERT_TIME, 0);

        // 弹出的时间
        boolean isShowAlert = true;
        // The alert is held back only when a time was recorded and at most 7 whole days have
        // passed. For example, an alert 7 days and 20 hours ago still blocks, but one 8 days ago
        // does not.
        if (getTimeDifference(alertTime, FLAG_DAY) <= DAY_GUEST_CHARGE_ALERT
                && alertTime != 0) {
            isShowAlert = false;
        }

        // All three conditions must hold. The shown flag and the time are written before
        // returning, so the next call within 7 days falls to the else branch.
        if (isGuestRecharge && isGuestLogin && isShowAlert) {
            // 记录当前的弹出的时间
            SP.putBoolean(activity,
                    Constants.IS_ALERT_GUEST_LOGIN, true);
            SP.putLong(activity,
                    Constants.GUEST_RECHARGE_ALERT_TIME, Calendar.getInstance()
                            .getTimeInMillis());
            return true;
        } else {
            // In that branch, true means the alert has never been marked as shown.
            return !isAlertGuestLogin;
        }

    }
    public static boolean isInstalled(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context
                    .getPackageManager().getPackageInfo(packageName, 0);
            // Flags 0 request no extra package details; only the presence of a result matters.
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            // 未安装
            e.printStackTrace();
            return false;
        }catch (Exception e){
            // Any other failure of the lookup is also reported as not installed.
            return false;
        }
    }
    public static boolean isHorizontal(Activity activity){
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        int height = metric.heightPixels;
        // The width and height of the default display are compared in pixels, so a square screen
        // counts as not horizontal.
        return width > height;
    }

}
