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

///////////////////////////////////////////////////////////////////////////////////////////////
//
//class PlaylistManager
//
///////////////////////////////////////////////////////////////////////////////////////////////
public class Audio226551_PlaylistManager extends IntentService
{
	//////////////////////////////////////////////////////////////////////////////////////////
	//Member variables
	//////////////////////////////////////////////////////////////////////////////////////////
	
	/** True if the current operation has been cancelled */
	private volatile boolean cancelled;
	
	/** The PlaylistLoader object used to load and save the playlist file */
	private volatile Playlist.PlaylistLoader playlistFile;

	/** The PlaylistExpander object used to expand the playlist */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** The loading status of the playlist */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/** The LocalBroadcastManager used to dispatch broadcasts */
	private LocalBroadcastManager broadcastManager;

	/** A reference to the current playlist */
	private static Playlist currentPlaylist;

	//////////////////////////////////////////////////////////////////////////////////////////
	//Member methods
	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the load status of the playlist
	 * @param contextWrapper A ContextWrapper to get the preferences from
	 * @return The load status
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		
		// The status is kept in shared preferences so these static checks work from other
		// components without a service instance. It also survives the service being destroyed once
		// its queue is empty.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev341420.app706021.Audio226551.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains("STATUS"))
			{
				// The stored string must be a LoadStatus constant name, since valueOf throws for
				// any other text. Renaming a constant therefore breaks values already saved.
				status = LoadStatus.valueOf(sharedPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Checks whether the playlist is currently being expanded
	 * @see LoadStatus#EXPANDING
	 * @param contextWrapper A ContextWrapper to get the preferences from
	 * @return True if the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == LoadStatus.EXPANDING);
	}

	/**
	 * Checks whether the playlist is currently being loaded
	 * @see LoadStatus#LOADING
	 * @see LoadStatus#EXPANDING
	 * @param contextWrapper A ContextWrapper to get the preferences from
	 * @return True if the playlist is currently being loaded
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		LoadStatus loadStatus = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (loadStatus == LoadStatus.LOADING) || (loadStatus == LoadStatus.EXPANDING);
	}

	/**
	 * Checks whether the playlist is currently being saved to a file
	 * @see LoadStatus#SAVING
	 * @see LoadStatus#EXPANDING
	 * @param contextWrapper A ContextWrapper to get the preferences from
	 * @return True if the playlist is currently being saved
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		LoadStatus loadStatus = getStatus(contextWrapper);
		// EXPANDING counts as saving because an expand request can finish by saving the expanded
		// playlist.
		return (loadStatus == LoadStatus.SAVING) || (loadStatus == LoadStatus.EXPANDING);
	}

	/**
	 * Required service Constructor
	 */
	public Audio226551_PlaylistManager()
	{
		// This names the worker thread that runs onHandleIntent.
		super("Audio226551_PlaylistManager");
	}
	
	/**
	 * Creates the LoadIntent
	 * @return An Intent for invoking the service
	 */
	static Intent createLoadIntent(Context context, String sFileName)
	{
		String sAction = getActionPrefix() + "action.LOAD";
		Intent intentToLoad = new Intent(sAction, null, context, Audio226551_PlaylistManager.class);
		intentToLoad.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", sFileName);
		// A max age of 0 disables the age check. An intent without this extra gets a one-day limit
		// in onHandleIntent.
		intentToLoad.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intentToLoad;
	}
	
