// Stand-in for the AdMob SDK's AdListener (an ad service, not rebuilt here): no ad ever loads, so
// these callbacks are never called by the stand-ins.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdClosed() {}
}
