/*
 * Each screen registers, under its manager's action prefix, for the LOADED, EXPANDED and
 * NOT_LOADED replies. It then shows whatever playlist is already current and starts a LOAD of its
 * own playlist file. A NOT_LOADED reply sets a new bundled playlist and sends EXPAND with the
 * bundled resource arrays; the other two replies refresh the list. Subclasses supply every manager
 * hook and callback factory, and the taps and long-presses in ItemAdapter call them.
 */
package com.ZalraVio.bestsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the three player screens share. On opening a screen asks its playlist manager to LOAD the
 * saved playlist; with none saved it makes the bundled playlist current and EXPANDs it, saving it.
 * It lists the current playlist's tracks, laid out by ColumnGridLayoutManager. A tap loads a track
 * and plays it; a long-press shows dialog 3 while the track's tags are read, then dialog 2.
 * Each screen names its manager and gives its callbacks ($16 to $19) and dialog 2.
 */
abstract class AudioplayerScreen extends Activity {
    static final String BUNDLED_PLAYLIST_ID = "bundled";
    private static final int SPAN_COUNT = 2;

    /**
     * Bound to the main looper, so a posted info fallback runs on the UI thread after the current
     * showDialog(3) call has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A copy of the current playlist's tracks, refilled by showPlaylist; the adapter reads only
     * this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    RecyclerView list;
    private BroadcastReceiver playlistReceiver;

    /** The action prefix of this screen's playlist manager. */
    abstract String getManagerPrefix();

    abstract Class<? extends Service> getManagerClass();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Loader.LoadCallback createLoadCallback(AudioItem item);

    abstract InfoCallback createInfoCallback(AudioItem item);

    abstract Runnable createInfoFallback(AudioItem item);

    abstract Runnable createInfoFailure();

    /**
     * One file per screen class, for example AudioplayerActivity.playlist, so each screen class
     * loads and saves its own playlist.
     */
    String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        list.setAdapter(new ItemAdapter());
        setContentView(list);

        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than PLAYLIST_NOT_LOADED, that is LOADED or EXPANDED, only
                // refreshes the list.
                if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                    expandBundledPlaylist();
                } else {
                    showPlaylist();
                }
            }
        };
        IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Shows the playlist the manager already holds before the LOAD reply comes, so a reopened
        // screen is not blank while it waits.
        showPlaylist();
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate; without it LocalBroadcastManager would
        // keep a reference to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandBundledPlaylist() {
        // The new, empty bundled playlist is made current before EXPAND is sent.
        setCurrentPlaylist(new Playlist(BUNDLED_PLAYLIST_ID, getString(R.string.bundled_playlist_title)));
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.bundled_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.bundled_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.bundled_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.bundled_track_types);
        // This is the same filename onCreate loads from, so with SAVE_AFTER_EXPANDING set a later
        // LOAD can find the saved file.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, getPlaylistFilename());
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist() {
        // The list is cleared and refilled rather than replaced, because the adapter reads this
        // same final list; a null playlist leaves it empty.
        items.clear();
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
            items.addAll(playlist.tracks);
        }
        list.getAdapter().notifyDataSetChanged();
    }

    /** Hands a loaded track to AudioService, or shows the message that came with its failure. */
    void playOrShow(LoadResult result, String message) {
        // A result that is not ready and comes with a null message is dropped without any
        // feedback.
        if (result.isReady()) {
            AudioService.play(this, result);
        } else if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showTrackInfo(AudioItem item) {
        // Dialog 3 is shown first. Only a local source is passed to TrackInfo.read with the info
        // and failure callbacks; any other source posts the fallback instead.
        showDialog(3);
        String source = Loader.resolve(this, item.location);
        if (Loader.isLocal(source)) {
            TrackInfo.read(source, createInfoCallback(item), createInfoFailure());
        } else {
            handler.post(createInfoFallback(item));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is built here for every screen; subclasses handle id 2 themselves and pass
        // every other id up to this method.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Dialog 2: a track's title, tags and location. */
    Dialog createTrackInfoDialog(String title, String artist, String album, String genre, String comment,
                                 String location) {
        // R.string.track_info receives five format arguments in this order: artist, album, genre,
        // comment, location.
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(getString(R.string.track_info, artist, album, genre, comment, location))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // 16dp converted to pixels for the display density, for example 32 pixels at a density
            // of 2.0.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Text and listeners are set again on every bind, because a recycled view may have
            // been showing another position.
            final AudioItem item = items.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // Each tap builds a new load callback for this item from the subclass.
            view.setOnClickListener(v -> Loader.load(AudioplayerScreen.this, item, createLoadCallback(item)));
            // Returning true consumes the long-press, so it does not also count as a click.
            view.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
