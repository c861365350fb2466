/*
 * Runs the full-screen picture viewer under Robolectric against a local HTTP server that serves
 * the stubs directory, so each download returns a real JPEG whose pixels can be compared with the
 * file on disk. Each test reaches the viewer the way a user would. It builds a MainActivity,
 * stores the picture number for topic akd in its database, clicks the view-pictures button and
 * replays the started intent into a FullImageActivity. Downloads finish off the main thread, so
 * every action that may start one is followed by awaitDownload. MyConfig's static fields carry the
 * position and ad count between the two activities.
 */
package com.galvavik.mawallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullImageActivityTest {
    /**
     * Shared by every test in the class: created and started once before the first test and
     * stopped after the last.
     */
    private static HttpServer server;

    /** Serves stubs/ as the image server: MyConfig.IMAGE_DIR's host maps to 127.0.0.1 (stubs/hosts). */
    @BeforeClass
    public static void serveStubs() throws Exception {
        // Port 80 is the default HTTP port, so image URLs with no explicit port reach this server.
        // A backlog of 0 lets the system choose the queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to "stubs", so /ma_wall_1/akd/akd_007.jpg reads
            // stubs/ma_wall_1/akd/akd_007.jpg, which is the same file assertShows decodes for
            // picture 7.
            File file = new File("stubs" + exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                // A length of -1 sends the 404 with no body; the test that opens picture 13
                // depends on this answer.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Gives every media source an empty MediaInfo, so the activities' sound players can be
        // prepared with whatever source they set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Opens akd's pictures from the main screen, at the number saved in ma_wall; waits for the download. */
    private FullImageActivity open(int savedNumber) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The number is written to the akd row before the click, because the click copies the row
        // into MyConfig.curr_number, which the viewer starts from.
        main.mydb.updateCurrNum("akd", savedNumber);
        main.findViewById(R.id.img_view_pic).performClick();
        // Robolectric records started activities instead of launching them; the recorded intent is
        // replayed so the viewer gets the extras MainActivity put on it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        FullImageActivity activity = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        awaitDownload(activity);
        return activity;
    }

    private void awaitDownload(FullImageActivity activity) throws InterruptedException {
        // keyLock is set while a download runs. Polling stops once it clears, or after 400 × 25 ms
        // = 10 s, so a stuck download fails an assertion instead of hanging. idle() runs whatever
        // has been posted to the paused main looper in the meantime.
        for (int i = 0; i < 400 && activity.keyLock; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Used for clicks that may start a download; if keyLock is already false, the wait returns at
     * once.
     */
    private void click(FullImageActivity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        awaitDownload(activity);
    }

    private Bitmap decode(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Rows are copied one after another with a stride equal to the width, giving width ×
        // height ARGB values to compare.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private void assertShows(FullImageActivity activity, int number) throws IOException {
        // The total of 12 is fixed for akd. %03d pads the number, so 7 maps to akd_007.jpg.
        // Comparing pixels rather than Bitmap objects checks the content of two separate decodes.
        assertEquals(number + " of 12", activity.txtNumber.getText().toString());
        assertEquals(View.INVISIBLE, activity.waitingLayout.getVisibility());
        Bitmap expected = decode(new File(String.format("stubs/ma_wall_1/akd/akd_%03d.jpg", number)));
        assertArrayEquals(pixels(expected), pixels(((BitmapDrawable) activity.imgMain.getDrawable()).getBitmap()));
    }

    private String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsTheDownloadedPictureAndTopic() throws Exception {
        FullImageActivity activity = open(6);
        assertEquals(R.drawable.mnu_akd, shadowOf(activity.imgTopic.getDrawable()).getCreatedFromResId());
        // The waiting layout is checked right after the click and before awaiting, because it must
        // appear as soon as a download starts.
        activity.findViewById(R.id.img_right_arrow).performClick();
        assertEquals(View.VISIBLE, activity.waitingLayout.getVisibility());
        awaitDownload(activity);
        assertShows(activity, 7);
    }

    @Test
    public void missingPictureShowsConnectionErrorAndControlsWaitForTheDownload() throws Exception {
        FullImageActivity activity = open(12);
        // Right from 12 wraps to 1 and starts a download. The second click arrives while that
        // download holds keyLock and is ignored, so the number stays 1 instead of becoming 2.
        activity.findViewById(R.id.img_right_arrow).performClick();
        activity.findViewById(R.id.img_right_arrow).performClick();
        assertEquals(1, MyConfig.curr_number);
        awaitDownload(activity);

        // Picture 13 is past the end of the topic; the server answers 404, and the viewer reports
        // it as a connection error.
        activity = open(13);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection error", shadowOf(dialog).getTitle().toString());
        // The negative button closes the viewer, and idling the looper lets that click's work run
        // before isFinishing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationWrapsClampsAndIsResumedFromTheMainScreen() throws Exception {
        FullImageActivity activity = open(1);
        // Each pair is a button and the number it must reach. The arrows wrap: 1 left gives 12,
        // and 12 right gives 1. Forward and back move ten pictures and stop at the ends: 2 forward
        // gives 12, 12 back gives 2, and 2 back gives 1. 1 forward gives 11.
        int[][] steps = {
                {R.id.img_left_arrow, 12}, {R.id.img_right_arrow, 1}, {R.id.img_right_arrow, 2},
                {R.id.img_forward, 12}, {R.id.img_back, 2}, {R.id.img_back, 1},
                {R.id.img_last, 12}, {R.id.img_first, 1}, {R.id.img_forward, 11}};
        for (int[] step : steps) {
            click(activity, step[0]);
            assertShows(activity, step[1]);
        }

        // A new main screen is opened without calling updateCurrNum, so the 11 it copies must have
        // been stored by the viewer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.img_view_pic).performClick();
        assertEquals(11, MyConfig.curr_number);
    }

    @Test
    public void likeSetsThePictureAsWallpaper() throws Exception {
        FullImageActivity activity = open(2);
        click(activity, R.id.img_like);
        // Robolectric's wallpaper shadow keeps the bitmap that was set for the home screen, which
        // must match the viewer's bitmap pixel for pixel.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertArrayEquals(pixels(activity.mainBitmap), pixels(wallpaper));
        assertEquals("\nHome screen background was set.\n", latestDialogMessage());
    }

    @Test
    public void saveWritesTheJpegIntoTheMartialArtsAlbum() throws Exception {
        FullImageActivity activity = open(3);
        click(activity, R.id.img_save);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Martial Arts").listFiles();
        assertEquals(1, saved.length);
        // The name must be eight digits, an underscore, six digits and .jpg.
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        // Only the size is compared, because JPEG compression changes pixel values when the file
        // is written.
        Bitmap file = decode(saved[0]);
        assertEquals(activity.mainBitmap.getWidth(), file.getWidth());
        assertEquals(activity.mainBitmap.getHeight(), file.getHeight());
        assertEquals("\nPicture was saved in Martial-Arts album.\n", latestDialogMessage());
    }

    @Test
    public void saveThatCannotWriteTheFileSaysSoAndNotSuccess() throws Exception {
        FullImageActivity activity = open(3);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file takes the album's name, so the album directory cannot be created there and
        // the save cannot write its JPEG.
        new File(pictures, "Martial Arts").createNewFile();
        click(activity, R.id.img_save);
        // Robolectric clears dialogs between tests, and opening picture 3 shows none, so null
        // means no success dialog appeared.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Picture was not saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreAppsOpensThePublishersList() throws Exception {
        FullImageActivity activity = open(1);
        click(activity, R.id.img_more_app);
        // The viewer's more-apps button starts MoreAppActivity, which in turn must start the store
        // view and finish itself.
        Intent more = shadowOf(activity).getNextStartedActivity();
        MoreAppActivity moreApps = Robolectric.buildActivity(MoreAppActivity.class, more).setup().get();
        Intent store = shadowOf(moreApps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MyConfig.MY_APPS, store.getDataString());
        assertTrue(moreApps.isFinishing());
    }

    @Test
    public void interstitialIsTriedOnceMoreThanMaxAdsViewsAreCounted() throws Exception {
        FullImageActivity activity = open(1);
        // Each navigation click counts once. Starting from MAX_ADS - 1, the first click leaves the
        // loading screen hidden and the second shows it. After ADS_WAITING_TIME the screen is
        // hidden again, and the count stays at MAX_ADS + 1 rather than being reset.
        MyConfig.adCount = MyConfig.MAX_ADS - 1;
        click(activity, R.id.img_right_arrow);
        assertEquals(View.INVISIBLE, activity.loadAdScreen.getVisibility());

        click(activity, R.id.img_right_arrow);
        assertEquals(View.VISIBLE, activity.loadAdScreen.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyConfig.ADS_WAITING_TIME));
        assertEquals(View.INVISIBLE, activity.loadAdScreen.getVisibility());
        assertEquals(MyConfig.MAX_ADS + 1, MyConfig.adCount);
    }
}
