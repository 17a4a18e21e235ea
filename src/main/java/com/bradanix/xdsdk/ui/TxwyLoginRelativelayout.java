/*
 * Builds, entirely in code, the account-and-password login panel: a transparent full-screen
 * RelativeLayout that holds one centred, slightly translucent card. The constructor stores the
 * Activity, applies the base settings, then asks Utils.isHorizontal once and builds either the
 * wide or the tall variant. Both variants hold the same controls with the same ids and differ only
 * in sizes and placement. Every size goes through TxwyLayout.L1080P, and drawables, strings and
 * most ids are resolved by name through XDHelper.getIdentifier. No listeners are attached here;
 * the views are only created, styled and placed.
 */
package com.bradanix.xdsdk.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradanix.xdsdk.ViewFactory;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.TxwyLayout;
import com.bradanix.xdsdk.utils.Utils;
import com.bradanix.xdsdk.wight.ClearableEditText;

/**
 * 普通登录结构视图
 */
public class TxwyLoginRelativelayout extends RelativeLayout {

    /**
     * Log tag passed to LogUtil.d when one of the two variants is built.
     */
    private final String TAG = "TxwyLoginRelativelayout";
    /**
     * Fixed numeric ids for the two input rows and their icons. They give the RelativeLayout rules
     * BELOW and RIGHT_OF something to point at, while the buttons, inputs and labels get ids
     * resolved by name instead.
     */
    private final int ID_ACCOUNT_LAYOUT = 1111;
    private final int ID_ACCOUNT_LAYOUT_ICON = 2222;
    private final int ID_PASSWORD_LAYOUT = 3333;
    private final int ID_PASSWORD_LAYOUT_ICON = 4444;
    /**
     * The Activity that every child view is created with and that hint and label strings are read
     * from. It is kept in a field so the private build methods need no parameter.
     */
    private Activity context;

    /**
     * Builds the whole tree at once, and the variant picked here stays for the lifetime of the
     * instance. Nothing in this class rebuilds the views when the screen rotates.
     */
    public TxwyLoginRelativelayout(Activity context) {
        super(context);
        this.context = context;

        // initBase runs before the orientation check, so its settings are already in place when
        // Utils.isHorizontal is called.
        initBase();

        // Exactly one of the two build methods runs, so the fixed ids are never assigned twice
        // within one instance.
        if (Utils.isHorizontal(context)) {
            initHorizontalView();
        } else {
            initPortraitView();
        }
    }

    /**
     * 初始化基础
     */
    private void initBase() {
        // Transparent, so the only visible panel is the card drawn by rl_main, and whatever lies
        // beneath this view shows around it.
        setBackgroundColor(Color.TRANSPARENT);
        getResources().getConfiguration().orientation = Configuration.ORIENTATION_LANDSCAPE;
        // MATCH_PARENT in both directions, so the CENTER_IN_PARENT rule on the card centres it
        // over the whole area this view is given.
        LayoutParams selfParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(selfParams);
    }

