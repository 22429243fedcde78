/*
 * Shows the current-region screen from its layout and finishes on the back button. The onDestroy
 * override only calls the parent and adds no cleanup of its own.
 */
package com.aldenix.vpnproxy.ui;

import android.os.Bundle;
import android.view.View;

import app.ui.base.BaseActivity;

import com.aldenix.vpnproxy.R;

public class CurrentRegionActivty extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_current_region);

        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.back_button) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
