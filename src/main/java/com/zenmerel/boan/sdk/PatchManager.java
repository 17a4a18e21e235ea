/*
 * Queues patch downloads on one background thread and reports each step to the task's
 * DownloadListener. addTask ignores a save path that is already waiting, running or done, then
 * submit reports the queue position and hands the task to a single-thread executor; download
 * fetches into a .tmp file, renames it to the save path and retries transient failures. A final
 * failure stops every waiting or running task so they can be re-added in order. Task state changes
 * happen under the instance lock while the network transfer runs outside it; markComplete drops
 * the thread until the next submit creates another.
 */
package com.zenmerel.boan.sdk;

import com.zenmerel.boan.pub.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 补丁下载管理: 按加入的顺序逐个下载, 失败重试, 结果交给 DownloadListener
 */
public class PatchManager {

    /**
     * Two retries after the first attempt, so at most three fetches per download, each retry one
     * second after the failure.
     */
    private static final int MAX_RETRY = 2;
    private static final long RETRY_DELAY = 1000;

    /**
     * addTask replaces an existing task of the same path only when it is STOPPED; WAITING means
     * queued, RUNNING being fetched, DONE renamed into place.
     */
    private static final int WAITING = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;
    private static final int STOPPED = 3;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile PatchManager instance = null;

    private final List<Task> tasks = new ArrayList<Task>();
    /**
     * Created lazily in submit and dropped by markComplete; being single-threaded, it runs
     * downloads one at a time in submission order.
     */
    private ExecutorService executor = null;
    /**
     * Only grows, so ids are not reused even after clearTasks.
     */
    private int lastTaskId = 0;

    private PatchManager() {
    }

    public static PatchManager getInstance() {
        if (instance == null) {
            synchronized (PatchManager.class) {
                if (instance == null) {
                    instance = new PatchManager();
                }
            }
        }
        return instance;
    }

    private static class Task {
        final DownloadInfo info;
        final DownloadListener listener;
        /**
         * volatile because the download thread reads it without the lock, e.g. in the read loop of
         * fetch, to notice stopAll.
         */
        volatile int state = WAITING;

        Task(DownloadInfo info, DownloadListener listener) {
            this.info = info;
            this.listener = listener;
        }
    }

