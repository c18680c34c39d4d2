/*
 * Background service that restores the audio cache from a private JSON file. It parses a single
 * line of JSON keyed by track URL and rebuilds an AudioCacheMap through the store's setters. It
 * reports the outcome as a broadcast whose action ends in LOADED or ERROR. Every broadcast echoes
 * the file name, so a receiver can match it to its request.
 */
package com.selvavel.doaa_zawaj;

import android.app.IntentService;
import android.content.Intent;

import com.selvavel.doaa_zawaj.CacheItem.ItemStatus;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * Reads the app's file FILENAME written by AudioCacheSaver and broadcasts LOADED with the map in
 * extra AUDIO_CACHE (an empty map when the file does not exist), or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selvavel.doaa_zawaj.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        String result = "LOADED";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(fileName), "UTF-8"))) {
            // The saver writes one line: JSON text holds no raw line breaks.
            JSONObject json = new JSONObject(reader.readLine());
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                JSONObject item = json.getJSONObject(url);
                // ItemStatus.valueOf throws for an unknown status name, and getInt, getString and
                // getBoolean throw for a missing key. Either case falls into the generic catch and
                // turns the whole load into ERROR; the entry is not skipped.
                map.setItemDetails(url, item.getInt("progress"), ItemStatus.valueOf(item.getString("status")));
                map.setItemDownloaded(url, item.getBoolean("downloaded"));
                map.setItemPath(url, item.getString("path"));
            }
        } catch (FileNotFoundException e) {
            // No file yet: an empty map, which the cache service saves to this file later.
        } catch (Exception e) {
            // Any read or parse failure discards the partly filled map. Only a LOADED broadcast
            // carries the AUDIO_CACHE extra.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.selvavel.doaa_zawaj.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvavel.doaa_zawaj.extra.FILENAME", fileName);
        if (result.equals("LOADED")) {
            broadcast.putExtra("com.selvavel.doaa_zawaj.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }
}
