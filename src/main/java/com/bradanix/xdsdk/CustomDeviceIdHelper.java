/*
 * Creates a random UUID once and stores it under CUSTOM_DEVICE_ID; later calls find a non-empty
 * value and keep the first id.
 */
package com.bradanix.xdsdk;

import android.content.Context;

import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

import java.util.UUID;

/**
 * 自定义设备唯一码（请求中的guid，guest2注册使用）
 */
public class CustomDeviceIdHelper {
    private static final String TAG = "SDK CustomDeviceId";

    public static void saveCustomDeviceId(Context ctx) {
        if (SP.getString(ctx, Constants.CUSTOM_DEVICE_ID, "").isEmpty()) {
            String guid = UUID.randomUUID().toString();
            SP.putString(ctx, Constants.CUSTOM_DEVICE_ID, guid);
            LogUtil.d(TAG, "custom device id:" + guid);
        }
    }
}
