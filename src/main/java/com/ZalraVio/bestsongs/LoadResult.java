package com.ZalraVio.bestsongs;

/**
 * What Loader made of a track: the source to play, or, when status is not READY, the failure code
 * that it reported (-1 can't be read, -3 not found).
 */
class LoadResult {
    static final int READY = 0;

    final String source;
    final int status;

    LoadResult(String source, int status) {
        this.source = source;
        this.status = status;
    }

    boolean isReady() {
        return status == READY;
    }
}
