package com.ZalraVio.bestsongs;

/** Receives the tags of a track, on the main thread; null when the track has none. */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
