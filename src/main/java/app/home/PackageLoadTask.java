/*
 * Builds the list of installed non-system apps for the proxy app picker off the UI thread, then
 * hands it to the UI. It reads a JSON array of package names from MMKV under PROXY_PACKAGE_LIST.
 * Listed apps are marked false and the rest true, and allSelected is set when nothing is stored or
 * the array is empty. The UI-thread step dismisses the progress dialog, sets the select-all button
 * image, and attaches an adapter over packageList whose click callback gets the same Gson.
 */
package app.home;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.analytics.MmkvStore;
import app.ui.dialog.ProgressDialog;
import app.ui.list.AppListAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.aldenix.vpnproxy.R;
import com.aldenix.vpnproxy.bean.PackageInfoBean;
import com.aldenix.vpnproxy.ui.ProxyAppActivity;

import java.util.ArrayList;
import java.util.List;

public class PackageLoadTask implements Runnable {

    public final ProxyAppActivity activity;
    public final ProgressDialog dialog;

    public PackageLoadTask(ProxyAppActivity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void run() {

        Gson gson = new Gson();

        PackageManager pm = activity.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        activity.packageList = new ArrayList();
        String json = MmkvStore.store.decodeString("PROXY_PACKAGE_LIST", "");
        ArrayList packageNameList = new ArrayList();
        if (json != null && !json.isEmpty()) {
            packageNameList = (ArrayList) gson.fromJson(json, (new TypeToken<ArrayList<String>>() {
            }).getType());
            // Only the exact text [] counts as empty, so any other stored text sets allSelected
            // false.
            if ("[]".equals(json)) {
                activity.allSelected = true;
            } else {
                activity.allSelected = false;
            }
        } else {

            activity.allSelected = true;
        }

        for (PackageInfo packageInfo : packageInfos) {
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }

            String appName = packageInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString();
            Drawable appIcon = packageInfo.applicationInfo.loadIcon(activity.getPackageManager());
            String packageName = packageInfo.packageName;


            long installTime = packageInfo.firstInstallTime;
            // The app's own package is skipped only after its label and icon are loaded.
            if("com.aldenix.vpnproxy".equals(packageName)) {
               continue;
            }
            //判断packageName是否在packageNameList中
            if (!packageNameList.contains(packageName)) {

                activity.packageList.add(new PackageInfoBean(appName, packageName, true, appIcon, installTime));
            } else {

                // Inserting at index 0 puts listed apps ahead of the rest, in reverse of the order
                // the package manager returned them: A then B ends as B, A.
                activity.packageList.add(0, new PackageInfoBean(appName, packageName, false, appIcon, installTime));
            }

        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The dialog closes before the adapter is attached. Views change only on this
                // thread.
                dialog.dismiss();
                activity.selectAllButton.setBackgroundResource(activity.allSelected ? R.drawable.proxy_all_check : R.drawable.proxy_all_nocheck);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
                activity.recyclerView.setLayoutManager(linearLayoutManager);
                activity.adapter = new AppListAdapter(activity, activity.packageList);
                activity.recyclerView.setAdapter(activity.adapter);
                activity.adapter.itemClickListener = new PackageSelectionCallback(activity, gson);
            }
        });

    }
}
