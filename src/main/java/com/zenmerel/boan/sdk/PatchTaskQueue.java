/*
 * Receives download events for patch archives, checks each file's CRC32 and the free space, and
 * hands it as a PatchTask to one worker thread through a bounded blocking queue. The worker
 * applies each archive and flags it in UnzipCacheStore, so a rerun skips finished ones. After the
 * last archive it deletes the flagged files, clears the store, saves the new version info and
 * tells PatchManager the update is complete. The counters and flags are volatile because download
 * callbacks write them and the worker reads them. startThread resets the queue and counters, so
 * any task queued before it is dropped.
 */
package com.zenmerel.boan.sdk;

import android.app.Activity;

import com.zenmerel.boan.pub.Hotfix;
import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.VersionInfo;
import com.zenmerel.boan.pub.hotfix.HotfixCallBack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.net.ssl.SSLException;

public class PatchTaskQueue extends DownloadListener {

    private ArrayBlockingQueue<PatchTask> taskQueue = null;
    /**
     * Bytes of archives already downloaded. It is added to the current file's progress so DOWNLOAD
     * progress is a running total across files.
     */
    private volatile int progressBase = 0;
    /**
     * Archives handled by the worker, compared with each task's zip count to spot the last
     * archive.
     */
    private volatile int completedCount = 0;
    /**
     * Loop condition for the worker; startThread clears it to make an old worker stop.
     */
    private volatile boolean running = false;
    /**
     * True while no worker runs; startThread waits on it before starting another.
     */
    private volatile boolean threadIdle = true;
    /**
     * Lets onError report only the first error of a run; reset clears it.
     */
    private volatile Boolean errorReported = false;

    public PatchTaskQueue(int taskQueueSize) {
        taskQueue = new ArrayBlockingQueue<PatchTask>(taskQueueSize);
    }

    private void reset() {
        progressBase = 0;
        completedCount = 0;
        synchronized (errorReported) {
            errorReported = false;
        }
        taskQueue.clear();
    }

