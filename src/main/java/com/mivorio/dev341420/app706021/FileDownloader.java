package com.mivorio.dev341420.app706021;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An IntentService runs one download at a time on its worker thread, while cancel intents are
 * handled in onStartCommand on the main thread. Every result goes out as a local broadcast.
 */
public class FileDownloader extends IntentService {

    /**
     * ACTION: Interrumpe la descarga de un archivo que está programado para iniciarse o se está descargando.
     * EXTRAS:
     * EXTRA_FROM_URI = String con la URI o URL que se canceló
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev341420.app706021.FileDownloader.action.CANCEL";

    /**
     * ACTION: Notifica que un archivo comienza a descargarse.
     * EXTRAS:
     * EXTRA_FROM_URI = String con la URI o URL que se está descargando
     * EXTRA_TO_PATH = String ruta del archivo de destino
     */
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev341420.app706021.FileDownloader.broadcast.DOWNLOADING";

    /**
     * ACTION: Notifica el progreso de una descarga.
     * EXTRAS:
     * EXTRA_FROM_URI = String con la URI o URL que se está descargando
     * EXTRA_PROGRESS_BYTES = número de bytes transferidos hasta ahora, long
     * EXTRA_TOTAL_BYTES = número total de bytes para descargar, long
     */
    public static final String ACTION_PROGRESS = "com.mivorio.dev341420.app706021.FileDownloader.broadcast.PROGRESS";

    /**
     * ACTION: Avisa que un archivo se descargó correctamente.
     * EXTRAS:
     * EXTRA_FROM_URI = String con la URI o URL descargada
     * EXTRA_TO_PATH = String ruta del archivo descargado
     */
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev341420.app706021.FileDownloader.broadcast.DOWNLOADED";

    /**
     * ACTION: Avisa que ocurrió un error en la descarga de un archivo.
     * EXTRAS:
     * EXTRA_FROM_URI = String con la URI o URL que se estaba descargando
     * EXTRA_ERROR_MESSAGE = String descripción del error
     */
    public static final String ACTION_ERROR = "com.mivorio.dev341420.app706021.FileDownloader.broadcast.ERROR";

    /**
     * ACTION: Avisa de que se ha cancelado una descarga.
     * EXTRAS:
     * EXTRA_FROM_URI = String con la URI o URL que se estaba descargando
     */
    public static final String ACTION_CANCELLED = "com.mivorio.dev341420.app706021.FileDownloader.broadcast.CANCELLED";

    /** EXTRA: String con la URI o URL del archivo a descargar o siendo descargado */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev341420.app706021.extra.FROM_URI";
    /** EXTRA: String ruta de destino del archivo, puede ser una ruta de archivo completa o el nombre de un directorio de
     * descarga. */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev341420.app706021.extra.TO_PATH";
    /** EXTRA: String con los mimetypes aceptados en formato "tipo / subtipo, tipo / subtipo ...", por ejemplo: "image / jpeg, text / plain"  */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev341420.app706021.extra.ACCEPT_HEADER";
    /** EXTRA: lista de String con los mimetypes no aceptados */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev341420.app706021.extra.UNACCEPTABLE_MIME_TYPES";
    /** EXTRA: tipo de datos boolean, si es true, el archivo de destino se sobrescribirá (si existe), si por el contrario el valor es false, si el archivo existe, no se descargará y se conservará el archivo existente */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev341420.app706021.extra.OVERWRITE";
    /** EXTRA: tipo de datos long, una marca de tiempo del intent */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev341420.app706021.extra.TIMESTAMP";
    /** EXTRA: tipo de datos long, indica el número actual de bytes descargados */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev341420.app706021.extra.PROGRESS_BYTES";
    /** EXTRA: tipo de datos long, indica el número total de bytes que se descargarán */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev341420.app706021.extra.TOTAL_BYTES";
    /** EXTRA: tipo de datos String, un mensaje de error que indica la descripción del erro */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev341420.app706021.extra.ERROR_MESSAGE";

