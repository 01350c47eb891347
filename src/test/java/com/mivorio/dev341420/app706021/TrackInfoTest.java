/*
 * setUp sends every AsyncTask to the lookups list, so a track-info lookup runs only when trackInfo
 * drains that list. setUp also makes every opened asset read as the data source "asset", so
 * metadata added for "asset" applies to each asset track. A test picks Track info through
 * pickTrackInfo, runs the queued lookups with a main-looper idle after each, and reads the outcome
 * through shown. shown joins the info dialog's title with its visible sections using " | ". serve
 * binds a local HttpServer that answers /7.html and counts the hits in requests, and tearDown
 * stops it.
 */
package com.mivorio.dev341420.app706021;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Context menu -> Track info on the four screens: dialog 3 while the lookup runs, then dialog 2
 * with the sections that have text. Each screen's four helpers run at least once. Lookups queue
 * here and run when the test says.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Filled by the overridden executor in submission order and drained first-in first-out by
     * trackInfo.
     */
    private final List<Runnable> lookups = new ArrayList<>();
    /**
     * Counts the requests made to /7.html, so a test can tell whether a lookup went to the
     * network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Stays null unless serve ran, which is why tearDown checks it before stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        Host.prepare();
        // lookups::add serves as Executor.execute, so a submitted task is only stored until
        // trackInfo runs it.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // Every asset opened for its tags reads as the data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) does not wait for open exchanges, so the port is released as soon as
            // possible for the next serve.
            server.stop(0);
        }
    }

    @Test
    public void streamStatisticsFromTheStatusPage() throws Exception {
        // From the expected text, the first field is the listener count, the fifth the unique
        // count, the third the peak, the fourth the maximum, the sixth the bitrate and the last
        // the song.
        serve("<html><body>5,1,10,100,7,128,Artist - Song</body></html>");
        // The title text gains the song after a blank line. The shoutcast section holds the status
        // and the counts, the description follows, and artist, album and year stay hidden.
        String stats = "\n\nArtist - Song | Stream is online\nListeners: 5 (7 unique)\nPeak listeners: 10\n"
                + "Max listeners: 100\nBitrate: 128 kbps | A live stream from the local server";
        assertEquals("Morning Radio" + stats, trackInfo(start(Audio225940.class), "Morning Radio"));
        assertEquals("Live Radio" + stats, trackInfo(start(Audio226513.class), "Live Radio"));
        assertEquals("Nature Radio" + stats, trackInfo(start(Audio226551.class), "Nature Radio"));
    }

    @Test
    public void anAssetsTags() throws Exception {
        // A single tag on "asset" covers both asset tracks, because setUp maps every asset to that
        // source.
        tag(DataSource.toDataSource("asset"));
        assertEquals("Station Jingle | Artist | Album | 2019 | The station's short jingle",
                trackInfo(start(Audio226513.class), "Station Jingle"));
        assertEquals("Rain | Artist | Album | 2019 | Soft rain", trackInfo(start(Audio226551.class), "Rain"));
    }

    @Test
    public void aRemoteFilesTags() throws Exception {
        // Remote tracks are looked up by their own uri, so each one is tagged separately.
        tag(DataSource.toDataSource("http://localhost:8000/remote_225940.ogg"));
        tag(DataSource.toDataSource("http://localhost:8000/remote_226231.wav"));
        assertEquals("Morning Download | Artist | Album | 2019 | A file from the local server",
                trackInfo(start(Audio225940.class), "Morning Download"));
        assertEquals("Evening Download | Artist | Album | 2019 | A file from the local server",
                trackInfo(start(Audio226231.class), "Evening Download"));
    }

    @Test
    public void aWebPageInsteadOfTheStatusPageThenTheSameUrlShowsTheTrackWithoutStatistics() throws Exception {
        serve("<html><body><h1>It works!</h1></body></html>");
        Activity[] screens = {start(Audio226551.class), start(Audio226513.class), start(Audio226231.class)};
        String[] titles = {"Nature Radio", "Live Radio", "Evening Radio"};
        for (int i = 0; i < 3; i++) {
            // The page lacks the expected fields, so the first lookup shows no info dialog, only a
            // toast, and the screen records the item's uri as lastBadHtml.
            assertNull(trackInfo(screens[i], titles[i]));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            String url = item(screens[i], titles[i]).uri;
            assertEquals(url, screens[i] instanceof Audio226513 ? ((Audio226513) screens[i]).lastBadHtml
                    : ((PlaylistScreen) screens[i]).lastBadHtml);
            // The second lookup of the same url shows the item's own title and description.
            // Because requests must equal i + 1, only one of the two lookups on each screen
            // reached the server.
            assertEquals(titles[i] + " | " + item(screens[i], titles[i]).description, trackInfo(screens[i], titles[i]));
            assertEquals(i + 1, requests.get());
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemOnly() throws Exception {
        Activity[] screens = {start(Audio225940.class), start(Audio226231.class), start(Audio226513.class), start(Audio226551.class)};
        String[] titles = {"Morning Bell", "Evening Bell", "Station Jingle", "Rain"};
        for (int i = 0; i < 4; i++) {
            item(screens[i], titles[i]).uri = "missing.ogg"; // its asset is gone
            assertEquals(titles[i] + " | " + item(screens[i], titles[i]).description, trackInfo(screens[i], titles[i]));
        }
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailingLookupShowsTheErrorMessage() throws Exception {
        // The retriever throws for this source, and the lookup then ends in the toast with no
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/remote_225940.ogg"),
                new IllegalArgumentException("no such file"));
        assertNull(trackInfo(start(Audio225940.class), "Morning Download"));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Audio226551 screen = start(Audio226551.class);
        pickTrackInfo(screen, "Rain");
        // The task is captured while it is still queued, because cancel has to act on it before it
        // runs.
        AsyncTask<?, ?, ?> lookup = screen.trackInfoTask;
        progress(screen).cancel();
        // A null title picks nothing; the queued lookups are drained and neither dialog may be
        // showing afterwards.
        assertNull(trackInfo(screen, null));
        assertTrue(lookup.isCancelled());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aRotationRestartsTheLookupThenKeepsTheDialogAndItsScroll() throws Exception {
        // Forty newlines make the artist section tall enough for the scroll view to move to 200.
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "A tall" + "\n".repeat(40) + "artist");
        List<Class<? extends Activity>> screens = Arrays.asList(Audio225940.class, Audio226513.class, Audio226551.class);
        String[] titles = {"Morning Bell", "Station Jingle", "Rain"};
        for (int i = 0; i < 3; i++) {
            // A controller is kept here, unlike in start, so that recreate can rebuild the screen.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screens.get(i)).setup();
            Host.idleFor(500);
            pickTrackInfo(controller.get(), titles[i]);
            // Recreating while the lookup is still queued checks that the new activity gets the
            // dialog when the lookup is drained.
            controller.recreate();
            String text = trackInfo(controller.get(), null);
            // The long artist text is matched only by its start, then reused as the exact value to
            // compare after the second rotation.
            assertTrue(text, text.startsWith(titles[i] + " | A tall\n"));
            info(controller.get()).findViewById(R.id.scrollview).scrollTo(0, 200);
            controller.recreate();
            assertEquals(text, shown(controller.get()));
            // The scroll offset of 200 set before the rotation must survive it.
            assertEquals(200, info(controller.get()).findViewById(R.id.scrollview).getScrollY());
        }
    }

    private static void tag(DataSource source) {
        // Only artist, album and year are registered; the title and description come from the item
        // itself.
        addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        addMetadata(source, METADATA_KEY_ALBUM, "Album");
        addMetadata(source, METADATA_KEY_YEAR, "2019");
    }

    private void serve(String page) throws Exception {
        // Retries the bind every 200 ms and rethrows the BindException when attempt 150 fails.
        // That allows 151 attempts and about 30 seconds for a port still held by a previous test.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (BindException e) {
                if (i == 150) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // The content length sent equals the UTF-8 byte count, so the client reads the whole
            // page.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static <A extends Activity> A start(Class<A> screen) throws Exception {
        // No launcher intent and no Host.prepare here: setUp has already called Host.prepare.
        A activity = Robolectric.buildActivity(screen).setup().get();
        Host.idleFor(500);
        return activity;
    }

    private static AudioItem item(Activity screen, String title) {
        return (AudioItem) adapter(screen).getItem(position(screen, title));
    }

    private static AudioListAdapter adapter(Activity screen) {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static int position(Activity screen, String title) {
        // Scans from position 0 and returns the first row whose title equals title.
        for (int i = 0; ; i++) {
            if (((AudioItem) adapter(screen).getItem(i)).title.equals(title)) {
                return i;
            }
        }
    }

    /** Long-presses the row and picks Track info (no row: none), runs the lookup and tells what shows. */
    private String trackInfo(Activity screen, String title) {
        if (title != null) {
            pickTrackInfo(screen, title);
        }
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown(screen);
    }

    private static void pickTrackInfo(Activity screen, String title) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        int position = position(screen, title);
        // Scrolling first and idling matter because findViewHolderForAdapterPosition finds only
        // positions that are laid out, and an unlaid row would have no holder to long-press.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; ; i++) {
            // The Track info item is matched by its string resource, so a change in menu order
            // does not affect the pick.
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                menu.clickOnItem(i);
                // The idle lets the click's work run, which queues the lookup in lookups.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    private static Dialog progress(Activity screen) {
        Dialog progress = null;
        // Only a ProgressDialog that this screen owns and that is still showing counts; when
        // several match, the last one shown wins. Tests that start several screens rely on the
        // owner check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getOwnerActivity() == screen && dialog.isShowing() && dialog instanceof ProgressDialog) {
                progress = dialog;
            }
        }
        return progress;
    }

    private static Dialog info(Activity screen) {
        Dialog info = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The info dialog is recognised by its R.id.scrollview, with the same owner and
            // showing checks as progress.
            if (dialog.getOwnerActivity() == screen && dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null) {
                info = dialog;
            }
        }
        return info;
    }

    /** Dialog 2's title and the sections that show, or null; dialog 3 must be gone. */
    private static String shown(Activity screen) {
        // Idles before the check so that a dialog dismissal posted by the last lookup has already
        // taken effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(progress(screen));
        Dialog info = info(screen);
        if (info == null) {
            return null;
        }
        String text = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        // Sections join in this fixed order, for example "Rain | Artist | Album | 2019 | Soft
        // rain". Each section's heading and line must have the same visibility as its text.
        for (String section : new String[] {"artist", "album", "year", "shoutcast", "description"}) {
            TextView view = (TextView) info.findViewById(id(section + "_text"));
            assertEquals(view.getVisibility(), info.findViewById(id(section + "_heading")).getVisibility());
            assertEquals(view.getVisibility(), info.findViewById(id(section + "_line")).getVisibility());
            if (view.getVisibility() == View.VISIBLE) {
                text += " | " + view.getText();
            }
        }
        return text;
    }

    private static int id(String name) {
        try {
            // Looks up the id field of R.id by name; a missing name fails the test as an
            // AssertionError.
            return R.id.class.getDeclaredField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
