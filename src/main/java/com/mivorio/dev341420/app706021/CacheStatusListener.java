package com.mivorio.dev341420.app706021;

/**
 * Implemented by the cache's owner; an AudioCacheMap reports status changes to its StatusCallback.
 */
public interface CacheStatusListener {

	interface StatusCallback {
		/** filename is the URL whose record changed. */
		void onStatusChanged(String filename, CacheItem.Status status);
	}
}
