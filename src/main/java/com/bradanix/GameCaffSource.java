/*
 * Implements the channel side of SourceInterface by forwarding the calls that matter to
 * GameCaffSDK and leaving the other hooks empty. Every SDK call except logout is posted to the UI
 * thread of UnityPlayer.currentActivity, which is the only state the methods share. initAfter
 * feeds setAppInfo from manifest meta-data. login reports the signed-in user back through
 * CheckToken. callPaySuccess starts a purchase from the Unity parameter map, while pay failure and
 * close only show a toast.
 */
package com.bradanix;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.XDHelper;
import com.unity3d.player.UnityPlayer;
import com.zenmerel.boan.pub.CheckToken;
import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.SourceInterface;

import java.util.Map;

/**
 * GameCaff 渠道: SdkManager 经 manifest 的 SOURCE_PKG_NAME 加载本类, 把 Unity 的调用交给 GameCaffSDK
 */
public class GameCaffSource implements SourceInterface {
    private static final String TAG = "GameCaffSource";

    /**
     * Reads UnityPlayer.currentActivity at call time, so an activity must already be current; the
     * runnable runs later on that activity's UI thread.
     */
    private static void onUiThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    private static void toast(final String msg) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void initBefore(Map<String, Object> configJO) {
    }

    @Override
    public void initAfter(Map<String, Object> configJO, String act) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = UnityPlayer.currentActivity;
                // A value missing from the manifest arrives as an empty string, because
                // getThirdParty never returns null.
                GameCaffSDK.setAppInfo(activity, XDHelper.getThirdParty(activity, "gamecaff_appid"),
                        XDHelper.getThirdParty(activity, "gamecaff_secret"), XDHelper.getThirdParty(activity, "gamecaff_key"));
            }
        });
    }

    @Override
    public void login(final CheckToken checkToken) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                GameCaffSDK.signIn(UnityPlayer.currentActivity, new GameCaffSDK.SignInDelegete() {
                    @Override
                    public void didPassport() {
                        // didPassport carries no data, so the user is read back from the SDK. When
                        // it returns null, nothing reaches checkToken and the game gets no login
                        // result for this attempt.
                        GCUserInfo user = GameCaffSDK.getUserInfo(UnityPlayer.currentActivity);
                        Log.d(TAG, "didPassport: " + (user == null ? "no user" : user.uid));
                        if (user != null) {
                            // CheckToken joins the uid text and the sid with
                            // SourceInterface.LYN_SEPARATE and passes the single string to the
                            // Unity callback.
                            checkToken.check(String.valueOf(user.uid), user.sid);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loginSuccess(String u3dParam) {
    }

    @Override
    public void loginFail(String errMsg) {
    }

    @Override
    public void enterGameSuccess(Map<String, Object> configJO, final String token) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                GameCaffSDK.trackAccount(UnityPlayer.currentActivity, token, null);
            }
        });
    }

    @Override
    public void enterGameFail(Map<String, Object> configJO) {
    }

    @Override
    public void callPayBefore(Map<String, Object> u3dParam) {
    }

    @Override
    public void callPaySuccess(final Map<String, Object> u3dParam, final String u3dToThirdParam) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = UnityPlayer.currentActivity;
                // A ServerNo missing from the map falls back to the value stored in SDCard, which
                // is an empty string if none was saved.
                Object serverId = u3dParam.get("ServerNo");
                int level = 0;
                // String.valueOf turns a missing Level into the text null, which fails to parse
                // like any non-integer, so level stays 0. For example "12" gives 12, while "12.5"
                // or a missing key gives 0.
                try {
                    level = Integer.parseInt(String.valueOf(u3dParam.get("Level")));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "no level: " + u3dParam.get("Level"));
                }
                GameCaffSDK.payWithProductID(activity, String.valueOf(u3dParam.get("ProductID")),
                        serverId == null ? SDCard.getString("ServerNo", activity) : serverId.toString(),
                        u3dToThirdParam, level, new GameCaffSDK.PaymentListener() {
                            // Both outcomes are only logged; nothing from the purchase result is
                            // returned through this interface.
                            @Override
                            public void onPayment(SkuDetails skuDetails) {
                                Log.d(TAG, "onPayment: " + skuDetails);
                            }

                            @Override
                            public void onCancel() {
                                Log.d(TAG, "onCancel");
                            }
                        });
            }
        });
    }

    @Override
    public void callPayFail(Map<String, Object> u3dParam, int code, String msg) {
        toast(msg);
    }

    @Override
    public void callPayClose(Map<String, Object> u3dParam) {
        toast("Payment is closed");
    }

    @Override
    public void logout() {
        // Runs on the caller's thread, unlike the other GameCaffSDK calls here.
        GameCaffSDK.signOut(UnityPlayer.currentActivity);
    }

    @Override
    public void exitApp() {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                GameCaffSDK.handleBackPressed(UnityPlayer.currentActivity);
            }
        });
    }

    @Override
    public void upgradeSuccess(Map<String, Object> u3dParam, String u3dToThirdParam) {
    }

    @Override
    public void upgradeFail(Map<String, Object> u3dParam) {
    }

    @Override
    public boolean debugSDK() {
        return BuildConfig.DEBUG;
    }

    @Override
    public String getCheckURL() {
        // The token check endpoint is the SDK base URI with /checkToken appended.
        return SDKUtils.getUri() + "/checkToken";
    }
}
