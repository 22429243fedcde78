/*
 * Implements ForegroundTracker's listener interface without adding methods, and keeps the
 * application object given at construction.
 */
package app.vpn;

import app.net.ForegroundTracker;

import com.aldenix.vpnproxy.HotApplication;

public class AppListener implements ForegroundTracker.ForegroundListener {
	public final HotApplication application;
	
	public AppListener(HotApplication application) {
		this.application = application;
	}
}
