/*
 * Base activity that, on every resume, sets the app store type on the application's SDK object and
 * calls connect(), so HotApplication.instance must be set before any subclass resumes.
 */
package app.ui.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.aldenix.vpnproxy.HotApplication;
import com.tenjin.android.TenjinSDK;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        HotApplication.instance.getTenjinSdk().setAppStore(TenjinSDK.AppStoreType.googleplay);
        HotApplication.instance.getTenjinSdk().connect();
    }
}
