package com.ZalraVio.bestsongs;

final class AudioplayerActivity$17 implements InfoCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$17(AudioplayerActivity activity,
                           AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    /**
     * Closes dialog 3, fills the info fields and then opens dialog 2. If info is null, artist,
     * album and genre become empty. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.location;
        AudioplayerActivity.access$5100(this$0);
        // Set before showDialog(2), so dialog creation sees the flag.
        this$0.showingTrackInfo = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
