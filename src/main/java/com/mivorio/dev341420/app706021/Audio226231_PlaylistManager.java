/*
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, while CANCEL is acted on from onStartCommand as soon as it arrives. Each step records a
 * LoadStatus both in a volatile field and in shared preferences, so the static getStatus helpers
 * can answer from any ContextWrapper without a reference to the service. Outcomes go out as local
 * broadcasts whose actions start with getActionPrefix. The static currentPlaylist links the
 * actions: LOAD and EXPAND set it, and EXPAND and SAVE read it, so one of them (or
 * setCurrentPlaylist) must run first.
 */
package com.mivorio.dev341420.app706021;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio226231_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and outlives the service object; it is written by
     * LOAD, EXPAND and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and expander are volatile because the worker thread assigns them while
     * onStartCommand and onDestroy read and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it rather than the stored preference.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND
     * requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio226231_PlaylistManager() {
        super("Audio226231_PlaylistManager");
    }

    /**
     * Builds a LOAD request. The max age of 0 turns the staleness check in loadPlaylist off, since
     * that check needs a positive value.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.action.LOAD", null, context, Audio226231_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or an I/O error. Cancellation leaves the
     * status as the caller set it; the other cases record their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before opening so a CANCEL arriving during open can mark this loader
        // cancelled.
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                long now = System.currentTimeMillis();
                loadTask.open(this, filename);
                // onHandleIntent's cancel check turns this null into CANCELLED_LOADING.
                if (loadTask.isCancelled()) {
                    return null;
                }
                if (loadTask.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    return null;
                }
                // A positive max age rejects playlists saved too long ago (or in the future)
                long age = now - loadTask.timestamp;
                // With a max of 5,000 ms and now at 10,000: timestamp 4,000 gives age 6,000,
                // stale; timestamp 12,000 gives -2,000, stale; timestamp 7,000 gives 3,000,
                // loaded.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }
                playlist = loadTask.readPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService is told before the caller stores the playlist as current and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus from the same preferences file; with no stored value
     * it returns UNKNOWN.
     */
    static LoadStatus getStatus(ContextWrapper ctx) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a LoadStatus
            // constant. Renaming a constant therefore breaks reading statuses stored earlier.
            return LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action and broadcast name in this class starts with this string; the extra keys use a
     * different prefix without Audio226231.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a loader that wraps the playlist, stored in loadTask; onDestroy leaves a
     * loader alone while the status is SAVING. A null playlist or a null or empty name gives
     * ERROR_SAVING and an error broadcast carrying the name, if any.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
            return;
        }
        try {
            loadTask.save(this, filename);
            // On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; the
            // early return skips the error tail below.
            setStatus(LoadStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException from save.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(LoadStatus stat) {
        // The field is set first because broadcastError reads it. commit writes the preference
        // synchronously, so getStatus sees the new value as soon as this returns.
        status = stat;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", stat.name());
                spe.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS comes from the field, so callers set the status before calling; filename and
        // playlist id are added only when non-null.
        intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // These helpers read the persisted status, not an instance field, so they answer without
        // any reference to the service.
        return getStatus(ctx) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        LoadStatus current = getStatus(ctx);
        if (current == LoadStatus.LOADING || current == LoadStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        LoadStatus current = getStatus(ctx);
        if (current == LoadStatus.SAVING || current == LoadStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onHandleIntent and savePlaylist broadcast
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only if the status is not SAVING, so a save in progress is
        // not cut short here; a running or pending expansion is always cancelled.
        if (status != LoadStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent at a time; a null intent does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(LoadStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME");
                // Defaults to one day only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and overrides whatever status
                    // loadPlaylist set, even after a successful read.
                    if (cancelled || ((loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", filename);
                            loadIntent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadIntent);
                            return;
                        }
                        return;
                    }
                    // Reached when loadPlaylist returned null. The STATUS extra then carries
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if ("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist; with none it falls to ERROR_EXPANDING with
                // neither filename nor id.
                setStatus(LoadStatus.EXPANDING);
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    Playlist playlist = null;
                    // The id is kept so error broadcasts name the playlist being expanded.
                    String unexpandedPlaylistID = unexpandedPlaylist.id;
                    // Each resource extra defaults to 0, which is no valid resource ID, so
                    // getStringArray throws Resources.NotFoundException unless all four arrays are
                    // supplied.
                    int filesResId = intent.getIntExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeResId = intent.getIntExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedFilename = intent.getStringExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME");
                    // An absent filename is null, which passes the empty check: with
                    // SAVE_AFTER_EXPANDING true, save is true and savePlaylist then fails with
                    // ERROR_SAVING.
                    boolean save = !"".equals(expandedFilename) && intent.getBooleanExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this intent was handled stops the expansion
                    // before it starts.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the unexpanded playlist's id, title and metadata,
                            // then the four resource arrays in files, titles, descriptions, types
                            // order.
                            expandTask = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expandTask != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(typeResId);
                                expandTask.description = unexpandedPlaylist.description;
                                expandTask.imageUrl = unexpandedPlaylist.imageUrl;
                                expandTask.author = unexpandedPlaylist.author;
                                expandTask.link = unexpandedPlaylist.link;
                                playlist = expandTask.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during the expansion wins over any built result.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistID);
                        return;
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which becomes current and is
                        // broadcast before any save, so a save status follows EXPANDED.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // A cancel that came during the expansion still stops the save.
                        if (save && !cancelled) {
                            savePlaylist(playlist, expandedFilename);
                            return;
                        }
                        return;
                    } else {
                        // Reached when getResources returned null or the build produced null.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistID);
                    }
                    return;
                }
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes currentPlaylist; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so CANCEL reaches
        // a task the worker thread is already running rather than waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app706021.Audio226231.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    // The loader is cancelled by setting its state directly; the expander through
                    // cancel().
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, so it also reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