    /**
     * Clears running, polls every 100 ms until the old worker marks itself idle, then resets state
     * and starts a new worker. If interrupted while waiting, no new worker starts and running
     * stays false.
     */
    public void startThread() {
        running = false;
        try {
            while (!threadIdle) {
                Thread.sleep(100);
            }
            running = true;
            threadIdle = false;
            reset();
            new QueueWorker().start();
            LogUtil.i("StartThrad suc");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class QueueWorker extends Thread {
        @Override
        public void run() {
            List<String> dellst = null;
            try {
                while (running) {
                    // A timed poll instead of take lets the loop recheck running at least every
                    // 200 ms while the queue is empty.
                    PatchTask task = taskQueue.poll(200, TimeUnit.MILLISECONDS);
                    if (task == null)
                        continue;
                    // True for the last archive: with zipCount 3, once two are done. Progress is
                    // turned on for it, and the receiver in ReceiverHolder is unregistered with
                    // isReg cleared.
                    if (completedCount >= task.getZipCount() - 1) {
                        task.setShowProgress(true);
                        Hotfix.getInstance().ctx.unregisterReceiver(ReceiverHolder.receiver);
                        Hotfix.getInstance().isReg = false;
                    }
                    // Archives already flagged are skipped, so a rerun does not apply them twice.
                    // The flag is set only after handling returns without throwing.
                    if (!UnzipCacheStore.getFlag(task.getPath(), Hotfix.getInstance().ctx)) {
                        if (task.getType().equals(PatchTask.PatchType.RESOURCE)) {
                            new ResourceUnzipper(Hotfix.getInstance().ctx, task).unzip();
                        } else if (task.getType().equals(PatchTask.PatchType.CODE)) {
                            // dellst holds paths from a DEL_LIST archive dequeued earlier in this
                            // run. If none came first it is null and nothing is dropped from the
                            // merge.
                            PatchUtil.mergeApk(task, Hotfix.getInstance().ctx, dellst);
                        } else if (task.getType().equals(PatchTask.PatchType.DEL_LIST)) {
                            dellst = PatchUtil.readDeleteList(task);
                        }
                        UnzipCacheStore.putFlag(task.getPath(), true, Hotfix.getInstance().ctx);
                    }
                    // Skipped archives are counted too, so the count still reaches zipCount.
                    completedCount++;
                    LogUtil.i(String.format("index=%d,totalZip=%d,fileName=%s", completedCount, task.getZipCount(), task.getPath()));
                    // Last archive done. Every key in the store is an archive path; each one is
                    // deleted and reported with DEL_RESOURCE progress. The store is then cleared
                    // and this task's version is saved.
                    if (completedCount >= task.getZipCount()) {
                        Map<String, ?> keys = UnzipCacheStore.getAll(Hotfix.getInstance().ctx);
                        int index = 0;
                        int total = keys.size();
                        for (Map.Entry<String, ?> entry : keys.entrySet()) {
                            SDKUtils.delFile(entry.getKey());
                            index++;
                            Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.DEL_RESOURCE, entry.getKey(), index, total);
                        }
                        UnzipCacheStore.clearAll(Hotfix.getInstance().ctx);
                        VersionInfo versionInfo = new VersionInfo(Hotfix.getInstance().ctx);
                        versionInfo.setVersionCode(String.valueOf(task.getVersionCode()));
                        versionInfo.setVersionName(task.getVersionName());
                        versionInfo.setCrcValue(String.valueOf(task.getCrcValue()));
                        versionInfo.update();
                        PatchManager.getInstance().clearTasks();
                        PatchManager.getInstance().markComplete();
                        // A version recheck runs unless isBackgroundRun reports true. The worker
                        // then leaves the loop.
                        if (!SDKUtils.isBackgroundRun(Hotfix.getInstance().ctx)) {
                            Hotfix.getInstance().reCheckVersion(true);
                        }
                        break;
                    }
                }
                // Reached after the last archive or once startThread clears running.
                threadIdle = true;
                LogUtil.i("handle thread exit suc!");
            } catch (Exception e) {
                // Any failure ends the worker; threadIdle is set so a later startThread does not
                // wait forever.
                threadIdle = true;
                Hotfix.getInstance().hotfixCallBack.error(e);
            }
        }
    }

    @Override
    protected void onProgress(final DownloadInfo downloadInfo, int downloadProgress, int downloadTotal) {
        // The total is the extra under 10002, the same value onDownloaded compares with free
        // space. For example, 500 bytes from earlier files plus 200 of this one reports 700.
        int totalSize = (Integer) downloadInfo.getExtra(10002);
        int currentSize = progressBase + downloadProgress;
        Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.DOWNLOAD, downloadInfo.getFileName(), currentSize, totalSize);
    }

