/*
 * Tests the track info opened from context menu group 6. setUp queues every AsyncTask instead of
 * running it, so each test can check the progress spinner first, then release the work with
 * runTasks() and check the resulting dialog, toast or cancellation. Recreation is driven through
 * host.controller, and the test's activity reference is swapped for the new instance each time.
 * Live-stream status is fetched from a local HttpServer that serves fixed Shoutcast-style pages,
 * and StreamInfoTask is also run on its own to check that it fails on bad pages.
 */
package com.selvavel.doaa_zawaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The context menu's track info (group 6), its spinner, tasks and dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Tasks are added in submission order and runTasks() takes them from the front, so they run
     * first in, first out.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private final Host host = new Host();
    private Audio39904 activity;

    @Before
    public void setUp() {
        // AsyncTasks wait in `tasks` until runTasks(); every asset descriptor reads as "asset".
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Every asset-backed track maps to the one key "asset", which lets a single addException
        // call make all such tracks unreadable.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    /**
     * Launches the activity on first use only, so a test that already set activity keeps it. The
     * menu item's id is the playlist index and its group is 6, and the dialog returned is whatever
     * was shown last, normally the spinner.
     */
    private Dialog trackInfo(int index) {
        if (activity == null)
            activity = host.launch();
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    private void runTasks() {
        // Emptiness is checked again after each task, so a task that queues another one during its
        // run is drained too.
        while (!tasks.isEmpty())
            tasks.remove(0).run();
        host.run();
    }

    private void recreate() {
        // After recreation the old activity is destroyed, so both this test's reference and the
        // host's must point at the new instance before anything else runs.
        host.controller.recreate();
        activity = host.activity = host.controller.get();
        host.run();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Serves each body at its path (pairs of path, body) on 127.0.0.1. */
    private static HttpServer serve(String... pathsAndBodies) throws IOException {
        // Port 0 lets the system pick a free port, and url() reads back the port that was actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments come in path and body pairs, so an odd count throws at i + 1.
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            byte[] bytes = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            server.createContext(pathsAndBodies[i], exchange -> {
                // The declared length is the UTF-8 byte count, not the character count, so the
                // response is neither cut short nor padded.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void trackInfoShowsTheTracksTitleAndDescription() {
        Dialog spinner = trackInfo(1);
        assertTrue(spinner.isShowing());
        assertEquals(activity.getString(R.string.getting_track_info),
                ((ShadowProgressDialog) Shadow.extract(spinner)).getMessage().toString());
        runTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(spinner.isShowing());
        assertTrue(info.isShowing());
        AudioItem track = host.player.getPlaylist().getItem(1);
        assertEquals(track.title, text(info, R.id.title_text));
        assertEquals(track.description, text(info, R.id.description_text));
        for (int id : new int[] {R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading})
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }

    @Test
    public void aTrackThatCannotBeReadToastsTheError() {
        // For example, with this exception registered, opening track 0 ends in a toast whose text
        // includes "refused" instead of the info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("refused"));
        Dialog spinner = trackInfo(0);
        runTasks();
        assertFalse(spinner.isShowing());
        // The latest dialog is still the spinner, which proves no info dialog was opened after the
        // failure.
        assertSame(spinner, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.could_not_load_track_info, "refused"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheSpinnerCancelsTheTask() {
        Dialog spinner = trackInfo(0);
        TrackInfoTask task = activity.trackInfoTask;
        spinner.cancel();
        // The cancellation is processed before the queued task is released, so the task runs
        // already cancelled and must not show dialog 2.
        host.run();
        runTasks();
        assertTrue(task.isCancelled());
        assertFalse(spinner.isShowing());
        assertSame(spinner, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void theDialogSurvivesRecreation() {
        trackInfo(2);
        // Recreated while fetching: the spinner comes back and the fetch starts again.
        recreate();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        runTasks();
        // Recreated while dialog 2 shows: it comes back with the same content.
        recreate();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(activity.showingTrackInfo);
        AudioItem track = host.player.getPlaylist().getItem(2);
        assertEquals(track.title, text(info, R.id.title_text));
        assertEquals(track.description, text(info, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsShoutcastStatus() throws IOException {
        // Going by the assertions below, the fields read as 12 current listeners, status 1
        // (online), peak 30, maximum 100, 9 (the second number in the current-listeners line) and
        // bitrate 128. Everything after the sixth comma, "Artist - Song, live", is kept whole as
        // the song, inner comma included.
        HttpServer server = serve("/7.html", "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>");
        try {
            activity = host.launch();
            List<AudioItem> items = host.player.getPlaylist().items;
            items.add(new AudioItem("Radio", url(server) + "/", "", AudioItem.Type.LIVE_STREAM));
            trackInfo(items.size() - 1);
            runTasks();
        } finally {
            // The server is stopped in finally so its port is freed even when launching or
            // fetching throws. The dialog is checked afterwards because by then the fetch has
            // already finished.
            server.stop(0);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        String nl = System.lineSeparator();
        // The dialog joins its lines with the platform line separator, so the expected text is
        // built with the same one.
        assertEquals("Radio" + nl + nl + "Artist - Song, live", text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + nl
                + activity.getString(R.string.metadata_peak_listeners, 30) + nl
                + activity.getString(R.string.metadata_max_listeners, 100) + nl
                + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /**
     * Runs StreamInfoTask directly with a callback that must be called exactly once and never with
     * SUCCESS. It returns the error message the callback put under EXTRA_SUBJECT.
     */
    private String streamInfoFailure(String uri) {
        List<Bundle> results = new ArrayList<>();
        new StreamInfoTask((code, data) -> {
            assertNotEquals(TrackInfoCallback.SUCCESS, code);
            results.add(data);
        }).execute(uri);
        runTasks();
        assertEquals(1, results.size());
        return results.get(0).getString(Intent.EXTRA_SUBJECT);
    }

    @Test
    public void aPageNotInShoutcastFormOrNoAnswerFails() throws IOException {
        // The short page has only three fields and the words page has seven fields with no
        // numbers. No handler exists for /missing, so that request gets HttpServer's 404.
        HttpServer server = serve("/short/7.html", "<html><body>12,1,30</body></html>",
                "/words/7.html", "<html><body>one,two,three,four,five,six,seven</body></html>");
        String base = url(server);
        try {
            assertFalse(streamInfoFailure(base + "/short").isEmpty());
            assertFalse(streamInfoFailure(base + "/words").isEmpty());
            assertFalse(streamInfoFailure(base + "/missing").isEmpty());
        } finally {
            server.stop(0);
        }
        // By this point the server has been stopped, so nothing listens on that port and the fetch
        // gets no answer at all.
        assertFalse(streamInfoFailure(base).isEmpty());
    }
}
