/*
 * Drives the four audio screens under Robolectric and checks how a playlist is loaded from its
 * saved JSON file, expanded when the file is missing or stale, saved, refreshed and cancelled,
 * using the broadcasts each playlist manager sends and the rows each screen's RecyclerView shows;
 * it then checks Playlist's own rules for expansion, saving, track navigation, indices and
 * comparison. setUp clears static state left by earlier tests, listen records one manager's
 * broadcasts into heard, start builds a screen and then calls Host.runServices, and rows lays out
 * the list to read its titles. Tests that assert on heard call listen before the screen starts,
 * because only broadcasts sent after registration are recorded.
 */
package com.mivorio.dev341420.app706021;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The screens' flows through their managers, then Playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Package prefix that the manager action names and the status extra key are built on, e.g. P +
     * "Audio226231.PlaylistManager.broadcast.ERROR".
     */
    private static final String P = "com.mivorio.dev341420.app706021.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The managers' broadcasts heard, as "NAME STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // Statics outlive a test: the support library's broadcast manager and the managers' playlists.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without these four resets, a playlist kept by a manager in an earlier test would still
        // be returned by getCurrentPlaylist, and the assertNull in the bad-file test would see it.
        Audio225940_PlaylistManager.setCurrentPlaylist(null);
        Audio226231_PlaylistManager.setCurrentPlaylist(null);
        Audio226513_PlaylistManager.setCurrentPlaylist(null);
        Audio226551_PlaylistManager.setCurrentPlaylist(null);
        Host.prepare();
    }

    /**
     * Registers one receiver for a screen's five manager broadcasts; receivers from earlier calls
     * stay registered, so several screens can feed the same heard list.
     */
    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        // An IntentFilter matches only if every category of the intent is in the filter, so
        // intents sent with CATEGORY_DEFAULT still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                // Keeps the action's last dot-separated segment plus the STATUS extra when it has
                // one, e.g. "...broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND", and "...broadcast.PLAYLIST_SAVED" without it
                // stays "PLAYLIST_SAVED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * setup() takes the activity through create, start and resume; Host.runServices is called
     * before returning, and the tests expect the manager's broadcasts to be in heard by then.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        Host.runServices();
        return controller;
    }

    /** The titles the screen's list shows. */
    private static List<String> rows(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list must be measured and laid out before it has child views to read; the tall fixed
        // height is there so every row gets a child, since rows beyond the height would be missing
        // from the result.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 5000);
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < recycler.getChildCount(); n++) {
            titles.add(((TextView) recycler.getChildAt(n).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The pending request the screen started for its manager. */
    private Intent pending(Class<?> manager) {
        // Takes started service intents off the shadow's queue until one targets the manager;
        // intents passed over are consumed, so a second call returns only a later request, which
        // the cancel test uses to get LOAD first and EXPAND second.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(manager.getName())) {
                return intent;
            }
        }
        // Reached once the queue is empty without a request for this manager.
        throw new AssertionError("no request for " + manager);
    }

    /**
     * Builds a list of asset tracks whose uris are the titles plus ".ogg" and whose descriptions
     * are empty, e.g. playlist("id", "A", "B") has uris "A.ogg" and "B.ogg"; the title is always
     * "T", so two such lists differ only in id and tracks, and no titles gives a list with no
     * tracks.
     */
    private static Playlist playlist(String id, String... titles) {
        int size = titles.length;
        String[] uris = new String[size], none = new String[size], types = new String[size];
        for (int n = 0; n < size; n++) {
            uris[n] = titles[n] + ".ogg";
            none[n] = "";
            types[n] = "asset";
        }
        return new Playlist.PlaylistExpander(id, "T").addTracks(uris, titles, none, types).build();
    }

    // ---- the jobs, through the screens ----

    @Test
    public void firstStartExpandsTheEntriesAndSavesTheList() throws Exception {
        // Registered before the screen starts so its very first broadcast is caught.
        listen("Audio226231");
        Activity screen = start(Audio226231.class).get();

        assertEquals(asList("Evening Bell", "Sunset", "Night", "Evening Download", "Evening Radio"), rows(screen));
        // The order traces a first start: the load finds no file (NOT_FOUND), the entries are
        // expanded, and the save writes the file checked next.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(new File(app.getFilesDir(), "Audio226231_playlist.json").exists());
        assertEquals(LoadStatus.SAVED, Audio226231_PlaylistManager.getStatus(screen));
    }

    @Test
    public void secondStartShowsTheSavedCopy() throws Exception {
        // The first start writes the saved copy; destroying it and running services again before
        // listen keeps its broadcasts out of heard, so heard holds only the second start's.
        ActivityController<Audio226551> first = start(Audio226551.class);
        List<String> shown = rows(first.get());
        first.pause().stop().destroy();
        Host.runServices();
        listen("Audio226551");

        Activity again = start(Audio226551.class).get();

        // A single PLAYLIST_LOADED means the second start read the file and did not expand.
        assertEquals(asList("PLAYLIST_LOADED"), heard);
        assertEquals(LoadStatus.FRESH, Audio226551_PlaylistManager.getStatus(again));
        assertEquals(asList("Rain", "Birds", "Wind", "Nature Download", "Nature Radio"), shown);
        assertEquals(shown, rows(again));
    }

    @Test
    public void staleCopyIsExpandedAgain() throws Exception {
        // Saves a one-track list under the screen's file name so the screen finds a copy that is
        // old rather than missing.
        new Playlist.PlaylistLoader(playlist("old", "Old")).save(app, "Audio226513_playlist.json");
        File file = new File(app.getFilesDir(), "Audio226513_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // 86400000 ms is one day, so the saved timestamp moves back two days and the manager
        // reports the copy STALE.
        Files.write(file.toPath(), json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L).toString().getBytes("UTF-8"));
        listen("Audio226513");

        Activity screen = start(Audio226513.class).get();

        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(asList("Station Jingle", "News", "Weather", "Mix Download", "Live Radio"), rows(screen));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.open(app, "Audio226513_playlist.json");
        // Five tracks instead of the one saved above shows the expanded list was written over the
        // stale copy.
        assertEquals(5, saved.readPlaylist(app).size());
    }

    @Test
    public void refreshExpandsAgain() throws Exception {
        Audio225940 screen = start(Audio225940.class).get();
        // Taken, with listen called only afterwards, so heard holds just the refresh's broadcasts.
        Playlist before = Audio225940_PlaylistManager.getCurrentPlaylist();
        listen("Audio225940");

        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.runServices();

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The refresh replaced the manager's playlist with a new object rather than broadcasting
        // the old one again.
        assertNotSame(before, Audio225940_PlaylistManager.getCurrentPlaylist());
        assertEquals(asList("Morning Bell", "Sunrise", "Coffee", "Morning Download", "Morning Radio"), rows(screen));
    }

    @Test
    public void cancelEndsAPendingLoadOrExpansion() throws Exception {
        listen("Audio225940");
        listen("Audio226231");
        // A load: the screen's LOAD waits in the manager's queue when CANCEL arrives.
        Activity first = Robolectric.buildActivity(Audio225940.class).setup().get();
        // The LOAD request is taken without running it, and the service is then driven by hand so
        // CANCEL arrives through onStartCommand before onHandleIntent processes the queued LOAD.
        Intent load = pending(Audio225940_PlaylistManager.class);
        Audio225940_PlaylistManager loading = Robolectric.buildService(Audio225940_PlaylistManager.class, load).create().get();
        loading.onStartCommand(new Intent(Audio225940_PlaylistManager.ACTION_CANCEL, null, app, Audio225940_PlaylistManager.class), 0, 1);
        loading.onHandleIntent(load);
        loading.onDestroy();
        // Idling the main looper delivers the queued broadcasts and lets the screen act on them
        // before its status and rows are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoadStatus.CANCELLED_LOADING, Audio225940_PlaylistManager.getStatus(first));
        assertEquals(asList(), rows(first));

        // An expansion: the LOAD found no copy, so the screen asked the same manager to EXPAND.
        Activity second = Robolectric.buildActivity(Audio226231.class).setup().get();
        Audio226231_PlaylistManager expanding = Robolectric.buildService(Audio226231_PlaylistManager.class).create().get();
        // This first request, a LOAD, runs to the end; finding no file, the screen answers
        // PLAYLIST_NOT_LOADED by starting an EXPAND, which the next pending call returns.
        expanding.onHandleIntent(pending(Audio226231_PlaylistManager.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent expand = pending(Audio226231_PlaylistManager.class);
        expanding.onStartCommand(new Intent(P + "Audio226231.PlaylistManager.action.CANCEL", null, app, Audio226231_PlaylistManager.class), 0, 2);
        expanding.onHandleIntent(expand);
        expanding.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();

        // Both screens' receivers add to the one heard list, so it interleaves them: the first
        // screen's cancelled load, then the second's missing copy, then its cancelled expansion.
        assertEquals(asList("ERROR CANCELLED_LOADING", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(asList(), rows(second));
    }

    @Test
    public void anExpansionThatEndsAfterTheScreenStopsReachesThePlayer() throws Exception {
        for (String name : new String[] { "Audio225940", "Audio226231", "Audio226513", "Audio226551" }) {
            ActivityController<? extends Activity> screen = start(Class.forName(P + name).asSubclass(Activity.class));
            // The four manager classes are reached by name through reflection, so one loop covers
            // them all.
            Playlist playing = ReflectionHelpers.callStaticMethod(Class.forName(P + name + "_PlaylistManager"), "getCurrentPlaylist");
            // Hands the screen's current playlist to Host.audioService as the one playing before
            // the new expansion starts.
            Host.audioService.setPlaylist(playing);

            // The user asks for a new expansion, as a refresh does, and leaves before it ends.
            ReflectionHelpers.callInstanceMethod(screen.get(), "expandPlaylist");
            // The screen is paused and stopped before Host.runServices, so the expansion finishes
            // only after the screen has stopped.
            screen.pause().stop();
            Host.runServices();

            // The player now holds a different playlist with one track per row the screen shows.
            assertNotSame(playing, Host.audioService.getPlaylist());
            assertEquals(rows(screen.get()).size(), Host.audioService.getPlaylist().size());
        }
    }

    // ---- the rules they rest on ----

    @Test
    public void eachEntryTypeExpandsToItsTracks() throws Exception {
        // True for the screen's track types and files; false for an array pair that isn't a track
        // list.
        assertTrue(Playlist.isExpandable(app, R.array.Audio225940_track_types, R.array.Audio225940_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.activity_000_classes, R.array.activity_000_classes));

        // Builds from four resource arrays read in parallel, one track per index.
        Playlist list = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio225940_track_files,
                R.array.Audio225940_track_titles, R.array.Audio225940_track_descriptions, R.array.Audio225940_track_types).build();
        String dir = "Audio225940/playlist_706021_341420_225940/";
        String[] expected = {
            "Morning Bell|A bell to start the day|" + dir + "morning_bell.ogg|ASSET",
            "Sunrise||" + dir + "sunrise.ogg|ASSET",
            "Coffee||" + dir + "coffee.ogg|ASSET",
            "Morning Download|A file from the local server|http://localhost:8000/remote_225940.ogg|REMOTE",
            "Morning Radio|A live stream from the local server|http://localhost:8000/stream|STREAM" };
        assertEquals(expected.length, list.size());
        for (int n = 0; n < list.size(); n++) {
            AudioItem item = list.getItem(n);
            // Each track is compared as title|description|uri|source; an empty description shows
            // as "||".
            assertEquals(expected[n], item.title + "|" + item.description + "|" + item.uri + "|" + item.source);
            if (item.isAsset()) {
                // The asset is opened by its uri alone because the list's folder is "", checked
                // below, so each asset uri must hold the full asset path.
                app.getAssets().open(item.uri).close(); // playable as the service opens it (folder "")
            }
        }
        assertEquals("", list.folder);
        assertTrue(list.getItem(4).source.isStream() && list.getItem(4).isShareableUrl());

        // A list that can't be read adds no tracks; a cancelled expansion builds nothing.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T")
                .addTracks(new String[] { "missing.m3u" }, new String[] { "X" }, new String[] { "" }, new String[] { "list" });
        // The unreadable "missing.m3u" of type "list" adds no tracks, yet build still returns an
        // empty list; only after cancel does build return null.
        assertEquals(0, expander.build().size());
        expander.cancel();
        assertNull(expander.build());
    }

    @Test
    public void savedFileRoundTripsAndABadFileIsNotLoaded() throws Exception {
        // One track of each source type, with every header field set below, so the round trip
        // checks them all.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title")
                .addTracks(new String[] { "a.ogg", "http://h/b.ogg", "http://h/s" }, new String[] { "A", "B", "S" },
                        new String[] { "da", "db", "ds" }, new String[] { "asset", "remote", "stream" });
        expander.description = "desc";
        expander.imageUrl = "img";
        expander.author = "auth";
        expander.link = "link";
        expander.assetPath = "dir";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist out = expander.build();
        out.getItem(1).artist = "artist";
        out.getItem(1).album = "album";
        out.getItem(1).year = "1999";
        out.setCurrentIndex(2);
        // Taken before save, so the loaded timestamp must lie between this value and the time it
        // is checked.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(out).save(app, "x.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "x.json");
        Playlist in = loader.readPlaylist(app);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // assetPath set on the expander comes back as folder; shuffleMode was never set and reads
        // back SEQUENTIAL; the current index 2 survives the save.
        assertEquals("id|Title|desc|img|auth|link|dir|ALL_TRACKS|SEQUENTIAL|2",
                in.id + "|" + in.title + "|" + in.description + "|" + in.imageUrl + "|" + in.author + "|" + in.link
                        + "|" + in.folder + "|" + in.repeatMode + "|" + in.shuffleMode + "|" + in.getCurrentIndex());
        assertTrue(in.isEqualTo(out));
        for (int n = 0; n < 3; n++) {
            AudioItem a = out.getItem(n);
            AudioItem b = in.getItem(n);
            // Descriptions, sources and the artist, album and year set on item 1 after build must
            // all come back unchanged.
            assertEquals(a.description + a.artist + a.album + a.year + a.source, b.description + b.artist + b.album + b.year + b.source);
        }

        // A file that isn't a saved playlist leaves the loader failed, and each manager reports
        // PLAYLIST_NOT_LOADED with ERROR_LOADING, the status it keeps.
        try (FileOutputStream garbage = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            garbage.write("not a playlist".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.open(app, "bad.json");
        // Text that isn't a saved playlist leaves the loader failed, and readPlaylist then returns
        // null.
        assertTrue(bad.hasFailed());
        assertNull(bad.readPlaylist(app));
        for (String screen : new String[] { "Audio225940", "Audio226231", "Audio226513", "Audio226551" }) {
            Class<?> manager = Class.forName(P + screen + "_PlaylistManager");
            listen(screen);
            // createLoadIntent is called by reflection with its Context and String parameter types
            // given explicitly.
            app.startService(ReflectionHelpers.<Intent>callStaticMethod(manager, "createLoadIntent",
                    ReflectionHelpers.ClassParameter.from(Context.class, app), ReflectionHelpers.ClassParameter.from(String.class, "bad.json")));
            Host.runServices();
            assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
            // Audio226513's manager is asked through readStatus, the others through getStatus;
            // each takes a ContextWrapper, which the Application is.
            assertEquals(LoadStatus.ERROR_LOADING, ReflectionHelpers.callStaticMethod(manager,
                    screen.equals("Audio226513") ? "readStatus" : "getStatus", ReflectionHelpers.ClassParameter.from(ContextWrapper.class, app)));
            assertNull(ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist"));
            // Cleared so the next screen's assertion sees only its own broadcast; earlier
            // receivers stay registered but their filters hold other screens' actions.
            heard.clear();
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = playlist("id", "A", "B", "C", "D", "E");
        // Starts on the last of the five tracks, indices 0 to 4.
        list.setCurrentIndex(4);
        assertEquals(0, list.next(Playlist.Advance.MANUAL)); // a manual move wraps
        // From 0, previous wraps back to the last index, 4.
        assertEquals(4, list.previous());
        assertEquals(-1, list.next(Playlist.Advance.AUTOMATIC)); // OFF stops at the end
        // A refused automatic advance leaves the current index where it was.
        assertEquals(4, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track on an automatic advance, while a manual next still
        // moves and wraps from 4 to 0.
        assertEquals(4, list.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, list.next(Playlist.Advance.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS steps from 0 to 1 and, from 4, wraps to 0 even on an automatic advance.
        assertEquals(1, list.next(Playlist.Advance.AUTOMATIC));
        list.setCurrentIndex(4);
        assertEquals(0, list.next(Playlist.Advance.AUTOMATIC));

        // Shuffled, the order starts with the current track and visits every track once; this holds
        // too for a list that only took SHUFFLE as its mode, as a loaded or expanded list does.
        for (boolean shuffled : new boolean[] { true, false }) {
            Playlist shuffle = playlist("id", "A", "B", "C", "D", "E");
            shuffle.setCurrentIndex(2);
            shuffle.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
            if (shuffled) {
                shuffle.shuffle();
            }
            // Seeded with the current track 2 and the end marker -1, so each of the four automatic
            // nexts must return a new real index; after them all five tracks have played and the
            // fifth next returns -1.
            HashSet<Integer> visited = new HashSet<>(asList(2, -1));
            for (int n = 0; n < 4; n++) {
                assertTrue(visited.add(shuffle.next(Playlist.Advance.AUTOMATIC)));
            }
            assertEquals(-1, shuffle.next(Playlist.Advance.AUTOMATIC));
            int last = shuffle.getCurrentIndex();
            // A manual next after the end wraps to the start of the shuffled order, which is the
            // track that was current, 2.
            assertEquals(2, shuffle.next(Playlist.Advance.MANUAL));
            // previous from there returns the last track of the shuffled order.
            assertEquals(last, shuffle.previous());
            // Shuffle turned off plays in list order again.
            shuffle.shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            shuffle.setCurrentIndex(1);
            // Sequential again, next from 1 is 2 and previous returns to 1.
            assertEquals(2, shuffle.next(Playlist.Advance.MANUAL));
            assertEquals(1, shuffle.previous());
        }
        // A list with no tracks returns -1 even for a manual move.
        assertEquals(-1, playlist("id").next(Playlist.Advance.MANUAL));
    }

    @Test
    public void indexAndComparisonRules() {
        Playlist list = playlist("id", "A", "B", "C");
        assertFalse(list.isValidIndex(-1));
        assertTrue(list.isValidIndex(0) && list.isValidIndex(2));
        assertFalse(list.isValidIndex(3));
        // An out-of-range index leaves no current track: the index reads -1 and the item null.
        list.setCurrentIndex(3);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        list.setCurrentIndex(1);
        assertEquals("B.ogg", list.getCurrentItem().uri);

        // Matches although description and source differ; the next line shows a different title
        // with the same uri does not match.
        assertEquals(2, list.indexOf(new AudioItem("C", "other", "C.ogg", AudioItem.Source.REMOTE)));
        assertEquals(-1, list.indexOf(new AudioItem("X", "", "C.ogg", AudioItem.Source.ASSET))); // same uri, other title
        assertEquals(2, list.indexOf("C.ogg"));
        assertEquals(-1, list.indexOf("X.ogg"));

        Playlist same = playlist("id", "A", "B", "C");
        Playlist reordered = playlist("id", "A", "C", "B");
        Playlist other = playlist("other", "A", "B", "C");
        // Sameness goes by id: the reordered list with id "id" is the same playlist, the list with
        // id "other" and null are not.
        assertTrue(list.isSamePlaylist(reordered) && !list.isSamePlaylist(other) && !list.isSamePlaylist(null));
        assertTrue(list.isEqualTo(same));
        // isEqualTo needs the same id and the same tracks in the same order; a shorter list or an
        // argument that isn't a Playlist gives false.
        assertFalse(list.isEqualTo(reordered) || list.isEqualTo(other) || list.isEqualTo(playlist("id", "A", "B")) || list.isEqualTo("id"));
        // isSameOrder ignores the id and compares track order, so "other" passes and the reordered
        // list and null fail.
        assertTrue(list.isSameOrder(other));
        assertFalse(list.isSameOrder(reordered) || list.isSameOrder(null));
        other.shuffle(); // the same tracks in the same place, whatever their play order
        assertTrue(other.isEqualTo(playlist("other", "A", "B", "C")));
    }
}
