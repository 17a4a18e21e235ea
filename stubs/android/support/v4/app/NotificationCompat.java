// Stand-in for support-v4's android.support.v4.app.NotificationCompat: the served support-v4 19.1.0
// lacks setVisibility/setCategory/VISIBILITY_SECRET. Compiled ahead of the jar, so this class wins.
// Its Builder hands on to android.app.Notification.Builder; since Android 8 a notification needs a
// channel, so the Builder(Context) form posts on a "default" channel, made on first use.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationCompat {
    public static final int VISIBILITY_SECRET = Notification.VISIBILITY_SECRET;
    static final String DEFAULT_CHANNEL_ID = "default";

    public static class Builder {
        private final Notification.Builder mBuilder;

        /**
         * Unlike support-v4's Builder(Context), which sets no channel, on Android 8 and later this
         * creates a "default" channel named after the app label when missing and builds on it.
         */
        public Builder(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                    nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                            context.getApplicationInfo().loadLabel(context.getPackageManager()),
                            NotificationManager.IMPORTANCE_DEFAULT));
                }
                mBuilder = new Notification.Builder(context, DEFAULT_CHANNEL_ID);
            } else {
                mBuilder = new Notification.Builder(context);
            }
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            mBuilder.setLargeIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        /**
         * Calls Notification.Builder.setVisibility with no API-level check, where the
         * support-library builder applies visibility only on platforms that have it.
         */
        public Builder setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
            return this;
        }

        public Builder setPriority(int priority) {
            mBuilder.setPriority(priority);
            return this;
        }

        public Builder setCategory(String category) {
            mBuilder.setCategory(category);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
