/*
 * Shows one wallpaper picture at a time for the topic in MyConfig.pic_type. Each JPEG is
 * downloaded from IMAGE_DIR in an AsyncTask, and the user can step through pictures, save one to
 * the shared Pictures folder or set it as the home-screen wallpaper. Navigation changes
 * MyConfig.curr_number, stores it through DBPicture, then calls setPicture, which blocks input
 * through keyLock until the download finishes. MyConfig.adCount is shared with MainActivity; each
 * navigation raises it, and past MAX_ADS setPicture schedules an interstitial, preferring the
 * preloaded AdMob one and falling back to StartAppAd.
 */
package com.galvavik.mawallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class FullImageActivity extends Activity {

    DBPicture mydb;
    private InterstitialAd admobInterstitial;
    private StartAppAd startAppAd = new StartAppAd(this);

    ImageView imgMain, imgTopic;
    TextView txtNumber;
    Bitmap mainBitmap;
    String picName, suffix;
    RelativeLayout waitingLayout, loadAdScreen;
    /**
     * Set to true by setPicture and back to false in onPostExecute. onCreate calls setPicture, so
     * the flag is non-null before any click handler unboxes it.
     */
    Boolean keyLock;

    static final int    DB_SERVER_DATA_FAIL = 2;
    /**
     * Dialog ids for showDialog and direction codes for changePic are used in separate switches,
     * so SAVE_FILE_DLG and BACKWARD sharing the value 0 do not collide.
     */
    static final int    SAVE_FILE_DLG = 0, SET_WALLPAPER_DLG = 1,
                        BACKWARD = 0, FORWARD = 1, BACKWARD_10 = 2, FORWARD_10 = 3,
                        LAST = 4, FIRST = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.full_image);
        mydb = new DBPicture(this);

        imgMain = (ImageView) findViewById(R.id.img_main);
        imgTopic = (ImageView) findViewById(R.id.img_topic);
        txtNumber = (TextView) findViewById(R.id.txt_number);
        waitingLayout = (RelativeLayout) findViewById(R.id.lot_waiting);
        loadAdScreen = (RelativeLayout) findViewById(R.id.lot_loadAd);

        // The interstitial starts loading at creation so it can be ready when the counter first
        // passes MAX_ADS.
        admobInterstitial = new InterstitialAd(this);
        admobInterstitial.setAdUnitId(MyConfig.ADMOB_UNIT_ID_INSTERSTITIAL);
        admobRequestNewInterstitial();
        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            // Closing the interstitial hides the waiting overlay, restarts the shared ad count and
            // preloads the next ad.
            @Override
            public void onAdClosed() {
                admobRequestNewInterstitial();
                loadAdScreen.setVisibility(View.INVISIBLE);
                MyConfig.adCount = 0;
            }
        });

        // load Admob Banner
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(MyConfig.ADMOB_UNIT_ID_BANNER);
        LinearLayout layout = (LinearLayout) findViewById(R.id.adPlaceholder);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Picks the topic header drawable named mnu_ plus the topic code. getIdentifier returns 0
        // when no such drawable exists.
        int resID = getResources().getIdentifier("mnu_" + MyConfig.pic_type, "drawable", getPackageName());
        imgTopic.setImageResource(resID);
        setPicture();
    }

    /**
     * Every button is ignored while keyLock is set, that is, while a picture is still downloading.
     */
    public void buttonOnClick(View view) {
        if (!keyLock) {
            switch (view.getId()) {
                case R.id.img_more_app:
                    startActivity(new Intent(this, MoreAppActivity.class));
                    break;
                case R.id.img_first:
                    changePic(FIRST);
                    break;
                case R.id.img_left_arrow:
                    changePic(BACKWARD);
                    break;
                case R.id.img_back:
                     changePic(BACKWARD_10);
                    break;
                case R.id.img_like:
                    // Wallpaper and save both act on mainBitmap, the last picture that downloaded
                    // successfully.
                    if (setWallpaper())
                        showDialog(SET_WALLPAPER_DLG);
                    else
                        Toast.makeText(this, "Background was not set.", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.img_save:
                    if (saveFile())
                        showDialog(SAVE_FILE_DLG);
                    else
                        Toast.makeText(this, "Picture was not saved.", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.img_forward:
                    changePic(FORWARD_10);
                    break;
                case R.id.img_right_arrow:
                    changePic(FORWARD);
                    break;
                case R.id.img_last:
                    changePic(LAST);
                    break;
            }
        }
    }

    /**
     * Hands the current bitmap to WallpaperManager. An IOException is reported as false, so the
     * caller shows a toast instead of the success dialog.
     */
    boolean setWallpaper() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        try {
            wallpaperManager.setBitmap(mainBitmap);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    void changePic(int direction) {
        if (!keyLock) {
            // Counted before the move; setPicture then compares this shared counter with MAX_ADS.
            MyConfig.adCount++;
            switch (direction) {
                case BACKWARD:
                    // Single steps wrap around. With total_number 50, BACKWARD from 1 goes to 50
                    // and FORWARD from 50 goes to 1.
                    if (MyConfig.curr_number == 1)
                        MyConfig.curr_number = MyConfig.total_number;
                    else
                        MyConfig.curr_number--;
                    break;
                case FORWARD:
                    if (MyConfig.curr_number == MyConfig.total_number)
                        MyConfig.curr_number = 1;
                    else
                        MyConfig.curr_number++;
                    break;
                // Ten-steps clamp instead of wrapping. From 4, BACKWARD_10 gives -6, clamped to 1;
                // with total 50, FORWARD_10 from 45 gives 55, clamped to 50.
                case BACKWARD_10:
                    MyConfig.curr_number -= 10;
                    if (MyConfig.curr_number < 1)
                        MyConfig.curr_number = 1;
                    break;
                case FORWARD_10:
                    MyConfig.curr_number += 10;
                    if (MyConfig.curr_number > MyConfig.total_number)
                        MyConfig.curr_number = MyConfig.total_number;
                    break;
                case LAST:
                    MyConfig.curr_number = MyConfig.total_number;
                    break;
                case FIRST:
                    MyConfig.curr_number = 1;
                    break;
            }
            // The topic's row keeps the new position, so MainActivity reads it back as curr_num
            // the next time this topic is opened.
            mydb.updateCurrNum(MyConfig.pic_type, MyConfig.curr_number);
            setPicture();
        }
    }

    boolean saveFile() {
        // Saved pictures go to a Martial Arts folder in the shared Pictures directory; mkdirs
        // creates it and any missing parents on the first save.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Martial Arts/");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // The file name is the current time to the second plus .jpg. Two saves in the same second
        // therefore get the same name: createNewFile returns false and the stream overwrites that
        // file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis()) + ".jpg";
        File file = new File(storageDir.getAbsolutePath() + "/" + timeStamp);
        try {
            file.createNewFile();
            FileOutputStream ostream = new FileOutputStream(file);
            // 100 is the highest JPEG quality setting. compress returns false when a write fails.
            boolean saved = mainBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            ostream.close();

            // update picture gallery
            String[] path = new String[]{file.getAbsolutePath()};
            // Asking the media scanner to index the new file makes it show up in gallery apps. The
            // completion callback does nothing.
            MediaScannerConnection.scanFile(getBaseContext(), path, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {}
            });
            // Returns the compress result, so a failed JPEG write reports false. Any exception on
            // the way also yields false.
            return saved;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Managed dialogs: the Activity builds each id once, on its first showDialog, and reuses that
     * dialog afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case SAVE_FILE_DLG:
                builder.setMessage("\nPicture was saved in Martial-Arts album.\n");
                builder.setTitle("Success");
                builder.setIcon(R.drawable.ico_success);
                builder.setCancelable(false);
                builder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            case SET_WALLPAPER_DLG:
                builder.setMessage("\nHome screen background was set.\n");
                builder.setTitle("Success");
                builder.setIcon(R.drawable.ico_success);
                builder.setCancelable(false);
                builder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            // Shown when a download returns null. Its only button finishes this activity.
            case DB_SERVER_DATA_FAIL:
                builder.setMessage("\nCannot connect to server.\n" +
                        "Please check Internet connection and try again.\n")
                        .setTitle("Connection error")
                        .setCancelable(false)
                        .setIcon(R.drawable.ico_error)
                        .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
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

    /**
     * Start of every picture load. It blocks input, updates the position label, builds picName for
     * the download task and, if due, schedules an ad.
     */
    void setPicture() {
        keyLock = true;
        txtNumber.setText(MyConfig.curr_number + " of " + MyConfig.total_number);
        // The overlay stays until onPostExecute. The suffix below pads the number to three digits
        // (7 gives _007, 42 gives _042, 123 gives _123), so topic T requests T/T_007.jpg under
        // IMAGE_DIR.
        waitingLayout.setVisibility(View.VISIBLE);

        // Zero-padded number suffix
        if (MyConfig.curr_number < 10)
            suffix = "_00" + MyConfig.curr_number;
        else if (MyConfig.curr_number < 100)
            suffix = "_0" + MyConfig.curr_number;
        else
            suffix = "_" + MyConfig.curr_number;

        // Image path on the server
        picName = MyConfig.pic_type + "/" + MyConfig.pic_type + suffix + ".jpg";

        // check for ads
        if (MyConfig.adCount > MyConfig.MAX_ADS) {
            // Reached once adCount exceeds MAX_ADS. The overlay covers the screen during the
            // ADS_WAITING_TIME delay, then admobDisplayInterstitial picks an ad.
            loadAdScreen.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    admobDisplayInterstitial();
                }
            }, MyConfig.ADS_WAITING_TIME);
        }
        // The download starts whether or not an ad was scheduled.
        new ImageDownloaderTask().execute();
    }

    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            // The params are unused; the URL comes from the outer picName field set just before
            // execute.
            return downloadBitmap();
        }

        /**
         * Runs on the UI thread. A null bitmap (non-200 status, decode failure or exception) keeps
         * the previous mainBitmap and shows the connection-error dialog.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            waitingLayout.setVisibility(View.INVISIBLE);
            if (bitmap != null) {
                mainBitmap = bitmap;
                imgMain.setImageBitmap(bitmap);
            } else {
                showDialog(DB_SERVER_DATA_FAIL);
            }
            // Releasing the lock on both outcomes re-enables the buttons; otherwise navigation
            // would stay blocked after a failed download.
            keyLock = false;
        }

        /**
         * Fetches IMAGE_DIR plus picName with a new AndroidHttpClient per call and decodes the
         * body straight into a Bitmap. Failures return null rather than throwing.
         */
        Bitmap downloadBitmap() {
            final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
            final HttpGet getRequest = new HttpGet(MyConfig.IMAGE_DIR + picName);
            try {
                HttpResponse response = client.execute(getRequest);
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    return null;
                }
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        // decodeStream itself returns null when the body is not a decodable image.
                        return BitmapFactory.decodeStream(inputStream);
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        // This inner finally runs after decodeStream returns, closing the stream
                        // and consuming the entity even on success.
                        entity.consumeContent();
                    }
                }
            } catch (Exception e) {
                // Aborts the request after a failure partway through, then falls through to return
                // null.
                getRequest.abort();
            } finally {
                // Each call builds its own client, so the client is closed here whichever way the
                // method exits.
                if (client != null) {
                    client.close();
                }
            }
            return null;
        }

    }

    /**
     * Called at creation and again from onAdClosed, so a fresh interstitial is loading for the
     * next threshold.
     */
    private void admobRequestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        admobInterstitial.loadAd(adRequest);
    }

    /**
     * Runs after the overlay delay. A loaded AdMob interstitial is shown, and its onAdClosed hides
     * the overlay and resets the counter. Otherwise the overlay is hidden at once and a StartApp
     * ad is tried.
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
                    // The counter resets only when the fallback ad is actually displayed. If it is
                    // not, adCount stays above MAX_ADS and the next picture change tries again.
                    MyConfig.adCount = 0;
                }
            });
        }
    }
}
