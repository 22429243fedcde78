/*
 * Relays AppLovin SDK initialization to the app by posting a sticky CountValue(1) on the default
 * EventBus, so subscribers that register later still receive it.
 */
package app.ads.max;

import app.model.CountValue;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import app.log.Logger;

import org.greenrobot.eventbus.EventBus;

public class MaxSdkInitListener implements AppLovinSdk.SdkInitializationListener {

    public MaxSdkInitListener(MaxAdsTool maxAdsTool) {
    }

    @Override
    public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
        // AppLovin SDK is initialized, notify subscribers
        Logger.d("【max ads init finish】");
        EventBus.getDefault().postSticky(new CountValue(1));
    }
}
