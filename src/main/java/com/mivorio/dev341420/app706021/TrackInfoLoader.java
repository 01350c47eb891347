package com.mivorio.dev341420.app706021;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's statistics from its SHOUTcast v1 status page, /7.html on the stream's
 * host. An answer that is a web page rather than the status line is reported through onError with
 * the code -1 (no status line) or -3 (a status line that can't be read) and the stream's URL; an
 * HTTP error gives its status code and a failed connection -2.
 */
class TrackInfoLoader extends MetadataTask<String, LoadResult> {

    interface Listener {
        void onLoaded(LoadResult result);

        void onError(String message, int code);
    }

    /** A failed lookup and its code. */
    static class LoadException extends IOException {
        final int code;

        LoadException(String message, int code) {
            super(message);
            this.code = code;
        }
    }

    private final Listener listener;

    TrackInfoLoader(Listener listener, Runnable errorTask) {
        super(errorTask);
        this.listener = listener;
    }

    @Override
    LoadResult lookUp(String uri) throws Exception {
        HttpURLConnection connection;
        String page;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // SHOUTcast servers send the stream itself to clients that aren't browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new LoadException(uri, connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1 && bytes.size() < 65536; ) {
                    bytes.write(buffer, 0, count);
                }
                page = bytes.toString("UTF-8");
            } finally {
                in.close();
                connection.disconnect();
            }
        } catch (LoadException e) {
            throw e;
        } catch (IOException e) {
            throw new LoadException(uri, -2);
        }
        String statusLine = page.replaceAll("(?s)<[^>]*>", "").trim();
        if (!statusLine.matches("(?s)\\d+,.*")) {
            throw new LoadException(uri, -1);
        }
        try {
            return LoadResult.parse(statusLine);
        } catch (NumberFormatException e) {
            throw new LoadException(uri, -3);
        }
    }

    @Override
    void onLookedUp(LoadResult result) {
        listener.onLoaded(result);
    }

    @Override
    void onFailed(Exception error) {
        listener.onError(error.getMessage(), ((LoadException) error).code);
    }
}
