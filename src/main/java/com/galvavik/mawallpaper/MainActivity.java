/*
 * Topic menu screen. Tapping a thumbnail sets MyConfig.pic_type, remembers it in shared
 * preferences and fills the title, description and image from that topic's database row. The view
 * button loads the topic's total and saved position into MyConfig and opens FullImageActivity,
 * which reads those statics. The rate, share and policy buttons start external intents, and the
 * banner shows only while a network is connected. Thumbnail taps share adCount with the picture
 * screen to decide when an interstitial appears, and Back must be pressed twice within two seconds
 * to exit.
 */
package com.galvavik.mawallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

public class MainActivity extends Activity {
    /**
     * Preference key under which the last chosen topic code is stored.
     */
    static final String PREF_LAST_TOPIC = "x";

    DBPicture mydb;
    Cursor cs;
    int resID;
    ImageView imgTopic;
    TextView txtTitle, txtInfo;
    String resName;

    RelativeLayout loadAdScreen;
    LinearLayout lotBanner;
    private InterstitialAd admobInterstitial;
    private StartAppAd startAppAd = new StartAppAd(this);

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * True for two seconds after the first back press; a second press inside that window exits.
     */
    Boolean isBackPress = false;
    MediaPlayer tick, ding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        mydb = new DBPicture(this);

        loadAdScreen = (RelativeLayout) findViewById(R.id.lot_loadAd);
        imgTopic = (ImageView) findViewById(R.id.img_info_topic);
        txtInfo = (TextView) findViewById(R.id.txt_info_detail);
        txtTitle = (TextView) findViewById(R.id.txt_info_title);

        Typeface type = Typeface.createFromAsset(getAssets(),"Bold.ttf");
        txtTitle.setTypeface(type);

        tick = MediaPlayer.create(this, R.raw.click);
        ding = MediaPlayer.create(this, R.raw.ding);

        // Each creation of this screen restarts the shared ad counter at zero.
        MyConfig.adCount = 0;

        // last-topic view
        pref = getSharedPreferences("ma_wall", MODE_PRIVATE);
        editor = pref.edit();
        // Restores the last topic, or the built-in default code on first run, before loadInfo
        // reads its row.
        MyConfig.pic_type = pref.getString(PREF_LAST_TOPIC, "akd");
        loadInfo();

