/*
 * Rebuilds the server list from the activity reached through the callback, assigns it to the
 * adapter, and tells the adapter to redraw.
 */
package app.home;

import com.aldenix.vpnproxy.ui.ServerListCallback;

public class ServerRefreshTask implements Runnable {

    public final ServerListCallback adapterHolder;

    public ServerRefreshTask(ServerListCallback adapterHolder) {
        this.adapterHolder = adapterHolder;
    }

    @Override
    public void run(){
        adapterHolder.activity.adapter.list = adapterHolder.activity.buildServerList();
        adapterHolder.activity.adapter.notifyDataSetChanged();
    }
}
