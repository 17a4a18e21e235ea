/*
 * Builds the SDK's login screens in code and returns a view tree for one of the three TypeView
 * screens. getLoginLayout creates a full-screen root and a centred panel with its background,
 * pattern and close button. It adds a back button for every type except MAIN_LOGIN, then hands the
 * panel to one private builder that adds that screen's logo, inputs and buttons. Sizes and margins
 * come from TxwyLayout.L1080P calls, and drawables, strings and view ids are resolved by name
 * through XDHelper.getIdentifier. The static TOP_MARGIN is written by getLoginLayout and read by
 * the account and register builders, so it must be set before they run; addWord and setWord lay a
 * text label over an image-only button.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradanix.xdsdk.utils.TxwyLayout;
import com.bradanix.xdsdk.utils.Utils;
import com.bradanix.xdsdk.wight.ClearableEditText;

/**
 * 专门处理创建View的工厂
 */
public class ViewFactory {

    /**
     * Extra top offset that only the portrait branches of the account and register builders add.
     * It is static and overwritten on every getLoginLayout call, so it always holds the
     * orientation result of the most recent call.
     */
    private static int TOP_MARGIN;

    /**
     * Chooses the screen. MAIN_LOGIN gets no back button but does get the extra full-screen
     * FrameLayout; ACOUNT_LOGGIN and REGISTER get a back button. Each value maps to exactly one
     * builder in the switch below.
     */
    public enum TypeView {
        MAIN_LOGIN,
        ACOUNT_LOGGIN,
        REGISTER;
    }

    /**
     * Returns the root RelativeLayout; the caller is responsible for attaching it. Order matters:
     * TOP_MARGIN is set first, then the shared chrome is built, then the per-type builder runs,
     * and the MAIN_LOGIN frame is added last. The parameter is an Activity rather than a Context
     * because the account and register builders take an Activity.
     */
    public static View getLoginLayout(Activity context, TypeView type) {

        // TOP_MARGIN must be assigned before the switch. If this moved below the switch, the
        // builders would read the previous call's value, which may have been computed for the
        // other orientation.
        if(Utils.isHorizontal(context)) {
            TOP_MARGIN = TxwyLayout.L1080P.h(0);
        } else {
            TOP_MARGIN= TxwyLayout.L1080P.h(100);
        }

        //登录界面
//      初始化根布局
        RelativeLayout rlContent = new RelativeLayout(context);
        // Root background, id and full-screen size. Every other view in the tree ends up inside
        // this root.
        rlContent.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_main_activity_bg", "drawable"));
        rlContent.setId(XDHelper.getIdentifier(context, "rl_regist_content", "id"));
        rlContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

//          主界面
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(1200), RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Panel that holds all visible content. Its width is w(1200), its height wraps its
        // children, and CENTER_IN_PARENT keeps it in the middle of the root.
        RelativeLayout rlMain = new RelativeLayout(context);
        rlMain.setId(XDHelper.getIdentifier(context, "rl_main", "id"));
        rlMain.setBackgroundResource(XDHelper.getIdentifier(context, "com_bg_bottom_wegames", "drawable"));
        mainParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlContent.addView(rlMain, mainParams);
//                    背景图
        RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(400));
        // Decorative pattern drawn at 20% opacity. It has no placement rules, so it sits at the
        // panel's top-left, spans the full width and is h(400) tall. Because it is the panel's
        // first child, it is drawn beneath everything added later.
        ImageView ivBg = new ImageView(context);
        ivBg.setAlpha(0.2f);
        ivBg.setBackgroundResource(XDHelper.getIdentifier(context, "com_bg_pattern_wegames", "drawable"));
        rlMain.addView(ivBg, bgParams);
//           主内容
//                    关闭按钮
        RelativeLayout rlCloseLayout = new RelativeLayout(context);
        // The close button is an 80×80 wrapper pinned to the top-right corner with a 20 margin on
        // each side. The 70×70 icon is centred inside it. The btn_close id is set on the wrapper,
        // not on the icon, so a lookup by that id returns the larger wrapper.
        RelativeLayout.LayoutParams rlCloseLayoutRLParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(80), TxwyLayout.L1080P.h(80));
        rlCloseLayoutRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlCloseLayoutRLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlCloseLayoutRLParams.topMargin = TxwyLayout.L1080P.h(20);
        rlCloseLayoutRLParams.rightMargin = TxwyLayout.L1080P.w(20);
        rlCloseLayout.setId(XDHelper.getIdentifier(context, "btn_close", "id"));
        rlMain.addView(rlCloseLayout, rlCloseLayoutRLParams);

        RelativeLayout.LayoutParams ivCloseParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(70), TxwyLayout.L1080P.h(70));
        ivCloseParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView ivClose = new ImageView(context);
        ivClose.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_close_wegames", "drawable"));
        rlCloseLayout.addView(ivClose, ivCloseParams);
        // The label gets a copy of the icon's centred 70×70 params, so it fills the same box.
        // Because it is added after the icon, it is drawn on top of it.
        addWord(context, rlCloseLayout, ivCloseParams, "TXWY_XD_CLOSE", 22);

