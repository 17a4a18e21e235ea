/*
 * Shows a dialog with three buttons for review, later and refuse. Each button reports to its own
 * callback interface, set through the setters. onCreate inflates a layout looked up by name, binds
 * the views and fills them with string resources. It reads isShowNone, so setNoneVisibily must be
 * called before the dialog is first shown. onClick ignores rapid repeat clicks through
 * XDHelper.isDoubleClick and picks the callback by view ID. onWindowFocusChanged sets the system
 * UI flags again each time focus returns.
 */
package com.bradanix.xdsdk.wight;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanix.xdsdk.XDHelper;

public class ReviewDialog extends Dialog implements View.OnClickListener {
    // 去评论
    public interface OnReviewOnClickListener {
        public void onReview();
    }
    // 下次再说
    public interface OnWaitOnClickListener {
        public void onWait();
    }
    // 真的不
    public interface OnRefuseOnClickListener {
        public void onRefuse();
    }

    private TextView mTitle;          // 标题
    private TextView mMessage;        // 消息
    private TextView mReview;         // 评论
    private TextView mWait;           // 下次
    private TextView mNone;           // 不

    private OnReviewOnClickListener mOnReviewOnClickListener;
    private OnWaitOnClickListener mOnWaitOnClickListener;
    private OnRefuseOnClickListener mOnRefuseOnClickListener;

    public void setOnReviewOnClickListener(OnReviewOnClickListener mOnReviewOnClickListener) {
        this.mOnReviewOnClickListener = mOnReviewOnClickListener;
    }
    public void setOnWaitOnClickListener(OnWaitOnClickListener mOnWaitOnClickListener) {
        this.mOnWaitOnClickListener = mOnWaitOnClickListener;
    }
    public void setOnRefuseOnClickListener(OnRefuseOnClickListener mOnRefuseOnClickListener) {
        this.mOnRefuseOnClickListener = mOnRefuseOnClickListener;
    }
    /**
     * The theme comes from the style resource named review_dialog, resolved by name at run time.
     */
    public ReviewDialog(Context context) {
        super(context, XDHelper
                .getIdentifier(context, "review_dialog", "style"));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
        View view = layoutInflater.inflate(XDHelper.getIdentifier(this.getContext(), "txwy_review_dialog", "layout"), null);
        // The content must be set before the findViewById calls below, which search the inflated
        // view.
        setContentView(view);
        setCanceledOnTouchOutside(false);
        // 获取标题
        this.mTitle = (TextView) view.findViewById(XDHelper.getIdentifier(this.getContext(), "dialog_title", "id"));
        // 获取内容
        this.mMessage = (TextView) view.findViewById(XDHelper.getIdentifier(this.getContext(), "dialog_message", "id"));
        // 获取去评论按钮
        this.mReview = (TextView) view.findViewById(XDHelper.getIdentifier(this.getContext(), "dialog_review", "id"));
        // 获取下次按钮
        this.mWait = (TextView) view.findViewById(XDHelper.getIdentifier(this.getContext(), "dialog_wait", "id"));
        // 获取真的不按钮
        this.mNone = (TextView) view.findViewById(XDHelper.getIdentifier(this.getContext(), "dialog_refuse", "id"));
        // All three buttons share this dialog as their listener, and onClick tells them apart by
        // ID.
        this.mWait.setOnClickListener(this);
        this.mReview.setOnClickListener(this);
        this.mNone.setOnClickListener(this);

        // 设置值
        this.mTitle.setText(XDHelper.getIdentifier(this.getContext(), "TXWY_REVIEW_DIALOG_TITLE", "string"));
        this.mMessage.setText(XDHelper.getIdentifier(this.getContext(), "TXWY_REVIEW_DIALOG_MESSAGE", "string"));
        this.mWait.setText(XDHelper.getIdentifier(this.getContext(), "TXWY_REVIEW_DIALOG_WAIT", "string"));
        this.mReview.setText(XDHelper.getIdentifier(this.getContext(), "TXWY_REVIEW_DIALOG_REVIEW", "string"));
        this.mNone.setText(XDHelper.getIdentifier(this.getContext(), "TXWY_REVIEW_DIALOG_REFUSE", "string"));
        // isShowNone defaults to false, so the refuse button stays hidden unless
        // setNoneVisibily(true) was called. When it is hidden, the review button gets a 30-pixel
        // bottom margin, and its parent must be a LinearLayout for the cast to work.
        if(!isShowNone){
            this.mNone.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) mReview.getLayoutParams();
            layoutParams.bottomMargin = 30;
            this.mReview.setLayoutParams(layoutParams);
        }
    }

    /**
     * Has an effect only after onCreate has bound mTitle; a title set earlier is dropped, and
     * onCreate replaces it with the resource string.
     */
    public void setTitle(String title){
        if (this.mTitle != null){
            this.mTitle.setText(title);
        }
    }
    /**
     * Like setTitle, this applies only after onCreate has bound mMessage.
     */
    public void setMessage(String message){
        if (this.mMessage != null){
            this.mMessage.setText(message);
        }
    }
    // 判断是否显示忽略
    private boolean isShowNone;

    /**
     * 点击事件
     * @param v
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // When XDHelper reports a double click, the click is ignored and no callback runs.
        if (!XDHelper.isDoubleClick()){
            // 如果是评论
            if (id == XDHelper.getIdentifier(this.getContext(), "dialog_review", "id")){
                mOnReviewOnClickListener.onReview();
            }
            // 如果是下次
            if (id == XDHelper.getIdentifier(this.getContext(), "dialog_wait", "id")){
                mOnWaitOnClickListener.onWait();
            }
            // 如果是真的不
            if (id == XDHelper.getIdentifier(this.getContext(), "dialog_refuse", "id")){
                mOnRefuseOnClickListener.onRefuse();
            }
        }
    }

    /**
     * Only the value read by the next onCreate matters; later calls do not change a dialog that is
     * already built.
     */
    public void setNoneVisibily(boolean isShowNone){
        this.isShowNone = isShowNone;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are chosen by whether the SDK is at least API 19 and set again on every regain
        // of focus, not only once.
        if (hasFocus) {
            // 根据系统版本是否不低于API 19选择全屏标志
            int uiFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 0x1F06 : 0xF07;
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }
}
