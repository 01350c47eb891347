/*
 * Runs AudioCacheService end to end under Robolectric against a loopback HttpServer that serves a
 * whole song, an HTML page, a response that breaks off, and two downloads cancelled midway. setUp
 * clears the static cache registry, registers those server contexts, starts the server and gets
 * the service through Host; tearDown destroys the service and stops the server. Each test sends
 * start intents through start(), and Host.runServices handles them on the test thread, so a
 * download has finished or failed before the next assertion. Several tests destroy and rebuild the
 * service, or build FileDownloader by hand, to stand in for the system.
 */
package com.mivorio.dev341420.app706021;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService for a caller that starts and binds it, against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String FILE = "audio_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] song = "ID3 a short song".getBytes();
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // Makes AsyncTasks run on the calling thread, so the cache's background work finishes
        // inside the call that started it rather than on another executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.putCacheMap(FILE, null); // the registry is static: a new process starts without it
        // Port 0 lets the system choose a free port; base is read from the bound address only
        // after start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serve("/song.mp3", "audio/mpeg", song);
        serve("/page.mp3", "text/html", "<html></html>".getBytes());
        // The connection breaks off a third of the way in.
        server.createContext("/cut.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The header announces 3 MiB (3 << 20) but only 1 MiB (1 << 20) is written before the
            // exchange closes, so the client sees the body end early.
            x.sendResponseHeaders(200, 3 << 20);
            x.getResponseBody().write(new byte[1 << 20]);
            x.getResponseBody().flush();
            x.close();
        });
        // The caller cancels while the file comes in; the cancel reaches FileDownloader as the system
        // hands it over, while the test thread downloads.
        serveCancelled("/big.mp3", () -> {
            cache.cancelDownload(base + "/big.mp3");
            // cancelDownload starts a service intent rather than acting itself; taking it here
            // hands it to the FileDownloader that is downloading, because Host.service returns the
            // running instance.
            return shadowOf(app).getNextStartedService();
        });
        // The cancel of whatever runs: an intent with no extras.
        serveCancelled("/long.mp3", () -> new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // Built after the server starts so that the service exists only once every context can
        // answer.
        cache = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Cache receivers registered with the process-wide LocalBroadcastManager would otherwise
        // fire in later tests.
        cache.onDestroy(); // its receivers would outlive the test in the shared LocalBroadcastManager
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, x -> {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private void serveCancelled(String path, Supplier<Intent> cancel) {
        server.createContext(path, x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                // The cancel is delivered after 1 MiB has been flushed, so the client is already
                // reading when FileDownloader gets it; if the client then hangs up, the remaining
                // 2 MiB write throws an IOException, which is swallowed.
                Host.service(FileDownloader.class).onStartCommand(cancel.get(), 0, 0);
                out.write(new byte[2 << 20]);
            } catch (IOException hungUp) {
            }
        });
    }

    private void start(String action, String extra, String value) throws Exception {
        // The action and extra names are built from fixed prefixes, so a typo in action or extra
        // yields an intent the service does not recognise rather than a compile error.
        app.startService(new Intent("com.mivorio.dev341420.app706021.AudioCache.action." + action)
                .setClass(app, AudioCacheService.class)
                .putExtra("com.mivorio.dev341420.app706021.extra." + extra, value));
        Host.runServices();
    }

    private String download(String cacheFile, String path) throws Exception {
        // The cache file is opened first so that the download is recorded in it.
        cache.openCache(cacheFile);
        start("DOWNLOAD", "FROM_URI", base + path);
        return base + path;
    }

    @Test
    public void downloadIsCachedSavedAndStillCachedAfterARestart() throws Exception {
        String url = download(FILE, "/song.mp3");
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.saved);
        File file = new File(item.fileName);
        // Downloaded audio goes under external files in audio_cache, while the map itself is in
        // internal storage, as the next assertion checks.
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Simulates a restart: the service is destroyed, the static registry is cleared as a new
        // process would find it, and Host runs a fresh service that must reload the map from FILE.
        cache.onDestroy();
        AudioCacheService.putCacheMap(FILE, null);
        Host.prepare();
        cache = Host.service(AudioCacheService.class);
        start("LOAD_CACHE", "FILENAME", FILE);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertEquals(file.getPath(), cache.getFilePath(url));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download(FILE, "/song.mp3");
        File file = new File(cache.getFilePath(url));
        start("DELETE", "FROM_URI", url);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
    }

    @Test
    public void mergeCacheFoldsAnOlderFileInAndDeletesIt() throws Exception {
        // A download made before any cache file is open is kept in the file opened next.
        String url = base + "/song.mp3";
        // The download intent is queued before any cache file is open; it only runs at the
        // runServices after openCache, so the item is recorded in that file.
        start("DOWNLOAD", "FROM_URI", url);
        cache.openCache("Audio225940_cache.dat");
        Host.runServices();
        assertTrue(cache.isCached(url));

        cache.openCache(FILE);
        Host.runServices();
        // Switching to FILE shows only FILE's items, so the download made under the other file is
        // not there.
        assertFalse(cache.hasItem(url));

        cache.mergeCache("Audio225940_cache.dat");
        Host.runServices();
        assertTrue(cache.isCached(url));
        assertTrue(new File(cache.getFilePath(url)).exists());
        // After merging, the older map file is deleted while the downloaded audio it pointed to
        // remains.
        assertFalse(app.getFileStreamPath("Audio225940_cache.dat").exists());
    }

    @Test
    public void htmlEndsErrorCancelEndsCancelledNoNetworkRefuses() throws Exception {
        String page = download(FILE, "/page.mp3");
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());

        String cut = download(FILE, "/cut.mp3");
        assertEquals(CacheItem.Status.ERROR, cache.getItem(cut).status);
        assertFalse(new File(cache.getFilePath(cut)).exists());

        String big = download(FILE, "/big.mp3");
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(big).status);
        assertFalse(new File(cache.getFilePath(big)).exists());

        // With no active network, startDownload refuses at once: it returns false, starts no
        // service, records no item and leaves the foreground state stopped.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(base + "/song.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasItem(base + "/song.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelIsToldOnceAndEndsADownloadStillInTheQueue() throws Exception {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.ACTION_CANCELLED);
        filter.addAction(FileDownloader.ACTION_ERROR);
        // IntentFilter matching requires every category a broadcast carries to be in the filter,
        // so DEFAULT is added alongside the two actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the last dot is kept, so the assertions compare short names
                // such as CANCELLED.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        String running = download(FILE, "/long.mp3");
        // Exactly one CANCELLED is expected and no ERROR, even though the cancel broke the
        // connection.
        assertEquals(asList("CANCELLED"), heard);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(running).status);
        assertFalse(new File(cache.getFilePath(running)).exists());

        // The cancel comes while the download waits in FileDownloader's queue, and is queued behind it.
        heard.clear();
        String queued = base + "/song.mp3";
        cache.startDownload(queued, false, false, null);
        Intent download = shadowOf(app).getNextStartedService();
        cache.cancelDownload(queued);
        Intent cancel = shadowOf(app).getNextStartedService();
        // A hand-built FileDownloader lets the test choose the order in which the system would
        // hand over and handle the two intents.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        ((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).quit(); // the test thread is its worker
        // The cancel reaches onStartCommand while the download is still waiting, as startId 2
        // behind the download's 1, and is only handled after it.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        downloader.onHandleIntent(cancel);
        // Idling the main looper delivers the local broadcasts and the cache updates posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("CANCELLED"), heard);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(queued).status);
        assertFalse(new File(cache.getFilePath(queued)).exists());

        // A cancel of whatever runs stops FileDownloader; the downloads still queued are told cancelled.
        Host.runServices();
        String dropped = base + "/page.mp3";
        cache.startDownload(dropped, false, false, null);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        ((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).quit();
        // The download is handed over as startId 1 but never handled; the cancel with no extras
        // follows as startId 2, and onDestroy must then report the still-queued download as
        // cancelled.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 2);
        downloader.onDestroy(); // as the system does on its stopSelf
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(dropped).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
