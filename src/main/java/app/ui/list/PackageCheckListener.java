package app.ui.list;

import android.view.View;

import app.analytics.MmkvStore;
import app.home.PackageSelectionCallback;

import com.aldenix.vpnproxy.R;

import java.util.ArrayList;

/**
 * Click handler bound to one row. The position is fixed at bind time, so it indexes host.packageList as
 * it was when the row was last bound.
 */
public class PackageCheckListener implements View.OnClickListener {
    public final AppListAdapter adapter;
    public final int position;

    public PackageCheckListener(AppListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        AppListAdapter.ItemClickListener inst = adapter.itemClickListener;
        if (inst != null) {
            PackageSelectionCallback callback = (PackageSelectionCallback) inst;
            // The old check state is read here and the branch below uses it. The flag itself is
            // flipped only after the list is stored.
            boolean check = callback.host.packageList.get(position).getCheck();
            String packageName = callback.host.packageList.get(position).getPackageName();
            ArrayList<String> list = callback.host.loadSelectedPackages();
            // Deselecting an app adds it to the stored package list; an empty list means all apps are selected
            if (check) {
                list.add(packageName);
                callback.host.selectAllButton.setBackgroundResource(R.drawable.ic_app_unselected);
                callback.host.allSelected = false;
            } else {
                int indexOf = list.indexOf(packageName);
                if (indexOf >= 0) {
                    list.remove(indexOf);
                }
                // Removing the last entry from the stored list turns the select-all indicator back
                // on.
                if (list.isEmpty()) {
                    callback.host.selectAllButton.setBackgroundResource(R.drawable.ic_app_selected);
                    callback.host.allSelected = true;
                }
            }
            // The whole list is serialized and stored on every click.
            MmkvStore.store.putString("PROXY_PACKAGE_LIST", callback.converter.toJson(list));
            callback.host.packageList.get(position).setCheck(!check);
            // Rebinds every row so the clicked row's icon shows the flipped flag.
            callback.host.adapter.notifyDataSetChanged();
        }
    }
}
