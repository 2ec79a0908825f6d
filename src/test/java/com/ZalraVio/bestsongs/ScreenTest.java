/*
 * Starts each of three player screens under Robolectric and checks what the user sees and what
 * gets started. That covers the list, filled from a saved or bundled playlist; taps that start
 * AudioService or show a not-found toast; and long presses that show a progress dialog and then a
 * tag dialog. setUp clears the three managers' static current playlists and writes a small local
 * track file. open saves an optional playlist, builds the activity and keeps running the services
 * it started until the list shows the expected rows.
 */
package com.ZalraVio.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** Each of the three player screens, started as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Each row is only a simple class name in the app package, which also names the run.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"AudioplayerActivity"},
                {"Audioplayer_1589077419_b9a371bd39"},
                {"Audioplayer_1589078473_982e7a647f"},
        });
    }

    /**
     * Must be an AudioplayerScreen subclass, whose list field the tests read directly.
     */
    private final Class<? extends AudioplayerScreen> screen;
    private String track;

    @SuppressWarnings("unchecked")
    public ScreenTest(String name) throws ClassNotFoundException {
        screen = (Class<? extends AudioplayerScreen>) Class.forName("com.ZalraVio.bestsongs." + name);
    }

    @Before
    public void setUp() throws Exception {
        // Each screen's manager keeps its current playlist in static state, so all three are
        // cleared to stop one test's playlist from reaching the next.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589077419_b9a371bd39_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589078473_982e7a647f_PlaylistManager.setCurrentPlaylist(null);
        // The file must exist so that the screen does not report it missing. Its bytes are never
        // decoded: playback and tags come from data registered with Robolectric's shadows.
        File file = new File(Host.app().getFilesDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        track = file.getAbsolutePath();
    }

    /** Saves a playlist under the screen's file name, opens the screen and waits for its list. */
    private AudioplayerScreen open(AudioItem... tracks) throws Exception {
        // With no tracks nothing is saved, so the screen falls back to its bundled playlist.
        if (tracks.length > 0) {
            Playlist saved = new Playlist("saved", "Saved");
            saved.tracks.addAll(Arrays.asList(tracks));
            // The file is named after the screen's simple class name plus .playlist, which is
            // where the screen looks for a saved playlist.
            new Playlist.PlaylistFile(saved).save(Host.app(), screen.getSimpleName() + ".playlist");
        }
        AudioplayerScreen activity = Robolectric.buildActivity(screen).setup().get();
        // The bundled playlist has three entries, which the case with no tracks waits for.
        int expected = tracks.length > 0 ? tracks.length : 3;
        Host.idleUntil(() -> {
            // Services the screen starts, such as its playlist manager, run only when started
            // here, so each poll starts any pending ones before counting the rows.
            Host.runStartedServices();
            return activity.list.getAdapter().getItemCount() == expected;
        });
        // Another 100 ms of looper time lets the RecyclerView bind its rows so that item can find
        // their view holders.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static TextView item(AudioplayerScreen activity, int position) {
        // Works only for a row that is laid out; a position with no view holder makes this throw.
        return (TextView) activity.list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog awaitInfoDialog() {
        // A ProgressDialog is itself an AlertDialog, so the wait excludes it and goes on to the
        // info dialog.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void withNoneSavedItListsTheBundledPlaylistAndSavesIt() throws Exception {
        AudioplayerScreen activity = open();
        assertEquals("Morning Light", item(activity, 0).getText().toString());
        assertEquals("Night Drive", item(activity, 2).getText().toString());
        // Once shown, the bundled playlist is saved under the screen's file name.
        assertTrue(Host.app().getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
    }

    @Test
    public void tappingALocalTrackPlaysIt() throws Exception {
        AudioplayerScreen activity = open(new AudioItem("Song", track, null, null));
        assertEquals("Song", item(activity, 0).getText().toString());
        // Gives the track a duration of 1000 ms with no preparation delay, so ShadowMediaPlayer
        // can prepare and play it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(1000, 0));
        item(activity, 0).performClick();
        // The tap only asks for AudioService to start. The test creates the service with the
        // recorded intent and idles so that playback begins.
        Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Intent play = shadowOf(Host.app()).getNextStartedService();
        AudioService service = Host.start(AudioService.class, play);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void aBundledTrackIsFetchedUnderTheBaseAddressOrReportedMissing() throws Exception {
        // A local server on a fixed port serves the bundled tracks' base address, answering 200
        // only for /audio/morning.mp3 and 404 for any other path.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/audio/morning.mp3") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        try {
            AudioplayerScreen activity = open();
            item(activity, 0).performClick();
            Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedService() != null);
            // The first bundled entry is reachable, so the screen starts the service with the full
            // address in its SOURCE extra.
            assertEquals("http://localhost:18080/audio/morning.mp3",
                    shadowOf(Host.app()).getNextStartedService().getStringExtra("com.ZalraVio.bestsongs.extra.SOURCE"));
            // The second bundled entry gets a 404, so a toast names its address instead.
            item(activity, 1).performClick();
            Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(Host.app().getString(R.string.track_not_found, "http://localhost:18080/audio/river.mp3"),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMissingTrackShowsItsMessageAndPlaysNothing() throws Exception {
        String missing = new File(Host.app().getFilesDir(), "gone.mp3").getAbsolutePath();
        AudioplayerScreen activity = open(new AudioItem("Gone", missing, null, null));
        item(activity, 0).performClick();
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Host.app().getString(R.string.track_not_found, missing), ShadowToast.getTextOfLatestToast());
        // No service is started for a missing track.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void longPressShowsTheTagsOrEmptyOnesForAFileWithout() throws Exception {
        // Tags are registered only for the first file; the second has none, and it is never even
        // created.
        DataSource source = DataSource.toDataSource(track);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        String untagged = new File(Host.app().getFilesDir(), "plain.mp3").getAbsolutePath();
        AudioplayerScreen activity = open(new AudioItem("Tagged", track, null, null),
                new AudioItem("Plain", untagged, null, null));

        item(activity, 0).performLongClick();
        // The progress dialog shows at once after the long press, before the tags are read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AlertDialog dialog = awaitInfoDialog();
        assertEquals("Tagged", shadowOf(dialog).getTitle().toString());
        assertEquals(Host.app().getString(R.string.track_info, "Ann", "Blue", "Jazz", "", track), message(dialog));
        dialog.dismiss();

        item(activity, 1).performLongClick();
        // Waits until a new dialog replaces the dismissed one, so awaitInfoDialog does not return
        // the first info dialog again.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        AlertDialog plain = awaitInfoDialog();
        assertEquals("Plain", shadowOf(plain).getTitle().toString());
        assertEquals(Host.app().getString(R.string.track_info, "", "", "", "", untagged), message(plain));
    }

    @Test
    public void longPressOnAnAddressShowsTitleAndLocationOnly() throws Exception {
        // An address rather than a file, so the info dialog shows empty tag fields and only the
        // title and location.
        AudioplayerScreen activity = open(new AudioItem("Remote", "http://localhost:1/remote.mp3", null, null));
        item(activity, 0).performLongClick();
        AlertDialog dialog = awaitInfoDialog();
        assertEquals("Remote", shadowOf(dialog).getTitle().toString());
        assertEquals(Host.app().getString(R.string.track_info, "", "", "", "", "http://localhost:1/remote.mp3"),
                message(dialog));
    }

    @Test
    public void aTagReadThatFailsShowsTheToast() throws Exception {
        // A registered exception makes the tag read throw for this source. The screen then shows
        // the toast, and the latest dialog stays the progress dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track), new IllegalArgumentException());
        AudioplayerScreen activity = open(new AudioItem("Broken", track, null, null));
        item(activity, 0).performLongClick();
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Host.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
