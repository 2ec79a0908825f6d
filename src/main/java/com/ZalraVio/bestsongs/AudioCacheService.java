/*
 * Keeps one current AudioCacheMap, selected by a cache filename held in currentKey, and drives the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services through intents
 * while four inner receivers turn their local broadcasts back into map updates and
 * AudioCache.broadcast.* events. The foreground notification is reference-counted through
 * foregroundCount: each download that enters the foreground adds one, each finished, cancelled or
 * failed download releases one, and at zero the map is saved if it changed and the foreground
 * stops. A static registry maps filenames to maps so that the saver and loader work on the same
 * objects, and saveFilename and loadFilename stop a second save or load of the same file from
 * starting while one runs. Changes are tracked by comparing lastChangeTime with lastSaveTime.
 */
package com.ZalraVio.bestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the service as an AudioCacheProvider through the binder from onBind, while
 * other components start it with AudioCache.action.* intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Uris handed to FileDownloader whose end has not yet been handled; every removal resets the
     * set to null once it is empty, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Kept at zero or above: every decrement that reaches zero or less clamps it back to zero
     * before stopping the foreground.
     */
    private int foregroundCount;
    /**
     * Filename of the cache file currentMap belongs to; an empty string means no cache has been
     * selected yet, which makes saveIfChanged and requestLoad do nothing.
     */
    private String currentKey = "";
    /**
     * A filename to load once the running save ends; each saver result starts the load of a
     * non-empty value and clears it.
     */
    private String queuedFilename = "";
    /**
     * Filename of the save in progress, or empty when none runs; startSaver skips a second request
     * for the same name and the saver receiver ignores results for any other name.
     */
    private String saveFilename;
    /**
     * Filename of the plain load in progress, or empty; loadFile refuses to start the same name
     * twice until a loader result for it clears this field.
     */
    private String loadFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheProvider.StatusListener listener;
    /**
     * Milliseconds of the start of the last confirmed save, copied from saveStartTime when the
     * saver reports SAVED.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Milliseconds of the last status change or merge; a value later than lastSaveTime means the
     * map needs saving.
     */
    private long lastChangeTime;
    /**
     * Set in onCreate, so every broadcast helper relies on onCreate having run before it is
     * called.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The value passed to the AudioCacheMap constructor each time this service creates a map.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /// Gets an existing notification builder or creates it if necessary.
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates modify the same notification;
        // setOnlyAlertOnce keeps the repeated notify calls for progress from alerting again, and
        // the channel id must match the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext() , "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void startForegroundNotification(Notification notification) {
        // Counts each download call that entered the foreground. The receivers decrease the count
        // when such a download ends, and download() when it returns early; at 0 the foreground stops.
        foregroundCount++;
        // Uses the same notification id as the progress updates, so later progress notifications
        // replace the foreground notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Releases one foreground share; with a count of 1 it drops to 0, starts a save when there are
     * unsaved changes, and removes the notification. The receivers repeat these same steps inline
     * for their own downloads.
     */
    private void stopForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /// Registers the AudioCacheMap for the specified filename, or unregisters it when the map is null.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The registry is static, so it outlives a single service instance; the ConcurrentHashMap is
     * created on first use, and empty or null paths are ignored because such a map rejects null
     * keys.
     */
    public static void registerMap(String filePath, AudioCacheMap map) {
        if (filePath == null || filePath.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(filePath, map);
        }
        else {
            cacheMaps.remove(filePath);
        }
    }
    /**
     * Returns null for an empty name, before any map was registered, or when nothing is registered
     * under that name.
     */
    public static AudioCacheMap getMap(String filePath) {
        if (filePath == null || filePath.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filePath);
    }

    /**
     * Stores a "notfound_" flag for the file in the service's private preferences; requestLoad
     * reads it and refuses to merge that file again, and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor spe = sp.edit();
        if (spe == null) return;
        spe.putBoolean("notfound_" + filename, true);
        spe.apply();
    }

    /**
     * The map is registered under the filename before the saver starts, and saveStartTime is taken
     * now so that a change made while the save runs is still newer than the save time that SAVED
     * later records. ContextCompat starts the saver as a foreground service on Android O and
     * above.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) return;
        if (filename.equals(saveFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registers the map so that the saver can reach it
        registerMap(filename, map);
        intent.putExtra("com.ZalraVio.bestsongs.extra.FILENAME", filename);
        saveFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Receives the deletion results reported by a map and turns them into a DELETED broadcast, or
     * an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String uri, final String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, filePath);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Created when the service object is constructed, before onCreate, which then attaches
     * mapStatusListener to it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * With no map registered for the filename, a fresh empty map is registered and a load of the
     * file is requested; the loader's LOADED result for the current key calls this again with
     * moveData true. With a registered map, it takes over both listeners and, when moveData is
     * set, absorbs the items of the map it replaces.
     */
    private void selectMap(String filename, boolean moveData) {
        final AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.statusListener = mapStatusListener;
            registerMap(filename, currentMap);
            loadFile(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = mapStatusListener;
            if (moveData && currentMap != null && map != currentMap) {
                // Merges the items of the current map into the selected one
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // The key changes in both branches, so loader results for the new file are accepted and
        // later saves go to it.
        currentKey = filename;
    }

    private boolean hasUnsavedChanges() {
        // Example: a save starting at 4000 ms is confirmed, so lastSaveTime becomes 4000; a status
        // change at 5000 ms during that save leaves 5000 > 4000 and the map still counts as
        // unsaved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // With no key selected, currentKey is empty and startSaver returns without saving.
            startSaver(currentKey, currentMap);
        }
    }

    /**
     * Saves the current map under the given name whether or not it changed; only the duplicate
     * check in startSaver can skip it.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Unlike the saver, the loader is started as a plain service; a request for the name already
     * loading is dropped, and loading the queued name clears the queue.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ZalraVio.bestsongs.extra.FILENAME", filename);
        loadFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Every broadcast sent here carries CATEGORY_DEFAULT, so a receiver's filter must list that
     * category for the intent to match.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalraVio.bestsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalraVio.bestsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalraVio.bestsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalraVio.bestsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalraVio.bestsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalraVio.bestsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalraVio.bestsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalraVio.bestsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends an ERROR with an empty FILE extra and no ERROR_MESSAGE, which is how it differs from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalraVio.bestsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalraVio.bestsongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ZalraVio.bestsongs.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Null-safe for both the set and the uri, since the set is null whenever no download is
     * pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * A set, so adding a uri that is already pending changes nothing and a single removal clears
     * it.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Handles the five FileDownloader broadcasts; a broadcast concerns the current cache when the
     * filename stamped on it by download equals currentKey or when the uri is an item of
     * currentMap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while this key was selected, because
            // download stores currentKey in AUDIO_CACHE_FILENAME and the downloader sends it back.
            boolean inCurrentKey = filename != null && filename.equals(currentKey);
            if ("com.ZalraVio.bestsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // Downloads for another cache whose uri is not in the current map are not reported
                // here.
                if (!inCurrentKey && !currentMap.contains(fromUri)) return;
                String toPath = intent.getStringExtra("com.ZalraVio.bestsongs.extra.TO_PATH");
                currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Adding again is harmless for a uri that download already marked pending, because
                // the set keeps one entry.
                addPendingDownload(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.ZalraVio.bestsongs.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.ZalraVio.bestsongs.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            // Two separate steps can both run: the first updates the current map when the download
            // concerns it, the second hands a download stamped with another key to
            // AudioCacheUpdater so that that cache file records it.
            if ("com.ZalraVio.bestsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (inCurrentKey || currentMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.ZalraVio.bestsongs.extra.TO_PATH");
                    currentMap.setCached(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // Launches any pending autoplay
                    if (intent.getBooleanExtra("com.ZalraVio.bestsongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ZalraVio.bestsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ce) { }
                        }
                    }
                    // Whether this download holds the foreground notification
                    boolean dismissNotification = inCurrentKey || isPending(fromUri);
                    // Broadcast before decreasing foregroundCount
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (dismissNotification) {
                        // Same steps as stopForegroundNotification, done after broadcastDownloaded
                        // so that listeners hear of the download before the save starts and the
                        // foreground stops.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!inCurrentKey) {
                    String toPath = intent.getStringExtra("com.ZalraVio.bestsongs.extra.TO_PATH");
                    // The updater needs both the other cache's filename and the saved path;
                    // without either, only the pending case below is handled.
                    if (filename != null && filename.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent serviceIntent = new Intent("com.ZalraVio.bestsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Passes the downloader's extras on to the updater of the other cache
                        serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("com.ZalraVio.bestsongs.extra.AUDIO_CACHE_FILENAME", filename);
                        serviceIntent.putExtra("com.ZalraVio.bestsongs.extra.KEY", fromUri);
                        serviceIntent.putExtra("com.ZalraVio.bestsongs.extra.PATH", toPath);
                        // When the first step did not run, the uri stays pending here and
                        // AudioCacheUpdaterReceiver releases its foreground share once the updater
                        // reports back.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                    // One started before any cache key was selected has no cache to record it in
                    else if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        stopForegroundNotification();
                    }
                }
                return;
            }
            // Progress only updates the notification text and bar; it does not change
            // foregroundCount or the map.
            if ("com.ZalraVio.bestsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!inCurrentKey && !currentMap.contains(fromUri)) return;
                long progress = intent.getLongExtra("com.ZalraVio.bestsongs.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.ZalraVio.bestsongs.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.ZalraVio.bestsongs.extra.TO_PATH");
                // The title is the text after the last '/', or after the last '\' when there is no
                // '/'; for "/a/b/song.mp3" it is "song.mp3", and a null path gives an empty title.
                String fileTitle = "";
                if (toPath != null) {
                    fileTitle = toPath;
                    int pos = fileTitle.lastIndexOf('/');
                    if (pos < 0) pos = fileTitle.lastIndexOf('\\');
                    if (pos >= 0) {
                        fileTitle = fileTitle.substring(pos + 1);
                    }
                }
                NotificationCompat.Builder notBuilder = getNotificationBuilder()
                        .setContentText(fileTitle)
                        .setProgress((int) total, (int) progress, false);
                Notification notification = notBuilder.build();
                // Posting with the foreground notification's id replaces that notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            // A cancel for the current cache sets the item's status, and one that holds a
            // foreground share also releases it.
            if ("com.ZalraVio.bestsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // A download still pending from a previous key only releases its foreground share.
                boolean inCurrentMap = inCurrentKey || currentMap.contains(fromUri);
                // Broadcasts neither concerning the current cache nor pending are ignored.
                if (!inCurrentMap && !isPending(fromUri)) return;
                if (inCurrentMap) currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if (inCurrentKey || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            // Like CANCELLED, but the item gets ERROR status and an ERROR broadcast is sent, with
            // the downloader's message when it has one and through broadcastError otherwise.
            if ("com.ZalraVio.bestsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // A download still pending from a previous key only releases its foreground share.
                boolean inCurrentMap = inCurrentKey || currentMap.contains(fromUri);
                if (!inCurrentMap && !isPending(fromUri)) return;
                if (inCurrentMap) currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.ZalraVio.bestsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.ZalraVio.bestsongs.extra.ERROR_MESSAGE", errorMessage);
                    // This ERROR intent carries only the message, without the FILE extra.
                    localBroadcastManager.sendBroadcast(errorIntent);
                }
                else {
                    broadcastError();
                }
                if (inCurrentKey || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results of two kinds of load: merge loads started by requestLoad, marked with
     * MERGE_AND_DELETE, and plain loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZalraVio.bestsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                // A merge load of a file other than the current key folds the current map's items
                // into the loaded map, makes it the current map under currentKey, deletes the
                // source file and marks it not found so requestLoad never merges it again.
                if (intent.getBooleanExtra("com.ZalraVio.bestsongs.extra.MERGE_AND_DELETE", false)) {
                    boolean pathDeleted = false;
                    if (filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                        AudioCacheMap loaded_map = getMap(filename);
                        if (loaded_map != null) {
                            if (loaded_map != null) {
                                loaded_map.deleteListener = mapListener;
                                loaded_map.statusListener = mapStatusListener;
                                // Merges the items of the current map into the loaded one
                                if (loaded_map != currentMap && currentMap != null) {
                                    loaded_map.mergeFrom(currentMap);
                                }
                                currentMap = loaded_map;
                                // Registers the merged map under the current key
                                registerMap(currentKey, currentMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            final String filePath = file.getAbsolutePath();
                            // Deletes the merged cache file
                            if (file.exists()) {
                                // The delete runs asynchronously and its outcome is ignored; the
                                // not-found mark and unregistering below happen whatever it
                                // returns.
                                new DeleteFilesTask(new DeleteFilesTask.Listener() {
                                    @Override
                                    public final void onFinished(boolean deleted) {
                                        // The result is not used
                                    }
                                }).execute(filePath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            // Unregisters the map of the merged file
                            if (filename != null && filename.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                            pathDeleted = true;
                        }
                    }
                    if (pathDeleted) {
                        // The merged map differs from the file saved under the current key, so
                        // this change time makes the next saveIfChanged write it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else {
                    // A plain LOADED result is used only for the key still selected; a result for
                    // any other filename is ignored.
                    if (filename.equals(currentKey)) {
                        // moveData true moves any items collected in the map created while the
                        // file loaded into the loaded map.
                        selectMap(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the load guard lets a later loadFile of this name start again.
                        loadFilename = "";
                    }
                }
            }
            else if ("com.ZalraVio.bestsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FILENAME");
                // Only a cancel of the load in progress is reported.
                if (filename == null || !filename.equals(loadFilename)) return;
                broadcastCancelled(filename);
                loadFilename = "";
            }
            else if ("com.ZalraVio.bestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FILENAME");
                // For a merge load the missing file is only marked, so requestLoad stops asking
                // for it and no error is broadcast.
                if (intent.getBooleanExtra("com.ZalraVio.bestsongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename == null || !filename.equals(loadFilename)) return;
                    broadcastError();
                    loadFilename = "";
                }
            }
            else if ("com.ZalraVio.bestsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FILENAME");
                // Errors of merge loads are dropped without marking the file, so a later
                // requestLoad may try it again.
                if (!intent.getBooleanExtra("com.ZalraVio.bestsongs.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || !filename.equals(loadFilename)) return;
                    broadcastError();
                    loadFilename = "";
                }
            }
        }
    }

    /**
     * Each of the three saver results for the save in progress clears saveFilename and then starts
     * the load of any queued filename, so the queue is processed after the save whatever its
     * outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZalraVio.bestsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FILENAME");
                if (filename == null || !filename.equals(saveFilename)) return;
                // The save time, recorded when the saver confirms, is when that save started, so a
                // change made while it ran still counts as unsaved. hasUnsavedChanges compares it
                // with lastChangeTime.
                lastSaveTime = saveStartTime;
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.ZalraVio.bestsongs.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                saveFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
            else if ("com.ZalraVio.bestsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FILENAME");
                if (filename == null || !filename.equals(saveFilename)) return;
                broadcastCancelled(filename);
                saveFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
            else if ("com.ZalraVio.bestsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FILENAME");
                if (filename == null || !filename.equals(saveFilename)) return;
                broadcastError();
                saveFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        }


    }

    /**
     * Handles results of the AudioCacheUpdater started for downloads that belonged to another
     * cache; a uri still pending here releases its foreground share, any other uri only gets the
     * DOWNLOADED broadcast on success.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZalraVio.bestsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.ZalraVio.bestsongs.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                String newPath = intent.getStringExtra("com.ZalraVio.bestsongs.extra.PATH");
                // Autoplay is sent only now, after the other cache has recorded the downloaded
                // file.
                if (intent.getBooleanExtra("com.ZalraVio.bestsongs.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ZalraVio.bestsongs.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ce) { }
                    }
                }
                if (isPending(uri)) {
                    // Broadcast before decreasing foregroundCount
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, newPath);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(uri, newPath);
                }
            }
            // A cancelled or failed update sends no broadcast; it only releases the pending entry
            // and its foreground share.
            if ("com.ZalraVio.bestsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ZalraVio.bestsongs.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.ZalraVio.bestsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ZalraVio.bestsongs.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Attached to each map the service selects; every status change counts as a change to save, is
     * broadcast as STATUS_CHANGE with the status's enum name, and is passed on to listener when
     * one is set.
     */
    private AudioCacheProvider.StatusListener mapStatusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.Status status) {
            // The last modification time is saved
            lastChangeTime = System.currentTimeMillis();
            // The status is broadcasted
            Intent intent = new Intent();
            intent.setAction("com.ZalraVio.bestsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ZalraVio.bestsongs.extra.STATUS", status.name());
            intent.putExtra("com.ZalraVio.bestsongs.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    };
    /**
     * This setter and the next ones act only on the current map and do nothing once onDestroy has
     * set it to null.
     */
    public final void setItemSize(String uri, int size) {
        if (currentMap != null)
            currentMap.setSize(uri, size);
    }

    final public void setItemStatusAndSize(String uri, int size, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setSizeAndStatus(uri, size, status);
    }

    final public void setItemStatus(String uri, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setStatus(uri, status);
    }

    @Override
    final public void requestLoad(String filename) {
        if (filename.length() <= 0) return;
        boolean markedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                markedNotFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        if (markedNotFound) return;
        if (filename.equals(currentKey)) return;
        // With no current key the merged items could not be saved, yet the file would be deleted.
        if (currentKey.length() <= 0) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ZalraVio.bestsongs.extra.FILENAME", filename);
        // MERGE_AND_DELETE routes the loader's results to the merge branches of
        // AudioCacheLoaderReceiver.
        intent.putExtra("com.ZalraVio.bestsongs.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    final public void setItemFlag(String uri, boolean set) {
        if (currentMap != null)
            currentMap.setCached(uri, set);
    }


    /**
     * Downloads without overwriting, without autoplay and without an autoplay intent.
     */
    final public boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }
    /**
     * Returns true when the uri is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false for an empty uri or unwritable storage. Every call
     * that gets past the pending check increments foregroundCount, and one that returns before
     * handing the uri to FileDownloader decrements it again.
     */
    final public boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        // A pending uri returns before the increment, so it takes no second foreground share.
        if (isPending(uri)) {
            return true;
        }
        // Enters the foreground before starting any work
        NotificationCompat.Builder builder = getNotificationBuilder();
        String notificationText = "";
        Notification notification = builder
                .setContentText(notificationText)
                .build();
        startForegroundNotification(notification);
        // Each early return releases the share just taken, keeping foregroundCount balanced.
        if (currentMap == null || uri == null || uri.length() <= 0) {
            stopForegroundNotification();
            return false;
        }
        // A cached item whose file still exists is reported as READY and ALREADY_IN_CACHE; if its
        // file is gone, the code falls through and downloads it again.
        if (!overwrite && currentMap.isCached(uri)) {
            String path = currentMap.getFilePath(uri);
            if (new File(path).exists()) {
                currentMap.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, path);
                stopForegroundNotification();
                return true;
            }
        }
        if (!StorageState.isWritable()) {
            stopForegroundNotification();
            return false;
        }
        // Setting QUEUED goes through mapStatusListener, so it also marks a change and broadcasts
        // STATUS_CHANGE.
        currentMap.setStatus(uri, CacheItem.Status.QUEUED);
        File directory = new File(currentMap.getPath());
        // The result of mkdirs is not checked; a directory that already exists is left as it is.
        directory.mkdirs();
        String filename = currentMap.createFileName(uri);
        // The file name is stored on the item before TO_PATH is read from getFilePath for the same
        // uri.
        currentMap.setFileName(uri, filename);
        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.ZalraVio.bestsongs.extra.FROM_URI", uri);
        downloader.putExtra("com.ZalraVio.bestsongs.extra.TO_PATH", currentMap.getFilePath(uri));
        downloader.putExtra("com.ZalraVio.bestsongs.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.ZalraVio.bestsongs.extra.AUTOPLAY", autoplay);
        // The downloader echoes this key back, letting FileDownloaderReceiver tell whether a
        // finished download belongs to the cache selected at that time.
        downloader.putExtra("com.ZalraVio.bestsongs.extra.AUDIO_CACHE_FILENAME", currentKey);
        downloader.putExtra("com.ZalraVio.bestsongs.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplay_intent != null) {
            downloader.putExtra("com.ZalraVio.bestsongs.extra.AUTOPLAY_INTENT", autoplay_intent);
        }
        downloader.putExtra("com.ZalraVio.bestsongs.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // Responses of type text/html are listed to the downloader as unacceptable.
        unacceptableMimeTypes.add("text/html");
        downloader.putStringArrayListExtra("com.ZalraVio.bestsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloader);
        // The foreground share taken above is now released only by a receiver handling this uri's
        // end.
        addPendingDownload(uri);
        return true;
    }

    @Override
    public final void cancelDownload(String uri) {
        if (currentMap == null || uri == null || uri.length() <= 0) return;
        CacheItem.Status status = currentMap.getStatus(uri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent serviceIntent = new Intent("com.ZalraVio.bestsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            serviceIntent.putExtra("com.ZalraVio.bestsongs.extra.FROM_URI", uri);
            serviceIntent.putExtra("com.ZalraVio.bestsongs.extra.TIMESTAMP", System.currentTimeMillis());
            serviceIntent.putExtra("com.ZalraVio.bestsongs.extra.AUDIO_CACHE_FILENAME", currentKey);
            startService(serviceIntent);
        }
    }

    @Override
    final public boolean deleteItem(final String uri) {
        if (currentMap == null || uri == null || uri.length() <= 0) return false;
        if (StorageState.isWritable() && currentMap.isCached(uri)) {
            final String path = currentMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new DeleteFilesTask(new DeleteFilesTask.Listener() {
                        @Override
                        public final void onFinished(boolean deleted) {
                            if (deleted) {
                                currentMap.setCached(uri, false);
                                currentMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    currentMap.setCached(uri, false);
                    currentMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no current map an empty item is returned instead of null.
     */
    final public CacheItem getItem(String uri) {
        if (currentMap != null)
            return currentMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    /**
     * True for any item the current map holds, cached or not; isCached below checks the cached
     * flag.
     */
    final public boolean isAvailable(String uri) {
        return currentMap != null && currentMap.contains(uri);
    }

    final public boolean isCached(String uri) {
        return currentMap != null && currentMap.isCached(uri);
    }
    final public String getItemPath(String uri) {
        if (currentMap != null)
            return currentMap.getFilePath(uri);
        else
            return "";
    }
    final public String getItemFileName(String uri) {
        if (currentMap != null)
            return currentMap.getFileName(uri);
        else
            return "";
    }



    @Override
    final public String getCachePath() {
        if (currentMap != null)
            return currentMap.getPath();
        else
            return "";
    }

    @Override
    final public void switchFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentKey)) {
                    return;
                }
                if (currentKey == null || currentKey.length() <= 0) {
                    // No cache selected yet: selects the new one, or creates it
                    selectMap(filename, true);
                    return;
                }
                // Registers the current cache so that the saver can reach it, then saves it
                registerMap(currentKey, currentMap);
                saveCache(currentKey);
            }
            selectMap(filename, false);
        }
    }

    /// Returns true so that onRebind is called for later clients.
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        // The channel id must equal the one given to the notification builder, or the notification
        // has no channel on Android O and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For API Oreo and above, notifications must belong to a channel.
            String channelID = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
            // Low importance and disabled lights, vibration and badge keep the ongoing download
            // notice quiet, and secret visibility hides it on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing or EMPTY map with a new one so that status listeners can be attached
        // to a real map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        currentMap.statusListener = mapStatusListener;
        // Each receiver is created and registered once, guarded by its null check, and onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalraVio.bestsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ZalraVio.bestsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ZalraVio.bestsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ZalraVio.bestsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ZalraVio.bestsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalraVio.bestsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ZalraVio.bestsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ZalraVio.bestsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets the save guard, so no stale filename
                // blocks the first save.
                saveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalraVio.bestsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ZalraVio.bestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ZalraVio.bestsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ZalraVio.bestsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalraVio.bestsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ZalraVio.bestsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ZalraVio.bestsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the current map if it has changed
        saveIfChanged();
        // Detaching the listeners stops a map that stays in the static registry from calling back
        // into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // After this, every provider method falls back to its empty or false result.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the system does not restart the service on its
        // own after killing it.
        String action = intent.getAction();
        if (action.equals("com.ZalraVio.bestsongs.AudioCache.action.START")) {
            // Only starts the service
        }
        else if (action.equals("com.ZalraVio.bestsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FILENAME");
            // An empty filename falls back to the current key; with both empty, startSaver
            // receives no usable name and does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            // With ONLY_IF_CHANGED, a map with no change since the last confirmed save is not
            // written.
            if (intent.getBooleanExtra("com.ZalraVio.bestsongs.extra.ONLY_IF_CHANGED", false)) {
                if (!hasUnsavedChanges()) {
                    return START_NOT_STICKY;
                }
            }
            saveCache(filename);
        }
        else if (action.equals("com.ZalraVio.bestsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            loadFile(filename);
        }
        else if (action.equals("com.ZalraVio.bestsongs.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.ZalraVio.bestsongs.AudioCache.action.DOWNLOAD")) {
            // The result is not used; a null or empty FROM_URI returns false after taking and
            // releasing one foreground share.
            download(
                    intent.getStringExtra("com.ZalraVio.bestsongs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ZalraVio.bestsongs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ZalraVio.bestsongs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ZalraVio.bestsongs.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.ZalraVio.bestsongs.AudioCache.action.DELETE")) {
            // The result is not used; a missing uri makes deleteItem return false without touching
            // the map.
            deleteItem(intent.getStringExtra("com.ZalraVio.bestsongs.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }
}
