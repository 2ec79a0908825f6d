/*
 * Drives each playlist manager service through intents and reflection. Each parameter row names
 * the manager class and the static methods whose names differ between managers; the constructor
 * resolves the class and its prefix. Every test builds intents from that prefix, starts a fresh
 * service instance for each request and reads the first local broadcast that follows. State shared
 * between requests lives in the manager's static current playlist, its app files and its persisted
 * status. So setUp clears the current playlist before each test and registers one receiver for all
 * five reply actions.
 */
package com.ZalraVio.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/**
 * LOAD, EXPAND, SAVE, CANCEL and the status queries of each of the four playlist managers, each run
 * through the service's intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one fixed prefix for all four managers, unlike actions and broadcasts,
     * which use each manager's own prefix; a key is this prefix plus a name such as FILENAME.
     */
    private static final String EXTRA = "com.ZalraVio.bestsongs.PlaylistManager.extra.";

    /**
     * Each row holds the simple class name, then the names of that class's static prefix getter,
     * load-intent factory and status query; the first column also names the run.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"AudioplayerPlaylistManager", "getPrefsName", "createLoadIntent", "getStatus"},
                {"Audioplayer_1589076578_27a3ae891b_PlaylistManager", "getPrefix", "loadIntent", "readStatus"},
                {"Audioplayer_1589077419_b9a371bd39_PlaylistManager", "getActionPrefix", "createLoadIntent", "readStatus"},
                {"Audioplayer_1589078473_982e7a647f_PlaylistManager", "getPrefix", "createLoadIntent", "loadStatus"},
        });
    }

    private final Class<? extends Service> manager;
    /**
     * Comes from the manager's own getter: actions are this plus "action.", broadcasts are this
     * plus "broadcast.", and without its last character it is the preferences name the status is
     * stored under.
     */
    private final String prefix;
    private final String loadIntent;
    private final String statusQuery;
    /**
     * Records every reply in arrival order; tests note its size before a request and then read the
     * entry at that index.
     */
    private Host.Broadcasts broadcasts;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String name, String prefixGetter, String loadIntent, String statusQuery)
            throws Exception {
        // The class must sit in the app package under exactly the row's name, or Class.forName
        // throws and the run fails while being constructed.
        manager = (Class<? extends Service>) Class.forName("com.ZalraVio.bestsongs." + name);
        // Invoked statically with no arguments, so the getter must be a parameterless static
        // method of the manager.
        prefix = (String) call(prefixGetter);
        this.loadIntent = loadIntent;
        this.statusQuery = statusQuery;
    }

    /**
     * Invokes, as a static method, the first declared method with the given name. Methods are
     * matched by name only, so overloads are not told apart, and the arguments must fit the one
     * found. setAccessible lets private helpers be called too.
     */
    private Object call(String method, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Before
    public void setUp() throws Exception {
        // The cast passes null as the single argument; without it the null would be taken as the
        // whole varargs array, and invoke would get no arguments at all.
        call("setCurrentPlaylist", (Object) null);
        // One receiver listens for all five reply actions of this manager, so run can take
        // whichever of them arrives first.
        broadcasts = new Host.Broadcasts(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
    }

    private String broadcast(String name) {
        return prefix + "broadcast." + name;
    }

    private Intent intent(String action, String filename) {
        // An explicit intent aimed at the manager class, with no data URI; the action's suffix
        // names the request.
        Intent intent = new Intent(prefix + "action." + action, null, Host.app(), manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent load(String filename, long maxAge) {
        Intent intent = intent("LOAD", filename);
        // In loadReportsStaleMissingAndNamelessFiles, a file saved about 20 ms earlier and loaded
        // with a limit of 10 is reported STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent expand(String filename, boolean save) {
        Intent intent = intent("EXPAND", filename);
        // Each id names a string array, and the arrays are read in parallel: EXPAND makes one
        // track per entry of bundled_files and takes the title at the same index.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.bundled_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.bundled_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.bundled_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.bundled_track_types);
        // With a real file name and this flag set, a PLAYLIST_SAVED broadcast follows the
        // expansion; expandMakesOneTrackPerEntryAndSavesWhenAsked awaits it apart from run's first
        // reply.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    /** Starts a new instance of the manager with the intent and returns its first broadcast. */
    private Intent run(Intent intent) {
        // The size is taken before starting, so this request's reply is the entry at that index
        // even though earlier replies stay in the list.
        int seen = broadcasts.received.size();
        // Each call makes a new service instance, so anything kept between requests can only be
        // static, file or preference state.
        Host.start(manager, intent);
        Host.idleUntil(() -> broadcasts.received.size() > seen);
        return broadcasts.received.get(seen);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call(statusQuery, (ContextWrapper) Host.app());
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private static Playlist sample() {
        Playlist pl = new Playlist("pl-7", "Road trip");
        // The metadata array is sized from the one a new Playlist already holds, so every slot is
        // filled and expand's copy can be counted against it.
        String[] metadata = new String[pl.getMetadata().length];
        for (int i = 0; i < metadata.length; i++) {
            metadata[i] = "meta " + i;
        }
        pl.setMetadata(metadata);
        // One local path and one http address, the second with a null description, so both kinds
        // of location and a missing description go through the round trip.
        pl.tracks.add(new AudioItem("One", "/music/one.mp3", "first", "audio/mpeg"));
        pl.tracks.add(new AudioItem("Two", "http://localhost/two.ogg", null, "audio/ogg"));
        return pl;
    }

    /**
     * Compares field by field, not with equals, so two playlists match by content: id, title,
     * every metadata slot, and each track's four fields in order.
     */
    private void assertSame(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.title, actual.title);
        assertEquals(Arrays.asList(expected.getMetadata()), Arrays.asList(actual.getMetadata()));
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem e = expected.tracks.get(i);
            AudioItem a = actual.tracks.get(i);
            assertEquals(Arrays.asList(e.title, e.location, e.description, e.trackType),
                    Arrays.asList(a.title, a.location, a.description, a.trackType));
        }
    }

    @Test
    public void saveThenLoadInANewInstanceGivesTheSamePlaylistBack() throws Exception {
        Playlist saved = sample();
        call("setCurrentPlaylist", saved);
        Intent reply = run(intent("SAVE", "mine.pl"));
        assertEquals(broadcast("PLAYLIST_SAVED"), reply.getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist makes the checks below see what LOAD read back from the
        // file, not the object that was just saved.
        call("setCurrentPlaylist", (Object) null);
        // The load intent comes from the manager's own factory, given the context and the file
        // name.
        reply = run((Intent) call(loadIntent, Host.app(), "mine.pl"));
        assertEquals(broadcast("PLAYLIST_LOADED"), reply.getAction());
        assertEquals("pl-7", reply.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load changes the persisted status from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertSame(saved, current());
    }

    @Test
    public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
        call("setCurrentPlaylist", sample());
        run(intent("SAVE", "old.pl"));
        // Sleeping 20 ms makes the file older than the 10 ms limit of the next LOAD, so it is
        // reported STALE and not loaded.
        Thread.sleep(20);
        Intent reply = run(load("old.pl", 10));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), reply.getAction());
        assertEquals("STALE", reply.getStringExtra(EXTRA + "STATUS"));

        reply = run(load("none.pl", 0));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));

        // An empty file name is not treated as a missing file: it brings an ERROR broadcast with
        // ERROR_LOADING instead of PLAYLIST_NOT_LOADED.
        reply = run(load("", 0));
        assertEquals(broadcast("ERROR"), reply.getAction());
        assertEquals("ERROR_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anEmptyFileIsNotLoaded() throws Exception {
        // A zero-byte file exists but holds no playlist. It is reported as not loaded with
        // ERROR_LOADING, unlike the missing file's NOT_FOUND.
        Host.app().openFileOutput("empty.pl", Context.MODE_PRIVATE).close();
        Intent reply = run(load("empty.pl", 0));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), reply.getAction());
        assertEquals("ERROR_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandMakesOneTrackPerEntryAndSavesWhenAsked() throws Exception {
        Playlist source = sample();
        call("setCurrentPlaylist", source);
        // With an empty file name, the first reply is still PLAYLIST_EXPANDED; run returns only
        // that first broadcast.
        Intent reply = run(expand("", true));
        assertEquals(broadcast("PLAYLIST_EXPANDED"), reply.getAction());
        assertEquals(PlaylistStatus.EXPANDED, status());
        Playlist expanded = current();
        // An identity check: the expanded playlist is the very object handed to AudioService.
        assertTrue(AudioService.playlist == expanded);
        assertEquals("pl-7", expanded.id);
        assertEquals("Road trip", expanded.title);
        String[] copied = expanded.getMetadata();
        // Only the copy's non-null slots are compared; exactly four must be carried over from the
        // source.
        int kept = 0;
        for (int i = 0; i < copied.length; i++) {
            if (copied[i] != null) {
                assertEquals(source.getMetadata()[i], copied[i]);
                kept++;
            }
        }
        assertEquals(4, kept);
        String[] files = Host.app().getResources().getStringArray(R.array.bundled_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).location);
        assertEquals(Host.app().getResources().getStringArray(R.array.bundled_titles)[1],
                expanded.tracks.get(1).title);

        // Here the save follows the expansion, so the SAVED broadcast is awaited after run has
        // returned the first reply.
        run(expand("big.pl", true));
        broadcasts.await(broadcast("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(Host.app().getFileStreamPath("big.pl").exists());
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() throws Exception {
        // setUp cleared the current playlist, so EXPAND has nothing to work on and reports
        // ERROR_EXPANDING.
        Intent reply = run(expand("x.pl", true));
        assertEquals(broadcast("ERROR"), reply.getAction());
        assertEquals("ERROR_EXPANDING", reply.getStringExtra(EXTRA + "STATUS"));

        reply = run(intent("SAVE", "x.pl"));
        assertEquals("ERROR_SAVING", reply.getStringExtra(EXTRA + "STATUS"));

        call("setCurrentPlaylist", sample());
        // With a playlist present but no file name, SAVE still fails, and neither failed save
        // leaves an x.pl file behind.
        reply = run(intent("SAVE", null));
        assertEquals(broadcast("ERROR"), reply.getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(Host.app().getFileStreamPath("x.pl").exists());
    }

    @Test
    public void afterCancelLoadAndExpandReportCancelled() throws Exception {
        call("setCurrentPlaylist", sample());
        run(intent("SAVE", "c.pl"));
        // CANCEL starts one instance. The later requests go to that same instance through
        // onStartCommand, so the cancellation is expected to affect them.
        Service service = Host.start(manager, intent("CANCEL", null));
        int seen = broadcasts.received.size();
        Host.deliver(service, load("c.pl", 0));
        Host.deliver(service, expand("", false));
        Host.deliver(service, expand("", false));
        // Waits for at least three broadcasts counted from after CANCEL's own start, one for each
        // delivered request.
        Host.idleUntil(() -> broadcasts.received.size() >= seen + 3);
        // Each cancelled request is reported once, so the third report is the second EXPAND's
        String[] reported = {"CANCELLED_LOADING", "CANCELLED_EXPANDING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < reported.length; i++) {
            assertEquals(reported[i], broadcasts.received.get(seen + i).getStringExtra(EXTRA + "STATUS"));
        }
        // The persisted status ends as that of the last cancelled request.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusQueriesAnswerFromThePersistedStatus() throws Exception {
        ContextWrapper app = Host.app();
        // Drops the prefix's last character to get the preferences name under which the manager
        // stores STATUS.
        String prefs = prefix.substring(0, prefix.length() - 1);
        // With nothing stored yet, the query answers UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Rows follow stored; the columns are isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding. For example, EXPANDING makes all three true, while SAVED makes all
        // three false.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // commit writes synchronously, so the query straight after it sees the new value.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
            assertEquals(PlaylistStatus.valueOf(stored[i]), status());
            assertEquals(stored[i], expected[i][0], call("isExpanding", app));
            assertEquals(stored[i], expected[i][1], call("isLoadingOrExpanding", app));
            assertEquals(stored[i], expected[i][2], call("isSavingOrExpanding", app));
        }
    }
}
