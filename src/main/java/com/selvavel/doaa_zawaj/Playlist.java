/*
 * Holds one playlist's metadata, its tracks and a current index, and moves that index through the
 * tracks in either list order or a stored shuffle order. Two nested helpers produce instances:
 * PlaylistExpander collects tracks from parallel string arrays, optionally downloading M3U lists,
 * and build() snapshots them; PlaylistLoader writes a playlist as one JSON object and reads it
 * back, with write() and load() using the same keys. Expander and loader states are volatile so
 * another thread can cancel a running expansion or load, and their loops check for cancellation
 * between steps.
 */
package com.selvavel.doaa_zawaj;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, shuffle and repeat modes. Built by a
 * PlaylistExpander from the activity's resource arrays, or read back from a JSON file by a
 * PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum UpdateMode {AUTOMATIC}

    public enum AdvanceReason {MANUAL, AUTOMATIC}

    /**
     * Created lazily and shared by every playlist; shuffle() calls ensureInitialized first, so it
     * is never null there.
     */
    private static Random random;

    public String id;
    public String name;
    public String description;
    public String category;
    public String folder;
    public int version;
    public String sourceUrl;
    public String ownerClassName;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Permutation of item indices used in SHUFFLE mode: a position in this list is a play
     * position, the value at it is an index into items.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    /**
     * Neither written to JSON nor copied by the loader constructor, so a restored playlist always
     * starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * An index into items, not a play position; setCurrentIndex does not range-check it.
     */
    private int currentIndex;

    /**
     * Package-private: instances come from the expander's build(), from load(), or from the
     * copying constructor.
     */
    Playlist() {
    }

    /** The playlist the loader read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies field by field but shares the loader's items and shuffleOrder lists, so changes
        // made through either playlist are seen by both.
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        description = p.description;
        category = p.category;
        folder = p.folder;
        version = p.version;
        sourceUrl = p.sourceUrl;
        ownerClassName = p.ownerClassName;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        updateMode = p.updateMode;
        currentIndex = p.currentIndex;
    }

    /** True when the context's "<SimpleClassName>_track_types" array names a PLAYLIST. */
    public static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        // The name comes from the runtime class, e.g. a context of class MainActivity looks up
        // array MainActivity_track_types; getIdentifier gives 0 when no such array exists.
        int arrayId = res.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array",
                context.getPackageName());
        if (arrayId != 0) {
            for (String type : res.getStringArray(arrayId)) {
                // Compares against the constant's name, so an entry must read exactly "PLAYLIST".
                if (AudioItem.Type.PLAYLIST.name().equals(type)) return true;
            }
        }
        return false;
    }

    /** Sets up the shared random source of shuffle(). */
    public static synchronized void ensureInitialized() {
        // Synchronized so two threads can't both see null and create separate Random instances.
        if (random == null) random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** -1 when the list is empty. */
    public int getCurrentIndex() {
        // With items present the stored index is returned as is, even when out of range; getItem
        // then yields null for it.
        return items.isEmpty() ? -1 : currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** The cache key of track i: its uri. */
    public String getTrackKey(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public boolean isSameAs(Playlist other) {
        // A playlist without an id never matches, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** A new random play order over the indices. */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        // Rebuilt from 0..size-1 each time, e.g. three items give some order of [0, 1, 2]; call
        // again after items change so the order covers every index.
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps the track when it ended by itself,
     * ALL_TRACKS wraps to the first, otherwise the last track stays current and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // With MANUAL the ONE_TRACK mode falls through and from here on behaves like OFF.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC) return true;
        // Example, SEQUENTIAL with 3 items at index 2: pos becomes 3, so OFF returns false while
        // ALL_TRACKS restarts at index 0.
        int pos = playPosition() + 1;
        if (pos >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            pos = 0;
        }
        // Shuffle example: order [2, 0, 1] with current index 0 gives play position 1, so next
        // moves to index shuffleOrder[2] = 1.
        currentIndex = indexAt(pos);
        return true;
    }

    /** Moves to the previous track in play order; ALL_TRACKS wraps to the last. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // previous() takes no reason, so ONE_TRACK acts like OFF here: at the first position it
        // returns false.
        int pos = playPosition() - 1;
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            pos = items.size() - 1;
        }
        currentIndex = indexAt(pos);
        return true;
    }

    // Position of the current track in play order, and the track at a position.
    private int playPosition() {
        // If the current index is missing from shuffleOrder, indexOf gives -1, so next() starts at
        // play position 0 and previous() falls below zero.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int pos) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(pos) : pos;
    }

    /**
     * Builds a playlist from the track arrays of an activity. expand() also replaces each
     * PLAYLIST row by the tracks of the M3U file at its URL.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, RESOURCES, EXPANDING, DONE, CANCELLED}

        public String id;
        public String name;
        public String assetPath;
        public String activityClassName;
        public String description;
        public String category;
        public int version;
        /**
         * Volatile so a cancel() from another thread is seen by the running expand and fetch
         * loops.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Accumulates across setTracks and expand calls; build() copies it, so later additions
         * don't reach an already built playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // The context must be an Activity, for its title; the id is the activity's fully
            // qualified class name.
            this(context.getClass().getName(), ((Activity) context).getTitle().toString());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** One item per row, as given. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // The four arrays are parallel by index and must be at least as long as files; an
                // unknown type name throws IllegalArgumentException.
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
        }

        /**
         * Like setTracks, but fetches each PLAYLIST row. If a fetch fails the state stays
         * EXPANDING and build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.EXPANDING;
            try {
                // Cancellation is checked before each row; rows already added stay in the list.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        fetchM3u(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // Items fetched before the failure remain in the list.
                e.printStackTrace();
                return this;
            }
            // A cancel during the loop keeps CANCELLED, and build() still returns a playlist
            // holding the rows added before it.
            if (!isCancelled()) state = ExpanderState.DONE;
            return this;
        }

        // Adds one FILE item per URL line, titled by a preceding #EXTINF or else by the row.
        private void fetchM3u(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                String extTitle = null;
                // Cancellation is also checked per line, so a long M3U stops part way through.
                while (!isCancelled() && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma, e.g. "#EXTINF:123,Dua One"
                        // gives "Dua One"; with no comma the pending title is cleared.
                        extTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean hasTitle = extTitle != null && extTitle.length() > 0;
                        // An empty or missing #EXTINF title falls back to the row's title; each
                        // URL line consumes the pending title, so one #EXTINF labels only the next
                        // URL.
                        items.add(new AudioItem(hasTitle ? extTitle : title, line, description, AudioItem.Type.FILE));
                        extTitle = null;
                    }
                }
            } finally {
                // In finally so the connection is released whether reading ended, was cancelled or
                // threw.
                connection.disconnect();
            }
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Null when an expansion failed. */
        public Playlist build() {
            // PENDING (after setTracks alone), DONE and CANCELLED all build; only EXPANDING is
            // refused.
            if (state == ExpanderState.EXPANDING) return null;
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.description = description;
            p.category = category;
            p.folder = assetPath;
            p.version = version;
            p.ownerClassName = activityClassName;
            p.updateMode = updateMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items = new ArrayList<>(items);
            p.shuffle(); // a play order is ready whenever SHUFFLE is switched on
            return p;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files dir.
     */
    public static class PlaylistLoader {

        public enum LoaderState {LOADING, SAVING, DONE, FAILED, CANCELLED}

        /** Set from another thread to cancel a load. */
        public volatile LoaderState state = LoaderState.LOADING;
        /** When the file was written (ms since the epoch). */
        public long timestamp;
        /**
         * Set by the constructor for write() or by a successful load(); the copying Playlist
         * constructor reads it.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * FileNotFoundException when the file is absent; a malformed file leaves state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // Reads from the app's private files directory; when this throws, state is left
            // untouched.
            InputStream in = context.openFileInput(fileName);
            String text;
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while (!isCancelled() && (n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
                text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
            // A cancelled read is never parsed, even in part.
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                // optString with a null fallback gives null for absent keys; write() omits null
                // fields because JSONObject.put with a null value removes the key, so nulls
                // survive a round trip.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.folder = json.optString("folder", null);
                // Required keys use getInt, getString and the like, which throw JSONException when
                // missing and so mark the load FAILED.
                p.version = json.getInt("version");
                p.sourceUrl = json.optString("sourceUrl", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                // An unknown enum name throws IllegalArgumentException, also caught below and
                // turned into FAILED.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                p.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("uri", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) p.shuffleOrder.add(order.getInt(i));
                timestamp = json.getLong("timestamp");
                // The result is published only here, so a failed or cancelled load never replaces
                // playlist.
                if (!isCancelled()) {
                    playlist = p;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /** Writes the playlist as JSON text, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            // Stamped before serializing, so timestamp changes even when the write then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id)
                        .put("name", p.name).put("description", p.description).put("category", p.category)
                        .put("folder", p.folder).put("version", p.version).put("sourceUrl", p.sourceUrl)
                        .put("ownerClassName", p.ownerClassName).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("updateMode", p.updateMode.name())
                        .put("currentIndex", p.currentIndex).put("items", items)
                        .put("shuffleOrder", new JSONArray(p.shuffleOrder));
                // Writes raw UTF-8 bytes, which load() reads back as plain text; out is not closed
                // here and stays with the caller.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON errors surface as IOException so callers handle one exception type.
                throw new IOException(e);
            }
        }
    }
}
