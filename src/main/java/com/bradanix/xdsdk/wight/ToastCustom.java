/*
 * Wraps a Toast that uses a custom view: a LinearLayout with a named background drawable holding a
 * black TextView. The toast sits near the bottom of the screen. makeText builds an instance, sets
 * its text and duration, and the caller must call show(). LENGTH_SHORT and LENGTH_LONG are passed
 * straight to Toast.setDuration, matching the 0 and 1 of Toast's own constants.
 */
package com.bradanix.xdsdk.wight;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanix.xdsdk.XDHelper;

/**
 * 自定义Toast
 */
public class ToastCustom {
    // 弹出时间
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;
    Toast toast;

    TextView mTextView;  // 显示文字
    Context mContext;    // 上下文
    public ToastCustom(Context mContext){
        this.mContext = mContext;
        // The custom view is attached here, so mTextView exists before any setText call.
        toast = new Toast(mContext);
        // 设置位置
        toast.setGravity(Gravity.BOTTOM, 0,260);
        toast.setView(getRootView(mContext));
    }

    public void setText(String text){
        mTextView.setText(text);
    }

    public void setDuration(int duration){
        toast.setDuration(duration);
    }

    public void show(){
        toast.show();
    }

    /**
     * 生成一个Toast弹出框
     * @param context         上下文
     * @param text            要显示的文字
     * @param duration        弹出时间
     * @return
     */
    public static ToastCustom makeText(Context context, String text, int duration){
        ToastCustom toastCustom = new ToastCustom(context);
        toastCustom.setText(text);
        toastCustom.setDuration(duration);
        return toastCustom;
    }


    /**
     * 获取后的布局
     * @param context
     * @return
     */
    private View getRootView(Context context) {
        // 创建textView信息
        this.mTextView = new TextView(context);
        mTextView.setTextColor(Color.BLACK);
        // The size unit is raw pixels, so 50 is not scaled for screen density or the user's font
        // settings.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,50);
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The drawable is looked up by name, so it must exist under that exact name in the
        // resources.
        layout.setBackgroundResource(XDHelper.getIdentifier(context,"twxy_toast_bg", "drawable"));
        layout.setGravity(Gravity.CENTER);
        layout.addView(mTextView);
        layout.setLayoutParams(layoutParams);
        return layout;
    }
}
