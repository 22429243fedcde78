/*
 * Handles a tap on a city row in the server list. Taps within one second of the last accepted tap
 * are ignored, and an offline tap shows a no-network dialog. Otherwise it copies the chosen
 * server's host, port, country, city, ping and TLS setting into AppConfig. It then logs a Firebase
 * event, plus an SDK event when getTenjinSdk returns one, builds the outbound config, and closes
 * the screen with result code 222 and connectType singleChoice.
 */
package app.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import app.analytics.AnalyticsLogger;
import app.net.AppConfig;
import app.vpn.identity.NetworkUtils;

import app.log.Logger;

import com.aldenix.vpnproxy.HotApplication;
import com.aldenix.vpnproxy.bean.ServerListModel;
import com.aldenix.vpnproxy.ui.ServerListAcitivty;

import java.util.ArrayList;

public class ServerClickListener implements ExpandableListView.OnChildClickListener {

    public final ServerListAcitivty activity;

    public final ArrayList<ServerListModel> serverList;

    public ServerClickListener(ServerListAcitivty activity, ArrayList<ServerListModel> serverList) {
        this.activity = activity;
        this.serverList = serverList;
    }


    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (System.currentTimeMillis() - activity.lastClickTime < 1000) {
            return false;
        }
        // Set before the network check, so an offline tap also starts a new one-second window.
        activity.lastClickTime = System.currentTimeMillis();

        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(activity);
        if (NetworkUtils.NetworkType.NETWORK_NO == networkType) {

            AnalyticsLogger.getInstance().logNoNetwork("selectServer");
            activity.dialog = NetworkUtils.showNoNetworkDialog(activity);
            return false;
        }
        // groupPosition picks the country and childPosition the city within it, both indexing
        // serverList directly.
        AppConfig.host = serverList.get(groupPosition).getCityList().get(childPosition).getHost();
        AppConfig.port = serverList.get(groupPosition).getCityList().get(childPosition).getPort();
        AppConfig.nation = serverList.get(groupPosition).getCountryCode();
        AppConfig.nationName = serverList.get(groupPosition).getCountryName();
        AppConfig.line = serverList.get(groupPosition).getCityList().get(childPosition).getCity();
        AppConfig.ping = serverList.get(groupPosition).getCityList().get(childPosition).getPing();
        AppConfig.tls = serverList.get(groupPosition).getCityList().get(childPosition).getTls();
        String serverName = AppConfig.line;
        long ping = AppConfig.ping;
        Logger.e("firebase event >>target_con_server_btn<<");
        Bundle bundle = new Bundle();
        bundle.putString("serverName", serverName);
        bundle.putLong("ping", ping);
        AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("target_con_server_btn", bundle);
        if (HotApplication.instance.getTenjinSdk() != null) {
            HotApplication.instance.getTenjinSdk().eventWithName("target_con_server_btn");
        }
        // Built from the AppConfig values just set and the user id.
        NetworkUtils.buildOutbound(AppConfig.userId, AppConfig.host, AppConfig.port, NetworkUtils.buildWsPath(AppConfig.host), AppConfig.tls);
        Intent intent = new Intent();
        intent.putExtra("connectType", "singleChoice");
        //通过setResult返回结果码跟intent对象进行关闭界面
        activity.setResult(222, intent);
        activity.finish();
        // Returns false on every path, including a handled selection.
        return false;
    }
}
