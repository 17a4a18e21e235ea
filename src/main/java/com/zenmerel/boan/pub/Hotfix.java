/*
 * Runs the startup update check. checkVersion posts to the version server and acts on the reply's
 * status: it reports nothing to do, hands the callback a Runnable that opens a store page, or
 * reads the patch list and hands it a Runnable that starts downloads through addTask. The
 * singleton keeps the activity, callback, patch list and queue between calls. So reCheckVersion
 * can repeat the check and later addTask calls queue only what is missing; after resetQueue,
 * addTask does nothing until a new check reads patches.
 */
package com.zenmerel.boan.pub;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.zenmerel.boan.pub.hotfix.HotfixCallBack;
import com.zenmerel.boan.pub.hotfix.HotfixCallBack.Status;
import com.zenmerel.boan.pub.hotfix.HotfixCheckSvr;
import com.zenmerel.boan.sdk.DownloadInfo;
import com.zenmerel.boan.sdk.PatchManager;
import com.zenmerel.boan.sdk.PatchTaskQueue;
import com.zenmerel.boan.sdk.ReceiverHolder;
import com.zenmerel.boan.sdk.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动时检查更新: 热更新补丁的下载与应用, 或去市场更新
 */
public class Hotfix {
    /**
     * volatile lets the double-checked locking in getInstance see a fully built instance.
     */
    private static volatile Hotfix instance = null;

    public Activity ctx = null;
    public HotfixCallBack hotfixCallBack = null;
    /**
     * addTask registers the network receiver only while this is false, then sets it.
     */
    public boolean isReg = false;

    /**
     * addTask reads it once into a local; volatile makes a list set or cleared on another thread
     * visible there.
     */
    private volatile List<DownloadInfo> patches = null;
    private PatchTaskQueue patchTaskQueue = null;

    private Hotfix() {
    }

    public static Hotfix getInstance() {
        if (instance == null) {
            synchronized (Hotfix.class) {
                if (instance == null) {
                    instance = new Hotfix();
                }
            }
        }
        return instance;
    }

    public void checkVersion(final Activity ctx, final HotfixCallBack callBack) {
        this.ctx = ctx;
        this.hotfixCallBack = callBack;
        HotfixCheckSvr.postCheckVersion(ctx, new SDKUtils.CallBack() {
            @Override
            public void success(String result, Map<String, List<String>> headers) {
                try {
                    JSONObject json = new JSONObject(result);
                    LogUtil.i("checkVersion response>>>" + json.toString());
                    // Any nonzero code is an error carrying the whole reply text.
                    if (json.getInt("code") != 0) {
                        callBack.error(new IOException(result));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    // A status number that Status.by doesn't map gives null, treated as nothing to
                    // update.
                    final Status status = Status.by(data.getInt("status"));
                    if (status == null) {
                        callBack.noUpgradePatch();
                    } else if (status == Status.OPTIONAL_MARKET || status == Status.FORCES_MARKET
                            || status == Status.TEST_OPTIONAL_MARKET || status == Status.TEST_FORCES_MARKET) {
                        final String url = data.getString("url");
                        // The store page opens only if the callback runs this Runnable; the URL is
                        // read now, before the callback decides.
                        callBack.toMarket(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(intent);
                            }
                        }, status);
                    } else {
                        int totalSize = readPatches(ctx, data);
                        // Summed sizes are compared with free space in the files directory;
                        // patches of 300 and 500 give 800, flagged when less than that is free.
                        boolean outOfSpace = StorageUtil.getAvailableSpace(SDKUtils.getFilesDir(ctx)) < totalSize;
                        callBack.init(status, ctx, SDKUtils.networkType(ctx), new Runnable() {
                            @Override
                            public void run() {
                                addTask(true);
                            }
                        }, totalSize, outOfSpace);
                    }
                } catch (JSONException e) {
                    // readPatches assigns the list only after every entry parsed, so a missing
                    // field leaves the previous list in place.
                    callBack.error(e);
                }
            }

            @Override
            public void fail(IOException e) {
                callBack.error(e);
            }
        });
    }

    private int readPatches(Activity ctx, JSONObject data) throws JSONException {
        JSONArray array = data.getJSONArray("patches");
        int totalSize = 0;
        for (int i = 0; i < array.length(); i++) {
            totalSize += array.getJSONObject(i).getInt("size");
        }
        String dir = SDKUtils.getFilesDir(ctx, "hotfix");
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject patch = array.getJSONObject(i);
            String name = patch.getString("name");
            DownloadInfo info = new DownloadInfo(patch.getString("url"), dir + File.separator + name, name, patch.getLong("size"));
            info.putExtra(10000, data.getInt("VersionCode"));
            info.putExtra(10001, data.getString("VersionName"));
            info.putExtra(10002, totalSize);
            info.putExtra(10003, array.length());
            info.putExtra(10004, patch.getInt("type"));
            info.putExtra(10005, patch.getLong("crc"));
            info.putExtra(10006, data.getLong("Crc32"));
            list.add(info);
        }
        patches = list;
        return totalSize;
    }

    /**
     * 把补丁加入下载队列; first 为新一轮下载, 否则只补上还没下载完成的补丁 (出错重试、网络恢复)
     */
    public synchronized void addTask(boolean first) {
        // A local copy, so resetQueue clearing the field doesn't change the list being walked.
        final List<DownloadInfo> list = patches;
        // A retry before any first round does nothing, as does any call with no patch list or no
        // activity.
        if (list == null || ctx == null || (!first && patchTaskQueue == null)) {
            return;
        }
        if (first) {
            // A new round clears pending tasks and deletes earlier files, so every patch downloads
            // again.
            PatchManager.getInstance().clearTasks();
            for (DownloadInfo info : list) {
                new File(info.getSavePath()).delete();
            }
            if (patchTaskQueue == null) {
                // Sized by the patch count, at least 1 for an empty list; made once and reused.
                patchTaskQueue = new PatchTaskQueue(Math.max(1, list.size()));
            }
            patchTaskQueue.startThread();
        }
        if (!isReg) {
            isReg = true;
            ctx.registerReceiver(ReceiverHolder.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        for (DownloadInfo info : list) {
            // A patch whose save path already has a file is not queued again, so a retry skips it.
            if (!new File(info.getSavePath()).exists()) {
                PatchManager.getInstance().addTask(info, patchTaskQueue);
            }
        }
    }

    /**
     * 补丁应用后再检查一次; reset 时先丢弃上一轮的补丁
     */
    public void reCheckVersion(boolean reset) {
        if (reset) {
            resetQueue();
        }
        // Repeats only after checkVersion has stored an activity and a callback.
        if (ctx != null && hotfixCallBack != null) {
            checkVersion(ctx, hotfixCallBack);
        }
    }

    /**
     * 版本信息更新后(重新解压或补丁应用完成)丢弃排队的补丁
     */
    public void resetQueue() {
        patches = null;
        // Only PatchManager's tasks are cleared; patchTaskQueue is kept for the next round.
        PatchManager.getInstance().clearTasks();
    }
}
