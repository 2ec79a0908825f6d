/*
 * Receives track metadata for one captured item and shows it. It closes dialog 3 and fills the
 * activity's info fields from the result, using blank strings when the result is null and always a
 * blank comment. It takes the title and path from the item itself, then sets showingTrackInfo and
 * opens dialog 2.
 */
package com.ZalraVio.bestsongs;

final class AudioplayerActivity$17 implements InfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity,
                           AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.infoTitle = item.title;
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.location;
        activity.fillMissingTrackInfo();
        activity.showingTrackInfo = true;
        activity.discardTrackInfoDialog();
        activity.showDialog(2);
    }
}
