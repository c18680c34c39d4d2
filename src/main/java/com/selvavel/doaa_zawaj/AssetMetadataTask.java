/*
 * Checks that an asset's bytes can be opened as media by handing its descriptor range to a
 * MediaMetadataRetriever. No metadata is read, so success yields an empty StreamInfo. A failure
 * reaches the caller as the exception thrown from fetch.
 */
package com.selvavel.doaa_zawaj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Checks that an asset track opens as media; delivers StreamInfo.empty() when it does. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    StreamInfo fetch(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's slice inside the packaged file. The finally
            // block releases the retriever and closes the descriptor whether or not this call
            // throws.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            retriever.release();
            fd.close();
        }
        return StreamInfo.empty();
    }
}
