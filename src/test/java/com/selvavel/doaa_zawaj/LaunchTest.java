/*
 * Checks launch-time wiring of Audio39904 and several helpers: the screen built from saved modes,
 * Glide's manifest configuration, and the root layout's texture-size capture. It also covers
 * TimeFormatter, manifest-driven titles and parent lookup, and ConnectivityChecker's reading of
 * the active network. Network state and canvases are faked by small helpers, and each launch goes
 * through a fresh Host so the services are bound.
 */
package com.selvavel.doaa_zawaj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Host host;
    private Audio39904 activity;

    private void launch() {
        host = new Host();
        activity = host.launch();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The resource id that the ImageView's drawable was inflated from, as recorded by Robolectric.
     */
    private int drawableId(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsPlaylistScreen() {
        // Saved before launch so the activity reads shuffle and one-track repeat when it builds
        // its screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.selvavel.doaa_zawaj.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        launch();
        assertEquals(activity.getString(R.string.Audio39904_activity_title), ((Toolbar) view(R.id.toolbar)).getTitle());
        RecyclerView list = view(R.id.recycler);
        // An unspecified measure and a 480 by 800 layout make the list create views for its rows;
        // three rows are expected.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String[] titles = activity.getResources().getStringArray(R.array.Audio39904_track_titles);
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++)
            assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString().endsWith(titles[i]));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Modes on: the full tint of the transport buttons (off is dimmer); ONE_TRACK has its own icon.
        assertEquals(R.drawable.ic_shuffle_black_24dp, drawableId(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(R.id.indicator_repeat));
        // The filters are compared with equals, so the indicators must carry the same color and
        // mode as play.
        PorterDuffColorFilter full = (PorterDuffColorFilter) ((ImageView) view(R.id.play)).getColorFilter();
        assertEquals(full, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(full, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        // The menu is rebuilt and drained so the shadow exposes the current items: stop present,
        // refresh absent.
        activity.invalidateOptionsMenu();
        host.run();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.stop));
        assertNull(menu.findItem(R.id.refresh));
        ViewGroup ads = view(R.id.contentAdLayout);
        // The ad container stays hidden and empty.
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void glideReadsConfigurationFromManifest() throws Exception {
        // getDecodeFormat is private; the format comes from the configuration Glide read when
        // first built for the application.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    private static Canvas canvas(boolean hardware) {
        // A bare Canvas that reports hardware acceleration as asked and fixed limits of 4096 by
        // 8192.
        return new Canvas() {
            @Override public boolean isHardwareAccelerated() { return hardware; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 8192; }
        };
    }

    @Test
    public void rootRecordsMaxTextureSizeOnHardwareDrawOnly() {
        launch();
        MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout) view(R.id.toolbar).getParent();
        // Sentinels unlike the canvas limits, so any write by onDraw shows.
        MaxTextureSize.maxWidth = 1;
        MaxTextureSize.maxHeight = 2;
        // A software canvas leaves the static limits alone.
        root.onDraw(canvas(false));
        assertEquals(1, MaxTextureSize.maxWidth);
        assertEquals(2, MaxTextureSize.maxHeight);
        root.onDraw(canvas(true));
        assertEquals(4096, MaxTextureSize.maxWidth);
        assertEquals(8192, MaxTextureSize.maxHeight);
    }

    @Test
    public void timeFormatter() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59_999));
        // 3,545,000 ms is 3,545 s: 59 minutes and 5 seconds, still under an hour.
        assertEquals("59:05", TimeFormatter.format(3_545_000));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        // 36,125,000 ms is 36,125 s: 10 hours, 2 minutes and 5 seconds, with minutes and seconds
        // padded.
        assertEquals("10:02:05", TimeFormatter.format(36_125_000));
    }

    @Test
    public void titlesAndParentFromManifest() {
        launch();
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Plain labels, so the expected titles need no string resources.
        info.activities[0].nonLocalizedLabel = "Screen";
        activity.getApplicationInfo().nonLocalizedLabel = "App";
        // Only index 0 resolves to an activity's label here; -1 and 5 fall back to the
        // application's label.
        assertEquals("Screen", ActivityTitles.getTitle(activity, 0));
        assertEquals("App", ActivityTitles.getTitle(activity, -1));
        assertEquals("App", ActivityTitles.getTitle(activity, 5));
        AndromoActivity.ParentResolver resolver = new AndromoActivity.ParentResolver();
        // Not reachable until the activity's manifest entry names Audio39904 as its parent.
        assertFalse(resolver.isReachable(activity, "material"));
        info.activities[0].parentActivityName = Audio39904.class.getName();
        assertTrue(resolver.isReachable(activity, "material"));
    }

    private static void network(int type, boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // DetailedState.valueOf(state.name()) picks the DetailedState with the same name,
        // CONNECTED or DISCONNECTED.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @Test
    public void connectivity() {
        ConnectivityChecker.init(RuntimeEnvironment.getApplication());
        network(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(ConnectivityChecker.isConnected());
        assertTrue(ConnectivityChecker.canDownload());
        // Mobile data counts as connected but not as allowed for downloads.
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(ConnectivityChecker.isConnected());
        assertFalse(ConnectivityChecker.canDownload());
        network(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(ConnectivityChecker.isConnected());
        assertFalse(ConnectivityChecker.canDownload());
    }
}
