/*
 * Robolectric tests that drive MainActivity against a local get2 server fed from data.txt,
 * covering the chart, search, genre picks, covers, downloads, the ad box and a failing request.
 * The server lives in a static field and is started once. Before each test, baseUrl is pointed at
 * it and a new activity is built, so that activity's requests reach that server. Requests and
 * pictures load on worker threads, so checks wait through until(), which alternates running the
 * main looper with 10 ms sleeps.
 */
package com.fendevex;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendevex.api.Track;
import com.fendevex.api.WSError;
import com.fendevex.api.impl.JamendoGet2ApiImpl;
import com.google.ads.AdView;

import get2.Get2Server;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    static Get2Server server;
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        // baseUrl is reset every time because the failure test points it elsewhere.
        if (server == null) server = new Get2Server("stubs/server/get2/data.txt");
        JamendoGet2ApiImpl.baseUrl = server.url();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void until(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds, about ten seconds. Idling runs what worker threads posted to the UI
        // thread, and the last check fails the test if the condition never held.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** The list on screen, once its rows have arrived. */
    ListView list() throws Exception {
        // Idling first runs a pending fragment replace, so the list found is the new fragment's
        // and not the old one's.
        shadowOf(getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list);
        until(() -> list.getAdapter() != null);
        return list;
    }

    /** Each row of the list on screen as "title / subtitle". */
    List<String> rows() throws Exception {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes a fresh row each time, so every item is read, not only
            // those laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " / " + ((TextView) row.findViewById(R.id.subtitle)).getText());
        }
        return rows;
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void chartShowsTracksMostListenedFirstEachWithItsOwnAlbum() throws Exception {
        // Artists differ from row to row, which shows that each track got the album at its own
        // position rather than one shared album.
        assertEquals(asList("Midnight Run / Neon Coast", "Blue Corner / Fourth Street Quartet",
                "Heavy Rain / The Granite Hours", "Low Water / Mira Vale", "Coastline / Neon Coast",
                "Gravel Road / The Granite Hours", "Late Set / Fourth Street Quartet"), rows());
    }

    @Test
    public void adShowsWhileLoadingAndHidesWithTheSpinner() throws Exception {
        View pb = activity.findViewById(R.id.pb);
        // The ad is found as the third child of the spinner's parent, so this relies on the layout
        // order.
        View ad = ((ViewGroup) pb.getParent()).getChildAt(2);
        assertTrue(ad instanceof AdView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        list();
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.GONE, pb.getVisibility());
    }

    @Test
    public void searchBoxShowsMatchingTracksAndAnEmptyBoxNone() throws Exception {
        rows();
        TextView box = activity.findViewById(R.id.search);
        box.setText("late quartet");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(asList("Late Set / Fourth Street Quartet"), rows());
        box.setText("");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty box still sends a request; the list gets an adapter with no rows rather than
        // staying unset.
        assertEquals(asList(), rows());
    }

    @Test
    public void genrePickShowsItsTracksAndAGenreWithoutTracksNone() throws Exception {
        rows();
        pickGenre("rock");
        assertEquals(asList("Heavy Rain / The Granite Hours", "Gravel Road / The Granite Hours"), rows());
        pickGenre("sewage");
        assertEquals(asList(), rows());

        // Back while the rows of a genre are already posted but not yet shown returns to the one before.
        pickGenre("rock");
        shadowOf(getMainLooper()).idle();
        View pb = activity.findViewById(R.id.pb);
        // isIdle() turns false once the worker's post is queued; sleeping instead of idling leaves
        // that post unrun.
        for (int i = 0; i < 1000 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(10);
        activity.onBackPressed();
        until(() -> pb.getVisibility() == View.GONE);
        // Still the sewage rows: the popped rock fragment's late result must not reach the screen.
        assertEquals(asList(), rows());
    }

    void pickGenre(String tag) {
        activity.findViewById(R.id.genres).performClick();
        // The index comes from the same Utils.TAGS array the dialog lists.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(asList(Utils.TAGS).indexOf(tag));
    }

    @Test
    public void rowCoverShowsItsAlbumPicture() throws Exception {
        ListView list = list();
        ImageView icon = list.getAdapter().getView(1, null, list).findViewById(R.id.icon);
        until(() -> icon.getDrawable() instanceof BitmapDrawable);
        // The server fills each cover with color(albumId), so this ties row 1's picture to the
        // cover of album 4.
        assertEquals(Get2Server.color(4), ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(10, 10));
    }

    @Test
    public void tappingARowDownloadsItsStreamOnce() throws Exception {
        ListView list = list();
        Track track = (Track) list.getItemAtPosition(6);
        View row = list.getAdapter().getView(6, null, list);
        row.performClick();
        assertEquals(View.GONE, row.findViewById(R.id.download).getVisibility());
        assertEquals("Starting download...", ShadowToast.getTextOfLatestToast());
        until(() -> notifications().size() == 1 && "100% complete".equals(text(notifications().get(0))));
        // The file is saved as FreeMusic plus Track.getFilename and is checked byte for byte
        // against the served stream.
        File file = new File(Environment.getExternalStorageDirectory(), "FreeMusic/Late Set.mp3");
        assertArrayEquals(new URL(track.getStream()).openStream().readAllBytes(), Files.readAllBytes(file.toPath()));

        row.performClick();
        ArrayList<Track> blank = new ArrayList<>();
        blank.add(null);
        // A row whose track is null must not start anything either, so there is still only one
        // toast in all.
        new TracksAdapter(activity, blank).getView(0, null, list).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.GONE, list.getAdapter().getView(6, null, list).findViewById(R.id.download).getVisibility());
        // Rebuilt rows keep the state, so it is held outside the view: only the downloaded row 6
        // hides its button.
        assertEquals(View.VISIBLE, list.getAdapter().getView(5, null, list).findViewById(R.id.download).getVisibility());
    }

    @Test
    public void downloadFromAStreamCountsKilobytesThenMegabytesThenEnds() throws Exception {
        File file = new File(activity.getCacheDir(), "stream.mp3");
        Notification notif = Utils.initNotification(activity, "", 7, "stream.mp3", file);
        PipedOutputStream out = new PipedOutputStream();
        // downloadFile must return before data arrives and read on another thread, or this call
        // would block on the empty pipe. The 1024-byte pipe buffer makes each write wait for that
        // reader.
        Utils.downloadFile(activity, 7, "stream.mp3", new PipedInputStream(out, 1024), notif, file);
        byte[] bytes = new byte[1100 * 1024];
        new Random(1).nextBytes(bytes);
        out.write(bytes, 0, 12 * 1024);
        // After 12 KB the text counts kilobytes. After all 1100 KB, past one megabyte, it shows
        // megabytes with two decimals, and on close it reads 100%.
        until(() -> text(notifications().get(0)).matches(" \\d+ KB downloaded"));
        out.write(bytes, 12 * 1024, bytes.length - 12 * 1024);
        until(() -> text(notifications().get(0)).matches(" \\d\\.\\d\\d MB downloaded"));
        out.close();
        until(() -> text(notifications().get(0)).equals("100%"));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void playStoreCheckFindsAStorePackage() throws Exception {
        TrackListFragment chart = (TrackListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // The check stays false until a package named com.android.vending is installed in the
        // shadow package manager.
        assertFalse(chart.isGooglePlayInstalled());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        assertTrue(chart.isGooglePlayInstalled());
    }

    @Test(expected = WSError.class)
    public void failedRequestThrowsWSErrorAndTheChartShowsNoRows() throws Exception {
        // The server answers 404 for paths under /none/, so the chart's request fails.
        JamendoGet2ApiImpl.baseUrl = server.url().replace("get2", "none");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pb = activity.findViewById(R.id.pb);
        until(() -> pb.getVisibility() == View.GONE);
        // The failed load still hides the spinner but never sets an adapter.
        assertNull(((ListView) activity.findViewById(R.id.list)).getAdapter());
        // The same request made directly must throw WSError, the exception this test expects.
        new JamendoGet2ApiImpl().getTop100Listened();
    }
}
