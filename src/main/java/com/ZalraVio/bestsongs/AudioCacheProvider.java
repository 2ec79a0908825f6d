package com.ZalraVio.bestsongs;

/**
 * What clients of the audio cache ask of it, besides the item queries of AudioCacheService.
 */
public interface AudioCacheProvider {

    /// Told of each status change of a cached item.
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void requestLoad(String filename);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    String getCachePath();

    void switchFile(String filename);
}
