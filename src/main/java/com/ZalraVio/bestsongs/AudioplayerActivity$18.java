/*
 * Shows the track-info dialog for one captured item when no metadata is available. It closes
 * dialog 3, blanks artist, album, genre and comment, keeps only the item's title and location, and
 * opens dialog 2.
 */
package com.ZalraVio.bestsongs;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity,
                           AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.discardTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.location;
        activity.fillMissingTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
