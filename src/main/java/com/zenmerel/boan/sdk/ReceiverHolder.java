package com.zenmerel.boan.sdk;

/**
 * 下载补丁时注册的网络变化监听 (Hotfix 注册, PatchTaskQueue 注销)
 */
public final class ReceiverHolder {
    public static final NetworkChangeReceiver receiver = new NetworkChangeReceiver();
}
