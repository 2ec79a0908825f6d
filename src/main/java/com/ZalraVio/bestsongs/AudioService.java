package com.ZalraVio.bestsongs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service: it plays, with MediaPlayer, the track that a screen has loaded. The
 * playlist managers tell it through the two static hooks which playlist it plays from.
 */
public class AudioService extends Service {
    private static final String ACTION_PLAY = "com.ZalraVio.bestsongs.AudioService.action.PLAY";
    private static final String EXTRA_SOURCE = "com.ZalraVio.bestsongs.extra.SOURCE";

    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist pl) {
        playlist = pl;
    }

    static void onPlaylistExpanded(Playlist pl) {
        playlist = pl;
    }

    /** Starts the service to play the source of a loaded track. */
    static void play(Context context, LoadResult result) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_SOURCE, result.source);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            releasePlayer();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_SOURCE));
                player.setOnPreparedListener(mp -> mp.start());
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                releasePlayer();
            }
        }
        return START_NOT_STICKY;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
