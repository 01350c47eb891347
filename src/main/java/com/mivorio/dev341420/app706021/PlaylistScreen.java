/*
 * Builds a track list screen whose subclasses supply the track arrays, row layout, playlist
 * manager and lookup hooks. A playlist that is not expandable is built at once from the arrays; an
 * expandable one is requested from the manager service through LOAD, EXPAND and SAVE intents and
 * read back from the manager's playlist slot when a local broadcast arrives. AudioService is bound
 * from onStart to onStop, and when it holds the same playlist the screen and the service share one
 * object, so row marks follow playback. A context menu pick stores the track and shows dialog 3,
 * whose preparation starts a lookup; showTrackInfo then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app706021;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen that lists its own playlist, kept through its playlist manager, plays a tapped row
 * through AudioService and offers track info in a row's context menu. The screen names its
 * manager, its arrays and its track info helpers.
 */
abstract class PlaylistScreen extends MivorioActivity
    implements AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

  /**
   * Static, so every screen instance shares it; only isParentReachable uses it.
   */
  private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();

  /**
   * A stream whose uri equals this value gets an empty result in onPrepareDialog instead of a
   * network lookup. Being volatile, a write made on any thread is visible to the main thread that
   * reads it here.
   */
  volatile String lastBadHtml;
  /**
   * These strings are the texts of dialog 2's sections; they are saved in onSaveInstanceState and
   * restored in onCreate, so a rotation shows the same info.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from showDialog(2) in showTrackInfo until the dialog's OK button or a cancel;
   * prepareTrackInfoDialog fills the views only while it is true.
   */
  boolean showingTrackInfo;
  /**
   * The track whose lookup dialog 3 starts; it is saved across rotation, so a lookup still pending
   * starts again, and it is cleared once the lookup finishes.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup, kept so that onDestroy and a cancel of dialog 3 can stop it; null when no
   * lookup runs.
   */
  MetadataTask trackInfoTask;
  /**
   * The offset prepareTrackInfoDialog scrolls to; updateTrackInfo sets it to 0, so new info starts
   * at the top.
   */
  int trackInfoScrollY;
  /**
   * Null until dialog 2 is first created, which keeps prepareTrackInfoDialog from touching views
   * before then.
   */
  private View trackInfoView;
  /**
   * Created with the activity on its thread, so runnables posted here run on that thread.
   */
  private final Handler handler = new Handler();

  private LocalBroadcastManager broadcastManager;
  private BroadcastReceiver playlistReceiver;
  private BroadcastReceiver audioServiceReceiver;
  private RecyclerView recyclerView;
  /**
   * Null until it is built in onCreate or delivered by the manager or the service; onItemClick and
   * the context menu ignore input while it is null.
   */
  private Playlist playlist;
  /**
   * Set once the service connects; onItemClick does nothing while it is null.
   */
  private AudioService audioService;
  /**
   * Guards both bindService and unbindService, so each bind is paired with one unbind.
   */
  private boolean serviceBound;
  /**
   * Decided once in onCreate from the types and files arrays; it selects manager loading over
   * building in place, and the save in onStop.
   */
  private boolean playlistExpandable;

  /** The screen's name, such as "Audio226231": its manager's actions, files and assets use it. */
  abstract String getScreenName();

  /**
   * A string resource used for both the toolbar title and the analytics title.
   */
  abstract int getTitleId();

  /** The files, titles, descriptions and types arrays of the screen's tracks. */
  abstract int[] getTrackArrayIds();

  /**
   * The row layout handed to AudioListAdapter.
   */
  abstract int getRowLayoutId();

  /**
   * The service class that receives the LOAD, EXPAND and SAVE intents.
   */
  abstract Class<?> getManagerClass();

  /**
   * While true, onCreate starts nothing and waits for the manager's broadcast.
   */
  abstract boolean isManagerLoading();

  /**
   * While true, onStop does not ask for another save.
   */
  abstract boolean isManagerSaving();

  /**
   * Read in onRestart to decide between expanding and loading again.
   */
  abstract LoadStatus getManagerStatus();

  /**
   * The manager's playlist slot: read when a LOADED or EXPANDED broadcast arrives, filled before
   * EXPAND and SAVE are sent.
   */
  abstract Playlist getManagerPlaylist();

  abstract void setManagerPlaylist(Playlist playlist);

  /**
   * The listener for a stream's TrackInfoLoader, used by onPrepareDialog.
   */
  abstract TrackInfoLoader.Listener createTrackInfoListener(AudioItem item);

  /**
   * The callback for the tag readers of asset and remote files.
   */
  abstract Callback createTrackInfoCallback(AudioItem item);

  /**
   * Posted when an asset file can't be opened, so a dialog still follows.
   */
  abstract Runnable createShowTrackInfoTask(AudioItem item);

  /**
   * The error runnable handed to each lookup task.
   */
  abstract Runnable createTrackInfoErrorTask();

  /**
   * The app package prefix, the screen name, PlaylistManager and the name, so each screen's
   * manager has its own actions: for Audio226231 and action.LOAD it ends in
   * Audio226231.PlaylistManager.action.LOAD.
   */
  private String getAction(String name) {
    return "com.mivorio.dev341420.app706021." + getScreenName() + ".PlaylistManager." + name;
  }

  /**
   * For Audio226231 this gives Audio226231_playlist.json, a file per screen.
   */
  private String getPlaylistFileName() {
    return getScreenName() + "_playlist.json";
  }

  private Playlist.PlaylistExpander createExpander() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // substring(5) drops the first five characters, so Audio226231 gives
    // Audio226231/playlist_706021_341420_226231; a screen name shorter than five characters throws
    // StringIndexOutOfBoundsException.
    expander.assetPath = getScreenName() + "/playlist_706021_341420_" + getScreenName().substring(5);
    // The id is the concrete subclass's full class name, not this abstract class.
    expander.id = getClass().getName();
    return expander;
  }

  /** Handles the playlist manager's answers to LOAD and EXPAND. */
  private class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The manager had no playlist to give, so the screen falls back to expanding one from its
      // arrays.
      if (getAction("broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        expandPlaylist();
        return;
      }
      // LOADED and EXPANDED both deliver through the manager's slot; a null slot leaves the
      // current list as it is.
      Playlist loadedPlaylist = getManagerPlaylist();
      if (loadedPlaylist != null) {
        playlist = loadedPlaylist;
        // When the service plays the same playlist, it gets the new object too, so the service and
        // the list keep sharing one instance.
        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          audioService.setPlaylist(playlist);
        }
        refreshAdapter();
      }
    }
  }

  /** Redraws the list when AudioService changes its track or state, so the mark follows the track it plays. */
  private class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The adapter stays null until refreshAdapter first runs, so a broadcast arriving before
      // then is ignored.
      if (recyclerView.getAdapter() != null) {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is taken to be the ServiceBinder that AudioService returns, holding a weak
      // reference to the service.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      // Takes the service's own instance of the same playlist, so the list marks the index the
      // service is playing.
      if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        playlist = audioService.getPlaylist();
        refreshAdapter();
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The keys read here must match those written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    }
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(getTitleId());
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    int[] arrays = getTrackArrayIds();
    // arrays[3] holds the track types and arrays[0] the files.
    playlistExpandable = Playlist.isExpandable(this, arrays[3], arrays[0]);
    // A load already under way, as after a rotation, is left to finish; its broadcast reaches the
    // receiver registered in onStart.
    if (!isManagerLoading()) {
      if (playlistExpandable) {
        // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, the largest age the manager is asked to
        // accept.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      } else {
        // Builds in place from files, titles, descriptions and types, the order the arrays are
        // listed in.
        playlist = createExpander().addTracks(this, arrays[0], arrays[1], arrays[2], arrays[3]).build();
        refreshAdapter();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A screen that is still bound is not bound a second time.
    if (!serviceBound) {
      Intent playerIntent = new Intent("com.mivorio.dev341420.app706021.audio.action.START", null, this, AudioService.class);
      bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The null checks keep each receiver from being registered twice; onStop sets them back to
    // null.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(getAction("broadcast.PLAYLIST_LOADED"));
      filter.addAction(getAction("broadcast.PLAYLIST_NOT_LOADED"));
      filter.addAction(getAction("broadcast.PLAYLIST_EXPANDED"));
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    // Each track or state change of AudioService redraws the rows.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app706021.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev341420.app706021.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Only expandable lists are saved, and not while the manager is still saving.
    if (playlistExpandable && !isManagerSaving()) {
      savePlaylist();
    }
    // The flag is cleared so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
    }
    // Unregistered so no broadcast reaches a stopped screen; set to null so onStart registers
    // anew.
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
  }

  /** Back on the screen, the playlist is expanded again after an expansion, or loaded after a save. */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      LoadStatus status = getManagerStatus();
      // Any other status leaves the playlist as it is.
      if (status == LoadStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == LoadStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Stops a running lookup and drops the reference to it before the activity is destroyed.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    super.onDestroy();
  }

  /** The track info state, so that a rotation shows dialog 2 again, or starts its lookup again. */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys must match those read in onCreate.
    outState.putParcelable("GettingTrackInfo", trackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
  }

  /**
   * The answer comes back as one of the broadcasts the receiver registered in onStart handles.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(getAction("action.LOAD"), null, this, getManagerClass());
    intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", getPlaylistFileName());
    intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /** Hands the unexpanded playlist to the manager and asks it to expand and save it. */
  private void expandPlaylist() {
    // The slot is filled before startService, so it already holds the unexpanded playlist when the
    // intent is handled.
    setManagerPlaylist(createExpander().build());
    int[] arrays = getTrackArrayIds();
    Intent intent = new Intent(getAction("action.EXPAND"), null, getApplicationContext(), getManagerClass());
    intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILES_RES_ID", arrays[0]);
    intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.TITLES_RES_ID", arrays[1]);
    intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2]);
    intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3]);
    intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", getPlaylistFileName());
    intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent(getAction("action.SAVE"), null, this, getManagerClass());
    intent.putExtra("com.mivorio.dev341420.app706021.PlaylistManager.extra.FILENAME", getPlaylistFileName());
    // The current playlist goes into the slot before the SAVE intent starts.
    setManagerPlaylist(playlist);
    startService(intent);
  }

  private void refreshAdapter() {
    // The first call creates the adapter with this screen as context and both listeners; later
    // calls only swap in the playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, getRowLayoutId()));
    } else {
      ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    }
  }

  /** Plays the tapped row through AudioService. */
  @Override
  public void onItemClick(int position) {
    // Taps are ignored before the playlist exists, outside its range, or before the service is
    // bound.
    if (playlist == null || !playlist.isValidIndex(position) || audioService == null) {
      return;
    }
    // The index is set before the playlist is handed over, so the service receives it already
    // pointing at the tapped track.
    playlist.setCurrentIndex(position);
    audioService.setPlaylist(playlist);
    // Resets the service's retry count to 0 and clears keep-position for the newly picked track.
    audioService.retryCount = 0;
    audioService.setKeepPosition(false);
    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
    playIntent.putExtra("com.mivorio.dev341420.app706021.extra.TRACK_INDEX", position);
    startService(playIntent);
    // Redraws at once so the mark moves without waiting for the service's broadcast.
    recyclerView.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    AudioItem track = playlist != null ? playlist.getItem(position) : null;
    if (track != null) {
      menu.setHeaderTitle(track.title);
      // Group 6 tags this item, and the position is its item id so onContextItemSelected can find
      // the track again.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
    // Items of other groups, or a position with no track, go to the superclass.
    if (item.getGroupId() != 6 || track == null) {
      return super.onContextItemSelected(item);
    }
    trackInfoItem = track;
    // Dialog 3 shows progress, and its onPrepareDialog starts the lookup for trackInfoItem.
    showDialog(3);
    return true;
  }

  /**
   * Shows the stream's statistics once its lookup ends; the dialog swap is posted so it runs on
   * the screen's thread.
   */
  void showTrackInfo(final AudioItem track, final LoadResult result) {
    // Clears the task and item first, so a rotation after this point does not start the lookup
    // again.
    onTrackInfoLookupFinished();
    handler.post(new Runnable() {
      @Override
      public void run() {
        // removeDialog discards dialog 3, so the next lookup gets a new one that is prepared
        // again.
        removeDialog(3);
        trackInfoTitle = track.title;
        trackInfoShoutcast = "";
        // With a null or empty result the shoutcast text stays empty, so that section is hidden.
        if (result != null && result != LoadResult.empty()) {
          String newline = System.getProperty("line.separator");
          // A song title is added after a blank line: Station becomes Station, an empty line, then
          // the song.
          if (result.getSongTitle().length() > 0) {
            trackInfoTitle += newline + newline + result.getSongTitle();
          }
          // Status 0 reads as offline, any other value as online; the listener, peak, max and
          // bitrate lines follow.
          trackInfoShoutcast = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
              + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
              + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
              + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
              + newline + getString(R.string.metadata_bitrate, result.bitrate);
        }
        // The stream path never fills artist, album or year, so they are cleared and their
        // sections hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
        updateTrackInfo();
        // Set before showDialog(2), because prepareTrackInfoDialog fills the dialog only while
        // this is true.
        showingTrackInfo = true;
        showDialog(2);
      }
    });
  }

  void onTrackInfoLookupFinished() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  void updateTrackInfo() {
    trackInfoScrollY = 0;
  }

  /** Fills the track info dialog: a section shows only when it has text. */
  void prepareTrackInfoDialog() {
    if (showingTrackInfo && trackInfoView != null) {
      ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
          ? trackInfoTitle : getString(R.string.track_has_no_title));
      showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
      showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
      showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
      showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
      showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
      // Restores the scroll offset, 0 after updateTrackInfo.
      trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
    }
  }

  private void showSection(int headingId, int lineId, int textId, String text) {
    // Null or empty text hides the heading, rule and text together; a year of "" hides the whole
    // year section.
    int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView textView = (TextView) trackInfoView.findViewById(textId);
    textView.setText(text);
    textView.setVisibility(visibility);
  }

  @Override
  protected Dialog onCreateDialog(int dialog) {
    switch (dialog) {
      case 2:
        // The view is kept so prepareTrackInfoDialog can fill it each time dialog 2 is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both ways of closing clear the flag, so a later rotation does not show the
                // dialog again.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Back cancels a running lookup, clears its state and discards the dialog; with no task
        // running the dialog is only dismissed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              onTrackInfoLookupFinished();
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(dialog);
    }
  }

  /**
   * Dialog 3 starts the lookup for the item: a stream's statistics, unless its status page last
   * answered with a web page, or a file's tags. Every way ends with dialog 3 removed.
   */
  @Override
  protected void onPrepareDialog(int dialog, Dialog dialogInstance) {
    super.onPrepareDialog(dialog, dialogInstance);
    if (dialog == 2) {
      prepareTrackInfoDialog();
      return;
    }
    // A local copy, because showTrackInfo clears the field.
    AudioItem track = trackInfoItem;
    if (dialog != 3 || track == null) {
      return;
    }
    if (track.source.isStream()) {
      // No request is made for a uri recorded in lastBadHtml; the info is shown with an empty
      // result.
      if (track.uri.equals(lastBadHtml)) {
        showTrackInfo(track, LoadResult.empty());
        return;
      }
      TrackInfoLoader loader = new TrackInfoLoader(createTrackInfoListener(track), createTrackInfoErrorTask());
      // The task is stored before execute, so a cancel or onDestroy can reach it.
      trackInfoTask = loader;
      loader.execute(track.uri);
    } else if (track.isAsset()) {
      AssetMetadataTask assetTask = new AssetMetadataTask(createTrackInfoCallback(track), createTrackInfoErrorTask());
      try {
        // The asset path joins the playlist's folder, or null when there is no playlist, with the
        // track's uri.
        AssetFileDescriptor file = getAssets().openFd(Playlist.assetPath(playlist != null ? playlist.folder : null, track.uri));
        trackInfoTask = assetTask;
        assetTask.execute(file);
      } catch (IOException e) {
        // An asset that can't be opened starts no task; the posted runnable shows the info without
        // tags.
        handler.post(createShowTrackInfoTask(track));
      }
    } else {
      // Neither a stream nor an asset: the file's tags are read from its uri.
      RemoteMetadataTask remoteTask = new RemoteMetadataTask(createTrackInfoCallback(track), createTrackInfoErrorTask());
      trackInfoTask = remoteTask;
      remoteTask.execute(track.uri);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return navHelper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The analytics title is the same string as the toolbar title.
    return getString(getTitleId());
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from an array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
}
