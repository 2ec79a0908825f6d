package com.ZalraVio.bestsongs;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/** The tags of a local track. */
class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the file's tags off the main thread. The callback gets them, or null when the file has
     * none; onFailure runs when the file can't be read. Both run on the main thread.
     */
    static void read(final String path, final InfoCallback callback, final Runnable onFailure) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                final TrackInfo info = (artist == null && album == null && genre == null)
                        ? null : new TrackInfo(artist, album, genre);
                main.post(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                main.post(onFailure);
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                    // nothing is left to free
                }
            }
        }).start();
    }
}