    /**
     * Streams the file through the given CRC32 in buff-sized chunks and compares the result with
     * the expected value. FILE_VALIDATE progress fires only once completedCount has reached
     * zipCount, against a total taken from available() before reading.
     */
    private boolean verifyFile(File file, long originCrc32, CRC32 crc32, byte[] buff, int zipCount) throws IOException {
        int i = 0;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            int total = bis.available();
            int progress = 0;
            // Clears any earlier state of the passed-in CRC32 before hashing.
            crc32.reset();
            while ((i = bis.read(buff)) != -1) {
                crc32.update(buff, 0, i);
                progress += i;
                if (completedCount >= zipCount) {
                    Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.FILE_VALIDATE, file.getName(), progress, total);
                }
            }
            return crc32.getValue() == originCrc32;
        } finally {
            if (bis != null) bis.close();
        }
    }

    @Override
    protected void onDownloaded(final DownloadInfo downloadInfo) {
        // Added before verification, so a file that later fails still counts toward the DOWNLOAD
        // total.
        progressBase += downloadInfo.getSize();
        Activity ctx = Hotfix.getInstance().ctx;
        CRC32 crc32 = new CRC32();
        byte[] bytes = new byte[1024 * 8];
        long crc32value = (Long) downloadInfo.getExtra(10005);
        int zipCount = (Integer) downloadInfo.getExtra(10003);
        try {
            File file = new File(downloadInfo.getSavePath());
            // On mismatch all downloads stop and nothing is queued. The callback gets a Runnable
            // that retries this task, clears PatchManager's tasks and asks Hotfix to add tasks
            // again.
            if (!verifyFile(file, crc32value, crc32, bytes, zipCount)) {
                PatchManager.getInstance().stopAll();
                Hotfix.getInstance().hotfixCallBack.crc32Fail(new Runnable() {
                    @Override
                    public void run() {
                        PatchManager.getInstance().retryTask(downloadInfo.getTaskId(), downloadInfo.getSavePath());
                        PatchManager.getInstance().clearTasks();
                        Hotfix.getInstance().addTask(false);
                    }
                });
                return;
            }
            int patchType = (Integer) downloadInfo.getExtra(10004);
            long freeStore = StorageUtil.getAvailableSpace(SDKUtils.getFilesDir(ctx));
            long needStore = (Integer) downloadInfo.getExtra(10002);
            // On shortage nothing is queued and the worker keeps waiting.
            if (freeStore < needStore) {
                Hotfix.getInstance().hotfixCallBack.diskOutOfSpace(needStore);
                return;
            }
            // 1 maps to RESOURCE, 2 to CODE, and any other value to DEL_LIST.
            PatchTask.PatchType type = patchType == 1 ?
                    PatchTask.PatchType.RESOURCE :
                    (patchType == 2 ? PatchTask.PatchType.CODE : PatchTask.PatchType.DEL_LIST);
            PatchTask task = new PatchTask(type);
            task.setPath(downloadInfo.getSavePath());
            task.setZipCount(zipCount);
            task.setVersionName((String) downloadInfo.getExtra(10001));
            task.setVersionCode((Integer) downloadInfo.getExtra(10000));
            // The extra under 10006 becomes the CRC saved with the version record. It is separate
            // from the 10005 value used to verify the file.
            task.setCrcValue((Long) downloadInfo.getExtra(10006));
            // put blocks while the queue is full until the worker takes a task.
            taskQueue.put(task);
        } catch (Throwable t) {
            Hotfix.getInstance().hotfixCallBack.error(t);
        }
    }

    @Override
    protected void onRetrying(DownloadInfo downloadInfo, int retryCount, int retryable) {
    }

    @Override
    protected void onError(DownloadInfo downloadInfo, Throwable cause) {
        // Only the first error after a reset goes past this check; later ones return here.
        synchronized (errorReported) {
            if (errorReported) return;
            else errorReported = true;
        }
        Hotfix.getInstance().hotfixCallBack.error(cause);
        // Disk-full reports the file size as the space needed. The listed network and server
        // failures make Hotfix add tasks again; other errors are only reported.
        if (cause instanceof DiskFullException) {
            Hotfix.getInstance().hotfixCallBack.diskOutOfSpace(downloadInfo.getSize());
        } else if (cause instanceof SSLException || cause instanceof UnknownHostException
                || cause instanceof SocketException
                || cause instanceof ProtocolException
                || cause instanceof ServerException || cause instanceof ResponseException) {
            Hotfix.getInstance().addTask(false);
        }
    }

    @Override
    protected void onWaiting(DownloadInfo downloadInfo, int seqId, int maxSeqId) {
    }

    @Override
    protected void onSubResult(DownloadInfo downloadInfo, String value, boolean isError, int seqId, int max) {
    }

    @Override
    protected void onWarn(DownloadInfo downloadInfo) {
        LogUtil.i(String.format("warn,fileName=%s", downloadInfo.getFileName()));
    }

}
