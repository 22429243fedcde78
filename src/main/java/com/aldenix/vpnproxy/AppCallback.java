/*
 * Ties the application object to the callback marker that HotApplication.onCreate hands to
 * AdvertisingIdTask.
 */
package com.aldenix.vpnproxy;

import app.vpn.identity.NetworkUtils;

public class AppCallback implements NetworkUtils.Marker {
    public final HotApplication application;
    public AppCallback(HotApplication application) {
        this.application = application;
    }
}
