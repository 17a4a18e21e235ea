/*
 * Returns the system ANDROID_ID unless it is empty or the known shared value. Otherwise it returns
 * a random UUID persisted under DEVICEID, so the same fallback comes back on later calls.
 */
package com.bradanix.xdsdk;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bradanix.xdsdk.utils.SP;

import java.util.UUID;

public class DeviceHelper {
    // 部分设备共用的错误ANDROID_ID
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    /**
     * 设备ID：ANDROID_ID，无效时使用保存的随机ID
     */
    public static String getDeviceID(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id) && !BAD_ANDROID_ID.equals(id)) {
            return id;
        }
        // Reached only for a bad or empty ANDROID_ID; the first such call generates and saves the
        // fallback.
        id = SP.getString(ctx, Constants.DEVICEID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            SP.putString(ctx, Constants.DEVICEID, id);
        }
        return id;
    }
}
