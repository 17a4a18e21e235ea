/*
 * Receives Firebase Cloud Messaging pushes and posts each one as a system notification that opens
 * the app's launcher activity, unless the boolean stored under FIREBASE_MESSAGE_SWITCH is false.
 * handleIntent intercepts incoming intents while isForeground is false. It copies their extras
 * into a new RemoteMessage and passes that to onMessageReceived itself. onMessageReceived sets
 * isForeground, and handleIntent clears it before returning. showNotification picks an icon and
 * uses the static nId counter as both notification id and PendingIntent request code.
 */
package com.bradanix.xdsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Shared by all instances in the process and incremented after every posted notification. Each
     * notification therefore gets its own id and does not replace an earlier one; the count
     * restarts at 0 with the process.
     */
    private static int nId = 0;
    /**
     * Set by onMessageReceived and cleared at the end of handleIntent; handleIntent does its own
     * dispatch only while this is false.
     */
    boolean isForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, " 推送服务：MyFirebaseMessagingService onCreate");
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "接收到推送消息--onMessageReceived");
        isForeground = true;
        boolean switchVal;
        // Defaults to true, so notifications show until the switch has been stored as false.
        switchVal=SP.getBoolean(this, Constants.FIREBASE_MESSAGE_SWITCH, true);
        LogUtil.d(TAG,"是否显示推送："+switchVal);
        if(!switchVal){
            return;
        }

        String title = "";
        String body = "";
        // A message without a notification payload is still shown, with empty title and body,
        // rather than dropped.
        if (remoteMessage != null && remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }
        showNotification(title, body);
    }

    @Override
    public void handleIntent(Intent intent) {
        // The switch is checked here and again in onMessageReceived, so a message is suppressed
        // before any rebuilding when it is off.
        if (!isForeground) {
            LogUtil.d(TAG,"程序在后台");
            boolean switchVal=SP.getBoolean(this, Constants.FIREBASE_MESSAGE_SWITCH, true);
            LogUtil.d(TAG,"我在后台，是否显示推送："+switchVal);
            if(!switchVal){
                return;
            }
            // A null extra value makes toString throw. Like any other failure here, it falls back
            // to the library's own handling of the intent.
            try {
                if (intent.getExtras() != null) {
                    // Every extra becomes a string data entry, so non-string extras arrive in
                    // their toString form.
                    RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");
                    for (String key : intent.getExtras().keySet()) {
                        builder.addData(key, intent.getExtras().get(key).toString());
                    }
                    RemoteMessage message = builder.build();
                    onMessageReceived(message);
                } else {
                    super.handleIntent(intent);
                }
            } catch (Exception e) {
                super.handleIntent(intent);
            }
        }
        // Leaves the flag false after every call, including when it was true at entry.
        isForeground = false;
        LogUtil.d(TAG,"接收到推送消息 handleIntent");
    }

    /**
     * Posts one notification and does nothing when the package has no launch intent.
     */
    public void showNotification(String title, String body) {
        Log.d(TAG, "---notify---title: "+title);
        Log.d(TAG, "---notify---body: "+body);
        PackageManager packageManager = this.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(this.getPackageName());
        if(launchIntent==null){
            return;
        }
        // -1 marks that the manifest meta-data holds no icon under the Firebase default
        // notification icon key.
        int icon=-1;
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if(info!=null&&info.metaData != null){
                icon=info.metaData.getInt("com.google.firebase.messaging.default_notification_icon",-1);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Fall back to the launcher activity's icon when no notification icon is configured
        if(icon==-1){
            LogUtil.d(TAG, "获得icon失败");
            ResolveInfo resolveInfo = packageManager.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
            icon = resolveInfo.getIconResource();
            LogUtil.d(TAG, "AndroidManifest中没有配置meta data，,使用AppIcon");
        }
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_ONE_SHOT lets the intent fire once. The request code from nId keeps each
        // notification's PendingIntent separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, nId, launchIntent, PendingIntent.FLAG_ONE_SHOT);

        // The same resource serves as the small icon and, decoded to a bitmap, as the large icon.
        Bitmap appIconBitmap=BitmapFactory.decodeResource(getResources(),icon);
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setLargeIcon(appIconBitmap)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // From Lollipop on, VISIBILITY_SECRET hides the notification from the lock screen, and
        // "msg" is the message category.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            notifBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            notifBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notifBuilder.setCategory("msg");
        }
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(nId,notifBuilder.build());
        nId++;
    }
}
