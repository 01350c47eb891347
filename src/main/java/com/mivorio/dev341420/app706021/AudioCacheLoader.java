package com.mivorio.dev341420.app706021;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers its map with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {

	static final String BROADCAST = "com.mivorio.dev341420.app706021.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result = "LOADED";
		try {
			AudioCacheService.putCacheMap(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			result = "ERROR";
		}
		AudioCacheSaver.answer(this, BROADCAST + result, intent);
	}

	/** Reads what AudioCacheSaver.write wrote into a map with no listeners. */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				context.openFileInput(filename)))) {
			for (int n = in.readInt(); n > 0; n--) {
				String url = in.readUTF();
				CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.saved = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				map.items.put(url, item);
			}
		}
		return map;
	}
}
