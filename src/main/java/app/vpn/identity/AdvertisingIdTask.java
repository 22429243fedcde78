/*
 * Background runnable that picks a device identifier. It uses the advertising ID when Play
 * services are available and ad tracking is not limited, and otherwise the ANDROID_ID setting. The
 * result is stored under UNIQUE_ID and in AppConfig.rdid. With useApi set, it then calls
 * ServerManager directly and schedules a StatusReportTask heartbeat. Otherwise it sets sdkReady
 * and reconnects the socket so that AppRequestCallback makes the same requests.
 */
package app.vpn.identity;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import app.analytics.AnalyticsLogger;
import app.analytics.MmkvStore;
import app.analytics.ServerManager;
import app.log.Logger;
import app.net.AppConfig;
import app.vpn.AppRequestCallback;
import app.vpn.StatusReportTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.aldenix.vpnproxy.HotApplication;
import com.aldenix.vpnproxy.AppCallback;

import java.util.Timer;

/**
 * 获取广告ID任务
 */
public class AdvertisingIdTask implements Runnable {
	public final Context context;
	public final long startTime;
	public final NetworkUtils.Marker callback;
	
	public AdvertisingIdTask(Context context, long startTime, NetworkUtils.Marker callback) {
		this.context = context;
		this.startTime = startTime;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		String uniqueId;
		try {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
				//已安装GMS
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				if (adInfo.isLimitAdTrackingEnabled()) {
					//未开启 GAID
					uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				} else {
					//已开启 GAID
					uniqueId = adInfo.getId();
				}
				// A null or empty advertising ID also falls back to ANDROID_ID.
				if (uniqueId == null || uniqueId.isEmpty()) {
					uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			} else {
				uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
			// Any exception, including from the Play services calls, is logged as a
			// get_gaid_failed analytics event carrying the milliseconds since startTime, and the
			// identifier then falls back to ANDROID_ID.
			long endTime = System.currentTimeMillis();
			e.printStackTrace();
			Logger.e("firebase event -->>get_gaid_failed<<");
			Bundle bundle = new Bundle();
			bundle.putLong("intervalTime", endTime - startTime);
			AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("get_gaid_failed", bundle);
			uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		Logger.d("【unique id】 " + uniqueId);
		MmkvStore.store.putString("UNIQUE_ID", uniqueId);
		// Must be set before any request, since add_user sends AppConfig.rdid.
		AppConfig.rdid = uniqueId;
		// The cast requires the Marker passed in to be an AppCallback; any other implementation
		// throws ClassCastException here.
		AppCallback appCallback = (AppCallback) callback;
		HotApplication hotApplication = appCallback.application;
		if (hotApplication.useApi) {
			//若选择使用 api, 请求用户信息与线路等
			AppConfig.initApiTime = System.currentTimeMillis();
			if ("YOUR_APP_KEY".equals(AppConfig.appKey)) {
				ServerManager.getInstance().addUser();
			} else {
				AppConfig.lastActiveTime = System.currentTimeMillis();
			}
			//获取线路
			ServerManager.getInstance().requestServerLines();
			//状态上报
			StatusReportTask statusReportTask = new StatusReportTask(appCallback);
			Timer timer = new Timer();
			// The first heartbeat fires immediately, then every 180000 ms, which is three minutes.
			timer.scheduleAtFixedRate(statusReportTask, 0L, 180000L);
		} else {
			//不使用 api, 请求用户信息使用socket
			hotApplication.sdkReady = true;
			// sdkReady is set before reconnecting so that AppRequestCallback finds it true on the
			// first response.
			hotApplication.getSocketClient().reconnect();
			hotApplication.socketClient.callback = new AppRequestCallback(hotApplication);
		}
	}
}
