/*
 * Loading and expanding each have in-progress, result, error and cancelled values; saving has no
 * cancelled value.
 */
package com.selvavel.doaa_zawaj;

/**
 * What the playlist manager last did, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
