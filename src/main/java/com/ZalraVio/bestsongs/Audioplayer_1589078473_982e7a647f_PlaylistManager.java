/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. The static
 * currentPlaylist links the steps: a successful load or expand replaces it, and expand and save
 * read it, so a playlist must be loaded or set before either of those can succeed. Every status
 * change goes both to a field and to private SharedPreferences under "STATUS", which lets the
 * static status queries answer from any component. A CANCEL intent is caught in onStartCommand on
 * the main thread; it flags shared state that the worker checks once the current step returns.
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

public class Audioplayer_1589078473_982e7a647f_PlaylistManager extends IntentService {

    /**
     * Exposed only through getPrefix; nothing else in this class reads it.
     */
    private static final String PREFIX = "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager.";

    private static final String EXTRA_FILENAME = "com.ZalraVio.bestsongs.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.ZalraVio.bestsongs.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.ZalraVio.bestsongs.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalraVio.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalraVio.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalraVio.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.ZalraVio.bestsongs.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.ZalraVio.bestsongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Applies only when a LOAD intent lacks the max-age extra, and 86,400,000 ms is 24 hours;
     * intents from createLoadIntent carry 0 instead, which turns the age check off.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;

    private static final String ACTION_CANCEL = "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVE = "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager.action.SAVE";

    private static final String ACTION_LOAD = "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager.action.EXPAND";

    public static final String ACTION_PLAYLIST_EXPANDED = "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_ERROR
            = "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_PLAYLIST_LOADED = "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_SAVED = "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static so the playlist outlives any single service instance and can be read through
     * getCurrentPlaylist by other classes in the package.
     */
    private static Playlist currentPlaylist = null;


    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
     * by onHandleIntent on the worker thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so on this instance later LOAD
     * and EXPAND requests also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public static String getPrefix() {
        return PREFIX;
    }

    public Audioplayer_1589078473_982e7a647f_PlaylistManager() {
        super("Audioplayer_1589078473_982e7a647f_PlaylistManager");
    }

    /**
     * The max age of 0 means the file is accepted however old its timestamp is; the intent names
     * this class, so it is started with startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589078473_982e7a647f_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the last status any instance stored and falls back to UNKNOWN when nothing has been
     * saved yet. If the stored name is not a PlaylistStatus constant, valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {

            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * These checks read the saved preference rather than the field, so they need no running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the read is cancelled, the file is empty, the file is stale, or loading
     * fails. A cancelled load leaves the status unchanged, so it stays LOADING; an empty file gives
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        long now;

        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader == null) {
            return null;
        }

        try {
            // The clock is read before the file is loaded, so the time spent loading does not add
            // to the computed age.
            now = System.currentTimeMillis();

            fileLoader.load(this, filename);

            if (fileLoader.isCancelled()) {
                return playlist;
            }

            if (fileLoader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms before now, the
            // age is 90,000,000, above the limit, so the result is STALE; a timestamp after now
            // gives a negative age and is also STALE.
            long age = now - fileLoader.timestamp;

            // A positive maximum age rejects files that are too old or dated in the future
            if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = fileLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService learns of the new playlist before onHandleIntent stores it in
            // currentPlaylist and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename is rejected before any file is touched; the status is set
        // first because broadcastError copies the field into the intent.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the shared field so onStartCommand and onDestroy can reach the writer while it
        // saves.
        fileLoader = new Playlist.PlaylistFile(playlist);

        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the static status queries see the new value as soon as
     * this returns; callers set the status before broadcasting, since the broadcasts read this
     * field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.ZalraVio.bestsongs.Audioplayer_1589078473_982e7a647f.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Either identifier may be null and is then left out, while EXTRA_STATUS always carries the
     * current status so receivers can tell the cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every broadcast in this class goes through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Writing the state directly marks the loader cancelled; loadPlaylist and
                // onHandleIntent then see it through isCancelled.
                if (fileLoader != null) fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left unmarked, so destroying the service does
        // not flag a save in progress as cancelled.
        if (status != PlaylistStatus.SAVING) {

            if (fileLoader != null) {
                if ((fileLoader.isLoading()) || (fileLoader.isSaving())) {
                    fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isStarted()) || (expander.isExpanding())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Setting LOADING first keeps isLoadingOrExpanding true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist;

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked first and wins even when a playlist was read.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // The status here holds the reason set by loadPlaylist, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent playlistNotLoadedIntent = new Intent();

                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    } else if (loadedPlaylist != null) {
                        Intent playlistLoadedIntent = new Intent();

                        playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so receivers calling getCurrentPlaylist
                        // already get the new playlist.
                        currentPlaylist = loadedPlaylist;

                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String filename;
                Playlist expandedPlaylist = null;
                Playlist sourcePlaylist;
                int filesResourceId;
                int titlesResourceId;
                int descriptionsResourceId;
                int trackTypesResourceId;
                boolean saveAfterExpanding;

                // Expansion starts from the playlist left by an earlier load or expand; with none,
                // it fails at once without reading the intent's extras.
                sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = sourcePlaylist.id;

                    // Each identifier names a string array resource, and the four arrays go to the
                    // expander together.
                    filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename gives false whatever the flag says, while a null
                    // filename with the flag set gives true, and savePlaylist then ends with
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.ZalraVio.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (sourcePlaylist == null) {
                        } else {
                            Resources resources = getResources();

                            if (resources == null) {
                            } else {
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                                if (expander == null) {
                                } else {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                    // The expanded playlist takes the id and title given to the
                                    // expander plus these four fields from the source; the track
                                    // data comes from the resource arrays.
                                    expander.description = sourcePlaylist.description;
                                    expander.artwork = sourcePlaylist.artwork;
                                    expander.category = sourcePlaylist.category;
                                    expander.options = sourcePlaylist.options;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during expand() outranks its result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent completeIntent = new Intent();

                            completeIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing currentPlaylist means a later SAVE or EXPAND works on the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            completeIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(completeIntent);
                        }

                        // The save runs inside this same request, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
                // ends as ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}
