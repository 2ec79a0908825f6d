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

/** C1-C9: AudioCacheService started and bound as Android does, its helper services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.ZalraVio.bestsongs.extra.";
    private static final String CACHE = "com.ZalraVio.bestsongs.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.ZalraVio.bestsongs.FileDownloader.broadcast.";
    private static final String LOADER = "com.ZalraVio.bestsongs.AudioCacheLoader.broadcast.";
    private static final String SAVER = "com.ZalraVio.bestsongs.AudioCacheSaver.broadcast.";
    private static final String UPDATER = "com.ZalraVio.bestsongs.AudioCacheUpdater.broadcast.";
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String base;
    private Host.Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i % 251);
        }
        // The device's part: mounted external storage and no cache maps left in this process
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] {"c5", "c6a", "c6b", "c7", "c7old", "c7none", "c8a", "c8b"}) {
            AudioCacheService.registerMap(name, null);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio/", ex -> answer(ex, 200, "audio/mpeg", AUDIO));
        server.createContext("/missing", ex -> answer(ex, 404, "text/plain", new byte[0]));
        server.createContext("/page", ex -> answer(ex, 200, "text/html; charset=utf-8", "<p>".getBytes()));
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
        broadcasts = new Host.Broadcasts(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "DELETED", CACHE + "ERROR", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE",
                DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED", LOADER + "FILE_NOT_FOUND", SAVER + "SAVED",
                UPDATER + "SAVED");
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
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
        service = Robolectric.buildService(AudioCacheService.class, intent).create().get();
        return ((ServiceBinder<AudioCacheService>) service.onBind(intent)).getService();
    }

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

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private String download(AudioCacheService cache, String name) {
        broadcasts.received.clear();
        String uri = base + "/audio/" + name;
        assertTrue(cache.download(uri, false, false, null));
        assertEquals(uri, await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        return uri;
    }

    private static AudioCacheMap readFile(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = Host.app().openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void c1DownloadIntentFetchesIntoTheCacheWithProgressAndAutoplay() throws IOException {
        String uri = base + "/audio/c1.mp3";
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
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void c1AlreadyInCacheOnlyWithItsFileAndErrorsOfHttpAndContentType() {
        AudioCacheService cache = bind();
        String uri = download(cache, "c1b.mp3");
        broadcasts.received.clear();
        assertTrue(cache.download(uri, false, false, null));
        assertEquals(cache.getItemPath(uri), await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A cached flag without its file is downloaded again
        assertTrue(new File(cache.getItemPath(uri)).delete());
        download(cache, "c1b.mp3");
        assertTrue(new File(cache.getItemPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        for (String[] fault : new String[][] {{"/missing", "404"}, {"/page", "text/html"}}) {
            broadcasts.received.clear();
            assertTrue(cache.download(base + fault[0], false, false, null));
            String message = await(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(fault[1]));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(base + fault[0]).status);
            assertFalse(cache.isCached(base + fault[0]));
        }
        assertEquals(1, new File(cache.getCachePath()).list().length);
    }

    @Test
    public void c2CancelStopsTheRunningDownloadAndLeavesNoFile() {
        AudioCacheService cache = bind();
        String uri = base + "/slow/c2.mp3";
        assertTrue(cache.download(uri, false, false, null));
        await(CACHE + "DOWNLOADING");
        cache.cancelDownload(uri);
        assertEquals(uri, await(DOWNLOADER + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        assertEquals(0, new File(cache.getCachePath()).list().length);
    }

    @Test
    public void c3DeleteIntentRemovesTheCachedFile() {
        String uri = download(bind(), "c3.mp3");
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
    public void c4BinderQueriesAndSettersWorkOnTheCurrentMap() {
        AudioCacheService cache = bind();
        String uri = download(cache, "c4.mp3");
        assertTrue(cache.isAvailable(uri));
        assertEquals(new File(cache.getCachePath(), cache.getItemFileName(uri)).getPath(), cache.getItemPath(uri));
        assertTrue(cache.getItemFileName(uri).endsWith(".mp3"));

        String other = "http://127.0.0.1/c4/other.mp3";
        assertFalse(cache.isAvailable(other));
        assertEquals("", cache.getItem(other).uri);
        broadcasts.received.clear();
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
        assertTrue(cache.isAvailable(other));
    }

    @Test
    public void c5SaveOnlyIfChangedThenLoadBackAndMissingFile() throws IOException {
        AudioCacheService cache = bind();
        cache.switchFile("c5");
        await(CACHE + "ERROR"); // no c5 file yet
        Intent onlyIfChanged = cacheIntent("SAVE_CACHE");
        onlyIfChanged.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        Host.deliver(cache, onlyIfChanged);
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        String uri = "http://127.0.0.1/c5.mp3";
        cache.setItemStatusAndSize(uri, 1234, CacheItem.Status.DOWNLOADED);
        cache.setItemFlag(uri, true);
        broadcasts.received.clear();
        Host.deliver(cache, onlyIfChanged);
        assertEquals("c5", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(1234, readFile("c5").getItem(uri).size);
        Host.deliver(cache, onlyIfChanged);
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        AudioCacheMap saved = AudioCacheService.getMap("c5");
        broadcasts.received.clear();
        Host.deliver(cache, cacheIntent("LOAD_CACHE"));
        assertEquals("c5", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertNotEquals(saved, AudioCacheService.getMap("c5"));
        assertEquals(1234, cache.getItem(uri).size);
        assertTrue(cache.isCached(uri));

        broadcasts.received.clear();
        Intent missing = cacheIntent("LOAD_CACHE");
        missing.putExtra(EXTRA + "FILENAME", "c5-none");
        Host.deliver(cache, missing);
        await(CACHE + "ERROR");
    }

    @Test
    public void c6SwitchFileSavesTheCurrentCacheAndSelectsANewOneAndBack() throws IOException {
        AudioCacheService cache = bind();
        cache.switchFile("c6a");
        await(CACHE + "ERROR"); // no c6a file yet
        String uri = "http://127.0.0.1/c6.mp3";
        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        broadcasts.received.clear();
        cache.switchFile("c6b");
        assertEquals("c6a", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, readFile("c6a").getStatus(uri));
        assertFalse(cache.isAvailable(uri));

        broadcasts.received.clear();
        cache.switchFile("c6a");
        assertEquals("c6b", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
    }

    @Test
    public void c7RequestLoadMergesDeletesAndMarksTheFileAndMarksAMissingOne() {
        AudioCacheService cache = bind();
        cache.switchFile("c7old");
        await(CACHE + "ERROR"); // no c7old file yet
        String old = "http://127.0.0.1/c7old.mp3";
        cache.setItemStatus(old, CacheItem.Status.DOWNLOADED);
        cache.switchFile("c7");
        await(SAVER + "SAVED");
        String current = "http://127.0.0.1/c7.mp3";
        cache.setItemStatus(current, CacheItem.Status.QUEUED);
        assertFalse(cache.isAvailable(old));
        AudioCacheService.registerMap("c7old", null); // as in a new process

        broadcasts.received.clear();
        cache.requestLoad("c7old");
        assertEquals("c7old", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(old).status);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(current).status);
        Host.idleUntil(() -> !Host.app().getFileStreamPath("c7old").exists());
        assertNull(AudioCacheService.getMap("c7old"));
        cache.requestLoad("c7old");
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        broadcasts.received.clear();
        cache.requestLoad("c7none");
        await(LOADER + "FILE_NOT_FOUND");
        assertTrue(Host.app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_c7none", false));
        cache.requestLoad("c7none");
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        // With no current key nothing is loaded, so no file is merged away
        service.onDestroy();
        Host.runStartedServices();
        cache = bind();
        cache.requestLoad("c7");
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void c8DownloadEndingAfterSwitchFileIsRecordedInItsCacheFile() throws IOException {
        AudioCacheService cache = bind();
        // One started before any key is selected is told, and leaves the foreground
        String first = base + "/audio/c8first.mp3";
        assertTrue(cache.download(first, false, false, null));
        Intent fetch = shadowOf(Host.app()).getNextStartedService();
        cache.switchFile("c8a");
        await(CACHE + "ERROR"); // no c8a file yet
        Host.start(FileDownloader.class, fetch);
        assertEquals(first, await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        Host.runStartedServices();

        String uri = base + "/audio/c8.mp3";
        assertTrue(cache.download(uri, false, false, null));
        fetch = shadowOf(Host.app()).getNextStartedService();
        broadcasts.received.clear();
        cache.switchFile("c8b");
        await(CACHE + "SAVED");
        Host.start(FileDownloader.class, fetch);

        Intent done = await(CACHE + "DOWNLOADED");
        List<String> actions = actions();
        assertTrue(actions.indexOf(UPDATER + "SAVED") < actions.indexOf(CACHE + "DOWNLOADED"));
        Intent saved = broadcasts.find(UPDATER + "SAVED");
        assertEquals(uri, saved.getStringExtra(EXTRA + "KEY"));
        String path = saved.getStringExtra(EXTRA + "PATH");
        assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        AudioCacheMap file = readFile("c8a");
        assertTrue(file.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, file.getStatus(uri));
        assertEquals(path, file.getFilePath(uri));
        assertFalse(cache.isAvailable(uri));

        // One that fails after switchFile is told, and leaves the foreground
        assertTrue(cache.download(base + "/missing", false, false, null));
        fetch = shadowOf(Host.app()).getNextStartedService();
        broadcasts.received.clear();
        cache.switchFile("c8a");
        Host.start(FileDownloader.class, fetch);
        assertTrue(await(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void c9PastTheSizeTheOldestCachedFileIsDeletedOrAnErrorTold() throws IOException {
        AudioCacheService cache = bind();
        String oldest = download(cache, "c9.mp3");
        String path = cache.getItemPath(oldest);
        String next = download(cache, "c9next.mp3");
        // The next oldest file can't be deleted: a folder that is not empty stands in its place
        File blocked = new File(cache.getItemPath(next));
        assertTrue(blocked.delete() && blocked.mkdir() && new File(blocked, "x").createNewFile());
        broadcasts.received.clear();
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemFlag("http://127.0.0.1/c9/" + i, true);
        }
        assertTrue(cache.isCached(oldest));
        cache.setItemFlag("http://127.0.0.1/c9/last", true);
        Intent deleted = await(CACHE + "DELETED");
        assertEquals(oldest, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(oldest));
        assertTrue(cache.isCached("http://127.0.0.1/c9/2"));

        cache.setItemFlag("http://127.0.0.1/c9/past", true);
        Intent error = await(CACHE + "ERROR");
        assertEquals(next, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(Host.app().getString(R.string.unable_to_delete_file, blocked.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(cache.isCached(next));
    }
}
