/*
 * Holds a playlist in memory and stores it in app-private files. PlaylistFile writes a fixed
 * binary layout: a save timestamp, id, title, the twelve metadata strings in getMetadata order, a
 * track count, then four strings per track. load reads them back in the same order, so save, load,
 * getMetadata and setMetadata must change together. PlaylistExpander fills its own track list from
 * parallel arrays and hands out a plain Playlist copy. Both nested classes keep a volatile state
 * that another thread may set to CANCELLED while load or expand runs.
 */
package com.ZalraVio.bestsongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the metadata that the playlist managers copy, and its tracks.
 */
class Playlist {
    /**
     * id and title are fixed at construction; the metadata fields below stay mutable and any may
     * be null, which the file stores as a single false byte.
     */
    final String id;
    final String title;
    String description;
    String artist;
    String album;
    String genre;
    String artwork;
    String author;
    String category;
    String atHomeMirrors;
    String publishedDate;
    String sourceId;
    String imageUrls;
    String options;
    /**
     * The list reference is final but its contents are not: load, expand and getPlaylist add to it
     * in place.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** The metadata fields in file order. */
    String[] getMetadata() {
        // Index i here must match m[i] in setMetadata, and load sizes its metadata array from this
        // length, 12.
        return new String[] {description, artist, album, genre, artwork, author, category,
                atHomeMirrors, publishedDate, sourceId, imageUrls, options};
    }

    /**
     * Needs at least 12 entries in getMetadata order; a shorter array throws
     * ArrayIndexOutOfBoundsException part way, after earlier fields are already set.
     */
    void setMetadata(String[] m) {
        description = m[0];
        artist = m[1];
        album = m[2];
        genre = m[3];
        artwork = m[4];
        author = m[5];
        category = m[6];
        atHomeMirrors = m[7];
        publishedDate = m[8];
        sourceId = m[9];
        imageUrls = m[10];
        options = m[11];
    }

    /**
     * A playlist saved with its timestamp in the app's private storage. Its state tells the
     * playlist managers whether it is loading or saving, and they set CANCELLED to stop a load.
     */
    static class PlaylistFile {
        enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /**
         * Milliseconds since the epoch of the last save, or the saved value once a load completes;
         * 0 until either happens.
         */
        long timestamp;
        /**
         * Null after the no-argument constructor until a load succeeds, and save dereferences it,
         * so it must be set first.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist and its timestamp. A missing file throws FileNotFoundException; an
         * empty one leaves the state at ERROR.
         */
        void load(Context context, String filename) throws IOException {
            // Setting LOADING also replaces an earlier CANCELLED. If opening or reading throws,
            // the state stays LOADING and timestamp and playlist keep their old values.
            state = PlaylistFileState.LOADING;
            FileInputStream file = context.openFileInput(filename);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(file))) {
                // Checked on the raw stream before any read, so an empty file ends as ERROR rather
                // than as an EOFException from readLong.
                if (file.available() == 0) {
                    state = PlaylistFileState.ERROR;
                    return;
                }
                long savedAt = in.readLong();
                // Arguments are evaluated left to right, so the first string read becomes the id
                // and the second the title, the order save writes them.
                Playlist pl = new Playlist(readString(in), readString(in));
                String[] metadata = new String[pl.getMetadata().length];
                for (int i = 0; i < metadata.length; i++) {
                    metadata[i] = readString(in);
                }
                pl.setMetadata(metadata);
                for (int n = in.readInt(); n > 0; n--) {
                    // The same left-to-right order gives title, location, description, trackType,
                    // matching the four writes per track in save.
                    pl.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // A CANCELLED set by another thread while reading discards what was parsed:
                // timestamp, playlist and state stay as the canceller left them.
                if (state != PlaylistFileState.CANCELLED) {
                    timestamp = savedAt;
                    playlist = pl;
                    state = PlaylistFileState.LOADED;
                }
            }
        }

        void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.SAVING;
            // Taken before writing, so it is kept even when the write then fails.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // Example: id "a", a null title, all metadata null and no tracks give 8 timestamp
                // bytes, 4 for "a" (flag, two-byte length, one byte), 1 for the null title, 12
                // metadata flags and a 4-byte count, 29 bytes in all.
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                for (String m : playlist.getMetadata()) {
                    writeString(out, m);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.title);
                    writeString(out, item.location);
                    writeString(out, item.description);
                    writeString(out, item.trackType);
                }
            }
            // Reached only after try-with-resources has flushed and closed the file; an exception
            // leaves the state at SAVING.
            state = PlaylistFileState.SAVED;
        }

        /**
         * The presence flag lets null round-trip, since writeUTF alone throws on null; readString
         * must consume the same flag first.
         */
        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        boolean hasError() {
            return state == PlaylistFileState.ERROR;
        }
    }

    /**
     * Builds a new playlist with the id, title and metadata given to it and one track per entry
     * of the arrays that expand gets. cancel() stops it between tracks.
     */
    static class PlaylistExpander extends Playlist {
        private enum State { STARTED, EXPANDING, EXPANDED, CANCELLED }

        private volatile State state = State.STARTED;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Moves STARTED to EXPANDING to EXPANDED; a cancel() during the loop stops it before the
         * next track and leaves CANCELLED. A second call after EXPANDED still appends tracks but
         * changes no state. files sets the count, so the other arrays must be at least as long:
         * three files give three tracks.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.STARTED) {
                state = State.EXPANDING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (state == State.EXPANDING) {
                state = State.EXPANDED;
            }
            return this;
        }

        /**
         * The copy gets a fresh metadata array and a fresh track list but the same AudioItem
         * objects, so later expand calls do not reach it.
         */
        Playlist getPlaylist() {
            Playlist pl = new Playlist(id, title);
            pl.setMetadata(getMetadata());
            pl.tracks.addAll(tracks);
            return pl;
        }

        /**
         * Meant for another thread: expand checks the state before each track, so at most the
         * track being added finishes.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isExpanding() {
            return state == State.EXPANDING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
