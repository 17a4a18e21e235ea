/*
 * Builds in code a full-screen login entry screen: a background, a centered rounded card holding a
 * close box, a logo and three stacked image buttons, and an empty full-size FrameLayout on top.
 * The constructor runs initBase first for the root background and size, then picks
 * initHorizontalView or initPortraitView from Utils.isHorizontal. The two builders create the same
 * views with the same ids and differ only in card size and top margins. Every drawable and view id
 * is looked up by name through XDHelper.getIdentifier rather than generated.
 */
package com.bradanix.xdsdk.ui;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.TxwyLayout;
import com.bradanix.xdsdk.utils.Utils;

public class TXWYLoginEntraceRelativeLayout extends RelativeLayout {
    /**
     * Activity used both as the context of every created view and for the resource lookups; held
     * for the whole life of this layout.
     */
    private Activity context;

    public TXWYLoginEntraceRelativeLayout(Activity context) {
        super(context);
        this.context = context;
        // Runs before either builder, so the root already has its background and MATCH_PARENT
        // params when children are added.
        initBase();
        boolean isHorizontal = Utils.isHorizontal(context);
        if (isHorizontal) {
            initHorizontalView();
        } else {
            initPortraitView();
        }
    }

    private void initBase() {
        int bgIDResource = XDHelper.getIdentifier(context, "txwy_main_activity_bg", "drawable");
        setBackgroundResource(bgIDResource);
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void initHorizontalView() { //横屏
        //内容布局
        RelativeLayout relayout = new RelativeLayout(context);
        // Landscape card is 1000 by 740 in L1080P units, wider and shorter than the portrait
        // card's 960 by 794.
        LayoutParams relayoutParams = new LayoutParams(TxwyLayout.L1080P.w(1000), TxwyLayout.L1080P.h(740));
        relayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relayout.setId(XDHelper.getIdentifier(context, "rl_main", "id"));
        relayout.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_mainbg_white", "drawable"));
        // Alpha 0.97 on the card lets the root background show faintly through the card and
        // everything placed on it.
        relayout.setAlpha(0.97f);
        addView(relayout, relayoutParams);

        //右上角关闭布局
        RelativeLayout closelayout = new RelativeLayout(context);
        // The 76-unit box holds the 36-unit icon centered, leaving (76-36)/2 = 20 units on each
        // side; the "btn_close" id is on this box, not on the icon.
        LayoutParams closelayoutParams = new LayoutParams(TxwyLayout.L1080P.w(76), TxwyLayout.L1080P.h(76));
        closelayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closelayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closelayout.setId(XDHelper.getIdentifier(context, "btn_close", "id"));
        relayout.addView(closelayout, closelayoutParams);

        LayoutParams closeParams = new LayoutParams(TxwyLayout.L1080P.w(36), TxwyLayout.L1080P.h(36));
        closeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView closeBtn = new ImageView(context);
        closeBtn.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_close", "drawable"));
        closelayout.addView(closeBtn, closeParams);

        //图标
        ImageView logoView = new ImageView(context);
        LayoutParams logoViewParams = new LayoutParams(TxwyLayout.L1080P.w(528), TxwyLayout.L1080P.h(120));
        logoViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Landscape column height in h() units: 45 margin + 120 logo + 34 + 160 + 10 + 160 + 10 +
        // 160 = 699, inside the 740 card.
        logoViewParams.topMargin = TxwyLayout.L1080P.h(45);
        // The id must be set before the next view's BELOW rule calls getId; read any earlier, the
        // rule would not point at the logo.
        logoView.setId(XDHelper.getIdentifier(context, "iv_logo", "id"));
        logoView.setImageResource(XDHelper.getIdentifier(context, "v2_splash_logo", "drawable"));
        relayout.addView(logoView, logoViewParams);

        ImageView fbBtn = new ImageView(context);
        LayoutParams fbBtnParams = new LayoutParams(TxwyLayout.L1080P.w(580), TxwyLayout.L1080P.h(160));
        // Each button is placed BELOW the previous one, so the three buttons form a centered
        // column whose order follows these anchor ids.
        fbBtnParams.addRule(RelativeLayout.BELOW, logoView.getId());
        fbBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fbBtnParams.topMargin = TxwyLayout.L1080P.h(34);
        fbBtn.setId(XDHelper.getIdentifier(context, "iv_fb_login", "id"));
        fbBtn.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_facebook", "drawable"));
        relayout.addView(fbBtn, fbBtnParams);

        ImageView googleBtn = new ImageView(context);
        LayoutParams googleBtnParams = new LayoutParams(TxwyLayout.L1080P.w(580), TxwyLayout.L1080P.h(160));
        googleBtnParams.addRule(RelativeLayout.BELOW, fbBtn.getId());
        googleBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        googleBtnParams.topMargin = TxwyLayout.L1080P.h(10);
        googleBtn.setId(XDHelper.getIdentifier(context, "iv_gg_login", "id"));
        googleBtn.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_google", "drawable"));
        relayout.addView(googleBtn, googleBtnParams);

        ImageView guestBtn = new ImageView(context);
        LayoutParams guestBtnParams = new LayoutParams(TxwyLayout.L1080P.w(580), TxwyLayout.L1080P.h(160));
        guestBtnParams.addRule(RelativeLayout.BELOW, googleBtn.getId());
        guestBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        guestBtnParams.topMargin = TxwyLayout.L1080P.h(10);
        guestBtn.setId(XDHelper.getIdentifier(context, "iv_guest_login", "id"));
        guestBtn.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_guest", "drawable"));
        relayout.addView(guestBtn, guestBtnParams);

        // Added to the root after the card, so it is drawn above the card and spans the whole
        // screen; no children are put in it here.
        FrameLayout flContent = new FrameLayout(context);
        LayoutParams flParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        flParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // LEFT and START together pin the container on layouts both with and without start/end
        // rule support.
        flParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        flContent.setId(XDHelper.getIdentifier(context, "fl_content", "id"));
        addView(flContent, flParams);
    }

    /**
     * Creates the same views and ids as initHorizontalView; only the card size and the logo and
     * first-button margins change.
     */
    private void initPortraitView() {  //竖屏
        //内容布局
        RelativeLayout relayout = new RelativeLayout(context);
        LayoutParams relayoutParams = new LayoutParams(TxwyLayout.L1080P.w(960), TxwyLayout.L1080P.h(794));
        relayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relayout.setId(XDHelper.getIdentifier(context, "rl_main", "id"));
        relayout.setBackgroundResource(XDHelper.getIdentifier(context, "txwy_xd_round_mainbg_white", "drawable"));
        relayout.setAlpha(0.97f);
        addView(relayout, relayoutParams);

        //右上角关闭布局
        RelativeLayout closelayout = new RelativeLayout(context);
        LayoutParams closelayoutParams = new LayoutParams(TxwyLayout.L1080P.w(76), TxwyLayout.L1080P.h(76));
        closelayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closelayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closelayout.setId(XDHelper.getIdentifier(context, "btn_close", "id"));
        relayout.addView(closelayout, closelayoutParams);

        ImageView closeBtn = new ImageView(context);
        LayoutParams closeParams = new LayoutParams(TxwyLayout.L1080P.w(36), TxwyLayout.L1080P.h(36));
        closeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        closeBtn.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_close", "drawable"));
        closelayout.addView(closeBtn, closeParams);

        //图标
        ImageView logoView = new ImageView(context);
        LayoutParams logoViewParams = new LayoutParams(TxwyLayout.L1080P.w(528), TxwyLayout.L1080P.h(120));
        logoViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Portrait column: 60 + 120 + 60 + 160 + 10 + 160 + 10 + 160 = 740 h() units inside the
        // 794 card, leaving 54.
        logoViewParams.topMargin = TxwyLayout.L1080P.h(60);
        logoView.setId(XDHelper.getIdentifier(context, "iv_logo", "id"));
        logoView.setImageResource(XDHelper.getIdentifier(context, "v2_splash_logo", "drawable"));
        relayout.addView(logoView, logoViewParams);

        ImageView fbBtn = new ImageView(context);
        LayoutParams fbBtnParams = new LayoutParams(TxwyLayout.L1080P.w(580), TxwyLayout.L1080P.h(160));
        fbBtnParams.addRule(RelativeLayout.BELOW, logoView.getId());
        fbBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // 60 here versus 34 in landscape, using part of the portrait card's extra height.
        fbBtnParams.topMargin = TxwyLayout.L1080P.h(60);
        fbBtn.setId(XDHelper.getIdentifier(context, "iv_fb_login", "id"));
        fbBtn.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_facebook", "drawable"));
        relayout.addView(fbBtn, fbBtnParams);

        ImageView googleBtn = new ImageView(context);
        LayoutParams googleBtnParams = new LayoutParams(TxwyLayout.L1080P.w(580), TxwyLayout.L1080P.h(160));
        googleBtnParams.addRule(RelativeLayout.BELOW, fbBtn.getId());
        googleBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        googleBtnParams.topMargin = TxwyLayout.L1080P.h(10);
        googleBtn.setId(XDHelper.getIdentifier(context, "iv_gg_login", "id"));
        googleBtn.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_google", "drawable"));
        relayout.addView(googleBtn, googleBtnParams);

        ImageView guestBtn = new ImageView(context);
        LayoutParams guestBtnParams = new LayoutParams(TxwyLayout.L1080P.w(580), TxwyLayout.L1080P.h(160));
        guestBtnParams.addRule(RelativeLayout.BELOW, googleBtn.getId());
        guestBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        guestBtnParams.topMargin = TxwyLayout.L1080P.h(10);
        guestBtn.setId(XDHelper.getIdentifier(context, "iv_guest_login", "id"));
        guestBtn.setImageResource(XDHelper.getIdentifier(context, "txwy_xd_btn_guest", "drawable"));
        relayout.addView(guestBtn, guestBtnParams);

        FrameLayout flContent = new FrameLayout(context);
        LayoutParams flParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        flParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        flParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        flContent.setId(XDHelper.getIdentifier(context, "fl_content", "id"));
        // Added last as in landscape, so it overlays the card.
        addView(flContent, flParams);
    }
}
