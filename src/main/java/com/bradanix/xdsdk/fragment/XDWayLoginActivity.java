/*
 * Runs the SDK login screen and also serves as the entry point for bug reports and third-party
 * payment, chosen by the type intent extra on first creation. Taps pass through the shared
 * XDHelper debounce, and fragments go into the fl_content container. The back key is offered first
 * to a top fragment that implements FragmentBackHandler. Activity results are forwarded to
 * GameCaffSDK.handleActivityResult.
 */
package com.bradanix.xdsdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.bradanix.GameCaffSDK;
import com.bradanix.xdsdk.CometOptions;
import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.FacebookHelper;
import com.bradanix.xdsdk.GoogleHelper;
import com.bradanix.xdsdk.ViewFactory;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

import java.util.Locale;

/**
 * 登录主界面：游客、Google、Facebook、账号登录；也承载客服中心和第三方支付页面
 */
public class XDWayLoginActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "SDK XDWayLoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewFactory.getLoginLayout(this, ViewFactory.TypeView.MAIN_LOGIN));
        // Views are found by resource name at runtime; the null check skips any of the five that
        // the layout lacks.
        for (String name : new String[]{"iv_guest_login", "iv_gg_login", "iv_fb_login", "iv_login", "btn_close"}) {
            View v = findViewById(XDHelper.getIdentifier(this, name, "id"));
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        // On recreation the fragment manager restores fragments itself, so the intent is not
        // handled again; otherwise the terms page could be added twice or a report or payment page
        // reopened.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        if ("bugReport".equals(type)) {
            CometPassport.model().bugReport(this, intent.getStringExtra("svrId"),
                    intent.getStringExtra("nickname"), intent.getStringExtra("version"));
            return;
        }
        if ("thirdPay".equals(type)) {
            showThirdPay(intent);
            return;
        }

        // Terms take priority: while TERMS_AGREE is false, auto sign-in is not attempted in this
        // onCreate even if the intent asks for it.
        if (!SP.getBoolean(this, Constants.TERMS_AGREE, false)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(XDHelper.getIdentifier(this, "fl_content", "id"), new XDTermsFragment());
            ft.addToBackStack(null);
            ft.commit();
        } else if ("true".equals(intent.getStringExtra("autologin"))) {
            String inType = SP.getString(this, Constants.INTYPE, "");
            // Auto sign-in needs both a stored login type and a stored token; if either is empty,
            // the screen waits for a tap.
            if (!inType.isEmpty() && !SP.getString(this, Constants.TOKEN, "").isEmpty()) {
                CometPassport.model().autoSignin(this, inType);
            }
        }
    }

    /**
     * 第三方支付页面
     */
    private void showThirdPay(Intent intent) {
        // sign = md5(md5(APPKEY + time) + appid + svrId + uid + pid + "1" + mark). Here time is
        // Unix seconds and uid is the stored int, or 0 if absent.
        String appid = SP.getString(this, Constants.APPID, "");
        String svrId = intent.getStringExtra("svrId");
        String pid = intent.getStringExtra("productid");
        String mark = intent.getStringExtra("mark");
        int uid = SP.getInt(this, Constants.UID, 0);
        long time = System.currentTimeMillis() / 1000;
        String sign = CometUtility.md5(CometUtility.md5(SP.getString(this, Constants.APPKEY, "") + time)
                + appid + svrId + uid + pid + "1" + mark);
        // A fixed locale keeps the %d output for uid, level and time independent of the device
        // locale. String values are URL-encoded, and level comes from the level extra, 0 when
        // absent.
        String url = String.format(Locale.CHINESE,
                "http://%s?appid=%s&svrid=%s&pid=%s&uid=%d&uname=%s&mark=%s&level=%d&device_id=%s&l=%s&time=%d&sign=%s",
                CometOptions.getThirdPayHost(this), appid, CometUtility.urlencode(svrId), CometUtility.urlencode(pid),
                uid, CometUtility.urlencode(SP.getString(this, Constants.USERNAME, "")), CometUtility.urlencode(mark),
                intent.getIntExtra("level", 0), CometUtility.urlencode(SP.getString(this, Constants.DEVICEID, "")),
                CometUtility.urlencode(SP.getString(this, Constants.LANGUAGE, "")), time, sign);
        LogUtil.d(TAG, "thirdPay:" + url);
        Bundle b = new Bundle();
        b.putString("url", url);
        CometUtility.webView(this, b);
    }

    @Override
    public void onClick(View v) {
        // The debounce is static in XDHelper, so a tap within 500 ms of any earlier accepted tap
        // anywhere in the SDK is dropped.
        if (XDHelper.isDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == XDHelper.getIdentifier(this, "iv_guest_login", "id")) {
            CometPassport.model().signWithGuest(this);
        } else if (id == XDHelper.getIdentifier(this, "iv_gg_login", "id")) {
            // The login type is stored before the Google flow starts; the Facebook branch likewise
            // sets the static islogin flag before doLogin.
            SP.putString(this, Constants.LOGIN_TYPE, "google");
            GoogleHelper.getUsername(this);
        } else if (id == XDHelper.getIdentifier(this, "iv_fb_login", "id")) {
            FacebookHelper.islogin = true;
            FacebookHelper.model().doLogin(this);
        } else if (id == XDHelper.getIdentifier(this, "iv_login", "id")) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(XDHelper.getIdentifier(this, "fl_content", "id"), new XDLoginFragment());
            ft.addToBackStack(null);
            ft.commit();
        } else if (id == XDHelper.getIdentifier(this, "btn_close", "id")) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment top = fm.findFragmentById(XDHelper.getIdentifier(this, "fl_content", "id"));
        int count = fm.getBackStackEntryCount();
        // A fragment that returns false may still have queued a pop or closed the activity, so
        // pending transactions run first to make the count reflect that. Example: count is 1, and
        // the fragment calls popBackStack itself and returns false. After executing, the count is
        // 0, so the method returns instead of also finishing the activity.
        if (top instanceof FragmentBackHandler) {
            if (((FragmentBackHandler) top).onBackPressed()) {
                return;
            }
            // 页面自行出栈或关闭时不再重复处理
            fm.executePendingTransactions();
            if (isFinishing() || fm.getBackStackEntryCount() < count) {
                return;
            }
        }
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super lets FragmentActivity dispatch the result to its fragments first; the SDK then
        // sees every result as well.
        super.onActivityResult(requestCode, resultCode, data);
        GameCaffSDK.handleActivityResult(this, requestCode, resultCode, data);
    }
}
