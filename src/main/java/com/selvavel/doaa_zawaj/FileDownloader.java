/*
 * Queued download service. Each start intent is handled in turn on the IntentService worker
 * thread. The worker checks the HTTP status and the response's content type, then copies the body
 * into the target file in 8 KB chunks. Cancellation bypasses the queue: onStartCommand records the
 * URI on the main thread, and the copy loop polls that field between chunks. Results are broadcast
 * using the request's own extras, so receivers can match an outcome to the URL and path they asked
 * for.
 */
package com.selvavel.doaa_zawaj;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads extra FROM_URI to the file TO_PATH, one request at a time, broadcasting DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Every broadcast carries FROM_URI,
 * TO_PATH and the request's AUTOPLAY. A response whose Content-Type starts with one of
 * UNACCEPTABLE_MIME_TYPES, or an HTTP error, fails the download. An unfinished file is deleted.
 */
public class FileDownloader extends IntentService {
    /**
     * CANCEL intents carry only FROM_URI. They take effect in onStartCommand, before queueing, and
     * are skipped when their turn comes on the worker.
     */
    static final String ACTION_CANCEL = "com.selvavel.doaa_zawaj.FileDownloader.action.CANCEL";

    /** FROM_URI of the last CANCEL; set on the main thread, read by the copy loop. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while a download runs on the worker thread. The cancel
            // intent is still queued, but onHandleIntent ignores it.
            cancelledUri = intent.getStringExtra("com.selvavel.doaa_zawaj.extra.FROM_URI");
        }
        // Every intent, CANCEL included, goes on to the base class. The worker sees each one in
        // order, and the service stops itself once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.selvavel.doaa_zawaj.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.selvavel.doaa_zawaj.extra.TO_PATH"));
        // Cleared for each request, so a CANCEL recorded before this download began does not stop
        // it. Only one issued while this download runs takes effect.
        cancelledUri = null;
        // Sent before connecting, so receivers learn of the attempt even when the connection
        // fails.
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.selvavel.doaa_zawaj.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division keeps only the status class. 200 and 206 give 2 and pass; 304 gives
            // 3 and 404 gives 4, and both fail.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Prefix match: a refused entry text/html also refuses "text/html; charset=utf-8". A
            // response with no Content-Type is never refused.
            for (String refused : intent.getStringArrayListExtra("com.selvavel.doaa_zawaj.extra.UNACCEPTABLE_MIME_TYPES")) {
                if (type != null && type.startsWith(refused)) {
                    throw new IOException("Unacceptable content type " + type);
                }
            }
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before each read, so a cancel stops the copy within one
                // 8192-byte chunk. cancelled keeps its last value, which is true only when the
                // loop ended on a cancel rather than at end of stream.
                while (!(cancelled = fromUri.equals(cancelledUri)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (cancelled) {
                // The partial file is removed only after try-with-resources has closed both
                // streams.
                file.delete();
            }
            broadcast(cancelled ? "CANCELLED" : "DOWNLOADED", intent, null);
        } catch (IOException e) {
            // Reached on connection errors, HTTP errors, refused types and read or write failures.
            // The path is removed whether or not the file was ever created.
            file.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            if (connection != null) {
                // The connection is disconnected on every path, including after an error.
                connection.disconnect();
            }
        }
    }

    private void broadcast(String result, Intent request, String errorMessage) {
        Intent intent = new Intent("com.selvavel.doaa_zawaj.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvavel.doaa_zawaj.extra.FROM_URI", request.getStringExtra("com.selvavel.doaa_zawaj.extra.FROM_URI"));
        intent.putExtra("com.selvavel.doaa_zawaj.extra.TO_PATH", request.getStringExtra("com.selvavel.doaa_zawaj.extra.TO_PATH"));
        // AUTOPLAY defaults to false and is only echoed back. This service does not act on it.
        intent.putExtra("com.selvavel.doaa_zawaj.extra.AUTOPLAY", request.getBooleanExtra("com.selvavel.doaa_zawaj.extra.AUTOPLAY", false));
        if (errorMessage != null) {
            intent.putExtra("com.selvavel.doaa_zawaj.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
