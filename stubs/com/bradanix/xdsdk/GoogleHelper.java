// Stand-in for the GameCaff SDK's Google account sign-in bridge (Google Sign-In can't be had here).
// The account picked is the stand-in one named by the application meta-data standin_google_account;
// with none set, the sign-in ends as cancelled. Its Google id is the MD5 of the account name.
package com.bradanix.xdsdk;

import android.app.Activity;
import android.content.Context;

import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

public class GoogleHelper {
    private static final String TAG = "SDK GoogleHelper";

    private static String pickAccount(Activity ctx) {
        String account = XDHelper.getThirdParty(ctx, "standin_google_account");
        if (account.isEmpty()) {
            LogUtil.d(TAG, "Google sign-in cancelled");
            return null;
        }
        SP.putString(ctx, Constants.GOOGLE_OPENID, CometUtility.md5(account));
        LogUtil.d(TAG, "Google account: " + account);
        return account;
    }

    public static void getUsername(Activity ctx) {
        String account = pickAccount(ctx);
        if (account != null) {
            CometPassport.model().signWithGoogle(ctx, account);
        }
    }

    public static void geteEmail(Activity ctx) {
        String account = pickAccount(ctx);
        if (account != null) {
            CometPassport.model().guestbindingwithGoogle(ctx, account);
        }
    }

    public static void logout(Context ctx) {
        LogUtil.d(TAG, "Google sign-out");
    }

    public static String getGoogleApi(Context ctx) {
        return API.SignGoogle;
    }
}
