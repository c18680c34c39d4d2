/*
 * Drives the playlist manager service one intent at a time and checks both the broadcasts it sends
 * and the static current playlist it leaves behind. A receiver registered before each test records
 * every broadcast as the last dotted segment of its action, plus any status. run() returns that
 * record and clears it, so each assertion sees the broadcasts of a single intent only. The current
 * playlist is shared static state, so listen() resets it before every test, and load tests set it
 * to null first so a successful load is visible. The last test serves an M3U file from a local
 * HTTP server to check how a PLAYLIST row is expanded.
 */
package com.selvavel.doaa_zawaj;

import static com.selvavel.doaa_zawaj.Audio39904_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Audio39904_PlaylistManager run with its intents, and the M3U expansion of a PLAYLIST row. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The intents pass only this file's name, never its path.
     */
    private final File file = new File(app.getFilesDir(), "list.json");
    /**
     * Filled by the receiver and emptied by run(). Because the receiver runs on the main looper,
     * entries appear only after run() idles that looper.
     */
    private final List<String> got = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Every action the manager can broadcast is listed, so an unexpected extra broadcast would
        // show up in the joined string and fail the equality checks.
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR})
            filter.addAction(action);
        // An intent matches a filter only if each of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String status = i.getStringExtra(EXTRA_STATUS);
                // For example, an action ending in ".PLAYLIST_NOT_LOADED" with status STALE is
                // recorded as "PLAYLIST_NOT_LOADED:STALE", while one with no status extra is
                // recorded as "PLAYLIST_SAVED".
                got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // Each test starts from an empty playlist with id "id" and name "Name". The first test
        // checks that expanding keeps that id.
        setCurrentPlaylist(new Playlist.PlaylistExpander("id", "Name").build());
    }

    /** Runs the intent through a new manager, after a CANCEL when asked; returns the broadcasts. */
    private String run(Intent intent, boolean cancel) {
        // create() runs only onCreate; the intent itself is handled later, by handleIntent.
        IntentServiceController<Audio39904_PlaylistManager> manager = Robolectric.buildIntentService(Audio39904_PlaylistManager.class, intent).create();
        if (cancel)
            manager.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        manager.handleIntent();
        // Without idling the main looper, no broadcast reaches the receiver and the result would
        // be empty.
        shadowOf(Looper.getMainLooper()).idle();
        String broadcasts = String.join(" ", got);
        got.clear();
        return broadcasts;
    }

    private Intent intent(String action) {
        return new Intent(action).putExtra(EXTRA_FILENAME, file.getName());
    }

    private Intent load(long maxAge) {
        // A max age of 0 turns the age check off, as the stale-file test shows.
        return intent(ACTION_LOAD).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent expand() {
        // Four parallel resource arrays, one entry per track, so index i of each describes the
        // same track.
        return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio39904_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio39904_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio39904_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio39904_track_types);
    }

    private static List<Object> fields(Playlist p) {
        // These are the fields a save and load round trip must keep. Comparing the two lists
        // checks playlists value by value, with the current index read through its getter.
        return Arrays.asList(p.id, p.name, p.description, p.category, p.folder, p.version, p.sourceUrl,
                p.ownerClassName, p.items, p.shuffleOrder, p.shuffleMode, p.repeatMode, p.updateMode, p.getCurrentIndex());
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        // The folder is set before expanding, so that the later assertion shows expanding keeps
        // it.
        getCurrentPlaylist().folder = "tracks";
        // The save extra adds a SAVED broadcast after EXPANDED and writes the file.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true), false));
        Playlist p = getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio39904_track_titles);
        assertEquals(3, p.size());
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], p.getItem(i).title);
        // A track's uri is the plain entry from the files array.
        assertEquals("track2.wav", p.getItem(1).uri);
        assertEquals(Arrays.asList("id", "tracks"), Arrays.asList(p.id, p.folder));
        assertTrue(file.exists());
        // Without the save extra, only EXPANDED is sent.
        assertEquals("PLAYLIST_EXPANDED", run(expand(), false));
    }

    @Test
    public void savedFileLoadsBackIntoAnEqualPlaylist() {
        // Expanded without saving, so the file is written only by the ACTION_SAVE below.
        run(expand(), false);
        Playlist p = getCurrentPlaylist();
        // Each field is moved off its default so the round trip proves it survives.
        p.category = "c";
        p.sourceUrl = "http://example.com/list";
        p.items.get(0).artist = "Artist";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals("PLAYLIST_SAVED", run(intent(ACTION_SAVE), false));
        // Cleared so that the playlist compared below is the one the load produced.
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(load(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS), false));
        assertEquals(fields(p), fields(getCurrentPlaylist()));
    }

    @Test
    public void staleAndMissingFilesAreNotLoadedUnlessTheAgeCheckIsOff() throws Exception {
        run(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true), false);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdating the timestamp to twice the default age makes the saved list stale under the
        // default limit.
        json.put("timestamp", System.currentTimeMillis() - 2 * DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", run(load(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS), false));
        // With the check off, the same stale file loads with all three tracks.
        assertEquals("PLAYLIST_LOADED", run(load(0), false));
        assertEquals(3, getCurrentPlaylist().size());
        assertTrue(file.delete());
        // Once the file is deleted, the result is NOT_FOUND even with the age check off.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(load(0), false));
    }

    @Test
    public void saveWithoutANameAndCancelledWorkEndInErrors() {
        // A save intent with no file name ends in ERROR_SAVING.
        assertEquals("ERROR:ERROR_SAVING", run(new Intent(ACTION_SAVE), false));
        run(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true), false);
        assertEquals("ERROR:CANCELLED_LOADING", run(load(0), true));
        assertEquals("ERROR:CANCELLED_EXPANDING", run(expand(), true));
        // readStatus keeps the status of the last operation, here the cancelled expand.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    @Test
    public void playlistRowIsReplacedByTheTracksOfItsM3u() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first track has an EXTINF title and the second is a bare URL after a blank line.
        byte[] m3u = "#EXTM3U\n#EXTINF:60,One\nhttp://h/1.mp3\n\nhttp://h/2.mp3\n".getBytes("UTF-8");
        server.createContext("/list.m3u", x -> {
            x.sendResponseHeaders(200, m3u.length);
            x.getResponseBody().write(m3u);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            Playlist p = new Playlist.PlaylistExpander("id", "Name").expand(new String[] {"a.wav", url},
                    new String[] {"A", "Radio"}, new String[] {"", "d"}, new String[] {"FILE", "PLAYLIST"}).build();
            // The PLAYLIST row is replaced in place by two FILE items. "One" takes its EXTINF
            // title; the untitled one keeps the row's title "Radio"; both take the row's
            // description "d". The FILE row before them is unchanged.
            assertEquals(Arrays.asList(new AudioItem("A", "a.wav", "", AudioItem.Type.FILE),
                    new AudioItem("One", "http://h/1.mp3", "d", AudioItem.Type.FILE),
                    new AudioItem("Radio", "http://h/2.mp3", "d", AudioItem.Type.FILE)), p.items);
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
