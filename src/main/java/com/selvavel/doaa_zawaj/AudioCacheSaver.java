/*
 * Background service that persists an AudioCacheMap received as a parcelable extra. It builds one
 * JSON object keyed by URL while holding the map's lock, then writes that object's single-line
 * text to a private app file. It then broadcasts an action ending in SAVED or ERROR, with the file
 * name echoed. AudioCacheLoader reads the same format back.
 */
package com.selvavel.doaa_zawaj;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the AudioCacheMap given in extra AUDIO_CACHE as JSON to the app's file FILENAME:
 * {url: {"status", "downloaded", "path", "progress"}}. Broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selvavel.doaa_zawaj.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.selvavel.doaa_zawaj.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            JSONObject json = new JSONObject();
            // Holding the map's monitor keeps this iteration consistent with the map's
            // synchronized setters. The lock is released before the slower file write.
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                            .put("downloaded", item.downloaded).put("path", item.path).put("progress", item.progress));
                }
            }
            // MODE_PRIVATE replaces the file's previous content rather than appending. That keeps
            // the file at the single JSON line the loader reads.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // Catches any Exception, so JSON, I/O and runtime failures all end as an ERROR
            // broadcast instead of escaping the worker thread.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.selvavel.doaa_zawaj.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvavel.doaa_zawaj.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
