/*
 * Sets up the app's process-wide state when the Android process starts: the ad and storage
 * libraries, a session id, the user id, the list of server lines, ad URLs and remote settings.
 * onCreate fills AppConfig's static fields in a fixed order. Built-in values come first, then
 * values stored in MMKV, and Firebase Remote Config results arrive later on a callback that
 * rewrites storage and the ad URLs. The websocket and Tenjin clients are built on the first call
 * to their getters and then cached in public fields. The static instance field lets other code
 * reach all of this once onCreate has run.
 */
package com.aldenix.vpnproxy;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import androidx.annotation.NonNull;

import app.vpn.AppListener;
import app.ads.max.MaxAdsTool;
import app.ads.max.MaxSdkInitListener;
import app.analytics.AnalyticsLogger;
import app.analytics.LineDataListType;
import app.analytics.MmkvStore;
import app.net.AppConfig;
import app.net.ForegroundTracker;
import app.net.TaskExecutor;
import app.net.socket.WebSocketManager;
import app.vpn.identity.AdvertisingIdTask;
import location.LocationInfo;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldenix.vpnproxy.bean.LineListBean;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.tencent.mmkv.MMKV;
import com.tenjin.android.TenjinSDK;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HotApplication extends Application {

    /**
     * Assigned at the start of onCreate and null before that, so code that reads it must run after
     * the application is created.
     */
    public static HotApplication instance;
    public WebSocketManager socketClient;
    public TenjinSDK tenjinSdk;
    public boolean sdkReady = false;
    public String sessionId = "";
    public String serverUrl = "wss://gateway.example";

    public int mode = 1;

    public long lastPingTime=0L;

    /**
     * JSON text that getSocketClient copies into the socket config; reassigning this field after
     * the client exists does not change the heartbeat it sends.
     */
    public String heartbeatMessage="{\"msgType\":\"heart\",\"data\":{\"action\": \"ping\"}}";

    /**
     * In this class this field is set only in onCreate, from the stored IS_USE_API flag, so a
     * value that fetchRemoteConfig stores later reaches it only on the next process start.
     */
    public boolean useApi=true;

    // Addresses of the VPN API server and the speed-test file; like serverUrl, settings that a run
    // can point at another machine.
    public String apiUrl = "https://api.vpn-service.example";
    public String speedTestUrl = "https://speedtest-ny.turnkeyinternet.net/100mb.bin";

    // Returns to the foreground counted by ForegroundTracker, and when its window started.
    public int foregroundCount = 0;
    /**
     * Both foreground fields start at zero for each process, since nothing here restores them from
     * storage.
     */
    public long foregroundStartTime = 0L;


    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/aldenix/vpnproxy/HotApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        // Must come before the LocationInfo lookups below, which reach the context through
        // instance.
        instance = this;

        MaxAdsTool adsTool = MaxAdsTool.getInstance();
        // The mediation provider is set on the SDK instance before initializeSdk starts it, and
        // MaxSdkInitListener receives the result.
        AppLovinSdk.getInstance(adsTool.context).setMediationProvider("max");
        AppLovinSdk.initializeSdk(adsTool.context, new MaxSdkInitListener(adsTool));

        // A new random id on each process start; getSocketClient later puts it into the socket
        // config.
        sessionId = UUID.randomUUID().toString();
        AppConfig.openAppTime = System.currentTimeMillis();
        app.log.Logger.d("【hot application onCreate】" + sessionId);

        // Runs before the MmkvStore reads below, which depend on MMKV being initialized.
        MMKV.initialize(this);
        // get local user id.
        String uuid = MmkvStore.store.getString(
                "pref_user_id",
                "4d0e40dc-cf82-4c80-92ec-c10a02c8102d");
        app.log.Logger.d("【add user uuid】" + uuid);
        AppConfig.userId = uuid;

        // Built-in fallback of seven lines: four JP, one KR and two US, with weights running down
        // from 5 to 0 in list order.
        List<LineListBean.LineData> serverList = new ArrayList<>();
        String jpName;
        int jpFlag;
        {
            // Looks up each nation's display name and flag once; every line of that nation then
            // shares the same two values.
            LocationInfo info = LocationInfo.of(
                    instance.getApplicationContext(),
                    10
                    , "JP");
            jpName = info.name;
            jpFlag = info.getFlag();
        }
        LineListBean.LineData server1 = new LineListBean.LineData();
        server1.setHost("203.0.113.1");
        server1.setLine("Tokyo-1");
        server1.setNation("JP");
        server1.setPort(8081);
        server1.setTls(false);
        server1.setWeight(5);
        server1.setNationName(jpName);
        server1.setNationFlag(jpFlag);
        serverList.add(server1);

        LineListBean.LineData server2 = new LineListBean.LineData();
        server2.setHost("203.0.113.2");
        server2.setLine("Tokyo-2");
        server2.setNation("JP");
        server2.setPort(8081);
        server2.setTls(false);
        server2.setWeight(4);
        server2.setNationName(jpName);
        server2.setNationFlag(jpFlag);
        serverList.add(server2);

        LineListBean.LineData server3 = new LineListBean.LineData();
        server3.setHost("203.0.113.3");
        server3.setLine("Tokyo-3");
        server3.setNation("JP");
        server3.setPort(8081);
        server3.setTls(false);
        server3.setWeight(3);
        server3.setNationName(jpName);
        server3.setNationFlag(jpFlag);
        serverList.add(server3);

        LineListBean.LineData server4 = new LineListBean.LineData();
        server4.setHost("203.0.113.4");
        server4.setLine("Tokyo-4");
        server4.setNation("JP");
        server4.setPort(8081);
        server4.setTls(false);
        server4.setWeight(2);
        server4.setNationName(jpName);
        server4.setNationFlag(jpFlag);
        serverList.add(server4);

        String krName;
        int krFlag;
        {
            LocationInfo info = LocationInfo.of(
                    instance.getApplicationContext(),
                    10,
                    "KR");
            krName = info.name;
            krFlag = info.getFlag();
        }
        LineListBean.LineData server5 = new LineListBean.LineData();
        server5.setHost("203.0.113.5");
        server5.setLine("Seoul-1");
        server5.setNation("KR");
        server5.setPort(8081);
        server5.setTls(false);
        server5.setWeight(1);
        server5.setNationName(krName);
        server5.setNationFlag(krFlag);
        serverList.add(server5);

        String usName;
        int usFlag;
        {
            LocationInfo info = LocationInfo.of(
                    instance.getApplicationContext(),
                    10,
                    "US");
            usName = info.name;
            usFlag = info.getFlag();
        }

        LineListBean.LineData server6 = new LineListBean.LineData();
        server6.setHost("203.0.113.6");
        server6.setLine("Virginia-1");
        server6.setNation("US");
        server6.setPort(8081);
        server6.setTls(false);
        server6.setWeight(0);
        server6.setNationName(usName);
        server6.setNationFlag(usFlag);
        serverList.add(server6);

        LineListBean.LineData server7 = new LineListBean.LineData();
        server7.setHost("203.0.113.7");
        server7.setLine("Ohio-1");
        server7.setNation("US");
        server7.setPort(8081);
        server7.setTls(false);
        server7.setWeight(0);
        server7.setNationName(usName);
        server7.setNationFlag(usFlag);
        serverList.add(server7);

        // The built-in list is published first, so AppConfig.lines is set even when the
        // stored list is missing or empty.
        AppConfig.lines = serverList;

        // get server list from local
        String serverListJson = MmkvStore.store.decodeString("SERVER_LIST");
        // Gson returns null for a null or empty JSON string, so a missing SERVER_LIST key ends up
        // as an empty list below and not as an exception.
        List<LineListBean.LineData> localServerList = new Gson().fromJson(
                serverListJson,
                new LineDataListType().getType());
        if (localServerList == null) {
            localServerList = new ArrayList<>();
        }

        // A stored list replaces the built-in one only when it holds at least one line. For
        // example, a stored "[]" leaves all seven built-in lines in place.
        if (!localServerList.isEmpty()) {
            AppConfig.lines = localServerList;
        }

        AppCallback listener = new AppCallback(this);
        long millis = System.currentTimeMillis();
        TaskExecutor executor = TaskExecutor.getInstance();
        // Runs on the shared executor, off the main thread, carrying the start time and a callback
        // that holds this application.
        AdvertisingIdTask task = new AdvertisingIdTask(
                this,
                millis,
                listener);
        executor.execute(task);

        // api 判断
        useApi = MmkvStore.store.getBoolean("IS_USE_API", true);


        // read from local
        String h5Config = MmkvStore.store.getString("H5_AD","");
        if (h5Config!=null&&! h5Config.isEmpty()){
            applyRemoteAds(h5Config);
        }

        // use firebase remote config
        final FirebaseRemoteConfig configObject = FirebaseRemoteConfig.getInstance();
        // A fetch may wait up to 30 seconds, and cached values count as fresh for 30 seconds.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setFetchTimeoutInSeconds(30L)
                .setMinimumFetchIntervalInSeconds(30L)
                .build();
        configObject.setConfigSettingsAsync(configSettings);
        // The first attempt is counted as 1, which caps the fetch at three attempts in total.
        fetchRemoteConfig(1,configObject);

        ForegroundTracker tracker = new ForegroundTracker();
        // The listener is attached before the lifecycle callbacks are registered, so the first
        // activity event already reaches it.
        tracker.listener = new AppListener(this);
        registerActivityLifecycleCallbacks(tracker.lifecycleCallbacks);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the extra dex files are loaded before any
        // class in them is needed.
        MultiDex.install(this);
    }

    /**
     * Created on the first call and reused for every later one.
     */
    public TenjinSDK getTenjinSdk() {
        if (tenjinSdk == null) {
            tenjinSdk = TenjinSDK.getInstance(this.getApplicationContext(), "YOUR_TENJIN_API_KEY");
        }
        return tenjinSdk;
    }

    // Lazy initialization
    public WebSocketManager getSocketClient() {
        if (socketClient == null) {
            // OkHttp sends its own websocket pings every 30 seconds, on top of the JSON heartbeat
            // set in the config below.
            OkHttpClient.Builder httpBuilder = new OkHttpClient()
                    .newBuilder()
                    .pingInterval(30L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true);
            OkHttpClient client = httpBuilder.build();

            WebSocketManager.Config config=new WebSocketManager.Config(this);
            config.url= serverUrl + "/ws/greeting";
            config.rdid = AppConfig.rdid;
            config.sessionId = sessionId;
            config.autoReconnect=true;
            config.client=client;

            config.heartbeatEnabled=true;
            config.heartbeatMessage=heartbeatMessage;
            socketClient = new WebSocketManager(config);
        }
        return socketClient;
    }

    /**
     * Reads a JSON array of objects and copies URLs into AppConfig by network_place. "local" sets
     * localUrl, and "remote" sets remoteUrl plus remoteProb when prob is given. Other places and
     * null entries are ignored, and a later entry for the same place overwrites an earlier one.
     * For example, [{"network_place":"remote","url":"u","prob":0.3}] gives remoteUrl "u" and
     * remoteProb 0.3.
     */
    public final void applyRemoteAds(String adList) {
        ArrayList<HashMap<String, Object>> list;
        {
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType();
            list = new Gson().fromJson(adList, type);
        }

        for (HashMap<String, Object> item : list) {
            if (item != null) {
                String network_place = (String) item.get("network_place");
                String url = (String) item.get("url");
                // Gson turns every JSON number in an Object-valued map into a Double, so prob is
                // read as Double even when written as an integer.
                Double prob = (Double) item.get("prob");
                if ("local".equals(network_place)) {
                    AppConfig.localUrl = url;
                }

                if ("remote".equals(network_place)) {
                    AppConfig.remoteUrl = url;
                    if (prob != null) {
                        AppConfig.remoteProb = prob;
                    }
                }
            }
        }
    }


    /**
     * Fetches and activates the remote values, then handles the result on the completion callback.
     * Success stores the API switch and the ad list. Failure logs an analytics event and retries
     * at once with no delay. Traced: attempt 1 fails and calls attempt 2, attempt 2 fails and
     * calls attempt 3, and attempt 3 fails without calling again.
     */
    public final void fetchRemoteConfig(final int retryCount, final FirebaseRemoteConfig configObject) {
        configObject.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        System.out.println("【get remote config is success?】" + task.isSuccessful());
                        if (task.isSuccessful()) {
                            // True only when this fetch activated values that were new.
                            boolean updated = task.getResult();
                            String apiRequestValue = configObject.getString("api_request");
                            app.log.Logger.d("Remote Config api_request params updated ---> " + updated + "  " + apiRequestValue);
                            // getString returns an empty string when the key has no value, so an
                            // absent api_request leaves the stored flag as it is.
                            if (!apiRequestValue.isEmpty()) {
                                Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
                                HashMap<String, Object> jsonMap = new Gson().fromJson(apiRequestValue, type);
                                Boolean bool = (Boolean) jsonMap.get("isOpen");
                                // When isOpen is missing from the JSON, the API switch is stored
                                // as on.
                                if (bool == null) {
                                    bool = true;
                                }
                                MmkvStore.store.putBoolean("IS_USE_API", bool);
                            }
                            // H5 广告
                            String configValue = configObject.getString("H5_config");
                            app.log.Logger.d("Remote Config ping task params updated ---> " + updated + "  " + configValue);
                            if (!configValue.isEmpty()) {
                                // Stored before it is applied, so the next onCreate finds the same
                                // list through H5_AD.
                                MmkvStore.store.putString("H5_AD", configValue);
                                applyRemoteAds(configValue);
                            }
                        } else {
                            app.log.Logger.e("firebase event -->>get_remote_config_failed<<");
                            Bundle bundle = new Bundle();
                            // Sends the attempt number that failed, from 1 to 3.
                            bundle.putInt("retryCount", retryCount);
                            AnalyticsLogger.getInstance().getFirebaseAnalytics().logEvent("get_remote_config_failed", bundle);
                            // retry the get remote config
                            if (retryCount < 3) {
                                fetchRemoteConfig(retryCount + 1, configObject);
                            }
                        }
                    }
                });
    }

}
