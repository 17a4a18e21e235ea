/*
 * Builds and runs the account login screen: a layout created in code, username and password fields
 * prefilled with the last login name, and buttons for password sign-in, quick registration, a
 * forgot-password web page, Google and Facebook sign-in. onCreateView sets the language and
 * full-screen mode, then initView looks up the child views by resource name and initListener wires
 * them to this fragment as the single click handler. onClick reads both trimmed fields on every
 * click before choosing an action, so the validators see what was typed at the moment of the tap.
 * Navigation replaces the fl_content container and goes on the back stack, so back returns here.
 */
package com.bradanix.xdsdk.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradanix.xdsdk.CometOptions;
import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.DeviceHelper;
import com.bradanix.xdsdk.FacebookHelper;
import com.bradanix.xdsdk.GoogleHelper;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.ui.TxwyLoginRelativelayout;
import com.bradanix.xdsdk.utils.SP;

import java.util.Locale;

/**
 * Handles clicks from all its own views in one onClick, telling them apart by view id.
 */
public class XDLoginFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "SDK";
    View view;
    /**
     * username and password are refilled from the inputs on each click; captcha is sent as is with
     * every sign-in.
     */
    String username, password, captcha = "";
    Button btnSubmit, fbLogin, ggLogin, btnRegister;
    RelativeLayout content, back, close;
    TextView forgetPwd, tvRegister;
    EditText inputUser, inputPwd;

    /**
     * transaction is reused by both navigation methods, and each of them begins a fresh
     * transaction before using it.
     */
    FragmentTransaction transaction;
    XDRegistFragment xdregistfragment;
    WebViewsShow webShow;

    /**
     * The window flag is set on the host activity, so full-screen mode stays in force after this
     * fragment leaves.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // 设置语言
        CometUtility.setLanguage(getActivity(), SP.getString(getActivity(), Constants.LANGUAGE, "en"));
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The view tree comes from TxwyLoginRelativelayout rather than an inflated XML layout, so
        // the ids looked up later must exist in that class.
        view = new TxwyLoginRelativelayout(getActivity());
        // initView has to run before initListener, since the listeners are attached to the fields
        // it fills in.
        initView();
        initListener();
        return view;
    }

    @Override
    public void onClick(View v) {
        // The fields are read before the double-click guard, so even a tap it drops updates
        // username and password.
        username = inputUser.getText().toString().trim();
        password = inputPwd.getText().toString().trim();
        int id = v.getId();
        if (XDHelper.isDoubleClick()) {
            return;
        }
        // Ids come from XDHelper.getIdentifier at runtime and are not compile-time constants,
        // which is why an if-else chain is used instead of a switch.
        if (id == XDHelper.getIdentifier(getActivity(), "btn_register", "id")) {

            // Registers straight from the login form, sending an empty confirm value to
            // registSubmit.
            checkRegist();

        } else if (id == XDHelper.getIdentifier(getActivity(), "tv_register", "id")) {

            goToRegistPage();

        } else if (id == XDHelper.getIdentifier(getActivity(), "btn_back", "id")) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
            // Back and close both pop this fragment off the back stack after hiding the keyboard.
            getFragmentManager().popBackStack();

        } else if (id == XDHelper.getIdentifier(getActivity(), "btn_close", "id")) {
            hideSoftInput(v);
            getFragmentManager().popBackStack();

        } else if (id == XDHelper.getIdentifier(getActivity(), "rl_regist_content", "id")) {
            hideSoftInput(v);

        } else if (id == XDHelper.getIdentifier(getActivity(), "rl_login_content", "id")) {
            hideSoftInput(v);

        } else if (id == XDHelper.getIdentifier(getActivity(), "btn_submit", "id")) {
            gotoSubmit();

        } else if (id == XDHelper.getIdentifier(getActivity(), "tv_forget_password", "id")) {
            goToWebShow();

        } else if (id == XDHelper.getIdentifier(getActivity(), "btn_gg_login", "id")) {
            // The login type is stored before the Google flow starts, so code that reads
            // LOGIN_TYPE later sees "google".
            SP.putString(getActivity(), Constants.LOGIN_TYPE, "google");
            GoogleHelper.getUsername(getActivity());

        } else if (id == XDHelper.getIdentifier(getActivity(), "btn_fb_login", "id")) {
            // The islogin flag is set before doLogin so the Facebook helper is in login mode when
            // the flow begins.
            FacebookHelper.islogin = true;
            FacebookHelper.model().doLogin(getActivity());
        }
    }

    /**
     * Hides the keyboard only while the input method is active, using the clicked view's window
     * token.
     */
    private void hideSoftInput(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    /**
     * 校验注册信息
     */
    private void checkRegist() {
        // Checks for an empty username first and then an empty password, showing the matching
        // toast and stopping at the first failure.
        if (TextUtils.isEmpty(username)) {
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(), "MSG_INPUT_USERNAME", "string")));
            return;
        } else if (TextUtils.isEmpty(password)) {
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(), "MSG_INPUT_PASSWORD", "string")));
            return;
        }
        CometPassport.model().registSubmit(getActivity(), username, password, "");
    }

    /**
     * 登录
     */
    private void gotoSubmit() {
        // Uses the same empty-field checks as checkRegist, so a blank username is reported even
        // when the password is blank too.
        if (TextUtils.isEmpty(username)) {
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(), "MSG_INPUT_USERNAME", "string")));
            return;
        } else if (TextUtils.isEmpty(password)) {
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(), "MSG_INPUT_PASSWORD", "string")));
            return;
        }
        // The stored captcha identifier defaults to 0 when none has been saved.
        int identifier = SP.getInt(getActivity(), "captcha_identifier", 0);
        // 只存自动重新登入所送的 md5(appid + 密码)，不存明文
        SP.putString(getActivity(), Constants.LOGIN_PASSWORD_TEXT, CometUtility.md5(SP.getString(getActivity(), Constants.APPID, "") + password));

        // Sends the plain trimmed password to signIn; only the hashed copy above is written to
        // preferences.
        CometPassport.model().signIn(getActivity(), username, password, captcha, identifier);
    }

    /**
     * 跳转到注册页面
     */
    private void goToRegistPage() {
        // Opens the full registration screen in fl_content with no transition animation, and the
        // back stack entry lets back return to login.
        transaction = getFragmentManager().beginTransaction();
        xdregistfragment = new XDRegistFragment();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.replace(XDHelper.getIdentifier(getActivity(), "fl_content", "id"), xdregistfragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * 跳转到忘记密码页面
     */
    public void goToWebShow() {
        final String deviceID = DeviceHelper.getDeviceID(getActivity());
        final String appid = SP.getString(getActivity(), Constants.APPID, "");
        final String adid = SP.getString(getActivity(), Constants.ADVERTISING_ID, "");
        // Builds the forgot-password address from the configured host and the query values appid,
        // deviceid, adid and l; the last three are URL-encoded, and each missing preference falls
        // back to an empty string.
        String mURL = String.format(Locale.CHINESE, "https://%s?appid=%s&deviceid=%s&adid=%s&l=%s", CometOptions.getForgetPasswordHost(getActivity()), appid, CometUtility.urlencode(deviceID), CometUtility.urlencode(adid), CometUtility.urlencode(SP.getString(getActivity(), Constants.LANGUAGE, "")));

        transaction = getFragmentManager().beginTransaction();
        webShow = new WebViewsShow();
        // The URL reaches WebViewsShow through its arguments Bundle under the key "url".
        Bundle bundle = new Bundle();
        bundle.putString("url", mURL);
        webShow.setArguments(bundle);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(XDHelper.getIdentifier(getActivity(), "fl_content", "id"), webShow);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void initView() {
        btnSubmit = (Button) view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_submit", "id"));
        content = (RelativeLayout) view.findViewById(XDHelper.getIdentifier(getActivity(), "rl_login_content", "id"));
        // Falls back to the registration content id when the layout has no login content
        // container, so background taps can still dismiss the keyboard.
        if (content == null) {
            content = (RelativeLayout) view.findViewById(XDHelper.getIdentifier(getActivity(), "rl_regist_content", "id"));
        }
        inputUser = (EditText) view.findViewById(XDHelper.getIdentifier(getActivity(), "et_input_username", "id"));
        inputPwd = (EditText) view.findViewById(XDHelper.getIdentifier(getActivity(), "et_input_password", "id"));

        // Resetting the typeface before masking keeps the password hint in the normal font rather
        // than the monospace face a password field would get.
        inputPwd.setTypeface(Typeface.DEFAULT);
        inputPwd.setTransformationMethod(new PasswordTransformationMethod());

        btnRegister = (Button) view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_register", "id"));
        forgetPwd = (TextView) view.findViewById(XDHelper.getIdentifier(getActivity(), "tv_forget_password", "id"));
        tvRegister = (TextView) view.findViewById(XDHelper.getIdentifier(getActivity(), "tv_register", "id"));
        back = (RelativeLayout) view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_back", "id"));

        close = (RelativeLayout) view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_close", "id"));
        fbLogin = (Button) view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_fb_login", "id"));
        ggLogin = (Button) view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_gg_login", "id"));

        // The last login name, when one is saved, is prefilled so returning users only need to
        // type the password.
        if (SP.getString(getActivity(), Constants.LAST_LOGIN_NAME, "").length() > 0) {
            inputUser.setText(SP.getString(getActivity(), Constants.LAST_LOGIN_NAME, ""));
        }

        // The close button is hidden on this screen, so users leave through back instead.
        close.setVisibility(View.GONE);

        // The password field asks for focus first and the username field last, so the username
        // field ends up focused.
        inputPwd.setFocusable(true);
        inputUser.setFocusable(true);
        inputPwd.requestFocus();
        inputUser.requestFocus();

    }

    /**
     * A listener is attached only when its view was found, because the layout built in code may
     * leave some of these ids out.
     */
    private void initListener() {
        if (close != null) {
            close.setOnClickListener(this);
        }
        if (back != null) {
            back.setOnClickListener(this);
        }
        if (btnSubmit != null) {
            btnSubmit.setOnClickListener(this);
        }
        if (content != null) {
            content.setOnClickListener(this);
        }
        if (btnRegister != null) {
            btnRegister.setOnClickListener(this);
        }
        if (forgetPwd != null) {
            forgetPwd.setOnClickListener(this);
        }
        if (fbLogin != null) {
            fbLogin.setOnClickListener(this);
        }
        if (ggLogin != null) {
            ggLogin.setOnClickListener(this);
        }
        if (tvRegister != null) {
            tvRegister.setOnClickListener(this);
        }
    }

    /**
     * String.matches needs the whole string to match, so this accepts only letters, digits and
     * underscores: "abc_12" passes, "abc-12" fails.
     */
    private boolean checkStr(String str) {
        return str.matches("^\\w+");
    }
}
