/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a LoadStatus both in a
 * volatile field and in private SharedPreferences under "STATUS", so other components can poll it
 * through getStatus and the is... helpers. A static current playlist links the actions: a load
 * stores it, an expand reads and replaces it, and a save writes it out. A cancel is caught in
 * onStartCommand on the main thread. It flags the active loader or expander, which onHandleIntent
 * checks after each step.
 */
package com.mivorio.dev341420.app706021;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225940_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, before any intent is handled; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance; other code reads it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError and the not-loaded broadcast report this field, so it must already hold the
	 * outcome when they run.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Once set it stays true for the rest of this instance, so any later load or expand handled by
	 * the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio225940_PlaylistManager() {
		super("Audio225940_PlaylistManager");
	}

	public static String getPrefix() { return "com.mivorio.dev341420.app706021.Audio225940.PlaylistManager."; }

	private static final String PREFS_NAME = "com.mivorio.dev341420.app706021.Audio225940.PlaylistManager";

	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app706021.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app706021.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app706021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app706021.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app706021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app706021.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev341420.app706021.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app706021.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 day

	/**
	 * Opens the cached file and, when maxAgeMilliSecs is positive, rejects it as STALE if its
	 * timestamp lies in the future or is too old. Example: saved 25 hours ago with the 1-day
	 * default gives STALE and null. Otherwise it reads the playlist, sets FRESH and passes it to
	 * AudioService. A missing file gives NOT_FOUND, and other IO errors give ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from the moment the load began.
				long nowMilliSecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long cacheAgeMilliSecs = nowMilliSecs - loader.timestamp;
					if(maxAgeMilliSecs > 0) {
						if (cacheAgeMilliSecs < 0
								|| cacheAgeMilliSecs > maxAgeMilliSecs) {
							setStatus(LoadStatus.STALE);
							return null;
						}
					}

					// If open ended cancelled, null is returned and the status is left as it
					// was; a failed open sets ERROR_LOADING.
					playlist = loader.readPlaylist(this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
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
	 * Reads the persisted status, giving UNKNOWN when the key is absent; Enum.valueOf throws if
	 * the stored text is not a constant's name.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Max age 0 makes the load accept the cached file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio225940_PlaylistManager.class);
		result.putExtra(Audio225940_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio225940_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio225940_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise a new loader wraps the playlist and replaces the field, so a cancel now
	 * reaches this save. onDestroy leaves a save alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// save playlist to xml
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set before the synchronous commit, so a getStatus call made after this returns
	 * already sees the new value.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is left to finish, while a pending or running load is marked cancelled and
	 * any active expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to the 1-day default when the extra is missing.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist read just as a
					// cancel arrived is reported as CANCELLED_LOADING and not stored. A cancelled
					// expander left from an earlier expand in this instance also triggers this
					// branch.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio225940_PlaylistManager.setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// No playlist without a cancel: the broadcast carries the status that
						// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlistToExpand = Audio225940_PlaylistManager.getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlistToExpand.id;
					// The four resource ids default to 0, which getStringArray cannot resolve, so
					// all four extras must be given.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here; a null filename still passes,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						final Resources resources;
						if (playlistToExpand != null && ((resources = getResources()) != null)) {
							// Stored in the field before addTracks runs, so onStartCommand can
							// cancel it while the tracks are being built.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander localExpander = expander;
								localExpander.description = playlistToExpand.description;
								localExpander.link = playlistToExpand.link;
								localExpander.author = playlistToExpand.author;
								localExpander.imageUrl = playlistToExpand.imageUrl;
								expandedPlaylist = localExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel that lands during the build wins over a built playlist, which is
					// then dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(LoadStatus.EXPANDED);

							// AudioService gets the playlist before the broadcast and before it
							// replaces the current playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio225940_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// Runs after the expanded broadcast, unless a cancel came during the
							// expansion; the status then moves from EXPANDED to SAVING and then
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding && !cancelled) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or the filename is null or empty.
				setStatus(LoadStatus.SAVING);
				Playlist playlistToSave = Audio225940_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlistToSave,intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a cancel acts at once instead of waiting
	 * behind the intent the worker is handling. It then requests the service stop; the cancel
	 * intent is still passed on and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
