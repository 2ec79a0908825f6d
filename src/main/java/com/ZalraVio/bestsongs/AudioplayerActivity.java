/*
 * Launcher screen that binds AudioplayerScreen to the static playlist, preference prefix and load
 * intent of AudioplayerPlaylistManager. It also holds the state that onItemLoaded and dialog 2
 * read: a pending load message and six track info fields guarded by showingTrackInfo.
 */
package com.ZalraVio.bestsongs;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;

/** The launcher screen, with AudioplayerPlaylistManager. */
public class AudioplayerActivity extends AudioplayerScreen {
    String loadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /** Set when the info fields are filled, so that dialog 2 shows them. */
    boolean showingTrackInfo;

    /**
     * The message is used once and then cleared, so a later failed load with no new message shows
     * nothing stale.
     */
    void onItemLoaded(AudioItem item, LoadResult result) {
        playOrShow(result, loadErrorMessage);
        loadErrorMessage = null;
    }

    /**
     * Only artist, album and genre get an empty default; title, comment and path keep whatever was
     * set.
     */
    void fillMissingTrackInfo() {
        infoArtist = infoArtist == null ? "" : infoArtist;
        infoAlbum = infoAlbum == null ? "" : infoAlbum;
        infoGenre = infoGenre == null ? "" : infoGenre;
    }

    /**
     * Clearing the flag first means any dialog 2 built after this falls through to
     * AudioplayerScreen.onCreateDialog instead of showing blank fields.
     */
    void clearTrackInfo() {
        showingTrackInfo = false;
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoPath = "";
    }

    /**
     * removeDialog drops the cached dialog 2, so the next showDialog(2) calls onCreateDialog again
     * with the current fields.
     */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Without the flag, id 2 goes to the base class, which builds only dialog 3.
        if (id == 2 && showingTrackInfo) {
            return createTrackInfoDialog(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
        }
        return super.onCreateDialog(id);
    }

    @Override
    String getManagerPrefix() {
        return AudioplayerPlaylistManager.getPrefsName();
    }

    @Override
    Class<? extends Service> getManagerClass() {
        return AudioplayerPlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.LoadCallback createLoadCallback(AudioItem item) {
        return new AudioplayerActivity$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new AudioplayerActivity$17(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new AudioplayerActivity$18(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new AudioplayerActivity$19(this);
    }
}
