/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time. Each step is recorded twice: in the volatile status field, and in private preferences so
 * other components can poll it through the static read methods. Each outcome is announced through
 * a local broadcast. The static currentPlaylist links the actions: a successful load sets it,
 * expand reads it and replaces it with the expanded playlist, and save writes it out. EXPAND
 * therefore needs a prior LOAD or setCurrentPlaylist. Cancel requests skip the queue:
 * onStartCommand handles them on the main thread by setting flags that the worker checks.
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

public class Audioplayer_1589076578_27a3ae891b_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, and getPrefix exposes it to receivers. Extras use
	 * EXTRA_PREFIX instead.
	 */
	private static final String PREFIX = "com.ZalraVio.bestsongs.Audioplayer_1589076578_27a3ae891b.PlaylistManager.";
	// extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.ZalraVio.bestsongs.PlaylistManager.";
	/**
	 * In this class the preferences file is written only under STATUS_KEY, holding the name of a
	 * PlaylistStatus constant.
	 */
	private static final String PREFS_NAME = "com.ZalraVio.bestsongs.Audioplayer_1589076578_27a3ae891b.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String LOAD_ACTION = PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	public static final String FILES_RESID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String TITLES_RESID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RESID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RESID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPAND_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives any one service instance and stays visible to the package's
	 * static accessors.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is, because
	 * maxAge <= 0 skips the age test.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1589076578_27a3ae891b_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored name is mapped back
	 * with valueOf, which expects a name written by saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return (pref == null) || !pref.contains(STATUS_KEY) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The current status name tells receivers which failure happened, for example NOT_FOUND versus
	 * CANCELLED_LOADING. Filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public Audioplayer_1589076578_27a3ae891b_PlaylistManager() {
		super("Audioplayer_1589076578_27a3ae891b_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, the store is not marked cancelled. A load still under way
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs intents one after another, so a cancel sent through onHandleIntent
		// would wait until the current job finished. Handling it here lets the running load or
		// expand see the flags at once. The cancelled flag stays set for the rest of this
		// instance's life.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued. onHandleIntent then does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loaded and is fresh enough. It returns null on
	 * cancel, read error, missing file or stale data, and the status field records which of these
	 * happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// Age is measured from the moment before reading, so the time spent loading does
				// not count toward it.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// This returns null; a read error is stored as ERROR_LOADING. The caller's cancel
				// check or the NOT_LOADED broadcast reports the outcome.
				if (playlistStore.isCancelled() || playlistStore.hasError()) {
					if (playlistStore.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = now - playlistStore.timestamp;
				// Example: maxAge 86400000 and a timestamp two days old gives age 172800000 >
				// maxAge, so the status is STALE and null is returned. A timestamp in the future
				// gives a negative age, which is also treated as stale unless maxAge <= 0.
				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before the caller sets currentPlaylist and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding is true for the whole load,
				// including the empty-filename rejection below.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// default maximum age is one day
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes priority over the load result: even a playlist that loaded is
				// dropped and reported as CANCELLED_LOADING.
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, which lets the
					// receiver tell why nothing was loaded.
					broadcast.putExtra(STATUS_EXTRA, status.name());
					broadcast.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(FILENAME_EXTRA, filename);
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The source is read once into a local variable, so a concurrent
				// setCurrentPlaylist cannot change it partway through expanding.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				Playlist expandedPlaylist = null;
				// Each of the four ids must name a string-array resource. getStringArray throws
				// Resources.NotFoundException for an id, such as the default 0, that names none.
				int files = intent.getIntExtra(FILES_RESID_EXTRA, 0);
				int titles = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
				int descriptions = intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
				int trackTypes = intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An empty filename turns off saving here. A null filename still passes, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the source's id and title, and the remaining
						// metadata is copied from the source before expand runs.
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							String[] expandedFiles = resources.getStringArray(files);
							String[] expandedTitles = resources.getStringArray(titles);
							String[] expandedDescriptions = resources.getStringArray(descriptions);
							String[] expandedTrackTypes = resources.getStringArray(trackTypes);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.category = sourcePlaylist.category;
							expandedPlaylist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).getPlaylist();
						}
					}
				}
				// Cancellation is checked before the null result, so a cancelled expand reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving changes the status from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING, and sends its own broadcast after the expanded one.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets the status again, either to SAVING or, when there is no
				// playlist or filename, to ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is written and PLAYLIST_SAVED is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The store is kept in the field so that cancel and onDestroy can reach it. onDestroy
			// leaves it alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
