/*
 * Single-player playback engine driven by a Playlist. Transport actions arrive as start commands.
 * Each track gets a fresh MediaPlayer that is prepared asynchronously, and completion advances the
 * playlist. Every state change is copied into playlist.playerState and broadcast as STATE_CHANGED.
 * notifyTrack then sends TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED only when those values differ
 * from what was last sent. Position and duration are reported only while a track is prepared.
 * Stop, failure and destruction all go through release, which drops the player and the loaded
 * track.
 */
package com.selvavel.doaa_zawaj;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Clients bind to it to read its state, send
 * the transport actions as start commands, and follow its broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State {Stopped, Preparing, Playing, Paused}

    /**
     * Action and broadcast names are built from these prefixes by the getters below and by
     * broadcast(). Clients must use the same strings to match.
     */
    private static final String ACTION = "com.selvavel.doaa_zawaj.audio.action.";
    private static final String BROADCAST = "com.selvavel.doaa_zawaj.broadcast.";
    private static final String EXTRA = "com.selvavel.doaa_zawaj.extra.";

    /** Where the next prepared track starts, in ms. Used once, then reset to 0. */
    int startPosition;
    private Playlist playlist;
    private boolean autoPlay;
    private State state = State.Stopped;
    private MediaPlayer player;
    /** The track in the player; null while stopped. */
    private AudioItem item;
    // The track and text last broadcast, to tell when they change.
    private AudioItem lastItem;
    private String lastText;

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The new playlist immediately gets the current state, and the track is announced again.
        // While stopped, getCurrentItem falls back to this playlist.
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = state;
        notifyTrack();
    }

    /** Whether a track moved to by PREVIOUS or NEXT starts while the player is not playing. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return item != null && item.isWebUrl();
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    /** The track in the player, or while stopped the playlist's current track (the one PLAY starts). */
    public AudioItem getCurrentItem() {
        return item != null ? item : playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem current = getCurrentItem();
        // Falls back to the no_track string only when there is neither a loaded track nor a
        // playlist track.
        return current != null ? current.title : getString(R.string.no_track);
    }

    public int getCurrentPosition() {
        // -1 whenever no prepared player exists, which covers both Stopped and Preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored unless prepared. The POSITION_CHANGED broadcast carries the requested position
        // and is sent as soon as the seek is issued, not when it finishes.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // TRACK_INDEX defaults to -1, which play treats as "keep the playlist's current track".
        if (getPlayAction().equals(action))
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        else if (getPauseAction().equals(action)) {
            // PAUSE only acts while Playing. A track that is still preparing starts anyway once
            // onPrepared runs.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action))
            stop();
        else if (getPreviousAction().equals(action))
            move(playlist.previous());
        else if (getNextAction().equals(action))
            move(playlist.next(Playlist.AdvanceReason.MANUAL));
        // START only brings the service up.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, so bound clients call the
        // public getters and setters directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Releases the player so its resources do not outlive the service. A state change is
        // broadcast only if playback was active.
        stop();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pending start position is applied before playback begins. Resetting it afterwards
        // keeps the next track from starting part-way in.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC tells the playlist the advance came from completion rather than the user. A
        // false result stops the service and clears the loaded track.
        if (playlist.next(Playlist.AdvanceReason.AUTOMATIC))
            startTrack(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // afterwards.
        fail();
        return true;
    }

    // An invalid index plays the current track; the paused current track resumes, a playing one goes on.
    private void play(int index) {
        // Without a playlist, PLAY does nothing.
        if (playlist == null)
            return;
        // Example: index 3 in a 5-track playlist selects that track, while -1 or 7 keeps the
        // current index.
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        AudioItem track = playlist.getCurrentItem();
        if (track == null)
            return;
        // The same track is already loaded. It resumes only from Paused; while Playing or
        // Preparing nothing changes, so a repeated PLAY does not restart it.
        if (item != null && AudioItem.isSame(track, item)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else
            startTrack(track);
    }

    // After PREVIOUS or NEXT the new track plays if the player was playing or autoPlay is set.
    // Otherwise the player stops, and STATE_CHANGED is sent even when it was stopped already, so
    // clients redraw the new current track.
    private void move(boolean hasCurrent) {
        // Preparing counts as playing, so skipping during buffering keeps playback going. When the
        // playlist reports no current track after the move, the player always stops.
        if (hasCurrent && (autoPlay || state == State.Playing || state == State.Preparing))
            startTrack(playlist.getCurrentItem());
        else {
            release();
            setState(State.Stopped);
        }
    }

    private void startTrack(AudioItem track) {
        // The previous player is dropped first, so only one MediaPlayer exists at a time. The
        // listeners are set before prepareAsync so that prepare, completion and error callbacks
        // reach this service.
        release();
        item = track;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (track.isWebUrl())
                player.setDataSource(track.uri);
            else {
                // Assets are looked up under the playlist folder. For example, folder audio and
                // uri a.mp3 open audio/a.mp3. The player keeps its own copy of the descriptor, so
                // closing it here does not end playback.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + track.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            // Preparing is broadcast before the asynchronous prepare starts. onPrepared later
            // moves the state to Playing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Covers failures from openFd and setDataSource, for example a missing asset or a
            // malformed URL.
            fail();
        }
    }

    // Stops first, so the error message is the last thing the clients show.
    private void fail() {
        // The title is captured before stop(), because release() clears item.
        String message = "Unable to play " + item.title;
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void stop() {
        release();
        // Stopping twice sends STATE_CHANGED only once.
        if (state != State.Stopped)
            setState(State.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        item = null;
    }

    private boolean isPrepared() {
        // Stopped and Preparing are excluded. getCurrentPosition, getDuration and seekTo rely on
        // this check.
        return state == State.Playing || state == State.Paused;
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        // PLAYER_TYPE is always 0 in this service.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // Read after the new state is stored. While stopped it is the playlist's current track, or
        // null.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
        notifyTrack();
    }

    // Broadcasts TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED when the current track or title changed.
    private void notifyTrack() {
        AudioItem current = getCurrentItem();
        // Compared by reference, so a different but equal AudioItem still counts as a change.
        if (current != lastItem) {
            lastItem = current;
            sendBroadcast(broadcast("TRACK_CHANGED"));
        }
        String text = getNowPlayingText();
        // Equality.equal handles a null lastText before the first broadcast.
        if (!Equality.equal(text, lastText)) {
            lastText = text;
            Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
            sendBroadcast(intent);
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Receivers filter on CATEGORY_DEFAULT as well as on the action.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
