/*
 * Runs as a scheduled job that fetches a list of notifications from the server and posts each item
 * that is inside its start and stop times and was not posted before. pull signs a form body built
 * from SP values and sends it through post. It parses the reply into a PushBean and filters the
 * items with parseTime before notify. Posted ids stay in SP as one comma-delimited string.
 */
package com.bradanix.xdsdk.pull;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.bradanix.xdsdk.CometOptions;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.pull.bean.PushBean;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 拉取推送：向passport服务器请求通知列表，显示当前时间有效且未显示过的通知
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PullJobService extends JobService {
    private static final String TAG = "PullJobService";
    private static final String CHANNEL_ID = "pull";

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Network I/O can't run on the main thread that calls onStartJob, so pull runs on its own
        // thread, which ends the job without asking for a reschedule.
        new Thread() {
            @Override
            public void run() {
                pull(PullJobService.this);
                jobFinished(params, false);
            }
        }.start();
        // true keeps the job open after this returns, until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static void pull(Context ctx) {
        String appid = SP.getString(ctx, Constants.APPID, "");
        if (appid.isEmpty()) {
            return;
        }
        long timestamp = System.currentTimeMillis() / 1000;
        String httpBody = String.format(Locale.CHINESE, "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&sid=%s&l=%s",
                appid, CometOptions.version, timestamp,
                SP.getString(ctx, Constants.FUID, ""), SP.getString(ctx, Constants.DEVICEID, ""),
                SP.getString(ctx, Constants.SID, ""), CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
        // The signature covers the body as built so far and goes last, so any new field must be
        // added before this line.
        httpBody += "&sig=" + CometUtility.getSig(httpBody, SP.getString(ctx, Constants.APPKEY, ""));
        String host = XDHelper.getThirdParty(ctx, "gamecaff_host");
        if (host.isEmpty()) {
            host = ctx.getString(XDHelper.getIdentifier(ctx, "HOST", "string"));
        }
        String apiURL = String.format(Locale.CHINESE, "https://%s/%s/pull", host, "api");
        PushBean bean;
        try {
            // Any failure in the request, the JSON or the parser ends this run after a log line.
            bean = new PushBean().parser(new JSONObject(post(apiURL, httpBody)));
        } catch (Exception e) {
            LogUtil.d(TAG, "pull failed: " + e);
            return;
        }
        if (bean == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Object o : bean.notifyBeans) {
            PushBean.NotificationBean item = (PushBean.NotificationBean) o;
            // Read on each pass so ids stored earlier in this loop count too; the default ","
            // makes the first stored list ",id,".
            String shown = SP.getString(ctx, Constants.PULL_NOTIFIED_IDS, ",");
            try {
                // The comma on each side keeps id 12 from matching inside ",112,"; with ",7,12,"
                // stored it is skipped.
                if (shown.contains("," + item.id + ",")
                        || now < parseTime(item.startTime, item.timeZone)
                        || now > parseTime(item.stopTime, item.timeZone)) {
                    continue;
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "bad notification time: " + item.id);
                continue;
            }
            notify(ctx, item);
            // For example ",7," becomes ",7,12," after posting id 12.
            SP.putString(ctx, Constants.PULL_NOTIFIED_IDS, shown + item.id + ",");
        }
    }

    /**
     * 时间格式 yyyy-MM-dd HH:mm:ss，time_zone为时区ID（如 GMT+08:00），为空时使用本机时区
     */
    private static long parseTime(String time, String timeZone) throws Exception {
        // Without a zone id the device's default zone applies; with "GMT+08:00" the same wall time
        // maps to an instant eight hours earlier than in GMT.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (!TextUtils.isEmpty(timeZone)) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.parse(time).getTime();
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int len;
            // read gives -1 only at end of stream, so the whole reply is copied.
            while ((len = in.read(b)) >= 0) {
                buf.write(b, 0, len);
            }
            in.close();
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect(); // 出错时也释放连接
        }
    }

    private static void notify(Context ctx, PushBean.NotificationBean item) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // getLaunchIntentForPackage gives null when the package has no launcher activity, hence
        // the empty intent below.
        Intent intent = TextUtils.isEmpty(item.url)
                ? ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
        if (intent == null) {
            intent = new Intent();
        }
        // The item id as request code gives each item its own PendingIntent; FLAG_UPDATE_CURRENT
        // refreshes one already made for that id.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, item.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = ctx.getApplicationInfo().icon != 0 ? ctx.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
        }
        builder.setSmallIcon(icon)
                .setContentTitle(item.title)
                .setContentText(item.body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        nm.notify(CHANNEL_ID, item.id, builder.build()); // 用自己的tag, 不与推送的通知id冲突
    }
}
