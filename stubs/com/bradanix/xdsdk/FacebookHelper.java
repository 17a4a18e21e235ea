// Stand-in for the GameCaff SDK's Facebook bridge (Facebook login, graph "me", share and app events;
// the Facebook SDK can't be had here). The Facebook user is the stand-in one named by the application
// meta-data standin_facebook_id / standin_facebook_token; with none set, a login ends as cancelled.
package com.bradanix.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bradanix.GameCaffSDK;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

public class FacebookHelper {
    private static final String TAG = "SDK FacebookHelper";
    private static FacebookHelper m_obj;
    /** true while a login is for signing in (false: only the user is wanted, e.g. guest binding) */
    public static boolean islogin = false;

    private String mUserId;
    private String mToken;

    public interface FacebookInviteListener {
        void onFinish(boolean complete);
    }

    public static FacebookHelper model() {
        if (m_obj == null) {
            m_obj = new FacebookHelper();
        }
        return m_obj;
    }

    public void onCreate(Activity ctx) {
        LogUtil.d(TAG, "Facebook app id: " + XDHelper.getThirdParty(ctx, "facebook_app_id"));
    }

    private boolean login(Activity ctx) {
        String id = XDHelper.getThirdParty(ctx, "standin_facebook_id");
        if (id.isEmpty()) {
            LogUtil.d(TAG, "Facebook login cancelled");
            return false;
        }
        mUserId = id;
        mToken = XDHelper.getThirdParty(ctx, "standin_facebook_token");
        LogUtil.d(TAG, "Facebook user: " + mUserId);
        return true;
    }

    public void doLogin(Activity ctx) {
        if (login(ctx) && islogin) {
            CometPassport.model().signWithFb(ctx, mUserId, mToken);
        }
    }

    public void me(Activity ctx, FacebookInviteListener listener) {
        if (mUserId == null && !login(ctx)) {
            listener.onFinish(false);
            return;
        }
        SP.putString(ctx, Constants.FACEBOOK_ID, mUserId);
        listener.onFinish(true);
    }

    public void logout() {
        mUserId = null;
        mToken = null;
        LogUtil.d(TAG, "Facebook logout");
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void evtCompletedTutorial(Activity activity) {
        LogUtil.d(TAG, "Facebook app event: fb_mobile_tutorial_completion");
    }

    public void feedWithImage(Activity activity, Bitmap image, GameCaffSDK.feedDelegete delegete) {
        boolean shared = image != null && (mUserId != null || login(activity));
        LogUtil.d(TAG, "Facebook share: " + shared);
        delegete.didFeed(shared);
    }
}
