package com.mivorio.dev341420.app706021;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files and
 * answers SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	static final String EXTRA_FILENAME = "com.mivorio.dev341420.app706021.extra.FILENAME";
	static final String BROADCAST = "com.mivorio.dev341420.app706021.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "CANCELLED";
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		answer(this, BROADCAST + result, intent);
	}

	/** The format AudioCacheLoader.read reads: a count, then per URL its record's fields. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		Map<String, CacheItem> items = new HashMap<>(map.items);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, MODE_PRIVATE)))) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeBoolean(item.saved);
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
			}
		}
	}

	/** A service started with startForegroundService must go foreground from Android 8. */
	static void goForeground(Service service) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	/** Broadcasts action locally with all of the request's extras. */
	static void answer(Context context, String action, Intent request) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}
}