//                     返回按钮(主界面一级页面除外)
        if (type != TypeView.MAIN_LOGIN) {
            RelativeLayout rlBackLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams rlBackLayoutRLParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(80), TxwyLayout.L1080P.h(80));
            rlBackLayoutRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlBackLayoutRLParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlBackLayoutRLParams.topMargin = TxwyLayout.L1080P.h(20);
            rlBackLayoutRLParams.leftMargin = TxwyLayout.L1080P.w(20);
            rlBackLayout.setId(XDHelper.getIdentifier(context, "btn_back", "id"));
            rlMain.addView(rlBackLayout, rlBackLayoutRLParams);

            RelativeLayout.LayoutParams ivBackParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(70), TxwyLayout.L1080P.h(70));
            ivBackParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ImageView ivBack = new ImageView(context);
            ivBack.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_back_wegames", "drawable"));
            rlBackLayout.addView(ivBack, ivBackParams);
        }


        // Switching on a null enum throws NullPointerException. The default branch is never
        // reached with the three declared values.
        switch (type) {
            case MAIN_LOGIN:
                returnMainLoginLayout(context,rlMain);
                break;
            case ACOUNT_LOGGIN:
                returnAccountLoginLayout(context,rlMain);
                break;
            case REGISTER:
                returnRegiserLayout(context,rlMain);
                break;
            default:
                break;
        }

        // Only the main screen gets this full-size FrameLayout with the fl_content id. It is added
        // after rlMain, so it is drawn above the panel and covers the whole root. This method
        // leaves it empty.
        if (type == TypeView.MAIN_LOGIN) {
            RelativeLayout.LayoutParams fmContentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            fmContentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            fmContentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            fmContentParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            FrameLayout fmContent = new FrameLayout(context);
            fmContent.setId(XDHelper.getIdentifier(context, "fl_content", "id"));
            rlContent.addView(fmContent, fmContentParams);
        }

        // The tree is built but not yet attached to any window.
        return rlContent;
    }

    /**
     * 返回主UI Layout
     */
    private static void returnMainLoginLayout(Context context,RelativeLayout rlMain) {
//                        logo
        RelativeLayout.LayoutParams ivLogoParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(220), TxwyLayout.L1080P.h(183));
        // Fills the panel from top to bottom. The logo, the Google image and the Facebook image
        // are chained with BELOW rules, so each view's id must be set before the next rule reads
        // it through getId(). A shadow strip and the guest and account buttons then hang below the
        // Facebook image.
        ivLogoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ivLogoParams.topMargin = TxwyLayout.L1080P.h(20);
        ImageView ivLogo = new ImageView(context);
        ivLogo.setId(XDHelper.getIdentifier(context, "iv_logo", "id"));
        ivLogo.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_logo_wegames", "drawable"));
        rlMain.addView(ivLogo, ivLogoParams);
//                        Google登录
        RelativeLayout.LayoutParams ivGGParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(700), TxwyLayout.L1080P.h(122));
        ivGGParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // getId() is read here, so the logo's setId call above must stay before this rule is
        // built; otherwise the rule would anchor to whatever id the logo had at that moment.
        ivGGParams.addRule(RelativeLayout.BELOW, ivLogo.getId());
        ivGGParams.topMargin = TxwyLayout.L1080P.h(50);
        ImageView ivGG = new ImageView(context);
        ivGG.setId(XDHelper.getIdentifier(context, "iv_gg_login", "id"));
        ivGG.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_google", "drawable"));
        rlMain.addView(ivGG, ivGGParams);
        // The 44 is passed to setWord, which sends it through TxwyLayout.L1080P.getFontSize and
        // applies the result in pixels.
        addWord(context, rlMain, ivGGParams, "TXWY_XD_GOOGLE", 44);
