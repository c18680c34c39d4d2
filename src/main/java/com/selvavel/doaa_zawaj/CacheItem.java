/*
 * Mutable record held per URL in AudioCacheMap. The map's setters write its fields directly and
 * its getters read them. A fresh item has status NONE, is not downloaded, and has an empty path
 * and zero progress.
 */
package com.selvavel.doaa_zawaj;

/**
 * One entry of the audio cache: the track's status, whether its file was downloaded, where that
 * file is, and the stored playback position.
 */
public class CacheItem {
    public enum ItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every lookup of an unknown URL, so writing to it would change what all such
     * lookups return.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public ItemStatus status = ItemStatus.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /** The shared item standing for a missing one; not to be changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
