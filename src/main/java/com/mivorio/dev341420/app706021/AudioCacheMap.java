package com.mivorio.dev341420.app706021;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records, one CacheItem per URL. Status and cached-flag changes are reported to
 * statusListener; a saved file that mergeFrom drops is deleted and reported to deleteListener.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		/** filename is the URL whose file at path was deleted. */
		void onDeleteResult(String filename, String path, boolean success);
	}

	/** The map that stands for none; no listener is attached to it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Read and written by AudioCacheSaver and AudioCacheLoader. */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	CacheStatusListener.StatusCallback statusListener;
	DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The URL's record, added when missing. */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) items.put(url, item = new CacheItem());
		return item;
	}

	private void changed(String url, CacheItem item) {
		if (statusListener != null) statusListener.onStatusChanged(url, item.status);
	}

	public boolean contains(String url) {
		return items.containsKey(url);
	}

	/** The URL's record, or an empty one when the map holds none. */
	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String url) {
		return getItem(url).status;
	}

	public void setStatus(String url, CacheItem.Status status) {
		CacheItem item = item(url);
		if (item.status == status) return;
		item.status = status;
		changed(url, item);
	}

	public boolean isCached(String url) {
		return getItem(url).saved;
	}

	public void setCached(String url, boolean cached) {
		CacheItem item = item(url);
		if (item.saved == cached) return;
		item.saved = cached;
		changed(url, item);
	}

	/** The path of the URL's file, or "" when none is set. */
	public String getPath(String url) {
		return getItem(url).fileName;
	}

	public void setPath(String url, String path) {
		item(url).fileName = path;
	}

	public void setProgress(String url, int progress) {
		item(url).progress = progress;
	}

	/** The folder downloads go to: audio_cache in the app's external files. */
	public String getDirectory() {
		return new File(ConnectivityUtil.appContext.getExternalFilesDir(null), "audio_cache").getPath();
	}

	/** A file in getDirectory named after the URL, prefixed by its hash so equal names differ. */
	public String buildPath(String url) {
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_"
				+ URLUtil.guessFileName(url, null, null)).getPath();
	}

	/**
	 * Takes in other's records, which win, except that a record saved here is kept against one
	 * not saved there. A saved file the taken record no longer names is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String url = entry.getKey();
			CacheItem mine = items.get(url), theirs = entry.getValue();
			if (mine != null && mine.saved) {
				if (!theirs.saved) continue;
				final String path = mine.fileName;
				if (!path.equals(theirs.fileName))
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean success) {
							if (deleteListener != null) deleteListener.onDeleteResult(url, path, success);
						}
					}).execute(path);
			}
			items.put(url, theirs);
		}
	}
}