//                        Facebook登录
        RelativeLayout.LayoutParams ivFBParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(700), TxwyLayout.L1080P.h(122));
        ivFBParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ivFBParams.addRule(RelativeLayout.BELOW, ivGG.getId());
        ivFBParams.topMargin = TxwyLayout.L1080P.h(30);
        ImageView ivFB = new ImageView(context);
        ivFB.setId(XDHelper.getIdentifier(context, "iv_fb_login", "id"));
        ivFB.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_facebook", "drawable"));
        rlMain.addView(ivFB, ivFBParams);
        addWord(context, rlMain, ivFBParams, "TXWY_XD_FACEBOOK", 44);
//                        shadow
        RelativeLayout.LayoutParams ivShadowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(130));
        // The shadow strip sits below the Facebook image at top margin h(117) and is h(130) tall.
        // The guest and account buttons share the same anchor, so the strip forms their backdrop.
        ivShadowParams.addRule(RelativeLayout.BELOW, ivFB.getId());
        ivShadowParams.topMargin = TxwyLayout.L1080P.h(117);
        View vShadow = new View(context);
        vShadow.setBackgroundResource(XDHelper.getIdentifier(context, "com_bg_head_shadow_wegames", "drawable"));
        rlMain.addView(vShadow, ivShadowParams);
//                游客登录

        RelativeLayout.LayoutParams btnGuestParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(420), TxwyLayout.L1080P.h(51));
        // The guest button and the account button are both BELOW the Facebook image at top margin
        // h(157) and h(51) tall. In argument terms they occupy 157 to 208 below that image, inside
        // the shadow strip's 117 to 247. Guest is pinned left and the account button right, each
        // with a 150 margin.
        btnGuestParams.addRule(RelativeLayout.BELOW, ivFB.getId());
        btnGuestParams.topMargin = TxwyLayout.L1080P.h(157);
        btnGuestParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnGuestParams.leftMargin = TxwyLayout.L1080P.h(150);
        ImageView btnGuest = new ImageView(context);
        btnGuest.setId(XDHelper.getIdentifier(context, "iv_guest_login", "id"));
        btnGuest.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_guest_wegames", "drawable"));
        rlMain.addView(btnGuest, btnGuestParams);
        // Smaller 32 label for the two lower buttons, compared with 44 for the large buttons.
        addWord(context, rlMain, btnGuestParams, "TXWY_XD_GUEST", 32);
//                登录Wegames
        RelativeLayout.LayoutParams btnWegamesParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(420), TxwyLayout.L1080P.h(51));
        btnWegamesParams.addRule(RelativeLayout.BELOW, ivFB.getId());
        btnWegamesParams.topMargin = TxwyLayout.L1080P.h(157);
        btnWegamesParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnWegamesParams.rightMargin = TxwyLayout.L1080P.h(150);
        ImageView btnWegames = new ImageView(context);
        btnWegames.setId(XDHelper.getIdentifier(context, "iv_login", "id"));
        btnWegames.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_txwy_wegames", "drawable"));
        rlMain.addView(btnWegames, btnWegamesParams);
        addWord(context, rlMain, btnWegamesParams, "TXWY_XD_LOGIN", 32);
    }

    /**
     * 只有图片的按钮：在图片上方加一行字（字不接收点击）
     */
    public static void addWord(Context context, RelativeLayout parent, RelativeLayout.LayoutParams params, String name, int fontSize) {
        // A new TextView is added into parent with a copy of the button image's params. Copying
        // keeps the same size and rules without sharing one params object between two views. The
        // caller must add the image first so that the label is drawn over it.
        TextView tvWord = new TextView(context);
        setWord(context, tvWord, name, fontSize);
        parent.addView(tvWord, new RelativeLayout.LayoutParams(params));
    }

    /**
     * 按钮上的字：居中一行，深色
     */
    public static void setWord(Context context, TextView tvWord, String name, int fontSize) {
        // Label style: centred text on a single line, opaque near-black colour, and the string's
        // own casing kept. The size is the getFontSize result for fontSize, applied as raw pixels.
        tvWord.setGravity(Gravity.CENTER);
        tvWord.setSingleLine();
        tvWord.setAllCaps(false);
        tvWord.setTextColor(0xff212121);
        tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(fontSize));
        // name must match a string resource, because the value returned by XDHelper.getIdentifier
        // is passed straight to getResources().getString.
        tvWord.setText(context.getResources().getString(XDHelper.getIdentifier(context, name, "string")));
    }


    /**
     * 返回账号登录Layout
     */
    private static void returnAccountLoginLayout(Activity context,RelativeLayout rlMain) {
        // Orientation is read again here rather than taken from TOP_MARGIN. When isHorizontal is
        // true, the logo sits in a left column and the inputs and buttons form a right column
        // starting at w(336) from the left. Otherwise every element is centred horizontally and
        // pushed down by TOP_MARGIN.
        boolean isHorizontal = Utils.isHorizontal(context);
        // This value is used only as the right margin of the landscape rows.
        int hPadding =TxwyLayout.L1080P.h(136);
//                        logo
        RelativeLayout.LayoutParams ivLogoParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(220), TxwyLayout.L1080P.h(183));
        if (isHorizontal) {
            ivLogoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            ivLogoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ivLogoParams.topMargin = TxwyLayout.L1080P.w(180);
            ivLogoParams.leftMargin=TxwyLayout.L1080P.w(60);
        } else {
            ivLogoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivLogoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ivLogoParams.topMargin = TxwyLayout.L1080P.w(50);
        }


        ImageView ivLogo = new ImageView(context);
        ivLogo.setId(XDHelper.getIdentifier(context, "iv_logo", "id"));
        ivLogo.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_logo_wegames", "drawable"));
        rlMain.addView(ivLogo, ivLogoParams);
