/*
 * Background service that polls the update-check endpoint once a minute while the persisted
 * ALLOW_SERVICE_RUN flag is true. Each tick posts a signed checkVersion request and reads the
 * status from a response with code 0. Only the four forced statuses act. If the app is in the
 * background, the Hotfix activity is finished and the process killed. Otherwise the flag is
 * cleared and a relaunch Runnable is handed to the Hotfix callback. start() sets the flag and
 * starts the service, and onStartCommand replaces the scheduler on every start.
 */
package com.zenmerel.boan.pub.hotfix;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;

import com.zenmerel.boan.pub.Hotfix;
import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.hotfix.HotfixCallBack.Status;
import com.zenmerel.boan.sdk.DeviceIdStore;
import com.zenmerel.boan.sdk.SdkManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台运行检查更新服务
 *
 */
public class HotfixCheckSvr extends Service {

    /**
     * Single-thread scheduler for CheckThread; null until the first start command, and shut down
     * in onDestroy.
     */
    ScheduledExecutorService pool = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below API 9 nothing is scheduled and the service stays idle.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            try {
                // Shutting down the old scheduler keeps repeated start commands from leaving two
                // pollers running at once.
                if (pool != null && !pool.isShutdown()) {
                    pool.shutdownNow();
                }
                pool = Executors.newScheduledThreadPool(1);
                // The first check runs after one minute, then once a minute. Under
                // ScheduledExecutorService rules, an exception that escapes run() cancels every
                // later run.
                pool.scheduleAtFixedRate(new CheckThread(this), 1, 1, TimeUnit.MINUTES);
            } catch (Throwable ignored) {
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is used only through startService.
        return null;
    }

    /**
     * 游戏开始运行, 允许后台检查更新 (UnityActivity.startUnity 调用)
     */
    public static void start(Context ctx) {
        // The flag is written before the service starts, so its first tick sees checks allowed; it
        // also re-enables checks after a forced-update prompt cleared it.
        SDCard.putBoolean("ALLOW_SERVICE_RUN", true, ctx);
        if (!SDKUtils.isServiceExist(HotfixCheckSvr.class.getName(), ctx)) {
            ctx.startService(new Intent(ctx, HotfixCheckSvr.class));
        }
    }

    /**
     * 检查更新请求 (启动时 Hotfix.checkVersion 与后台检查共用)
     */
    public static void postCheckVersion(Context ctx, SDKUtils.CallBack callBack) {
        String deviceNo = new DeviceIdStore(ctx).getDeviceId();
        int sourceId = SDKUtils.getMetaDataInt(ctx, "SDK_CHANNEL_ID");
        // All fields go into one map that is signed afterwards, so Sign covers every entry put
        // before it.
        Map<String, Object> para = new HashMap<>();
        // Times is the current epoch time in milliseconds, sent as a string.
        para.put("Times", System.currentTimeMillis() + "");
        para.put("GameID", SDKUtils.getGameID(ctx));
        para.put("SourceID", sourceId);
        para.put("DeviceNo", deviceNo);
        para.put("Crc32", SDKUtils.getCrcValue(ctx));
        para.put("V", 2018);
        para.put("VersionCode", SDKUtils.getVersionCode(ctx));
        para.put("VersionName", SDKUtils.getVersionName(ctx));
        // Sign must be computed last; any field added after this line would be sent unsigned. The
        // debug flag is passed on to the signing routine.
        para.put("Sign", SDKUtils.sign(para, SdkManager.getInstance().isDebug()));
        // The result comes back asynchronously through callBack.success or callBack.fail.
        SDKUtils.httpPostFrom(String.format("%s/checkVersion", SDKUtils.getUri()), para, callBack);
    }

    /**
     * Inner, non-static class, so the relaunch Runnable can call the service's getPackageManager,
     * getPackageName and startActivity.
     */
    @SuppressWarnings("ConstantConditions")
    class CheckThread implements Runnable {
        private Context ctx;

        CheckThread(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            // Checked on every tick, so clearing the flag stops the work of later ticks without
            // cancelling the schedule.
            if (!SDCard.getBoolean("ALLOW_SERVICE_RUN", ctx)) {
                return;
            }
            postCheckVersion(ctx, new SDKUtils.CallBack() {
                @Override
                public void success(String data, Map<String, List<String>> head) {
                    try {
                        JSONObject json = new JSONObject(data);
                        LogUtil.i("check svr response>>>" + json.toString());
                        int code = json.getInt("code");
                        // Any nonzero response code is ignored until the next tick.
                        if (code != 0) return;
                        // An unknown status gives null, which matches no forced status. For
                        // example, status 3 gives FORCES_MARKET and takes the branch below, while
                        // status 0 or 2 does nothing.
                        Status status = Status.by(json.getJSONObject("data").getInt("status"));
                        if (status == Status.FORCES_HOTFIX || status == Status.FORCES_MARKET || status == Status.TEST_FORCES_MARKET || status == Status.TEST_FORCES_HOTFIX) {
                            // In the background the app is closed with no prompt: the Hotfix
                            // activity is finished if present, then the process is killed.
                            if (SDKUtils.isBackgroundRun(ctx)) {
                                Activity activity = Hotfix.getInstance().ctx;
                                if (activity != null) {
                                    activity.finish();
                                }
                                Process.killProcess(Process.myPid());
                            } else {
                                // Cleared before the prompt so later ticks do not report the same
                                // update again. It is cleared even when no callback is set, in
                                // which case nothing is shown.
                                SDCard.putBoolean("ALLOW_SERVICE_RUN", false, ctx);
                                if (Hotfix.getInstance().hotfixCallBack != null) {
                                    Hotfix.getInstance().hotfixCallBack.backgroundFoundUpdate(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Relaunches the app's launch activity in a new,
                                            // cleared task, then kills the current process so the
                                            // old instance does not stay alive.
                                            Intent launchIntent = getPackageManager()
                                                    .getLaunchIntentForPackage(getPackageName());

                                            launchIntent.addFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(launchIntent);
                                            Process.killProcess(Process.myPid());
                                        }
                                    }, status);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Parse errors are only printed; the next tick asks again.
                        e.printStackTrace();
                    }
                }

                @Override
                public void fail(IOException e) {
                }
            });
        }
    }
}
