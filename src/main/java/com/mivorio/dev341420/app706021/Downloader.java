package com.mivorio.dev341420.app706021;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * An HTTP GET of a URL into a file.
 */
public final class Downloader {

    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        /** Returns true when the download is cancelled, which stops it. */
        boolean onProgress(long bytesWritten);

        /** The answer's length, 0 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads fromUri into toFile with acceptHeader as the Accept header. An error status or a
     * Content-Type among unacceptableMimeTypes throws before toFile is written; a cancelled
     * download deletes it, and one that fails or ends short of its Content-Length deletes it and
     * throws.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException(code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable MIME type: " + type);
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long written = 0;
                long nextReport = listener.getProgressInterval();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (written >= nextReport) {
                        if (listener.onProgress(written)) {
                            toFile.delete();
                            return;
                        }
                        nextReport = written + listener.getProgressInterval();
                    }
                }
                if (written < connection.getContentLength())
                    throw new IOException("Broken off after " + written + " of " + connection.getContentLength() + " bytes");
            } catch (IOException e) {
                toFile.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }
}
