package com.mivorio.dev341420.app706021;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index, play order, repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /** How a built list is ordered: AUTOMATIC follows its shuffle mode. */
    public enum CreationMode { AUTOMATIC }

    /** Why the list moves on: the user asked, or the current track ended. */
    public enum Advance { MANUAL, AUTOMATIC }

    String id = "";
    String title = "";
    String description = "";
    String imageUrl = "";
    String author = "";
    String link = "";
    /** The asset folder that asset uris are relative to; empty when they are full asset paths. */
    String folder = "";
    AudioService.State state = AudioService.State.Stopped;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order: indices into items. */
    private final List<Integer> order = new ArrayList<Integer>();
    private boolean shuffled;
    private int currentIndex = -1;

    /**
     * True when the track types name a list, whose tracks only an expansion can add.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int n = 0; n < types.length && n < files.length; n++) {
            if ("list".equals(types[n]) && files[n].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are built on the managers' worker threads and read on the main thread; entering
     * the class lock makes what those threads wrote before their hand-over visible here.
     */
    static synchronized void sync() {
    }

    /** The asset path of a file in an asset folder; an empty or null folder leaves the path as it is. */
    static String assetPath(String folder, String file) {
        return folder != null && folder.length() > 0 ? folder + "/" + file : file;
    }

    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int n = 0; n < items.size(); n++) {
            if (items.get(n).matches(item)) {
                return n;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int n = 0; n < items.size(); n++) {
            if (TextUtils.equals(items.get(n).uri, uri)) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. A manual move wraps around at
     * the end; at the end of a track, ONE_TRACK stays, ALL_TRACKS wraps and OFF stops, returning -1
     * with the index left as it was.
     */
    int next(Advance advance) {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order, wrapping to the last, and returns its index. */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position >= 0 ? position : order.size() - 1);
        return currentIndex;
    }

    /**
     * The order next and previous follow: the list's own under SEQUENTIAL; under SHUFFLE the
     * shuffled one, made on first use for a list that only took the mode (a loaded or expanded one).
     */
    private List<Integer> playOrder() {
        if (shuffleMode != PlaylistMode.SHUFFLE) {
            List<Integer> sequence = new ArrayList<Integer>();
            for (int n = 0; n < items.size(); n++) {
                sequence.add(n);
            }
            return sequence;
        }
        if (!shuffled) {
            shuffle();
        }
        return order;
    }

    /** Gives the list a new random play order that starts with the current track. */
    void shuffle() {
        shuffled = true;
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when other is the same playlist with the same tracks in the same place. */
    boolean isEqualTo(Object object) {
        if (!(object instanceof Playlist) || !isSamePlaylist((Playlist) object)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (other.size() != size()) {
            return false;
        }
        for (int n = 0; n < items.size(); n++) {
            if (!items.get(n).matches(other.items.get(n))) {
                return false;
            }
        }
        return true;
    }

    /** True when other plays the same tracks in the same order. */
    boolean isSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int n = 0; n < order.size(); n++) {
            if (!items.get(order.get(n)).matches(other.items.get(other.order.get(n)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves a playlist to a file in the app's files with the time it was saved, and opens and
     * reads it back.
     */
    static class PlaylistLoader {

        /** The progress of a PlaylistLoader or PlaylistExpander. */
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; a file that is not a saved playlist leaves the loader failed. */
        void open(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; state != LoaderState.CANCELLED && (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            } finally {
                in.close();
            }
        }

        /** The playlist of the opened file, or null if none was opened. */
        Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                result.id = json.getString("id");
                result.title = json.getString("title");
                result.description = json.getString("description");
                result.imageUrl = json.getString("imageUrl");
                result.author = json.getString("author");
                result.link = json.getString("link");
                result.folder = json.getString("folder");
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = PlaylistMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int n = 0; n < tracks.length(); n++) {
                    JSONObject track = tracks.getJSONObject(n);
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
                            track.getString("uri"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    result.add(item);
                }
                result.setCurrentIndex(json.getInt("current"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject root = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author)
                        .put("link", playlist.link)
                        .put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("current", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("uri", item.uri)
                            .put("source", item.source.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                root.put("tracks", tracks);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). An entry
     * of type "list" names an .m3u file in the assets whose entries become tracks.
     */
    static class PlaylistExpander {

        /** The app's assets, kept from the last expander made with a Context, for list entries. */
        private static AssetManager assets;

        String id = "";
        String title = "";
        String description = "";
        String imageUrl = "";
        String author = "";
        String link = "";
        /** The asset folder that asset entries are relative to. */
        String assetPath = "";
        CreationMode creationMode = CreationMode.AUTOMATIC;
        PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        PlaylistExpander(Context context) {
            assets = context.getApplicationContext().getAssets();
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int n = 0; n < files.length && state != PlaylistLoader.LoaderState.CANCELLED; n++) {
                if ("list".equals(types[n])) {
                    addList(files[n]);
                } else {
                    tracks.add(new AudioItem(titles[n], descriptions[n], files[n], sourceOf(types[n])));
                }
            }
            return this;
        }

        private static AudioItem.Source sourceOf(String type) {
            if ("stream".equals(type)) {
                return AudioItem.Source.STREAM;
            }
            return "remote".equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
        }

        /** Adds the tracks of an .m3u list; a list that can't be read adds none. */
        private void addList(String listFile) {
            String base = listFile.lastIndexOf('/') >= 0 ? listFile.substring(0, listFile.lastIndexOf('/') + 1) : "";
            String path = Playlist.assetPath(assetPath, listFile);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(path), "UTF-8"));
                try {
                    String entryTitle = null;
                    for (String line; (line = reader.readLine()) != null; ) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            entryTitle = line.substring(line.indexOf(',') + 1);
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            boolean remote = URLUtil.isNetworkUrl(line);
                            String uri = remote ? line : base + line;
                            tracks.add(new AudioItem(entryTitle != null ? entryTitle : line, "", uri,
                                    remote ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET));
                            entryTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /** The built playlist, or null if the expansion was cancelled. */
        Playlist build() {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.folder = assetPath;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            if (creationMode == CreationMode.AUTOMATIC && shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }
    }
}
