/*
 * Static entry points the game calls for account, payment, product lookup, event tracking, review
 * and feed features; each method only logs and hands off to CometPassport, FacebookHelper,
 * IabPayment, ProductQuery, ThirdParty, XDHelper or SP preferences. The only state kept here is
 * lastClick, used to throttle feedWithImage. Payment depends on the host Activity forwarding
 * onActivityResult to handleActivityResult, because that is how purchase results reach the active
 * IabPayment. A payment's listener is called later on the UI thread, not before payWithProductID
 * returns.
 */
package com.bradanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.kochava.base.Tracker;
import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.FacebookHelper;
import com.bradanix.xdsdk.ProductQuery;
import com.bradanix.xdsdk.ThirdParty;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

import java.util.List;
import java.util.Locale;

public class GameCaffSDK {
    public static final String TAG = "SDK";
    /**
     * 支付结束的回调接口
     */
    public interface PaymentListener {
        /**
         * Called by IabPayment with the SkuDetails from its inventory query; onCancel is used for
         * user cancellation and for every failure that ends a payment.
         */
        public void onPayment(SkuDetails skuDetails);

        public void onCancel();
    }

    /**
     * 道具查询回调接口
     */
    public interface ProductQueringListener {
        public void onQuery(List<SkuDetails> query);
    }

    public interface SignInDelegete {
        public void didPassport();
    }

    /**
     * 设置应用信息（应该在程序启动的时候最先调用）
     *
     * @param activity 当前Activity对象
     * @param appid    Key Of Game Caff
     * @param secret   Secret Of Game Caff
     * @param language 语言
     */
    public final static void setAppInfo(Activity activity, String appid, String secret, final String appkey,
                                        String language) {
        // Applies the language first, then runs the four-argument setup.
        setLanguage(activity, language);
        setAppInfo(activity, appid, secret, appkey);
    }

    public final static void setAppInfo(Activity activity, String appid, String secret, final String appkey) {
        LogUtil.d(TAG, String.format("setAppInfo(%s, %s, %s)", appid, secret, appkey));
        CometPassport.model().setAppInfo(activity, appid, secret, appkey);
    }

    public final static void signIn(Activity activity, final SignInDelegete delegete) {
        CometPassport.model().showSignIn(activity, delegete, false);
    }

    public final static void signOut(Activity activity) {
        CometPassport.model().signOut(activity);
    }

    public final static GCUserInfo getUserInfo(Activity activity) {
        // Returns whatever user record CometPassport holds for this activity.
        return CometPassport.model().getPassportInfo(activity);
    }

