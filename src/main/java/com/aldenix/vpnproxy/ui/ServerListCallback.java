/*
 * Callback passed to ServerManager.selectSmartServer; it keeps a final reference to the
 * server-list screen that created it.
 */
package com.aldenix.vpnproxy.ui;

import app.analytics.ServerManager;

public class ServerListCallback implements ServerManager.ServerSelectCallback {

    public final ServerListAcitivty activity;

    public ServerListCallback(ServerListAcitivty activity) {
        this.activity = activity;
    }
}
