/*
 * Shows the contact screen from its layout and closes it when the back button is tapped; no other
 * view here reacts to clicks.
 */
package com.aldenix.vpnproxy.ui;

import android.os.Bundle;
import android.view.View;

import app.ui.base.BaseActivity;

import com.aldenix.vpnproxy.R;

public class ContactUsActivty extends BaseActivity implements View.OnClickListener  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_contact_us);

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
