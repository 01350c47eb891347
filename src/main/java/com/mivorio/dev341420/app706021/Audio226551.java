/*
 * Supplies PlaylistScreen with this screen's title, track arrays and row layout, and binds it to
 * Audio226551_PlaylistManager for status and the current playlist. Per-item track info objects
 * come from the Audio226551 listener, callback and runnable classes.
 */
package com.mivorio.dev341420.app706021;

/**
 * Lists its playlist, kept through Audio226551_PlaylistManager, and plays a tapped track.
 */
public class Audio226551 extends PlaylistScreen {

  @Override
  String getScreenName() {
    return "Audio226551";
  }

  @Override
  int getTitleId() {
    return R.string.Audio226551_activity_title;
  }

  /**
   * Four resource ids, in the order files, titles, descriptions, types, as a new array each call.
   */
  @Override
  int[] getTrackArrayIds() {
    return new int[] { R.array.Audio226551_track_files, R.array.Audio226551_track_titles,
        R.array.Audio226551_track_descriptions, R.array.Audio226551_track_types };
  }

  @Override
  int getRowLayoutId() {
    return R.layout.audio_list_row_audio226551;
  }

  @Override
  Class<?> getManagerClass() {
    return Audio226551_PlaylistManager.class;
  }

  /**
   * Passes this screen to the manager's static query; the playlist getter and setter below take no
   * screen.
   */
  @Override
  boolean isManagerLoading() {
    return Audio226551_PlaylistManager.isLoading(this);
  }

  @Override
  boolean isManagerSaving() {
    return Audio226551_PlaylistManager.isSaving(this);
  }

  @Override
  LoadStatus getManagerStatus() {
    return Audio226551_PlaylistManager.getStatus(this);
  }

  /**
   * Read and written through static calls with no screen argument, so every instance of this
   * screen sees the same playlist.
   */
  @Override
  Playlist getManagerPlaylist() {
    return Audio226551_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setManagerPlaylist(Playlist playlist) {
    Audio226551_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  TrackInfoLoader.Listener createTrackInfoListener(AudioItem item) {
    return new Audio226551LoadListener(this, item);
  }

  @Override
  Callback createTrackInfoCallback(AudioItem item) {
    return new Audio226551TrackInfoCallback(this, item);
  }

  @Override
  Runnable createShowTrackInfoTask(AudioItem item) {
    return new Audio226551TrackInfoRunnable(this, item);
  }

  /**
   * Takes no item, since the error runnable is built from the screen alone.
   */
  @Override
  Runnable createTrackInfoErrorTask() {
    return new Audio226551TrackInfoErrorRunnable(this);
  }
}
