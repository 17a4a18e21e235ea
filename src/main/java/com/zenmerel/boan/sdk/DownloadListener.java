package com.zenmerel.boan.sdk;

/**
 * PatchManager 下载回调 (在下载线程中调用)
 */
public abstract class DownloadListener {

    /** 排队等待下载, seqId 为在队列中的序号 (从1开始), maxSeqId 为队列长度 */
    protected abstract void onWaiting(DownloadInfo downloadInfo, int seqId, int maxSeqId);

    /** 已下载 downloadProgress 字节, 共 downloadTotal 字节 */
    protected abstract void onProgress(DownloadInfo downloadInfo, int downloadProgress, int downloadTotal);

    /** 服务器给出的文件大小与预期不符 */
    protected abstract void onWarn(DownloadInfo downloadInfo);

    /** 第 retryCount 次重试, 最多 retryable 次 */
    protected abstract void onRetrying(DownloadInfo downloadInfo, int retryCount, int retryable);

    /** 文件已保存到 getSavePath() */
    protected abstract void onDownloaded(DownloadInfo downloadInfo);

    /** 队列中第 seqId 个(共 max 个)文件的结果: 成功时为保存路径, isError 为 true 时是错误信息 */
    protected abstract void onSubResult(DownloadInfo downloadInfo, String value, boolean isError, int seqId, int max);

    /** 重试后仍失败: DiskFullException, ServerException, ResponseException 或网络异常 */
    protected abstract void onError(DownloadInfo downloadInfo, Throwable cause);
}
