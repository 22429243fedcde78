/*
 * Builds and sends Firebase Analytics events for API, websocket, connection, button, speed-test
 * and ad activity. Each log method writes a tag line through Logger.e, fills a Bundle with its
 * parameters, and passes it to FirebaseAnalytics.logEvent. The event name is either fixed or, for
 * the speed-test and ad methods, supplied by the caller. Every method reaches Firebase through the
 * static instance field, so getInstance must have run first; getFirebaseAnalytics then creates the
 * Firebase client once and caches it. Optional keys such as position, source and cacheMsgs are
 * left out of the bundle when empty.
 */
package app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenix.vpnproxy.HotApplication;
import app.net.AppConfig;
import app.vpn.identity.NetworkUtils;
import app.log.Logger;

public class AnalyticsLogger {

    /**
     * Shared singleton set by getInstance. The log methods read this static field rather than
     * this, so it must be non-null before any logging call.
     */
    public static AnalyticsLogger instance;
    /**
     * Null until the first getFirebaseAnalytics call, which creates the client and keeps it for
     * later calls.
     */
    public FirebaseAnalytics  firebaseAnalytics;

    /**
     * Double-checked creation. The first null test skips the lock once the instance exists. The
     * second test inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static AnalyticsLogger getInstance() {
        if(instance==null) {
            synchronized (AnalyticsLogger.class) {
                if(instance==null) {
                    instance = new AnalyticsLogger();
                }
            }
        }
        return instance;
    }


    //api_eag_request
    public void logApiEagRequest(String type){
        Logger.e("firebase event >>api_eag_request<<");
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        // The type string is sent as-is, including null, because no check is made before
        // putString.
        instance.getFirebaseAnalytics().logEvent("api_eag_request", bundle);
    }

    //api_eag_response
    public void logApiEagResponse(String resStatus, String type, String resMsg,int reconnCount){
        Logger.e("firebase event >>api_eag_response<<");
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("resStatus", resStatus);
        bundle.putString("resMsg", resMsg);
        // reconnCount is stored as an int value, not a string, so it arrives in Firebase as a
        // number.
        bundle.putInt("reconnCount", reconnCount);
        instance.getFirebaseAnalytics().logEvent("api_eag_response", bundle);
    }

    //api_eag_res_failed
    public void logApiEagResponseFailed(String type, String failMsg, int reconnCount){
        Logger.e("firebase event >>api_eag_response<<");
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("failMsg", failMsg);
        bundle.putInt("reconnCount", reconnCount);
        instance.getFirebaseAnalytics().logEvent("api_eag_res_failed", bundle);
    }

    //ws_request
    public void logWsRequest(){
        Logger.e("firebase event -->>ws_request<<");
        Bundle bundle = new Bundle();
        // The network type is recorded as the name() of whatever NetworkUtils reports for the
        // application at the moment of the call.
        bundle.putString("networkType", NetworkUtils.getNetworkType(HotApplication.instance).name());
        instance.getFirebaseAnalytics().logEvent("ws_request", bundle);
    }

    //ws_success
    public void logWsSuccess(String cacheMsgs){
        Logger.e("firebase event -->>ws_success<<");
        Bundle bundle = new Bundle();
        // cacheMsgs is attached only when it has content. null, "" and the literal "[]" all log
        // ws_success with an empty bundle.
        if(cacheMsgs!=null && !cacheMsgs.isEmpty() && !"[]".equals(cacheMsgs)){
            bundle.putString("cacheMsgs", cacheMsgs);
        }
        instance.getFirebaseAnalytics().logEvent("ws_success", bundle);
    }

    //ws_failed
    public void logWsFailed(String errorMsg){
        Logger.e("firebase event -->>ws_failed<<");
        Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);
        // Failures carry the current network type next to the error text, the same way ws_request
        // does.
        bundle.putString("networkType", NetworkUtils.getNetworkType(HotApplication.instance).name());
        instance.getFirebaseAnalytics().logEvent("ws_failed", bundle);
    }

    //con_H5_transit_failed
    public void logConnH5TransitFailed(String ip,String failedMsg){
        Logger.e("firebase >>conH5TransitFailed<< ");
        Bundle bundle = new Bundle();
        // The key is upper-case "IP", unlike the camel-case keys used elsewhere in this class.
        bundle.putString("IP", ip);
        bundle.putString("failedMsg", failedMsg);
        instance.getFirebaseAnalytics().logEvent("con_H5_transit_failed", bundle);
    }

    //no_network
    public void logNoNetwork(String position){
        Logger.e("firebase >>no_network<< ");
        Bundle bundle = new Bundle();
        bundle.putString("position", position);
        instance.getFirebaseAnalytics().logEvent("no_network", bundle);
    }

    //eag_request
    public void logEagRequest(String type,boolean isCacheMsg){
        Logger.e("firebase event >>eag_request<<");
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        // isCacheMsg goes in as a boolean parameter rather than text.
        bundle.putBoolean("isCacheMsg",isCacheMsg);
        instance.getFirebaseAnalytics().logEvent("eag_request", bundle);
    }

    //eag_response
    public void logEagResponse(String resStatus, String type, String resMsg){
        Logger.e("firebase event >>eag_response<<");
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("resStatus", resStatus);
        bundle.putString("resMsg", resMsg);
        instance.getFirebaseAnalytics().logEvent("eag_response", bundle);
    }

    //exception_collect
    public void logExceptionCollect(String exceptionMsg){
        Logger.e("firebase event >>exception_collect<<");
        Bundle bundle = new Bundle();
        bundle.putString("exceptionMsg", exceptionMsg);
        instance.getFirebaseAnalytics().logEvent("exception_collect", bundle);
    }

    //connect_failed
    public void logConnectFailed(String failedMsg){
        Logger.e("firebase event >>connect_failed<<");
        Bundle bundle = new Bundle();
        bundle.putString("failedMsg", failedMsg);
        instance.getFirebaseAnalytics().logEvent("connect_failed", bundle);
    }

    //discon_confirm_btn
    public void logDisconConfirmButton(String result) {
        Logger.e("firebase event >>discon_confirm_btn<<");
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        instance.getFirebaseAnalytics().logEvent("discon_confirm_btn", bundle);
    }

    //hom_no_avail_btn
    public void logHomNoAvailButton(String reason) {
        Logger.e("firebase event >>hom_no_avail_btn<<");
        Bundle bundle = new Bundle();
        bundle.putString("reason", reason);
        //for noUuid the local uuid is reported as well
        if("noUuid".equals(reason)){
            bundle.putString("localUuid", AppConfig.userId);
        }
        instance.getFirebaseAnalytics().logEvent("hom_no_avail_btn", bundle);
    }


    //speed test page events, the event name is passed in
    public void logSpeedTestActivity(String eventName) {
        Logger.e("firebase >>speedTestActivity<<  " + eventName);
        Bundle bundle = new Bundle();
        // eventName itself becomes the Firebase event name and the bundle stays empty, so each
        // speed-test action shows up as a separate event with no parameters.
        instance.getFirebaseAnalytics().logEvent(eventName, bundle);
    }

    //back_btn
    public void logBackButton(String position) {
        Logger.e("firebase event >>back_btn<<");
        Bundle bundle = new Bundle();
        bundle.putString("position", position);
        instance.getFirebaseAnalytics().logEvent("back_btn", bundle);
    }


    //Ad events: the event name is passed in as adAction
    public void logAdsRequest(String adAction, boolean isRemote, String adUnitId, String position) {
        Logger.e("firebase >>adsRequest<< " + adAction);
        Bundle bundle = new Bundle();
        // position must not be null here, because isEmpty is called on it directly. An empty
        // string only omits the position key. adUnitId below is always put, even when null.
        if (position.isEmpty() == false) {
            bundle.putString("position", position);
        }
        bundle.putBoolean("isRemote",isRemote);
        bundle.putString("adUnitId",adUnitId);
        instance.getFirebaseAnalytics().logEvent(adAction, bundle);
    }

    public void logAdsLoad(String adAction, boolean isRemote,String source,String adUnitId, String position) {
        Logger.e("firebase >>adsLoad<< " + adAction);
        Bundle bundle = new Bundle();
        if (position.isEmpty() == false) {
            bundle.putString("position", position);
        }
        bundle.putBoolean("isRemote",isRemote);
        // source is added only when it is non-null and non-empty. For example, source "" with
        // position "home" yields just position, isRemote and adUnitId.
        if (source != null && !source.isEmpty()) {
            bundle.putString("source", source);
        }
        bundle.putString("adUnitId",adUnitId);
        instance.getFirebaseAnalytics().logEvent(adAction, bundle);
    }

    public void logAdsShowTiming(String adAction, boolean isRemote, String position) {
        Logger.e("firebase >>adsShowTiming<< " + adAction + "  " + position);
        Bundle bundle = new Bundle();
        // Same rule as logAdsRequest: a null position throws, and "" drops the key.
        if (position.isEmpty() == false) {
            bundle.putString("position", position);
        }
        bundle.putBoolean("isRemote",isRemote);
        instance.getFirebaseAnalytics().logEvent(adAction, bundle);
    }

    public void logAdsShow(String adAction, String position, String source, boolean isRemote) {
        Logger.e("firebase >>adsShow<< " + adAction + "  " + position);
        Bundle bundle = new Bundle();
        // Here both null and empty position simply omit the key, unlike the request, load, timing
        // and failure methods.
        if (position != null && !position.isEmpty()) {
            bundle.putString("position", position);
        }
        bundle.putBoolean("isRemote",isRemote);
        if (source != null && !source.isEmpty()) {
            bundle.putString("source", source);
        }
        instance.getFirebaseAnalytics().logEvent(adAction, bundle);
    }

    public void logAdsClick(String adAction, boolean isRemote,String source, String position) {
        Logger.e("firebase >>adsClick<< " + adAction + "  " + position);
        Bundle bundle = new Bundle();
        if (position != null && !position.isEmpty()) {
            bundle.putString("position", position);
        }
        bundle.putBoolean("isRemote",isRemote);
        if (source != null && !source.isEmpty()) {
            bundle.putString("source", source);
        }
        instance.getFirebaseAnalytics().logEvent(adAction, bundle);
    }

    /**
     * Logs an ad failure under the caller's adAction, with failure detail, ad unit and current
     * network type.
     */
    public void logAdsFailed(String adAction, boolean isRemote,String source, String failedMsg,String failedPosition, String adUnitId,String position) {
        Logger.e("firebase >>adsFailed<< " + adAction);
        Bundle bundle = new Bundle();
        if (position.isEmpty() == false) {
            bundle.putString("position", position);
        }
        bundle.putBoolean("isRemote",isRemote);
        if (source != null && !source.isEmpty()) {
            bundle.putString("source", source);
        }
        // failed_msg is added whenever it is non-null, even when it is empty, whereas source needs
        // content as well.
        if(failedMsg != null){
            bundle.putString("failed_msg", failedMsg);
        }

        // failed_position is attached only for the int_rem_failed action. For any other adAction
        // the failedPosition argument is ignored.
        if("int_rem_failed".equals(adAction)){
            bundle.putString("failed_position", failedPosition);
        }

        bundle.putString("adUnitId", adUnitId);
        // The network type is taken from the application context and stored under the snake_case
        // key network_type.
        bundle.putString("network_type",NetworkUtils.getNetworkType(HotApplication.instance.getApplicationContext()).name());

        instance.getFirebaseAnalytics().logEvent(adAction, bundle);
    }

    public void logAdsNoReady(String adAction,String position) {
        Logger.e("firebase >>adsNoReady<< " + adAction);
        Bundle bundle = new Bundle();
        // Null and empty position both leave the bundle without parameters.
        if (position != null && !position.isEmpty()) {
            bundle.putString("position", position);
        }
        instance.getFirebaseAnalytics().logEvent(adAction, bundle);
    }

    public final FirebaseAnalytics getFirebaseAnalytics() {
        // Lazy creation from the application context. The first call builds the client, and later
        // calls return the cached one.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(HotApplication.instance.getApplicationContext());
        }
        return firebaseAnalytics;
    }

}
