package com.ZalraVio.bestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other. Each broadcast carries the
 * request's extras. The file is written under TO_PATH plus ".part" and renamed to TO_PATH once
 * complete, so a partial file never stays at TO_PATH.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.ZalraVio.bestsongs.extra.";
    private static final String BROADCAST = "com.ZalraVio.bestsongs.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.ZalraVio.bestsongs.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL = 500;

    // The time of the last cancel of each uri. It is static, since the cancel arrives on the main
    // thread, maybe in another instance, while the download runs on a worker thread.
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel stops the downloads of its uri that were requested up to its TIMESTAMP. It is
        // still queued, so that the service stops as usual once the queue is done.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent intent = broadcast(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) return;
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(broadcast(request, "CANCELLED"));
            return;
        }
        // Without OVERWRITE, a file at TO_PATH, always a complete one, is kept.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && new File(toPath).exists()) {
            send(broadcast(request, "DOWNLOADED"));
            return;
        }
        send(broadcast(request, "DOWNLOADING"));
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code >= 400) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                connection.disconnect();
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(request, "Unacceptable content type " + type);
                connection.disconnect();
                return;
            }
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long progressTime = System.currentTimeMillis();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL) {
                        progressTime = System.currentTimeMillis();
                        sendProgress(request, bytes, total);
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(broadcast(request, "CANCELLED"));
                return;
            }
            sendProgress(request, bytes, total >= 0 ? total : bytes);
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to rename " + part + " to " + toPath);
            }
            send(broadcast(request, "DOWNLOADED"));
        } catch (IOException e) {
            part.delete();
            sendError(request, e.toString());
        }
    }
}
