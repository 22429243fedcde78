/*
 * Removes a listener from the receiver's set, undoing RegisterReceiverTask. When that empties the
 * set, it unregisters the shared receiver instance from the application context.
 */
package app.analytics;

import android.app.Activity;

public class UnregisterReceiverTask implements Runnable {

    public final NetworkStateReceiver owner;
    public final NetworkStateReceiver.NetworkChangeListener listener;
    public final Activity activity;

    public UnregisterReceiverTask(NetworkStateReceiver owner, NetworkStateReceiver.NetworkChangeListener listener, Activity activity) {
        this.owner = owner;
        this.listener = listener;
        this.activity = activity;
    }

    public void run() {
        // Removing a listener that is not in the set leaves the size unchanged, so no unregister
        // happens.
        int oldCount = owner.listeners.size();

        // 从集合中移除监听器
        owner.listeners.remove(listener);

        // 如果从 1 → 0，说明没有监听器了，需要取消广播注册
        if (oldCount == 1 && owner.listeners.size() == 0) {
            activity.getApplicationContext()
                    .unregisterReceiver(NetworkStateReceiver.NetworkStateHolder.INSTANCE);
        }
    }
}
