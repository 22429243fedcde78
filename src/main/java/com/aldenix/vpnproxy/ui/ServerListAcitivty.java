/*
 * Lists servers grouped by country in an expandable list built from AppConfig.lines, and reports
 * choices back to the calling screen. buildServerList makes one group per distinct country name
 * and puts each line under it as a city. The same list goes to the adapter and to
 * ServerClickListener, so their positions agree. The fast-server row picks a smart server through
 * ServerManager, logs it and returns result code 222; the smart button passes a ServerListCallback
 * instead.
 */
package com.aldenix.vpnproxy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import app.analytics.AnalyticsLogger;
import app.analytics.ServerManager;
import app.home.ServerClickListener;
import app.log.Logger;
import app.net.AppConfig;
import app.ui.base.BaseActivity;
import app.ui.dialog.AdDialog;
import app.ui.list.ServerListAdapter;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.HotApplication;
import com.aldenix.vpnproxy.R;
import com.aldenix.vpnproxy.bean.LineListBean;
import com.aldenix.vpnproxy.bean.ServerListModel;

import java.util.ArrayList;
import java.util.List;

public class ServerListAcitivty extends BaseActivity implements View.OnClickListener  {

    public ExpandableListView serverListView;
    public ServerListAdapter adapter = null;

    /**
     * Kept so onDestroy can dismiss the no-network dialog if it is still open.
     */
    public AdDialog dialog;

    /**
     * Time of the last fast-server tap that got past the debounce check below.
     */
    public long lastClickTime = 0;

    public RelativeLayout fastServerLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_server_list);

        findViewById(R.id.back_button).setOnClickListener(this);

        serverListView = findViewById(R.id.server_list_view);
        fastServerLayout = findViewById(R.id.fast_layout);
        fastServerLayout.setOnClickListener(this);

        findViewById(R.id.smart_server_button).setOnClickListener(this);

        ArrayList<ServerListModel> serverList = buildServerList();

        adapter = new ServerListAdapter(serverList, this);
        serverListView.setAdapter(adapter);
        // Only the first country is expanded; with no lines the list is empty and nothing expands.
        if(serverList.size() > 0) {
            serverListView.expandGroup(0);
        }

        serverListView.setOnChildClickListener(new ServerClickListener(this, serverList));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.back_button) {
            AnalyticsLogger.getInstance().logBackButton("serverList");
            finish();
        } else if(viewId == R.id.fast_layout){
            long current = System.currentTimeMillis();
            // Taps less than 1000 ms apart are dropped: a tap at 5000 ms followed by one at 5600
            // ms gives 600, so the second returns early. The time is stamped before the network
            // check, so a retry within a second of an offline tap is also dropped.
            if(current - lastClickTime < 1000) {
                return;
            }

            lastClickTime = System.currentTimeMillis();
            if (NetworkUtils.getNetworkType(this) == NetworkUtils.NetworkType.NETWORK_NO) {
                AnalyticsLogger.getInstance().logNoNetwork("fastServer");
                dialog = NetworkUtils.showNoNetworkDialog(this);
                return;
            }

            ServerManager.getInstance().selectSmartServer(null);
            // Server name and ping are read from AppConfig after selectSmartServer returns, so the
            // logged values are whatever AppConfig holds at that point.
            String serverName = AppConfig.line;
            long ping = AppConfig.ping;
            Logger.error("firebase event >>list_fast_server_btn<<");
            Bundle bundle = new Bundle();
            bundle.putString("serverName", serverName);
            bundle.putLong("ping", ping);
            AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("list_fast_server_btn", bundle);
            // The SDK accessor can return null, so the event is sent there only when an instance
            // exists.
            if (HotApplication.instance.getTenjinSdk() != null) {
                HotApplication.instance.getTenjinSdk().eventWithName("list_fast_server_btn");
            }
            Intent intent = new Intent();
            intent.putExtra("connectType","fastServer");
            // The caller can tell this result apart by code 222 and the connectType extra
            // "fastServer".
            setResult(222, intent);
            finish();
        } else if(viewId == R.id.smart_server_button) {
            ServerManager.getInstance().selectSmartServer(new ServerListCallback(this));
        }
    }

    /**
     * Works in three passes over AppConfig.lines; null or empty lines give an empty list.
     */
    public final ArrayList<ServerListModel> buildServerList() {
        ArrayList<ServerListModel> serverList = new ArrayList<>();

        List<LineListBean.LineData> lineList = AppConfig.lines;
        if(lineList == null || lineList.isEmpty()) {
            return serverList;
        }

        // Pass one creates one group per line, carrying its nation code, name and flag, with an
        // empty city list.
        for(int i=0; i<lineList.size(); i++) {
            String nation = lineList.get(i).getNation();
            String nationName = lineList.get(i).getNationName();
            int nationFlag = lineList.get(i).getNationFlag();

            ServerListModel serverModel = new ServerListModel();
            serverModel.setCountryName(nationName);
            serverModel.setCountryCode(nation);
            serverModel.setFlag(nationFlag);
            ArrayList<ServerListModel.City> cityList = new ArrayList<>();
            serverModel.setCityList(cityList);
            serverList.add(serverModel);
        }

        // Pass two drops any later group whose name exactly equals an earlier one, keeping the
        // first. j runs from the end down, so a removal never shifts an index not yet visited.
        // Example: US, DE, US, DE becomes US, DE.
        for (int i = 0; i < serverList.size() - 1; i++) {
            for (int j = serverList.size() - 1; j > i; j--) {
                if (serverList.get(i).getCountryName().equals(serverList.get(j).getCountryName())) {
                    serverList.remove(j);
                }
            }
        }

        // Pass three adds each line as a city, with host, port, ping and TLS flag, to each group
        // whose name matches ignoring case; cities keep the input order within a group.
        for(int i=0; i<lineList.size(); i++) {
            String nationName = lineList.get(i).getNationName();
            String line = lineList.get(i).getLine();
            int nationFlag = lineList.get(i).getNationFlag();
            String host = lineList.get(i).getHost();
            int port = lineList.get(i).getPort();
            long ping = lineList.get(i).getPing();
            boolean tls = lineList.get(i).isTls();

            for(int j=0; j<serverList.size(); j++) {
                String countryName = serverList.get(j).getCountryName();
                if(nationName.toUpperCase().equals(countryName.toUpperCase())) {
                    List<ServerListModel.City> cityList = serverList.get(j).getCityList();
                    ServerListModel.City city = new ServerListModel.City();
                    city.setCity(line);
                    city.setFlag(nationFlag);
                    city.setHost(host);
                    city.setPort(port);
                    city.setPing(ping);
                    city.setTls(tls);
                    cityList.add(city);
                }
            }

        }

        return serverList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key the event is logged, then normal back handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            AnalyticsLogger.getInstance().logBackButton("serverList");
        }

        return super.onKeyDown(keyCode, event);
    }
}
