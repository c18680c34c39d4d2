/*
 * Plays tracks through Audio39904 and the real AudioService, with a Host relaying binds, service
 * starts and the main looper. Helpers fake user input such as button clicks, row taps, and options
 * and context menus. Others advance the main looper's clock so Robolectric's MediaPlayer moves,
 * and fire its completion and error callbacks. Assertions read both sides: the service's state,
 * item and private MediaPlayer, and the screen's titles, seek bar and play/pause swap, plus the
 * broadcasts recorded by the application.
 */
package com.selvavel.doaa_zawaj;

import static com.selvavel.doaa_zawaj.AudioService.State.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playback through Audio39904 and the real AudioService, joined by the Host. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extra keys on the service's broadcasts and intents.
     */
    private static final String X = "com.selvavel.doaa_zawaj.extra.";
    private Host h;
    private Audio39904 a;

    @Before
    public void setUp() {
        h = new Host();
    }

    private void start() {
        a = h.launch();
    }

    private void run() {
        h.run();
    }

    /**
     * Advances the main looper's clock so delayed callbacks and the shadow MediaPlayer's position
     * move, then drains the Host.
     */
    private void clock(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    private void ctx(int group, int row) {
        // The item id is the row and the group picks the action, as the activity reads them.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        run();
    }

    private View row(int i) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Measured and laid out on every call so the row views exist before one is fetched.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(i);
    }

    private String rowTitle(int i) {
        return ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
    }

    private void tap(int i) {
        row(i).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private SeekBar seek() {
        return a.findViewById(R.id.seekbar);
    }

    private MediaPlayer mp() throws Exception {
        // AudioService's private player; it is null while nothing is loaded, as the stopped cases
        // below show.
        Field f = AudioService.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(h.player);
    }

    private void end() throws Exception {
        // Acts as if the track had played to its end.
        shadowOf(mp()).invokeCompletionListener();
        run();
    }

    private List<Intent> sent(String name) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowOf(h.app).getBroadcastIntents())
            if (i.getAction().equals("com.selvavel.doaa_zawaj.broadcast." + name))
                list.add(i);
        return list;
    }

    /** The player's position, give or take the few ms the host's runs take. */
    private void at(int ms) {
        int p = h.player.getCurrentPosition();
        assertTrue("position " + p, p >= ms && p < ms + 500);
    }

    private void shows(int shown, int gone) {
        assertEquals(View.VISIBLE, a.findViewById(shown).getVisibility());
        assertEquals(View.GONE, a.findViewById(gone).getVisibility());
    }

    /** The service plays the title, its player runs, and the screen shows it. */
    private void playing(String title) throws Exception {
        assertEquals(Playing, h.player.getState());
        assertEquals(title, h.player.getCurrentItem().title);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp()).getState());
        assertEquals(title, text(R.id.track_title));
        shows(R.id.pause, R.id.play);
    }

    @Test
    public void bindHandsThePlaylistOverWithoutAutoPlayAndControlsFollowTheService() throws Exception {
        // Auto-play is switched on before the bind, and the bind is expected to turn it off: next
        // below moves the cursor but plays nothing.
        h.player.setAutoPlay(true);
        start();
        // The adapter and the service share one Playlist instance.
        assertSame(((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist, h.player.getPlaylist());
        shows(R.id.play, R.id.pause);
        click(R.id.next); // moves the service's list, but starts nothing without auto-play
        assertEquals(Stopped, h.player.getState());
        assertNull(mp());
        assertEquals(1, h.player.getPlaylist().getCurrentIndex());
        tap(0);
        // With the activity stopped, the track is paused through the service directly; on start
        // the controls must show the paused state rather than their last one.
        h.controller.pause().stop();
        h.player.onStartCommand(new Intent(h.player.getPauseAction()), 0, 0);
        h.controller.start();
        run();
        shows(R.id.play, R.id.pause);
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItFromTheAssetFolder() throws Exception {
        start();
        tap(1);
        List<String> states = new ArrayList<>();
        for (Intent i : sent("STATE_CHANGED"))
            states.add(i.getStringExtra(X + "STATE"));
        // Exactly these two STATE_CHANGED broadcasts, in this order.
        assertEquals(asList("Preparing", "Playing"), states);
        playing("Track 2");
        // The item's URI is the bare asset file name.
        assertEquals("track2.wav", h.player.getCurrentItem().uri);
        // 5000 ms is the duration every track gets from the Host's media info.
        assertEquals(5000, seek().getMax());
        assertEquals("0:05", text(R.id.time_total));
        // The playing row's title gains a leading mark.
        assertEquals("\u25B6 Track 2", rowTitle(1));
    }

    @Test
    public void pauseBlinksPlayResumesAndStopResets() throws Exception {
        start();
        tap(0);
        clock(2000);
        // Paused after 2 seconds; half a second later the current-time label is hidden, as part of
        // its blinking.
        click(R.id.pause);
        assertEquals(Paused, h.player.getState());
        shows(R.id.play, R.id.pause);
        clock(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        playing("Track 1");
        at(2000); // not from 0, and the paused time not counted
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
        menu(R.id.stop);
        assertEquals(Stopped, h.player.getState());
        assertEquals(0, seek().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPrevWhileStoppedMoveTheRowMark() {
        start();
        tap(0);
        menu(R.id.stop);
        // While stopped, next and prev move only the list's current row, and the state stays
        // Stopped.
        click(R.id.next);
        assertEquals("Track 1", rowTitle(0));
        assertEquals("\u25B6 Track 2", rowTitle(1));
        click(R.id.prev);
        assertEquals("\u25B6 Track 1", rowTitle(0));
        assertEquals(Stopped, h.player.getState());
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRowOrToastsWithoutOne() {
        start();
        menu(R.id.goto_current_track);
        // With no track current, the menu item only shows a toast.
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(2);
        RecyclerView list = a.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        int width = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        // A list one pixel tall fits only row 0, so a scroll shows up as a change in the first
        // visible position.
        int oneRow = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY);
        list.measure(width, oneRow);
        list.layout(0, 0, 480, 1); // showing row 0
        assertEquals(0, layout.findFirstVisibleItemPosition());
        // Reset so the null check at the end sees only toasts from this second selection.
        ShadowToast.reset();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        list.measure(width, oneRow); // before the window's own layout pass
        list.layout(0, 0, 480, 1);
        assertEquals(2, layout.findFirstVisibleItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void nextAndPrevFollowTheListAndTheShuffleOrder() throws Exception {
        start();
        tap(0);
        click(R.id.next);
        playing("Track 2");
        click(R.id.prev);
        playing("Track 1");
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.player.getShuffleMode());
        // Fixes the shuffle order so the next step is known: after index 2 comes index 0, which is
        // Track 1.
        h.player.getPlaylist().shuffleOrder = asList(2, 0, 1);
        tap(2);
        click(R.id.next);
        playing("Track 1");
    }

    @Test
    public void draggingTheSeekBarSeeksAndPositionChangedMovesTheBar() throws Exception {
        start();
        tap(0);
        // A user drag: the current-time label follows the bar at once.
        shadowOf(seek()).getOnSeekBarChangeListener().onProgressChanged(seek(), 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        run(); // the seek completes and POSITION_CHANGED arrives
        at(3000);
        assertEquals(3000, seek().getProgress());
    }

    @Test
    public void aTrackEndingAdvancesByTheRepeatMode() throws Exception {
        start();
        tap(0);
        // Before any mode is chosen, the end of Track 1 advances to Track 2. Single then replays
        // Track 2, all wraps from Track 3 to Track 1, and off stops after Track 3 and releases the
        // player.
        end();
        playing("Track 2");
        menu(R.id.repeat_mode_single);
        end();
        playing("Track 2");
        menu(R.id.repeat_mode_all);
        tap(2);
        end();
        playing("Track 1");
        menu(R.id.repeat_mode_off);
        tap(2);
        end();
        assertEquals(Stopped, h.player.getState());
        assertNull(mp());
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRewindsOnlyTheCurrentTrack() throws Exception {
        start();
        // Groups 14 and 15 each start the row's track, and 18 on the playing row rewinds to 0.
        // Groups 16 and 17 change nothing on other rows, while on the current row 16 pauses and 17
        // stops.
        ctx(14, 1);
        playing("Track 2");
        ctx(15, 2);
        playing("Track 3");
        clock(2000);
        ctx(18, 2);
        at(0);
        assertEquals(0, seek().getProgress());
        ctx(16, 0);
        ctx(17, 1);
        playing("Track 3");
        ctx(16, 2);
        assertEquals(Paused, h.player.getState());
        ctx(17, 2);
        assertEquals(Stopped, h.player.getState());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        start();
        tap(1);
        h.player.getPlaylist().getItem(1).artist = "A"; // the idle list's label would read "Track 2 (A)"
        menu(R.id.share);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the listening_to string with the service item's title only, leaving
        // out the artist.
        assertEquals(a.getString(R.string.listening_to, "Track 2"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayerErrorBroadcastsItsMessageToTheTitle() throws Exception {
        start();
        tap(1);
        // An unknown player error yields one message, shown both in the ERROR broadcast and as the
        // track title, and stops the service.
        shadowOf(mp()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        run();
        assertEquals("Unable to play Track 2", sent("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals("Unable to play Track 2", text(R.id.track_title));
        assertEquals(Stopped, h.player.getState());
        // A source the player cannot open fails the same way.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(0);
        assertEquals("Unable to play Track 1", text(R.id.track_title));
        assertNull(mp());
    }

    @Test
    public void interstitialReceiverKeepsTheItemOfAnAwaitedPause() {
        start();
        // Unregistering first leaves exactly one receiver registered.
        InterstitialHelperBase.unregisterReceiver(h.app);
        InterstitialHelperBase.registerReceiver(h.app);
        InterstitialHelperBase.awaitingCurrentItem = true;
        InterstitialHelperBase.currentItem = null;
        tap(1); // Preparing and Playing are not kept
        assertNull(InterstitialHelperBase.currentItem);
        click(R.id.pause);
        // Only a Paused change is kept, and keeping it clears the awaiting flag.
        assertEquals("Track 2", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
        InterstitialHelperBase.currentItem = null;
        click(R.id.play);
        click(R.id.pause); // nothing awaited now
        assertNull(InterstitialHelperBase.currentItem);
        InterstitialHelperBase.unregisterReceiver(h.app);
    }

    @Test
    public void playGoesOnPreparingResetsTheBarAndAStartPositionIsUsedOnce() throws Exception {
        start();
        click(R.id.play); // stopped: plays the list's current track
        playing("Track 1");
        MediaPlayer first = mp();
        clock(1000);
        click(R.id.play); // playing: goes on
        assertSame(first, mp());
        at(1000);
        // A 1000 ms preparation delay keeps the next track in Preparing until the clock moves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        click(R.id.next);
        assertEquals(Preparing, h.player.getState());
        // While preparing, the duration reads -1, and the bar and time are reset to zero.
        assertEquals(-1, h.player.getDuration());
        assertEquals(0, seek().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        shows(R.id.pause, R.id.play);
        clock(1000);
        playing("Track 2");
        // A start position is honoured by the next play with a TRACK_INDEX, then reset to 0.
        h.player.startPosition = 1500;
        h.player.onStartCommand(new Intent(h.player.getPlayAction()).putExtra(X + "TRACK_INDEX", 2), 0, 0);
        clock(1000);
        playing("Track 3");
        at(1500);
        assertEquals(0, h.player.startPosition);
    }

    @Test
    public void whileTheServiceHoldsAnotherListTheControlsLeaveItAlone() throws Exception {
        start();
        Playlist other = new Playlist();
        other.id = "other";
        // The service now holds a list with another id; the activity's controls act on its own
        // list only.
        h.player.setPlaylist(other);
        run(); // its "No track" is not shown here
        click(R.id.next); // moves only this list's cursor
        assertSame(other, h.player.getPlaylist());
        assertEquals(Stopped, h.player.getState());
        assertEquals("\u25B6 Track 2", rowTitle(1));
        assertEquals("Track 1", text(R.id.track_title));
    }
}
