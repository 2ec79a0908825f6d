package com.ZalraVio.bestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that ended under a cache file other than the current one: marks KEY cached
 * and DOWNLOADED with its file at PATH in the map of AUDIO_CACHE_FILENAME and writes that file.
 * It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ZalraVio.bestsongs.extra.KEY");
        String path = intent.getStringExtra("com.ZalraVio.bestsongs.extra.PATH");
        String result = "SAVED";
        try {
            // The map registered under the file name, or else the file's, or else a new one
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // The new map is used
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        // The reply carries the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        Intent broadcast = new Intent("com.ZalraVio.bestsongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
