/*
 * Keeps a map of audio URLs to locally cached files, starts downloads into it, and saves or loads
 * that map by handing the work to separate loader, saver, updater and downloader services. Those
 * services report back through local broadcasts. Four inner receivers, registered in onCreate,
 * turn those reports into status changes on the current map, bookkeeping for pending downloads,
 * and the service's own AudioCache broadcasts. Maps are shared through a static registry keyed by
 * cache file name, so a map is registered before a helper that works on that name is started. A
 * count of active downloads keeps the service in the foreground; when the count reaches zero, a
 * changed map is saved and the foreground notification is removed.
 */
package com.mivorio.dev341420.app706021;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
		implements CacheStatusListener {

	/**
	 * Shared by every instance and read through getCacheMap. It is created lazily by putCacheMap
	 * and stays null until the first registration, which getCacheMap treats as no map.
	 */
	private static Map<String,AudioCacheMap> cacheMaps = null;
	/**
	 * Assigned in onCreate. Every notify method and every receiver registration goes through it,
	 * so none of them can run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * When non-null, it receives each status change after cacheListener has sent the STATUS_CHANGE
	 * broadcast.
	 */
	private CacheStatusListener.StatusCallback statusListener;
	/**
	 * Name of the file a started saver is writing, or empty. startSaver refuses another save of
	 * the same name while this is set, and the saver receiver clears it on SAVED, CANCELLED or
	 * ERROR for that name.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file an ordinary load is reading, or empty. Loader results for any other name
	 * are ignored, and loadCache will not start a second load of this name.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Obtained in onCreate and used directly by the PROGRESS branch.
	 */
	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder notificationBuilder = null;
	/**
	 * Downloads started by startDownload that have not yet finished. Every decrement in the
	 * receivers is clamped at zero, and reaching zero saves the map if it changed and leaves the
	 * foreground.
	 */
	private int activeDownloads = 0;
	/**
	 * A change counts as unsaved while this stamp is later than lastSaveMillis. Both stamps start
	 * at zero, so nothing counts as changed until the first status change or load.
	 */
	private long lastChangeMillis;
	private long lastSaveMillis;
	/**
	 * URLs this service is waiting on. The field is null rather than empty when none are pending,
	 * so every removal resets it to null once it empties.
	 */
	private Set<String> pendingDownloads = null;
	/**
	 * Name under which cacheMap is registered and saved. It is empty until the first openCache,
	 * and downloads are tagged with it to tell foreground downloads from background ones.
	 */
	private String currentFilename = "";
	/**
	 * A file to load once the running save ends. Each saver result starts that load and then
	 * clears this field.
	 */
	private String pendingFilename = "";

	//----------------------------------------------------------------------------------------------
	// callback methods from cache map

	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {

		// Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast
		// carrying a localized message that includes the path.
		@Override
		public void onDeleteResult(String filename, String path, boolean success) {
			if (success) notifyDeleted(filename, path);
			else notifyFileError(filename, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * The map in use. onCreate replaces it only when it is null or the shared EMPTY map,
	 * switchCache swaps it when another file is opened, and onDestroy sets it to null, which every
	 * public accessor checks for.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

	/**
	 * Registers map under filename, or removes the entry when map is null; a null or empty name is
	 * ignored. Example: putCacheMap("a", m) followed by putCacheMap("a", null) leaves no entry for
	 * "a".
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps != null) {
			if (map != null) cacheMaps.put(filename, map);
			else cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
		return cacheMaps.get(filename);
	}

	/**
	 * Installed as the statusListener of whichever map is current. Each change stamps
	 * lastChangeMillis, which makes isSaveNeeded true until the next SAVED result. It then
	 * broadcasts STATUS_CHANGE with the status enum's name and the file.
	 */
	private CacheStatusListener.StatusCallback cacheListener = new CacheStatusListener.StatusCallback() {

		@Override
		public void onStatusChanged(String filename, CacheItem.Status status) {
			lastChangeMillis = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev341420.app706021.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev341420.app706021.extra.FILE", filename);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(filename, status);
		}

	};

	/**
	 * Example: a change at 1000 followed by SAVED at 1200 gives false, until a later change stamps
	 * a time after 1200.
	 */
	private boolean isSaveNeeded() {
		return (lastChangeMillis > lastSaveMillis);
	}

	/**
	 * The builder is built once and reused, so PROGRESS updates only replace its text and progress
	 * on the same ongoing notification. The "audio_cache" channel id matches the channel onCreate
	 * creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Returns without effect for an empty name, a null map, or while a save of the same name is
	 * already running.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		// only start one saver at a time
		if (filename == null || filename.length() <= 0
				|| map == null || filename.equals(savingFilename)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the file name, so the map is registered under that name before
		// the saver starts.
		putCacheMap(filename, map);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FILENAME", filename);
		// Set before the start so that a repeated request for this name is rejected at the guard
		// above.
		savingFilename = filename;
		// ContextCompat calls startForegroundService on Android O and later, and plain
		// startService before that.
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Saves under currentFilename. When no file is current, the name is empty and startSaver
	 * ignores the request.
	 */
	private void saveIfChanged() {
		if (isSaveNeeded()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * The set is created on first use. Adding a URL already present leaves a single entry, so
	 * repeated DOWNLOADING broadcasts do not grow it.
	 */
	private void addPendingDownload(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * Records "notfound_" plus the name in the private "AudioCacheService" preferences; mergeCache
	 * reads that key and then skips the file. apply writes the change asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles FileDownloader broadcasts. A download counts as foreground when its
		 * AUDIO_CACHE_FILENAME equals the current file; otherwise it is acted on only if the
		 * current map already holds the URL. An intent has one action, so at most one of the
		 * action branches runs.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while "a" was current, after which the user opened "b".
			// Its broadcasts still carry "a", so the flag is false and only the background
			// handling applies.
			boolean foregroundDownload = filename != null && filename.equals(currentFilename);
			if ("com.mivorio.dev341420.app706021.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (foregroundDownload || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Records the URL so the completion branches treat it as pending, even if
						// the current file changes before it finishes.
						addPendingDownload(fromUri);
						notifyDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.mivorio.dev341420.app706021.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (foregroundDownload || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY", false);
						// The PendingIntent given to startDownload comes back with this broadcast
						// and is fired here. If it has been cancelled, nothing plays.
						if (autoplay)  {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// intent was cancelled, do not play
								}
							}
						}
						// Computed before the removal below, because isPendingDownload reads the
						// very set that the next lines remove the URL from.
						boolean decrementPendingDownloads = foregroundDownload
								|| isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						notifyDownloaded(fromUri, toPath);
						// Only counted downloads lower the counter. At zero, the map is saved if
						// changed, and stopForeground(true) also removes the download
						// notification.
						if (decrementPendingDownloads) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// update the other cache map for background downloads
					if (!foregroundDownload) {
						// Sends AudioCacheUpdater a SET_DOWNLOADED request. It carries every extra
						// of the downloader's broadcast, then the cache file name, the URL as KEY
						// and the file path as PATH; all three must be non-empty.
						String toPath = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.TO_PATH");
						if (filename != null && filename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent("com.mivorio.dev341420.app706021.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// Copying the extras forwards AUTOPLAY and AUTOPLAY_INTENT, which
								// the SAVED branch of AudioCacheUpdaterReceiver looks for.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev341420.app706021.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.mivorio.dev341420.app706021.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev341420.app706021.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			// Only refreshes the shared notification, showing the file's base name and the byte
			// counts. It changes no status and sends no broadcast.
			if ("com.mivorio.dev341420.app706021.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (foregroundDownload || cacheMap.contains(fromUri)) {
						// Both counts default to 0 when the extras are missing.
						long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app706021.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app706021.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.TO_PATH");
						// Example: "/data/audio/song.mp3" gives "song.mp3". A path with only
						// backslashes is cut at the last backslash, a path with no separator is
						// shown whole, and a null path shows empty text.
						String basename = "";
						if (toPath != null) {
							basename = toPath;
							int i = basename.lastIndexOf('/');
							if (i < 0) i = basename.lastIndexOf('\\');
							if (i >= 0) basename = basename.substring(i + 1);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(basename)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						final NotificationManager notificationManager
								= AudioCacheService.this.notificationManager;
						// Uses the same id that startForeground uses, so the foreground
						// notification's content is replaced in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.mivorio.dev341420.app706021.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (foregroundDownload || cacheMap.contains(fromUri)) {
						// The status is set for any tracked URL, but the pending set and the
						// counter change only for downloads this service counted.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						boolean decrementPendingDownloads = foregroundDownload
								|| isPendingDownload(fromUri);
						if (decrementPendingDownloads) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.mivorio.dev341420.app706021.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (foregroundDownload || cacheMap.contains(fromUri)) {
						// A non-empty downloader message travels in the FILE extra of the ERROR
						// broadcast; without one, the FILE extra is empty.
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							notifyError(errorMessage);
						} else {
							notifyError();
						}
						boolean decrementPendingDownloads = foregroundDownload
								|| isPendingDownload(fromUri);
						if (decrementPendingDownloads) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		/**
		 * Handles the results of SET_DOWNLOADED requests sent for downloads that belong to another
		 * cache file. SAVED broadcasts DOWNLOADED whether or not the URL was pending, but only a
		 * pending URL lowers the counter; CANCELLED and ERROR change only the bookkeeping.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app706021.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY", false);
					if (autoplay)  {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// intent was cancelled, do not play
							}
						}
					}
					// Read before the removal below, for the same reason as in the downloader
					// receiver.
					boolean isPendingDownload = isPendingDownload(fromUri);
					if (isPendingDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						notifyDownloaded(fromUri, toPath);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else notifyDownloaded(fromUri, toPath);
				}
			}
			else if ("com.mivorio.dev341420.app706021.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.KEY");
				// A URL that is not pending leaves the counter unchanged; only URLs recorded by
				// startDownload or DOWNLOADING count.
				if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev341420.app706021.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	boolean isPendingDownload(String url) {
		// False for a null URL, or when nothing is pending.
		return (pendingDownloads != null
				&& url != null && pendingDownloads.contains(url));
	}

	/**
	 * All the notify methods send on this service's local broadcast manager with CATEGORY_DEFAULT,
	 * so only receivers in this app that match an AudioCache.broadcast action see them.
	 */
	final void notifyDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a save or an ordinary load ends cancelled for the given file.
	 */
	final void notifyCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used both for map-driven deletes and for deleteItem's asynchronous file delete.
	 */
	final void notifyDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The one caller in this class passes the downloader's error message, which ends up in the
	 * FILE extra.
	 */
	final void notifyError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The FILE extra is empty, so listeners cannot tell from this broadcast which file or download
	 * failed.
	 */
	final void notifyError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	//----------------------------------------------------------------------------------------------
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * Results are matched by name against savingFilename, so a result for a save this instance
		 * did not start is ignored. Every outcome clears savingFilename and then starts any load
		 * queued in pendingFilename. Only SAVED advances lastSaveMillis, so after a cancelled or
		 * failed save isSaveNeeded stays true.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app706021.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveMillis = System.currentTimeMillis();
					notifySaved(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// loadCache clears pendingFilename itself when it starts the load. The
						// next line still matters when loadCache returned early because that file
						// was already loading.
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev341420.app706021.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					notifyCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev341420.app706021.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					notifyError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	final void notifySaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	//----------------------------------------------------------------------------------------------

	final void loadCache(String filename) {
		// Starts AudioCacheLoader unless a load of the same name is already running.
		// loadingFilename is set before the start so the loader's result can be matched. This uses
		// startService, not a foreground start.
		if (filename == null || filename.length() <= 0) return;
		if (filename.equals(loadingFilename)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		// A load queued for after the save is now running, so the queue entry is dropped.
		if (filename.equals(pendingFilename)) pendingFilename = "";
	}

	/**
	 * With no registered map, an empty map becomes current at once (with merge set, the current
	 * map stays) and the file loads in the background. Otherwise the registered map is reattached
	 * to this service's listeners.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			// Example: with merge true and a current map, that map is kept, registered under the
			// new name and loaded into. With merge false, a fresh empty map is made.
			if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = cacheListener;
			// register the new map under its file name, then load it
			putCacheMap(filename, cacheMap);
			// When the loader reports LOADED, the loader receiver calls switchCache again. That
			// call finds whatever map is registered under the name and, if it is a different
			// object, passes the current map to its mergeFrom.
			loadCache(filename);
		} else {
			// Listeners are reattached because a registered map may still point at the listeners
			// of a destroyed instance.
			map.deleteListener = mapDeleteListener;
			map.statusListener = cacheListener;
			if (merge && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// Set in both branches, so downloads started before the load finishes are already tagged
		// with the new name.
		currentFilename = filename;
	}

	/**
	 * Sent after an ordinary load or a merge load completes.
	 */
	final void notifyLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	//----------------------------------------------------------------------------------------------
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/**
		 * Two kinds of load report here. Ordinary loads from loadCache are matched against
		 * loadingFilename. Merge loads from mergeCache are flagged by MERGE_AND_DELETE and are not
		 * tracked in loadingFilename.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app706021.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean isMerge = intent.getBooleanExtra("com.mivorio.dev341420.app706021.extra.MERGE_AND_DELETE", false);
					if (isMerge) {
						// merge the current map into the loaded one, make it current and
						// delete the loaded cache file
						AudioCacheMap map = null;
						// The current file is never merged into itself. A name with no registered
						// map makes this branch do nothing.
						if (!filename.equals(currentFilename))
							map = AudioCacheService.getCacheMap(filename);
						if (map != null) {
							map.deleteListener = mapDeleteListener;
							map.statusListener = cacheListener;
							if (map != cacheMap && cacheMap != null) {
								map.mergeFrom(cacheMap);
							}
							cacheMap = map;
							// The merged map is registered under the current file's name,
							// replacing the old entry, so the next save of the current file writes
							// the merged data. An empty current name is ignored.
							putCacheMap(currentFilename, cacheMap);
							// getFileStreamPath resolves the name inside the app's private files
							// directory. The deletion runs through FileDeleteTask, and its result
							// is ignored.
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleteTask task = new FileDeleteTask
										(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onComplete(boolean success) {
									}
								});
								task.execute(path);
							}
							// Marking the file not found stops mergeCache from requesting it
							// again, and the registry entry is dropped. Stamping lastChangeMillis
							// makes the next saveIfChanged write the merged map.
							markNotFound(AudioCacheService.this, filename);
							if (cacheMaps != null) cacheMaps.remove(filename);
							lastChangeMillis = System.currentTimeMillis();
							notifyLoaded(filename);
						}
					} else if (filename.equals(loadingFilename)) {
						// merge true hands the current map to the loaded map's mergeFrom instead
						// of discarding it.
						switchCache(filename, true);
						if (filename.equals(pendingFilename)) pendingFilename = "";
						lastChangeMillis = System.currentTimeMillis();
						notifyLoaded(filename);
						// Cleared last, after the switch, so a new load of this name cannot start
						// in between.
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.dev341420.app706021.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					notifyCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev341420.app706021.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// A missing merge file is marked so mergeCache skips it from now on. A missing
				// file for an ordinary load ends that load with a generic ERROR broadcast.
				String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.mivorio.dev341420.app706021.extra.MERGE_AND_DELETE", false);
				if (isMerge) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.dev341420.app706021.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Errors in merge loads are dropped without marking the file, so a later
				// mergeCache can request it again.
				String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.mivorio.dev341420.app706021.extra.MERGE_AND_DELETE", false);
				if (!isMerge) {
					if (filename != null && filename.equals(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	void notifyFileError(String filename, String message) {
		// Unlike notifyError, this carries both the file or URL and a separate ERROR_MESSAGE
		// extra.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	//----------------------------------------------------------------------------------------------

	public void openCache(String filename) {
		// filename must be non-null. Opening the current file does nothing. With no current file,
		// the existing map is kept and merged into the file's map. Otherwise the old map is
		// registered and saved under its own name before switching without merge.
		if (filename.length() <= 0) return;
		if (cacheMap != null) {
			if (filename.equals(currentFilename)) return;
			if (currentFilename == null || currentFilename.length() <= 0) {
				switchCache(filename, true);
				return;
			}
			// Registered explicitly because startSaver returns before registering when that file
			// is already being saved; without this, a later openCache back to it would not find
			// the map.
			putCacheMap(currentFilename, cacheMap);
			saveCache(currentFilename);
		}
		// Without merge, the file's registered map is reused as it is. If none is registered, a
		// fresh empty map is loaded.
		switchCache(filename, false);
	}

	/**
	 * Asks AudioCacheLoader to load another file with MERGE_AND_DELETE; the loader receiver then
	 * folds the current map into it and deletes the file. Files marked not found, and the current
	 * file, are skipped. filename must be non-null.
	 */
	public void mergeCache(String filename) {
		if (filename.length() <= 0) return;
		boolean notFound = false;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null)
			notFound = prefs.getBoolean("notfound_" + filename, false);
		if (notFound || filename.equals(currentFilename))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev341420.app706021.extra.MERGE_AND_DELETE", true);
		startService(intent);
		// do NOT set currentFilename
	}

	public void cancelDownload(String url) {
		// Sends a CANCEL action to FileDownloader with the URL, a timestamp and the current file
		// name, only for QUEUED or DOWNLOADING items. Local state is not changed here.
		if (cacheMap != null && url != null && url.length() > 0) {
			CacheItem.Status status = cacheMap.getStatus(url);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev341420.app706021.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev341420.app706021.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev341420.app706021.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev341420.app706021.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Falls back to CacheItem.empty() once onDestroy has cleared the map.
	 */
	public CacheItem getItem(String url) {
		if (cacheMap != null)
			return cacheMap.getItem(url);
		return CacheItem.empty();
	}

	/**
	 * Shorthand for a download without overwrite or autoplay.
	 */
	public boolean download(String url) {
		return startDownload(url, false, false, null);
	}

	public boolean deleteItem(final String url) {
		// The local copy keeps the checks below, and the delete's result, on one map even if
		// cacheMap is reassigned.
		final AudioCacheMap cacheMap = this.cacheMap;
		if (cacheMap == null || url == null
				|| url.length() <= 0) return false;
		// A delete is attempted only when connectivity is reported available and the item is
		// marked cached; in every other case the result is false.
		if (ConnectivityUtil.isAvailable()
				&& cacheMap.isCached(url)) {
			final String path = cacheMap.getPath(url);
			// With a null or empty stored path, the method returns true without changing anything.
			if (path != null && path.length() > 0) {
				File file = new File(path);
				// A missing file resets the item to READY at once; an existing file is reset only
				// after the asynchronous delete succeeds.
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(
							new FileDeleteTask.DeleteCallback() {
								@Override
								public void onComplete(boolean success) {
									if (success) {
										cacheMap.setCached(url, false);
										cacheMap.setStatus(url, CacheItem.Status.READY);
										AudioCacheService.this.notifyDeleted(url, path);
									}
									else AudioCacheService.this.notifyFileError(url, getString(R.string.unable_to_delete_file, path));
								}
							});
					task.execute(path);
				} else {
					cacheMap.setCached(url, false);
					cacheMap.setStatus(url, CacheItem.Status.READY);
				}
			}
			// true means a delete was started or the state was reset, not that the file is already
			// gone.
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the URL is already pending, is already cached with its file present, or
	 * was handed to FileDownloader. Returns false for a null or empty URL, a null map, or no
	 * connectivity.
	 */
	public boolean startDownload(String url, boolean overwrite,
								 boolean autoplay, PendingIntent autoplayIntent) {
		// A repeat request for a pending URL is absorbed, so activeDownloads counts each URL once.
		if (isPendingDownload(url)) return true;
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		if (cacheMap != null && url != null && url.length() > 0) {
			// The cached flag alone is not trusted. If the stored file is missing, control falls
			// through and the URL is downloaded again.
			if (!overwrite && cacheMap.isCached(url)) {
				String path = cacheMap.getPath(url);
				File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(url, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev341420.app706021.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev341420.app706021.extra.FROM_URI", url);
					intent.putExtra("com.mivorio.dev341420.app706021.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (ConnectivityUtil.isAvailable()) {
				// The counter is raised and the foreground entered before the downloader starts;
				// each finished, cancelled or failed counted download lowers it again.
				++activeDownloads;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(url, CacheItem.Status.QUEUED);
				File dir = new File (cacheMap.getDirectory());
				// Creates the cache directory when missing; the result is not checked.
				dir.mkdirs();
				// The path is built and stored first, so the intent below reads it back through
				// getPath.
				String path = cacheMap.buildPath(url);
				cacheMap.setPath(url, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev341420.app706021.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev341420.app706021.extra.TO_PATH", cacheMap.getPath(url));
				intent.putExtra("com.mivorio.dev341420.app706021.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.mivorio.dev341420.app706021.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.mivorio.dev341420.app706021.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.mivorio.dev341420.app706021.extra.OVERWRITE", overwrite);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev341420.app706021.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				startService(intent);
				// Recorded after the start so the early return at the top catches duplicate
				// requests.
				addPendingDownload(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * These accessors forward to the current map. When the map is null after onDestroy, they
	 * return false or an empty string, or do nothing.
	 */
	public boolean isCached(String url) {
		if (cacheMap != null)
			return cacheMap.isCached(url);
		return false;
	}

	public void setItemStatus(String url, CacheItem.Status newStatus) {
		if (cacheMap != null)
			cacheMap.setStatus(url, newStatus);
	}

	public String getFilePath(String url) {
		if (cacheMap != null)
			return cacheMap.getPath(url);
		return "";
	}

	public void setProgress(String url, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(url, progress);
	}

	public void setItemFlag(String url, boolean flag) {
		if (cacheMap != null)
			cacheMap.setCached(url, flag);
	}

	public boolean hasItem(String url) {
		if (cacheMap != null)
			return cacheMap.contains(url);
		return false;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned on each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later binds instead of onBind.
		return true;
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// ConnectivityUtil is initialised before deleteItem or startDownload can query it.
		ConnectivityUtil.init(this);
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later, creates a low-importance channel that is hidden on the lock
		// screen, with no badge, lights or vibration, for the download notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces the shared EMPTY map so that status changes never land on it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapDeleteListener);
		cacheMap.statusListener = cacheListener;
		// Each receiver is created and registered once, guarded by null checks, and each is
		// unregistered in onDestroy.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter
					= new IntentFilter("com.mivorio.dev341420.app706021.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev341420.app706021.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev341420.app706021.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev341420.app706021.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev341420.app706021.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev341420.app706021.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev341420.app706021.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev341420.app706021.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Reset to empty so the first save or load request is accepted.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev341420.app706021.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev341420.app706021.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev341420.app706021.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev341420.app706021.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter
					= new IntentFilter("com.mivorio.dev341420.app706021.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev341420.app706021.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev341420.app706021.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// Receivers are removed first, so no helper result can change state during teardown.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// A final save of a changed map starts here. startSaver registers the map, so it stays
		// reachable by name after this service drops it.
		saveIfChanged();
		// The map can stay in the static registry, so its listeners are detached to stop it
		// calling into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM, and any unknown action, do nothing beyond returning
		// START_NOT_STICKY, so the system does not recreate the service after killing it unless
		// start intents are pending.
		String action = intent.getAction();
		if ("com.mivorio.dev341420.app706021.AudioCache.action.START".equals(action)) {
		}
		else if ("com.mivorio.dev341420.app706021.AudioCache.action.SAVE_CACHE".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FILENAME");
			// A missing file name falls back to the current file, and with no current file nothing
			// is saved.
			if (filename == null || filename.length() == 0)
				filename = currentFilename;
			if (filename != null && filename.length() > 0) {
				// With ONLY_IF_CHANGED set, the save happens only when a change is newer than the
				// last SAVED result.
				boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev341420.app706021.extra.ONLY_IF_CHANGED", false);
				if (!ifChanged || isSaveNeeded()) saveCache(filename);
			}
		}
		else if ("com.mivorio.dev341420.app706021.AudioCache.action.LOAD_CACHE".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = currentFilename;
			if (filename != null && filename.length() > 0)
				loadCache(filename);
		}
		else if ("com.mivorio.dev341420.app706021.AudioCache.action.SET_ITEM".equals(action)) {
		}
		else if ("com.mivorio.dev341420.app706021.AudioCache.action.DOWNLOAD".equals(action)) {
			startDownload(intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev341420.app706021.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY", false),
					(PendingIntent)intent.getParcelableExtra("com.mivorio.dev341420.app706021.extra.AUTOPLAY_INTENT"));
		}
		else if ("com.mivorio.dev341420.app706021.AudioCache.action.DELETE".equals(action)) {
			deleteItem(intent.getStringExtra("com.mivorio.dev341420.app706021.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}
	//----------------------------------------------------------------------------------------------
}
