/*
 * Runs an abstract fetch on AsyncTask's background thread and keeps any exception message in a
 * field. onPostExecute then wraps either the StreamInfo or that message in a Bundle for the
 * callback.
 */
package com.selvavel.doaa_zawaj;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Fetches track info off the main thread and hands it to the callback on the main thread. A
 * cancelled task delivers nothing (AsyncTask skips onPostExecute once cancelled).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    private final TrackInfoCallback callback;
    private String error;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Reads the info for the parameter; any exception becomes the failure message. */
    abstract StreamInfo fetch(P param) throws Exception;

    @Override
    protected StreamInfo doInBackground(P... params) {
        try {
            // Only the first parameter is read; an execute call with none throws inside the try
            // and ends as a failure.
            return fetch(params[0]);
        } catch (Exception e) {
            error = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        Bundle bundle = new Bundle();
        if (info != null) {
            bundle.putSerializable("AUDIO_STREAM_INFO_OBJECT", info);
            callback.handleReceive(TrackInfoCallback.SUCCESS, bundle);
        } else {
            bundle.putString(Intent.EXTRA_SUBJECT, error);
            // A fetch that returns null also lands here, with a null message because error was
            // never set.
            callback.handleReceive(0, bundle);
        }
    }
}
