/*
 * Fetches a live stream's status page over HTTP and parses its comma-separated body into a new
 * StreamInfo. A non-200 answer, a body of fewer than seven fields or a non-numeric count becomes
 * an IOException naming the stream.
 */
package com.selvavel.doaa_zawaj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page "<stream uri>/7.html", whose body is
 * currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    StreamInfo fetch(String uri) throws Exception {
        if (uri.endsWith("/"))
            uri = uri.substring(0, uri.length() - 1);
        HttpURLConnection connection = (HttpURLConnection) new URL(uri + "/7.html").openConnection();
        // SHOUTcast answers the status page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        StringBuilder body = new StringBuilder();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                // Lines are joined with no separator, so a record split across lines is rejoined
                // as one.
                while ((line = reader.readLine()) != null)
                    body.append(line);
            }
        } finally {
            connection.disconnect();
        }
        // The song title may itself contain commas, so it takes the rest of the line.
        String[] fields = body.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            throw new IOException("Not a SHOUTcast status page: " + uri);
        StreamInfo info = new StreamInfo();
        try {
            // Fields follow page order; the example gives current 5, status 1, peak 10, max 100,
            // unique 4, bitrate 128.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a SHOUTcast status page: " + uri);
        }
        info.serverTitle = fields[6].trim();
        return info;
    }
}
