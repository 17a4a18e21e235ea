/*
 * Holds one download's URL, target path, file name and expected size, plus an integer-keyed map of
 * extra values; PatchManager.addTask assigns the task id when the download is queued.
 */
package com.zenmerel.boan.sdk;

import java.util.HashMap;
import java.util.Map;

public class DownloadInfo {

    private int taskId;
    private String url;
    private String savePath;
    private String fileName;
    private long size;
    /**
     * Extras keyed by caller-chosen integers; a missing key gives null and putting an existing key
     * replaces its value.
     */
    private Map<Integer, Object> extras = new HashMap<Integer, Object>();

    public DownloadInfo(String url, String savePath, String fileName, long size) {
        this.url = url;
        this.savePath = savePath;
        this.fileName = fileName;
        this.size = size;
    }

    /**
     * Package-private so only code in this package, such as PatchManager.addTask, sets the id; it
     * stays 0 until then.
     */
    void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public void putExtra(int key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(int key) {
        return extras.get(key);
    }
}
