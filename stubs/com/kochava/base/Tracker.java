// Stand-in for Kochava's attribution tracker (com.kochava.base.Tracker, Kochava Android SDK v3).
// No tracking service here: it keeps its configuration and logs each event it is sent.
package com.kochava.base;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Tracker {
    private static final String TAG = "Kochava";
    private static String sAppGuid;

    private Tracker() {
    }

    public static void configure(Configuration configuration) {
        sAppGuid = configuration.mAppGuid;
        Log.d(TAG, "configure: app guid " + sAppGuid);
    }

    /**
     * Only writes a log line; the Kochava SDK queues the event and sends it to its servers.
     */
    public static void sendEvent(Event event) {
        Log.d(TAG, "sendEvent(" + sAppGuid + "): " + event);
    }

    public static final class Configuration {
        private String mAppGuid;

        /**
         * The context is ignored in this stub.
         */
        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            mAppGuid = appGuid;
            return this;
        }
    }

    public static final class Event {
        private final int mType;
        private final Map<String, Object> mFields = new LinkedHashMap<>();

        public Event(int standardEventType) {
            mType = standardEventType;
        }

        public Event setName(String name) {
            mFields.put("name", name);
            return this;
        }

        public Event setUserId(String userId) {
            mFields.put("user_id", userId);
            return this;
        }

        public Event setPrice(double price) {
            mFields.put("price", price);
            return this;
        }

        public Event setCurrency(String currency) {
            mFields.put("currency", currency);
            return this;
        }

        public Event setOrderId(String orderId) {
            mFields.put("order_id", orderId);
            return this;
        }

        @Override
        public String toString() {
            return "Event type " + mType + " " + mFields;
        }
    }
}
