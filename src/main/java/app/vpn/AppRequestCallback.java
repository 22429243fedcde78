/*
 * Runs when the socket answers. If the application's sdkReady flag is set, it first sends an
 * add_user message or stamps the last active time, depending on AppConfig.appKey. It then requests
 * the server line list and geo IP data through the shared ServerManager reporter. The flag is
 * cleared afterward, so later responses send nothing until something sets it again.
 */
package app.vpn;

import android.os.Build;

import app.analytics.ServerManager;
import app.net.AppConfig;
import app.net.socket.ResponseCallback;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.HotApplication;

import java.util.HashMap;

import okhttp3.Response;

/**
 * socket 响应后请求用户信息、线路与 IP 信息
 */
public class AppRequestCallback extends ResponseCallback {
	public final HotApplication application;
	
	public AppRequestCallback(HotApplication application) {
		this.application = application;
	}
	
	@Override
	public void onResponse(Response response) {
		if (application.sdkReady) {
			if ("YOUR_APP_KEY".equals(AppConfig.appKey)) {
				//添加用户
				ServerManager serverManager = ServerManager.getInstance();
				HashMap<String, Object> params = new HashMap<>();
				params.put("rdid", AppConfig.rdid);
				params.put("packageName", "com.aldenix.vpnproxy");
				params.put("brand", Build.BRAND);
				params.put("androidVersion", Build.VERSION.RELEASE);
				params.put("appVersion", "1.3.2.1026.2");
				params.put("isEmulator", NetworkUtils.isEmulator());
				serverManager.reporter.send(serverManager.buildMessage("add_user", params), "add_user");
			} else {
				AppConfig.lastActiveTime = System.currentTimeMillis();
			}
			//获取线路
			ServerManager lineManager = ServerManager.getInstance();
			// linesLoading stops a second lines request while one is pending, and it is set before
			// the message is sent.
			if (!lineManager.linesLoading) {
				HashMap<String, Object> lineParams = new HashMap<>();
				lineParams.put("action", "lines");
				lineManager.linesLoading = true;
				lineManager.reporter.send(lineManager.buildMessage("lines", lineParams), "serverList");
			}
			
			//解析 IP
			ServerManager geoManager = ServerManager.getInstance();
			geoManager.reporter.send(geoManager.buildMessage("geoip2", null), "");
		}
		// The flag is cleared even when it was already false, so only the first response after it
		// is set triggers the requests.
		application.sdkReady = false;
	}
}
