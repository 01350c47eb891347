/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with ACTION_STEM. A successful
 * load or expand replaces the static currentPlaylist, and an expand builds on whatever that field
 * holds, so it needs a prior load or setCurrentPlaylist. Each step records its LoadStatus both in
 * a field and in SharedPreferences through setStatus, which lets the static isLoading, isSaving
 * and isExpanding helpers answer from any component. A CANCEL request is caught in onStartCommand
 * on the main thread, where it sets volatile flags and cancels the active loader or expander that
 * the worker thread checks.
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

public class Audio226513_PlaylistManager extends IntentService {
	
    public Audio226513_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audio226513_PlaylistManager");
    }

    /**
     * Static so it outlives this service instance, which stops itself once its queue is empty;
     * load and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * broadcastError copies this field into EXTRA_STATUS, so every error path calls setStatus
     * before broadcasting.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; nothing in this
     * class sets it back to false, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the most recent load or save, so that cancel and onDestroy can reach it
     * from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, before any intent is handled, and used by every broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
    	currentPlaylist = newCurrentPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper ctx) {
        LoadStatus status = readStatus(ctx);
        return status == LoadStatus.LOADING 
        		|| status == LoadStatus.EXPANDING; 
    }

    static boolean isSaving(ContextWrapper ctx) {
        LoadStatus status = readStatus(ctx);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        LoadStatus status = readStatus(ctx);
        return status == LoadStatus.EXPANDING; 
    }

    /**
     * Returns UNKNOWN when the key has never been written; any stored value comes from setStatus
     * as a constant name, so valueOf can map it back.
     */
    static LoadStatus readStatus(ContextWrapper ctx) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.mivorio.dev341420.app706021.Audio226513.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = LoadStatus.valueOf(
                    prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Prefix shared by the actions and broadcasts of this service
    private static final String ACTION_STEM = "com.mivorio.dev341420.app706021.Audio226513.PlaylistManager.";

    /**
     * Receivers build their filter actions from this, for example the prefix plus
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
    	return ACTION_STEM;
    }

    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app706021.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app706021.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app706021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app706021.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read by the load handler; a value of 0 or below turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app706021.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app706021.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app706021.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING ="com.mivorio.dev341420.app706021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //Requests
    static Intent createLoadIntent(Context ctx, String filename) {
        // Builds an explicit intent that targets this service with the LOAD action; because max
        // age is 0, the maxAgeMilliSecs > 0 test in loadPlaylist fails and the file is read
        // whatever its age.
        Intent i = new Intent(ACTION_STEM + "action.LOAD", null, 
        		ctx, Audio226513_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Use 0 to ensure loaded
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Called on the worker thread with one queued intent at a time, and chooses the branch by
     * comparing the action with the stem plus its suffix.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            String action = intent.getAction();

            // ACTION_LOAD
            if ((ACTION_STEM + "action.LOAD").equals(action)) {
                // LOADING is stored before any file work so that isLoading reports true while the
                // file is read.
                setStatus(LoadStatus.LOADING);
                String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAgeMilliSecs = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS);
                // A null or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and that
                    // status goes into the NOT_LOADED broadcast below.
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checks three sources of cancellation: the service flag, this load's loader,
                    // and an expander left from an earlier expand in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) 
                    		&& (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // PlaylistLoaded! broadcast
                            if (playlist != null) {
                            	Intent bcastIntent = new Intent();
                            	bcastIntent.setAction(ACTION_STEM + 
                            			"broadcast.PLAYLIST_LOADED");
                            	bcastIntent.addCategory(
                            			Intent.CATEGORY_DEFAULT);
                            	// The field is assigned before the broadcast is sent, so a
                            	// receiver that calls getCurrentPlaylist gets the new playlist.
                            	currentPlaylist = playlist;
                            	bcastIntent.putExtra(EXTRA_FILENAME, 
                            			filename);
                            	bcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                            			playlist.id);
                            	broadcastManager.sendBroadcast(bcastIntent);
                            }
                        } else {
                            // PlaylistNotLoaded! broadcast
                        	Intent bcastIntent = new Intent();
                        	bcastIntent.setAction(ACTION_STEM + 
                        			"broadcast.PLAYLIST_NOT_LOADED");
                        	bcastIntent.addCategory(
                        			Intent.CATEGORY_DEFAULT);
                        	// Tells receivers the reason, for example STALE when the file is older
                        	// than the allowed age, or NOT_FOUND.
                        	bcastIntent.putExtra(EXTRA_STATUS, 
                        			status.name());
                        	bcastIntent.putExtra(EXTRA_FILENAME, 
                        			filename);
                        	broadcastManager.sendBroadcast(bcastIntent);
                        }
                    } else {
                        // Replaces whatever status loadPlaylist set, and drops any playlist that
                        // was read.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } //end of load
            else // ACTION_EXPAND
                if ((ACTION_STEM + "action.EXPAND").equals(action)) {
                    setStatus(LoadStatus.EXPANDING);
                    // The local copy keeps the same playlist for the whole expansion even if
                    // setCurrentPlaylist is called meanwhile.
                    Playlist myCurrentPlaylist = currentPlaylist;
                    if (myCurrentPlaylist != null) {
                        String playlistId = myCurrentPlaylist.id;
                        Playlist expandedPlaylist = null;
                        // These default to 0 when absent, and getStringArray throws
                        // Resources.NotFoundException for an id that is not a string-array
                        // resource, so callers must supply all four ids.
                        int filesResourceId = 
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResourceId = 
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResourceId = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResourceId = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        boolean save = false;

                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename also passes this test; if save is then true,
                        // savePlaylist ends in ERROR_SAVING.
                        if (!"".equals(filename)) {
                            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }

                        // A cancel that arrived before this point reports CANCELLED_EXPANDING
                        // without reading any resources.
                        if (cancelled) {
                            setStatus(LoadStatus.CANCELLED_EXPANDING);
                            broadcastError(null, myCurrentPlaylist.id);
                        } else if (myCurrentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is kept in the field so that onStartCommand and
                                // onDestroy can cancel it while it is building.
                                expander = new Playlist.PlaylistExpander(
                                        myCurrentPlaylist.id,
                                        myCurrentPlaylist.title);
                                if (expander != null) {
                                    String[] files = res
                                            .getStringArray(filesResourceId);
                                    String[] titles = res
                                            .getStringArray(titlesResourceId);
                                    String[] descriptions = res
                                            .getStringArray(descriptionsResourceId);
                                    String[] trackTypes = res
                                            .getStringArray(trackTypesResourceId);

                                    // Copy missing fields from current playlist
                                    expander.author = 
                                    	myCurrentPlaylist.author;
                                    expander.imageUrl = 
                                    	myCurrentPlaylist.imageUrl;
                                    expander.description = 
                                    	myCurrentPlaylist.description;
                                    expander.link =
                                    	myCurrentPlaylist.link;

                                    // expandedPlaylist stays null when resources or the expander
                                    // are missing, which leads to the ERROR_EXPANDING branch
                                    // below.
                                    expandedPlaylist = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        } // Current playlist not null

                        // Cancellation is checked first, so a cancelled expander is reported even
                        // if build returned a playlist; playlistId is the id from before the
                        // expansion.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(LoadStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                            // AudioService is told before the broadcast is sent and before
                            // currentPlaylist is replaced.
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // send PlaylistExpanded! broadcast
                            if (expandedPlaylist != null) {
                            	Intent bcastIntent = new Intent();
                            	bcastIntent.setAction(ACTION_STEM + 
                            			"broadcast.PLAYLIST_EXPANDED");
                            	bcastIntent.addCategory(
                            			Intent.CATEGORY_DEFAULT);
                            	currentPlaylist = expandedPlaylist;
                            	bcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                            			expandedPlaylist.id);
                            	broadcastManager.sendBroadcast(bcastIntent);
                            }

                            // Runs after the expanded broadcast, unless a cancel came during the
                            // expansion. Status moves EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (save && !cancelled) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Reached when no expanded playlist was built and the expander was not
                            // cancelled.
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else { // Can't expand if currentPlaylist is null                    	
                        // With no current playlist there is nothing to extend, so the error
                        // broadcast carries no filename and no id.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else // ACTION_SAVE
                    if ((ACTION_STEM + "action.SAVE").equals(action)) {
                        // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a null
                        // currentPlaylist ends in ERROR_SAVING.
                        setStatus(LoadStatus.SAVING);

                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(currentPlaylist, filename);
                    } else // ACTION_CANCEL
                        if ((ACTION_STEM + "action.CANCEL").equals(action)) {
                            // Cancel is handled by onStartCommand
                        }

        }
    } // end of onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy rather than waiting behind that work.
        if (intent != null && (ACTION_STEM + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a save in progress complete
        if (status != LoadStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // The loader field also holds the saving loader, which is why the SAVING check above
            // leaves it alone.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null for a stale file; for example, with maxAge of one day (86,400,000 ms) and a
     * timestamp two days before reference, age is 172,800,000 ms, which is larger, so the status
     * is STALE, and a timestamp later than reference gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // reference is taken before open, so the time spent opening is not counted in the
                // age.
                long reference = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = reference - loader.timestamp;
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                        return null;
                    }
                    // The playlist is only read after the age check passes, so a stale file is
                    // never parsed.
                    playlist = loader.readPlaylist(this);
                    setStatus(LoadStatus.FRESH);

                    // AudioService is told on the worker thread, before onHandleIntent sends its
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }
        return playlist;
    }
    
    /**
     * Replaces the loader field with a loader that wraps the playlist, so onDestroy sees the
     * saving loader; a null playlist or an empty filename gives ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null) {
    		if (filename != null && !"".equals(filename)) {
    			setStatus(LoadStatus.SAVING);
    			loader = new Playlist.PlaylistLoader(playlist);
    			if (loader != null) {
    				try {
    					loader.save(this, filename);
    					// SAVED is stored only after save returns without an exception.
    					setStatus(LoadStatus.SAVED);
    					// broadcast
    					Intent bcastIntent = new Intent();
    					bcastIntent.setAction(ACTION_STEM + 
    							"broadcast.PLAYLIST_SAVED");
    					bcastIntent.addCategory(
    							Intent.CATEGORY_DEFAULT);
    					bcastIntent.putExtra(EXTRA_FILENAME, 
    							filename);
    					broadcastManager.sendBroadcast(bcastIntent);					
    				} catch (IOException e) {
    					e.printStackTrace();
    					setStatus(LoadStatus.ERROR_SAVING);
    					broadcastError(filename, null);
    				}
    			}
    		} else {
    			setStatus(LoadStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
    	} else {
    		setStatus(LoadStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * commit writes synchronously on the worker thread, so readStatus in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(LoadStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(
    			"com.mivorio.dev341420.app706021.Audio226513.PlaylistManager", 
    			Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
    }
   
    /**
     * Filename and playlist id are only added when they are non-null, so receivers get null from
     * getStringExtra for any that are left out.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent bcastIntent = new Intent();
    	bcastIntent.setAction(ACTION_STEM + "broadcast.ERROR");
    	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	bcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		bcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(bcastIntent);					
    }
}