//                        username
        RelativeLayout rlUserName = new RelativeLayout(context);
        rlUserName.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext_wegames", "drawable"));
        RelativeLayout.LayoutParams rlUserNameParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(122));
        if (isHorizontal) {
            rlUserNameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlUserNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlUserNameParams.topMargin = TxwyLayout.L1080P.h(150);
            rlUserNameParams.leftMargin=TxwyLayout.L1080P.w(336);
            rlUserNameParams.rightMargin=hPadding;
        } else {
            rlUserNameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlUserNameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The portrait rows use absolute top offsets of 150, 302 and 454 plus TOP_MARGIN, not
            // BELOW chains. The offsets step by 152 against a field-height argument of 122, so
            // changing a field's height means updating every offset after it.
            rlUserNameParams.topMargin = TxwyLayout.L1080P.h(150)+TOP_MARGIN;
        }

        rlMain.addView(rlUserName, rlUserNameParams);
        // The edit text is as wide as its wrapper, w(680), but starts w(120) from the left. That
        // leaves room for the icon, which sits at w(50) and is w(50) wide (50 + 50 = 100 < 120).
        RelativeLayout.LayoutParams etUserNameParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(122));
        etUserNameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        etUserNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        etUserNameParams.leftMargin = TxwyLayout.L1080P.w(120);
        ClearableEditText etAccount = new ClearableEditText(context);
        // The username field gets the id et_input_username, the same name the register screen
        // uses, so one lookup by that id works on either screen.
        etAccount.setId(XDHelper.getIdentifier(context, "et_input_username", "id"));
        etAccount.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext_wegames", "drawable"));
        etAccount.setHint(context.getResources().getString(XDHelper.getIdentifier(context,"TXWY_XD_INPUT_USERNAME","string")));
        etAccount.setSingleLine();
        etAccount.setTextColor(0xff000000);
        rlUserName.addView(etAccount, etUserNameParams);
//        user图标
        RelativeLayout.LayoutParams ivUserNameParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(50), TxwyLayout.L1080P.h(54));
        ivUserNameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ivUserNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ivUserNameParams.leftMargin = TxwyLayout.L1080P.w(50);
        // The icon is added after the edit text, so it is drawn over the edit text's left padding
        // area rather than under it.
        ImageView ivUserName = new ImageView(context);
        ivUserName.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_ico_user_wegames", "drawable"));
        rlUserName.addView(ivUserName, ivUserNameParams);
