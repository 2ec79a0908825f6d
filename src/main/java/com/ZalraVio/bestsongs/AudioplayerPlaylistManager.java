/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which sets the volatile field and also commits it to private shared preferences, so the static
 * query methods can read it from any context. A loaded or expanded playlist is kept in the static
 * currentPlaylist, and expand and save requests read it from there, so one must be set first.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the loader and
 * expander that the worker checks.
 */
package com.ZalraVio.bestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds the persisted status; getPrefsName returns it with a
     * trailing dot.
     */
    private static String PREFS_NAME = "com.ZalraVio.bestsongs.Audioplayer_1589075413_d167705426.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.ZalraVio.bestsongs.Audioplayer_1589075413_d167705426.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ZalraVio.bestsongs.Audioplayer_1589075413_d167705426.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ZalraVio.bestsongs.Audioplayer_1589075413_d167705426.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ZalraVio.bestsongs.Audioplayer_1589075413_d167705426.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.ZalraVio.bestsongs.Audioplayer_1589075413_d167705426.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.ZalraVio.bestsongs.Audioplayer_1589075413_d167705426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.ZalraVio.bestsongs.Audioplayer_1589075413_d167705426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.ZalraVio.bestsongs.Audioplayer_1589075413_d167705426.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.ZalraVio.bestsongs.Audioplayer_1589075413_d167705426.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.ZalraVio.bestsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalraVio.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ZalraVio.bestsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ZalraVio.bestsongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.ZalraVio.bestsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalraVio.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalraVio.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ZalraVio.bestsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalraVio.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it is kept across service instances in the same process. It is written after a
     * successful load or expand and read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset on this instance, so any later load or expand
     * handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1589075413_d167705426_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
        cancelled = false;
    }

    /**
     * Builds a load request with a max age of 0. A max age of 0 turns off the staleness check in
     * loadPlaylist, so the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Loads the playlist info from the specified file, and returns it.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist pl = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A load that is cancelled without an error skips both branches and returns null
                // with the status still LOADING. onHandleIntent then sees loader.isCancelled() and
                // reports the load as cancelled.
                if (!loader.isCancelled() &&
                    !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // A max_age of zero or less accepts any file. Otherwise a future timestamp
                    // (negative age) or an age above max_age is STALE and no playlist is returned.
                    // For example, with max_age 86400000 and a file stamped 90000000 ms before
                    // now, the result is STALE.
                    if ((max_age > 0) && ((age < 0) || (age > max_age))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sets
                        // currentPlaylist and sends its broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the status that setStatus persisted, so other components can see the worker's state
     * without a reference to the service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((settings != null) && settings.contains(PREFS_KEY_STATUS)) {
            status = Enum.valueOf(PlaylistStatus.class, settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Saves the given playlist with the specified filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING and nothing is
        // written. A null filename is left out of the error broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save replaces the loader field, so a cancel request that arrives now marks this
            // save's loader.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * broadcastError reads this.status, so callers must call setStatus before broadcasting. The
     * persisted copy is what the static queries see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes the value synchronously on the calling thread before setStatus returns.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so it carries whatever setStatus stored last. The
     * filename and the playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String required_id) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (required_id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, required_id);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three methods read the persisted status rather than the field, so a caller only needs
     * a ContextWrapper and no running service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING, the loader is left untouched so a save in progress is not marked
     * cancelled. A load in progress and a started or running expander are still cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) &&
                (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        if ((expander != null) &&
            (expander.isStarted() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the maximum age defaults to 86400000 ms, which is one
                // day. createLoadIntent always sets 0 instead.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was returned. The service flag, the
                    // loader state and the expander state each count.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast is sent, so receivers that
                        // call getCurrentPlaylist already see the new playlist.
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason for the failure: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist already held in currentPlaylist, which must come
                // from an earlier load or from setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = getCurrentPlaylist();
                if (pl != null) {
                    final String playlist_id = pl.id;
                    // Each of these extras names a string-array resource. The four arrays are
                    // passed to expand in the order files, titles, descriptions, track types.
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing (null) filename still honours
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist newPl = null;
                    // A cancel that arrived before this point skips the expansion entirely and
                    // returns at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the source playlist's id and title, and
                                // the playlist's artist, album, genre and description are copied
                                // onto it before expanding.
                                expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                                if (expander != null) {
                                    String[] titles = res.getStringArray(titles_res_id);
                                    String[] descriptions = res.getStringArray(descriptions_res_id);
                                    String[] track_types = res.getStringArray(track_types_res_id);
                                    String[] files = res.getStringArray(files_res_id);
                                    expander.artist = pl.artist;
                                    expander.album = pl.album;
                                    expander.genre = pl.genre;
                                    expander.description = pl.description;
                                    newPl = expander.expand(files, titles, descriptions, track_types).getPlaylist();
                                }
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any playlist it produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (newPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and EXPANDED is
                        // broadcast. A requested save runs after that broadcast and moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(newPl);
                        if (newPl != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPl);
                            i.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (save_after_expanding) {
                            savePlaylist(newPl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel is handled here because onHandleIntent takes queued intents one after another and
     * would only see a CANCEL after the running job ended. The intent is still handed to super,
     * which queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // After the loader and expander are flagged, the service is stopped, and onDestroy
            // then applies its own cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
