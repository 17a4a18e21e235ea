/*
 * Builds and runs the registration screen: it inflates a layout by resource name, collects a
 * username, a password and a confirmation, validates them on the register tap, and then hands them
 * to CometPassport.registSubmit. onCreateView sets the language and full-screen mode, then
 * initView binds the fields and chains keyboard focus from username to password to confirmation.
 * onClick reads all three trimmed fields on every click before it branches. Back and close pop
 * this fragment, which returns to the screen that opened it.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.SP;

/**
 * Receives all clicks in a single onClick and branches on view ids resolved by resource name.
 */
public class XDRegistFragment extends Fragment implements View.OnClickListener {
    String username, password, confirm;
    Button regist;
    EditText inputUser, inputPwd, confirmPwd;
    RelativeLayout back, close, content;
    FrameLayout flcontent;
    TextView terms; //服务条款
    public static final String TAG = "XDRegistFragment";
    View view;
    FragmentTransaction transaction;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // 设置语言
        CometUtility.setLanguage(getActivity(), SP.getString(getActivity(), Constants.LANGUAGE, "en"));
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout is found by name at runtime, so renaming txwy_register_fragment breaks
        // inflation.
        view = inflater.inflate(XDHelper.getIdentifier(getActivity(),"txwy_register_fragment","layout"), container, false);
        initView();
        initListener();
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every click, including taps on the input fields themselves, re-reads and trims all three
        // fields before the double-click guard runs.
        username = inputUser.getText().toString().trim();
        password = inputPwd.getText().toString().trim();
        confirm = confirmPwd.getText().toString().trim();
        int id = v.getId();
        if (XDHelper.isDoubleClick()) {
            return;
        }
        if (id == XDHelper.getIdentifier(getActivity(),"btn_back","id")){
            getFragmentManager().popBackStack();
        }else if (id == XDHelper.getIdentifier(getActivity(), "btn_close", "id")) {
            getFragmentManager().popBackStack();
        } else if (id == XDHelper.getIdentifier(getActivity(), "rl_regist_content", "id")) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }

        } else if (id == XDHelper.getIdentifier(getActivity(), "btn_register", "id")) {
            checkRegist();
        } else if(id==XDHelper.getIdentifier(getActivity(),"tv_xd_terms","id")) {
            gotoXDTerms();
        }

    }

    private void gotoXDTerms(){

    }


    /**
     * The checks run in a fixed order and stop at the first failure: empty username, empty
     * password, empty or different confirmation, then lengths, then characters.
     */
    private void checkRegist() {
        if (TextUtils.isEmpty(username)) {
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(),"MSG_INPUT_USERNAME","string")));
            return;
        } else if (TextUtils.isEmpty(password)) {
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(),"MSG_INPUT_PASSWORD","string")));
            return;
        } else if (TextUtils.isEmpty(confirm) || !password.equals(confirm)) {
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(),"MSG_INPUT_CONFIRM","string")));
            return;
        } else if (username.length() < 6) {
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(),"reg_uesrname","string")));
            return;
        } else if (password.length() < 6) {
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(),"reg_password","string")));
            return;
        }else if (!checkStr(username)){
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(), "XD_SDK_MSG_USERNAME_FAILS", "string")));
            return;
        }else if (!checkStr(password)){
            XDHelper.showToast(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(),"reg_password","string")));
            return;
        }

        // The confirmation is passed along as well, and by this point it always equals the
        // password.
        CometPassport.model().registSubmit(getActivity(), username, password, confirm);
    }

    private void initView() {
        regist = (Button) view.findViewById(XDHelper.getIdentifier(getActivity(),"btn_register","id"));
        back = (RelativeLayout) view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_back", "id"));
        close = (RelativeLayout) view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_close", "id"));
        content = (RelativeLayout) view.findViewById(XDHelper.getIdentifier(getActivity(),"rl_regist_content","id"));
        inputUser = (EditText) view.findViewById(XDHelper.getIdentifier(getActivity(),"et_input_username","id"));
        inputPwd = (EditText) view.findViewById(XDHelper.getIdentifier(getActivity(),"et_input_password","id"));

        // The typeface is reset before masking on both password fields so their hints keep the
        // default font.
        inputPwd.setTypeface(Typeface.DEFAULT);
        inputPwd.setTransformationMethod(new PasswordTransformationMethod());

        confirmPwd = (EditText) view.findViewById(XDHelper.getIdentifier(getActivity(),"et_input_confirm_password","id"));

        confirmPwd.setTypeface(Typeface.DEFAULT);
        confirmPwd.setTransformationMethod(new PasswordTransformationMethod());
        // The IME actions and forward ids make the keyboard's Next key move from username to
        // password to confirmation, and Done finish on the last field.
        confirmPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputUser.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        inputUser.setNextFocusForwardId(inputPwd.getId());
        inputPwd.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        inputPwd.setNextFocusForwardId(confirmPwd.getId());

        flcontent = (FrameLayout) view.findViewById(XDHelper.getIdentifier(this.getActivity(),"framel_xd_regist","id"));
        terms = (TextView) view.findViewById(XDHelper.getIdentifier(this.getActivity(),"tv_xd_terms","id"));

    }

    /**
     * None of these calls checks for null, so the layout must contain every one of these ids or
     * view creation fails.
     */
    private void initListener() {
        close.setOnClickListener(this);
        regist.setOnClickListener(this);
        back.setOnClickListener(this);
        content.setOnClickListener(this);
        // The input fields also route taps into onClick; no branch matches their ids, so such a
        // tap only refreshes the cached strings.
        inputPwd.setOnClickListener(this);
        inputUser.setOnClickListener(this);
        confirmPwd.setOnClickListener(this);
        terms.setOnClickListener(this);

    }

    /**
     * Uses a whole-string match: at least one character, and only letters, digits or underscores.
     */
    private boolean checkStr(String str){
        return str.matches("^\\w+");
    }


}
