/*
 * Shows the about screen with a fixed version string and closes itself when the back button is
 * tapped.
 */
package com.aldenix.vpnproxy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.base.BaseActivity;

import com.aldenix.vpnproxy.R;

public class AboutUsActivty extends BaseActivity implements View.OnClickListener  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_about_us);

        TextView version = findViewById(R.id.app_version);
        // The version shown is this literal, not a value read from the package, so it changes only
        // when this text is edited.
        version.setText("1.3.2.1026.2");

        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.back_button) {
            finish();
        }
    }
}
