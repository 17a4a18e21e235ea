/*
 * Parses a push-notification response JSON into a list of NotificationBean items. parser reads
 * "ret" and "msg" from the root. Only when ret is 0 and "data.notifications" is present does it
 * build one NotificationBean per array element, append it to notifyBeans and return this; every
 * other path returns null. getValue and getContent are lenient readers shared with
 * NotificationBean: a missing key gives -1 or an empty string instead of an exception.
 */
package com.bradanix.xdsdk.pull.bean;

import android.support.annotation.Nullable;

import com.bradanix.xdsdk.pull.BeanParse;
import com.bradanix.xdsdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description：推送信息
 */
public class PushBean implements BeanParse<Object> {
    private final String TAG = "PushBean";

    /**
     * Raw list of NotificationBean objects; it is never cleared, so parsing twice with the same
     * instance appends to the earlier results.
     */
    public List notifyBeans;

    public PushBean() {
        notifyBeans = new ArrayList();
    }

    @Nullable
    @Override
    public PushBean parser(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        // A missing or non-integer "ret" reads as -1, so such a response falls through to null.
        int ret = getValue(jsonObject, "ret");
        String msg = getContent(jsonObject, "msg");
        // LogUtil.d drops empty messages, so nothing is logged when "msg" is absent.
        LogUtil.d(TAG, msg);
        if (ret == 0) {
            if (jsonObject.has("data")) {
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data == null || !data.has("notifications")) return null;
                    JSONArray jsonArray = data.optJSONArray("notifications");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Example: {"ret":0,"data":{"notifications":[{"id":5,"title":"Hi"}]}}
                        // yields one bean with id 5, title "Hi" and the other six strings empty.
                        JSONObject item = (JSONObject) jsonArray.get(i);
                        NotificationBean bean = new NotificationBean(item);
                        notifyBeans.add(bean);
                    }
                    return this;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 获取字符串字段，不存在时返回空串
     */
    private String getContent(JSONObject root, String key) {
        String content = "";
        try {
            if (root == null || !root.has(key)) return content;
            content = root.getString(key);
            return content;
        } catch (JSONException e) {
            e.printStackTrace();
            return content;
        } finally {
            return content;
        }
    }

    public static int getValue(JSONObject root, String key) {
        int ret = -1;
        try {
            if (root != null && root.has(key))
                ret = root.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Non-static so its constructor can call the enclosing instance's private getContent; it can
     * only be created through a PushBean.
     */
    public class NotificationBean {
        public int id;
        public String title;
        public String startTime;
        public String stopTime;
        public String body;
        public String timeZone;
        public String url;
        public String md5;

        public NotificationBean(JSONObject populate) {
            this.id = getValue(populate, "id");
            this.title = getContent(populate, "title");
            this.startTime = getContent(populate, "start_time");
            this.stopTime = getContent(populate, "stop_time");
            this.body = getContent(populate, "body");
            this.timeZone = getContent(populate, "time_zone");
            this.url = getContent(populate, "url");
            this.md5 = getContent(populate, "md5");
        }
    }
}
