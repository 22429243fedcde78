/*
 * Adds a network-change listener to a receiver's set. When the set goes from empty to one entry,
 * it records the current network type and registers the shared receiver instance for connectivity
 * broadcasts on the application context.
 */
package app.analytics;

import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.RequiresPermission;

import app.vpn.identity.NetworkUtils;

public class RegisterReceiverTask implements Runnable {

    public final NetworkStateReceiver owner;
    public final NetworkStateReceiver.NetworkChangeListener listener;
    public final Activity activity;

    public RegisterReceiverTask(NetworkStateReceiver owner, NetworkStateReceiver.NetworkChangeListener listener, Activity activity) {
        this.owner = owner;
        this.listener = listener;
        this.activity = activity;
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public void run() {
        // The size is read before adding, and adding a listener already in the set leaves the size
        // unchanged, so a duplicate add never registers twice.
        int oldCount = owner.listeners.size();

        // 将监听器加入集合
        owner.listeners.add(listener);

        // 如果从 0 → 1，说明是第一个监听器，现在要注册广播
        if (oldCount == 0 && owner.listeners.size() == 1) {

            // 初始化当前网络状态
            owner.currentNetwork = NetworkUtils.getNetworkType(activity);

            // 创建 IntentFilter，监听网络变化广播
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

            // 使用 ApplicationContext 注册广播
            activity.getApplicationContext()
                    .registerReceiver(NetworkStateReceiver.NetworkStateHolder.INSTANCE, intentFilter);
        }
    }
}
