/*
 * Probes a remote URI by opening it with MediaMetadataRetriever and discarding everything it
 * reads.
 */
package com.selvavel.doaa_zawaj;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Checks that a web track opens as media; delivers StreamInfo.empty() when it does. */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    StreamInfo fetch(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Throws when the URI can't be opened, and that exception leaves fetch; the empty map
            // sends no extra headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
        } finally {
            retriever.release();
        }
        return StreamInfo.empty();
    }
}
