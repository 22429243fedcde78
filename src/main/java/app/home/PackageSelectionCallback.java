/*
 * Carries the activity and Gson that the app list's row clicks need, as public final fields set
 * once in the constructor; it adds no behaviour of its own.
 */
package app.home;

import app.ui.list.AppListAdapter;

import com.aldenix.vpnproxy.ui.ProxyAppActivity;
import com.google.gson.Gson;

/**
 * Row-click listener PackageLoadTask hands to the app list; PackageCheckListener reaches the
 * activity and the Gson through it.
 */
public class PackageSelectionCallback implements AppListAdapter.ItemClickListener {
    public final ProxyAppActivity host;
    public final Gson converter;

    /**
     * Both references are stored as given, with no null check.
     */
    public PackageSelectionCallback(ProxyAppActivity host, Gson converter) {
        this.host = host;
        this.converter = converter;
    }
}
