/*
 * Scales pixel sizes from a 1920x1080 design to the current screen. The long design side is
 * matched to whichever screen side is longer, and a square screen counts as portrait.
 */
package com.bradanix.xdsdk.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 屏幕适配：按设计稿尺寸换算成当前屏幕的像素
 */
public class TxwyLayout {

    /**
     * 1080P设计稿（横屏1920x1080，竖屏1080x1920）
     */
    public static class L1080P {
        private static final float LONG_SIDE = 1920f;
        private static final float SHORT_SIDE = 1080f;

        private static DisplayMetrics metrics() {
            return Resources.getSystem().getDisplayMetrics();
        }

        private static float scaleW() {
            DisplayMetrics dm = metrics();
            // Example: a 2400x1080 landscape screen gives scaleW 1.25 and scaleH 1.0, so w(100) is
            // 125 and h(100) is 100. getFontSize(100) uses the smaller factor and gives 100.
            return dm.widthPixels / (dm.widthPixels > dm.heightPixels ? LONG_SIDE : SHORT_SIDE);
        }

        private static float scaleH() {
            DisplayMetrics dm = metrics();
            return dm.heightPixels / (dm.widthPixels > dm.heightPixels ? SHORT_SIDE : LONG_SIDE);
        }

        public static int w(int px) {
            return Math.round(px * scaleW());
        }

        public static int h(int px) {
            return Math.round(px * scaleH());
        }

        public static int getFontSize(int px) {
            return Math.round(px * Math.min(scaleW(), scaleH()));
        }
    }
}
