/*
 * Holds app-wide constants and the mutable static state shared by MainActivity and
 * FullImageActivity. That state is the current topic code, the picture position and total, and the
 * navigation counter that paces ads.
 */
package com.galvavik.mawallpaper;

public class MyConfig {
    public static final String IMAGE_DIR = "http://images.example/ma_wall_1/";
    static final String     ADMOB_APP_ID = "YOUR_ADMOB_APP_ID",
                            ADMOB_UNIT_ID_BANNER = "YOUR_ADMOB_BANNER_UNIT_ID",
                            ADMOB_UNIT_ID_INSTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID",
                            FACEBOOK_PLACEMENT_ID_BANNER = "YOUR_FACEBOOK_PLACEMENT_ID",
                            STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID",
                            PACKAGE = "com.galvavik.mawallpaper",
                            MY_URL = "market://details?id=" + PACKAGE,
                            MY_APPS = "market://search?q=pub:SamplePublisher";
    /**
     * MAX_ADS is the counter value that must be exceeded before an ad is scheduled.
     * ADS_WAITING_TIME is the overlay delay in milliseconds.
     */
    static final int        MAX_ADS = 8, ADS_WAITING_TIME = 800;

    public static String pic_type;
    public static int adCount, curr_number;
    public static int total_number;
}
