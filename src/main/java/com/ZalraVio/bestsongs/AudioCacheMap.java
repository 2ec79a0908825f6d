package com.ZalraVio.bestsongs;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The items of one audio cache by uri. It keeps at most size cached items: past it, the oldest
 * cached item's file is deleted. The methods are synchronized, since savers read the map on their
 * worker threads.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteResult(String uri, String filePath, boolean deleted);
    }

    public AudioCacheProvider.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int size;
    // Items in caching order: setCached moves an item to the end, so the first cached item is the
    // oldest. The file keeps this order.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /// The folder of the cached files, in the public music folder of the external storage.
    public String getPath() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getAbsolutePath();
    }

    /// A file name made from the whole uri, so that two uris never share a file, keeping its extension.
    public String createFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /// The path of the item's file, or "" when it has no file name.
    public synchronized String getFilePath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(getPath(), fileName).getAbsolutePath() : "";
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        item(uri).size = size;
        setStatus(uri, status);
    }

    public synchronized void setCached(String uri, boolean cached) {
        CacheItem item = item(uri);
        item.cached = cached;
        if (!cached) return;
        items.remove(uri);
        items.put(uri, item);
        int count = 0;
        for (CacheItem i : items.values()) {
            if (i.cached) count++;
        }
        if (count <= size) return;
        for (CacheItem oldest : items.values()) {
            if (oldest.cached) {
                oldest.cached = false;
                deleteFile(oldest.uri, getFilePath(oldest.uri));
                return;
            }
        }
    }

    private void deleteFile(final String uri, final String path) {
        new DeleteFilesTask(new DeleteFilesTask.Listener() {
            @Override
            public final void onFinished(boolean deleted) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, path, deleted);
                }
            }
        }).execute(path);
    }

    /// Puts the items of map into this one, replacing those of the same uri, as the newest.
    public synchronized void mergeFrom(AudioCacheMap map) {
        synchronized (map) {
            for (CacheItem item : map.items.values()) {
                items.remove(item.uri);
                items.put(item.uri, item);
            }
        }
    }

    /// Writes the item count, then each item's uri, file name, size, status name and cached flag.
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.fileName);
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
        }
        out.flush();
    }

    /// Adds the items that write wrote.
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.fileName = in.readUTF();
            item.size = in.readInt();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            items.put(item.uri, item);
        }
    }
}
