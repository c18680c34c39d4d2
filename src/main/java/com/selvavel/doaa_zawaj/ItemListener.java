/*
 * Single-method listener keyed by file URL, receiving the new ItemStatus.
 */
package com.selvavel.doaa_zawaj;

/**
 * Told when the status of a cache item changes.
 */
public interface ItemListener {
    void onStatusChanged(String fileUrl, CacheItem.ItemStatus newStatus);
}
