// Stand-in for the StartApp SDK's StartAppAd (an ad service, not rebuilt here): it displays no ad
// and tells its listener so.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

public class StartAppAd extends Ad {
    public StartAppAd(Context context) {}

    public static void onBackPressed(Activity activity) {}

    public void showAd(AdDisplayListener listener) {
        listener.adNotDisplayed(this);
    }
}
