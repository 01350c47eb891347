package com.mivorio.dev341420.app706021;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: an asset through the playlist's folder, a remote file or a
 * stream by its URL. Driven by the intents whose actions the get*Action() methods return, and
 * reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev341420.app706021.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final int MAX_RETRIES = 3;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService running;

    /** How many times the current stream has been prepared again after an error. */
    int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private MediaPlayer player;
    /** The track the player was last given. */
    private AudioItem playerItem;
    private Playlist playlist;
    private State state = State.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean keepPosition;
    /** Where the last stopped track was, for a re-prepare of it that keeps its position. */
    private int lastPosition;
    /** An autoplay waiting for its playlist to be loaded: the playlist's id and the index. */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** Keeps a running playlist in step with the same playlist loaded again. */
    static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /** Keeps a running playlist in step with the same playlist expanded again. */
    static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /**
     * Hands the running service the reloaded playlist on the main thread, keeping its current
     * track and modes. A playlist without the current track is not taken.
     */
    private static void replacePlaylist(final Playlist reloaded) {
        if (reloaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service == null) {
                    return;
                }
                Playlist current = service.playlist;
                if (current == null) {
                    if (reloaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(reloaded);
                        service.play(service.pendingIndex);
                    }
                    return;
                }
                if (current == reloaded || !current.isSamePlaylist(reloaded)) {
                    return;
                }
                AudioItem item = current.getCurrentItem();
                if (item != null) {
                    int index = reloaded.indexOf(item);
                    if (index == -1) {
                        index = reloaded.indexOf(item.uri);
                    }
                    if (index == -1) {
                        return;
                    }
                    reloaded.setCurrentIndex(index);
                }
                reloaded.shuffleMode = current.shuffleMode;
                reloaded.repeatMode = current.repeatMode;
                service.setPlaylist(reloaded);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            if (playlist == null) {
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    pendingPlaylistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                    pendingIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else if (!intent.hasExtra(EXTRA + "TRACK_INDEX")) {
                resume();
            } else {
                int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
                if (state == State.Paused && AudioItem.areSame(playlist.getItem(index), playerItem)) {
                    playlist.setCurrentIndex(index);
                    resume();
                } else {
                    play(index);
                }
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.Advance.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play from; a playlist handed over takes the player's state. */
    void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            playlist.state = State.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current track's title, or "" when there is none. */
    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.PlaylistMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** When true, preparing the last stopped track again resumes where it stopped. */
    void setKeepPosition(boolean keep) {
        keepPosition = keep;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the player has a track ready: playing or paused. */
    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** True when the current track is a stream that is playing or preparing. */
    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source.isStream() && (isPlaying() || state == State.Preparing);
    }

    /** The position in ms, or -1 when no track is prepared. */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 when no track is prepared. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        lastPosition = position;
        if (isPrepared()) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    /** Prepares the track at index of the playlist and plays it once prepared. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        int start = keepPosition && AudioItem.areSame(item, playerItem) ? lastPosition : 0;
        release();
        playlist.setCurrentIndex(index);
        playerItem = item;
        lastPosition = start;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        try {
            if (item.isAsset()) {
                String path = Playlist.assetPath(playlist.folder, item.uri);
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        if (state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (isPrepared()) {
            lastPosition = player.getCurrentPosition();
        }
        release();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void release() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (lastPosition > 0) {
            mp.seekTo(lastPosition);
        }
        lastPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    /** A stream is prepared again up to MAX_RETRIES times; any other failure stops with ERROR. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = playerItem;
        if (item != null && item.source.isStream() && retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return true;
        }
        release();
        setState(State.Stopped);
        String title = item != null ? item.title : "";
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + title));
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (newState == State.Playing) {
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        }
    }

    private void broadcastPosition(int position) {
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
