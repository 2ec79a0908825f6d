/*
 * Player screen bound to Audioplayer_1589078473_982e7a647f_PlaylistManager: every manager hook
 * forwards to that class's static methods, so its playlist file is
 * Audioplayer_1589078473_982e7a647f.playlist. It holds the pending error message and the detail
 * fields that onItemLoaded and dialog 2 use, and it passes itself to each callback it creates.
 */
package com.ZalraVio.bestsongs;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;

/** A player screen, started by explicit intent, with Audioplayer_1589078473_982e7a647f_PlaylistManager. */
public class Audioplayer_1589078473_982e7a647f extends AudioplayerScreen {
    String lastErrorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailLocation;
    /** Set when the info fields are filled, so that dialog 2 shows them. */
    boolean detailsRequested;

    /**
     * Passing the message and then clearing it keeps a later failure without its own message from
     * repeating this one.
     */
    void onItemLoaded(AudioItem item, LoadResult result) {
        playOrShow(result, lastErrorMessage);
        lastErrorMessage = null;
    }

    /**
     * Only artist, album and genre are turned from null into empty strings; the other detail
     * fields are left as set.
     */
    void fillMissingTrackInfo() {
        detailArtist = detailArtist == null ? "" : detailArtist;
        detailAlbum = detailAlbum == null ? "" : detailAlbum;
        detailGenre = detailGenre == null ? "" : detailGenre;
    }

    /**
     * detailsRequested goes false together with the emptied fields, so a rebuilt dialog 2 never
     * shows the blanks.
     */
    void clearTrackInfo() {
        detailsRequested = false;
        detailTitle = detailArtist = detailAlbum = detailGenre = detailComment = detailLocation = "";
    }

    /**
     * Removing the cached dialog makes the next showDialog(2) call onCreateDialog again with the
     * current detail fields.
     */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // If detailsRequested is false, id 2 is passed to AudioplayerScreen, which handles only
        // dialog 3.
        if (id == 2 && detailsRequested) {
            return createTrackInfoDialog(detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailLocation);
        }
        return super.onCreateDialog(id);
    }

    @Override
    String getManagerPrefix() {
        // The same prefix names the replies this screen listens for and the EXPAND action it
        // sends.
        return Audioplayer_1589078473_982e7a647f_PlaylistManager.getPrefix();
    }

    @Override
    Class<? extends Service> getManagerClass() {
        return Audioplayer_1589078473_982e7a647f_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1589078473_982e7a647f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1589078473_982e7a647f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589078473_982e7a647f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.LoadCallback createLoadCallback(AudioItem item) {
        return new Audioplayer_1589078473_982e7a647f$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1589078473_982e7a647f$17(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1589078473_982e7a647f$18(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1589078473_982e7a647f$19(this);
    }
}