    /**
     * 处理来自目标Activity或Fragment的返回结果 （支付的时候必须在Activity中重写onActivityResult，并且调用此方法）
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @return BOOL 是否已经处理（true：已经处理   false：未处理）
     */
    public final static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "handleActivityResult");
        // Facebook gets the first chance at the result; only if it does not claim it is the result
        // passed to the payment in progress, and with no payment running the method returns false.
        if (FacebookHelper.model().onActivityResult(activity, requestCode, resultCode, data)) {
            return true;
        }
        return IabPayment.getInstance() != null && IabPayment.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 处理Android手机（Back键）退出事件
     *
     * @param activity
     */
    public final static void handleBackPressed(final Activity activity) {
        LogUtil.d(TAG, "handleBackPressed");
        // Quit confirmation: confirming sends the user to the home screen rather than finishing
        // the activity, so the app stays alive in the background; cancelling just closes the
        // dialog.
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(activity.getString(XDHelper.getIdentifier(activity, "MSG_QUIT_ALERT_INFO", "string")))
                .setPositiveButton(activity.getString(XDHelper.getIdentifier(activity, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        // FLAG_ACTIVITY_CLEAR_TOP is set on the home intent, not on the game's own
                        // activity stack.
                        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(home);
                    }
                })
                .setNegativeButton(activity.getString(XDHelper.getIdentifier(activity, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * 开始支付（从商店中购买道具）
     *
     * @param activity  当前Activity对象
     * @param pid       道具ID
     * @param serverId  服务器ID
     * @param extra     透传参数，支付成功之后会透传给服务器
     * @param level     玩法等级
     * @param listener  支付结束的回调（支付有可能取消，也有可能成功）
     */
    public final static void payWithProductID(final Activity activity, final String pid, final String serverId, final String extra, final int level, final PaymentListener listener) {
        XDHelper.getThirdParty(activity, "gamecaff_payment");
        LogUtil.d(TAG, String.format(Locale.CHINESE, "payWithProductID(%s, %s, %s, %d) With Google", pid, serverId, extra, level));
        // One payment at a time: IabPayment.getInstance() stays non-null from construction until
        // its result is delivered, so a second call made meanwhile is dropped with a log and its
        // listener is never called.
        if (IabPayment.getInstance() != null) {
            LogUtil.d(TAG, "IabPayment is processing!");
        } else {
            IabPayment.payWithProductID(activity, pid, serverId, extra, level, listener);
        }
    }

    /**
     * 查询道具状态
     *
     * @param activity 当前Activity对象
     * @param pList    道具ID（多个）
     */
    public final static void queryWithProducts(Activity activity, List<String> pList, final ProductQueringListener delegete) {
        Log.d(TAG, String.format("queryWithProducts(%s)", pList));
        // The query results are passed on unchanged, so delegete must be non-null when the query
        // finishes.
        ProductQuery.queryProductsSync(activity, pList, new ProductQuery.ProductQueryListener() {
            @Override
            public void onQuery(List<SkuDetails> query) {
                delegete.onQuery(query);
            }
        });
    }

    public static void evtCreateRole(Activity activity) {
        LogUtil.d(TAG, "evtCreateRole");
        // Marks role creation in preferences before notifying third-party trackers.
        SP.putInt(activity, Constants.ROLE_CREATE, 1);
        ThirdParty.didSignIn(activity);
    }

    public static void trackAccount(Activity activity, String roleID, Integer totalAmount) {
        LogUtil.d(TAG, String.format("trackAccount(%s, %s)", roleID, totalAmount));
        // Always stores 1 under ROLE_LEVEL; roleID and totalAmount go only to
        // ThirdParty.trackAccount.
        SP.putInt(activity, Constants.ROLE_LEVEL, 1);
        ThirdParty.trackAccount(activity, roleID, totalAmount);
    }

    public static void evtCompletedTutorial(Activity activity) {
        LogUtil.d(TAG, "evtCompletedTutorial");
        SP.putInt(activity, Constants.ROLE_TUTORIAL, 1);
        // Each tracker fires only when its configuration value is non-empty, so a build without a
        // Facebook id or Kochava guid skips that tracker.
        if (!XDHelper.getThirdParty(activity, "facebook_app_id").isEmpty()) {
            FacebookHelper.model().evtCompletedTutorial(activity);
        }
        if (XDHelper.getThirdParty(activity, "gamecaff_kochava_guid").length() > 0) {
            Tracker.sendEvent(new Tracker.Event(10));
        }
    }

    public static void evtUnlockedAchievement(Activity activity) {
        LogUtil.d(TAG, "evtUnlockedAchievement");
        ThirdParty.eventUnlockedAchievement(activity);
    }

    public static void setLanguage(Activity activity, String language) {
        LogUtil.d(TAG, String.format("setLanguage(%s)", language));
        CometUtility.setLanguage(activity, language);
    }

    public final static void bugReport(Activity activity, String svrid, String uname, String language) {
        LogUtil.d(TAG, String.format("bugReport(%s, %s, %s)", svrid, uname, language));
        // Opens MainActivity with request code 1; the language argument travels under the extra
        // key "version".
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("type", "bugReport");
        intent.putExtra("svrId", svrid);
        intent.putExtra("nickname", uname);
        intent.putExtra("version", language);
        activity.startActivityForResult(intent, 1);
    }

    public interface storeReviewListener {
        void onClickReview();

        void onClickWait();

        void onClickRefuse();
    }

    public static void storeReview(final Activity activity, storeReviewListener delegete) {
        // The listener is stored in XDHelper before the dialog appears, so its buttons can report
        // back; posting to the UI thread lets this be called from any thread.
        XDHelper.setStoreReviewListener(delegete);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDHelper.showReviewAlert(activity, true);
            }
        });
    }

    /**
     * Time in whole seconds of the last accepted feedWithImage call, shared by all callers; it
     * starts at 0, so the first call always passes.
     */
    public static long lastClick;

    public interface feedDelegete {
        void didFeed(boolean result);
    }

    public final static void feedWithImage(Activity activity, Bitmap image, final feedDelegete delegete) {
        LogUtil.d(TAG, "feedWithImage-onclick");
        // Example: an accepted call at second 100 blocks calls at 101 and 102, and one at 103
        // passes; because times are whole seconds, the real gap can be just over 2 seconds.
        long thisTime = System.currentTimeMillis() / 1000;
        if (thisTime - lastClick < 3) {
            //限制操作频率
            return;
        }
        lastClick = thisTime;
        FacebookHelper.model().feedWithImage(activity, image, delegete);
    }
}
