/*
 * Playback mode stored by name in preferences; STREAM is its only value.
 */
package com.selvavel.doaa_zawaj;

public enum PlaybackMode {
    STREAM
}
