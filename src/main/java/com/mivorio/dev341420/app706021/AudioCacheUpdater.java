package com.mivorio.dev341420.app706021;

import android.app.IntentService;
import android.content.Intent;

/**
 * SET_DOWNLOADED records a download that finished for another cache file (AUDIO_CACHE_FILENAME):
 * KEY's record gets PATH and the cached flag, in that file's registered map or else in the file
 * itself, and the file is saved. Answers SAVED, CANCELLED (no such map or file) or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

	static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev341420.app706021.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST = "com.mivorio.dev341420.app706021.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev341420.app706021.extra.KEY");
		String result = "CANCELLED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null && getFileStreamPath(filename).exists())
				map = AudioCacheLoader.read(this, filename);
			if (map != null) {
				map.setPath(key, intent.getStringExtra("com.mivorio.dev341420.app706021.extra.PATH"));
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.write(this, filename, map);
				result = "SAVED";
			}
		} catch (Exception e) {
			result = "ERROR";
		}
		AudioCacheSaver.answer(this, BROADCAST + result, intent);
	}
}
