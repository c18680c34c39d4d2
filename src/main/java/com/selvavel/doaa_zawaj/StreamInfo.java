/*
 * Plain serializable holder of one status reading; counts default to 0 and the title to an empty
 * string.
 */
package com.selvavel.doaa_zawaj;

import java.io.Serializable;

/**
 * The SHOUTcast status of a live stream. The shared empty() instance stands for "no stream info".
 */
public class StreamInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Every empty() call returns this one object, so changing its fields changes what every caller
     * of empty() sees.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String serverTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The server's current song title; "" when none. */
    public String getServerTitle() {
        return serverTitle;
    }
}
