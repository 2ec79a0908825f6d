/*
 * Runs one request at a time on the IntentService worker thread: it reads the named file into a
 * new map sized by AudioCacheService.getDefaultCacheSize() and reports the outcome as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.ZalraVio.bestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap file FILENAME from the app's private storage and registers the map under
 * that name. The reply carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ZalraVio.bestsongs.extra.FILENAME");
        // The listener is null, so this map sends no delete results to anyone until a listener is
        // set on it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // A map whose read threw is never registered, so a half-read file cannot replace a
        // registered map.
        if (result.equals("LOADED")) {
            AudioCacheService.registerMap(filename, map);
        }
        Intent broadcast = new Intent("com.ZalraVio.bestsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ZalraVio.bestsongs.extra.FILENAME", filename);
        broadcast.putExtra("com.ZalraVio.bestsongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ZalraVio.bestsongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
