/*
 * Tests the main screen under Robolectric by building a fresh MainActivity through setup(),
 * clicking its views by id and checking the intent it records, its dialogs and toasts, its saved
 * preferences and MyConfig's static fields. goOffline swaps the reported networks for disconnected
 * ones, so connectivity-dependent behaviour such as banners and interstitials can be checked both
 * ways.
 */
package com.galvavik.mawallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the next recorded started intent, or null if the click started nothing.
     */
    private Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertTopic(MainActivity activity, int drawable, String title, String info) {
        assertEquals(drawable, shadowOf(activity.imgTopic.getDrawable()).getCreatedFromResId());
        assertEquals(title, activity.txtTitle.getText().toString());
        // Only the start of the info text is compared, so the long description can change without
        // breaking the check.
        assertTrue(activity.txtInfo.getText().toString().startsWith(info));
    }

    private void goOffline(MainActivity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each reported network is replaced by a disconnected, unavailable one of the same type,
        // so any connectivity check in the activity finds no network.
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            shadowOf(manager).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
    }

    @Test
    public void firstLaunchShowsAkdAndLaterLaunchesTheTopicPickedLast() {
        MainActivity activity = start();
        assertTopic(activity, R.drawable.mnu_akd, "Aikido", "A Japanese art");
        // The title's typeface must come from Bold.ttf, as reported by Robolectric's typeface
        // shadow.
        assertEquals("Bold.ttf", shadowOf(activity.txtTitle.getTypeface()).getFontDescription().getFamilyName());

        click(activity, R.id.thumb_krt);
        // A second activity is built after the Karate click, so the topic it shows must come from
        // storage.
        assertTopic(start(), R.drawable.mnu_krt, "Karate", "An Okinawan art");
    }

    @Test
    public void thumbnailTicksStoresAndShowsTheTopic() {
        MainActivity activity = start();
        click(activity, R.id.thumb_krt);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.tick).getState());
        assertEquals("krt", activity.getSharedPreferences("ma_wall", Context.MODE_PRIVATE)
                .getString(MainActivity.PREF_LAST_TOPIC, null));
        assertTopic(activity, R.drawable.mnu_krt, "Karate", "An Okinawan art");
    }

    @Test
    public void viewPicturesCopiesTheRowAndStartsFullImage() {
        MainActivity activity = start();
        // The click must copy this row into MyConfig: the stored number 5, the topic's total of 12
        // and an ad count of 1.
        activity.mydb.updateCurrNum("akd", 5);
        Intent started = click(activity, R.id.img_view_pic);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.ding).getState());
        assertEquals(12, MyConfig.total_number);
        assertEquals(5, MyConfig.curr_number);
        assertEquals(1, MyConfig.adCount);
        assertEquals(FullImageActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void rateOpensTheStorePageAndCancelCloses() {
        MainActivity activity = start();
        click(activity, R.id.img_rate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("RATE APP", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MyConfig.MY_URL, store.getDataString());

        click(activity, R.id.img_rate);
        // The second rate click must show the same dialog object again, which is why the old
        // reference is checked.
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Cancel only dismisses the dialog; nothing is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOpensAChooserForTheShareText() {
        MainActivity activity = start();
        Intent chooser = click(activity, R.id.img_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getText(R.string.share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getText(R.string.share_content), send.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getText(R.string.share_subject), send.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void policyOpensThePolicyPage() {
        Intent view = click(start(), R.id.x_policy);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://publisher.example/privacy-policy.html", view.getDataString());
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals("Tap again to exit", ShadowToast.getTextOfLatestToast());
        // Exactly 2000 ms after the first press is already too late, so the second press shows the
        // hint again instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertEquals("Tap again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The third press comes 1900 ms after the second, and the window is measured from the
        // second press, so it exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        activity.onBackPressed();
        assertEquals("Thank you.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerShowsOnlyWhileOnline() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.lotBanner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, activity.lotBanner.getVisibility());

        goOffline(activity);
        // Pausing and resuming re-runs the connectivity check, which hides the banner container
        // entirely (GONE).
        controller.pause().resume();
        assertEquals(View.GONE, activity.lotBanner.getVisibility());
    }

    @Test
    public void interstitialComesOnlineAfterMoreThanMaxAdsTaps() {
        MainActivity activity = start();
        // Each topic tap counts once. Starting at MAX_ADS, the first tap leaves the loading screen
        // hidden and the second shows it, ending at MAX_ADS + 2. After ADS_WAITING_TIME the screen
        // is hidden again.
        MyConfig.adCount = MyConfig.MAX_ADS;
        click(activity, R.id.thumb_krt);
        assertEquals(View.INVISIBLE, activity.loadAdScreen.getVisibility());

        click(activity, R.id.thumb_akd);
        assertEquals(View.VISIBLE, activity.loadAdScreen.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyConfig.ADS_WAITING_TIME));
        assertEquals(View.INVISIBLE, activity.loadAdScreen.getVisibility());
        assertEquals(MyConfig.MAX_ADS + 2, MyConfig.adCount);

        goOffline(activity);
        // Offline, a tap neither adds to the count nor shows the loading screen.
        click(activity, R.id.thumb_krt);
        assertEquals(MyConfig.MAX_ADS + 2, MyConfig.adCount);
        assertEquals(View.INVISIBLE, activity.loadAdScreen.getVisibility());
    }
}
