/*
 * The single-method listener through which TrackInfoTask reports a result code and a bundle back
 * to its caller.
 */
package com.selvavel.doaa_zawaj;

import android.os.Bundle;

/**
 * Receives the result of a TrackInfoTask. On SUCCESS the bundle holds the StreamInfo under
 * "AUDIO_STREAM_INFO_OBJECT"; any other code is a failure whose message is under
 * "android.intent.extra.SUBJECT".
 */
public interface TrackInfoCallback {
    int SUCCESS = 1;

    void handleReceive(int resultCode, Bundle resultData);
}
