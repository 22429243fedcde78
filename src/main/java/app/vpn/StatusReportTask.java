/*
 * Timer task that sends a heartbeat through ServerManager. It sends an empty, zero-state heartbeat
 * when the VPN is not running, and otherwise an online one carrying the stored ONLINE_OFFLINE
 * value.
 */
package app.vpn;

import app.analytics.MmkvStore;
import app.analytics.ServerManager;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.AppCallback;

import java.util.TimerTask;

/**
 * 定时状态上报任务
 */
public class StatusReportTask extends TimerTask {
	public StatusReportTask(AppCallback callback) {
	}
	
	@Override
	public void run() {
		if (!NetworkUtils.isVpnRunning()) {
			ServerManager.getInstance().sendHeartbeat("", 0, 0, false);
		} else {
			int socketState = MmkvStore.store.getInt("ONLINE_OFFLINE", 0);
			ServerManager.getInstance().sendHeartbeat("online", socketState, 1, false);
		}
	}
}
