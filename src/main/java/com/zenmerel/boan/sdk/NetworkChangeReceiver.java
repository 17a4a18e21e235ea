/*
 * Forwards connectivity broadcasts to the shared Hotfix callback. When the network comes back
 * while an activity is held, it also queues a new patch task.
 */
package com.zenmerel.boan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zenmerel.boan.pub.Hotfix;
import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.hotfix.HotfixCallBack;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // The extra defaults to false, so a broadcast without it is treated as a possible
        // reconnection rather than a loss.
        boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConn) {
            if (Hotfix.getInstance().hotfixCallBack != null)
                Hotfix.getInstance().hotfixCallBack.netWorkStatus(HotfixCallBack.Type.NETWORK_DISCONNECTED);
        } else if (SDKUtils.isNetworkAvailable(context) && Hotfix.getInstance().hotfixCallBack != null) {
            LogUtil.i("onReceive");
            Hotfix.getInstance().hotfixCallBack.netWorkStatus(HotfixCallBack.Type.NETWORK_CONNECTED);
            if (Hotfix.getInstance().ctx != null) {
                Hotfix.getInstance().addTask(false);
            }
        }
    }
}