    /**
     * These fields are volatile because the main thread writes them (cancel, destroy) while the
     * worker thread reads them during a download.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String currentUri;
    /**
     * Holds the reporter of the current download so a cancel can flag it directly.
     */
    ProgressReporter callback;
    /**
     * URIs whose cancel came while their download still waited in the queue. Each is dropped when
     * its cancel, queued behind that download, reaches onHandleIntent.
     */
    private final Set<String> queuedCancels = Collections.synchronizedSet(new HashSet<String>());
    /**
     * URIs of the downloads still waiting in the queue, which a stop drops unhandled.
     */
    private final Set<String> queuedDownloads = Collections.synchronizedSet(new HashSet<String>());
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a running download sees the cancellation at its next progress
        // report.
        cancelled = true;
        if (callback != null)
            callback.cancelled = true;
        // The downloads still queued are dropped with the service, so their callers are told.
        for (String uri : queuedDownloads.toArray(new String[0]))
            notifyCancelled(uri, null);
        super.onDestroy();
    }

    /**
     * Maneja cuando se envía un intent con acción = ACTION_CANCEL. Cancela la descarga actual si la URI en el intent coincide con la URI
     * de la descarga y si la marca de tiempo del intent no es anterior a la marca de tiempo de la descarga
     * actual, o si alguna de las marcas de tiempo es cero. Sin URI en el intent se cancela la descarga actual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    // A timestamp of 0 means the intent carries none.
                    long intentTs = intent.getLongExtra(EXTRA_TIMESTAMP, 0l);
                    // Si se especifica una marca de tiempo para el intent y la marca de tiempo de la descarga no es cero, y es mayor que el valor de tiempo de intent,
                    // el intent es anterior a la descarga actual por lo que no debe tenerse en cuenta.
                    boolean isSequentialIntent = !(intentTs != 0 && timestamp != 0 && intentTs < timestamp);
                    // A null URI cancels whatever is running. An empty URI never matches anything.
                    if ( (fromUri == null ) || (fromUri.length() > 0 && fromUri.equals(currentUri) && isSequentialIntent) ) {
                        cancelled = true;
                        if (callback != null)
                            callback.cancelled = true;
                        notifyCancelled(currentUri, intent);
                        // Stops the service, which also runs onDestroy and sets the flags again.
                        stopSelf();
                    } else {
                        queuedCancels.add(fromUri);
                    }
                }
            }
        }
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA_FROM_URI))
            queuedDownloads.add(intent.getStringExtra(EXTRA_FROM_URI));
        // Every intent, cancels included, is passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Descarga la URI = EXTRA_FROM_URI a la ruta de destino = EXTRA_TO_PATH
     * usando una cabecera Accept = EXTRA_ACCEPT_HEADER. Publica un intent ACTION_DOWNLOADING al comenzar y
     * intents ACTION_PROGRESS para informar del progreso de la descarga.
     * Cuando se completa la descarga, publica un intent ACTION_DOWNLOADED.
     *
     * Extras:
     * EXTRA_FROM_URI es obligatorio
     * EXTRA_TO_PATH es obligatorio
     * EXTRA_TIMESTAMP es opcional
     * EXTRA_ACCEPT_HEADER es opcional
     * EXTRA_UNACCEPTABLE_MIME_TYPES es opcional
     * EXTRA_OVERWRITE es opcional, ya que por defecto es true
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; the downloads queued ahead of it have run by now.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            queuedCancels.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }

        // Stored in fields so onStartCommand can match cancel requests against the download in
        // progress.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        queuedDownloads.remove(currentUri);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0l);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwriteIfExists = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Both extras are required. The error broadcast may carry a null URI.
        if ((currentUri == null) || (toPath == null)) {
            notifyError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        if (queuedCancels.contains(currentUri)) {
            notifyCancelled(currentUri, intent);
            return;
        }

        File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);
        // Cancellation wins over a returned file, and onStartCommand has broadcast it already. A
        // null result means an error was already broadcast.
        if (!cancelled && downloadedFile != null)
            notifyDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
    }

    /**
     * Notifica publicando un intent ACTION_PROGRESS indicando progreso de descarga
     */
    private final class ProgressReporter implements Downloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * el 5% del total o como mínimo 2MB
         */
        @Override
        public final int getProgressInterval() {
            // For example, a 100 MB total gives a 5,242,880-byte interval, a 10 MB total gives
            // 2,097,152, and an unknown total of 0 also gives 2,097,152. The double-to-int cast
            // clamps very large totals to Integer.MAX_VALUE.
            int chunkSize = (int)(totalBytes * 0.05);
            if (chunkSize < 2097152)
                return 2097152;
            return chunkSize;
        }

        @Override
        public final boolean onProgress (long bytesWritten) {
            // Progress broadcasts stop once cancelled. The returned flag reports the cancellation
            // to the caller.
            if (!cancelled)
                notifyProgress(fromUri, bytesWritten, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteIfExists, Intent originalIntent) {
        if ((fromUri == null) || (toPath == null))
            return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // adquirir el nombre de archivo apropiado directamente desde la cadena de URL.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        // The existing file is returned as if it had just been downloaded, so DOWNLOADED is
        // broadcast without DOWNLOADING ever being sent.
        if (!overwriteIfExists && toFile.exists())
            return toFile;

        // A full Wi-Fi lock keeps the radio active while the device sleeps during the transfer.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {

            if (wifiLock != null) {
                // With reference counting off, a single release undoes any number of acquires.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException x) {
                    x.printStackTrace();
                }
            }

            String toPath_ = toFile.getAbsolutePath();

            notifyDownloading(fromUri, toPath_, originalIntent);

            // The reporter gets its own copy of the intent and is stored in a field so cancel and
            // destroy can reach it.
            callback = new ProgressReporter(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, callback);
            return toFile;

        } catch (IOException x) {
            x.printStackTrace();
            notifyError(fromUri, x.getMessage(), originalIntent);
        } finally {
            // isHeld guards the case where acquire failed or was skipped.
            if ((wifiLock != null) && (wifiLock.isHeld()))
                wifiLock.release();
        }
        return null;
    }

    private void notifyDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller's original extras travel back with every broadcast.
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        // These are set after the copy so they override any same-named original extras.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyProgress(String fromUri, long bytesDone, long bytesTotal, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytesDone);
        intent.putExtra(EXTRA_TOTAL_BYTES, bytesTotal);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An intent may carry no extras at all, as a plain cancel does.
        if (originalIntent != null)
            intent.putExtras(originalIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An intent may carry no extras at all, as a plain cancel does.
        if (originalIntent != null)
            intent.putExtras(originalIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }


}