    /**
     * Builds the wide variant. A 1000 by 670 design-unit card holds the logo on the left and a
     * right-aligned column of inputs and buttons on the right. A bar along the bottom carries the
     * other sign-in buttons.
     */
    private void initHorizontalView() {
        LogUtil.d(TAG, "横屏");

        // 主视图
        RelativeLayout rl_main = new RelativeLayout(context);
        LayoutParams rl_main_params = new LayoutParams(TxwyLayout.L1080P.w(1000), TxwyLayout.L1080P.h(670));
        rl_main_params.addRule(CENTER_IN_PARENT);
        // Alpha on a ViewGroup also applies to its children, so the inputs and buttons inside the
        // card are drawn at 0.97 too.
        rl_main.setAlpha(0.97f);
        rl_main.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_mainbg", "drawable"));
        addView(rl_main, rl_main_params);

        // 返回按钮
        RelativeLayout rl_back_btn = new RelativeLayout(context);
        // The tap area is a 61 by 79 container with the 21 by 39 arrow centred inside it, so
        // touches near the arrow still land on the container.
        LayoutParams rl_back_params = new LayoutParams(TxwyLayout.L1080P.w(61), TxwyLayout.L1080P.h(79));
        rl_back_params.addRule(ALIGN_PARENT_TOP);
        rl_back_params.addRule(ALIGN_PARENT_LEFT);
        // The container, not the arrow image, gets the id resolved from "btn_back". The view found
        // under that id is therefore the whole tap area.
        rl_back_btn.setId(XDHelper.getIdentifier(context, "btn_back", "id"));
        rl_main.addView(rl_back_btn, rl_back_params);

        LayoutParams btn_back_params = new LayoutParams(TxwyLayout.L1080P.w(21), TxwyLayout.L1080P.h(39));
        btn_back_params.addRule(CENTER_IN_PARENT);
        ImageView btn_back = new ImageView(context);
        btn_back.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_back", "drawable"));
        rl_back_btn.addView(btn_back, btn_back_params);
        // ViewFactory.addWord is handed the container together with the same params object it was
        // added with.
        ViewFactory.addWord(context, rl_back_btn, rl_back_params, "TXWY_XD_BACK", 20);

        // 关闭按钮
        RelativeLayout rl_close = new RelativeLayout(context);
        // The close container is 76 by 76 with the 36 by 36 cross centred in it, which leaves 20
        // units of touch margin on every side.
        LayoutParams rl_close_params = new LayoutParams(TxwyLayout.L1080P.w(76), TxwyLayout.L1080P.h(76));
        rl_close_params.addRule(ALIGN_PARENT_TOP);
        rl_close_params.addRule(ALIGN_PARENT_RIGHT);
        rl_close.setId(XDHelper.getIdentifier(context, "btn_close", "id"));
        rl_main.addView(rl_close, rl_close_params);

        LayoutParams btn_close_params = new LayoutParams(TxwyLayout.L1080P.w(36), TxwyLayout.L1080P.h(36));
        btn_close_params.addRule(CENTER_IN_PARENT);
        ImageView btn_close = new ImageView(context);
        btn_close.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_close", "drawable"));
        rl_close.addView(btn_close, btn_close_params);
        ViewFactory.addWord(context, rl_close, rl_close_params, "TXWY_XD_CLOSE", 20);

        // logo
        ImageView iv_logo = new ImageView(context);
        // The logo spans x 30 to 294 and y 168 to 387. The input column starts at 1000 − 90 − 590
        // = 320, so there is a 26-unit gap between the logo and the inputs.
        LayoutParams logoParams = new LayoutParams(TxwyLayout.L1080P.w(264), TxwyLayout.L1080P.h(219));
        logoParams.addRule(ALIGN_PARENT_TOP);
        logoParams.addRule(ALIGN_PARENT_LEFT);
        logoParams.topMargin = TxwyLayout.L1080P.h(168);
        logoParams.leftMargin = TxwyLayout.L1080P.w(30);
        iv_logo.setId(XDHelper.getIdentifier(context, "iv_logo", "id"));
        iv_logo.setImageResource(XDHelper.getIdentifier(context, "v3_txwy_logo", "drawable"));
        rl_main.addView(iv_logo, logoParams);

        // 账号输入框
        RelativeLayout rl_username = new RelativeLayout(context);
        // The id must be set before rl_password's BELOW rule calls rl_username.getId(). A view
        // without an id returns View.NO_ID, and the rule would then anchor to nothing.
        rl_username.setId(ID_ACCOUNT_LAYOUT);

        LayoutParams rl_username_params = new LayoutParams(TxwyLayout.L1080P.w(590), TxwyLayout.L1080P.h(98));
        rl_username_params.addRule(ALIGN_PARENT_TOP);
        rl_username_params.addRule(ALIGN_PARENT_RIGHT);
        // The username row runs from y 90 to 188. The password row below it starts 20 units lower,
        // at 208, and ends at 306.
        rl_username_params.topMargin = TxwyLayout.L1080P.h(90);
        rl_username_params.rightMargin = TxwyLayout.L1080P.w(90);
        rl_username.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext", "drawable"));
        rl_main.addView(rl_username, rl_username_params);

        View ico_user = new View(context);
        LayoutParams ico_user_params = new LayoutParams(TxwyLayout.L1080P.w(36), TxwyLayout.L1080P.h(51));
        ico_user_params.addRule(ALIGN_PARENT_LEFT);
        ico_user_params.addRule(CENTER_VERTICAL);
        ico_user_params.leftMargin = TxwyLayout.L1080P.w(26);
        // Set before the input's RIGHT_OF rule reads ico_user.getId() a few lines down; this order
        // is required for the rule to find the icon.
        ico_user.setId(ID_ACCOUNT_LAYOUT_ICON);
        ico_user.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_ico_user", "drawable"));
        rl_username.addView(ico_user, ico_user_params);

        // The icon's 26 left margin, its 36 width and the input's own 24 left margin together put
        // the input's left edge 86 units into the row. MATCH_PARENT then stretches the input from
        // that point to the row's right edge.
        ClearableEditText et_input_username = new ClearableEditText(context);
        LayoutParams et_input_username_params = new LayoutParams(LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(98));

        et_input_username_params.addRule(RIGHT_OF, ico_user.getId());
        et_input_username_params.addRule(CENTER_VERTICAL);
        et_input_username_params.leftMargin = TxwyLayout.L1080P.w(24);
        et_input_username.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        et_input_username.setHint(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_INPUT_USERNAME", "string")));
        et_input_username.setSingleLine();
        et_input_username.setTextColor(Color.BLACK);
        // With COMPLEX_UNIT_PX the value is taken as raw pixels, so getFontSize's result is used
        // as a pixel size and the system font-scale setting does not change it.
        et_input_username.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(40));
        et_input_username.setId(XDHelper.getIdentifier(context, "et_input_username", "id"));
        et_input_username.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext", "drawable"));
        rl_username.addView(et_input_username, et_input_username_params);


        // 密码输入框
        RelativeLayout rl_password = new RelativeLayout(context);
        rl_password.setId(ID_PASSWORD_LAYOUT);
        LayoutParams rl_password_params = new LayoutParams(TxwyLayout.L1080P.w(590), TxwyLayout.L1080P.h(98));
        // Sharing ALIGN_PARENT_RIGHT and the same 90-unit right margin as the username row keeps
        // both 590-wide rows in one column.
        rl_password_params.addRule(BELOW, rl_username.getId());
        rl_password_params.addRule(ALIGN_PARENT_RIGHT);
        rl_password_params.topMargin = TxwyLayout.L1080P.h(20);
        rl_password_params.rightMargin = TxwyLayout.L1080P.w(90);
        rl_password.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext", "drawable"));
        rl_main.addView(rl_password, rl_password_params);

        View ico_password = new View(context);
        // The password icon is 42 high against 51 for the user icon. Both are centred vertically,
        // so their middles line up across the two rows.
        LayoutParams ico_password_params = new LayoutParams(TxwyLayout.L1080P.w(36), TxwyLayout.L1080P.h(42));
        ico_password_params.addRule(ALIGN_PARENT_LEFT);
        ico_password_params.addRule(CENTER_VERTICAL);
        ico_password_params.leftMargin = TxwyLayout.L1080P.w(26);
        ico_password.setId(ID_PASSWORD_LAYOUT_ICON);
        ico_password.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_ico_pwd", "drawable"));
        rl_password.addView(ico_password, ico_password_params);

        ClearableEditText et_input_password = new ClearableEditText(context);
        LayoutParams et_input_password_params = new LayoutParams(LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(98));

        et_input_password_params.addRule(RIGHT_OF, ico_password.getId());
        et_input_password_params.addRule(CENTER_VERTICAL);
        et_input_password_params.leftMargin = TxwyLayout.L1080P.w(24);
        et_input_password.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        et_input_password.setHint(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_INPUT_PASSWORD", "string")));
        et_input_password.setSingleLine();
        // The password variation makes the field mask its characters. The type carries no
        // multi-line flag, so the field stays on one line.
        et_input_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et_input_password.setTextColor(Color.BLACK);
        et_input_password.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(40));
        et_input_password.setId(XDHelper.getIdentifier(context, "et_input_password", "id"));
        et_input_password.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext", "drawable"));
        rl_password.addView(et_input_password, et_input_password_params);

        // 注册按钮
        Button btn_register = new Button(context);
        // Each button is 280 wide. One is aligned to the password row's left edge and the other to
        // its right edge, so in the 590 row they leave a 30-unit gap. Any width above 295 would
        // make them overlap.
        LayoutParams btn_register_params = new LayoutParams(TxwyLayout.L1080P.w(280), TxwyLayout.L1080P.h(88));
        btn_register_params.addRule(BELOW, rl_password.getId());
        btn_register_params.addRule(ALIGN_LEFT, rl_password.getId());
        // With this margin the buttons run from y 338 to 426, that is, 306 + 32 and then 88 high.
        btn_register_params.topMargin = TxwyLayout.L1080P.h(32);
        btn_register.setId(XDHelper.getIdentifier(context, "btn_register", "id"));
        btn_register.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_register_button", "drawable"));
        btn_register.setTextColor(Color.WHITE);
        btn_register.setText(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_REGISTER", "string")));
        btn_register.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(40));
        btn_register.setGravity(Gravity.CENTER);
        // Padding is set after setBackgroundResource because setting a background drawable that
        // has padding replaces the view's padding. In this order the 1-pixel padding wins and
        // leaves nearly the full 88-unit height for the centred text.
        btn_register.setPadding(1, 1, 1, 1);
        rl_main.addView(btn_register, btn_register_params);

        // 登录按钮
        Button btn_submit = new Button(context);
        LayoutParams btn_submit_params = new LayoutParams(TxwyLayout.L1080P.w(280), TxwyLayout.L1080P.h(88));
        // Uses the same BELOW anchor and top margin as the register button, so the two buttons
        // share one baseline row.
        btn_submit_params.addRule(BELOW, rl_password.getId());
        btn_submit_params.addRule(ALIGN_RIGHT, rl_password.getId());
        btn_submit_params.topMargin = TxwyLayout.L1080P.h(32);
        btn_submit.setId(XDHelper.getIdentifier(context, "btn_submit", "id"));

        btn_submit.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_button", "drawable"));

        btn_submit.setTextColor(Color.WHITE);
        btn_submit.setText(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_LOGIN", "string")));
        btn_submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(40));
        btn_submit.setGravity(Gravity.CENTER);
        btn_submit.setPadding(1, 1, 1, 1);
        rl_main.addView(btn_submit, btn_submit_params);

        // 忘记密码
        TextView tv_forget_password = new TextView(context);
        LayoutParams tv_forget_password_Params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Anchored to the register button's name-resolved id, which was already set, so the link
        // sits under the left button at y 426 + 24 = 450.
        tv_forget_password_Params.addRule(RelativeLayout.BELOW, btn_register.getId());
        tv_forget_password_Params.addRule(RelativeLayout.ALIGN_LEFT, btn_register.getId());
        tv_forget_password_Params.topMargin = TxwyLayout.L1080P.h(24);
        tv_forget_password.setText(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_FORGET_PASSWORD", "string")));
        tv_forget_password.setTextColor(0xff8b6e64);
        tv_forget_password.setId(XDHelper.getIdentifier(context, "tv_forget_password", "id"));
        tv_forget_password.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(35));
        rl_main.addView(tv_forget_password, tv_forget_password_Params);

        // 底部栏目
        RelativeLayout rl_other_login = new RelativeLayout(context);
        // The bar spans the full card width and is 120 high, so it covers y 550 to 670. That
        // leaves 100 units between the top of the forget-password text and the bar.
        LayoutParams rl_other_login_params = new LayoutParams(LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(120));
        rl_other_login_params.addRule(ALIGN_PARENT_BOTTOM);
        rl_other_login.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_mainbg_bottom", "drawable"));
        rl_main.addView(rl_other_login, rl_other_login_params);

        // google登录
        Button btn_gg_login = new Button(context);
        // The bar's three items are chained from right to left. Google sits 90 units from the
        // right edge, the same margin as the input column, so their right edges line up.
        LayoutParams btn_gg_login_params = new LayoutParams(TxwyLayout.L1080P.w(54), TxwyLayout.L1080P.h(54));

        btn_gg_login_params.addRule(CENTER_VERTICAL);
        btn_gg_login_params.addRule(ALIGN_PARENT_RIGHT);
        btn_gg_login_params.rightMargin = TxwyLayout.L1080P.w(90);
        // Set before the Facebook button's LEFT_OF rule reads it.
        btn_gg_login.setId(XDHelper.getIdentifier(context, "btn_gg_login", "id"));
        btn_gg_login.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_btn_small_google", "drawable"));
        ViewFactory.setWord(context, btn_gg_login, "TXWY_XD_GOOGLE", 10);
        rl_other_login.addView(btn_gg_login, btn_gg_login_params);

        // FB 登录
        Button btn_fb_login = new Button(context);
        LayoutParams btn_fb_login_params = new LayoutParams(TxwyLayout.L1080P.w(54), TxwyLayout.L1080P.h(54));
        btn_fb_login_params.addRule(CENTER_VERTICAL);
        // Google spans x 856 to 910, that is, 1000 − 90 − 54. Sitting 30 units further left,
        // Facebook spans 772 to 826.
        btn_fb_login_params.addRule(LEFT_OF, btn_gg_login.getId());
        btn_fb_login_params.rightMargin = TxwyLayout.L1080P.w(30);
        btn_fb_login.setId(XDHelper.getIdentifier(context, "btn_fb_login", "id"));
        btn_fb_login.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_btn_small_facebook", "drawable"));
        ViewFactory.setWord(context, btn_fb_login, "TXWY_XD_FACEBOOK", 10);
        rl_other_login.addView(btn_fb_login, btn_fb_login_params);

        // 其他方式登录
        TextView tv_third_login = new TextView(context);
        LayoutParams tv_third_login_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT with only a LEFT_OF anchor means a longer translated label grows leftwards
        // from x 766, which is 826 − 60, and does not push into the buttons.
        tv_third_login_params.addRule(LEFT_OF, btn_fb_login.getId());
        tv_third_login_params.rightMargin = TxwyLayout.L1080P.w(60);
        tv_third_login_params.addRule(RelativeLayout.CENTER_VERTICAL);
        tv_third_login.setTextColor(0xff8b6e64);
        tv_third_login.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(35));
        tv_third_login.setText(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_THIRD_LOGIN", "string")));
        rl_other_login.addView(tv_third_login, tv_third_login_params);
    }

