/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService. It uses an AudioCacheService for downloads when
 * one is held, and otherwise sends intents. The service reports back through local broadcasts.
 * AudioServiceReceiver turns these into seek bar, time, title and play/pause updates.
 * PlaylistManagerReceiver installs playlists that Audio226513_PlaylistManager loaded or expanded.
 * The playlist field is shared by the UI, the sync in onServiceConnected and
 * updateServicePlaylist, which replace the service copy only when isSamePlaylist matches. Shuffle
 * and repeat modes are kept in private preferences and reapplied to each new playlist.
 * Context-menu actions set system sounds after write-settings and storage permission checks, and a
 * managed dialog shows track info filled by background metadata tasks.
 */
package com.mivorio.dev341420.app706021;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for AudioListAdapter rows, so the indices that reach onItemClick and
 * onCreateItemContextMenu are positions in the full playlist.
 */
public class Audio226513
extends MivorioActivity
implements
    View.OnClickListener,
    AudioListAdapter.OnItemClickListener,
    AudioListAdapter.OnItemContextMenuListener
{
    /**
     * A single static instance shared by all instances of this activity; isParentReachable asks it
     * whether the parent can be reached, passing the "material" argument.
     */
    private static MivorioActivity.NavigationHelper reachabilityChecker =
        new MivorioActivity.NavigationHelper();

    private static boolean initialized = true;

    /**
     * Returned as the activity type for analytics by getActivityTypeForAnalytics.
     */
    protected static final String UA_EVENT_CATEGORY = "Audio";

    /**
     * A value of -1 means not resolved yet; onCreate fills it from AppDetails.getDefaultIndex, and
     * the share paths use it to get the app name when no track text is available.
     */
    int appTitleId = -1;

    // Stores pending item while asking for storage permission
    private int pendingType = -1;
    /**
     * A value of -1 in either field means nothing is pending. setAsSystemSound sets both before it
     * checks the storage permission. The dialog, cancel and result paths put them back to -1 once
     * the request is handled or declined.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Set only when onToolbarSwatchReady gets a real color (not -1), and painted onto the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Created with the activity, so runnables posted to it from metadata callbacks run on the
     * thread that owns the views, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Lowercases the category text and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE, as setAsRingtoneType does.
     */
    private String getRingtoneTypeLabel(int type) {
        int stringId = -1;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private Toast toast = null;
    /**
     * Reuses one Toast so that quick taps on the shuffle or repeat buttons replace the visible
     * message instead of queueing new ones. Null or empty text shows nothing. The toast is first
     * created with empty text and then given the real text on each call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null){
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Rebuilds the whole bottom player from the service. When the service is playing this
     * playlist, it enables the seek bar, copies the duration and position, formats both times, and
     * starts the once-a-second progress loop if audio is playing. In every other case it resets
     * everything to 0:00 and the no-track title, and redraws the list so no row stays highlighted.
     */
    private void updatePlayerControls() {
        // Get and update seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up again on each call because onStop sets the seekBar field to
        // null.
        if (seekBar != null) {
            // Playing another playlist counts as not playing here, so the controls never show the
            // progress of a list the user is not looking at.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Set max position on seek bar
                    int maxPosition = audioService.getDuration();
                    // The maximum uses the same units as getCurrentPosition and seekTo, so seek
                    // bar progress values can be passed straight back to the service.
                    seekBar.setMax(maxPosition);
                    // Set track title
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when the title view is not cached yet, no
                        // status has been set, or the no-track text is showing. This keeps a
                        // stream title or an error message that a broadcast has already set.
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // Set current position
                    String label;
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service cannot report one, so the bar goes to 0
                    // and the label to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        label = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        label = "0:00";
                    }
                    setTimeCurrent(label);
                    // Set length
                    label = "0:00";
                    int length = audioService.getDuration();
                    // A length of -1 leaves the total label at "0:00"; otherwise, for example, a
                    // length the formatter renders as "3:25" is shown.
                    if (length != -1)
                        label = TimeFormatter.format(length);
                    setTimeTotal(label);
                    // Start delayed runnable
                    if (audioService.isPlaying()) {
                        // One post is enough to start the loop, because progressRunnable posts
                        // itself again while the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. It reacts only to drags by the user,
                // ignoring the progress changes made in code, and it seeks only while this
                // playlist is still the one playing, though the time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, 
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            AudioService playerService = audioService;
                            if (playerService != null) {
                                // Only seek if the service is playing this playlist
                                if (isPlayingCurrentPlaylist())
                                    playerService.seekTo(progress);
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Updated on every pass through this branch, prepared or not.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                // Reached when no service is bound yet or when the service is on another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                String status = getString(R.string.no_track);
                setTrackTitle(status);
                stopBlinking();
                // Remove highlight color from recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing lets the adapter drop the playing-row highlight. recyclerView is
                // assumed set, since onCreate assigns it before any service callback.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service, the UI playlist and a matching service playlist all exist.
     * Broadcast handling, the play/pause buttons, the seek bar and prev/next routing all depend on
     * this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTimeCurrent(String time) {
        // The view is looked up lazily and cached; if the layout has no such view the call does
        // nothing.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void setTimeTotal(String time) {
        // Looked up lazily and cached like the current-time view.
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; every use checks it for
     * null first.
     */
    private AudioService audioService = null;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart binds only when
     * neither flag is set. onStop unbinds when either is set and clears both, so a bind still in
     * progress is also undone.
     */
    private boolean bindRequested = false;
    /**
     * Bridges the bound AudioService to the UI. On connect it refreshes the controls, reconciles
     * the activity's playlist with the service's playlist, runs any pending auto-play, and
     * repaints the mode icons. On disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is unwrapped through its service holder; later code checks audioService
            // for null in case the holder returns none.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            // Controls are refreshed before the playlist sync, so any auto-play below starts from
            // a consistent UI.
            updatePlayerControls();
            // Start blinking status bar
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                // Blinking the current time marks a paused track of this playlist when the screen
                // returns.
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            // Sync playlist with service
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty version of this playlist, the
                // activity adopts the service's object so both share one current index and state,
                // and the adapter is pointed at it. When the service playlist is null or empty,
                // the activity's playlist is pushed into the service. A different non-empty
                // service playlist is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service playlist as the current playlist
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            AudioListAdapter audioAdapter =
                                (AudioListAdapter)adapter;
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Update service with currently loaded playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                }
                // Start pending auto-play
                if (autoPlayTrack >= 0) {
                    // Auto-play runs only after the playlist is in the service. An explicit track
                    // from the launching intent wins over autoPlayPending, which starts track 0.
                    // Both are cleared so a later reconnect does not replay.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat icons
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True between onServiceConnected and onServiceDisconnected of cacheConnection.
     */
    private boolean cacheServiceBound;
    /**
     * The cache file names must be set before the cache service is used for lookups. playlistLoader
     * is dropped on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheServiceBound = true;
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio226513_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * SHUFFLE keeps the current drawable and uses the full tintColor. SEQUENTIAL and any other
     * mode reset the shuffle drawable and use the dimmer secondaryTintColor. The filter is applied
     * once at the end, in SRC_IN mode, so only the icon's shape takes the color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int colorFilter = secondaryTintColor;
            switch (mode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                colorFilter = tintColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Exactly one of play and pause is visible. "Playing" counts only when the service is playing
     * this playlist, so a track from another playlist still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (playing) {
                visibility = View.GONE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            int visibility = View.VISIBLE;
            if (!playing) {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryTintColor, ONE_TRACK the repeat-one icon in
     * tintColor, and ALL_TRACKS the plain icon in tintColor. The last setColorFilter call decides
     * the tint in every branch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int colorFilter = secondaryTintColor;
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = secondaryTintColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorFilter = tintColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                colorFilter = tintColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the UI playlist and, separately, to the service's playlist. The service
     * copy is shuffled only when its order differs from the UI playlist's. When both fields hold
     * the same object after a sync, that object is therefore shuffled once, not twice. The mode is
     * then saved under PLAYLIST_MODE. A toast appears only when text is given: the indicator
     * button passes text, while the menu passes null.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastText) {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Force creation of shuffle playlist if service playlist does not
            // contain the UI playlist.
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameOrder(playlist)))
                servicePlaylist.shuffle();
        } 
        updateShuffleIcon(mode);
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode first, then the UI playlist, and the mode is saved under
     * REPEAT_MODE so getSavedRepeatMode and new playlists pick it up.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * A private preferences file named after the activity holds the shuffle and repeat modes. The
     * list scroll position uses getPreferences, which is a separate store.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev341420.app706021.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistLoader playlistLoader;
    private AudioCacheService audioCacheService = null;

    /**
     * Copies the service position to the seek bar and label, and posts itself again every 1000 ms
     * while the service is playing. It stops once playback stops, or once onStop sets seekBar to
     * null, which ends the loop after the screen is left.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;
            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setTimeCurrent(TimeFormatter.format(progress));
            }
            else {
                // In this branch the position is -1; the seek bar clamps it to its minimum, and
                // the label shows "0:00".
                seekBar.setProgress(progress);
                setTimeCurrent("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000L);
        }
    };

    /**
     * The last text passed to setTrackTitle. It is compared with the no-track string to decide
     * whether a new title may replace it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; nothing shown here
     * reads it.
     */
    private boolean retainingConfig;

    /**
     * Expands the refresh item's action view to show progress. If the options menu has not been
     * created yet, it only sets progressPending, and onCreateOptionsMenu calls this method again
     * once refreshItem exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the progress view when the item exists, and always clears the pending flag so a
     * later menu creation does not restart progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Toggled by each run of the blink runnable; the current-time view is shown while it is true
     * and hidden while it is false.
     */
    private boolean blinkVisible = false;
    /**
     * While started, the Blinker runs this runnable to flip the current-time label between visible
     * and invisible; the label blinks while this playlist is paused.
     */
    private Blinker blinkHandler = new Blinker(new Runnable(){
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ? 
                                View.VISIBLE : 
                                View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Forces the label back to VISIBLE, so stopping in the middle of a blink never leaves the time
     * hidden. Nothing happens before the time view has been cached.
     */
    private void stopBlinking() {
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Default tint for the controls until applyToolbarTheme derives one from the toolbar theme or
     * swatch.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarTheme
     * recomputes it from tintColor.
     */
    private int secondaryTintColor = 0xdfffffff;

    // Checks whether the cached file with the given name exists on disk
    private boolean cacheFileExists(String fileName) {
        // Returns false without a cache service or with a null or empty name, so CacheSyncTask
        // treats such entries as missing files.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A background pass that reconciles the cache service's entries for each playlist item with
     * the files on disk and with the current playback state. The activity field must be set before
     * execute. The task reads the activity's playlist and services from its worker thread, returns
     * whether anything changed, and has the list redrawn if so.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; it has to be assigned before the task
         * runs.
         */
        Audio226513 activity;
        @Override
        protected void onCancelled() {
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever an entry's flag or status is changed, so onPostExecute redraws the list
            // only when something differs.
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = ConnectivityUtil.canUseStorage();
                boolean canDownload = ConnectivityUtil.canDownload();
                // With a service, play statuses are reconciled as well as files; without one, the
                // else branch only checks saved files.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = 
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Get currently playing item
                    AudioItem currentItem;
                    // When another playlist is playing, an empty item stands in, and the
                    // current-song updates below are also gated by playingCurrentPlaylist.
                    if (playingCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // Identifies the row the service is on, so its PLAYING, STREAMING or
                            // PAUSED status is set instead of reset.
                            boolean isCurrentSong = item.matches(currentItem);
                            // Update cache item
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                                // A saved entry whose file is gone loses its saved flag. When
                                // storage is unavailable the file counts as gone too.
                                if (cacheItem.saved) {
                                    boolean keep =
                                        storageAvailable ?
                                        activity.cacheFileExists(cacheItem.fileName) : 
                                        false;
                                    if (!keep) {
                                        // If download file was deleted, reset to not downloaded
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry goes back to NONE when its file is
                                    // missing, and is marked saved when the file is there; either
                                    // way the entry changed.
                                    boolean keep =
                                        storageAvailable ?
                                        activity.cacheFileExists(cacheItem.fileName) : 
                                        false;
                                    if (!keep) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    modified = true;
                                }

                                // Wifi is online, start downloading queued entries
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads start only when ConnectivityUtil allows
                                // downloading, and only for remote items that are not live
                                // streams.
                                if (canDownload &&
                                    status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() &&
                                            !item.source.isStream()) {
                                        // Start caching
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                // Reset playing or streaming status of tracks that are not playing
                                else if ((status == CacheItem.Status.PLAYING ||
                                            status == CacheItem.Status.STREAMING) &&
                                        (!playingCurrentPlaylist || !isCurrentSong)) {
                                    // A PLAYING or STREAMING status left on a row that is not the
                                    // service's current track (or that belongs to a playlist that
                                    // is not playing) becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }

                            // The row the service is on takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change when stopped.
                            if (playingCurrentPlaylist && isCurrentSong) {
                                // Reset stream status of current song
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status status = CacheItem.Status.PLAYING;
                                    if (activity.audioService.isStreaming())
                                        status = CacheItem.Status.STREAMING;
                                    activity.audioCacheService.setItemStatus(uri, status);
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run, so play statuses stay as
                    // stored.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean keep =
                                        storageAvailable ?
                                            activity.cacheFileExists(cacheItem.fileName) : 
                                            false;
                                    // If download file was deleted, reset to not downloaded
                                    if (!keep) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean keep =
                                        storageAvailable ?
                                            activity.cacheFileExists(cacheItem.fileName) : 
                                            false;
                                    if (!keep) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }

                }
            }   
            // The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(modified);
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // Skipped after cancellation; onStop cancels cacheTask, so a pass that finishes after
            // the screen stops does not redraw the list.
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } 
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A stream URL compared by hasNewBadHtml; a stream whose URL equals it skips the network
     * lookup and shows only the item's own data. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The trackInfo fields hold the text for the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and prepareTrackInfoDialog
     * hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The inflated dialog content; onSaveInstanceState reads its scroll view to remember the
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the user closes the dialog with OK or cancels it. onCreate
     * uses it to decide whether to reload the playlist at once.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up while the progress dialog shows. It is saved as a
     * Parcelable so a lookup cut short by recreation is restarted.
     */
    AudioItem pendingItem;
    int trackInfoScrollY;
    /**
     * The running metadata lookup, kept so onDestroy and cancelling the progress dialog can stop
     * it.
     */
    MetadataTask metadataTask;
    /**
     * Obtained in onCreate; onStart relies on it to register all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the resource arrays list tracks that Audio226513_PlaylistManager must expand.
     * Expandable playlists are loaded, saved and re-expanded through the manager, while plain ones
     * are built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Requests play from track 0 once both the service and the playlist are ready;
     * onServiceConnected and refreshPlaylistView clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Remembers that refresh progress should show once the menu item exists; it is carried across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item; it is set for expandable playlists and carried across
     * recreation.
     */
    private boolean refreshNeeded;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private Playlist playlist;
    private SeekBar seekBar;

    /**
     * Assigned in onCreate and used without null checks by the service callbacks, the receivers
     * and playTrack.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    // Tells player to auto-play the specified track if possible
    private int autoPlayTrack = -1;

    /**
     * These four flags gate the matching context-menu entries in onCreateItemContextMenu and their
     * handling in onContextItemSelected; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Controls whether the options menu keeps the share item as an always-visible action.
     */
    private boolean shareActionEnabled = true;

    /**
     * Null until onCreateOptionsMenu finds the refresh item; stays null when refreshNeeded is
     * false, so progress requests are deferred.
     */
    private MenuItem refreshItem;

    /**
     * Registered in onStart and unregistered in onStop. It maps service broadcasts to UI changes,
     * and drops all of them while the service is on another playlist, so a different playlist's
     * playback never moves these controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context, 
                Intent intent)  
        {
            String action = intent.getAction();
            // If current playlist is not playing, ignore change events
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev341420.app706021.broadcast.STATE_CHANGED".equals(action)) {
                // Adjust control states based on state
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app706021.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown name, so the STATE_CHANGED broadcast
                // must carry a valid AudioService.State name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the title unless it shows the no track text
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(EMPTY_TRACK_TITLE);
                        break;
                    case Playing:
                        // A full refresh reads the new duration and restarts the progress loop.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The pause button gives way to play and the time starts blinking; Playing,
                    // Preparing and Stopped each call stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking status bar
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;
                    case Preparing:
                        // The now-playing text is shown and pause is offered while preparing,
                        // before any position exists.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                // Refresh the list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so the highlight and status icons follow
                // playback.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app706021.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts reach the bar only while it is cached, which is between
                // onStart's refresh and onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev341420.app706021.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev341420.app706021.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, new text
                // blanks the title unless the title already shows the no-track string. For
                // example, with "Song A" showing after a stop, a broadcast of "Song B" sets the
                // title to "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    // Clear the title unless it shows the no track text
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev341420.app706021.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing for now
            }
            else if ("com.mivorio.dev341420.app706021.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * statusText is recorded even when no title view can be found, so the text still decides later
     * title replacements and is saved with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Ends a lookup: it clears the task fields at once, then on the handler thread removes the
     * progress dialog, fills the trackInfo fields and shows the track info dialog. Artist, album
     * and year are always blanked here, so only the title, the stream lines and the description
     * can appear.
     */
    void showTrackInfo(final AudioItem item, final LoadResult trackInfo) {
        metadataTask = null;
        pendingItem = null;

        // Update title in dialog window
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // With stream data, the title becomes the item title, a blank line and the
                    // current song title. Without it, only the item title and description are
                    // used.
                    if (trackInfo != null &&
                             trackInfo != LoadResult.empty()) {
                        // Internet stream or music file
                        String lineFeed = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = 
                                item.title + lineFeed + lineFeed +
                                trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        // A status of 0 reads as offline; any other value reads as online.
                        if (trackInfo.status == 0)
                            status = getString(R.string.metadata_status_offline);
                        else
                            status = getString(R.string.metadata_status_online);

                        // Builds one line each for status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast = 
                            status + lineFeed +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + lineFeed +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + lineFeed +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + lineFeed +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        // No metadata retrieved - use data in audioItem
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so that onPrepareDialog fills the dialog
                    // from the new fields.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * True for any non-null URL that differs from lastBadHtml; when lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean hasNewBadHtml(String urlString) {
        return urlString != null &&
            !urlString.equals(lastBadHtml);
    }

    /**
     * Binds the player service once and registers the three local receivers. Each guard prevents a
     * second bind or registration if onStart runs again before onStop. The controls are then
     * refreshed, which shows the no-track state until onServiceConnected arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            // Set before bindService so that a bind already in progress counts as a bind for the
            // guards here and in onStop.
            bindRequested = true;
            // Start and bind to the audio service
            Intent audioIntent = new Intent("com.mivorio.dev341420.app706021.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev341420.app706021.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and the START action lets the
            // service tell this bind apart.
            bindService(audioIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Setup the broadcast receiver from the audio service
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver handles; an action not added
            // here never reaches it.
            IntentFilter intentFilter = 
                new IntentFilter("com.mivorio.dev341420.app706021.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app706021.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app706021.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app706021.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app706021.broadcast.ERROR");
            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = 
                new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver,
                    intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = 
                new IntentFilter("com.mivorio.dev341420.app706021.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app706021.SetRingtoneService.ERROR");
            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = 
                new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    setRingtoneReceiver,
                    intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = 
                new IntentFilter("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = 
                new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        intentFilter);
            }
        }

        // Runs before the service connection arrives, so it resets the controls to their idle
        // state.
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running. It then cancels the cache
     * pass, unbinds, unregisters all receivers, and drops cached views so the next start looks
     * them up again. Clearing seekBar also ends the progress loop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio226513_PlaylistManager.isSaving(this))
                savePlaylistService();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The flags are cleared after unbinding so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clear various references to the current list
        trackTitleView = null;
        // With seekBar null, progressRunnable returns on its next run instead of posting itself
        // again.
        seekBar = null;
        // Stop any ongoing progress
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Picks up work the manager finished while the activity was stopped: an expanded status
        // means the tracks must be expanded again, and a saved status reloads the file if it is
        // under 86,400,000 ms (24 hours) old.
        if (playlistExpandable) {
            AdHelper.refresh();
            LoadStatus status = Audio226513_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED)
                loadPlaylistService(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshPlaylistView can restore it after
        // a reload or recreation.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // If getting track info, cancel the operation
        if (metadataTask != null) {
            // Cancelling first stops a late result from posting a dialog to a destroyed activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // Only the reference is dropped; unbinding happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int displayRotation = -1;
    /**
     * Request code 50 matches the one requestWriteSettingsPermission passes to
     * startActivityForResult. If the user granted write access, the stored sound request resumes;
     * otherwise it is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 &&
                        pendingTrackIndex != -1)
                    setAsSystemSound(pendingType, pendingTrackIndex);
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 there is no runtime check, so writing settings is always allowed there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package and comes back through onActivityResult; Cancel or dismissing the dialog clears the
     * stored request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch settings dialog
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                    "package:com.mivorio.dev341420.app706021"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    } }, 
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no phone; a missing
     * TelephonyManager counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * The menu item id carries the track index and the group id selects the action. Groups 1 to 4
     * and 6 come from onCreateItemContextMenu. An index of -1 or an unknown group goes to the
     * superclass, and every other case reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
            // The sound actions check write-settings access first; setAsSystemSound then checks
            // storage access, so a request may pass through two permission prompts.
            case 1:  // Ringtone
                if (ringtoneMenuEnabled) {
                    // Check if app can write to system settings
                    if (canWriteSettings()) {
                        setAsSystemSound(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:  // Set as notification sound
                if (notificationMenuEnabled) {
                    // Check if app can write to system settings
                    if (canWriteSettings()) {
                        setAsSystemSound(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:  // Set as alarm sound
                if (alarmMenuEnabled) {
                    // Check if app can write to system settings
                    if (canWriteSettings()) {
                        setAsSystemSound(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // Share item
                if (shareMenuEnabled) {
                    String msg = "";
                    intent = null;
                    // The share text falls back to the app name when the track yields no text; a
                    // missing playlist or item shows an error toast and starts nothing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                String appTitle = AppDetails.getName(this, appTitleId);
                                msg = getString(R.string.listening_to, appTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:  // Track Info
                // Both branches only record the item and show the progress dialog; onPrepareDialog
                // chooses the lookup for streams or files.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.source.isStream()) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                        else {
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                }
                return true;
            case 11: // Queue to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Queueing applies only to remote items that are not live streams; any other
                    // item falls through without action.
                    if (audioItem != null && audioItem.isRemote()) {
                        // Create intent to start playing
                        if (!audioItem.source.isStream()) {
                            // Random request code to differentiate calling intents
                            int requestCode = RequestCodes.next();
                            // The PLAY intent is wrapped in a PendingIntent and handed to the
                            // cache, which can then start playback of this track, in this
                            // playlist, after the download.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev341420.app706021.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev341420.app706021.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev341420.app706021.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.mivorio.dev341420.app706021.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.mivorio.dev341420.app706021.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio226513_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev341420.app706021.extra.TITLE", title);
                            }
                            // Attach playlist load intent
                            Intent loadIntent =
                                Audio226513_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            // The load intent lets the player reload the saved playlist file. It
                            // uses its own request code so its PendingIntent does not match the
                            // play PendingIntent.
                            PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev341420.app706021.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent startPlaying = 
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (startPlaying != null) {
                                // When no cache service is held, the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                                // attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, 
                                        startPlaying);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev341420.app706021.AudioCache.action.DOWNLOAD",
                                                                    null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev341420.app706021.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY_INTENT", startPlaying);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            case 12: // Download to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.source.isStream()) {
                            // Like queueing but without auto-play; without a cache service, a
                            // DOWNLOAD intent with AUTOPLAY false is sent instead.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev341420.app706021.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app706021.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 13: // Cancel download
                // Cancelling needs the cache service held here; without it, nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14: // Play
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                // Pause and Stop act only when the index is the current track of the playlist the
                // service is playing; otherwise the menu item does nothing.
                if (audioService != null && playlist != null && 
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17: // Stop
                if (audioService != null && playlist != null && 
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18: // Clear the saved position
                // Resetting the position of the current track also seeks the player to 0. For any
                // other track, only the stored progress is reset, and only when a cache service is
                // held.
                if (audioService != null && playlist != null) {
                    boolean clear = false;
                    boolean playingCurrent = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        // Stop playback
                        playingCurrent = true;
                        clear = true;
                    }
                    else if (audioCacheService != null) {
                        clear = true;
                    }
                    if (clear) {
                        if (playingCurrent) {
                            audioService.retryCount = 0;
                            audioService.setKeepPosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        // Without an adapter the case breaks out and still reports the item as
                        // handled.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // Remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a cache service the removal goes out as a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        else {
                            intent = new Intent("com.mivorio.dev341420.app706021.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app706021.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Cases that break out of the switch still report the menu item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: the broadcast manager, the inflated player controls, the button
     * listeners, the list and its layout manager, and any saved state. It then either starts
     * loading or expanding the playlist through the manager, or builds a plain playlist directly.
     * Ads, display rotation and toolbar tint come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio226513_activity_title);

        // Set up player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls are inflated before the play and pause buttons are looked up below. An
            // inflated id of NO_ID keeps the layout's own root id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add click handlers for buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null){
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null){
            button.setOnClickListener(this);
        }

        recyclerView = 
            (RecyclerView)findViewById(R.id.recycler);

        // Row changes never resize the list itself, so the RecyclerView can skip relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = 
            new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get application info
        if (appTitleId == -1) {
            appTitleId = AppDetails.getDefaultIndex(this);
        }

        // Restore state if it's being restored
        boolean pendingTrackInfo = false;
        // The restored values are read before the playlist decision below, because a track info
        // dialog being shown or looked up forces an immediate reload.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); 
            pendingTrackInfo = showingTrackInfo;
            // These keys must match the ones onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html"); 
            pendingItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"); 
            if (pendingItem != null)
                pendingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent can ask for a track to start; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is already loading, no new request is made; its broadcast will deliver
        // the playlist.
        if(!Audio226513_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                        R.array.Audio226513_track_types,
                        R.array.Audio226513_track_files);
            if (playlistExpandable) {
                refreshNeeded = playlistExpandable;
                long maxAge = 0;
                // Load the playlist - after an orientation change with track info,
                // get playlist immediately (max age = 0).  Otherwise, get playlist
                // as needed once per 24 hours.
                if (!showingTrackInfo &&
                        !pendingTrackInfo)
                    maxAge = 24 * 60 * 60 * 1000L;
                // maxAge 0 forces a fresh load after recreation with track info. Otherwise a saved
                // file younger than 24 * 60 * 60 * 1000 = 86,400,000 ms is reused.
                loadPlaylistService(maxAge);
            }
            else {
                // A playlist that needs no expansion is built from the resource arrays and asset
                // path, with the saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.assetPath = 
                    "Audio226513/playlist_706021_341420_226513";
                Playlist.PlaylistExpander resourceExpander =
                    expander.addTracks(
                            this,
                            R.array.Audio226513_track_files, 
                            R.array.Audio226513_track_titles,
                            R.array.Audio226513_track_descriptions,
                            R.array.Audio226513_track_types);
                resourceExpander.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                // The id is the class name, the same one expandPlaylist gives, so both ways of
                // building produce the same playlist id.
                resourceExpander.id = Audio226513.this.getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            // Activity was off-screen while playlist was loading, but activity
            // is being recreated
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = 
                    Playlist.isExpandable(this,
                            R.array.Audio226513_track_types,
                            R.array.Audio226513_track_files);
            // On a fresh start expandability is computed again here; after recreation it came from
            // saved state. A running expansion shows refresh progress, deferred until the menu
            // exists.
            if (Audio226513_PlaylistManager.isExpanding(this)) {
                // Show progress of track retrieval
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = 
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Retrieve rotation so it can be detected during orientation change
        Display display = 
            ((WindowManager)getSystemService
             (Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the text color from the toolbar theme, since no swatch has arrived yet.
        applyToolbarTheme(-1);
    }

    /**
     * Sets a track as ringtone (type 1), notification sound (type 2) or alarm (type 3) once
     * external storage may be written. The type is also the permission request code, which is how
     * onRequestPermissionsResult maps the result back. Without permission it asks, after an
     * explanation dialog when the platform suggests one; with permission it applies the sound and
     * clears the pending request.
     */
    private void setAsSystemSound(int type, int trackIndex) {
        // Set pending parameters in case user has to grant
        // permission.
        pendingType = type;
        pendingTrackIndex = trackIndex;

        // Ask for permission
        if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch(buttonId) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(Audio226513.this,
                                            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            } }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, 
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // For example, type 2 becomes RingtoneManager.TYPE_NOTIFICATION; an unknown type does
            // nothing except clear the pending request.
            switch (type) {
            case 1:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], 
            int[] grantResults) 
    {
        // Request codes 1 to 3 mirror the sound types. A denial or cancelled request, which gives
        // empty results, simply drops the request.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, that the index is valid, that the item is
     * not a live stream, and, for ringtones, that the device has a phone. Each failure shows a
     * toast. The work itself is then handed to SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setAsRingtoneType(int trackIndex, int type) {
        // Get track location
        boolean canWrite = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Storage must be mounted read-write; MEDIA_MOUNTED_READ_ONLY fails this check too.
        if (!canWrite) {
            String error = getString(R.string.unable_to_set_no_external_storage, 
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            // Check if index is in range
            if (playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);
            // An out-of-range index leaves audioItem null and ends with the could-not-get-item
            // toast.
            if (audioItem != null) {
                // Check if audio item refers to a live stream
                if (audioItem.source.isStream()) {
                    String error = 
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));    
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without one.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // Set as ringtone asynchronously
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The service does the slow file work off the UI thread.
                intent.putExtra("com.mivorio.dev341420.app706021.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra("com.mivorio.dev341420.app706021.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.dev341420.app706021.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio226513_PlaylistManager to expand the track resources into a full playlist and save
     * it afterwards. The unexpanded playlist, carrying the saved modes and the class-name id, is
     * placed in the manager before the service starts. Refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        // Start task to expand entries into individual tracks
        Intent intent = 
            new Intent("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.action.EXPAND", 
                    null,
                    this.getApplicationContext(), 
                    Audio226513_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.assetPath =
            "Audio226513/playlist_706021_341420_226513";
        expander.creationMode =
            Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = Audio226513.this.getClass().getName();

        // The manager reads the playlist from this static slot, so it must be set before
        // startService.
        Audio226513_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio226513_track_files);
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio226513_track_titles);
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio226513_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio226513_track_types);
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", 
                PLAYLIST_FILE_NAME);
        // Saving after expansion is why the PLAYLIST_EXPANDED handler, unlike PLAYLIST_LOADED,
        // does not call savePlaylistService.
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service to expand the playlist
        startService(intent);

        startRefreshProgress();
    }

    private void savePlaylistService() {
        Intent intent =
            new Intent("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.action.SAVE", 
                    null,
                    this,
                    Audio226513_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", 
                PLAYLIST_FILE_NAME);
        // Set current (potentially expandable) playlist
        Audio226513_PlaylistManager.setCurrentPlaylist(playlist);
        // The service starts only after the static playlist is set, so it saves the playlist as it
        // is now.
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
     * missing or too old, and the latter triggers expandPlaylist. A maxAgeMillis of 0 rejects any
     * saved file.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent =
            new Intent("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.action.LOAD",
                    null,
                    this, 
                    Audio226513_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", 
                PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, passing the activity as all three listeners, or hands the
     * existing adapter the current playlist. It then scrolls to the saved position and runs any
     * pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter audioListAdapter =
                new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist, 
                        R.layout.audio_list_row_audio226513);
            recyclerView.setAdapter(audioListAdapter);
        }
        else {
            AudioListAdapter audioListAdapter =
                (AudioListAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null)
                audioListAdapter.setPlaylist(playlist);
        }

        // Must be completely created to scroll list
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // The saved listIndex is the first fully visible row from savePlaylistPosition; 0 is
            // used when none was saved.
            int listIndex = sharedPref.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // If an auto-play track was requested, play it unless the
            // service is already playing.
            if (autoPlayTrack >= 0) {
                // Auto-play starts only when the player is stopped, or paused on a different
                // playlist. For example, with this playlist paused in the service, nothing
                // restarts and the request is dropped.
                boolean playingCurrentList = 
                    playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                if (stopped ||
                        (audioService.isPaused() && !playingCurrentList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playingCurrentList = 
                    playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                if (stopped ||
                        (audioService.isPaused() && !playingCurrentList))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so the result is non-null whenever the
     * preferences exist. valueOf throws if the stored text is not a RepeatMode name. The fallback
     * to the playlist, then the service, then OFF runs only when no preferences are returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            result = 
                Playlist.RepeatMode.valueOf(
                    sharedPref.getString(
                        "REPEAT_MODE", 
                        Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same scheme as getSavedRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode result = null;
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            result =
                Playlist.PlaylistMode.valueOf(
                    sharedPref.getString(
                        "PLAYLIST_MODE",
                        Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return result;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is used, so a row cut off at the top is not restored
            // half hidden.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView.NO_POSITION (-1) occurs when no row is fully visible, for example in an
            // empty list; the position is then stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor= sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's state name and current index are stored next to the
                        // scroll position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }
        }
    }

    /**
     * Chooses the control tint and paints the buttons and labels. A textColor of -1 means the
     * color is taken from the toolbar theme; if no theme is set, the existing tint stays. An
     * opaque white color has the int value -1, so it also takes the theme path. secondaryTintColor
     * starts equal to the tint and is replaced by the theme's secondary text color when a theme
     * exists.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int currentTheme = ThemeUtils.getThemeId(this,
                    R.attr.toolbar_theme);
            if (currentTheme != 0) {
                // Toolbar does not exist yet, so take the color from the toolbar theme
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.obtainTheme(this, currentTheme));
                tintColor = textColor;
            }
        }
        else {
            tintColor = textColor;
        }

        secondaryTintColor = tintColor;
        int currentTheme = ThemeUtils.getThemeId(this,
                R.attr.toolbar_theme);
        if (currentTheme != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainTheme(this, currentTheme),
                    tintColor);
        }

        // Play, pause, prev, next and both time labels use the main tint; the shuffle and repeat
        // indicators use the secondary tint, which updateShuffleIcon and updateRepeatIcon raise to
        // the main tint when a mode is active.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryTintColor,
                    PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryTintColor,
                    PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state and the playlist flags.
     */
    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(instanceState);

        // pendingItem is written only when a lookup is running; onCreate treats its presence as a
        // lookup to restart.
        if (pendingItem != null)
            instanceState.putParcelable("GettingTrackInfo", pendingItem); 

        instanceState.putString("LastBad7Html", lastBadHtml); 
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo); 
        // The scroll offset is read from the live dialog; when the dialog is not showing, the
        // value from the last showTrackInfo or restore is not written.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);
        instanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        instanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    /**
     * Supplies the audio_main layout as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return UA_EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio226513_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = 
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared reachability checker.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Hands a loaded playlist to the service, keeping the playing track and state
    private void updateServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.sync runs before the comparison.
                Playlist.sync();
                // The retrieved playlist could be the same as the
                // current playlist if no changes were saved.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A loaded playlist that is not a version of the service's playlist returns
                    // early: the service keeps its list and retryCount is not reset.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    // Preserve playing status when updating service playlist with
                    // new version of playing playlist
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    // The new list's current index is found by trying three matches in order. The
                    // first keeps the old index when the service's own item at that index is the
                    // track playing. Next comes indexOf on the playing item, and then indexOf on
                    // its URI. For example, with no current index (-1) and a playing item whose
                    // URI appears at position 5 of the new list, the first two fail and index 5
                    // becomes current.
                    int newIndex = -1;
                    if (oldIndex != -1 &&
                            AudioItem.areSame(
                                servicePlaylist.getItem(oldIndex),
                                audioService.getCurrentItem())) {
                        // Direct match
                        newIndex = oldIndex;
                    }
                    else {
                        AudioItem currentItem =
                            audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Match by item
                            newIndex = 
                                playlist.indexOf(currentItem);
                            if (newIndex == -1) {
                                // Match by uri
                                newIndex =
                                    playlist.indexOf(currentItem.uri);
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(newIndex))
                        playlist.setCurrentIndex(newIndex);
                }
                // Preserve playback state
                playlist.state = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list goes in
            // without any index matching.
            audioService.setPlaylist(playlist); 
            // Start at the beginning of the track
            audioService.retryCount = 0;
        }
    }

    /**
     * Registered in onStart, unregistered in onStop. It handles the manager's results: it installs
     * loaded or expanded playlists, falls back to expansion when nothing could be loaded, and
     * stops refresh progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service is on this playlist must be decided before the field is
            // replaced, because afterwards the comparison would be against the new list. A service
            // with no playlist counts as playing this one.
            if ("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service player is using the currently saved playlist
                boolean playingCurrentList = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
                    playingCurrentList = true;
                // Modes are read from preferences before the new playlist replaces the field, and
                // are then forced onto it, so a loaded file never overrides the user's choice.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();

                // Retrieve the loaded playlist from the playlist manager
                Playlist playlist = 
                    Audio226513_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Store shuffle and repeat values from the UI   
                    Audio226513.this.playlist = playlist;
                    Audio226513.this.playlist.repeatMode = repeatMode;
                    Audio226513.this.playlist.shuffleMode = shuffleMode;

                    // The service copy is updated first, keeping its current track and state, and
                    // only then is the list redrawn, so the adapter shows the matched current row.
                    updateServicePlaylist(Audio226513.this.playlist);

                    refreshPlaylistView();
                    // Update shuffle and repeat icons
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded playlist, now carrying the user's modes, is written back through
                    // the manager.
                    savePlaylistService();

                    // When the service was playing this playlist, or had none, it is given the
                    // loaded object directly.
                    if (playingCurrentList) {
                        // Place the loaded playlist in the service if playing
                        audioService.setPlaylist(Audio226513.this.playlist); 
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    // Start blinking status bar
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            }
            else if ("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the tracks are expanded from resources.
                Audio226513.this.expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the service player is using the currently saved playlist
                boolean playingCurrentList = false;
                // Same handling as PLAYLIST_LOADED, except that the manager has already saved the
                // playlist and that refresh progress stops even when no playlist came back.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
                    playingCurrentList = true;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();

                // Retrieve the expanded playlist from the playlist manager
                Playlist playlist = 
                    Audio226513_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // Store shuffle and repeat values from the UI   
                    Audio226513.this.playlist = playlist;
                    Audio226513.this.playlist.repeatMode = repeatMode;
                    Audio226513.this.playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(Audio226513.this.playlist);

                    refreshPlaylistView();
                    // Update shuffle and repeat icons
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playingCurrentList) {
                        // Place the expanded playlist in the service if the
                        // service was playing the unexpanded version
                        audioService.setPlaylist(Audio226513.this.playlist); 
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.broadcast.ERROR".equals(action)) {
                LoadStatus status = null;
                String statusString = 
                    intent.getStringExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.STATUS");
                // valueOf throws for an unknown name, so the ERROR broadcast's STATUS extra must
                // be a LoadStatus name or absent.
                if (statusString != null)
                    status = LoadStatus.valueOf(statusString);
                if (status != null) {
                    // Only a failed expansion needs UI work, which is ending the refresh progress;
                    // loading and saving errors are ignored.
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        return;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone-set and error actions; both are received and ignored.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app706021.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            }
            else if ("com.mivorio.dev341420.app706021.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    /**
     * Inflates the options menu. The share item is shown as an always-visible action or removed.
     * The refresh item is kept only when refreshNeeded is set, and once it exists, progress
     * deferred by startRefreshProgress starts.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater =
            getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Identify the share action if required
        if (shareActionEnabled) {
            // findItem returns null when the menu resource lacks the item, in which case nothing
            // is changed.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // This is where a progressPending set before the menu existed takes effect.
            if (progressPending)
                startRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu(); 
            if (submenu != null) {
                Playlist.PlaylistMode mode = getSavedShuffleMode();
                // SEQUENTIAL checks "off"; any other mode checks "on".
                item = submenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? 
                                            R.id.shuffle_mode_off :
                                            R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }

        }
        // Check the correct repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu(); 
            if (submenu != null) {
                // ONE_TRACK and ALL_TRACKS get their own items; OFF and any other value check the
                // "off" item.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled decides whether the superclass also sees the item. The shuffle cases leave it
        // false, so after changing the mode they still pass the item on. The repeat cases stay
        // unhandled when there is no playlist.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        // The position is saved first so that the rebuilt list scrolls back to it when
        // refreshPlaylistView runs.
        case R.id.refresh:
            // Remember current position
            savePlaylistPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if(playlist != null){
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null){
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null){
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.share:
            String msg = "";
            // A prepared service supplies the text: "listening to" with its now-playing text
            // unless that is empty or the no-track string, followed by the item's URI when it is
            // shareable. If neither is available, the text falls back to the app name.
            if (audioService != null && audioService.isPrepared()) {
                // If service is playing current item, use its message
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    msg = getString(R.string.listening_to, title);
                // Add the item uri if applicable
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isShareableUrl()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // With no prepared service, the UI playlist's current item is described by
                // buildNowPlayingText.
                AudioItem audioItem = playlist.getCurrentItem();
                msg = buildNowPlayingText(audioItem);
            }
            if (msg.length() == 0) {
                String appTitle = AppDetails.getName(this, appTitleId);
                msg = getString(R.string.listening_to, appTitle);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent); 
            handled = true;
            break;
        default:
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    private void showChoiceDialog(String description, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = 
            new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the button id; dismissing the
        // dialog any other way calls the cancel listener.
        builder.setMessage(description)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = 
            builder.create();
        alert.show();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null)
            return;
        switch (view.getId()) {
        case R.id.play:  // Play
            // Play pushes the UI playlist into the service and plays its current index, or index 0
            // when there is no playlist. Choosing play here always switches the service to this
            // list.
            if (audioService != null) {
                audioService.setPlaylist(playlist); 
                // Start at the beginning of the track
                audioService.retryCount = 0;
                intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev341420.app706021.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev341420.app706021.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // Prev and next go to the service when it is on this playlist; otherwise they only
            // move the UI playlist's current index and redraw the list, so the chosen track plays
            // on the next play.
            if (isPlayingCurrentPlaylist()) {
                intent = 
                    new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                // Refresh to show position change
                RecyclerView.Adapter adapter = 
                    recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                intent = 
                    new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);

                // Refresh to show position change
                RecyclerView.Adapter adapter = 
                    recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
        {
            // The button toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows
            // a toast naming the new mode.
            Playlist.PlaylistMode mode = getSavedShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            break;
        }
        case R.id.indicator_repeat:
        {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        }
        }
    }

    /**
     * Starts a track by its index in the full list. It sets the UI current index, fetches the row
     * from the adapter, pushes the playlist into the service and sends PLAY with the index. A
     * missing row or service stops after the index is set.
     */
    private void playTrack(int indexInFullList) {
        if (playlist != null)
            playlist.setCurrentIndex(indexInFullList);

        AudioListAdapter audioListAdapter = 
            (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        // Adapter positions equal playlist indices, so the same index selects the row.
        if (audioListAdapter != null) {
            audioItem = (AudioItem)audioListAdapter.getItem(indexInFullList);
        }
        if (audioItem != null &&
                audioService != null) {
            audioService.setPlaylist(playlist); 
            // Start at the beginning of the track
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);
            // Create intent to start playing
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev341420.app706021.extra.TRACK_INDEX", indexInFullList);
            startService(playIntent);
            // The title view is dropped so the next refresh looks it up again and may replace the
            // title.
            trackTitleView = null;
            // When not yet bound, the bind uses the play intent; otherwise the controls refresh at
            // once.
            if (!serviceBound) {
                // Bind to the audio service
                bindRequested = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int childPosition) {
        if (playlist == null || !playlist.isValidIndex(childPosition))
            return;
        // Each entry's group id selects the action in onContextItemSelected and its item id
        // carries the row index. An invalid index builds no menu at all.
        AudioItem item = playlist.getItem(childPosition);
        if (item != null) {
            String title = 
                item.title;
            menu.setHeaderTitle(title);
            // Track info is offered only when the item exists; otherwise only a generic header is
            // set.
            menu.add(6,
                    childPosition, 0, 
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
        }

        // Check if phone is available
        if (ringtoneMenuEnabled && hasPhoneService())
            menu.add(1,
                childPosition, 0, 
                R.string.audio_context_menu_ringtone);
        // The ringtone entry above also needs a phone; notification, alarm and share depend only
        // on their flags.
        if (notificationMenuEnabled)
            menu.add(2,
                childPosition, 0, 
                R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3,
                childPosition, 0, 
                R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4,
                childPosition, 0, 
                R.string.audio_context_menu_share);
    }

    /**
     * Builds the share sentence for an item. The title is followed by artist, album and year in
     * parentheses, and by the URI when it is shareable. For example, title "Intro", artist "Band",
     * no album and year "1999" give "Intro (Band, 1999)", which is then placed in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String songTitle = "";
        // Create now playing text
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            songTitle = audioItem.title;

            String artistName = audioItem.artist;
            boolean hasArtist = false;
            if (artistName != null && artistName.length() > 0)
                hasArtist = true;
            String albumName = audioItem.album;
            boolean hasAlbum = false;
            if (albumName != null && albumName.length() > 0)
                hasAlbum = true;
            String albumYear = audioItem.year;
            boolean hasAlbumYear = false;
            if (albumYear != null && albumYear.length() > 0)
                hasAlbumYear = true;

            // A year with an album is added after the album; without an album it follows the
            // artist directly.
            if (hasArtist || hasAlbum || hasAlbumYear) {
                songTitle += " (";
                if (hasArtist)
                    songTitle += artistName;
                if (hasAlbum) {
                    if (hasArtist)
                        songTitle += ", ";
                    songTitle += albumName;
                    if (hasAlbumYear)
                        songTitle += ", " + albumYear;
                }
                else if (hasAlbumYear) {
                    if (hasArtist)
                        songTitle += ", ";
                    songTitle += albumYear;
                }
                songTitle += ")";
            }
            // A shareable URI is appended after a space.
            if (audioItem.isShareableUrl()) {
                if (songTitle.length() > 0)
                    songTitle += " ";
                songTitle += audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && 
                audioItem.uri.length() > 0)
            songTitle = audioItem.uri;

        // With neither title nor URI, the format string receives an empty argument.
        return getString(R.string.listening_to,
                songTitle);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
        // Set color of bottom toolbar
        if (color != -1) {
            // A color of -1 leaves the controls background as it is, while the text color is still
            // applied below.
            toolbarColor = color;
            LinearLayout layout = 
                (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // A toolbarTextColor of -1 takes the tint from the toolbar theme instead.
        applyToolbarTheme(toolbarTextColor);
    } 
    
    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the two managed dialogs once per id; their content is filled in onPrepareDialog on
     * each show. The progress dialog's cancel stops a running lookup. OK or cancel on the track
     * info dialog clears showingTrackInfo so it is not reshown after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id)
        {
        case DIALOG_PROGRESS:
        {
            ProgressDialog dialog = 
                new ProgressDialog(this);
                dialog.setMessage(
                    getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling after a lookup has finished does nothing, because
                            // onTrackInfoLookupFinished and showTrackInfo have already cleared
                            // metadataTask.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                });
                result = dialog;
            break;
        }
        case DIALOG_TRACK_INFO:
            {
            LayoutInflater inflater = 
                LayoutInflater.from(this);
            // Kept in a field so prepareTrackInfoDialog and onSaveInstanceState can reach its
            // views.
            trackInfoView = 
                inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = 
                new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int pos) {
                        showingTrackInfo = false;
                    };
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                });
                android.support.v7.app.AlertDialog alert = builder.create();
                result = alert;
            }
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each show of the progress dialog starts a new lookup for pendingItem; each show of the
        // track info dialog refills its views.
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
        case DIALOG_PROGRESS:
            break;
        case DIALOG_TRACK_INFO:
            prepareTrackInfoDialog();
            break;
        }
        switch(id)
        {
        case DIALOG_PROGRESS: {
            if (pendingItem != null) {
                final AudioItem audioItem = pendingItem;
                if (audioItem.source.isStream()) {
                    // A stream is looked up over the network only when its URL differs from
                    // lastBadHtml; otherwise it is shown at once with the empty result.
                    if (hasNewBadHtml(audioItem.uri)) {
                        // Get track info from shoutcast service in background
                        pendingItem = audioItem;
                        TrackInfoLoader task =
                            new TrackInfoLoader(new Audio226513TrackInfoListener(this, audioItem),
                                    new Audio226513TrackInfoErrorTask(this));
                        metadataTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                }
                else {
                    pendingItem = audioItem;
                    Callback listener = new Audio226513TrackInfoCallback(this, audioItem);
                    // Bundled assets are read through an AssetFileDescriptor; other files go to
                    // the remote metadata task by URI.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task =
                            new AssetMetadataTask(listener, new Audio226513TrackInfoErrorTask(this));
                        metadataTask = task;
                        try {
                            String uri = audioItem.uri;
                            // A playlist folder is used as a prefix: folder "music" and URI
                            // "a.mp3" open "music/a.mp3". A null or empty folder leaves the URI as
                            // it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null &&
                                    !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor afd =
                                getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio226513ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask task =
                            new RemoteMetadataTask(listener, new Audio226513TrackInfoErrorTask(this));
                        metadataTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                }
            }
            else {
                // With no item to look up, the dialog is removed through the handler, so removal
                // happens after the current show finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
            break;
        }
    }

    /**
     * Fills the track info dialog from the trackInfo fields.
     */
    void prepareTrackInfoDialog() {
            // Does nothing unless the dialog is flagged as showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = 
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title text instead.
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null &&
                                       trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                View artistHeading = 
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = 
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections follows the same rule: with text, its heading, line
                // and text are visible; without text, all three are GONE.
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeading != null) 
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) 
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) 
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) 
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = 
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine = 
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) 
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) 
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) 
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) 
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = 
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine = 
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeading != null) 
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) 
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) 
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) 
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = 
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = 
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) 
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) 
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) 
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) 
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = 
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = 
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) 
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) 
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView sv = 
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out, when the
                        // scroll range exists.
                        if (sv != null)
                            sv.post(new Runnable() { public void run() { sv.scrollTo(0, trackInfoScrollY); } });
                    }
                }
                else {
                    if (descriptionHeading != null) 
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) 
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
    }

    /**
     * Ends a track info lookup: the task and the item it looked up are cleared, so cancelling
     * the progress dialog afterwards does not cancel a finished task.
     */
    void onTrackInfoLookupFinished() {
        // Also lets a later cancel of the progress dialog skip cancelling.
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * New track info text shows from its top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them, so the two values must differ.
     */
    static final int DIALOG_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Title set when the player stops, unless the no-track text is showing.
     */
    static final String EMPTY_TRACK_TITLE = "";
    /**
     * The file the manager loads, saves and writes after expanding, and the file named in the load
     * intent attached to queued downloads.
     */
    static final String PLAYLIST_FILE_NAME = "Audio226513_playlist.json";
}
