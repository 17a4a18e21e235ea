/*
 * Reports sign-in, account, achievement and purchase events to Kochava, but only when the
 * gamecaff_kochava_guid meta-data is non-empty, which every method checks first. startUp
 * configures the tracker with that guid, and the other methods send typed events through it.
 */
package com.bradanix.xdsdk;

import android.app.Activity;

import com.kochava.base.Tracker;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

/**
 * 第三方归因统计（meta-data gamecaff_kochava_guid 配置时上报 Kochava）
 */
public class ThirdParty {
    private static final String TAG = "SDK ThirdParty";

    // Kochava 事件类型
    private static final int EVENT_ACHIEVEMENT = 1;
    private static final int EVENT_LEVEL_COMPLETE = 5;
    private static final int EVENT_PURCHASE = 6;
    private static final int EVENT_REGISTRATION_COMPLETE = 8;

    private static boolean kochava(Activity ctx) {
        // getThirdParty returns an empty string for a missing key, so an absent entry disables
        // tracking rather than throwing.
        return XDHelper.getThirdParty(ctx, "gamecaff_kochava_guid").length() > 0;
    }

    public static void startUp(Activity ctx, String fuid) {
        LogUtil.d(TAG, "startUp fuid:" + fuid);
        if (kochava(ctx)) {
            Tracker.configure(new Tracker.Configuration(ctx.getApplicationContext())
                    .setAppGuid(XDHelper.getThirdParty(ctx, "gamecaff_kochava_guid")));
        }
    }

    public static void didSignIn(Activity ctx) {
        if (kochava(ctx)) {
            // The stored UID is read as an int with default 0, so a device with no saved uid
            // reports user id 0.
            Tracker.sendEvent(new Tracker.Event(EVENT_REGISTRATION_COMPLETE)
                    .setUserId(String.valueOf(SP.getInt(ctx, Constants.UID, 0))));
        }
    }

    public static void trackAccount(Activity ctx, String roleID, Integer totalAmount) {
        if (kochava(ctx)) {
            // A null totalAmount is sent as price 0.
            Tracker.sendEvent(new Tracker.Event(EVENT_LEVEL_COMPLETE)
                    .setUserId(roleID)
                    .setPrice(totalAmount == null ? 0 : totalAmount));
        }
    }

    public static void eventUnlockedAchievement(Activity ctx) {
        if (kochava(ctx)) {
            Tracker.sendEvent(new Tracker.Event(EVENT_ACHIEVEMENT)
                    .setUserId(String.valueOf(SP.getInt(ctx, Constants.UID, 0))));
        }
    }

    public static void paymentSuccess(Activity ctx, String pid, float price, String orderId, String currency) {
        LogUtil.d(TAG, String.format("paymentSuccess(%s, %s, %s, %s)", pid, price, orderId, currency));
        if (kochava(ctx)) {
            Tracker.sendEvent(new Tracker.Event(EVENT_PURCHASE)
                    .setName(pid)
                    .setPrice(Double.parseDouble(Float.toString(price))) // the float as written, not its binary widening
                    .setOrderId(orderId)
                    .setCurrency(currency));
        }
    }
}
