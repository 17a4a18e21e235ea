package com.bradanix.xdsdk.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bradanix.xdsdk.CometOptions;
import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;
import com.bradanix.xdsdk.wight.CustomProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class WebViewsShow extends Fragment implements View.OnClickListener, FragmentBackHandler {
    private WebView mWebView;
    private Dialog mDialog;
    private int webType;
    /**
     * Start URL taken from the arguments. Link routing compares each link's host with it, and back
     * handling compares the current page with it.
     */
    private String url;
    private View view;
    private TextView webTittle;

    private static final String TAG = "SDK";

    /**
     * When true, the fragment acts as a translucent overlay: no loading dialog is shown and the
     * header is hidden.
     */
    private boolean justWebview = false;


    public WebViewsShow() {
    }

    public WebViewsShow(boolean justWebview) {
        this.justWebview = justWebview;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layout and view ids are looked up by resource name at runtime through
        // XDHelper.getIdentifier.
        view = inflater.inflate(XDHelper.getIdentifier(getActivity(),"txwy_webview_show","layout"), container, false);
        view.findViewById(XDHelper.getIdentifier(getActivity(),"back","id")).setOnClickListener(this);
        view.findViewById(XDHelper.getIdentifier(getActivity(),"close","id")).setOnClickListener(this);
        // init needs the inflated view, because it finds the title and WebView inside it.
        init();

        // Runs after init so that mWebView is already assigned.
        if (justWebview) {
            view.findViewById(XDHelper.getIdentifier(getActivity(),"head","id")).setVisibility(View.GONE);
            mWebView.setBackgroundColor(2097152000); // 50%透明度
            mWebView.getBackground().setAlpha(40); // 0~255透明度值
        }
        return view;
    }


    private void init() {
        // This dialog is dismissed in onPageFinished once the first page loads.
        if (!justWebview) {
            mDialog = CustomProgressDialog.createLoadingDialog(getActivity(),
                    getResources().getString(XDHelper.getIdentifier(getActivity(),"MSG_LOADING", "string")));
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
        webTittle = (TextView) view.findViewById(XDHelper.getIdentifier(getActivity(),"txwy_xd_tv_web","id"));
        mWebView = (WebView) view.findViewById(XDHelper.getIdentifier(getActivity(),"wv_webview_show","id"));
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript is required because the replies to the page are sent as javascript: URLs.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(false);
        // With LOAD_NO_CACHE and the app cache off, every load goes to the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                LogUtil.d("sdk uri", uri.toString());


                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_close") == 0) {
                    getActivity().finish();
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_payment_callback") == 0) {
                    // The result is set before finish so the calling activity receives RESULT_OK.
                    // Calling finish does not stop this method, so the delegate is still notified
                    // afterwards.
                    getActivity().setResult(Activity.RESULT_OK, new Intent());
                    getActivity().finish();
                    LogUtil.d("WebView", "sdk txwyDidPay start");
                    if (CometOptions.m_payment_delegete != null) {
                        CometOptions.m_payment_delegete.onPayment(null);
                    }
                    LogUtil.d("WebView", "sdk txwyDidPay end");
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_question_callback") == 0) {
                    getActivity().setResult(Activity.RESULT_OK, new Intent());
                    getActivity().finish();
                    return true;
                }


                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_bind_phone?platform_uid=") == 0) {
                    String platform_uid = uri.toString();
                    // The prefix is matched on the lowercased text, but the uid is cut from the
                    // original URL, keeping its case. It is everything after the first '='. For
                    // example, "...platform_uid=Ab12&x=1" yields "Ab12&x=1".
                    platform_uid = platform_uid.substring(platform_uid.indexOf("=") + 1);
                    SP.putString(getActivity(), Constants.WEGAMES_PLATFORM_UID, platform_uid);
                    Intent intent = new Intent();
                    // The uid is saved to SP before the PASSPORT_UPDATED broadcast goes out.
                    intent.setAction("PASSPORT_UPDATED");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    LogUtil.d(TAG, "-WebViewsShow---Platform_uid: " + platform_uid);
                    LogUtil.d(TAG, "-WebViewsShow-sendBroadcast-- Action: PASSPORT_UPDATED");
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_request_storereview") == 0) {
                    // Here view is the WebView passed to this callback, not the fragment's layout
                    // field.
                    XDHelper.showReviewAlert(view.getContext(),false);
                    return true;
                }
                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_close") == 0) {
                    getActivity().finish();
                    return true;
                }

                // Any link containing this marker anywhere opens in the external browser instead
                // of this WebView.
                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("sdk_target_outside") >= 0) {
                    CometUtility.startBrower(getActivity(), uri);
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_should_take_photos") == 0) {
                    // Replies to the page by calling its sdk_should_take_snapshot function with
                    // 'ok'. The guest-bind "should" links below answer the same way.
                    view.loadUrl(String.format("javascript:sdk_should_take_snapshot('%s');", "ok"));
                    return true;
                }
                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_should_guest_bind_facebook") == 0) {
                    LogUtil.d(TAG, "------------sdk_should_guest_bind_facebook-----------");
                    view.loadUrl(String.format("javascript:sdk_should_guest_bind_facebook('%s');", "ok"));
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_guest_bind_facebook") == 0) {
                    CometPassport.guestbinding(getActivity(), "facebook");
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_should_guest_bind_google") == 0) {
                    LogUtil.d(TAG, "------------sdk_should_guest_bind_google-----------");
                    view.loadUrl(String.format("javascript:sdk_should_guest_bind_google('%s');", "ok"));
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_should_guest_bind_twitter") == 0) {
                    LogUtil.d(TAG, "------------sdk_should_guest_bind_twitter-----------");
                    view.loadUrl(String.format("javascript:sdk_should_guest_bind_twitter('%s');", "ok"));
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_guest_bind_google") == 0) {
                    CometPassport.guestbinding(getActivity(), "google");
                    return true;
                }
                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_guest_bind_twitter") == 0) {
                    CometPassport.guestbinding(getActivity(), "twitter");
                    return true;
                }
                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_request_photos") == 0) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The result arrives in onActivityResult under request code 5002.
                    startActivityForResult(intent, 5002);
                    return true;
                }

                // Sends SIGNIN_WITH_QUEUE, then removes this fragment by popping the back stack
                // instead of finishing the activity.
                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("cometid://signin_with_queue") == 0) {
                    Intent intent = new Intent();
                    intent.setAction("SIGNIN_WITH_QUEUE");
                    if (getActivity() != null)
                        getActivity().sendBroadcast(intent);
                    LogUtil.d(TAG, "-WebViewsShow---排队结束，请重新触发登录。");
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_dismiss") == 0) {
                    LogUtil.d(TAG, "-WebViewsShow---webview close");
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_signin_continue") == 0) {
                    getActivity().finish();
                    // Reads the saved login JSON, defaulting to "". It then calls loginCallback
                    // and loginSuccess, in that order, even though finish has already been
                    // requested.
                    String token_json = SP.getString(getActivity(), Constants.LOGIN_MSG, "");
                    CometPassport.model().loginCallback(getActivity());
                    CometPassport.model().loginSuccess(getActivity(), token_json);
                    return true;
                }

                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://") == 0) {
                    return true;
                }

                // Links to another host open in the external browser. For example, with a start
                // URL on a.com, a link to b.com leaves the app. TextUtils.equals treats two null
                // hosts as equal.
                if (!TextUtils.equals(uri.getHost(), Uri.parse(WebViewsShow.this.url).getHost())) {
                    CometUtility.startBrower(getActivity(), uri);
                    return true;
                }
                // A same-host link is loaded in this WebView, and returning true stops the default
                // handling.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Replaces the "Loading..." placeholder set in onPageStarted with the page's own
                // title.
                webTittle.setText(view.getTitle());
                try {
                    // Dismisses only a dialog that is still showing while its activity is alive.
                    // Any exception from dismissing is ignored.
                    if (mDialog != null && mDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                        mDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webTittle.setText("Loading...");
            }
        });
        // The fragment needs an arguments bundle. getArguments() returning null would throw here,
        // before any page loads.
        webType = getArguments().getInt("webType");
        url = getArguments().getString("url");
        LogUtil.d(TAG, "url:" + url);
        mWebView.loadUrl(url);
    }

    /**
     * 选图返回处理：将所选图片以Base64传给网页
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 5002 is handled here. resultCode is not checked, so any non-null data
        // is processed.
        switch (requestCode) {
            case 5002:
                // A null data returns early, so super.onActivityResult is skipped for this case.
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                String value = uri.toString();
                LogUtil.d("uri", value);
                ContentResolver cr = getActivity().getContentResolver();
                Bitmap bm;
                try {
                    //读取uri所在的图片
                    InputStream in = cr.openInputStream(uri);
                    // If decoding fails and returns null, the compress call throws. The catch
                    // block below then logs the error, and the page gets no call.
                    bm = BitmapFactory.decodeStream(in);
                    in.close();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    // NO_WRAP keeps line breaks out of the Base64 text, which is placed inside a
                    // single-quoted JavaScript string.
                    String base64Str = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                    mWebView.loadUrl(String.format("javascript:sdk_snapshot('%s');", base64Str));
                } catch (Exception e) {
                    LogUtil.d("Exception", e.getMessage());
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Ids are compared by resolving the resource name each time the click happens.
        if (v.getId() == XDHelper.getIdentifier(v.getContext(),"close","id"))
        {
            LogUtil.d("WebView", "sdk onClick start");
            Bundle bundle = getActivity().getIntent().getExtras();
            // In thirdPay mode, closing counts as a cancelled payment and is reported to the
            // delegate, if one is set.
            if (bundle != null && bundle.getString("type", "").length() > 0 && bundle.getString("type", "").equals("thirdPay")) {
                if (CometOptions.m_payment_delegete != null) {
                    LogUtil.d("WebView", "sdk txwyDidPay start");
                    CometOptions.m_payment_delegete.onCancel();
                    LogUtil.d("WebView", "sdk txwyDidPay stop");
                }
            }
            // Any non-empty type finishes the host activity. The back stack is popped in every
            // case.
            if (bundle != null && bundle.getString("type", "").length() > 0) {
                getActivity().finish();
            }
            getFragmentManager().popBackStack();
            return;
        }

        if (v.getId() == XDHelper.getIdentifier(v.getContext(),"back","id"))
        {
            onBackPressed();
            return;
        }
    }

    @Override
    public boolean onBackPressed() {
        Bundle bundle = getActivity().getIntent().getExtras();
        LogUtil.d("WebView", "sdk onClick start");
        // The cancel callback fires on every back press in thirdPay mode, including presses that
        // only step back in web history.
        if (bundle != null && bundle.getString("type", "").length() > 0 && bundle.getString("type", "").equals("thirdPay")) {
            if (CometOptions.m_payment_delegete != null) {
                LogUtil.d("WebView", "sdk txwyDidPay start");
                CometOptions.m_payment_delegete.onCancel();
                LogUtil.d("WebView", "sdk txwyDidPay stop");
            }
        }
        // Steps back in history only while the WebView has history and the current page is not the
        // start URL. On the start URL itself, control falls through to back().
        if (mWebView.canGoBack() && !mWebView.getUrl().equals(url)) {
            mWebView.goBack();
            return true;
        }
        return back();
    }

    /**
     * Returns true when there is no activity, treating the press as handled. Otherwise it finishes
     * the activity if the "type" extra is non-empty, pops the back stack, and returns false.
     */
    private boolean back() {

        if (getActivity() == null) {
            LogUtil.d(TAG, "------getActivity() == null-------");
            return true;
        }

        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null && bundle.getString("type", "").length() > 0) {
            getActivity().finish();
        }
        getFragmentManager().popBackStack();
        return false;
    }

}
