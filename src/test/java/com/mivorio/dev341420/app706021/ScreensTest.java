/*
 * Drives the four launcher screens under Robolectric. Each test opens a screen through start, then
 * works its RecyclerView rows by tap or long press. It checks the toolbar, the context-menu items,
 * the rows' activated marks and the ACTION_SEND intent that Share produces. longPress and
 * sharedText work as a pair: picking Share starts an intent, and sharedText takes that intent off
 * the activity shadow's queue of started activities. checkShareTexts changes the adapter's first
 * AudioItem in place, so each long press shares from the fields just written.
 */
package com.mivorio.dev341420.app706021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Opens cls the way the launcher does, with ACTION_MAIN and CATEGORY_LAUNCHER, and runs it
     * through setup. Host.prepare comes before the build and Host.idleFor(500) after it, in the
     * same order StartApp and StartTest use.
     */
    private static <T extends MivorioActivity> T start(Class<T> cls) throws Exception {
        Host.prepare();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.idleFor(500);
        return activity;
    }

    private static RecyclerView list(MivorioActivity activity) {
        // Every screen here is looked up by the same R.id.recycler id, so this one cast serves all
        // four.
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String text(View row, int id) {
        // Reads the text of one row child by id; the callers pass R.id.row_title or
        // R.id.row_description.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and returns the context menu's items, clicking the one named pick. */
    private static List<String> longPress(MivorioActivity activity, int row, String pick) {
        // getChildAt counts from the first attached child, not from adapter position 0, so row
        // means the position only while the list is at its top.
        list(activity).getChildAt(row).performLongClick();
        // The long click's dialog is read only after the main looper has run what the click
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The newest dialog is taken to be the context menu, so no other dialog may open between
        // the long press and this read.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < items.getCount(); n++) {
            titles.add(items.getItem(n).toString());
        }
        // A null pick only reports the titles and leaves the menu open; a name is clicked at its
        // index in titles.
        if (pick != null) {
            shadowOf(menu).clickOnItem(titles.indexOf(pick));
        }
        return titles;
    }

    private static String sharedText(MivorioActivity activity) {
        // Takes the next started activity off the shadow's queue, so each call consumes exactly
        // one Share. It checks that the intent is a plain-text ACTION_SEND before returning its
        // EXTRA_TEXT.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachLauncherEntryOpensWithItsTitleAndRowsAndNoUp() throws Exception {
        // Each entry holds the activity class, its toolbar title string, its track-title array and
        // its track-description array.
        Object[][] screens = {
            { Audio225940.class, R.string.Audio225940_activity_title, R.array.Audio225940_track_titles, R.array.Audio225940_track_descriptions },
            { Audio226231.class, R.string.Audio226231_activity_title, R.array.Audio226231_track_titles, R.array.Audio226231_track_descriptions },
            { Audio226513.class, R.string.Audio226513_activity_title, R.array.Audio226513_track_titles, R.array.Audio226513_track_descriptions },
            { Audio226551.class, R.string.Audio226551_activity_title, R.array.Audio226551_track_titles, R.array.Audio226551_track_descriptions },
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            MivorioActivity activity = start((Class<? extends MivorioActivity>) screen[0]);
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            assertEquals(activity.getString((Integer) screen[1]), toolbar.getTitle().toString());
            // The mask result must be zero: DISPLAY_HOME_AS_UP must be cleared, so a screen opened
            // from the launcher shows no Up arrow.
            assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            String[] titles = activity.getResources().getStringArray((Integer) screen[2]);
            String[] descriptions = activity.getResources().getStringArray((Integer) screen[3]);
            RecyclerView recycler = list(activity);
            // The comparison is strict: the adapter must hold more rows than the title array, so
            // at least one row comes from somewhere other than these resources.
            assertTrue(recycler.getAdapter().getItemCount() > titles.length);
            // Only row 0 is compared with the first title and description of the arrays.
            assertEquals(titles[0], text(recycler.getChildAt(0), R.id.row_title));
            assertEquals(descriptions[0], text(recycler.getChildAt(0), R.id.row_description));
        }
    }

    @Test
    public void longPressOffersTheScreensContextItems() throws Exception {
        // Audio225940 and Audio226513 offer all five items in this order; the other two screens
        // offer Track info alone.
        List<String> full = Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share");
        assertEquals(full, longPress(start(Audio225940.class), 1, null));
        assertEquals(full, longPress(start(Audio226513.class), 1, null));
        assertEquals(Arrays.asList("Track info"), longPress(start(Audio226231.class), 1, null));
        assertEquals(Arrays.asList("Track info"), longPress(start(Audio226551.class), 1, null));

        TelephonyManager telephony = (TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // With PHONE_TYPE_NONE only "Set as ringtone" drops out, and the other four keep their
        // order. The screens are started after this setting, so they read it.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> noPhone = Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share");
        assertEquals(noPhone, longPress(start(Audio225940.class), 1, null));
        assertEquals(noPhone, longPress(start(Audio226513.class), 1, null));
    }

    @Test
    public void shareMenuItemSendsTheAppNameThenTheCurrentTrack() throws Exception {
        for (Class<? extends MivorioActivity> cls : Arrays.asList(Audio225940.class, Audio226513.class)) {
            MivorioActivity activity = start(cls);
            // Before any row is tapped, Share from the options menu sends the activity title.
            shadowOf(activity).clickMenuItem(R.id.share);
            assertEquals("Listening to " + activity.getTitle(), sharedText(activity));

            View row = list(activity).getChildAt(0);
            // After row 0 is tapped, the same menu item sends that row's title instead.
            row.performClick();
            shadowOf(activity).clickMenuItem(R.id.share);
            assertEquals("Listening to " + text(row, R.id.row_title), sharedText(activity));
        }
    }

    /**
     * The value starts with "http", so checkShareTexts marks its rows REMOTE, and their expected
     * texts end with it.
     */
    private static final String URL = "http://localhost:8000/a.ogg";

    /** title, artist, album, year, uri, then the text Audio225940 and Audio226513 share for it. */
    private static final String[][] SHARE_TEXTS = {
        { "T", "", "", "", "a.ogg", "T", "T" },
        { "T", "A", null, null, "a.ogg", "T (A)", "T (A)" },
        { "T", "", "B", "", "a.ogg", "T (B)", "T (B)" },
        { "T", "", "", "Y", "a.ogg", "T (Y)", "T (Y)" },
        { "T", "A", "B", "", "a.ogg", "T (B, A)", "T (A, B)" },
        { "T", "A", "", "Y", "a.ogg", "T (A, Y)", "T (A, Y)" },
        { "T", "", "B", "Y", "a.ogg", "T (B, Y)", "T (B, Y)" },
        { "T", "A", "B", "Y", "a.ogg", "T (B, A, Y)", "T (A, B, Y)" },
        { "T", "", "", "", URL, "T " + URL, "T " + URL },
        { "T", "A", "B", "Y", URL, "T (B, A, Y) " + URL, "T (A, B, Y) " + URL },
        { "", "A", "B", "Y", URL, URL, URL },
        { null, "", "", "", "a.ogg", "a.ogg", "a.ogg" },
        { "", "A", "", "", "", "", "" },
    };

    /**
     * column picks the expected text: 5 for Audio225940 and 6 for Audio226513. For title T, artist
     * A, album B and no year, Audio225940 expects "T (B, A)" and Audio226513 expects "T (A, B)".
     * Empty or null fields drop out, a null title falls back to the uri, and an asset row with an
     * empty title and empty uri shares nothing after "Listening to ".
     */
    private static void checkShareTexts(MivorioActivity activity, int column) {
        AudioItem item = (AudioItem) ((AudioListAdapter) list(activity).getAdapter()).getItem(0);
        // All six fields are overwritten on every pass, so no value carries over from the previous
        // case.
        for (String[] c : SHARE_TEXTS) {
            item.title = c[0];
            item.artist = c[1];
            item.album = c[2];
            item.year = c[3];
            item.uri = c[4];
            // The source follows the uri's prefix; only "http" uris count as REMOTE, and only
            // those add the uri to the expected text.
            item.source = c[4].startsWith("http") ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
            longPress(activity, 0, "Share");
            // The case row is the failure message, so a mismatch names the inputs that caused it.
            assertEquals(Arrays.toString(c), "Listening to " + c[column], sharedText(activity));
        }
    }

    @Test
    public void audio225940SharesTitleThenAlbumArtistYearThenUrl() throws Exception {
        checkShareTexts(start(Audio225940.class), 5);
    }

    @Test
    public void audio226513SharesTitleThenArtistAlbumYearThenUrl() throws Exception {
        checkShareTexts(start(Audio226513.class), 6);
    }

    @Test
    public void tappedRowPlaysAndAloneIsMarkedCurrent() throws Exception {
        MivorioActivity activity = start(Audio226231.class);
        RecyclerView recycler = list(activity);
        // Tapping row 0 and then row 2 checks that the mark moves: after the second tap, row 0
        // must no longer be activated.
        for (int tapped : new int[] { 0, 2 }) {
            recycler.getChildAt(tapped).performClick();
            // The main looper is advanced by 100 ms before the started service is read from the
            // queue.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent play = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
            // The track index extra must equal the tapped position. The default of -1 makes a
            // missing extra fail.
            assertEquals(tapped, play.getIntExtra("com.mivorio.dev341420.app706021.extra.TRACK_INDEX", -1));
            for (int n = 0; n < recycler.getChildCount(); n++) {
                // Exactly one attached row may be activated, and it must be the tapped one.
                assertEquals("row " + n, n == tapped, recycler.getChildAt(n).isActivated());
            }
        }
    }

    @Test
    public void theMarkFollowsTheTrackTheServicePlaysNext() throws Exception {
        MivorioActivity activity = start(Audio226551.class);
        RecyclerView recycler = list(activity);
        // The tap on row 0 is followed by Host.runServices and a 1600 ms idle. After that, the
        // service's playlist must be at index 1.
        recycler.getChildAt(0).performClick();
        Host.runServices();
        Host.idleFor(1600);
        assertEquals(1, Host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Birds", text(recycler.getChildAt(1), R.id.row_title));
        // The mark is read from the list, so it has to follow the service's index even though
        // nobody tapped row 1.
        assertTrue(recycler.getChildAt(1).isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());
    }
}
