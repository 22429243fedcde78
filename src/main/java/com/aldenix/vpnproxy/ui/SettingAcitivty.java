/*
 * Settings hub: four buttons each open their own screen (the proxy app list, speed test, contact
 * and about), and the back button closes this screen. Every screen is started with
 * FLAG_ACTIVITY_NEW_TASK rather than as a plain start.
 */
package com.aldenix.vpnproxy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.ui.base.BaseActivity;

import com.aldenix.vpnproxy.R;

public class SettingAcitivty extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The back button here uses its own id, setting_back_button, not back_button as on the
        // other screens, so the onClick check must use this id.
        findViewById(R.id.setting_back_button).setOnClickListener(this);
        findViewById(R.id.split_button).setOnClickListener(this);
        findViewById(R.id.speed_test_button).setOnClickListener(this);
        findViewById(R.id.contact_button).setOnClickListener(this);
        findViewById(R.id.about_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks whose id matches no branch are ignored; because startActivity is used, no result
        // comes back to this screen.
        int id = v.getId();
        if (id == R.id.split_button) {
            Intent intent = new Intent(this, ProxyAppActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (id == R.id.speed_test_button) {
            Intent intent = new Intent(this, SpeedTestActivty.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if(id == R.id.setting_back_button) {
            finish();
        } else if(id == R.id.contact_button){
            Intent intent = new Intent(this, ContactUsActivty.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if(id == R.id.about_button){
            Intent intent = new Intent(this, AboutUsActivty.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
