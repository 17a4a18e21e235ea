/*
 * Resolves server hosts and holds static state shared across the SDK. The main, forgot-password,
 * pay and third-pay host getters first ask XDHelper.getThirdParty for a configured value and fall
 * back to a string resource looked up by name when that value is empty. The service-center host
 * has no fallback, and the user-center host comes only from resources. version, the two delegates
 * and lang are plain mutable statics: CometUtility.getSig reads version, setLanguage writes lang,
 * and setDefaultLanguage reads it.
 */
package com.bradanix.xdsdk;

import android.app.Activity;

import com.bradanix.GameCaffSDK;

import java.util.Locale;

public class CometOptions {
    public static int version = 6;

    public static String getHost(Activity ctx){
        String host = XDHelper.getThirdParty(ctx, "gamecaff_host");
        // getThirdParty must return non-null here, because length() is called on its result.
        if (host.length() > 0) {
            return host;
        }
        return ctx.getResources().getString(XDHelper.getIdentifier(ctx, "HOST", "string"));
    }
    public static String getForgetPasswordHost(Activity ctx){
        String host = XDHelper.getThirdParty(ctx, "gamecaff_forget_password_host");
        if (host.length() > 0) {
            return host;
        }
        return ctx.getResources().getString(XDHelper.getIdentifier(ctx, "FORGET_PASSWORD_HOST", "string"));
    }
    public static String getPayHost(Activity ctx){
        String host = XDHelper.getThirdParty(ctx, "gamecaff_pay_host");
        if (host.length() > 0) {
            return host;
        }
        return ctx.getResources().getString(XDHelper.getIdentifier(ctx, "PAY_HOST", "string"));
    }
    public static String getThirdPayHost(Activity ctx){
        String host = XDHelper.getThirdParty(ctx, "gamecaff_third_pay_host");
        if (host.length() > 0) {
            return host;
        }
        return ctx.getResources().getString(XDHelper.getIdentifier(ctx, "THIRD_PAY_HOST", "string"));
    }
    public static String getServiceCenterHost(Activity ctx){
        return XDHelper.getThirdParty(ctx, "gamecaff_service_center");
    }
    public static String getUserCenterHost(Activity ctx){
        return ctx.getResources().getString(XDHelper.getIdentifier(ctx, "USER_CENTER_HOST", "string"));
    }
    public static String getApi(Activity ctx) {
        return "api";
    }
    public static GameCaffSDK.SignInDelegete m_signin_delegete;
    public static GameCaffSDK.PaymentListener m_payment_delegete;
    public static Locale lang;
}
