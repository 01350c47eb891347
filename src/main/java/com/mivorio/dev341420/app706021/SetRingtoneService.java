/*
 * Runs on IntentService's worker thread, one intent at a time, taking copy, register and
 * setActualDefaultRingtoneUri in that order, so each step needs the one before it. The copy is
 * named after the last path segment of the track's uri, and a file of that name is overwritten. An
 * exception in any step becomes an ERROR answer, and exactly one answer broadcast is sent for each
 * intent.
 */
package com.mivorio.dev341420.app706021;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (AUDIO_ITEM, an asset in AUDIO_FOLDER or a remote file) into the shared folder
 * for RINGTONE_TYPE, registers it in MediaStore as a sound of that type and makes it the type's
 * default. Answers with a local RINGTONE_SET broadcast, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extra keys a caller puts in the intent, and the two actions of the answer broadcast.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev341420.app706021.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev341420.app706021.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev341420.app706021.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.mivorio.dev341420.app706021.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.mivorio.dev341420.app706021.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays RINGTONE_SET unless a step throws.
        String action = ACTION_RINGTONE_SET;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type counts as TYPE_RINGTONE.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File file = copy(item, folder, type);
            Uri uri = register(item, file, type);
            // A refusal, such as a missing settings permission, throws and turns the answer into
            // ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        // Sent whether or not a step failed, so the caller always gets an answer.
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Copies the track's file into the shared folder for the type and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        // An existing folder is used as it is; a folder that can't be made stops the copy.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
        // The copy is named after the uri's last path segment, so a file with the same name is
        // replaced.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // Codes of 400 and above fail: a 404 throws IOException with the message 404 and the
            // uri.
            if (code >= 400) {
                connection.disconnect();
                throw new IOException(code + " " + item.uri);
            }
            in = connection.getInputStream();
        } else {
            in = getAssets().open(Playlist.assetPath(folder, item.uri));
        }
        // A failed copy deletes the partial file before the exception goes on.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            // The input is closed and the connection dropped whether the copy worked or not.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Registers the file in MediaStore as a sound of the type, replacing an earlier entry for the
     * same path, and returns its content Uri (the file's Uri when no media provider answers).
     */
    private Uri register(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        // The MIME type comes from the extension: tone.mp3 gives mp3, which maps to audio/mpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag that matches the type is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting any row with the same path first keeps a second entry from being added for one
        // file.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = getContentResolver().insert(contentUri, values);
        return uri != null ? uri : Uri.fromFile(file);
    }

    /**
     * Any type other than notification or alarm uses the ringtones folder.
     */
    private static String directoryOf(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    }
}