        // Prepare Admob Interstitial
        admobInterstitial = new InterstitialAd(this);
        admobInterstitial.setAdUnitId(MyConfig.ADMOB_UNIT_ID_INSTERSTITIAL);
        admobRequestNewInterstitial();
        // As on the picture screen, closing an interstitial hides the overlay, resets the counter
        // and preloads the next ad.
        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                admobRequestNewInterstitial();
                loadAdScreen.setVisibility(View.INVISIBLE);
                MyConfig.adCount = 0;
            }
        });

        // load banner
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(MyConfig.ADMOB_UNIT_ID_BANNER);
        lotBanner = (LinearLayout) findViewById(R.id.adPlaceholder);
        lotBanner.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        closeApp();
    }

    void closeApp() {
        // A second press within the window lets StartAppAd handle the back event, then finishes
        // with a fade transition.
        if (isBackPress) {
            StartAppAd.onBackPressed(this);
            Toast.makeText(getApplicationContext(), "Thank you.", Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(R.anim.fade_in_1, R.anim.fade_out_1);
        } else {
            Toast.makeText(getApplicationContext(), "Tap again to exit", Toast.LENGTH_SHORT).show();
            isBackPress = true;
            // One 2000 ms timer with no intermediate ticks clears the flag, which closes the exit
            // window.
            new CountDownTimer(2000, 2000) {
                @Override
                public void onTick(long millisUntilFinished) {}
                @Override
                public void onFinish() {
                    isBackPress = false;
                }
            }.start();
        }
    }

    /**
     * Fills the info panel for MyConfig.pic_type from its database row. It expects the topic to
     * have a row, since the cursor is read straight after moveToFirst.
     */
    public void loadInfo() {
        resID = getResources().getIdentifier("mnu_" + MyConfig.pic_type, "drawable", getPackageName());
        imgTopic.setImageResource(resID);
        cs = mydb.getData(MyConfig.pic_type);
        cs.moveToFirst();

        txtInfo.setText(cs.getString(cs.getColumnIndex("info")));
        txtTitle.setText(cs.getString(cs.getColumnIndex("title")));
        cs.close();
    }

    public void buttonOnClick(View view) {
        switch (view.getId()) {
            case R.id.img_view_pic:
                ding.start();
                // max_num and curr_num are copied into MyConfig before the activity starts,
                // because FullImageActivity works from these statics.
                cs = mydb.getData(MyConfig.pic_type);
                cs.moveToFirst();
                MyConfig.total_number = cs.getInt(cs.getColumnIndex("max_num"));
                MyConfig.curr_number = cs.getInt(cs.getColumnIndex("curr_num"));
                cs.close();
                MyConfig.adCount ++;
                startActivity(new Intent(this, FullImageActivity.class));
                break;
            case R.id.img_rate:
                // 1111 is the id handled by the rating case in onCreateDialog.
                showDialog(1111);
                break;
            case R.id.img_share:
                Intent myIntent = new Intent();
                myIntent.setAction(Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                myIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share_content));
                myIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.share_subject));
                startActivity(Intent.createChooser(myIntent, getResources().getText(R.string.share)));
                break;
            case R.id.x_policy:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://publisher.example/privacy-policy.html")));
                break;
        }
    }

    /**
     * Thumbnail handler: the clicked view's resource entry name supplies the topic code.
     */
    public void thumbImageOnClick(View view) {
        tick.start();
        resName = getResources().getResourceEntryName(view.getId());
        // Takes the last three characters of the entry name, so a view whose entry name ends in
        // xyz selects topic xyz.
        MyConfig.pic_type = resName.substring(resName.length() - 3);
        // commit writes the preference synchronously, before loadInfo refreshes the panel.
        editor.putString(PREF_LAST_TOPIC, MyConfig.pic_type).commit();
        loadInfo();

        if (internetConnected()) {
            // Post-increment compares the old value: with adCount 9, the test 9 > 8 passes and the
            // counter becomes 10. Taps count only while online.
            if (MyConfig.adCount++ > MyConfig.MAX_ADS) {
                loadAdScreen.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        admobDisplayInterstitial();
                    }
                }, MyConfig.ADS_WAITING_TIME);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bounds the shared counter; any value above 1000 starts over at zero.
        if (MyConfig.adCount > 1000) MyConfig.adCount = 0;
        // The banner area is hidden while offline and shown again on a later resume with a
        // connection.
        if (internetConnected()) {
            lotBanner.setVisibility(View.VISIBLE);
        } else {
            lotBanner.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees both MediaPlayer instances created in onCreate.
        tick.release();
        ding.release();
        super.onDestroy();
    }

    private void admobRequestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        admobInterstitial.loadAd(adRequest);
    }

    /**
     * Same choice as on the picture screen: a loaded AdMob interstitial if there is one, otherwise
     * the StartApp ad, which resets the counter only when displayed.
     */
    public void admobDisplayInterstitial() {
        if (admobInterstitial.isLoaded()) {
            admobInterstitial.show();
        } else {
            loadAdScreen.setVisibility(View.INVISIBLE);
            startAppAd.showAd(new AdDisplayListener() {
                @Override
                public void adHidden(Ad ad) {}
                @Override
                public void adClicked(Ad ad) {}
                @Override
                public void adNotDisplayed(Ad ad) {}
                @Override
                public void adDisplayed(Ad ad) {
                    MyConfig.adCount = 0;
                }
            });
        }
    }

    /**
     * True if any network from getAllNetworkInfo is CONNECTED. A missing service or a null array
     * counts as offline.
     */
    private boolean internetConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo[] info = connMgr.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
            // Rating dialog: the positive button opens MY_URL, the store page for this package.
            case 1111:
                builder.setMessage("\nPlease take a minute to rate this app.\n" +
                        "Thank you.\n");
                builder.setTitle("RATE APP");
                builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MyConfig.MY_URL)));
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
}