//                        password
        RelativeLayout rlpassword = new RelativeLayout(context);
        rlpassword.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext_wegames", "drawable"));
        RelativeLayout.LayoutParams rlPasswordParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(122));
        if (isHorizontal) {
            rlPasswordParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlPasswordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlPasswordParams.topMargin = TxwyLayout.L1080P.h(302);
            rlPasswordParams.leftMargin=TxwyLayout.L1080P.w(336);
            rlPasswordParams.rightMargin=hPadding;
        } else {
            rlPasswordParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlPasswordParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlPasswordParams.topMargin = TxwyLayout.L1080P.h(302)+TOP_MARGIN;
        }

        rlMain.addView(rlpassword, rlPasswordParams);
        RelativeLayout.LayoutParams etPasswordParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(122));
        etPasswordParams.addRule(RelativeLayout.CENTER_VERTICAL);
        etPasswordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        etPasswordParams.leftMargin = TxwyLayout.L1080P.w(120);
        ClearableEditText etPassword = new ClearableEditText(context);
        etPassword.setId(XDHelper.getIdentifier(context, "et_input_password", "id"));
        etPassword.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext_wegames", "drawable"));
        etPassword.setHint(context.getResources().getString(XDHelper.getIdentifier(context,"TXWY_XD_INPUT_PASSWORD","string")));
        etPassword.setSingleLine();
        etPassword.setTextColor(0xff000000);
        // The typeface is set explicitly next to the dot-masking transformation so the masked
        // field uses the same default font as the username field. The typed text stays readable
        // through getText; only the display is masked.
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());
        rlpassword.addView(etPassword, etPasswordParams);
//        pwd图标
        RelativeLayout.LayoutParams ivPwdParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(42), TxwyLayout.L1080P.h(60));
        ivPwdParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ivPwdParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ivPwdParams.leftMargin = TxwyLayout.L1080P.w(50);
        ImageView ivPwd = new ImageView(context);
        ivPwd.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_ico_pwd_wegames", "drawable"));
        rlpassword.addView(ivPwd, ivPwdParams);
//                        登录注册
        RelativeLayout rlLoginRegister = new RelativeLayout(context);
        // A fixed id so that the shadow and third-party row can sit BELOW this row. The register
        // screen's check image uses the same value, but only one builder runs per call, so the two
        // never share a tree.
        rlLoginRegister.setId(10001);
        RelativeLayout.LayoutParams rfLoginRegisterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, TxwyLayout.L1080P.h(130));
        if (isHorizontal) {
            rfLoginRegisterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rfLoginRegisterParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rfLoginRegisterParams.topMargin = TxwyLayout.L1080P.h(460);
            rfLoginRegisterParams.leftMargin=TxwyLayout.L1080P.h(334);
            rfLoginRegisterParams.rightMargin=hPadding;
        } else {
            rfLoginRegisterParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rfLoginRegisterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rfLoginRegisterParams.topMargin = TxwyLayout.L1080P.h(454)+TOP_MARGIN;
        }

        rlMain.addView(rlLoginRegister, rfLoginRegisterParams);
        // The login button is vertically centred in the WRAP_CONTENT row, and the register button
        // sits RIGHT_OF it with a w(25) gap. The row is therefore exactly as wide as both buttons
        // plus that gap.
        RelativeLayout.LayoutParams btnLoginParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(332), TxwyLayout.L1080P.h(113));
        btnLoginParams.addRule(RelativeLayout.CENTER_VERTICAL);
        Button btnLogin = new Button(context);
        btnLogin.setId(XDHelper.getIdentifier(context, "btn_submit", "id"));
        btnLogin.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_btn_login_wegames", "drawable"));
        rlLoginRegister.addView(btnLogin, btnLoginParams);
        RelativeLayout.LayoutParams btnRegisterParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(332), TxwyLayout.L1080P.h(113));
        btnRegisterParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnRegisterParams.addRule(RelativeLayout.RIGHT_OF, btnLogin.getId());
        btnRegisterParams.leftMargin = TxwyLayout.L1080P.w(25);
        Button btnRegister = new Button(context);
        btnRegister.setId(XDHelper.getIdentifier(context, "btn_register", "id"));
        btnRegister.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_btn_reg_wegames", "drawable"));
        rlLoginRegister.addView(btnRegister, btnRegisterParams);
