package com.ZalraVio.bestsongs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track ready to play, off the main thread: a local file must exist and be readable, an
 * http(s) address must answer. A failure is reported with onStatus(message, -1) (can't be read) or
 * onStatus(message, -3) (not found); every load ends with onLoaded on the main thread.
 */
final class Loader {
    static final int CANNOT_READ = -1;
    static final int NOT_FOUND = -3;

    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onStatus(String message, int code);
    }

    private Loader() {
    }

    static void load(Context context, AudioItem item, LoadCallback callback) {
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        final String source = resolve(app, item.location);
        new Thread(() -> {
            int status = check(source);
            main.post(() -> {
                if (status == NOT_FOUND) {
                    callback.onStatus(app.getString(R.string.track_not_found, source), NOT_FOUND);
                } else if (status == CANNOT_READ) {
                    callback.onStatus(app.getString(R.string.track_unreadable, source), CANNOT_READ);
                }
                callback.onLoaded(new LoadResult(source, status));
            });
        }).start();
    }

    /** A relative location is taken under the tracks_base_url setting. */
    static String resolve(Context context, String location) {
        if (isLocal(location) || location.contains("://")) {
            return location;
        }
        return context.getString(R.string.tracks_base_url) + location;
    }

    static boolean isLocal(String source) {
        return source.startsWith("/");
    }

    private static int check(String source) {
        if (isLocal(source)) {
            File file = new File(source);
            if (!file.exists()) {
                return NOT_FOUND;
            }
            return file.canRead() ? LoadResult.READY : CANNOT_READ;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                return NOT_FOUND;
            }
            return code < 400 ? LoadResult.READY : CANNOT_READ;
        } catch (IOException e) {
            return CANNOT_READ;
        }
    }
}
