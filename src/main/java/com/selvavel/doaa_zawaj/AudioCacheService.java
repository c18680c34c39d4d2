/*
 * Keeps an in-memory audio cache map inside an Android service and exposes it through the
 * AudioCacheStore methods, which delegate to the map or return empty defaults once it is gone.
 * Downloads, saves and loads run in separate services started by explicit intents, and their
 * results return as broadcasts to three receivers registered in onCreate. Those receivers update
 * item status and re-broadcast under AudioCache actions for the rest of the app. One save and one
 * load are tracked by file name, and a load asked for during a save waits in pendingLoadFileName
 * until that save reports back.
 */
package com.selvavel.doaa_zawaj;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.selvavel.doaa_zawaj.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Commands arrive either as onStartCommand actions or as direct calls on this instance; both paths
 * end in the same download, deleteItem, saveCache and loadCache methods.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    private final Handler handler = new Handler();
    /**
     * Name of the file the current map was last loaded from. It stays empty until a load succeeds,
     * and onDestroy saves the map back to it, so with no successful load the final save is skipped
     * by saveCache's empty-name check.
     */
    String cacheFileName = "";
    /**
     * Load asked for while a save was in flight; empty means none. Only one is kept, so a second
     * request during the same save replaces the first.
     */
    String pendingLoadFileName = "";
    /**
     * The map every AudioCacheStore method delegates to. onDestroy sets it to null and
     * AudioCacheLoaderReceiver replaces it with the loaded map, so each delegating method checks
     * for null first.
     */
    AudioCacheStore cacheStore = new AudioCacheMap();
    /**
     * Outside listener. The map's own listener stays the forwarding one set in onCreate, which
     * broadcasts each change and then calls this one.
     */
    private ItemListener listener;
    /**
     * True from the moment saveCache starts AudioCacheSaver until the saver receiver sees a result
     * for savingFileName; loadCache parks loads while it is set.
     */
    private boolean saving;
    private boolean loading;
    private String savingFileName;
    /**
     * Only a loader result whose FILENAME equals this value is acted on; results naming any other
     * file are ignored.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * When the map is gone, answers with CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getItem (final String fileUrl)
    {
        if (cacheStore != null)
        {
            return cacheStore.getItem (fileUrl);
        }
        else
        {
            return CacheItem.empty ();
        }
    }

    @Override
    public final String getCacheFolder ()
    {
        return (cacheStore != null) ? cacheStore.getCacheFolder () : "";
    }

    /**
     * Only stores the reference; a null listener just stops the forwarding, while STATUS_CHANGE
     * broadcasts continue.
     */
    @Override
    public final void setListener (final ItemListener listener)
    {
        this.listener = listener;
    }

    /**
     * Each setter from here on is a silent no-op once onDestroy has cleared the map.
     */
    @Override
    public final void setItemProgress (final String fileUrl, final int progress)
    {
        if (cacheStore != null)
        {
            cacheStore.setItemProgress (fileUrl, progress);
        }
    }

    @Override
    public final void setItemDetails (final String fileUrl, final int progress, final ItemStatus newStatus)
    {
        if (cacheStore != null)
        {
            cacheStore.setItemDetails (fileUrl, progress, newStatus);
        }
    }

    @Override
    public final void setItemStatus (final String fileUrl, final ItemStatus newStatus)
    {
        if (cacheStore != null)
        {
            cacheStore.setItemStatus (fileUrl, newStatus);
        }
    }

    @Override
    public final void setItemPath (final String fileUrl, final String newPath)
    {
        if (cacheStore != null)
        {
            cacheStore.setItemPath (fileUrl, newPath);
        }
    }

    @Override
    public final void setItemDownloaded (final String fileUrl, final boolean downloaded)
    {
        if (cacheStore != null)
        {
            cacheStore.setItemDownloaded (fileUrl, downloaded);
        }
    }

    /**
     * Returns true when the item was found on disk or a download was handed to FileDownloader, and
     * false for a null store, a null or empty URI, or no connection; true does not mean the file
     * has arrived. With overwrite false, a cached item whose file still exists is marked READY and
     * announced with ALREADY_IN_CACHE, carrying its path and the autoplay flag, without touching
     * the network.
     */
    public final boolean download (final String fromUri, final boolean overwrite, final boolean playWhenReady)
    {
        if ((cacheStore == null) || (fromUri == null) || (fromUri.length () <= 0))
        {
            return false;
        }

        if (!overwrite)
        {
            if (cacheStore.isCached (fromUri))
            {
                final String filePath = cacheStore.getItemPath (fromUri);
                final File cachedFile = new File (filePath);

                // A cached entry whose file was removed from disk falls through and is downloaded
                // again.
                if (cachedFile.exists ())
                {
                    cacheStore.setItemStatus (fromUri, ItemStatus.READY);

                    final Intent intent = new Intent ();
                    intent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory (Intent.CATEGORY_DEFAULT);
                    intent.putExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI", fromUri);
                    intent.putExtra ("com.selvavel.doaa_zawaj.extra.TO_PATH", filePath);
                    intent.putExtra ("com.selvavel.doaa_zawaj.extra.AUTOPLAY", playWhenReady);
                    sendBroadcast (intent);

                    return true;
                }
            }
        }

        // Offline, nothing changes and the item keeps its current status.
        if (ConnectivityChecker.isConnected ())
        {
            // The item is marked QUEUED and pointed at a fresh temporary path before
            // FileDownloader starts; progress and the final result come back through
            // FileDownloaderReceiver.
            cacheStore.setItemStatus (fromUri, ItemStatus.QUEUED);
            final File dir = new File (cacheStore.getCacheFolder ());

            // Creates the cache folder and any missing parents so the downloader has a place to
            // write the temporary file.
            dir.mkdirs ();
            final String toUri = cacheStore.createTempPath (fromUri);
            cacheStore.setItemPath (fromUri, toUri);

            final Intent intent = new Intent (this, FileDownloader.class);
            intent.putExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI", fromUri);
            intent.putExtra ("com.selvavel.doaa_zawaj.extra.TO_PATH", cacheStore.getItemPath (fromUri));
            // The downloader is asked for audio and handed a list of MIME types to refuse, here
            // only text/html.
            intent.putExtra ("com.selvavel.doaa_zawaj.extra.ACCEPT_HEADER", "audio/*");
            // AUTOPLAY travels with the request; FileDownloaderReceiver later forwards the
            // AUTOPLAY value found on the DOWNLOADED broadcast, defaulting to false.
            intent.putExtra ("com.selvavel.doaa_zawaj.extra.AUTOPLAY", playWhenReady);
            intent.putExtra ("com.selvavel.doaa_zawaj.extra.OVERWRITE", false);

            final ArrayList<String> unacceptableMimeTypes = new ArrayList<> ();
            unacceptableMimeTypes.add ("text/html");
            intent.putStringArrayListExtra ("com.selvavel.doaa_zawaj.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService (intent);

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Generic ERROR broadcast with an empty FILE and no ERROR_MESSAGE; receivers of ERROR must
     * allow both extras to be empty or missing.
     */
    final void broadcastError ()
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.FILE", "");
        sendBroadcast (intent);
    }

    /**
     * Sends the status as its enum name, so receivers compare against ItemStatus.name() strings,
     * for example "DOWNLOADED".
     */
    final void broadcastStatusChange (final String fileUrl, final ItemStatus newStatus)
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.STATUS", newStatus.name ());
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.FILE", fileUrl);
        sendBroadcast (intent);
    }

    /**
     * Returns false rather than failing once the map is cleared; the getters below likewise fall
     * back to NONE or an empty string.
     */
    @Override
    public final boolean hasItem (final String fileUrl)
    {
        return (cacheStore != null) && (cacheStore.hasItem (fileUrl));
    }

    @Override
    public final boolean isCached (final String fileUrl)
    {
        return (cacheStore != null) && (cacheStore.isCached (fileUrl));
    }

    @Override
    public final ItemStatus getItemStatus (final String fileUrl)
    {
        return (cacheStore != null) ? cacheStore.getItemStatus (fileUrl) : ItemStatus.NONE;
    }

    @Override
    public final String getItemPath (final String fileUrl)
    {
        return (cacheStore != null) ? cacheStore.getItemPath (fileUrl) : "";
    }

    @Override
    public final String getItemName (final String fileUrl)
    {
        return (cacheStore != null) ? cacheStore.getItemName (fileUrl) : "";
    }

    @Override
    public final String createTempPath (final String fileUrl)
    {
        return (cacheStore != null) ? cacheStore.createTempPath (fileUrl) : "";
    }

    /**
     * Passes the whole map as an intent extra to AudioCacheSaver and records the target name. A
     * null or empty name, a missing map, or a name equal to the save already in flight returns at
     * once; a different name starts a second save and replaces savingFileName, so only the later
     * save's result is acted on.
     */
    final void saveCache (final String filePath)
    {
        if ((filePath == null) || (filePath.length () <= 0) || (cacheStore == null) || (filePath.equals (savingFileName)))
        {
            return;
        }

        final Intent intent = new Intent (this, AudioCacheSaver.class);
        // The cast needs the store to be an AudioCacheMap, which holds for the maps this service
        // creates and for the one AudioCacheLoaderReceiver installs.
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.FILENAME", filePath);
        saving = true;
        savingFileName = filePath;
        startService (intent);
    }

    /**
     * Starts AudioCacheLoader. The new store arrives later through AudioCacheLoaderReceiver and
     * replaces cacheStore there. While a save is in flight the load is only recorded as pending,
     * and the saver receiver starts it once the save ends. Starting a load that was pending also
     * clears the pending entry.
     */
    final void loadCache (final String filePath)
    {
        // Example: while "a.dat" is loading, a second loadCache("a.dat") is dropped here, but
        // loadCache("b.dat") starts another load and moves loadingFileName to "b.dat", so a late
        // result for "a.dat" is then ignored.
        if ((filePath == null) || (filePath.length () <= 0) || (cacheStore == null) || (filePath.equals (loadingFileName)))
        {
            return;
        }

        if (saving)
        {
            pendingLoadFileName = filePath;
            return;
        }

        final Intent intent = new Intent (this, AudioCacheLoader.class);
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.FILENAME", filePath);
        loading = true;
        loadingFileName = filePath;
        startService (intent);

        if (filePath.equals (pendingLoadFileName))
        {
            pendingLoadFileName = "";
        }
    }

    /**
     * Returns false without changes for a missing map, a null or empty URL, no connection, or an
     * item that is not cached. True covers three cases: an empty stored path (nothing done), a
     * file already gone (item marked not downloaded and READY at once), and a deletion started in
     * the background whose outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem (final String fileUrl)
    {
        if ((cacheStore == null) || (fileUrl == null) || (fileUrl.length () <= 0) || !ConnectivityChecker.isConnected () || !cacheStore.isCached (fileUrl))
        {
            return false;
        }

        final String filePath = cacheStore.getItemPath (fileUrl);

        if ((filePath == null) || (filePath.length () <= 0))
        {
            return true;
        }

        final File file = new File (filePath);

        if (!file.exists ())
        {
            cacheStore.setItemDownloaded (fileUrl, false);
            cacheStore.setItemStatus (fileUrl, ItemStatus.READY);

            return true;
        }

        // FileDeleter reports through this callback after execute; the captured URL and path make
        // the broadcast name the same item that was asked for.
        final FileDeleter deleter = new FileDeleter (new FileDeleter.DeleteCallback ()
        {
            @Override
            public final void onResult (final boolean success)
            {
                if (success)
                {
                    // The service's own setters, as cacheStore is null once the service is destroyed.
                    setItemDownloaded (fileUrl, false);
                    setItemStatus (fileUrl, ItemStatus.READY);
                    broadcastCacheUpdate (fileUrl, filePath);
                }
                else
                {
                    // The message comes from the unable_to_delete_file string resource with the
                    // file path filled in.
                    final String errorMessage = getString (R.string.unable_to_delete_file, filePath);
                    broadcastCacheError (fileUrl, errorMessage);
                }
            }
        });
        deleter.execute (filePath);

        return true;
    }

    /**
     * Announces a finished deletion under the DELETED action, naming both the item URL and the
     * removed file path.
     */
    final void broadcastCacheUpdate (final String fileUrl, final String filePath)
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.DELETED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI", fileUrl);
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.TO_PATH", filePath);
        sendBroadcast (intent);
    }

    /**
     * Unlike broadcastError, this one carries the item URL and a message.
     */
    final void broadcastCacheError (final String fileUrl, final String errorMessage)
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.FILE", fileUrl);
        sendBroadcast (intent);
    }

    /**
     * Shared by load and save cancellation; FILENAME here is the cache file, not an item URL.
     */
    final void broadcastCancelled (final String filePath)
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.selvavel.doaa_zawaj.extra.FILENAME", filePath);
        sendBroadcast (intent);
    }

    @Override
    public IBinder onBind (final Intent intent)
    {
        return new ServiceBinder <> (this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind (final Intent intent)
    {
        return true;
    }

    /**
     * Prepares the map and registers the three result receivers; a receiver already present is
     * left alone, so a repeated call registers nothing twice.
     */
    @Override
    public void onCreate ()
    {
        // A null map or the shared AudioCacheMap.EMPTY is replaced by a new map, so the listener
        // below is never attached to the shared instance.
        if ((cacheStore == null) || (cacheStore == AudioCacheMap.EMPTY))
        {
            cacheStore = new AudioCacheMap ();
        }

        // Every status change on the map is broadcast as STATUS_CHANGE and then passed to the
        // outside listener, if one is set.
        cacheStore.setListener (new ItemListener ()
        {
            @Override
            public final void onStatusChanged (final String fileUrl, final ItemStatus newStatus)
            {
                broadcastStatusChange (fileUrl, newStatus);

                if (listener != null)
                {
                    listener.onStatusChanged (fileUrl, newStatus);
                }
            }
        });

        if (downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter ("com.selvavel.doaa_zawaj.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.selvavel.doaa_zawaj.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction ("com.selvavel.doaa_zawaj.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.selvavel.doaa_zawaj.FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver ();

            if (downloaderReceiver != null)
            {
                registerAppReceiver (downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter ("com.selvavel.doaa_zawaj.AudioCacheSaver.broadcast.SAVED");
            filter.addAction ("com.selvavel.doaa_zawaj.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction ("com.selvavel.doaa_zawaj.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver ();

            if (saverReceiver != null)
            {
                registerAppReceiver (saverReceiver, filter);
                // The save flags start clear in the same step that registers the receiver which
                // clears them on each result; the loader block below does the same for loading.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter ("com.selvavel.doaa_zawaj.AudioCacheLoader.broadcast.LOADED");
            filter.addAction ("com.selvavel.doaa_zawaj.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction ("com.selvavel.doaa_zawaj.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver ();

            if (loaderReceiver != null)
            {
                registerAppReceiver (loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 and later receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps do not reach them; earlier versions use the two-argument call.
     */
    private void registerAppReceiver (final BroadcastReceiver receiver, final IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver (receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver (receiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond the start itself;
     * SAVE_CACHE and LOAD_CACHE use the FILENAME extra, or the default cache file name when it is
     * missing or empty; DOWNLOAD reads FROM_URI, OVERWRITE and AUTOPLAY, both flags defaulting to
     * false; DELETE reads FROM_URI. Any other action is ignored. START_NOT_STICKY keeps the system
     * from recreating the service after it is killed unless a new start arrives.
     */
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId)
    {
        final String command = intent.getAction ();

        if (command.equals ("com.selvavel.doaa_zawaj.AudioCache.action.START"))
        {
        }
        else
        {
            if (command.equals ("com.selvavel.doaa_zawaj.AudioCache.action.SAVE_CACHE"))
            {
                String filePath = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FILENAME");

                if ((filePath == null) || (filePath.length () == 0))
                {
                    filePath = "com.selvavel.doaa_zawaj_cache.dat";
                }

                saveCache (filePath);
            }
            else
            {
                if (command.equals ("com.selvavel.doaa_zawaj.AudioCache.action.LOAD_CACHE"))
                {
                    String filePath = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FILENAME");

                    if ((filePath == null) || (filePath.length () == 0))
                    {
                        filePath = "com.selvavel.doaa_zawaj_cache.dat";
                    }

                    loadCache (filePath);
                }
                else
                {
                    if (command.equals ("com.selvavel.doaa_zawaj.AudioCache.action.SET_ITEM"))
                    {
                    }
                    else
                    {
                        if (command.equals ("com.selvavel.doaa_zawaj.AudioCache.action.DOWNLOAD"))
                        {
                            final String fromUri = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI");
                            final boolean overwrite = intent.getBooleanExtra ("com.selvavel.doaa_zawaj.extra.OVERWRITE", false);
                            final boolean autoplay = intent.getBooleanExtra ("com.selvavel.doaa_zawaj.extra.AUTOPLAY", false);
                            download (fromUri, overwrite, autoplay);
                        }
                        else
                        {
                            if (command.equals ("com.selvavel.doaa_zawaj.AudioCache.action.DELETE"))
                            {
                                final String fileUrl = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI");
                                deleteItem (fileUrl);
                            }
                        }
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers, saves the map to the file it was loaded from, then detaches and
     * drops the map.
     */
    @Override
    public void onDestroy ()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver (saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Runs after savingFileName is cleared, so a save to the same file still in flight cannot
        // block this one, and before cacheStore is set to null, since saveCache returns early
        // without a map. Its result arrives after the saver receiver is gone, so this service
        // sends no SAVED for it.
        saveCache (cacheFileName);

        if (cacheStore != null)
        {
            // Detaching the listener stops the map from calling back into this destroyed service.
            cacheStore.setListener (null);
        }

        cacheStore = null;
    }

    /**
     * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts. Each
     * branch acts only when FROM_URI is non-empty and names an item the map already holds;
     * anything else is dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (final Context context, final Intent intent)
        {
            final String action = intent.getAction ();

            if ("com.selvavel.doaa_zawaj.FileDownloader.broadcast.DOWNLOADING".equals (action))
            {
                final String fileUrl = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI");

                if ((fileUrl == null) || (fileUrl.length () <= 0) || !cacheStore.hasItem (fileUrl))
                {
                    // Just make sure the item is in our cache
                }
                else
                {
                    final String filePath = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.TO_PATH");
                    cacheStore.setItemStatus (fileUrl, ItemStatus.DOWNLOADING);
                    final Intent msgIntent = new Intent ();
                    msgIntent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.DOWNLOADING");
                    msgIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI", fileUrl);
                    msgIntent.putExtra ("com.selvavel.doaa_zawaj.extra.TO_PATH", filePath);
                    sendBroadcast (msgIntent);
                }
            }

            // A finished download marks the item downloaded and DOWNLOADED, then re-broadcasts it
            // with its path and the AUTOPLAY flag.
            if ("com.selvavel.doaa_zawaj.FileDownloader.broadcast.DOWNLOADED".equals (action))
            {
                final String fileUrl = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI");

                if ((fileUrl == null) || (fileUrl.length () <= 0) || !cacheStore.hasItem (fileUrl))
                {
                    // Just make sure the item is in our cache
                }
                else
                {
                    final String filePath = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.TO_PATH");
                    cacheStore.setItemDownloaded (fileUrl, true);
                    cacheStore.setItemStatus (fileUrl, ItemStatus.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra ("com.selvavel.doaa_zawaj.extra.AUTOPLAY", false);
                    final Intent msgIntent = new Intent ();
                    msgIntent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.DOWNLOADED");
                    msgIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI", fileUrl);
                    msgIntent.putExtra ("com.selvavel.doaa_zawaj.extra.TO_PATH", filePath);
                    msgIntent.putExtra ("com.selvavel.doaa_zawaj.extra.AUTOPLAY", autoplay);
                    sendBroadcast (msgIntent);
                }
            }
            else if ("com.selvavel.doaa_zawaj.FileDownloader.broadcast.CANCELLED".equals (action))
            {
                final String fileUrl = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI");

                if ((fileUrl == null) || (fileUrl.length () <= 0) || !cacheStore.hasItem (fileUrl))
                {
                    // Just make sure the item is in our cache
                }
                else
                {
                    // A cancellation only changes the item status; no AudioCache broadcast of its
                    // own is sent here.
                    cacheStore.setItemStatus (fileUrl, ItemStatus.CANCELLED);
                }
            }
            else if ("com.selvavel.doaa_zawaj.FileDownloader.broadcast.ERROR".equals (action))
            {
                final String fileUrl = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FROM_URI");

                if ((fileUrl == null) || (fileUrl.length () <= 0) || !cacheStore.hasItem (fileUrl))
                {
                    // Just make sure the item is in our cache
                }
                else
                {
                    cacheStore.setItemStatus (fileUrl, ItemStatus.ERROR);
                    final String errorMessage = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.ERROR_MESSAGE");

                    // A non-empty message is forwarded with the item URL; otherwise the generic
                    // broadcastError goes out, which names no item.
                    if ((errorMessage != null) && (errorMessage.length () > 0))
                    {
                        final Intent msgIntent = new Intent ();
                        msgIntent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.ERROR");
                        msgIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra ("com.selvavel.doaa_zawaj.extra.ERROR_MESSAGE", errorMessage);
                        msgIntent.putExtra ("com.selvavel.doaa_zawaj.extra.FILE", fileUrl);
                        sendBroadcast (msgIntent);
                    }
                    else
                    {
                        broadcastError ();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose FILENAME equals loadingFileName; results for an older or foreign
     * load are ignored and leave the flags unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (final Context context, final Intent intent)
        {
            final String action = intent.getAction ();

            if ("com.selvavel.doaa_zawaj.AudioCacheLoader.broadcast.LOADED".equals (action))
            {
                final String filePath = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FILENAME");

                if ((filePath != null) && (filePath.equals (loadingFileName)))
                {
                    // Recording the name here makes onDestroy save the map back to the file it
                    // came from.
                    cacheFileName = filePath;
                    // The parceled map replaces the current one outright; items known only to the
                    // old map are no longer reachable through the service.
                    cacheStore = (AudioCacheMap) intent.getParcelableExtra ("com.selvavel.doaa_zawaj.extra.AUDIO_CACHE");

                    if (filePath.equals (pendingLoadFileName))
                    {
                        pendingLoadFileName = "";
                    }

                    // The new map arrives without the service's forwarding listener, so it is
                    // attached again here as in onCreate.
                    cacheStore.setListener (new ItemListener ()
                    {
                        @Override
                        public final void onStatusChanged (final String fileUrl, final ItemStatus newStatus)
                        {
                            broadcastStatusChange (fileUrl, newStatus);

                            if (listener != null)
                            {
                                listener.onStatusChanged (fileUrl, newStatus);
                            }
                        }
                    });
                    final Intent msgIntent = new Intent ();
                    msgIntent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.LOADED");
                    msgIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra ("com.selvavel.doaa_zawaj.extra.FILENAME", filePath);
                    sendBroadcast (msgIntent);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.selvavel.doaa_zawaj.AudioCacheLoader.broadcast.CANCELLED".equals (action))
            {
                final String filePath = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FILENAME");

                if ((filePath != null) && (filePath.equals (loadingFileName)))
                {
                    broadcastCancelled (filePath);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.selvavel.doaa_zawaj.AudioCacheLoader.broadcast.ERROR".equals (action))
            {
                final String filePath = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FILENAME");

                if ((filePath != null) && (filePath.equals (loadingFileName)))
                {
                    broadcastError ();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each outcome, SAVED, CANCELLED or ERROR, for the save named by savingFileName sends its own
     * broadcast, clears the save flags and then starts the pending load, if any. Example:
     * saveCache("x.dat") then loadCache("y.dat") parks "y.dat"; when SAVED arrives for "x.dat",
     * the load of "y.dat" begins.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (final Context context, final Intent intent)
        {
            final String action = intent.getAction ();

            if ("com.selvavel.doaa_zawaj.AudioCacheSaver.broadcast.SAVED".equals (action))
            {
                final String filePath = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FILENAME");

                if ((filePath != null) && (filePath.equals (savingFileName)))
                {
                    final Intent msgIntent = new Intent ();
                    msgIntent.setAction ("com.selvavel.doaa_zawaj.AudioCache.broadcast.SAVED");
                    msgIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra ("com.selvavel.doaa_zawaj.extra.FILENAME", filePath);
                    sendBroadcast (msgIntent);
                    // saving is cleared before loadCache runs; otherwise loadCache would park the
                    // same file as pending again instead of starting it.
                    saving = false;
                    savingFileName = "";

                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length () > 0))
                    {
                        loadCache (pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.selvavel.doaa_zawaj.AudioCacheSaver.broadcast.CANCELLED".equals (action))
            {
                final String filePath = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FILENAME");

                if ((filePath != null) && (filePath.equals (savingFileName)))
                {
                    broadcastCancelled (filePath);
                    saving = false;
                    savingFileName = "";

                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length () > 0))
                    {
                        loadCache (pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.selvavel.doaa_zawaj.AudioCacheSaver.broadcast.ERROR".equals (action))
            {
                final String filePath = intent.getStringExtra ("com.selvavel.doaa_zawaj.extra.FILENAME");

                if ((filePath != null) && (filePath.equals (savingFileName)))
                {
                    broadcastError ();
                    saving = false;
                    savingFileName = "";

                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length () > 0))
                    {
                        loadCache (pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
