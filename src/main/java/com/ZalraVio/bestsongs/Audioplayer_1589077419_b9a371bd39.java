/*
 * Player screen bound to Audioplayer_1589077419_b9a371bd39_PlaylistManager: every manager hook
 * forwards to that class's static methods, so it saves its playlist as
 * Audioplayer_1589077419_b9a371bd39.playlist. It keeps the pending message and the track info
 * fields that onItemLoaded and dialog 2 read, and each callback it creates receives this screen.
 */
package com.ZalraVio.bestsongs;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;

/** A player screen, started by explicit intent, with Audioplayer_1589077419_b9a371bd39_PlaylistManager. */
public class Audioplayer_1589077419_b9a371bd39 extends AudioplayerScreen {
    String lastMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /** Set when the info fields are filled, so that dialog 2 shows them. */
    boolean trackInfoReady;

    /**
     * The message is passed on once and then cleared, so a later failure that comes without a
     * message shows nothing old.
     */
    void onItemLoaded(AudioItem item, LoadResult result) {
        playOrShow(result, lastMessage);
        lastMessage = null;
    }

    /**
     * Only the three tag fields get an empty default; title, comment and location stay as they
     * are.
     */
    void fillMissingTrackInfo() {
        infoArtist = infoArtist == null ? "" : infoArtist;
        infoAlbum = infoAlbum == null ? "" : infoAlbum;
        infoGenre = infoGenre == null ? "" : infoGenre;
    }

    /**
     * The flag is reset along with the fields, so dialog 2 cannot be built from cleared values.
     */
    void clearTrackInfo() {
        trackInfoReady = false;
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoLocation = "";
    }

    /**
     * The cached dialog 2 is removed, so showing it again rebuilds it from the fields.
     */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // If trackInfoReady is false, id 2 is passed to the base class, which builds only dialog
        // 3.
        if (id == 2 && trackInfoReady) {
            return createTrackInfoDialog(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
        }
        return super.onCreateDialog(id);
    }

    @Override
    String getManagerPrefix() {
        // The prefix names the actions this screen listens for and the EXPAND action it sends.
        return Audioplayer_1589077419_b9a371bd39_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends Service> getManagerClass() {
        return Audioplayer_1589077419_b9a371bd39_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1589077419_b9a371bd39_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1589077419_b9a371bd39_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589077419_b9a371bd39_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.LoadCallback createLoadCallback(AudioItem item) {
        return new Audioplayer_1589077419_b9a371bd39$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1589077419_b9a371bd39$17(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1589077419_b9a371bd39$18(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1589077419_b9a371bd39$19(this);
    }
}
