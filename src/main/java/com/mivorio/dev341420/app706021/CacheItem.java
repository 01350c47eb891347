package com.mivorio.dev341420.app706021;

/**
 * One URL's record in an AudioCacheMap: its status, whether its file is saved, the file's path and
 * the download progress.
 */
public class CacheItem {

	/** The states a record goes through, for downloads and for playback. */
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public Status status = Status.NONE;
	/** True while the downloaded file at fileName is kept in the cache. */
	public boolean saved;
	public String fileName = "";
	public int progress;

	/** A fresh record for a URL the map does not hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