    /**
     * Builds the tall variant: a 960 by 968 card with the logo, rows, buttons and link stacked and
     * centred horizontally. It uses the same controls, ids and bottom bar as the wide variant.
     */
    private void initPortraitView() {
        LogUtil.d(TAG, "竖屏");
        // 主视图
        RelativeLayout rl_main = new RelativeLayout(context);
        LayoutParams rl_main_params = new LayoutParams(TxwyLayout.L1080P.w(960), TxwyLayout.L1080P.h(968));
        rl_main_params.addRule(CENTER_IN_PARENT);
        rl_main.setAlpha(0.97f);
        rl_main.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_mainbg", "drawable"));
        addView(rl_main, rl_main_params);

        // 返回按钮
        RelativeLayout rl_back_btn = new RelativeLayout(context);
        // The back and close containers repeat the wide variant's sizes and ids, so code that
        // looks them up by name finds them in either layout.
        LayoutParams rl_back_params = new LayoutParams(TxwyLayout.L1080P.w(61), TxwyLayout.L1080P.h(79));
        rl_back_params.addRule(ALIGN_PARENT_TOP);
        rl_back_params.addRule(ALIGN_PARENT_LEFT);
        rl_back_btn.setId(XDHelper.getIdentifier(context, "btn_back", "id"));
        rl_main.addView(rl_back_btn, rl_back_params);

        LayoutParams btn_back_params = new LayoutParams(TxwyLayout.L1080P.w(21), TxwyLayout.L1080P.h(39));
        btn_back_params.addRule(CENTER_IN_PARENT);
        ImageView btn_back = new ImageView(context);
        btn_back.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_back", "drawable"));
        rl_back_btn.addView(btn_back, btn_back_params);
        ViewFactory.addWord(context, rl_back_btn, rl_back_params, "TXWY_XD_BACK", 20);

        // 关闭按钮
        RelativeLayout rl_close = new RelativeLayout(context);
        LayoutParams rl_close_params = new LayoutParams(TxwyLayout.L1080P.w(76), TxwyLayout.L1080P.h(76));
        rl_close_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl_close_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl_close.setId(XDHelper.getIdentifier(context, "btn_close", "id"));
        rl_main.addView(rl_close, rl_close_params);

        LayoutParams btn_close_params = new LayoutParams(TxwyLayout.L1080P.w(36), TxwyLayout.L1080P.h(36));
        btn_close_params.addRule(CENTER_IN_PARENT);
        ImageView btn_close = new ImageView(context);
        btn_close.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_close", "drawable"));
        rl_close.addView(btn_close, btn_close_params);
        ViewFactory.addWord(context, rl_close, rl_close_params, "TXWY_XD_CLOSE", 20);

        // logo
        ImageView iv_logo = new ImageView(context);
        // A wider, shorter logo drawable than in the wide variant, centred at the top. It runs
        // from y 60 to 180.
        LayoutParams logoParams = new LayoutParams(TxwyLayout.L1080P.w(528), TxwyLayout.L1080P.h(120));
        logoParams.addRule(ALIGN_PARENT_TOP);
        logoParams.addRule(CENTER_HORIZONTAL);
        logoParams.topMargin = TxwyLayout.L1080P.h(60);
        iv_logo.setId(XDHelper.getIdentifier(context, "iv_logo", "id"));
        iv_logo.setImageResource(XDHelper.getIdentifier(context, "v3_txwy_main_logo", "drawable"));
        rl_main.addView(iv_logo, logoParams);

        // 账号输入框
        RelativeLayout rl_username = new RelativeLayout(context);
        rl_username.setId(ID_ACCOUNT_LAYOUT);
        LayoutParams rl_username_params = new LayoutParams(TxwyLayout.L1080P.w(800), TxwyLayout.L1080P.h(122));
        // The row hangs below the logo, which relies on iv_logo's name-resolved id being set
        // above. It spans y 234 to 356.
        rl_username_params.addRule(BELOW, iv_logo.getId());
        rl_username_params.addRule(CENTER_HORIZONTAL);
        rl_username_params.topMargin = TxwyLayout.L1080P.h(54);
        rl_username.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext", "drawable"));
        rl_main.addView(rl_username, rl_username_params);

        View ico_user = new View(context);
        LayoutParams ico_user_params = new LayoutParams(TxwyLayout.L1080P.w(36), TxwyLayout.L1080P.h(51));
        ico_user_params.addRule(ALIGN_PARENT_LEFT);
        ico_user_params.addRule(CENTER_VERTICAL);
        ico_user_params.leftMargin = TxwyLayout.L1080P.w(26);
        ico_user.setId(ID_ACCOUNT_LAYOUT_ICON);
        ico_user.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_ico_user", "drawable"));
        rl_username.addView(ico_user, ico_user_params);

        ClearableEditText et_input_username = new ClearableEditText(context);
        // The input stays 98 high inside the 122-high row. CENTER_VERTICAL leaves 12 units of row
        // background above and below it.
        LayoutParams et_input_username_params = new LayoutParams(LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(98));

        et_input_username_params.addRule(RIGHT_OF, ico_user.getId());
        et_input_username_params.addRule(CENTER_VERTICAL);
        et_input_username_params.leftMargin = TxwyLayout.L1080P.w(24);
        et_input_username.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        et_input_username.setHint(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_INPUT_USERNAME", "string")));
        et_input_username.setSingleLine();
        et_input_username.setTextColor(Color.BLACK);
        et_input_username.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(40));
        et_input_username.setId(XDHelper.getIdentifier(context, "et_input_username", "id"));
        et_input_username.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext", "drawable"));
        rl_username.addView(et_input_username, et_input_username_params);


        // 密码输入框
        RelativeLayout rl_password = new RelativeLayout(context);
        rl_password.setId(ID_PASSWORD_LAYOUT);
        LayoutParams rl_password_params = new LayoutParams(TxwyLayout.L1080P.w(800), TxwyLayout.L1080P.h(122));
        // The password row spans y 382 to 504, that is, 356 + 26 and then 122 high, and is centred
        // like the row above.
        rl_password_params.addRule(BELOW, rl_username.getId());
        rl_password_params.addRule(CENTER_HORIZONTAL);
        rl_password_params.topMargin = TxwyLayout.L1080P.h(26);
        rl_password.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext", "drawable"));
        rl_main.addView(rl_password, rl_password_params);

        View ico_password = new View(context);
        LayoutParams ico_password_params = new LayoutParams(TxwyLayout.L1080P.w(36), TxwyLayout.L1080P.h(42));
        ico_password_params.addRule(ALIGN_PARENT_LEFT);
        ico_password_params.addRule(CENTER_VERTICAL);
        ico_password_params.leftMargin = TxwyLayout.L1080P.w(26);
        ico_password.setId(ID_PASSWORD_LAYOUT_ICON);
        ico_password.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_ico_pwd", "drawable"));
        rl_password.addView(ico_password, ico_password_params);

        ClearableEditText et_input_password = new ClearableEditText(context);
        LayoutParams et_input_password_params = new LayoutParams(LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(98));

        et_input_password_params.addRule(RIGHT_OF, ico_password.getId());
        et_input_password_params.addRule(CENTER_VERTICAL);
        et_input_password_params.leftMargin = TxwyLayout.L1080P.w(24);
        et_input_password.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        et_input_password.setHint(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_INPUT_PASSWORD", "string")));
        et_input_password.setSingleLine();
        et_input_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et_input_password.setTextColor(Color.BLACK);
        et_input_password.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(40));
        et_input_password.setId(XDHelper.getIdentifier(context, "et_input_password", "id"));
        et_input_password.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_edittext", "drawable"));
        rl_password.addView(et_input_password, et_input_password_params);

        // 注册按钮
        Button btn_register = new Button(context);
        // The buttons are 380 wide in the 800 row, leaving a 40-unit gap between them. They run
        // from y 558 to 673.
        LayoutParams btn_register_params = new LayoutParams(TxwyLayout.L1080P.w(380), TxwyLayout.L1080P.h(115));
        btn_register_params.addRule(BELOW, rl_password.getId());
        btn_register_params.addRule(ALIGN_LEFT, rl_password.getId());
        btn_register_params.topMargin = TxwyLayout.L1080P.h(54);
        btn_register.setId(XDHelper.getIdentifier(context, "btn_register", "id"));
        btn_register.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_register_button", "drawable"));
        btn_register.setTextColor(Color.WHITE);
        btn_register.setText(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_REGISTER", "string")));
        btn_register.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(40));
        btn_register.setGravity(Gravity.CENTER);
        btn_register.setPadding(1, 1, 1, 1);
        rl_main.addView(btn_register, btn_register_params);

        // 登录按钮
        Button btn_submit = new Button(context);
        LayoutParams btn_submit_params = new LayoutParams(TxwyLayout.L1080P.w(380), TxwyLayout.L1080P.h(115));
        btn_submit_params.addRule(BELOW, rl_password.getId());
        btn_submit_params.addRule(ALIGN_RIGHT, rl_password.getId());
        btn_submit_params.topMargin = TxwyLayout.L1080P.h(54);
        btn_submit.setId(XDHelper.getIdentifier(context, "btn_submit", "id"));

        btn_submit.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_button", "drawable"));

        btn_submit.setTextColor(Color.WHITE);
        btn_submit.setText(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_LOGIN", "string")));
        btn_submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(40));
        btn_submit.setGravity(Gravity.CENTER);
        btn_submit.setPadding(1, 1, 1, 1);
        rl_main.addView(btn_submit, btn_submit_params);

        // 忘记密码
        TextView tv_forget_password = new TextView(context);
        LayoutParams tv_forget_password_Params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The link starts at y 673 + 32 = 705, under the left button.
        tv_forget_password_Params.addRule(RelativeLayout.BELOW, btn_register.getId());
        tv_forget_password_Params.addRule(RelativeLayout.ALIGN_LEFT, btn_register.getId());
        tv_forget_password_Params.topMargin = TxwyLayout.L1080P.h(32);
        tv_forget_password.setText(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_FORGET_PASSWORD", "string")));
        tv_forget_password.setTextColor(0xff8b6e64);
        tv_forget_password.setId(XDHelper.getIdentifier(context, "tv_forget_password", "id"));
        tv_forget_password.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(35));
        rl_main.addView(tv_forget_password, tv_forget_password_Params);

        // 底部栏目
        RelativeLayout rl_other_login = new RelativeLayout(context);
        // The bar covers y 848 to 968, which leaves 143 units between the top of the link and the
        // bar.
        LayoutParams rl_other_login_params = new LayoutParams(LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(120));
        rl_other_login_params.addRule(ALIGN_PARENT_BOTTOM);
        rl_other_login.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_mainbg_bottom", "drawable"));
        rl_main.addView(rl_other_login, rl_other_login_params);

        // google登录
        Button btn_gg_login = new Button(context);
        LayoutParams btn_gg_login_params = new LayoutParams(TxwyLayout.L1080P.w(54), TxwyLayout.L1080P.h(54));

        btn_gg_login_params.addRule(CENTER_VERTICAL);
        // The 90-unit right margin is copied from the wide variant. Here the rows are centred, so
        // the rows end at x 880 while the Google button ends at 870, and the bar is not aligned
        // with the column.
        btn_gg_login_params.addRule(ALIGN_PARENT_RIGHT);
        btn_gg_login_params.rightMargin = TxwyLayout.L1080P.w(90);
        btn_gg_login.setId(XDHelper.getIdentifier(context, "btn_gg_login", "id"));
        btn_gg_login.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_btn_small_google", "drawable"));
        ViewFactory.setWord(context, btn_gg_login, "TXWY_XD_GOOGLE", 10);
        rl_other_login.addView(btn_gg_login, btn_gg_login_params);

        // FB 登录
        Button btn_fb_login = new Button(context);
        LayoutParams btn_fb_login_params = new LayoutParams(TxwyLayout.L1080P.w(54), TxwyLayout.L1080P.h(54));
        btn_fb_login_params.addRule(CENTER_VERTICAL);
        // Facebook sits 30 units left of Google, which puts it at x 762 to 816 in this 960-wide
        // card.
        btn_fb_login_params.addRule(LEFT_OF, btn_gg_login.getId());
        btn_fb_login_params.rightMargin = TxwyLayout.L1080P.w(30);
        btn_fb_login.setId(XDHelper.getIdentifier(context, "btn_fb_login", "id"));
        btn_fb_login.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_btn_small_facebook", "drawable"));
        ViewFactory.setWord(context, btn_fb_login, "TXWY_XD_FACEBOOK", 10);
        rl_other_login.addView(btn_fb_login, btn_fb_login_params);

        // 其他方式登录
        TextView tv_third_login = new TextView(context);
        LayoutParams tv_third_login_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The label again grows leftwards from its anchor, ending 60 units left of the Facebook
        // button.
        tv_third_login_params.addRule(LEFT_OF, btn_fb_login.getId());
        tv_third_login_params.rightMargin = TxwyLayout.L1080P.w(60);
        tv_third_login_params.addRule(RelativeLayout.CENTER_VERTICAL);
        tv_third_login.setTextColor(0xff8b6e64);
        tv_third_login.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(35));
        tv_third_login.setText(context.getResources().getString(XDHelper.getIdentifier(context, "TXWY_XD_THIRD_LOGIN", "string")));
        rl_other_login.addView(tv_third_login, tv_third_login_params);
    }

}
