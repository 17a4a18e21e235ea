/*
 * Holds URL templates for String.format. In the two-placeholder templates the first %s takes a
 * host and the second a path segment, while UserCenter, getOrder and submitOrder take only a host.
 * UserCenter and SignGoogle end in "?" so query parameters can be appended directly. UserCenter,
 * getOrder and submitOrder use plain http rather than https.
 */
package com.bradanix.xdsdk;

public class API {

    /**
     * 使用唯一码注册
     */
    public static final String SignGuest2 = "https://%s/%s/guest2";

    public static final String BindGG = "https://%s/%s/guestbindgoogle2";

    /**
     * 游客注册
     */

    public static final String SignGuest = "https://%s/%s/guest";

    /**
     * 绑定 Face Book
     */
    public static final String BindFB = "https://%s/%s/guestbinding";

    /**
     * 玩家個人中心
     */
    public static final String UserCenter = "http://%s?";

    /**
     * 账号注册
     */
    public static final String TxwySignUp = "https://%s/%s/reg";

    /**
     * 账号登入
     */
    public static final String TxwySignIn = "https://%s/%s/signin";

    /**
     * 單Fb註冊
     */
    public static final String SignFB = "https://%s/%s/fb";

    /**
     * 自动登入
     */
    public static final String TxwyAutoSignIn = "https://%s/%s/auth";
    
    /**
     * Google 登入
     */    
    public static final String SignGoogle = "https://%s/%s/gms?";
    
    public static final String Init = "https://%s/%s/init";
    
    /**
     * 获取订单
     */
    public static final String getOrder = "http://%s/gate.php?mod=api&opt=getorder";
    
    /**
     * 提交订单
     */
    public static final String submitOrder = "http://%s/gate.php?mod=api&opt=submit";

}
