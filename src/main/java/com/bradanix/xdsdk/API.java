package com.bradanix.xdsdk;

public class API {

    /**
     * 使用唯一码注册
     */
    public static final String SignGuest2 = "http://%s/%s/guest2";

    public static final String BindGG = "http://%s/%s/guestbindgoogle2";

    /**
     * 游客注册
     */

    public static final String SignGuest = "http://%s/%s/guest";

    /**
     * 绑定 Face Book
     */
    public static final String BindFB = "http://%s/%s/guestbinding";

    /**
     * 玩家個人中心
     */
    public static final String UserCenter = "http://%s?";

    /**
     * 账号注册
     */
    public static final String TxwySignUp = "http://%s/%s/reg";

    /**
     * 账号登入
     */
    public static final String TxwySignIn = "http://%s/%s/signin";

    /**
     * 單Fb註冊
     */
    public static final String SignFB = "http://%s/%s/fb";

    /**
     * 自动登入
     */
    public static final String TxwyAutoSignIn = "http://%s/%s/auth";
    
    /**
     * Google 登入
     */    
    public static final String SignGoogle = "http://%s/%s/gms?";
    
    public static final String Init = "http://%s/%s/init";
    
    /**
     * 获取订单
     */
    public static final String getOrder = "http://%s/gate.php?mod=api&opt=getorder";
    
    /**
     * 提交订单
     */
    public static final String submitOrder = "http://%s/gate.php?mod=api&opt=submit";

}
