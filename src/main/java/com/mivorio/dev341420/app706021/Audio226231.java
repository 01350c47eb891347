/*
 * Supplies PlaylistScreen with this screen's title, track arrays and row layout, and binds it to
 * Audio226231_PlaylistManager for status and the current playlist. Track info objects are built
 * per item from the Audio226231 listener, callback and task classes.
 */
package com.mivorio.dev341420.app706021;

/**
 * Lists its playlist, kept through Audio226231_PlaylistManager, and plays a tapped track.
 */
public class Audio226231 extends PlaylistScreen {

  @Override
  String getScreenName() {
    return "Audio226231";
  }

  @Override
  int getTitleId() {
    return R.string.Audio226231_activity_title;
  }

  /**
   * Returns a new array of four resource ids on each call, in the order files, titles,
   * descriptions, types.
   */
  @Override
  int[] getTrackArrayIds() {
    return new int[] { R.array.Audio226231_track_files, R.array.Audio226231_track_titles,
        R.array.Audio226231_track_descriptions, R.array.Audio226231_track_types };
  }

  @Override
  int getRowLayoutId() {
    return R.layout.audio_list_row_audio226231;
  }

  @Override
  Class<?> getManagerClass() {
    return Audio226231_PlaylistManager.class;
  }

  /**
   * Reports true while the manager is loading or expanding, not only loading.
   */
  @Override
  boolean isManagerLoading() {
    return Audio226231_PlaylistManager.isLoadingOrExpanding(this);
  }

  /**
   * Likewise reports true while saving or expanding.
   */
  @Override
  boolean isManagerSaving() {
    return Audio226231_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  LoadStatus getManagerStatus() {
    return Audio226231_PlaylistManager.getStatus(this);
  }

  @Override
  Playlist getManagerPlaylist() {
    return Audio226231_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setManagerPlaylist(Playlist playlist) {
    Audio226231_PlaylistManager.setCurrentPlaylist(playlist);
  }

  /**
   * Each factory below builds a new object tied to this screen and, where given, the item, so
   * results reach this instance.
   */
  @Override
  TrackInfoLoader.Listener createTrackInfoListener(AudioItem item) {
    return new Audio226231TrackInfoListener(this, item);
  }

  @Override
  Callback createTrackInfoCallback(AudioItem item) {
    return new Audio226231TrackInfoCallback(this, item);
  }

  @Override
  Runnable createShowTrackInfoTask(AudioItem item) {
    return new Audio226231ShowTrackInfoTask(this, item);
  }

  @Override
  Runnable createTrackInfoErrorTask() {
    return new Audio226231TrackInfoErrorTask(this);
  }
}
