package com.ZalraVio.bestsongs;

/**
 * One item of an AudioCacheMap: the uri it was downloaded from, the name of its file in the
 * cache folder, its size, its download status and whether its file is cached.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String uri;
    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    public boolean cached;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /// The item that stands for an unknown uri.
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
