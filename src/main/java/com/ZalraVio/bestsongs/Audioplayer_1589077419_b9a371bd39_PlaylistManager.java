/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Each step records a PlaylistStatus
 * in the status field and in private shared preferences, so static helpers such as readStatus can
 * report progress to callers that hold only a Context. The playlist loaded or expanded last is
 * kept in the static currentPlaylist, which a save request writes out and an expand request takes
 * as input. A cancel request is handled on the main thread in onStartCommand, which flags the
 * running PlaylistFile or PlaylistExpander; onHandleIntent checks those flags after the work
 * returns.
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

public class Audioplayer_1589077419_b9a371bd39_PlaylistManager extends IntentService {
	private static final String INTENT_ACTION_PREFIX = "com.ZalraVio.bestsongs.Audioplayer_1589077419_b9a371bd39" + ".PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.ZalraVio.bestsongs.PlaylistManager.extra.";

	private static final String PREFS_NAME = "com.ZalraVio.bestsongs.Audioplayer_1589077419_b9a371bd39.PlaylistManager";

	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Same key string as EXTRA_FILENAME, so a filename extra uses one key on both requests and
	 * broadcasts.
	 */
	private static final String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String STATUS_PREF = "STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
	+ "TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
	+ "DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
	+ "TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read on the main thread by onDestroy; volatile so each
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by onStartCommand when a cancel arrives and read by the worker in
	 * onHandleIntent; nothing in this class sets it back to false, so it holds for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in a field so a cancel request or onDestroy on the main thread can reach the file
	 * object the worker is using.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives any one service instance and is shared with other classes in the
	 * process; this class replaces it after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1589077419_b9a371bd39_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a readable file is returned whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1589077419_b9a371bd39_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; Enum.valueOf throws IllegalArgumentException if
	 * the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			retval = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	/**
	 * Checks whether the status stored in preferences is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so this reports the last step written to preferences rather
		// than checking any running work.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1589077419_b9a371bd39_PlaylistManager() {
		super("Audioplayer_1589077419_b9a371bd39_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a pending file operation unless a save is in progress,
		// and cancel a running expansion.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
			}
		}
        // The expander is cancelled if it is running or only started, whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isExpanding() || playlistExpander.isStarted()) {
                playlistExpander.cancel();
            }
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before any work so readers of the preference see LOADING while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24*3600*1000 = 86,400,000 ms, one day; requests
				// from createLoadIntent always carry 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 3600 * 1000);
				// A missing or empty filename fails at once with ERROR_LOADING and an error
				// broadcast with no playlist id.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, so a playlist that
					// did load is still dropped; by then loadPlaylist may already have passed it
					// to AudioService.onPlaylistLoaded.
					if (cancelled
							|| (playlistFile != null && playlistFile
									.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {	// Loaded and parsed.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist before the
							// broadcast is sent, so receivers calling getCurrentPlaylist get it.
							setCurrentPlaylist(playlist);
							broadcast
									.putExtra(BROADCAST_EXTRA_FILENAME,
											filename);
							broadcast
									.putExtra(
											BROADCAST_EXTRA_PLAYLIST_ID,
											playlist.id);
							broadcastManager
									.sendBroadcast(broadcast);
						}
						return;
					} else { 
						// Here status holds why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers which of those reasons applies.
						broadcast.putExtra(BROADCAST_EXTRA_STATUS,
								status.name());
						broadcast.putExtra(BROADCAST_EXTRA_FILENAME,
								filename);
						broadcastManager
								.sendBroadcast(broadcast);
						return;
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared at this moment; if that is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(	
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist expandedPlaylist = null;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expansion is considered only when the request's filename isn't
					// the empty string; savePlaylist still rejects a null name.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before this point ends the request before any resource
					// arrays are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if  (resources != null) {
							// The expander gets the id and title here, and the mirrors, date,
							// source id and image URLs below, all taken from the current playlist
							// before expand runs.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								// Each resource id comes from the request extras and is 0 when
								// absent; the four arrays are passed to expand together.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.atHomeMirrors = currentPlaylist.atHomeMirrors;
								playlistExpander.publishedDate = currentPlaylist.publishedDate;
								playlistExpander.sourceId = currentPlaylist.sourceId;
								playlistExpander.imageUrls = currentPlaylist.imageUrls;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// An expander cancelled during expand wins over any result it returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						// AudioService is told first, then the shared playlist is replaced and the
						// broadcast sent; a requested save runs last and sends its own saved or
						// error broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(
									broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Not expanding current playlist because there is none.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel was already acted on in onStartCommand on the main thread; the queued
				// intent only has to be consumed here.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so setting these flags here reaches a load or expand that is still running; the intent
		// is then passed on to the queue as usual.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename,
			long maxAge) {
		Playlist retval = null;
		// Stored in the field before loading so a cancel from the main thread can mark it.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load without an error sets no status here and returns null; the
				// caller detects the cancellation itself.
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					long age = now - playlistFile.timestamp;
					// Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before now gives
					// age 90,000,000 > maxAge, so the status is STALE and null is returned; a
					// timestamp in the future gives age < 0 and is also STALE. With maxAge 0 no
					// age is rejected.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retval = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retval);
					}
				} else if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	/**
	 * Any failure, whether a null playlist, a null or empty filename or an IOException, ends in
	 * ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean successful = false;
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					successful = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!successful) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);

	}

	/**
	 * Keeps the field and the preference in step: the field serves onDestroy and broadcastError in
	 * this instance, and the preference serves the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writePreference(STATUS_PREF, status);
	}

	private void writePreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String value = status.name();
				editor.putString(key, value);
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so setStatus must run before this call for the broadcast to
	 * carry the right reason; a null filename or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
