// Stand-in for the StartApp SDK's Ad (an ad service, not rebuilt here).
package com.startapp.android.publish.adsCommon;

public class Ad {
}
