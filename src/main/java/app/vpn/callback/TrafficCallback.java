/*
 * Contract for getting a Service, starting it, checking states and reporting results.
 */
package app.vpn.callback;

import android.app.Service;

/**
 * 服务回调接口
 */
public interface TrafficCallback {
	Service getService();
	
	void start();
	
	boolean hasState(int v2rayState);
	
	void report(String result);
}
