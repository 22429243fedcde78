/*
 * Checks that the manifest's launcher activity is SplashActivity. It also checks that 13 s of
 * main-looper time make the splash start HomeActivity, whose connect button is then visible.
 */
package com.aldenix.vpnproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.aldenix.vpnproxy.ui.HomeActivity;
import com.aldenix.vpnproxy.ui.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void launcherRunsSplashIntoHome() {
        HotApplication app = HotApplication.instance;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // 13 s is enough to cover the splash's 12 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));

        // The started intent is only recorded, so Home is built from it here.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertTrue(home.findViewById(R.id.btn_connect).getVisibility() == View.VISIBLE);
    }
}
