/*
 * In-memory audio cache keyed by track URL, shared by the download code and persisted by the
 * loader and saver services. Writers go through item(), which creates entries on demand. Readers
 * fall back to the shared empty CacheItem, so a missing URL never yields null. Only a real status
 * change reaches the listener. The parcel form holds a count followed by url, progress, status
 * name, downloaded flag and path for each entry.
 */
package com.selvavel.doaa_zawaj;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.selvavel.doaa_zawaj.CacheItem.ItemStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache store: a map from URL to CacheItem. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a parcelable; the listener is not parceled. Methods are synchronized because
 * Audio39904's PlaylistCacheSyncTask uses the store off the main thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * One shared instance; any setter called on it changes it for every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so AudioCacheSaver can walk it directly. Code outside this class must hold
     * the map's monitor while iterating, as the saver does with synchronized (map).
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    private ItemListener listener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        // Counts down the entry count written by writeToParcel, so a count of 0 leaves the map
        // empty. Entries are rebuilt through the setters. No listener is set yet during
        // construction, so no status notification is sent.
        for (int i = in.readInt(); i > 0; i--) {
            String url = in.readString();
            setItemDetails(url, in.readInt(), ItemStatus.valueOf(in.readString()));
            setItemDownloaded(url, in.readInt() != 0);
            setItemPath(url, in.readString());
        }
    }

    /** The item for the URL, created and stored when absent. */
    private CacheItem item(String fileUrl) {
        // Not synchronized itself: every caller is either a synchronized method or the
        // constructor, so the lock is already held or the object is not yet shared.
        CacheItem item = items.get(fileUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUrl, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        // An unknown URL gets the shared empty item and is not added, so lookups never grow the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        // Reads no map state, so it needs no lock. The folder sits under the external storage
        // root, not under the Context's own cache directory.
        return Environment.getExternalStorageDirectory() + "/Android/data/com.selvavel.doaa_zawaj/cache";
    }

    @Override
    public synchronized void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(String fileUrl, int progress) {
        item(fileUrl).progress = progress;
    }

    @Override
    public synchronized void setItemDetails(String fileUrl, int progress, ItemStatus newStatus) {
        // Progress is stored before the status change, so a listener called from setItemStatus
        // already sees the new progress.
        item(fileUrl).progress = progress;
        setItemStatus(fileUrl, newStatus);
    }

    @Override
    public synchronized void setItemStatus(String fileUrl, ItemStatus newStatus) {
        CacheItem item = item(fileUrl);
        // Setting the status it already has does nothing and notifies no one.
        if (item.status != newStatus) {
            item.status = newStatus;
            if (listener != null) {
                listener.onStatusChanged(fileUrl, newStatus);
            }
        }
    }

    @Override
    public synchronized void setItemPath(String fileUrl, String newPath) {
        item(fileUrl).path = newPath;
    }

    @Override
    public synchronized void setItemDownloaded(String fileUrl, boolean downloaded) {
        item(fileUrl).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String fileUrl) {
        return items.containsKey(fileUrl);
    }

    @Override
    public synchronized boolean isCached(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized ItemStatus getItemStatus(String fileUrl) {
        return getItem(fileUrl).status;
    }

    @Override
    public synchronized String getItemPath(String fileUrl) {
        return getItem(fileUrl).path;
    }

    /** The URL's last path segment ("" when it has none). */
    @Override
    public String getItemName(String fileUrl) {
        String name = Uri.parse(fileUrl).getLastPathSegment();
        return name != null ? name : "";
    }

    /** The URL's hash plus the extension of its file name, in the cache folder. */
    @Override
    public String createTempPath(String fileUrl) {
        String name = getItemName(fileUrl);
        int dot = name.lastIndexOf('.');
        // Example: a URL named track.mp3 whose hashCode is 255 maps to <folder>/ff.mp3. A hashCode
        // of -1 gives ffffffff, because toHexString treats the value as unsigned. A name without a
        // dot gets no extension.
        return getCacheFolder() + "/" + Integer.toHexString(fileUrl.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The write order here must match the reads in the private constructor. Status is stored
        // by name and read back with valueOf.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.progress);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.path);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
