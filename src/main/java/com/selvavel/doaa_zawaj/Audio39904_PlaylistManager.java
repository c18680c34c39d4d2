/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread,
 * reports each outcome by broadcast, and stores a status name in private shared preferences. A
 * load reads a named file through a PlaylistLoader and keeps the result only if it is young
 * enough. An expand builds a new Playlist from the current one plus four string-array resources,
 * and can then save it. The resulting playlist lives in a static field read through the static
 * accessors. A cancel request sets volatile flags from the main thread, which the running job
 * checks after each long step returns.
 */
package com.selvavel.doaa_zawaj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selvavel.doaa_zawaj.Playlist.PlaylistExpander;
import com.selvavel.doaa_zawaj.Playlist.PlaylistExpander.ExpanderState;
import com.selvavel.doaa_zawaj.Playlist.PlaylistLoader;
import com.selvavel.doaa_zawaj.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39904_PlaylistManager extends IntentService {

	/**
	 * Request actions handled in onHandleIntent, except CANCEL, which onStartCommand handles so it
	 * can act while another job is still running on the worker thread.
	 */
	public static final String ACTION_LOAD =
			"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.action.LOAD";
	
	public static final String ACTION_EXPAND =
			"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE =
			"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL =
			"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys; the four *_RES_ID extras carry ids of string-array resources that are read
	 * during expansion.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.selvavel.doaa_zawaj.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID =
			"com.selvavel.doaa_zawaj.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
			"com.selvavel.doaa_zawaj.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.selvavel.doaa_zawaj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.selvavel.doaa_zawaj.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.selvavel.doaa_zawaj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILENAME =
			"com.selvavel.doaa_zawaj.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.selvavel.doaa_zawaj.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS=
			"com.selvavel.doaa_zawaj.PlaylistManager.extra.STATUS";
	
	/**
	 * Outcome broadcasts, all sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the status
	 * name under EXTRA_STATUS so receivers can tell why.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED=
			"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=
			"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED=
			"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED=
			"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR=
			"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Private preferences file; the status name is stored under the STATUS key.
	 */
	public static final String PREFS_PLAYLIST_MANAGER =
			"com.selvavel.doaa_zawaj.Audio39904.PlaylistManager";
	
	public static final String STATUS = "STATUS";
	
	/**
	 * Used when a load intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final int DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000; // = 24 * 3600 * 1000 = 1 day
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with package callers
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these and the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request in onStartCommand.
	 */
	private volatile boolean cancelled;

	public Audio39904_PlaylistManager() {
		super("Audio39904_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns null on any failure; the status set here tells why: STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the time spent reading does not count toward the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && loader.state != LoaderState.FAILED) {
					long playlistAge = currentTime - loader.timestamp;
					// A max age of zero or less turns the check off. For example, with the one-day
					// default of 86400000 and a file timestamp 90000000 ms old, the age exceeds
					// the limit, giving STALE; a timestamp in the future gives a negative age and
					// is also STALE.
					if (maxPlaylistAge <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAge)) {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the persisted status so other code can ask about it without holding the service;
	 * returns UNKNOWN when nothing has been stored yet. valueOf accepts only constant names, which
	 * setStatus always writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio39904_PlaylistManager.PREFS_PLAYLIST_MANAGER,
													   	  	   Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio39904_PlaylistManager.STATUS)) {
				String strStatus = prefs.getString(Audio39904_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Rejects a null or empty name or a null playlist with ERROR_SAVING and an error broadcast,
	 * and writes nothing in that case.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		loader = new PlaylistLoader(playlist);
		if (loader != null) { // Redundant; loader will always be constructed
			try {
				// Marked SAVING before the file is opened so cancel and onDestroy code can see a
				// save is in progress.
				loader.state = LoaderState.SAVING;
    			DataOutputStream out = null;
				try {				
					// openFileOutput with MODE_PRIVATE replaces any existing file of that name in
					// the app's private storage.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
					loader.write(out);
					loader.state = LoaderState.DONE;
				} catch (IOException e) {
					loader.state = LoaderState.FAILED;
					// Rethrown so the outer catch sets ERROR_SAVING and broadcasts the error.
					throw e;
				} finally {
					// The nested finally closes the stream even if flush throws.
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				// Reached only once the write, flush and close have all succeeded.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio39904_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	/**
	 * Keeps the field and the preferences in step; commit writes synchronously, so readStatus sees
	 * the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Save status in shared prefs
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Reads the status field, so each caller sets the failure status first, as every caller here
	 * does.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Lets callers avoid starting a job while a conflicting one is still running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short; a load is signalled
		// to stop, and an expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) { // If saving, wait till the save is done, then terminate
			if (loader != null &&
				(loader.state == LoaderState.LOADING || loader.state == LoaderState.SAVING)) {
				loader.state = LoaderState.CANCELLED; // Signal loader to cancel
			}
		}
		if (expander != null &&
			(expander.state == ExpanderState.PENDING || expander.state == ExpanderState.EXPANDING)) {
			expander.cancel(); // Signal expander to cancel
		}
		super.onDestroy();
	}
	/**
	 * Runs on the worker thread, one intent at a time, so only one job touches loader, expander
	 * and the static playlist at once.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation so isLoadingOrExpanding reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				
				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
				long maxPlaylistAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxPlaylistAge);
					// Checked after loading, because a cancel can arrive from onStartCommand while
					// loadPlaylist is blocked; a cancel wins over a successful load.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist == null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(Audio39904_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadIntent.putExtra(Audio39904_PlaylistManager.EXTRA_STATUS, status.name());
							loadIntent.putExtra(Audio39904_PlaylistManager.EXTRA_FILENAME, fileName);
							sendBroadcast(loadIntent);
						} else {
							if (playlist != null) {
								Intent loadIntent = new Intent();
								loadIntent.setAction(Audio39904_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								loadIntent.putExtra(Audio39904_PlaylistManager.EXTRA_FILENAME, fileName);
								sendBroadcast(loadIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				Playlist currentPlaylist = Audio39904_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = currentPlaylist.id;
					
					// Each id defaults to 0 when its extra is missing, and getStringArray then
					// throws Resources.NotFoundException, so all four extras must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING after the expansion has already succeeded.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (!cancelled && currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(currentPlaylist.id,
													 currentPlaylist.name);
							if (expander != null) {
								String[] colFileNames = res.getStringArray(filesResId);
								String[] colTitles = res.getStringArray(titlesResId);
								String[] colDescriptions = res.getStringArray(descriptionsResId);
								String[] colTrackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.assetPath = currentPlaylist.folder;
								expander.version = currentPlaylist.version;
								playlist = expander.expand(colFileNames,
													  colTitles,
													  colDescriptions,
													  colTrackTypes)
									.build();
							}
						}
					}
					// Cancellation takes precedence over both success and failure of the
					// expansion.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(Audio39904_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before announcing it, the same order as
							// the load path.
							Audio39904_PlaylistManager.setCurrentPlaylist(playlist);
							expandIntent.putExtra(Audio39904_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandIntent);
						}
						// Runs after EXPANDED is broadcast, so status moves on to SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
	    					savePlaylist(playlist, fileName);
	    				}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist currentPlaylist = Audio39904_PlaylistManager.getCurrentPlaylist();
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags reach a job already in
		// progress; stopSelf then leads to onDestroy, which sends the same cancel signals.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED; // Signal loader to cancel
			}
			if (expander != null) {
				expander.cancel(); // Signal expander to cancel
			}
		    stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
