package com.ZalraVio.bestsongs;

/**
 * One track of a playlist. The location is a local path, or an address; a relative one is taken
 * under the tracks_base_url setting when the track is loaded.
 */
class AudioItem {
    final String title;
    final String location;
    final String description;
    final String trackType;

    AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