	/**
	 * Loads the playlist from the specified file
	 * @param sFileName The name of the file to load the playlist from
	 * @param lTimeToLiveMillisecs The maximum age of the file, or 0 for no limit
	 * @return If successful, the loaded Playlist object, null otherwise
	 */
	private Playlist loadPlaylist(String sFileName, long lTimeToLiveMillisecs)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			LoadStatus loadStatus;
			try
			{
				long lNow = System.currentTimeMillis();
				playlistFile.open(this, sFileName);
				// If the loader was cancelled during open, no playlist is read and the status stays
				// at LOADING; a failed open sets ERROR_LOADING. onHandleIntent then reports either
				// a cancel or PLAYLIST_NOT_LOADED.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					//See if we have timed out
					long lTimeElapsed = (lNow - playlistFile.timestamp);
					// A limit of zero or less disables the age check. Otherwise the file must be
					// between 0 and the limit old, and a timestamp in the future gives a negative
					// age that counts as stale. Example: a limit of 86,400,000 (one day) and a
					// file written 90,000,000 ms ago gives STALE and a null result.
					if (lTimeToLiveMillisecs <= 0 || (lTimeElapsed >= 0 && lTimeElapsed <= lTimeToLiveMillisecs))
					{
						playlist = playlistFile.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						
						//Share the playlist with the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(LoadStatus.STALE);
						return null;
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(LoadStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException ex)
			{
				//The file we tried to load was not found
				loadStatus = LoadStatus.NOT_FOUND;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				loadStatus = LoadStatus.ERROR_LOADING;
			}
			
			setStatus(loadStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Gets a String that is prefixed onto all actions
	 * @return A String containing the action prefix
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev341420.app706021.Audio226551.PlaylistManager.";
	}

	/**
	 * Gets the current Playlist
	 * @return A reference to the current Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		// The playlist is static, so it outlives each service instance and stays reachable from
		// other classes.
		return currentPlaylist;
	}

	/**
	 * Sets the current Playlist
	 * @param playlist The Playlist to set as the current Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Sets the status of the PlaylistManager
	 * @param status The new status
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;

		//Save the status off to shared prefs
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev341420.app706021.Audio226551.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString("STATUS", status.name());
				// commit updates the stored value before returning, so getStatus anywhere in this
				// process reads the new status from the next step on.
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Send an error broadcast to indicate that an error has occurred
	 */
	private void broadcastError(String sFileName, String sPlaylistID)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status is current, so callers must call setStatus before this
		// method.
		intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.STATUS", status.name());
		if (sFileName != null)
		{
			intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", sFileName);
		}
		if (sPlaylistID != null)
		{
			intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.PLAYLIST_ID", sPlaylistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onHandleIntent and broadcastError depend on this being set, and IntentService calls
		// onCreate before delivering any intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		//Cancel any playlist file loading operations that have started
		if (status != LoadStatus.SAVING)
		{
			// When the status is SAVING the loader is left running, so tearing the service down
			// does not cut a save short. Only load operations are cancelled here.
			if (playlistFile != null)
			{
				if (playlistFile.isPending() || playlistFile.isRunning())
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		//Cancel any playlist expansion operations that have started
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
			
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// This is set first so isLoading reports true even while the intent is still being
				// validated.
				setStatus(LoadStatus.LOADING);
				String sFileName = intent.getStringExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME");
				
				long lTimeToLiveMillisecs = intent.getLongExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (sFileName == null || "".equals(sFileName))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(sFileName, null);

					return;
				}
				
				/////////////////////////////////////////////
				//
				//Finally load the playlist
				//
				/////////////////////////////////////////////
				Playlist playlist = loadPlaylist(sFileName, lTimeToLiveMillisecs);

				// There are three cancel sources: the flag set by CANCEL, the loader state, and an
				// expander left over from an earlier expand on this instance. Any of them results
				// in CANCELLED_LOADING and an error broadcast.
				if (!cancelled)
				{
					//Check whether loading or expansion was cancelled
					if (playlistFile == null || !playlistFile.isCancelled())
					{
						if (playlistExpander == null || !playlistExpander.isCancelled())
						{
							if (playlist != null)
							{
								if (playlist != null)
								{
									//Send a PLAYLIST_LOADED broadcast
									Intent intent_playlistLoaded = new Intent();
									intent_playlistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
									intent_playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

									// This is set before the broadcast so receivers that call
									// getCurrentPlaylist see the newly loaded playlist.
									currentPlaylist = playlist;
									
									intent_playlistLoaded.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", sFileName);
									intent_playlistLoaded.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									broadcastManager.sendBroadcast(intent_playlistLoaded);
								}
							}
							else
							{
								//Send a PLAYLIST_NOT_LOADED broadcast
								Intent intent_playlistNotLoaded = new Intent();
								intent_playlistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
								intent_playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								intent_playlistNotLoaded.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.STATUS", status.name());
								intent_playlistNotLoaded.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", sFileName);
								broadcastManager.sendBroadcast(intent_playlistNotLoaded);
							}
						}
						else
						{
							setStatus(LoadStatus.CANCELLED_LOADING);
							broadcastError(sFileName, null);
						}
					}
					else
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(sFileName, null);
					}
				}
				else
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(sFileName, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				// This is set first so isExpanding reports true before the current playlist is
				// checked.
				setStatus(LoadStatus.EXPANDING);
				
				/* Get the current playlist */
				Playlist currentPlaylist = Audio226551_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null)
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
				String sPlaylistID = currentPlaylist.id;
				
				int nFilesResID = intent.getIntExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILES_RES_ID", 0);
				int nTitlesResID = intent.getIntExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.TITLES_RES_ID", 0);
				int nDescriptionsResID = intent.getIntExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int nTrackTypesResID = intent.getIntExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String sFileName = intent.getStringExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME");
				// An empty file name turns off saving after expansion. A null name does not, and
				// savePlaylist then rejects it with an ERROR_SAVING broadcast.
				boolean bSavePlaylistAfterExpanding = (!"".equals(sFileName)) ? intent.getBooleanExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

				Playlist playlist = null;
				if (cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{
					/////////////////////////////////////////////
					//
					//Expand the playlist
					//
					/////////////////////////////////////////////
					if (currentPlaylist != null)
					{
						//Get a resources handle
						Resources resources = getResources();
						if (resources != null)
						{
							//Create a playlist expander
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null)
							{
								// Each of the four resource IDs must name a string array. A
								// missing extra gives 0, for which getStringArray throws
								// Resources.NotFoundException.
								String[] resourceFiles = resources.getStringArray(nFilesResID);
								String[] resourceTitles = resources.getStringArray(nTitlesResID);
								String[] resourceDescriptions = resources.getStringArray(nDescriptionsResID);
								String[] resourceTrackTypes = resources.getStringArray(nTrackTypesResID);
								
								/* Copy the playlist's settings to the expander */
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.link = currentPlaylist.link;
								
								Playlist.PlaylistExpander expanded = playlistExpander.addTracks(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes);
								playlist = expanded.build();
							}
						}
					}
				}

				// This is checked before the result so that a cancel during expansion wins even if
				// a playlist was produced.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, sPlaylistID);

					return;
				}

				if (playlist != null)
				{
					setStatus(LoadStatus.EXPANDED);
					
					/* Let the AudioService know that the playlist has been expanded */
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						//Send a PLAYLIST_EXPANDED broadcast
						Intent intent_playlistExpanded = new Intent();
						intent_playlistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						intent_playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							
						// Same ordering as for loading: the expanded playlist replaces the current
						// one before receivers are told.
						Audio226551_PlaylistManager.currentPlaylist = playlist;
						intent_playlistExpanded.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent_playlistExpanded);
					}
					
					//Save the expanded playlist to a file, unless a cancel came during the expansion
					if (bSavePlaylistAfterExpanding && !cancelled)
					{
						savePlaylist(playlist, sFileName);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, sPlaylistID);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(LoadStatus.SAVING);
				
				// If no playlist has been loaded or expanded, savePlaylist receives null and
				// reports ERROR_SAVING.
				savePlaylist(Audio226551_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				//Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Saves the specified playlist object to the specified file
	 * @param playlistToSave The Playlist object to save
	 * @param sFileName The name of the file to save the Playlist object to
	 */
	private void savePlaylist(Playlist playlistToSave, String sFileName)
	{
		// A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		boolean bSuccess = false;

		/* Validate the parameters */
		if (playlistToSave != null && sFileName != null && !"".equals(sFileName))
		{
			/* Indicate that we are trying to save the playlist */
			setStatus(LoadStatus.SAVING);

			/* Attempt to save the playlist */
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile != null)
			{
				try
				{
					// If save throws, bSuccess stays false and control falls through to the
					// ERROR_SAVING branch below.
					playlistFile.save(this, sFileName);
					bSuccess = true;
					setStatus(LoadStatus.SAVED);

					/* Send a PLAYLIST_SAVED broadcast if successful */
					Intent intent_playlistSaved = new Intent();
					intent_playlistSaved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent_playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intent_playlistSaved.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", sFileName);
					broadcastManager.sendBroadcast(intent_playlistSaved);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		if (!bSuccess)
		{
			/* Set the ERROR_SAVING status and send an error broadcast if unsuccessful */
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(sFileName, null);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
	        final String action = intent.getAction();
	        // CANCEL is caught here rather than in onHandleIntent because this runs on the main
	        // thread as soon as the intent arrives. onHandleIntent handles intents one at a time
	        // on the worker thread, so it would only see the cancel after the current load, expand
	        // or save had finished. This cross-thread access is why the loader, expander,
	        // cancelled and status fields are volatile.
	        if ((getActionPrefix() + "action.CANCEL").equals(action))
	        {
	        	//Set the cancelled flag
	        	cancelled = true;
	        	
	        	//Check if the loading operation has started
	        	if (playlistFile != null)
	        	{
    				//Cancel loading of the file, if in progress
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	
	        	//Check if the expansion operation has started
	        	if (playlistExpander != null)
	        	{
    				//Cancel expansion of the playlist, if in progress
					playlistExpander.cancel();
	        	}
	        	
	        	//Terminate now
	        	stopSelf();
	        }
		}
		
		// The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