    /**
     * 加入下载队列; 同一保存路径的任务在等待、下载中或已完成时不重复加入
     */
    public synchronized void addTask(DownloadInfo info, DownloadListener listener) {
        // Example: a STOPPED task for the same path is removed and replaced by a new task with a
        // new id, while a WAITING, RUNNING or DONE one makes this call return without any listener
        // callback.
        Iterator<Task> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            Task task = iterator.next();
            if (task.info.getSavePath().equals(info.getSavePath())) {
                if (task.state != STOPPED) return;
                iterator.remove();
            }
        }
        info.setTaskId(++lastTaskId);
        Task task = new Task(info, listener);
        tasks.add(task);
        submit(task);
    }

    public synchronized void retryTask(int taskId, String savePath) {
        // Deletes the file at savePath first, whatever the task's state; then resubmits the task
        // with this id unless it is RUNNING, so a DONE or STOPPED task downloads again.
        new File(savePath).delete();
        for (Task task : tasks) {
            if (task.info.getTaskId() == taskId && task.state != RUNNING) {
                submit(task);
            }
        }
    }

    public synchronized void stopAll() {
        for (Task task : tasks) {
            // DONE tasks keep their state; the download thread sees STOPPED between chunks or
            // after fetch and ends without reporting a result.
            if (task.state == WAITING || task.state == RUNNING) {
                task.state = STOPPED;
            }
        }
    }

    public synchronized void clearTasks() {
        stopAll();
        // stopAll runs first so a task still queued or running, which holds its own Task
        // reference, sees STOPPED and ends instead of completing after the list is cleared.
        tasks.clear();
    }

    /**
     * 本轮补丁已全部完成, 释放下载线程
     */
    public synchronized void markComplete() {
        if (executor != null) {
            // shutdown lets already queued downloads finish; the next submit creates a new
            // executor because the field is null.
            executor.shutdown();
            executor = null;
        }
    }

    private void submit(final Task task) {
        // Both callers hold the instance lock, which keeps the executor field and the position
        // count consistent.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Reset to WAITING so a STOPPED or DONE task resubmitted by retryTask passes the state
        // check in download.
        task.state = WAITING;
        // The position counts only waiting and running tasks in list order; e.g. with [DONE,
        // RUNNING, this task] the result is seqId 2 of maxSeqId 2.
        int seqId = 0, maxSeqId = 0;
        for (Task t : tasks) {
            if (t.state == WAITING || t.state == RUNNING) {
                maxSeqId++;
                if (t == task) seqId = maxSeqId;
            }
        }
        task.listener.onWaiting(task.info, seqId, maxSeqId);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    private void download(Task task) {
        synchronized (this) {
            // Claiming the task under the lock makes this the only runner; a stopped task, or a
            // second queued runnable for a task already claimed, exits here.
            if (task.state != WAITING) return;
            task.state = RUNNING;
        }
        DownloadInfo info = task.info;
        int retry = 0;
        while (true) {
            Exception cause;
            int seqId, max;
            try {
                File tmp = fetch(task);
                // stopAll may have run during the transfer, and fetch returns a partial .tmp when
                // it left its read loop early, so the state is rechecked here and the partial file
                // deleted.
                synchronized (this) {
                    if (task.state != RUNNING) {
                        tmp.delete();
                        return;
                    }
                    File file = new File(info.getSavePath());
                    // The old file is removed first because renameTo can fail when the target
                    // exists on some platforms; a failed rename becomes an IOException and goes
                    // through the retry path.
                    file.delete();
                    if (!tmp.renameTo(file)) throw new IOException("rename fail: " + file);
                    task.state = DONE;
                    // Here the sequence number is the position in the whole list, done and stopped
                    // tasks included, unlike the count in submit.
                    seqId = tasks.indexOf(task) + 1;
                    max = tasks.size();
                }
                task.listener.onDownloaded(info);
                task.listener.onSubResult(info, info.getSavePath(), false, seqId, max);
                return;
            } catch (Exception e) {
                cause = e;
            }
            // A stop during the failed attempt ends the task silently, with no retry or error
            // callback.
            if (task.state != RUNNING) return;
            LogUtil.i(String.format("download fail,fileName=%s,retry=%d,%s", info.getFileName(), retry, cause));
            // Disk-full errors and replies that are neither 200 nor 5xx fail at once; 5xx, network
            // errors and rename failures are retried. E.g. a 404 reports an error after one
            // attempt, a 503 after three.
            if (retry < MAX_RETRY && !(cause instanceof DiskFullException) && !(cause instanceof ResponseException)) {
                retry++;
                task.listener.onRetrying(info, retry, MAX_RETRY);
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException e) {
                    return;
                }
                if (task.state != RUNNING) return;
                continue;
            }
            synchronized (this) {
                if (task.state != RUNNING) return;
                // 后面的任务一并停止, 重新加入时保持原来的顺序
                for (Task t : tasks) {
                    if (t.state == WAITING || t.state == RUNNING) t.state = STOPPED;
                }
                seqId = tasks.indexOf(task) + 1;
                max = tasks.size();
            }
            // onSubResult gets the exception text in place of the path and true for the error
            // flag, then onError gets the exception itself.
            task.listener.onSubResult(info, cause.toString(), true, seqId, max);
            task.listener.onError(info, cause);
            return;
        }
    }

    private File fetch(Task task) throws IOException {
        DownloadInfo info = task.info;
        File file = new File(info.getSavePath());
        // Data goes to savePath plus .tmp so an interrupted transfer never leaves a truncated file
        // under the final name.
        File tmp = new File(info.getSavePath() + ".tmp");
        HttpURLConnection conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // 5xx is checked first so it becomes the retried ServerException; any other code but
            // 200, such as 206 or 304, is a ResponseException and is not retried.
            if (code >= 500) throw new ServerException(code, info.getUrl());
            if (code != HttpURLConnection.HTTP_OK) throw new ResponseException(code, info.getUrl());
            // getContentLength is -1 when the length is unknown, and the expected size is used
            // instead; a known length that differs only warns, and that length then drives the
            // space check and progress.
            long total = conn.getContentLength();
            if (total < 0) {
                total = info.getSize();
            } else if (total != info.getSize()) {
                task.listener.onWarn(info);
            }
            file.getParentFile().mkdirs();
            // Available space counts only the blocks the app may use; e.g. a total of 5,000,000
            // with 4,000,000 available throws DiskFullException, which download does not retry.
            long free = StorageUtil.getAvailableSpace(file.getParent());
            if (free < total) throw new DiskFullException(total, free);
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[1024 * 8];
            long done = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Checking between chunks lets stopAll end a long transfer after at most one more
                // 8 KiB buffer.
                if (task.state != RUNNING) break;
                out.write(buffer, 0, len);
                done += len;
                task.listener.onProgress(info, (int) done, (int) total);
            }
            // Closed before returning so the rename in download sees all the data; setting out to
            // null keeps the finally block from closing it twice.
            out.close();
            out = null;
            return tmp;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) { }
            if (out != null) try { out.close(); } catch (IOException ignored) { }
            conn.disconnect();
        }
    }
}
