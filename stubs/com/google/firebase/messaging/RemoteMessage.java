// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a message's data map;
// its notification part is read from the data keys gcm.notification.title / gcm.notification.body.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;

    RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Notification getNotification() {
        String title = mData.get("gcm.notification.title");
        String body = mData.get("gcm.notification.body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    public static class Builder {
        private final Map<String, String> mData = new HashMap<>();

        /**
         * The recipient argument is ignored in this stub, and the built message keeps no
         * destination, unlike Firebase's Builder, which stores it for the message's getTo().
         */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(mData));
        }
    }
}