//                        shadow 和第三方登录
        RelativeLayout.LayoutParams ivBlowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(130));
        ivBlowParams.addRule(RelativeLayout.BELOW, rlLoginRegister.getId());
        ivBlowParams.topMargin = TxwyLayout.L1080P.h(86);
        View vShadow = new View(context);
        vShadow.setBackgroundResource(XDHelper.getIdentifier(context, "com_bg_head_shadow_wegames", "drawable"));
        rlMain.addView(vShadow, ivBlowParams);
        RelativeLayout rlOtherThirdLogin = new RelativeLayout(context);
        ivBlowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(130));
        ivBlowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ivBlowParams.addRule(RelativeLayout.BELOW, rlLoginRegister.getId());
        ivBlowParams.topMargin = TxwyLayout.L1080P.h(86);
        // Added after the shadow, so the third-party buttons are drawn on top of it.
        rlMain.addView(rlOtherThirdLogin, ivBlowParams);

        RelativeLayout.LayoutParams btnFBParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(365), TxwyLayout.L1080P.h(48));
        btnFBParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Integer division: an odd w(285) result drops its half. For example, 285 / 2 gives 142.
        btnFBParams.leftMargin = TxwyLayout.L1080P.w(285) / 2;
        btnFBParams.addRule(RelativeLayout.CENTER_VERTICAL);
        Button btnFB = new Button(context);
        btnFB.setId(XDHelper.getIdentifier(context, "btn_fb_login", "id"));
        btnFB.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_btn_small_facebook_wegames", "drawable"));
        rlOtherThirdLogin.addView(btnFB, btnFBParams);
        RelativeLayout.LayoutParams btnGGParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(365), TxwyLayout.L1080P.h(48));
        btnGGParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Both branches apply the same rule and margin. The Google button is pinned right with
        // w(285)/2 minus w(50), so it sits w(50) closer to its edge than the Facebook button sits
        // to the left edge.
        if (isHorizontal) {
            btnGGParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btnGGParams.rightMargin = TxwyLayout.L1080P.w(285) / 2-TxwyLayout.L1080P.w(50);
        } else {
            btnGGParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btnGGParams.rightMargin= TxwyLayout.L1080P.w(285) / 2-TxwyLayout.L1080P.w(50);
        }

        Button btnGG = new Button(context);
        btnGG.setId(XDHelper.getIdentifier(context, "btn_gg_login", "id"));
        btnGG.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_btn_small_google_wegames", "drawable"));
        rlOtherThirdLogin.addView(btnGG, btnGGParams);
    }

    /**
     * 返回注册Layout
     */
    private static void returnRegiserLayout(Activity context,RelativeLayout rlMain) {
        // Builds three input wrappers (username, password, confirm), a wide register button and a
        // terms row. They are chained top to bottom with BELOW rules, which is why the wrappers
        // get the fixed ids 2001 to 2003. In landscape each row runs from leftPadding to
        // rightPadding; in portrait each is centred and the first is pushed down by TOP_MARGIN.
        boolean isHorizontal = Utils.isHorizontal(context);
        int leftPadding = TxwyLayout.L1080P.w(336);
        int rightPadding = TxwyLayout.L1080P.w(136);
//                        logo
        RelativeLayout.LayoutParams ivLogoParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(220), TxwyLayout.L1080P.h(183));
        if (isHorizontal) {
            ivLogoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            ivLogoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ivLogoParams.topMargin = TxwyLayout.L1080P.w(180);
            ivLogoParams.leftMargin=TxwyLayout.L1080P.w(60);
        } else {
            ivLogoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivLogoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ivLogoParams.topMargin = TxwyLayout.L1080P.w(50);
        }


        ImageView ivLogo = new ImageView(context);
        ivLogo.setId(XDHelper.getIdentifier(context, "iv_logo", "id"));
        ivLogo.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_logo_wegames", "drawable"));
        rlMain.addView(ivLogo, ivLogoParams);
//                        username
        RelativeLayout rlUserName = new RelativeLayout(context);
        // An id is needed so that the password wrapper's BELOW rule has an anchor.
        rlUserName.setId(2001);
        rlUserName.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext_wegames", "drawable"));
        RelativeLayout.LayoutParams rlUserNameParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(122));
        if (isHorizontal) {
            rlUserNameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlUserNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlUserNameParams.topMargin = TxwyLayout.L1080P.h(120);
            rlUserNameParams.leftMargin=leftPadding;
            rlUserNameParams.rightMargin=rightPadding;
        } else {
            rlUserNameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The portrait username row has no ALIGN_PARENT_TOP; RelativeLayout already places a
            // child without a vertical rule at the top, so this margin measures from the panel's
            // top.
            rlUserNameParams.topMargin = TxwyLayout.L1080P.h(140)+TOP_MARGIN;
        }

        rlMain.addView(rlUserName, rlUserNameParams);
        RelativeLayout.LayoutParams etUserNameParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(122));
        etUserNameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        etUserNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // These fields have no icons, so the left inset is w(60) rather than the w(120) used on
        // the account screen.
        etUserNameParams.leftMargin = TxwyLayout.L1080P.w(60);
        ClearableEditText etAccount = new ClearableEditText(context);
        etAccount.setId(XDHelper.getIdentifier(context, "et_input_username", "id"));
        etAccount.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext_wegames", "drawable"));
        etAccount.setHint(context.getResources().getString(XDHelper.getIdentifier(context,"TXWY_XD_INPUT_USERNAME","string")));
        etAccount.setSingleLine();
        etAccount.setTextColor(0xff000000);
        rlUserName.addView(etAccount, etUserNameParams);
