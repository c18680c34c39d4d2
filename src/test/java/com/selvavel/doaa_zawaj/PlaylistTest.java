/*
 * Launches the Audio39904 activity through a Host and checks its track list. The checks cover the
 * rows and the current track's mark, tapping and long-pressing rows, the prev and next buttons,
 * the shuffle and repeat buttons and menu items, and the scroll row kept across a pause. launch()
 * returns the playlist held by the list's adapter, so tests change and inspect the same object the
 * rows draw from. rows() lays the list out before it reads the child views. choose() rebuilds the
 * options menu so that checked states reflect the latest mode. Modes are also checked in the
 * shared preferences file where they are stored.
 */
package com.selvavel.doaa_zawaj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The track list of Audio39904: rows, tap, context menu, prev/next, shuffle, repeat, scroll row. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String M = "\u25B6 "; // the current track's mark
    /**
     * JUnit creates a new test instance per test method, so every test gets a fresh Host.
     */
    private final Host host = new Host();
    /**
     * The expected row texts come from the same track titles array the playlist uses.
     */
    private final String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio39904_track_titles);
    private Audio39904 a;
    private RecyclerView list;

    private Playlist launch() {
        a = host.launch();
        list = a.findViewById(R.id.recycler);
        // This is the adapter's own playlist object, so changes made by a test show in the rows.
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    private List<String> rows() {
        // Measuring and laying out in a 480 by 800 box makes the RecyclerView create child views
        // for the rows that fit. The children are then read in order.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        return rows;
    }

    private SharedPreferences modes() {
        // The shuffle and repeat modes are stored under this preferences name.
        return a.getSharedPreferences("com.selvavel.doaa_zawaj.AudioActivity", 0);
    }

    /** Chooses an options menu item, then rebuilds the menu and tells whether the item is checked. */
    private boolean choose(int id, int checked) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // An id of 0 skips the choice and only rebuilds the menu and reads it.
        if (id != 0)
            menu.performIdentifierAction(id, 0);
        a.invalidateOptionsMenu();
        // Idling for 100 ms lets the posted menu rebuild run before isChecked is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return menu.findItem(checked).isChecked();
    }

    @Test
    public void rowsShowTracksTapPlaysLongPressOpensTheTrackMenu() {
        launch();
        assertEquals(Arrays.asList(M + titles[0], titles[1], titles[2]), rows());
        list.getChildAt(1).performClick();
        // Tapping row 1 starts the service with TRACK_INDEX 1. The -1 default makes an absent
        // extra fail the check.
        assertEquals(1, shadowOf(a).peekNextStartedService().getIntExtra("com.selvavel.doaa_zawaj.extra.TRACK_INDEX", -1));
        host.run();
        assertEquals(titles[1], host.player.getCurrentItem().title);
        // After the service runs, both the player and the mark follow the tapped row.
        assertEquals(Arrays.asList(titles[0], M + titles[1], titles[2]), rows());
        list.getChildAt(2).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(titles[2], shadowOf(menu).getTitle());
        // Entry 4 of the long-press menu is share; clicking it sends text that contains the
        // track's title.
        assertEquals(a.getString(R.string.audio_context_menu_share), menu.getListView().getAdapter().getItem(4).toString());
        menu.getListView().performItemClick(null, 4, 4);
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(titles[2]));
    }

    @Test
    public void prevAndNextMoveTheListWhileTheServicePlaysAnother() {
        launch();
        Playlist other = new Playlist();
        other.id = "other";
        // The service is given a playlist with another id. prev and next must then move the list's
        // own mark rather than follow the player.
        host.player.setPlaylist(other);
        android.view.View next = a.findViewById(R.id.next);
        next.performClick();
        assertEquals(M + titles[1], rows().get(1));
        next.performClick();
        // From row 2, a further next leaves the mark on the last row instead of wrapping, and prev
        // then moves it back to row 1.
        next.performClick();
        assertEquals(M + titles[2], rows().get(2));
        a.findViewById(R.id.prev).performClick();
        assertEquals(Arrays.asList(titles[0], M + titles[1], titles[2]), rows());
    }

    @Test
    public void shuffleButtonAndMenuSetStoreAndShowTheMode() {
        Playlist p = launch();
        ImageView button = a.findViewById(R.id.indicator_shuffle);
        // The tint with shuffle off is kept, to compare against later.
        ColorFilter off = button.getColorFilter();
        assertTrue(choose(0, R.id.shuffle_mode_off));
        // An empty order lets the containsAll check prove that the click rebuilt the order over
        // all three tracks.
        p.shuffleOrder = new ArrayList<>();
        button.performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertTrue(p.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // With shuffle on, the button takes the same tint as the prev button.
        assertEquals(((ImageView) a.findViewById(R.id.prev)).getColorFilter(), button.getColorFilter());
        assertNotEquals(off, button.getColorFilter());
        assertTrue(choose(0, R.id.shuffle_mode_on));
        button.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, p.shuffleMode);
        assertEquals(off, button.getColorFilter());
        // Choosing the menu item sets the mode directly, and the mode is stored just as a button
        // click stores it.
        assertTrue(choose(R.id.shuffle_mode_on, R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsTheMode() {
        Playlist p = launch();
        ImageView button = a.findViewById(R.id.indicator_repeat);
        ColorFilter off = button.getColorFilter();
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            button.performClick();
            // Each click advances to the next RepeatMode in declaration order: click 1 gives
            // values()[1], and click 3 wraps to values()[0], the mode whose toast says repeat is
            // off.
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
            assertEquals(mode, p.repeatMode);
            assertEquals(mode.name(), modes().getString("REPEAT_MODE", null));
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // Only the single-track mode, reached on the first click, uses the repeat-one icon.
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
            // The tint matches the off tint only after the third click.
            assertEquals(i == 2, off.equals(button.getColorFilter()));
            assertTrue(choose(0, items[i]));
        }
        for (int i = 0; i < 3; i++) {
            // Each menu item then sets its mode directly, in the same order the button reached
            // them.
            assertTrue(choose(items[i], items[i]));
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], p.repeatMode);
            assertEquals(p.repeatMode.name(), modes().getString("REPEAT_MODE", null));
        }
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void scrollRowAndTrackStoredOnPauseAndRowRestoredWhenTheListFillsAgain() {
        launch();
        list.getChildAt(1).performClick();
        host.run();
        list.scrollToPosition(2);
        // Idling applies the scroll before the pause stores the first visible row.
        shadowOf(Looper.getMainLooper()).idle();
        host.controller.pause();
        SharedPreferences stored = a.getPreferences(0);
        // The pause stores the scroll row, the player state and the tapped track in the activity's
        // preferences.
        assertEquals(2, stored.getInt("listIndex", -1));
        assertEquals(host.player.getState().name(), stored.getString("playerState", null));
        assertEquals(1, stored.getInt("currentTrack", -1));
        // After relaunching, the list scrolls back to the stored row once it fills.
        launch();
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
