/*
 * Lets the user choose which installed apps are affected by the proxy. onCreate shows a
 * "Scanning..." progress dialog and hands the activity and the dialog to PackageLoadTask on the
 * shared TaskExecutor; nothing in this class assigns packageList or adapter. The select-all button
 * flips every entry's check state and saves a package-name list as JSON in MmkvStore under
 * PROXY_PACKAGE_LIST, which loadSelectedPackages reads back.
 */
package com.aldenix.vpnproxy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.MmkvStore;
import app.home.PackageLoadTask;
import app.net.TaskExecutor;
import app.ui.base.BaseActivity;
import app.ui.dialog.ProgressDialog;
import app.ui.list.AppListAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldenix.vpnproxy.R;
import com.aldenix.vpnproxy.bean.PackageInfoBean;

import java.util.ArrayList;
import java.util.List;

public class ProxyAppActivity extends BaseActivity implements View.OnClickListener {

    public RecyclerView recyclerView;
    public AppListAdapter adapter;
    public List<PackageInfoBean> packageList;

    public ImageView selectAllButton;

    /**
     * This starts true, so the first tap switches to the unselected state and image.
     */
    public boolean allSelected = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_app);

        findViewById(R.id.back_button).setOnClickListener(this);

        selectAllButton = findViewById(R.id.select_all_button);
        selectAllButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler_view);

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.messageView.setText("Scanning...");

        TaskExecutor.getInstance().execute(new PackageLoadTask(this, progressDialog));

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.back_button) {
            finish();
        } else if(id == R.id.select_all_button) {
            if(allSelected) {
                selectAllButton.setBackgroundResource(R.drawable.unselect_all_button);
                allSelected = false;
            } else {
                selectAllButton.setBackgroundResource(R.drawable.select_all_button);
                allSelected = true;
            }

            // Before packageList is set, a tap only flips the image and the flag; nothing is
            // stored.
            if(packageList != null) {
                ArrayList<String> selectedList = loadSelectedPackages();

                // When all are selected, the list is cleared on each pass and ends empty;
                // otherwise every package name is appended to what was stored. For example, stored
                // [] with packages a and b saves [a, b].
                for(PackageInfoBean packageInfoBean:packageList) {
                    packageInfoBean.setCheck(allSelected);
                    if(allSelected) {
                        selectedList.clear();
                    }else {
                        selectedList.add(packageInfoBean.getPackageName());
                    }
                }

                MmkvStore.store.putString("PROXY_PACKAGE_LIST", new Gson().toJson(selectedList));

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }


        }
    }

    /**
     * Returns an empty list when the key is missing or its string is empty; otherwise Gson parses
     * the JSON array into an ArrayList of package names.
     */
    public final ArrayList<String> loadSelectedPackages() {
        String selectedData = MmkvStore.store.getString("PROXY_PACKAGE_LIST", "");
        ArrayList<String> selectedList = new ArrayList<>();
        Gson gson = new Gson();
        if(selectedData != null && !selectedData.isEmpty()) {
            selectedList = gson.fromJson(selectedData, new TypeToken<ArrayList<String>>() {
            }.getType());
        }

        return selectedList;
    }
}
