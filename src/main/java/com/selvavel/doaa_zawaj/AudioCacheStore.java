/*
 * Contract for the audio cache that download and playback code program against, implemented by
 * AudioCacheMap. Getters report an item's status, path, progress and download state. Setters
 * record changes, and an ItemListener can be registered to hear status changes.
 */
package com.selvavel.doaa_zawaj;

import com.selvavel.doaa_zawaj.CacheItem.ItemStatus;

/**
 * The per-track download cache, keyed by the track's URL. Setters create the item when absent.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fileUrl);

    /** Named so, not getCacheDir: AudioCacheService is a Context, whose getCacheDir returns a File. */
    String getCacheFolder();

    /**
     * In AudioCacheMap there is one listener at a time: a later call replaces the earlier one, and
     * null removes it.
     */
    void setListener(ItemListener listener);

    void setItemProgress(String fileUrl, int progress);

    /**
     * Sets progress and status in one call. AudioCacheMap notifies the listener only when the
     * status actually differs.
     */
    void setItemDetails(String fileUrl, int progress, ItemStatus newStatus);

    void setItemStatus(String fileUrl, ItemStatus newStatus);

    void setItemPath(String fileUrl, String newPath);

    void setItemDownloaded(String fileUrl, boolean downloaded);

    boolean hasItem(String fileUrl);

    /** The item exists and its file was downloaded. */
    boolean isCached(String fileUrl);

    ItemStatus getItemStatus(String fileUrl);

    String getItemPath(String fileUrl);

    String getItemName(String fileUrl);

    /** A path in the cache folder to download the URL to. */
    String createTempPath(String fileUrl);
}
