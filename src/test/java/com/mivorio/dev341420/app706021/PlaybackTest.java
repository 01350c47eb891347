/*
 * Drives the two screens that share the playback control bar under Robolectric as a user would,
 * against the AudioService that Host binds, and checks AudioService's rules for retries and
 * playlist reloads. Host makes every source last 1.5 s, so the times 0:01 and the 1600 ms waits
 * that run past a track's end follow from that length. Most tests loop over SCREENS, calling start
 * (Host.prepare, then open) at the top of each pass and finish at the bottom, so each screen gets
 * a fresh service. Time passes only through Host.idleFor, which also runs any services started
 * meanwhile; tap, click and menu likewise run services after the action.
 */
package com.mivorio.dev341420.app706021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback on the two screens with the control bar, driven as a user would, and AudioService's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final Class<?>[] SCREENS = {Audio225940.class, Audio226513.class};
    private ActivityController<? extends Activity> screen;
    private Activity a;

    /** Opens the screen with the services Host runs and lets its playlist load. */
    private void open(Class<?> cls) throws Exception {
        // setup takes the activity from create through resume to visible.
        screen = Robolectric.buildActivity(cls.asSubclass(Activity.class)).setup();
        a = screen.get();
        // 500 ms of main-looper time lets the playlist load and the services it starts run before
        // rows are read.
        Host.idleFor(500);
        layout();
    }

    private void layout() {
        View root = a.getWindow().getDecorView();
        // Views are measured at a fixed 1080 x 1920, which gives RecyclerView rows and the SeekBar
        // a real width.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private void start(Class<?> cls) throws Exception {
        Host.prepare();
        open(cls);
    }

    private void closeScreen() {
        screen.pause().stop().destroy();
        screen = null;
    }

    @After
    public void finish() {
        // finish is also called at the end of each loop pass; closeScreen sets screen to null so
        // @After does not close it twice.
        if (screen != null) {
            closeScreen();
        }
        if (Host.audioService != null) {
            Host.audioService.onDestroy();
        }
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition only finds rows that have been laid out, so the window
        // is laid out again first.
        layout();
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private void tap(int position) throws Exception {
        row(position).performClick();
        Host.runServices();
    }

    private void click(int id) throws Exception {
        a.findViewById(id).performClick();
        Host.runServices();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) throws Exception {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.runServices();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    private ColorFilter shuffleTint() {
        // The shuffle indicator shows its mode only through its color filter, so two filters are
        // compared to tell on from off.
        return ((ImageButton) a.findViewById(R.id.indicator_shuffle)).getColorFilter();
    }

    private static AudioService.State state() {
        return Host.audioService.getState();
    }

    private static int current() {
        return Host.audioService.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tapPlaysTheRowAndTheControlsShowIt() throws Exception {
        for (Class<?> cls : SCREENS) {
            start(cls);
            tap(0);
            Host.idleFor(100);
            assertEquals(AudioService.State.Playing, state());
            assertEquals(rowTitle(0), text(R.id.track_title));
            assertEquals(View.VISIBLE, visibility(R.id.pause));
            assertEquals(View.GONE, visibility(R.id.play));
            // At 100 ms into a 1500 ms track, current time is 0:00 and total is 1500 / 1000 = 1 s,
            // which is 0:01; after another 1000 ms, 1100 ms is also 0:01.
            assertEquals("0:00", text(R.id.time_current));
            assertEquals("0:01", text(R.id.time_total));
            Host.idleFor(1000);
            assertEquals("0:01", text(R.id.time_current));
            finish();
        }
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        for (Class<?> cls : SCREENS) {
            start(cls);
            tap(0);
            Host.idleFor(500);
            click(R.id.pause);
            assertEquals(AudioService.State.Paused, state());
            assertEquals(View.VISIBLE, visibility(R.id.play));
            // While paused, the current time blinks: its visibility changes within 500 ms and is
            // back to the same value after another 500 ms.
            int shown = visibility(R.id.time_current);
            Host.idleFor(500);
            assertNotEquals(shown, visibility(R.id.time_current));
            Host.idleFor(500);
            assertEquals(shown, visibility(R.id.time_current));
            int position = Host.audioService.getCurrentPosition();
            click(R.id.play);
            Host.idleFor(100);
            assertEquals(AudioService.State.Playing, state());
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
            assertEquals(View.VISIBLE, visibility(R.id.pause));
            // 500 ms had played before the pause, so the saved position is at least 500, and it
            // must have grown after play resumes.
            assertTrue(position >= 500 && Host.audioService.getCurrentPosition() > position);
            finish();
        }
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringRows() throws Exception {
        for (Class<?> cls : SCREENS) {
            start(cls);
            tap(0);
            Host.idleFor(100);
            click(R.id.next);
            Host.idleFor(100);
            assertEquals(1, current());
            assertEquals(AudioService.State.Playing, state());
            assertEquals(rowTitle(1), text(R.id.track_title));
            click(R.id.prev);
            Host.idleFor(100);
            assertEquals(0, current());
            assertEquals(rowTitle(0), text(R.id.track_title));
            finish();
        }
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        for (Class<?> cls : SCREENS) {
            start(cls);
            int last = Host.audioService.getPlaylist().size() - 1;
            // With repeat off, the last track ends at 1500 ms, before the 1600 ms wait is over,
            // and playback stops.
            menu(R.id.repeat_mode_off);
            tap(last);
            Host.idleFor(1600);
            assertEquals(AudioService.State.Stopped, state());
            assertEquals(View.VISIBLE, visibility(R.id.play));

            // One tap on the repeat indicator repeats the track: row 1 starts again after its end.
            // A second tap wraps from the last row to row 0.
            click(R.id.indicator_repeat);
            tap(1);
            Host.idleFor(1600);
            assertEquals(AudioService.State.Playing, state());
            assertEquals(1, current());
            assertEquals(rowTitle(1), text(R.id.track_title));

            click(R.id.indicator_repeat);
            tap(last);
            Host.idleFor(1600);
            assertEquals(AudioService.State.Playing, state());
            assertEquals(0, current());
            assertEquals(rowTitle(0), text(R.id.track_title));
            // Repeat is reset to off so the next screen's pass starts from the same mode.
            menu(R.id.repeat_mode_off);
            finish();
        }
    }

    @Test
    public void shuffleIndicatorAndMenuSetTheModeKeptAcrossRestarts() throws Exception {
        for (Class<?> cls : SCREENS) {
            start(cls);
            ColorFilter off = shuffleTint();
            click(R.id.indicator_shuffle);
            assertEquals(Playlist.PlaylistMode.SHUFFLE, Host.audioService.getShuffleMode());
            ColorFilter on = shuffleTint();
            assertNotEquals(off, on);
            // The screen is closed and reopened without Host.prepare, so the same service instance
            // must restore both the indicator tint and the checked menu item.
            closeScreen();
            open(cls);
            assertEquals(on, shuffleTint());
            assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());

            menu(R.id.shuffle_mode_off);
            assertEquals(Playlist.PlaylistMode.SEQUENTIAL, Host.audioService.getShuffleMode());
            closeScreen();
            open(cls);
            assertEquals(off, shuffleTint());
            assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
            finish();
        }
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() throws Exception {
        for (Class<?> cls : SCREENS) {
            start(cls);
            tap(0);
            Host.idleFor(100);
            // Pausing first keeps the position from moving on between the seek and the reading.
            click(R.id.pause);
            SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
            // The touch is 80% of the way along the track inside the padding, so the seek is to
            // 0.8 x 1500 = 1200 ms, checked within 50 ms.
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
            float y = bar.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            }
            Host.idleFor(10);
            int position = Host.audioService.getCurrentPosition();
            assertTrue("position " + position, Math.abs(position - 1200) < 50);
            assertEquals("0:01", text(R.id.time_current));
            finish();
        }
    }

    @Test
    public void stopInTheMenuStopsPlayback() throws Exception {
        for (Class<?> cls : SCREENS) {
            start(cls);
            tap(0);
            Host.idleFor(500);
            menu(R.id.stop);
            assertEquals(AudioService.State.Stopped, state());
            assertEquals(View.VISIBLE, visibility(R.id.play));
            assertEquals(View.GONE, visibility(R.id.pause));
            assertEquals("0:00", text(R.id.time_current));
            assertEquals("", text(R.id.track_title));
            finish();
        }
    }

    @Test
    public void aTrackThatFailsToPrepareReportsTheError() throws Exception {
        Host.prepare();
        // Preparing this source throws an IOException, so the tapped row must end in Stopped with
        // an error title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/remote_225940.ogg"),
                new IOException("refused"));
        open(Audio225940.class);
        tap(Host.audioService.getPlaylist().indexOf("http://localhost:8000/remote_225940.ogg"));
        Host.idleFor(100);
        assertEquals(AudioService.State.Stopped, state());
        assertEquals("Unable to play Morning Download", text(R.id.track_title));
    }

    @Test
    public void aFailingStreamIsRetriedUpToTheLimit() throws Exception {
        Host.prepare();
        final DataSource stream = DataSource.toDataSource("http://localhost:8000/stream");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(1500, 10);
            if (source.equals(stream)) {
                // Each playback of the stream fails 500 ms after it starts, while other sources
                // play normally.
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            }
            return info;
        });
        open(Audio226513.class);
        tap(Host.audioService.getPlaylist().indexOf("http://localhost:8000/stream"));
        Host.idleFor(600);
        // Trace: the first failure at 500 ms gives retry 1 by 600 ms; two more by 1600 ms give 3;
        // the failure after that, before 2200 ms, is not retried and playback stops, so 3 is the
        // limit.
        assertEquals(1, Host.audioService.retryCount);
        assertEquals(AudioService.State.Playing, state());
        Host.idleFor(1000);
        assertEquals(3, Host.audioService.retryCount);
        assertEquals(AudioService.State.Playing, state());
        Host.idleFor(600);
        assertEquals(3, Host.audioService.retryCount);
        assertEquals(AudioService.State.Stopped, state());
        assertEquals("Unable to play Live Radio", text(R.id.track_title));
    }

    @Test
    public void aReloadedPlaylistKeepsThePlayingTrack() throws Exception {
        start(Audio225940.class);
        tap(1);
        Host.idleFor(500);
        Playlist playing = Host.audioService.getPlaylist();
        String[] uris = {playing.getUri(2), playing.getUri(1)};
        String[] titles = {playing.getItem(2).title, playing.getItem(1).title};
        String[] types = {"asset", "asset"};
        // reloaded has the same id but lists the old tracks 2 and 1 in that order, so the playing
        // track, old index 1, is again at index 1.
        Playlist reloaded = new Playlist.PlaylistExpander(playing.id, playing.title)
                .addTracks(uris, titles, titles, types).build();
        Playlist other = new Playlist.PlaylistExpander("other", "").addTracks(uris, titles, titles, types).build();
        Playlist without = new Playlist.PlaylistExpander(playing.id, "").addTracks(
                new String[] {uris[0]}, new String[] {titles[0]}, new String[] {""}, new String[] {"asset"}).build();
        // A playlist with a different id, or with the same id but without the playing track, must
        // leave the current playlist in place.
        for (Playlist refused : new Playlist[] {other, without}) {
            AudioService.onPlaylistExpanded(refused);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(playing, Host.audioService.getPlaylist());
        }
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, Host.audioService.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(titles[1], Host.audioService.getNowPlayingText());
        assertEquals(AudioService.State.Playing, reloaded.state);
        // The reload keeps the player itself: the position is not reset below the 500 ms already
        // played.
        assertTrue(Host.audioService.getCurrentPosition() >= 500);
    }
}