//                        password
        RelativeLayout rlpassword = new RelativeLayout(context);
        rlpassword.setId(2002);
        rlpassword.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext_wegames", "drawable"));
        RelativeLayout.LayoutParams rlPasswordParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(122));
        if (isHorizontal) {
            // Password and confirm each follow the row above with an h(20) gap. Because of the
            // chain, moving the username row moves both of them.
            rlPasswordParams.addRule(RelativeLayout.BELOW,rlUserName.getId());
            rlPasswordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlPasswordParams.topMargin = TxwyLayout.L1080P.h(20);
            rlPasswordParams.leftMargin=leftPadding;
            rlPasswordParams.rightMargin=rightPadding;
        } else {
            rlPasswordParams.addRule(RelativeLayout.BELOW,rlUserName.getId());
            rlPasswordParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlPasswordParams.topMargin = TxwyLayout.L1080P.h(20);
        }

        rlMain.addView(rlpassword, rlPasswordParams);
        RelativeLayout.LayoutParams etPasswordParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(122));
        etPasswordParams.addRule(RelativeLayout.CENTER_VERTICAL);
        etPasswordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        etPasswordParams.leftMargin = TxwyLayout.L1080P.w(60);
        ClearableEditText etPassword = new ClearableEditText(context);
        etPassword.setId(XDHelper.getIdentifier(context, "et_input_password", "id"));
        etPassword.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext_wegames", "drawable"));
        etPassword.setHint(context.getResources().getString(XDHelper.getIdentifier(context,"TXWY_XD_INPUT_PASSWORD","string")));
        etPassword.setSingleLine();
        etPassword.setTextColor(0xff000000);
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());
        rlpassword.addView(etPassword, etPasswordParams);
//                    确认密码
        RelativeLayout rlConfirmPassword = new RelativeLayout(context);
        rlConfirmPassword.setId(2003);
        rlConfirmPassword.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext_wegames", "drawable"));
        RelativeLayout.LayoutParams rlConfirmPasswordParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(122));

        if (isHorizontal) {
            rlConfirmPasswordParams.addRule(RelativeLayout.BELOW,rlpassword.getId());
            rlConfirmPasswordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlConfirmPasswordParams.topMargin = TxwyLayout.L1080P.h(20);
            rlConfirmPasswordParams.leftMargin=leftPadding;
            rlConfirmPasswordParams.rightMargin=rightPadding;
        } else {
            rlConfirmPasswordParams.addRule(RelativeLayout.BELOW,rlpassword.getId());
            rlConfirmPasswordParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlConfirmPasswordParams.topMargin = TxwyLayout.L1080P.h(20);
        }


        rlMain.addView(rlConfirmPassword, rlConfirmPasswordParams);
        RelativeLayout.LayoutParams etConfirmPasswordParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(122));
        etConfirmPasswordParams.addRule(RelativeLayout.CENTER_VERTICAL);
        etConfirmPasswordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        etConfirmPasswordParams.leftMargin = TxwyLayout.L1080P.w(60);
        ClearableEditText etConfirmPassword = new ClearableEditText(context);
        // The confirm field has its own id, et_input_confirm_password, next to the shared username
        // and password ids.
        etConfirmPassword.setId(XDHelper.getIdentifier(context, "et_input_confirm_password", "id"));
        etConfirmPassword.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext_wegames", "drawable"));
        etConfirmPassword.setHint(context.getResources().getString(XDHelper.getIdentifier(context,"TXWY_XD_INPUT_CONFIRM_PASSWORD","string")));
        etConfirmPassword.setSingleLine();
        etConfirmPassword.setTextColor(0xff000000);
        etConfirmPassword.setTypeface(Typeface.DEFAULT);
        etConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
        rlConfirmPassword.addView(etConfirmPassword, etConfirmPasswordParams);
