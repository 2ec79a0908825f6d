/*
 * Exercises the cache service against a local HTTP server on a free loopback port, with every
 * broadcast of interest collected by one receiver. Each test binds or starts the service, triggers
 * downloads, saves, loads or key switches, then calls await, which keeps running the services the
 * app started until the expected action arrives. It then checks broadcast extras, the files in the
 * cache folder and the saved cache files read back through readFile. setUp and tearDown reset the
 * named cache maps, the server, the receiver and the service between tests.
 */
package com.ZalraVio.bestsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** AudioCacheService started and bound as Android does, its helper services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.ZalraVio.bestsongs.extra.";
    private static final String CACHE = "com.ZalraVio.bestsongs.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.ZalraVio.bestsongs.FileDownloader.broadcast.";
    private static final String LOADER = "com.ZalraVio.bestsongs.AudioCacheLoader.broadcast.";
    private static final String SAVER = "com.ZalraVio.bestsongs.AudioCacheSaver.broadcast.";
    private static final String UPDATER = "com.ZalraVio.bestsongs.AudioCacheUpdater.broadcast.";
    /**
     * Every /audio/ path serves these same 20000 bytes, so a downloaded file must equal this array
     * exactly.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String base;
    private Host.Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Bytes 0 to 250 repeating, not all zeros, so a shifted, truncated or empty copy fails
        // assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i % 251);
        }
        // The device's part: mounted external storage and no cache maps left in this process
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One entry per cache file name the tests below pass to switchFile or requestLoad; a name
        // used by a new test belongs here too.
        for (String name : new String[] {"saveLoad", "switchA", "switchB", "merge", "mergeOld", "mergeNone", "updateA",
                "updateB"}) {
            AudioCacheService.registerMap(name, null);
        }
        // Port 0 lets the system pick a free port; base reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than one thread, so the slow handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // Contexts match by path prefix, so any name under /audio/ gets the full audio body.
        server.createContext("/audio/", ex -> answer(ex, 200, "audio/mpeg", AUDIO));
        server.createContext("/missing", ex -> answer(ex, 404, "text/plain", new byte[0]));
        // The content type carries a parameter; FileDownloader cuts it at the semicolon and
        // lowercases it before comparing, and the test later expects "text/html" in the error.
        server.createContext("/page", ex -> answer(ex, 200, "text/html; charset=utf-8", "<p>".getBytes()));
        // Length 0 in sendResponseHeaders means a chunked body of unknown length; 500 chunks of
        // 1000 bytes with 20 ms pauses last at least 10 s, so a cancel arrives mid-transfer.
        server.createContext("/slow", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The receiver records every broadcast with one of these actions in received, in arrival
        // order; tearDown unregisters it.
        broadcasts = new Host.Broadcasts(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "DELETED", CACHE + "ERROR", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE",
                DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED", LOADER + "FILE_NOT_FOUND", SAVER + "SAVED",
                UPDATER + "SAVED");
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells the server there is no body, used for the empty 404 reply.
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @After
    public void tearDown() {
        // Services left running would keep receiving the next test's broadcasts
        if (service != null) {
            service.onDestroy();
        }
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(broadcasts);
        server.stop(0);
    }

    /** Creates and binds the service as Android does, and returns it through its binder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        Intent intent = new Intent(Host.app(), AudioCacheService.class);
        // Only create() runs; the service is kept in the field so tearDown destroys it.
        service = Robolectric.buildService(AudioCacheService.class, intent).create().get();
        return ((ServiceBinder<AudioCacheService>) service.onBind(intent)).getService();
    }

    /**
     * An explicit intent for the service with the given action suffix and no data.
     */
    private static Intent cacheIntent(String action) {
        return new Intent("com.ZalraVio.bestsongs.AudioCache.action." + action, null, Host.app(),
                AudioCacheService.class);
    }

    /** Lets the main looper and the services the app starts run until a broadcast of action comes. */
    private Intent await(String action) {
        Host.idleUntil(() -> {
            Host.runStartedServices();
            return broadcasts.find(action) != null;
        });
        return broadcasts.find(action);
    }

    /**
     * Arrival order is what the indexOf comparisons in the tests rely on; indexOf gives the first
     * occurrence.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private String download(AudioCacheService cache, String name) {
        // Cleared first so a DOWNLOADED left from an earlier download is not mistaken for this
        // one.
        broadcasts.received.clear();
        String uri = base + "/audio/" + name;
        assertTrue(cache.download(uri, false, false, null));
        assertEquals(uri, await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        return uri;
    }

    private static AudioCacheMap readFile(String name) throws IOException {
        // A fresh map filled straight from the private file, separate from the service's map, so
        // assertions see what was written to disk.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = Host.app().openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    /**
     * Starts the service with a DOWNLOAD intent as Android would, then checks order of broadcasts,
     * final progress, file contents, cache state, the foreground lifecycle and that the autoplay
     * PendingIntent fired.
     */
    @Test
    public void downloadIntentFetchesIntoTheCacheWithProgressAndAutoplay() throws IOException {
        String uri = base + "/audio/download.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        Intent intent = cacheIntent("DOWNLOAD");
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        service = Host.start(AudioCacheService.class, intent);

        Intent done = await(CACHE + "DOWNLOADED");
        List<String> actions = actions();
        assertTrue(actions.indexOf(CACHE + "DOWNLOADING") >= 0);
        assertTrue(actions.indexOf(CACHE + "DOWNLOADING") < actions.indexOf(CACHE + "DOWNLOADED"));
        // The server sends a content length, so the last progress, sent by FileDownloader after
        // its read loop, must show 20000 of 20000.
        Intent progress = null; // the last one
        for (Intent b : broadcasts.received) {
            progress = b.getAction().equals(DOWNLOADER + "PROGRESS") ? b : progress;
        }
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getItemPath(uri), path);
        assertTrue(path.startsWith(service.getCachePath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // The service entered the foreground with this notification id and left it once the
        // download ended.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
    }

    /**
     * A second request for a cached uri answers ALREADY_IN_CACHE without fetching; the two faulty
     * uris end in ERROR and leave nothing cached.
     */
    @Test
    public void alreadyInCacheOnlyWithItsFileAndErrorsOfHttpAndContentType() {
        AudioCacheService cache = bind();
        String uri = download(cache, "cached.mp3");
        broadcasts.received.clear();
        assertTrue(cache.download(uri, false, false, null));
        assertEquals(cache.getItemPath(uri), await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A cached flag without its file is downloaded again
        assertTrue(new File(cache.getItemPath(uri)).delete());
        // With the file deleted but the cached flag still set, the same request must fetch again
        // rather than report ALREADY_IN_CACHE.
        download(cache, "cached.mp3");
        assertTrue(new File(cache.getItemPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        for (String[] fault : new String[][] {{"/missing", "404"}, {"/page", "text/html"}}) {
            broadcasts.received.clear();
            assertTrue(cache.download(base + fault[0], false, false, null));
            String message = await(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            // The fragments match FileDownloader's "HTTP " plus code message and its "Unacceptable
            // content type " message.
            assertTrue(message, message.contains(fault[1]));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(base + fault[0]).status);
            assertFalse(cache.isCached(base + fault[0]));
        }
        // Only cached.mp3 remains: neither fault left a file or a .part file in the cache folder.
        assertEquals(1, new File(cache.getCachePath()).list().length);
    }

    /**
     * Uses the slow endpoint so the cancel lands while bytes are still arriving.
     */
    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() {
        AudioCacheService cache = bind();
        String uri = base + "/slow/cancel.mp3";
        assertTrue(cache.download(uri, false, false, null));
        await(CACHE + "DOWNLOADING");
        cache.cancelDownload(uri);
        assertEquals(uri, await(DOWNLOADER + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        // An empty folder shows the .part file was deleted on cancel and never renamed into place.
        assertEquals(0, new File(cache.getCachePath()).list().length);
    }

    /**
     * A DELETE intent delivered to the running service removes the file, reports both uri and
     * path, and returns the item to READY with its flag cleared.
     */
    @Test
    public void deleteIntentRemovesTheCachedFile() {
        String uri = download(bind(), "delete.mp3");
        String path = service.getItemPath(uri);
        Intent intent = cacheIntent("DELETE");
        intent.putExtra(EXTRA + "FROM_URI", uri);
        Host.deliver(service, intent);
        Intent deleted = await(CACHE + "DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void binderQueriesAndSettersWorkOnTheCurrentMap() {
        AudioCacheService cache = bind();
        String uri = download(cache, "binder.mp3");
        assertTrue(cache.isAvailable(uri));
        assertEquals(new File(cache.getCachePath(), cache.getItemFileName(uri)).getPath(), cache.getItemPath(uri));
        assertTrue(cache.getItemFileName(uri).endsWith(".mp3"));

        // Never downloaded: getItem still returns an item, with an empty uri, and isAvailable is
        // false.
        String other = "http://127.0.0.1/binder/other.mp3";
        assertFalse(cache.isAvailable(other));
        assertEquals("", cache.getItem(other).uri);
        broadcasts.received.clear();
        // Each status setter broadcasts STATUS_CHANGE with the uri in FILE and the status name in
        // STATUS.
        cache.setItemStatus(other, CacheItem.Status.QUEUED);
        Intent change = await(CACHE + "STATUS_CHANGE");
        assertEquals(other, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        cache.setItemSize(other, 7);
        assertEquals(7, cache.getItem(other).size);
        cache.setItemStatusAndSize(other, 9, CacheItem.Status.ERROR);
        assertEquals(9, cache.getItem(other).size);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(other).status);
        cache.setItemFlag(other, true);
        assertTrue(cache.isCached(other));
        cache.setItemFlag(other, false);
        assertFalse(cache.isCached(other));
        // The flag is false, but the setters above created the item, so it now counts as
        // available.
        assertTrue(cache.isAvailable(other));
    }

    /**
     * ONLY_IF_CHANGED starts no saver while nothing changed, saves once after a change, then skips
     * again. LOAD_CACHE without FILENAME reloads the current key into a new map, and a missing
     * file ends in ERROR.
     */
    @Test
    public void saveOnlyIfChangedThenLoadBackAndMissingFile() throws IOException {
        AudioCacheService cache = bind();
        cache.switchFile("saveLoad");
        await(CACHE + "ERROR"); // no saveLoad file yet
        Intent onlyIfChanged = cacheIntent("SAVE_CACHE");
        onlyIfChanged.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        Host.deliver(cache, onlyIfChanged);
        // No started service queued means the save was skipped entirely.
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        String uri = "http://127.0.0.1/saveLoad.mp3";
        cache.setItemStatusAndSize(uri, 1234, CacheItem.Status.DOWNLOADED);
        cache.setItemFlag(uri, true);
        broadcasts.received.clear();
        Host.deliver(cache, onlyIfChanged);
        assertEquals("saveLoad", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(1234, readFile("saveLoad").getItem(uri).size);
        Host.deliver(cache, onlyIfChanged);
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        AudioCacheMap saved = AudioCacheService.getMap("saveLoad");
        broadcasts.received.clear();
        Host.deliver(cache, cacheIntent("LOAD_CACHE"));
        assertEquals("saveLoad", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Loading registers a different map object, yet the values read back below match the saved
        // ones.
        assertNotEquals(saved, AudioCacheService.getMap("saveLoad"));
        assertEquals(1234, cache.getItem(uri).size);
        assertTrue(cache.isCached(uri));

        broadcasts.received.clear();
        Intent missing = cacheIntent("LOAD_CACHE");
        missing.putExtra(EXTRA + "FILENAME", "saveLoad-none");
        Host.deliver(cache, missing);
        await(CACHE + "ERROR");
    }

    /**
     * Switching saves the current key's map under its own name before selecting the next;
     * switching back restores the saved status.
     */
    @Test
    public void switchFileSavesTheCurrentCacheAndSelectsANewOneAndBack() throws IOException {
        AudioCacheService cache = bind();
        cache.switchFile("switchA");
        await(CACHE + "ERROR"); // no switchA file yet
        String uri = "http://127.0.0.1/switch.mp3";
        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        broadcasts.received.clear();
        cache.switchFile("switchB");
        assertEquals("switchA", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, readFile("switchA").getStatus(uri));
        // The new key starts from its own map, which lacks the uri set under switchA.
        assertFalse(cache.isAvailable(uri));

        broadcasts.received.clear();
        cache.switchFile("switchA");
        assertEquals("switchB", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
    }

    /**
     * requestLoad merges another key's saved entries into the current map, then deletes that file
     * and its registration so a repeat starts nothing. A key with no file is marked in shared
     * preferences so it is not tried again.
     */
    @Test
    public void requestLoadMergesDeletesAndMarksTheFileAndMarksAMissingOne() {
        AudioCacheService cache = bind();
        cache.switchFile("mergeOld");
        await(CACHE + "ERROR"); // no mergeOld file yet
        String old = "http://127.0.0.1/mergeOld.mp3";
        cache.setItemStatus(old, CacheItem.Status.DOWNLOADED);
        cache.switchFile("merge");
        // Switching to merge saves mergeOld to disk, giving requestLoad a file to merge.
        await(SAVER + "SAVED");
        String current = "http://127.0.0.1/merge.mp3";
        cache.setItemStatus(current, CacheItem.Status.QUEUED);
        assertFalse(cache.isAvailable(old));
        AudioCacheService.registerMap("mergeOld", null); // as in a new process

        broadcasts.received.clear();
        cache.requestLoad("mergeOld");
        assertEquals("mergeOld", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(old).status);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(current).status);
        // The merged file is deleted asynchronously, so the test waits for it to disappear.
        Host.idleUntil(() -> !Host.app().getFileStreamPath("mergeOld").exists());
        assertNull(AudioCacheService.getMap("mergeOld"));
        cache.requestLoad("mergeOld");
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        broadcasts.received.clear();
        cache.requestLoad("mergeNone");
        await(LOADER + "FILE_NOT_FOUND");
        assertTrue(Host.app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_mergeNone", false));
        cache.requestLoad("mergeNone");
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        // With no current key nothing is loaded, so no file is merged away
        service.onDestroy();
        // Drains anything the destroyed service queued, so the new instance starts with an empty
        // started-service queue.
        Host.runStartedServices();
        cache = bind();
        cache.requestLoad("merge");
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    /**
     * The downloader intent is captured before a key switch and run after it, so the download ends
     * while another key is current. Its result must reach the earlier key's saved file through the
     * updater, and success or failure must still end the foreground.
     */
    @Test
    public void downloadEndingAfterSwitchFileIsRecordedInItsCacheFile() throws IOException {
        AudioCacheService cache = bind();
        // One started before any key is selected is told, and leaves the foreground
        String first = base + "/audio/updateFirst.mp3";
        assertTrue(cache.download(first, false, false, null));
        // Taking the queued intent out stops runStartedServices from running it early; Host.start
        // runs it when the test chooses.
        Intent fetch = shadowOf(Host.app()).getNextStartedService();
        cache.switchFile("updateA");
        await(CACHE + "ERROR"); // no updateA file yet
        Host.start(FileDownloader.class, fetch);
        assertEquals(first, await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        Host.runStartedServices();

        String uri = base + "/audio/update.mp3";
        assertTrue(cache.download(uri, false, false, null));
        fetch = shadowOf(Host.app()).getNextStartedService();
        broadcasts.received.clear();
        cache.switchFile("updateB");
        await(CACHE + "SAVED");
        Host.start(FileDownloader.class, fetch);

        Intent done = await(CACHE + "DOWNLOADED");
        List<String> actions = actions();
        // The updater must record the result in updateA's file before DOWNLOADED is sent.
        assertTrue(actions.indexOf(UPDATER + "SAVED") < actions.indexOf(CACHE + "DOWNLOADED"));
        Intent saved = broadcasts.find(UPDATER + "SAVED");
        assertEquals(uri, saved.getStringExtra(EXTRA + "KEY"));
        String path = saved.getStringExtra(EXTRA + "PATH");
        assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        AudioCacheMap file = readFile("updateA");
        assertTrue(file.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, file.getStatus(uri));
        assertEquals(path, file.getFilePath(uri));
        // The download belongs to updateA, so the current updateB map does not show it.
        assertFalse(cache.isAvailable(uri));

        // One that fails after switchFile is told, and leaves the foreground
        assertTrue(cache.download(base + "/missing", false, false, null));
        fetch = shadowOf(Host.app()).getNextStartedService();
        broadcasts.received.clear();
        cache.switchFile("updateA");
        Host.start(FileDownloader.class, fetch);
        assertTrue(await(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * Fills the cache to its default size, then one entry past it, so the oldest cached file is
     * evicted; the next eviction hits a file that cannot be deleted and must report ERROR instead.
     */
    @Test
    public void pastTheSizeTheOldestCachedFileIsDeletedOrAnErrorTold() throws IOException {
        AudioCacheService cache = bind();
        String oldest = download(cache, "size.mp3");
        String path = cache.getItemPath(oldest);
        String next = download(cache, "sizeNext.mp3");
        // The next oldest file can't be deleted: a folder that is not empty stands in its place
        File blocked = new File(cache.getItemPath(next));
        // File.delete refuses a non-empty directory, so deleting this path fails.
        assertTrue(blocked.delete() && blocked.mkdir() && new File(blocked, "x").createNewFile());
        broadcasts.received.clear();
        // With the two downloads, entries 2 to size-1 bring the cached count to exactly the
        // default size, so nothing is evicted yet.
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemFlag("http://127.0.0.1/size/" + i, true);
        }
        assertTrue(cache.isCached(oldest));
        // One entry over the size evicts the oldest, size.mp3.
        cache.setItemFlag("http://127.0.0.1/size/last", true);
        Intent deleted = await(CACHE + "DELETED");
        assertEquals(oldest, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(oldest));
        assertTrue(cache.isCached("http://127.0.0.1/size/2"));

        // Another entry over the size now targets sizeNext.mp3, whose delete fails; the entry is
        // still uncached, and the error names its uri and path.
        cache.setItemFlag("http://127.0.0.1/size/past", true);
        Intent error = await(CACHE + "ERROR");
        assertEquals(next, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(Host.app().getString(R.string.unable_to_delete_file, blocked.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(cache.isCached(next));
    }
}
