/*
 * Finishes itself inside onCreate, so starting it shows no screen and the activity closes
 * immediately.
 */
package com.aldenix.vpnproxy.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class ExitAppActivty extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
