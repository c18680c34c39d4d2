/*
 * Runs an audio playlist screen: it gets a playlist, binds to a player service and a cache
 * service, and mirrors playback in a seek bar, play and pause buttons, a title line and a blinking
 * time label. When the playlist is not expandable, onCreate builds it from resource arrays.
 * Otherwise a playlist manager service loads, expands and saves it, and PlaylistManagerReceiver
 * takes its broadcasts and swaps the result in. Service bindings and broadcast receivers are set
 * up in onStart and torn down in onStop, and onServiceConnected reconciles the activity's playlist
 * with the one the player already holds. Context menu groups set tracks as system sounds, after a
 * write-settings step and a storage-permission step, and also share text, open a track info dialog
 * fed by background metadata tasks, and drive the cache. Shuffle and repeat choices are kept in
 * shared preferences, and loadShuffleMode and loadRepeatMode read them back.
 */
package com.selvavel.doaa_zawaj;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for its own control buttons and for the playlist adapter's row clicks and context-menu
 * requests. All playback commands reach AudioService as intents built from the service's own
 * action strings.
 */
public class Audio39904 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared resolver that isParentReachable asks, with the "material" key, whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentResolver activityHelper = new AndromoActivity.ParentResolver();
    /**
     * Position of this class in R.array.activity_000_classes, worked out once in onCreate, or -1
     * when no entry matches. ActivityTitles.getTitle uses it to build the share text when no track
     * label is available.
     */
    int activityIndex = -1;
    private int toolbarColor;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * only while the dialog is showing, onPrepareDialog applies it after layout, and showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Text fields for dialog 2. Each one is saved and restored across recreation, and a null or
     * empty value hides that whole section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The last text given to setTrackTitle. It is saved in the bundle so that the title line can
     * be restored before the player service reconnects.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from showTrackInfo until the user presses OK on dialog 2 or cancels it. While it is
     * set, onCreate loads the saved playlist with a maximum age of 0 instead of the default.
     */
    boolean showingTrackInfo;
    /**
     * Sound request waiting for a permission: type 1, 2 or 3 stands for ringtone, notification or
     * alarm, and the index is the playlist position. Both fields hold -1 when nothing is pending.
     * They are set before any permission prompt and cleared on denial, cancel or completion.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Track whose info is being fetched while progress dialog 3 shows. It is saved as a
     * parcelable, so that after recreation onCreate treats track info as pending.
     */
    AudioItem pendingTrackInfoItem;
    private AudioCacheStore pendingCallback;
    /**
     * The metadata task currently in flight. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track uri by isNotLastBad(). A live stream whose uri equals this value
     * gets empty stream info instead of a fetch.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    private int tintColor = 0xDFFFFFFF;
    private int secondaryTintColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected. bindingRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;
    /**
     * When set, the first track is started as soon as both a playlist and the player service are
     * present, from onServiceConnected or refreshPlaylistAdapter. The flag is then cleared.
     * onCreate resets it on every creation.
     */
    private boolean refreshPending;
    /**
     * playlistIsExpandable selects the manager-service path for the playlist. needRefreshAction
     * decides whether the refresh menu item stays. startProgressWhenReady records a refresh
     * animation that was asked for before the menu existed. All three survive recreation through
     * the bundle.
     */
    private boolean playlistIsExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance just before a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Menu item whose action view plays the refresh animation. It is null until
     * onCreateOptionsMenu runs, or when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's object
     * when the two are the same list, so both sides then share the current index and state.
     */
    private Playlist playlist;
    private AudioService playerService;
    private AudioCacheService cacheService;
    /**
     * Background pass that reconciles cache entries with this playlist. Only one runs at a time:
     * startSyncTask cancels the old one, and onStop cancels it too.
     */
    private PlaylistCacheSyncTask syncTask;
    /**
     * Visibility the next blinker tick applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. The track info
     * callbacks go through it to dismiss dialogs, show toasts and open the info dialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Each tick toggles the current-time label between VISIBLE and INVISIBLE. Starting and
     * stopping the ticks is done through the Blinker's running flag elsewhere in this class.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current-time label, then schedules itself again one second later
     * while the service reports playing. It stops by itself once playback stops or onStop has set
     * seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    // A position of -1 means the player has no position. The label then shows
                    // "0:00" and the raw -1 goes to the bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Connection to the player service. On connect it stores the service, refreshes the seek bar,
     * starts blinking if playback is paused, and reconciles playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object itself, which gives direct
            // method calls instead of intents.
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (playerService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    if (!blinker.running) {
                        blinker.handler.postDelayed(blinker.task, blinker.interval);
                        blinker.running = true;
                    }
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's object and rebinds the adapter to
            // it. If the service holds none or an empty one, ours is handed over. A different
            // non-empty playlist in the service is left alone.
            if (playlist != null && playerService != null) {
                Playlist playlist = playerService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio39904.this.playlist.isSameAs(playlist)) {
                        Audio39904.this.playlist = playlist;
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    playerService.setPlaylist(Audio39904.this.playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }
                // A refresh that completed before the service was bound starts the first track
                // now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the saved preferences rather than from the service,
            // because those preferences are where setShuffleMode and setRepeatMode persist the
            // user's choice.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service, which may be shared with other screens that keep their own
     * cache files. On connect it makes sure this screen's cache file is or becomes the loaded one,
     * then starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Three cases. With no cache file loaded, this screen's file is loaded directly. With
            // another file loaded, ours is recorded as pendingLoadFileName and the other file is
            // saved. When ours is already loaded, the pending name is cleared to "".
            if (cacheService.cacheFileName == null || cacheService.cacheFileName.length() == 0)
                cacheService.loadCache("Audio39904_cache.dat");
            else if (!"Audio39904_cache.dat".equals(cacheService.cacheFileName)) {
                cacheService.pendingLoadFileName = "Audio39904_cache.dat";
                cacheService.saveCache(cacheService.cacheFileName);
            } else
                cacheService.pendingLoadFileName = "";
            startSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCallback = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /** Runs the cache sync task anew, cancelling one in flight. */
    private void startSyncTask() {
        // cancel(true) also interrupts a running doInBackground. That loop checks isCancelled
        // between tracks and stops early.
        if (syncTask != null)
            syncTask.cancel(true);
        syncTask = new PlaylistCacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Builds the "listening to" share text. The title is followed by the non-empty artist, album
     * and year in that order, in parentheses and comma-separated. For example, title "T", artist
     * "A", no album and year "Y" give "T (A, Y)". Web URLs get the uri appended after a space. An
     * empty label, as from a null item, yields "", so callers fall back to the activity title.
     */
    private String formatTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = label + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasYear)
                        text = text + year;
                    label = text + ")";
                }
                if (item.isWebUrl()) {
                    if (label.length() > 0)
                        label = label + " ";
                    label = label + item.uri;
                }
            } else {
                // Without a title, the uri alone becomes the label and no metadata or extra uri is
                // added. When the uri is empty too, the label stays "" and no share text is
                // produced.
                String fallback = item.uri;
                if (fallback != null && fallback.length() > 0)
                    label = item.uri;
                else
                    label = "";
            }
        } else
            label = "";
        // The label is wrapped in the listening_to string resource. An empty label returns ""
        // instead, so each caller substitutes the activity title itself.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as those from a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Menu entries encode the action in the group id and the playlist position in the item id.
        // onContextItemSelected decodes both from these two numbers. A position outside the
        // playlist gets no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the item exists. The sound and share
                // entries are added even when it does not.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs both the ringtone flag and isPhoneDevice() to be true.
            // Notification, alarm and share depend only on their own flags.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio39904_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. That screen's result code is not used; canWriteSettings
        // is checked again instead. If it is now granted and a request is still pending, the
        // storage-permission step follows. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    requestStorageThenSave(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and asks it to play the playlist's
            // current index, or index 0 without a playlist.
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.selvavel.doaa_zawaj.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvavel.doaa_zawaj.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null)
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
            } else if (id == R.id.stop) {
                if (playerService != null)
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service. Otherwise
                // only the local selection moves and the list is redrawn, so that a later play
                // starts from there.
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode saved in
                // preferences, not from the playlist's field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
                // shows a toast naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position chosen in populateContextMenu. An id of -1 goes
        // straight to the superclass. Known groups return true even when their action is skipped,
        // and unknown groups fall through to the superclass.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 share one flow. If the app can already write system settings,
                    // the storage step follows at once. Otherwise the user is first sent to the
                    // system settings screen, and the request is kept pending for when they come
                    // back.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSave(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSave(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSave(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String text = formatTrackLabel(track);
                                // When formatTrackLabel yields nothing, the share text falls back
                                // to the listening_to string built around this screen's title.
                                String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Only the item is recorded here. Showing dialog 3 runs
                            // onPrepareDialog, and that is where the matching metadata task
                            // starts.
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are skipped. With the
                        // cache service bound, the download is requested directly. Without it, a
                        // DOWNLOAD intent carries the uri and the autoplay flag so the service can
                        // act once it starts. Group 11 asks for autoplay, and group 12 below does
                        // not.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(track.uri, false, true);
                            else {
                                Intent intent = new Intent("com.selvavel.doaa_zawaj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvavel.doaa_zawaj.extra.FROM_URI", track.uri);
                                intent.putExtra("com.selvavel.doaa_zawaj.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(track.uri, false, false);
                            else {
                                Intent intent = new Intent("com.selvavel.doaa_zawaj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvavel.doaa_zawaj.extra.FROM_URI", track.uri);
                                intent.putExtra("com.selvavel.doaa_zawaj.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service, because it reads the item's
                    // status. A CANCEL intent is sent to FileDownloader only while the status is
                    // DOWNLOADING.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            AudioCacheService service = cacheService;
                            String fromUri = track.uri;
                            if (service.cacheStore != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.ItemStatus status = service.cacheStore.getItemStatus(fromUri);
                                if (status == CacheItem.ItemStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.selvavel.doaa_zawaj.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.selvavel.doaa_zawaj.extra.FROM_URI", fromUri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when this playlist is the service's
                    // playlist and the chosen row is its current track. Otherwise nothing is sent.
                    if (playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the saved listening progress of the row to 0. If the row is the
                    // service's current track, the player also seeks to 0. The list is redrawn
                    // only when a progress value was actually written.
                    if (playerService != null && playlist != null) {
                        boolean handledFlag;
                        if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getTrackKey(itemId), 0);
                            handledFlag = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackKey(itemId), 0);
                            handledFlag = true;
                        } else
                            handledFlag = false;
                        if (handledFlag) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // With the cache service bound, the entry is deleted directly.
                            // Otherwise a DELETE intent carrying the uri starts the service.
                            if (cacheService != null)
                                cacheService.deleteItem(track.uri);
                            else {
                                Intent intent = new Intent("com.selvavel.doaa_zawaj.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvavel.doaa_zawaj.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio39904_activity_title);
        // The playback controls are a ViewStub filled in at creation. If inflation yields nothing,
        // the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id unchanged.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this activity's entry by prefixing each array entry with the package name. For
        // example, the entry "Audio39904" matches the class name
        // "com.selvavel.doaa_zawaj.Audio39904". With no match the index stays -1.
        if (activityIndex == -1) {
            String[] stringArray = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = stringArray.length;
            int index = 0;
            while (true) {
                if (index < length) {
                    if (!name.equals(prefix + stringArray[index]))
                        index++;
                    else {
                        activityIndex = index;
                        break;
                    }
                } else {
                    activityIndex = -1;
                    break;
                }
            }
        }
        boolean trackInfoPending = false;
        // Restores state saved by onSaveInstanceState. A pending track-info item makes
        // trackInfoPending true, which changes the playlist's maximum age below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is idle, the playlist is either loaded from its saved file (expandable
        // case) or built in place from resources. When the manager is already loading or
        // expanding, its broadcast will deliver the playlist, so nothing is started here.
        if (!Audio39904_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The default maximum age is one day. While track info is shown or pending, 0 is
                // passed instead.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? Audio39904_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS : 0L);
            } else {
                // The non-expandable playlist comes from four parallel resource arrays: files,
                // titles, descriptions and types. It starts in the RESOURCES state and takes the
                // saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio39904/playlist_344752_270287_39904";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio39904_track_files), resources.getStringArray(R.array.Audio39904_track_titles), resources.getStringArray(R.array.Audio39904_track_descriptions), resources.getStringArray(R.array.Audio39904_track_types));
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are recomputed because no
            // bundle can supply them. A running expansion shows the refresh animation.
            if (bundle == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            if (Audio39904_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, findViewById(R.id.contentAdLayout));
        // A missing default display leaves lastRotation at -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();
        // -1 asks applyToolbarColors to take the tint from the toolbar theme until a palette
        // colour arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info, and its inflated view is kept in trackInfoView so that
        // onPrepareDialog can fill it. Dialog 3 is the indeterminate progress dialog shown while
        // the metadata task runs.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog cancels the task and forgets the item, so
                        // no info dialog follows. removeDialog drops the managed dialog so that it
                        // is built again the next time it is needed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either pinned to the toolbar with its own icon or removed from the menu.
        if (shareInToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        // Only an expandable playlist keeps the refresh action. A pending startProgressWhenReady
        // starts the animation now that the menu item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task is cancelled so that its callback does not post dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled to 1 consume the event. Those that set 0 also let the superclass
        // see the item.
        int handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so that
                // refreshPlaylistAdapter can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = 1;
                break;
            case R.id.goto_current_track:
                // Scrolls to the track that the player holds, playing or paused, from this list.
                if (isCurrentPlaylistPlaying() && !playerService.isStopped())
                    layoutManager.scrollToPosition(playerService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.stop:
                if (playerService != null)
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                handled = 1;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                } else
                    handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                } else
                    handled = 0;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                } else
                    handled = 0;
                break;
            case R.id.share:
                String text = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends a web URL for the current item. Without a service
                // track, it formats the playlist's current item. With neither, it falls back to
                // the activity title.
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem track = playerService.getCurrentItem();
                    if (track != null && track.isWebUrl()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = formatTrackLabel(playlist.getCurrentItem());
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        return handled != 0 || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track on every pause.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields each time it is shown, including when the
        // system restores it after recreation.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title placeholder instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown when the value is non-empty
                // and removed from layout (GONE) otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied through post, so that it runs after the
                        // description is laid out. Without that, scrollTo would be clamped to the
                        // old content height.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fits the pending item. Live streams use
            // StreamInfoTask, unless isNotLastBad rejects the uri, in which case empty info is
            // shown at once. Assets use AssetMetadataTask on a file descriptor. All other items
            // use RemoteMetadataTask on the uri.
            final AudioItem pending = pendingTrackInfoItem;
            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    if (isNotLastBad(pending.uri)) {
                        pendingTrackInfoItem = pending;
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            public final void handleReceive(int resultCode, Bundle resultData) {
                                // On SUCCESS the StreamInfo from the result bundle goes to
                                // showTrackInfo. Any other code clears the pending item, then
                                // posts the dialog dismissal and a toast whose text is taken from
                                // EXTRA_SUBJECT.
                                if (resultCode == TrackInfoCallback.SUCCESS) {
                                    showTrackInfo(pending, (StreamInfo) resultData.getSerializable("AUDIO_STREAM_INFO_OBJECT"));
                                    return;
                                }
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // A null result bundle gives an empty reason in the
                                            // toast.
                                            String message = resultData != null ? resultData.getString(Intent.EXTRA_SUBJECT) : "";
                                            Toast.makeText(Audio39904.this, getString(R.string.could_not_load_track_info, message), Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {pending.uri});
                    } else
                        showTrackInfo(pending, StreamInfo.empty());
                } else {
                    pendingTrackInfoItem = pending;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        public final void handleReceive(int resultCode, Bundle resultData) {
                            if (resultCode == TrackInfoCallback.SUCCESS) {
                                showTrackInfo(pending, (StreamInfo) resultData.getSerializable("AUDIO_STREAM_INFO_OBJECT"));
                                return;
                            }
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String message = resultData != null ? resultData.getString(Intent.EXTRA_SUBJECT) : "";
                                        Toast.makeText(Audio39904.this, getString(R.string.could_not_load_track_info, message), Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    };
                    if (pending.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = pending.uri;
                            String folder = playlist.folder;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "f" and uri "a.mp3" give "f/a.mp3", while a null or empty folder
                            // uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio39904.this, getString(R.string.could_not_load_track_info, exception.getMessage()), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {pending.uri});
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle mode and the saved repeat mode
        // before the menu opens. Any unexpected repeat mode checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(repeatItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the pending types 1–3. Type 3 maps to the alarm sound type. Pending
     * state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The index comes from pendingIndex, which was stored before the permission prompt
                // because the result carries only the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a visible state, an expandable playlist is refreshed from whatever the
        // manager last recorded. After EXPANDED it is expanded again. After SAVED the file is
        // reloaded with the default maximum age. Any other status does nothing.
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio39904_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(Audio39904_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way. onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is written only when present, so a restored bundle yields null and no
        // fetch is resumed.
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // no offset is stored, and a restore reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is reread on each start, so changes made on other screens take effect
        // here.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // Binding to AudioService with BIND_AUTO_CREATE creates the service if needed. The guards
        // keep one binding per start cycle.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.selvavel.doaa_zawaj.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvavel.doaa_zawaj.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent("com.selvavel.doaa_zawaj.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null. onStop unregisters all four and
        // nulls them, so every start registers exactly one fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_zawaj.broadcast.STATE_CHANGED");
            filter.addAction("com.selvavel.doaa_zawaj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvavel.doaa_zawaj.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvavel.doaa_zawaj.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvavel.doaa_zawaj.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_zawaj.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvavel.doaa_zawaj.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_zawaj.AudioCache.broadcast.LOADED");
            filter.addAction("com.selvavel.doaa_zawaj.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selvavel.doaa_zawaj.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, filter);
        }
        // Draws the controls from the current state right away, instead of waiting for the first
        // broadcast.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back on stop, unless the manager is already saving or
        // expanding, since that work saves on its own.
        if (playlistIsExpandable && !Audio39904_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind that has not connected yet, or whose service disconnected, is still a binding.
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // onStart binds the cache service every time, so its binding ends here, connected or not.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Nulling titleView makes the next setTrackTitle look the view up again. Nulling seekBar
        // stops progressUpdater at its next tick.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means the palette found no colour. The music controls then keep their background, and
        // only the tints are recomputed.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Second step of setting a sound. It records the request, makes sure WRITE_EXTERNAL_STORAGE is
     * granted, and then calls setAsSound with the matching RingtoneManager type.
     */
    private void requestStorageThenSave(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // The positive button asks for the permission. The negative button and
                        // anything else drop the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type (1 to 3) is the permission request code, which
                                // is how onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio39904.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu types 1–3 become the ringtone, notification and alarm sound types.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete once the sound has been handed off, so the pending state is
            // cleared.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file, accepting it only if it
     * is no older than maxAgeMillis. The reply comes back as a broadcast: PLAYLIST_LOADED adopts
     * the playlist, and PLAYLIST_NOT_LOADED triggers an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.action.LOAD", null, this, Audio39904_PlaylistManager.class);
        intent.putExtra("com.selvavel.doaa_zawaj.PlaylistManager.extra.FILENAME", "Audio39904_playlist.json");
        intent.putExtra("com.selvavel.doaa_zawaj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns a metadata result into the trackInfo fields and opens dialog 2. The work is posted to
     * the handler, so it runs on the handler's thread whatever thread the callback used.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Empty info is compared by reference with StreamInfo.empty(). A stream with
                    // server data adds the server title under the track title, separated by a
                    // blank line, and builds five lines: status, current and unique listeners,
                    // peak, maximum and bitrate.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getServerTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getServerTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = (new StringBuilder()).append(
                                info.status != 0 ?
                                        getString(
                                                R.string.metadata_status_online)
                                        : getString(
                                        R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners))).append(separator).append(
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners))).append(separator)
                                .append(getString(
                                        R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)))
                                .append(separator).append(
                                getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate))).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so that values from an earlier track do
                    // not reappear in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, updates the
     * indicator, and saves the mode name under PLAYLIST_MODE. commit writes synchronously, so
     * loadShuffleMode reads the new value at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist playing;
        boolean shuffled;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (playerService != null) {
            playing = playerService.getPlaylist();
        } else {
            playing = null;
        }
        if (playing != null) {
            playing.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                shuffled = false;
                if (playlist != null) {
                    Playlist current = playlist;
                    // The service playlist reuses our shuffle order when the sizes agree or it has
                    // no items. For example, two 5-item lists share one order, while a 7-item
                    // service list against 5 here is shuffled on its own.
                    if (current != null && current.shuffleOrder != null && (playing.items == null || playing.items.size() == 0 || current.shuffleOrder.size() == playing.items.size())) {
                        playing.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    playing.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.selvavel.doaa_zawaj.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential shows the shuffle icon in the dimmer secondary tint, and shuffle shows it in the
     * full tint, so the colour alone signals the state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off shows the plain repeat icon in the secondary tint. One-track switches to the repeat-one
     * icon in the full tint. All-tracks shows the plain icon in the full tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, then saves its name under
     * REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.selvavel.doaa_zawaj.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons. The which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE)
     * tells them apart.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playback is running and the service plays this playlist. Otherwise
     * play shows. Hidden buttons use GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause;
        if (playing && isCurrentPlaylistPlaying()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNotLastBad(String uri) {
        // A null uri also counts as bad, so a live stream without a uri gets empty info instead of
        // a fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app cannot write system settings. After the user
     * confirms, it opens this package's system write-settings page with request code 50, which
     * onActivityResult resumes.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvavel.doaa_zawaj"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // Hands the given playlist to the player service, keeping the service's current track selected in it.
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                // Makes sure Playlist's shared setup has run before playlists are compared below.
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean isSame;
                // The service's playlist is compared with the activity's current playlist, by
                // reference and then field by field. When they match, no index matching is needed.
                if (current == servicePlaylist) {
                    isSame = true;
                } else if (current instanceof Playlist) {
                    Playlist other = (Playlist) current;
                    if (Equality.equal(servicePlaylist.id, other.id) && Equality.equal(servicePlaylist.name, other.name) &&
                            Equality.equal(servicePlaylist.sourceUrl, other.sourceUrl) && Equality.equal(servicePlaylist.folder, other.folder) &&
                            Equality.equal(servicePlaylist.shuffleMode, other.shuffleMode) && Equality.equal(servicePlaylist.updateMode, other.updateMode) &&
                            Equality.equal(servicePlaylist.repeatMode, other.repeatMode) && Equality.equal(servicePlaylist.ownerClassName, other.ownerClassName) &&
                            Equality.equal(servicePlaylist.items, other.items) && Equality.equal(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                        isSame = true;
                    } else {
                        isSame = false;
                    }
                } else {
                    isSame = false;
                }
                if (!isSame) {
                    // A service playlist that is not the same list as the new one is left in
                    // place, and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Picks the track the new playlist should mark as current. First choice is the
                    // service's index, if the item there is the service's current item. Next is
                    // the first item in the new list equal to that current item. Last is the first
                    // item whose uri matches ignoring case. For example, a playing track that
                    // moved from row 2 to row 4 becomes index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    found:
                    {
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                            AudioItem item = playerService.getCurrentItem();
                            if (item != null) {
                                matched:
                                {
                                    if (newPlaylist.items != null && item != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(newPlaylist.items.get(index))) {
                                                break matched;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String itemPath = item.uri;
                                    if (newPlaylist.items != null && itemPath != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (itemPath.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break found;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // The index is applied only when it is valid. With -1, the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state into the playlist so that rows can show it. The
                // service then takes the playlist, starting at position 0.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the control tints. -1 takes the toolbar theme's text colour, and any other value is
     * used as given. The secondary tint is derived from the theme for the given tint. The full
     * tint colours the play, pause, prev and next buttons, the title and the time labels. The
     * secondary tint colours the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            this.tintColor = color;
        }
        this.secondaryTintColor = this.tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), this.tintColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService with its folder and sound type. External storage must be
     * mounted, live streams are refused, and the ringtone type is refused on devices that
     * isPhoneDevice rejects. Each refusal shows a toast naming the reason.
     */
    private void setAsSound(int index, int type) {
        Intent intent;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvavel.doaa_zawaj.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selvavel.doaa_zawaj.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selvavel.doaa_zawaj.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track locally and starts it in the service. The item is looked up through the
     * adapter's playlist, and nothing is sent without an item or a bound service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.selvavel.doaa_zawaj.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView lets updateSeekBar refresh the title from the service for the new
            // track.
            titleView = null;
            // When the service is not bound yet, the same play intent is used to bind, so
            // onServiceConnected can pick up the state.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the lowercase analytics event name, "audio_event".
     */
    private static String getAudioEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager's ringtone, notification and alarm types to display names for messages.
     * Any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so that the text is saved and shown
        // later.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist through the manager service. A skeleton playlist, holding the asset
     * path and the saved modes, is handed over through the static setCurrentPlaylist. The intent
     * carries the resource array ids and the file name, and asks for the result to be saved. The
     * answer is a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39904_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio39904/playlist_344752_270287_39904";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio39904_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvavel.doaa_zawaj.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39904_track_files);
        intent.putExtra("com.selvavel.doaa_zawaj.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39904_track_titles);
        intent.putExtra("com.selvavel.doaa_zawaj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39904_track_descriptions);
        intent.putExtra("com.selvavel.doaa_zawaj.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39904_track_types);
        intent.putExtra("com.selvavel.doaa_zawaj.PlaylistManager.extra.FILENAME", "Audio39904_playlist.json");
        intent.putExtra("com.selvavel.doaa_zawaj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and then only given the new playlist, which keeps its
            // listeners.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the first fully visible row stored by savePlaybackPosition, or
                // row 0 if nothing was stored.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh starts the first track only if the service is stopped, or paused
            // on a different playlist. A playing service, or one paused on this list, is left
            // alone.
            if (refreshPending && playlist != null && playerService != null) {
                boolean isCurrent = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode saved by setRepeatMode and parses it with valueOf. When no mode has
     * been saved, OFF is used. Any other stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.selvavel.doaa_zawaj.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.selvavel.doaa_zawaj.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores, in activity-private preferences, the first fully visible list row (0 when none is
     * fully visible). When a playlist exists, it also stores the playlist's player state and
     * current index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the bound service's playlist is the same list as ours, whether it is
        // playing, paused or stopped.
        return this.playerService != null && this.playlist != null && this.playlist.isSameAs(this.playerService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the write-settings
        // step is skipped there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is available, or when the phone type is anything but
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice() {
        TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return systemService == null || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu does not exist yet, the request is remembered, and onCreateOptionsMenu starts
     * the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop nulls the field. The bar is
     * disabled unless the service plays this playlist. Otherwise its maximum, position, labels and
     * title come from the service.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is taken from the service only when titleView is null, which is
                    // after playTrackAt or onStop has cleared it.
                    if (titleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, the one-second progressUpdater loop is started.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on every call. Only changes made by the user seek
                // the player, and only while this playlist is the service's. The time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(playerService.isPlaying());
            }
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.action.SAVE", null, this, Audio39904_PlaylistManager.class);
        intent.putExtra("com.selvavel.doaa_zawaj.PlaylistManager.extra.FILENAME", "Audio39904_playlist.json");
        // The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
        // intent, which carries only the file name.
        Audio39904_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvavel.doaa_zawaj.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvavel.doaa_zawaj.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Reconciles the cache with the playlist once the cache file is loaded, and plays a track that
     * was downloaded, or found in the cache, for playing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            if ("com.selvavel.doaa_zawaj.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startSyncTask();
            else if (intent.getBooleanExtra("com.selvavel.doaa_zawaj.extra.AUTOPLAY", false) && playlist != null) {
                String fromUri = intent.getStringExtra("com.selvavel.doaa_zawaj.extra.FROM_URI");
                for (int index = 0; index < playlist.size(); index++)
                    if (Equality.equal(fromUri, playlist.getItem(index).uri)) {
                        playTrackAt(index);
                        break;
                    }
            }
        }
    }


    /**
     * Reconciles the cache with the playlist off the main thread and returns whether any cache
     * entry changed. onPostExecute then redraws the list when it did.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * The owning activity, assigned by startSyncTask before execute.
         */
        Audio39904 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                int storageReady;
                // Files count as checkable when storage is mounted, whether read-write or
                // read-only.
                if (!Environment.MEDIA_MOUNTED.equals(externalStorageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageReady = 0;
                } else {
                    storageReady = 1;
                }
                boolean autoDownload = ConnectivityChecker.canDownload();
                if (activity.playerService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    AudioItem playingItem;
                    // When the service plays another list, an empty item stands in for the playing
                    // one, so no track matches it.
                    if (isCurrent) {
                        playingItem = activity.playerService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String path = track.uri;
                            boolean sameTrack;
                            // Tracks are matched against the playing item by normalized uri,
                            // ignoring case.
                            if (playingItem == null || track.uri == null || playingItem.uri == null) {
                                sameTrack = false;
                            } else {
                                sameTrack = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            }
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean exists;
                                    // An entry flagged downloaded whose file is missing, or that
                                    // cannot be checked because storage is not ready, is marked
                                    // not downloaded.
                                    if (storageReady != 0 && activity.cacheService != null && path != null && path.length() > 0) {
                                        exists = new File(activity.cacheService.getItemPath(path)).exists();
                                    } else {
                                        exists = false;
                                    }
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // A queued entry is downloaded when downloading is currently
                                // allowed and the track is downloadable and not a live stream.
                                // Otherwise an entry still marked PLAYING or STREAMING is reset to
                                // STOPPED, unless it is the track this playlist is playing.
                                if (!autoDownload || status != CacheItem.ItemStatus.QUEUED) {
                                    if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) && (!isCurrent || !sameTrack)) {
                                        activity.cacheService.setItemStatus(path, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                } else if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.download(track.uri, false, false);
                                }
                            }
                            // The playing track gets STREAMING or PLAYING from the player, or
                            // PAUSED when paused. A stopped player leaves its status unchanged.
                            if (isCurrent && sameTrack) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded-file check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.hasItem(path) && activity.cacheService.getItem(path).downloaded) {
                                boolean exists = false;
                                if (storageReady != 0 && activity.cacheService != null && path != null && path.length() > 0) {
                                    exists = new File(activity.cacheService.getItemPath(path)).exists();
                                }
                                if (!exists) {
                                    activity.cacheService.setItemDownloaded(path, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            // A cancelled pass, or one that changed nothing, does not redraw the list.
            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns player broadcasts into control updates. Broadcasts are ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.selvavel.doaa_zawaj.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selvavel.doaa_zawaj.extra.STATE");
                    intent.getIntExtra("com.selvavel.doaa_zawaj.extra.PLAYER_TYPE", 0);
                    switch (AudioService.State.valueOf(state)) {
                        // Preparing shows the pause button and the new title, stops blinking, and
                        // resets the time to "0:00". Stopped resets the bar and time, shows play,
                        // and clears the title unless it is the no_track placeholder. Playing
                        // refreshes the seek bar, which restarts the progress loop. Paused starts
                        // blinking.
                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.task);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.task);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.task);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (!blinker.running) {
                                    blinker.handler.postDelayed(blinker.task, blinker.interval);
                                    blinker.running = true;
                                }
                            }
                            break;
                    }
                    // Every state change redraws the list, so that rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selvavel.doaa_zawaj.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.selvavel.doaa_zawaj.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.selvavel.doaa_zawaj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.selvavel.doaa_zawaj.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While the player is stopped, a
                    // non-placeholder title is blanked instead of showing new text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (playerService != null && playerService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.selvavel.doaa_zawaj.broadcast.TRACK_CHANGED".equals(action)) {
                    // TRACK_CHANGED needs no handling here. An ERROR broadcast puts its message in
                    // the title line.
                    if ("com.selvavel.doaa_zawaj.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.selvavel.doaa_zawaj.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }


    /**
     * Receives the playlist manager's answers: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            boolean applyToPlayer;
            String action = intent.getAction();
            if ("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's playlist is replaced. The new playlist is pushed
                // to the player below when the player had none, or had the list this screen showed
                // until now.
                applyToPlayer = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(Audio39904.this.playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio39904_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The loaded playlist replaces ours and takes the saved repeat and shuffle
                    // modes. It is then applied to the service, shown, and saved back to the file.
                    Audio39904.this.playlist = playlist;
                    Audio39904.this.playlist.repeatMode = repeatMode;
                    Audio39904.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio39904.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylistFile();
                    if (applyToPlayer) {
                        playerService.setPlaylist(Audio39904.this.playlist);
                        playerService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the time label starts blinking
                    // again.
                    if (playerService != null && isCurrentPlaylistPlaying() && playerService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            if (!blinker.running) {
                                blinker.handler.postDelayed(blinker.task, blinker.interval);
                                blinker.running = true;
                            }
                        }
                    }
                }
            } else if ("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, for example because the file was missing or too old,
                // so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that no extra save is issued, since the
                // expansion was started with SAVE_AFTER_EXPANDING. The refresh animation then
                // stops.
                applyToPlayer = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(Audio39904.this.playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio39904_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio39904.this.playlist = playlist;
                    Audio39904.this.playlist.repeatMode = repeatMode;
                    Audio39904.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio39904.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (applyToPlayer) {
                        playerService.setPlaylist(Audio39904.this.playlist);
                        playerService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Among manager errors, only ERROR_EXPANDING is acted on, and it just stops the
                // refresh animation.
                if ("com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.selvavel.doaa_zawaj.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                        }
                    }
                }
            }
        }
    }
}