//                        注册按钮
        RelativeLayout.LayoutParams btnRegisterParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(680), TxwyLayout.L1080P.h(109));
        // In landscape this has no horizontal rule, so the button starts at the panel's left edge
        // plus leftPadding and is w(680) wide.
        btnRegisterParams.addRule(RelativeLayout.BELOW,rlConfirmPassword.getId());
        if (isHorizontal) {
            btnRegisterParams.leftMargin=leftPadding;
            btnRegisterParams.rightMargin=rightPadding;
        } else {
            btnRegisterParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        // This vertical gap uses w(45) rather than an h value; the terms row below uses the same.
        btnRegisterParams.topMargin = TxwyLayout.L1080P.w(45);
        Button btnRegister = new Button(context);
        btnRegister.setId(XDHelper.getIdentifier(context, "btn_register", "id"));
        btnRegister.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_btn_reg_big_wegames", "drawable"));
        rlMain.addView(btnRegister, btnRegisterParams);
//                服务条款
        RelativeLayout rlTerms = new RelativeLayout(context);
        rlTerms.setGravity(Gravity.CENTER);
        rlTerms.setId(XDHelper.getIdentifier(context, "terms_selected_group", "id"));
        // In landscape, ALIGN_PARENT_LEFT plus ALIGN_RIGHT on the register button fix both edges,
        // so the row's width follows the button instead of WRAP_CONTENT. The bottomMargin keeps a
        // gap under the last row of the wrap-content panel.
        RelativeLayout.LayoutParams rlTermsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, TxwyLayout.L1080P.h(80));
        rlTermsParams.addRule(RelativeLayout.BELOW,btnRegister.getId());
        rlTermsParams.topMargin = TxwyLayout.L1080P.w(45);
        rlTermsParams.bottomMargin = TxwyLayout.L1080P.h(15);
        if (isHorizontal) {
            rlTermsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlTermsParams.leftMargin = leftPadding;
            rlTermsParams.addRule(RelativeLayout.ALIGN_RIGHT,btnRegister.getId());
        } else {
            rlTermsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        rlMain.addView(rlTerms, rlTermsParams);
        RelativeLayout.LayoutParams ivCheckTermsParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(40), TxwyLayout.L1080P.h(40));
        ivCheckTermsParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageView ivCheckTerms = new ImageView(context);
        // Local ids 10001 and 10002 let the RIGHT_OF chain line up the check image, the "agree"
        // text and the terms link in that order.
        ivCheckTerms.setId(10001);
        ivCheckTerms.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_agree_wegames", "drawable"));
        rlTerms.addView(ivCheckTerms, ivCheckTermsParams);
        TextView tvReadAgree = new TextView(context);
        tvReadAgree.setId(10002);
        tvReadAgree.setSingleLine();
        tvReadAgree.setTextColor(0xff8b6e64);
        // Sized in sp at 14 rather than through getFontSize, so this text follows the user's
        // font-scale setting, unlike labels styled by setWord.
        tvReadAgree.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvReadAgree.setText(context.getResources().getString(XDHelper.getIdentifier(context,"TXWY_XD_AGREE","string")));
        RelativeLayout.LayoutParams tvReadAgreeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvReadAgreeParams.addRule(RelativeLayout.RIGHT_OF, ivCheckTerms.getId());
        tvReadAgreeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tvReadAgreeParams.leftMargin = TxwyLayout.L1080P.w(3);
        rlTerms.addView(tvReadAgree, tvReadAgreeParams);
        TextView tvTerms = new TextView(context);
        tvTerms.setId(XDHelper.getIdentifier(context, "tv_xd_terms", "id"));
        tvTerms.setSingleLine();
        // A single line with END ellipsis: when the landscape row's width is fixed, a long terms
        // string is cut with an ellipsis instead of wrapping.
        tvTerms.setEllipsize(TextUtils.TruncateAt.END);
        tvTerms.setTextColor(0xff1f74bf);
        tvTerms.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvTerms.setText(context.getResources().getString(XDHelper.getIdentifier(context,"TXWY_WEGAMES_TERMS","string")));
        RelativeLayout.LayoutParams tvTermsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvTermsParams.addRule(RelativeLayout.RIGHT_OF, tvReadAgree.getId());
        tvTermsParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tvTermsParams.leftMargin = TxwyLayout.L1080P.w(3);
        rlTerms.addView(tvTerms, tvTermsParams);
    }
}
