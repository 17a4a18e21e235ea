/*
 * Names the SharedPreferences keys that the SDK reads and writes through SP, grouped by app,
 * device, login, guest, update, payment, role, review and push data. The string values are the
 * stored key names. Changing one leaves data saved under the old name unreachable, and
 * DeviceHelper, CustomDeviceIdHelper, ThirdParty and XDWayLoginActivity all depend on the exact
 * text.
 */
package com.bradanix.xdsdk;

/**
 * SP（SharedPreferences）中保存数据所用的key
 */
public class Constants {
    // 应用信息
    public static final String APPID = "appid";
    /**
     * XDWayLoginActivity prefixes this stored value to the Unix time in seconds inside the inner
     * md5 of the third-pay sign.
     */
    public static final String APPKEY = "appkey";
    public static final String FUID = "fuid";
    /**
     * Sent URL-encoded as the l parameter of the third-pay URL.
     */
    public static final String LANGUAGE = "language";
    public static final String PUBKEY = "pubkey";
    public static final String FACKBOOK_APP_ID = "facebook_app_id";

    // 设备
    public static final String DEVICEID = "device_id";
    /**
     * Written once by CustomDeviceIdHelper as a random UUID. It is kept apart from DEVICEID, which
     * DeviceHelper fills only when ANDROID_ID is unusable.
     */
    public static final String CUSTOM_DEVICE_ID = "custom_device_id";
    public static final String ADVERTISING_ID = "advertising_id";

    // 登录信息
    public static final String UID = "uid";
    public static final String SID = "sid";
    /**
     * Auto sign-in in XDWayLoginActivity runs only when both TOKEN and INTYPE hold non-empty
     * strings; INTYPE is then passed on as the sign-in type.
     */
    public static final String TOKEN = "token";
    /**
     * Sent URL-encoded as uname in the third-pay URL; an absent value gives an empty parameter.
     */
    public static final String USERNAME = "username";
    public static final String PASSPORT = "passport";
    public static final String INTYPE = "intype";
    public static final String TIMESTAMP = "timestamp";
    public static final String IS_SIGN = "is_sign";
    public static final String NOTFIRST = "notfirst";
    public static final String LOGIN_MSG = "login_msg";
    /**
     * Set to google when the Google button on the login screen is tapped, before the Google flow
     * starts.
     */
    public static final String LOGIN_TYPE = "login_type";
    public static final String LOGIN_UNAME = "login_uname";
    public static final String LOGIN_PASSWORD = "login_password";
    public static final String LOGIN_PASSWORD_TEXT = "login_password_text";
    public static final String LAST_LOGIN_NAME = "last_login_name";
    public static final String EMAIL = "email";
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String GOOGLE_OPENID = "google_openid";
    public static final String XD_UID = "xd_uid";
    public static final String XD_UNAME = "xd_uname";
    public static final String INVITER_UID = "inviter_uid";
    public static final String IS_BINDPHONENUM = "is_bindphonenum";
    public static final String WEGAMES_PLATFORM_UID = "wegames_platform_uid";
    public static final String WEGAMES_PLATFORM_USERNAME = "wegames_platform_username";
    /**
     * Read as a boolean with default false; until it is true, the login screen opens the terms
     * page instead of trying auto sign-in.
     */
    public static final String TERMS_AGREE = "terms_agree";

    // 游客
    public static final String IS_GUEST_LOGIN = "is_guest_login";
    public static final String IS_ALERT_GUEST_LOGIN = "is_alert_guest_login";
    public static final String IS_GUEST_RECHARGE = "is_guest_recharge";
    public static final String GUEST_RECHARGE_ALERT_TIME = "guest_recharge_alert_time";

    // 更新
    public static final String UPDATE_CODE = "update_code";
    public static final String UPDATE_URL = "update_url";
    public static final String UPDATE_MSG = "update_msg";

    // 支付
    public static final String THIRD_PAY = "third_pay";
    public static final String THIRD_PAY_LEVEL = "third_pay_level";
    public static final String GOOGLE_THIRDPAY = "google_thirdpay";
    public static final String WEB_PAYMENT_LEVEL = "web_payment_level";

    // 角色
    public static final String SERVER_ID = "server_id";
    public static final String ROLE_CREATE = "role_create";
    public static final String ROLE_LEVEL = "role_level";
    public static final String ROLE_TUTORIAL = "role_tutorial";

    // 评论
    public static final String STORE_REVIEW = "store_review";
    public static final String SHOW_REVIEW_DIALOG_HISTORY_TIME = "show_review_dialog_history_time";
    public static final String SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG = "show_review_dialog_history_time_flag";

    // 推送
    public static final String FIREBASE_MESSAGE_SWITCH = "firebase_message_switch";
    public static final String PULL_NOTIFIED_IDS = "pull_notified_ids";
}
