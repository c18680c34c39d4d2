/*
 * Drives AudioCacheService, the download service and Audio39904 end to end against a local HTTP
 * server, with Host relaying binds and started services. Each test adds rows or cache entries and
 * triggers work through context-menu items, service intents or direct calls. It calls host.run()
 * to drain the looper and service queues, then checks files on disk, the hit counter and the
 * recorded broadcasts. The slow path's two latches let one test act while a download is half done.
 */
package com.selvavel.doaa_zawaj;

import static com.selvavel.doaa_zawaj.CacheItem.ItemStatus.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio cache, downloads and deletion. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefixes for extra keys and for the cache's broadcast actions; helpers append names such as
     * FILE, STATUS or DOWNLOADED.
     */
    static final String X = "com.selvavel.doaa_zawaj.extra.", B = "com.selvavel.doaa_zawaj.AudioCache.broadcast.";
    /**
     * Sent for every path, even with a 404 or an HTML content type, so a failure comes from the
     * status or the type, not from an empty body.
     */
    static final byte[] BODY = "RIFF-some-audio-bytes".getBytes();
    /**
     * A count that stays put proves a later call was served from the cache.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * The slow path counts down requested after its first 4 bytes, then waits on release for up to
     * 5 seconds before sending the rest.
     */
    final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    HttpServer server;
    String base;
    Host host;
    Playlist playlist;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        // AsyncTasks now run on the calling thread, so their results are in place when execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; base reads it back once the server is up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            // Only paths ending in .html get an HTML type, which the download is expected to
            // reject.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (path.contains("slow")) {
                    out.write(BODY, 0, 4);
                    out.flush();
                    requested.countDown();
                    release.await(5, SECONDS);
                    out.write(BODY, 4, BODY.length - 4);
                } else
                    out.write(BODY);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        host.launch();
        // Audio39904 keeps its playlist private; reflection lets tests append rows to the same
        // instance the activity uses.
        Field field = Audio39904.class.getDeclaredField("playlist");
        field.setAccessible(true);
        playlist = (Playlist) field.get(host.activity);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private void network(boolean on) {
        // Replaces the active network with a Wi-Fi network that is either connected or
        // disconnected.
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /** Adds a web track served at base + name; returns its row. */
    private int addTrack(String name) {
        playlist.items.add(new AudioItem(name, base + name, "", AudioItem.Type.FILE));
        return playlist.size() - 1;
    }

    /**
     * A context item whose group selects the action and whose item id carries the playlist row,
     * handed straight to the activity.
     */
    private void menu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(row);
        host.activity.onContextItemSelected(item);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    /**
     * The STATUS values of the STATUS_CHANGE broadcasts for one URL, in the order sent, e.g.
     * QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String url) {
        List<String> found = new ArrayList<>();
        for (Intent intent : sent(B + "STATUS_CHANGE"))
            if (url.equals(intent.getStringExtra(X + "FILE")))
                found.add(intent.getStringExtra(X + "STATUS"));
        return found;
    }

    private void click(int id) {
        host.activity.findViewById(id).performClick();
        // Drains first, then cycles the activity through stop and restart so work done as it
        // returns to the front also runs.
        host.run();
        restart();
    }

    private void restart() {
        host.controller.pause().stop().restart().resume();
        host.run();
    }

    @Test
    public void startLoadsCacheFileAndStoppingTheServiceSavesIt() {
        assertEquals("Audio39904_cache.dat", host.cache.cacheFileName);
        assertFalse(host.cache.hasItem(base));
        // The next Host reads these values back, so destroying the service must have written them
        // to the cache file.
        host.cache.setItemDetails(base, 42, PAUSED);
        host.cache.setItemDownloaded(base, true);
        host.cache.setItemPath(base, "/x.mp3");
        host.controller.pause().stop().destroy();
        host.cache.onDestroy();
        host.run();
        Host next = new Host();
        next.launch();
        CacheItem item = next.cache.getItem(base);
        assertEquals(PAUSED, item.status);
        assertEquals(42, item.progress);
        assertTrue(item.downloaded);
        assertEquals("/x.mp3", item.path);
    }

    @Test
    public void menuDownloadsTrackThenFindsItInCache() throws Exception {
        network(true);
        int row = addTrack("a.mp3");
        String url = base + "a.mp3";
        // Group 11 queues the download and, as the AUTOPLAY extra below shows, asks for playback
        // once it completes.
        menu(11, row);
        host.run();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        File file = new File(host.cache.getItemPath(url));
        assertEquals(host.cache.getCacheFolder(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        Intent done = sent(B + "DOWNLOADED").get(0);
        assertEquals(url, done.getStringExtra(X + "FROM_URI"));
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        // Group 12 on the now-cached row makes no request, so hits stays at 1, and answers
        // ALREADY_IN_CACHE without autoplay.
        menu(12, row);
        host.run();
        assertEquals(1, hits.get());
        assertEquals(url, sent(B + "ALREADY_IN_CACHE").get(0).getStringExtra(X + "FROM_URI"));
        assertFalse(sent(B + "ALREADY_IN_CACHE").get(0).getBooleanExtra(X + "AUTOPLAY", true));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloadedOrFoundInTheCache() {
        network(true);
        int row = addTrack("a.mp3");
        menu(11, row);
        host.run();
        assertTrue(host.player.isPlaying());
        assertEquals(base + "a.mp3", host.player.getCurrentItem().uri);
        host.player.onStartCommand(new Intent(host.player.getStopAction()), 0, 0);
        menu(11, row);
        host.run();
        assertTrue(host.player.isPlaying());
        assertEquals(1, hits.get());
    }

    @Test
    public void coldStartSyncsTheCacheOnceItsFileIsLoaded() {
        String first = playlist.getTrackKey(0), second = playlist.getTrackKey(1);
        host.cache.setItemDownloaded(first, true);
        // createTempPath only names a path and no file exists there, so the reloaded entry loses
        // its downloaded mark.
        host.cache.setItemPath(first, host.cache.createTempPath(first));
        host.cache.setItemStatus(second, PLAYING);
        host.controller.pause().stop().destroy();
        host.cache.onDestroy();
        host.run();
        Host next = new Host();
        next.launch();
        assertFalse(next.cache.getItem(first).downloaded);
        assertEquals(STOPPED, next.cache.getItemStatus(second));
    }

    @Test
    public void htmlOrHttpErrorEndsInErrorAndNoNetworkRefuses() {
        String page = base + "page.html";
        network(false);
        // With no connection the call returns false straight away.
        assertFalse(host.cache.download(page, false, false));
        network(true);
        for (String url : new String[] {page, base + "missing.mp3"}) {
            // Goes through the service's DOWNLOAD action as another component would; run()
            // delivers it.
            host.app.startService(new Intent("com.selvavel.doaa_zawaj.AudioCache.action.DOWNLOAD", null, host.app,
                    AudioCacheService.class).putExtra(X + "FROM_URI", url));
            host.run();
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(url));
            assertFalse(new File(host.cache.getItemPath(url)).exists());
        }
        assertEquals(2, sent(B + "ERROR").size());
        assertTrue(sent(B + "DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelFromMenuStopsRunningDownload() throws Exception {
        network(true);
        int row = addTrack("slow.mp3");
        String url = base + "slow.mp3";
        // Only the main looper is idled, not host.run(), so the download request stays queued and
        // is picked up below by hand.
        menu(12, row);
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The downloader runs on its own thread so it can block on the slow response while the
        // main thread cancels.
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        // Waits until the server has sent the first 4 bytes, so the download is really under way.
        assertTrue(requested.await(5, SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DOWNLOADING, host.cache.getItemStatus(url));
        // Group 13 queues a cancel request, which is delivered with start id 2 to the live
        // downloader while its onHandleIntent is still blocked.
        menu(13, row);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Lets the server send the rest; the downloader must see the cancel and return within 5
        // seconds, leaving no partial file.
        release.countDown();
        thread.join(5000);
        assertFalse(thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELLED, host.cache.getItemStatus(url));
        assertFalse(new File(host.cache.getItemPath(url)).exists());
        downloader.onDestroy();
    }

    @Test
    public void deleteRemovesFileOrReportsUndeletableOne() throws Exception {
        network(true);
        int row = addTrack("a.mp3");
        String url = base + "a.mp3";
        menu(12, row);
        host.run();
        File file = new File(host.cache.getItemPath(url));
        assertTrue(file.exists());
        // Group 19 deletes the cached file, resets the status to READY and broadcasts DELETED.
        menu(19, row);
        host.run();
        assertFalse(file.exists());
        assertEquals(READY, host.cache.getItemStatus(url));
        assertFalse(host.cache.isCached(url));
        assertEquals(url, sent(B + "DELETED").get(0).getStringExtra(X + "FROM_URI"));
        // A non-empty directory at the item's path cannot be deleted.
        assertTrue(new File(file, "inner").mkdirs());
        // Marking it downloaded again makes the delete try the directory, which fails.
        host.cache.setItemDownloaded(url, true);
        host.app.startService(new Intent("com.selvavel.doaa_zawaj.AudioCache.action.DELETE", null, host.app,
                AudioCacheService.class).putExtra(X + "FROM_URI", url));
        host.run();
        // The error text is the unable_to_delete_file string with the path, and the entry stays
        // cached with no second DELETED.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                sent(B + "ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(host.cache.isCached(url));
        assertEquals(1, sent(B + "DELETED").size());
    }

    @Test
    public void rewindOfTrackNotPlayingResetsStoredPosition() {
        String key = playlist.getTrackKey(1);
        // With this row not playing, group 18 clears the stored position at once, without
        // draining.
        host.cache.setItemProgress(key, 3000);
        menu(18, 1);
        assertEquals(0, host.cache.getItem(key).progress);
    }

    @Test
    public void syncTaskMendsStaleMarksAndFollowsPlayer() {
        String web = base + "gone.mp3";
        addTrack("gone.mp3");
        // A downloaded mark pointing at a path with no file, plus a STREAMING mark on a track that
        // is not playing.
        host.cache.setItemDownloaded(web, true);
        host.cache.setItemPath(web, host.cache.createTempPath(web));
        String current = playlist.getTrackKey(0), other = playlist.getTrackKey(1);
        host.cache.setItemStatus(other, STREAMING);
        // Each click ends with a restart, after which the sync has cleared the stale mark, stopped
        // the other track and followed the player's state.
        click(R.id.play);
        assertTrue(host.player.isPlaying());
        assertFalse(host.cache.isCached(web));
        assertEquals(STOPPED, host.cache.getItemStatus(other));
        assertEquals(PLAYING, host.cache.getItemStatus(current));
        click(R.id.pause);
        assertEquals(PAUSED, host.cache.getItemStatus(current));
    }

    @Test
    public void connectingWithAnotherFileLoadedSavesThatFileBeforeLoadingOurs() {
        // Pretends another cache file is loaded and holds an entry; reconnecting saves it as
        // Other.dat before loading the default file, which lacks that entry.
        host.cache.cacheFileName = "Other.dat";
        host.cache.setItemProgress(base, 7);
        restart();
        assertTrue(new File(host.app.getFilesDir(), "Other.dat").exists());
        assertEquals("Audio39904_cache.dat", host.cache.cacheFileName);
        assertFalse(host.cache.hasItem(base));
    }

    @Test
    public void loadAskedForDuringASaveStartsOnlyOnceTheSaveEnds() {
        host.cache.setItemProgress(base, 7);
        // Exactly one service start is pending after the save and the load request.
        host.cache.saveCache("Other.dat");
        host.cache.onStartCommand(new Intent("com.selvavel.doaa_zawaj.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "Other.dat"), 0, 0);
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        // Once drained, the load of Other.dat has run after the save, so it reads back progress 7.
        host.run();
        assertEquals("Other.dat", host.cache.cacheFileName);
        assertEquals(7, host.cache.getItem(base).progress);
    }

    @Test
    public void cachedEntryWhoseFileIsGoneIsDownloadedAgainAndDeleteOnlyResetsIt() {
        network(true);
        String url = base + "a.mp3";
        // Downloads and drains once; deleting the file behind the service's back leaves a stale
        // cached entry.
        host.cache.download(url, false, false);
        host.run();
        File file = new File(host.cache.getItemPath(url));
        assertTrue(file.delete());
        // The stale entry is downloaded again, and hits shows a second request.
        assertTrue(host.cache.download(url, false, false));
        host.run();
        assertEquals(2, hits.get());
        assertTrue(file.delete());
        // With the file already gone, deleteItem still succeeds but only resets the entry and
        // broadcasts nothing.
        assertTrue(host.cache.deleteItem(url));
        assertFalse(host.cache.isCached(url));
        assertEquals(READY, host.cache.getItemStatus(url));
        assertTrue(sent(B + "DELETED").isEmpty());
    }

    @Test
    public void malformedCacheFileIsReportedAndNeverOverwritten() throws Exception {
        File file = new File(host.app.getFilesDir(), "Audio39904_cache.dat");
        // An unparsable cache file; the empty cacheFileName makes the restart load it, and
        // destroying the service afterwards must leave it untouched.
        Files.write(file.toPath(), "{oops".getBytes());
        host.cache.cacheFileName = "";
        restart();
        assertEquals("", host.cache.cacheFileName);
        assertEquals(1, sent(B + "ERROR").size());
        host.cache.onDestroy();
        host.run();
        assertEquals("{oops", new String(Files.readAllBytes(file.toPath())));
    }
}
