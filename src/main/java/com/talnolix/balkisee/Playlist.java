/*
 * Holds a playlist's tracks, play modes and current position, together with the metadata the
 * playlist managers pass through. PlaylistExpander builds a list from resource string arrays and
 * reads any M3U files they name; build then copies its settings into a new Playlist. PlaylistStore
 * snapshots a Playlist to JSON for saving and rebuilds one on load, with a volatile state that the
 * main thread can set to CANCELLED. Navigation goes through move, which walks either the index
 * order or the shuffled order kept in order, and that shuffled order is made again whenever the
 * item count changes.
 */
package com.talnolix.balkisee;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered list of AudioItems with its play modes and current track. It is changed on the main
 * thread, and built and read by the playlist managers on their worker threads.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandPolicy { AUTOMATIC, MANUAL }

    /** MANUAL is a previous or next button; AUTOMATIC is the end of a track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Compared by matches; build takes it from the expander's id or key, for example "radio/jazz".
     */
    public String id;
    public String title = "";
    /** Asset folder: the id up to its first '/', or "" if it has none. */
    public String folder = "";
    public String ownerClassName;
    public ExpandPolicy expandPolicy;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the tracks were last expanded from their sources, in ms. */
    public long timestamp;

    // Managers' pass-through metadata, copied from the list they expand.
    public String category, station, genre, language;
    public String trackType, skippedTitlePrefix;
    public boolean maintainPlaylistFiles, overridePreexistingGroupStatus;
    public String description, author, coverArt;
    public String creator, info, annotation, image;

    /**
     * Package-visible so the expander and the store fill it directly; currentIndex and order hold
     * indices into it.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order of the item indices while shuffled. */
    private List<Integer> order = null;
    /**
     * Stays -1 until build or load sets a valid index; setCurrentIndex never stores an
     * out-of-range value, so an empty list keeps -1.
     */
    private int currentIndex = -1;

    /**
     * True if the arrays hold a "playlist" entry with a file, which a manager must expand.
     */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        try {
            String[] types = c.getResources().getStringArray(typesArrayRes);
            String[] files = c.getResources().getStringArray(filesArrayRes);
            // Pairs types with files by position, up to the shorter array; a "playlist" type with
            // an empty file name does not count.
            for (int i = 0; i < types.length && i < files.length; i++) {
                if ("playlist".equalsIgnoreCase(types[i].trim()) && files[i].length() > 0) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // No arrays: nothing to expand.
        }
        return false;
    }

    /** Called before the service's list is merged; nothing needs to be done. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        // Out-of-range indices, -1 included, return null instead of throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getTrackUrl(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.url;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public boolean canPlay(int i) {
        // A track whose url is null or empty cannot be played.
        return isValidIndex(i) && items.get(i).url != null && items.get(i).url.length() > 0;
    }

    /** Moves back in play order; wraps to the end only when repeating all tracks. */
    public void previous() {
        move(-1, AdvanceReason.MANUAL);
    }

    /**
     * Moves on in play order; wraps to the start only when repeating all tracks. A track that
     * ended while repeating one track stays current.
     */
    public void next(AdvanceReason reason) {
        move(1, reason);
    }

    private void move(int step, AdvanceReason reason) {
        // An automatic advance in ONE_TRACK mode keeps the current index, so the track that just
        // ended plays again.
        if (items.isEmpty() || (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)) {
            return;
        }
        List<Integer> playOrder = playOrder();
        // The position is looked up by value in the play order; a current index that is not in it
        // (-1) gives -1 plus step, so next lands on position 0.
        int position = playOrder.indexOf(currentIndex) + step;
        if (position < 0 || position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            // Wraps by modulo: with 3 items, next from position 2 gives (3 + 3) % 3 = 0, and
            // previous from 0 gives (-1 + 3) % 3 = 2.
            position = (position + playOrder.size()) % playOrder.size();
        }
        currentIndex = playOrder.get(position);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A list loaded or built with shuffle on gets its order on first use.
            if (order == null || order.size() != items.size()) {
                // A count mismatch also reshuffles after items were added or removed, because old
                // indices may be missing or out of range.
                shuffle();
            }
            return order;
        }
        // The sequential order is rebuilt on each call and is simply 0 to size - 1.
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Makes a new random play order that starts with the current item. Item indices and the
     * current item stay as they are.
     */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // Example: with 4 items and current 2, [0, 1, 3] is shuffled, say to [3, 0, 1], and 2
            // is put in front to give [2, 3, 0, 1].
            if (i != currentIndex) {
                newOrder.add(i);
            }
        }
        Collections.shuffle(newOrder);
        // With no valid current item every index is shuffled, and none is moved to the front.
        if (isValidIndex(currentIndex)) {
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; item != null && i < items.size(); i++) {
            // The first match wins, so with duplicate tracks the lowest index is returned.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list, such as a reloaded or expanded copy. */
    public boolean matches(Playlist other) {
        // Null ids never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** The same tracks, in any order. */
    public boolean contentEquals(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Counts each url of this list, then uses up those counts with the other list's urls; a
        // null url is counted like any other key.
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (AudioItem item : items) {
            Integer count = counts.get(item.url);
            counts.put(item.url, count == null ? 1 : count + 1);
        }
        for (AudioItem item : other.items) {
            Integer count = counts.get(item.url);
            // Example: [a, a, b] against [a, b, b] counts a=2 and b=1; the second b finds b=0, so
            // the result is false.
            if (count == null || count == 0) {
                return false;
            }
            counts.put(item.url, count - 1);
        }
        return true;
    }

    /** Reads a whole UTF-8 stream and closes it. */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Bytes are collected before decoding, so a UTF-8 character split across two reads is
            // still decoded whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Builds a Playlist from a screen's track arrays. The managers also use it to expand
     * "playlist" entries, which name M3U files, on their worker threads; cancel() stops that
     * between entries.
     */
    public static class PlaylistExpander {
        private final Context context;
        private final String title;
        /**
         * Set only by the two-argument constructor; when it is null, build and addPlaylistFile
         * fall back to key.
         */
        private String id;

        /** The playlist key: "folder/name". */
        public String key;
        public ExpandPolicy expandPolicy;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /** The owning screen's class name, for service events. */
        public String ownerClassName;

        public String category, station, genre, language;
        public String trackType, skippedTitlePrefix;
        public boolean maintainPlaylistFiles, overridePreexistingGroupStatus;
        public String description, author, coverArt;
        public String creator, info, annotation, image;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel and the status queries run on the main thread while addTracks
         * runs on a worker.
         */
        private volatile boolean started, running, cancelled;

        public PlaylistExpander(Context context) {
            this.context = context;
            this.title = "";
        }

        public PlaylistExpander(String id, String title) {
            // Takes the application Context from AppContext for asset reads, unlike the
            // one-argument constructor.
            this.context = AppContext.get();
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            // All four arrays must exist, otherwise getStringArray throws
            // Resources.NotFoundException.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            // files sets the count; shorter titles, descriptions or types arrays give "", null or
            // a null type at the missing positions, and cancelled is checked before each entry.
            for (int i = 0; i < files.length && !cancelled; i++) {
                String type = i < types.length ? types[i] : null;
                // Only a "playlist" type, matched ignoring case and surrounding spaces, is
                // expanded; every other type, null included, becomes a single AudioItem.
                if (type != null && "playlist".equalsIgnoreCase(type.trim())) {
                    addPlaylistFile(files[i]);
                } else {
                    tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : null, AudioItem.TrackType.parse(type, files[i])));
                }
            }
            // running is cleared whether the loop finished or was cancelled, while started stays
            // true.
            running = false;
            return this;
        }

        /**
         * Adds the entries of an M3U file, given as an http(s) URL or as an asset path relative to
         * the list's folder. A file that cannot be read adds nothing.
         */
        private void addPlaylistFile(String file) {
            // Relative files resolve against the folder of the list id: id "radio/jazz" with file
            // "rock.m3u" opens the asset "radio/rock.m3u", and an id without '/' opens "rock.m3u"
            // from the asset root.
            String listId = id != null ? id : key;
            try {
                InputStream in;
                if (file.startsWith("http://") || file.startsWith("https://")) {
                    in = new URL(file).openStream();
                } else if (listId != null && listId.indexOf('/') >= 0) {
                    in = context.getAssets().open(listId.substring(0, listId.indexOf('/')) + "/" + file);
                } else {
                    in = context.getAssets().open(file);
                }
                String entryTitle = "";
                // The whole file is read before any line is used, so a read failure adds no
                // entries from that file.
                for (String line : readText(in).split("\n")) {
                    line = line.trim();
                    // cancelled is checked on each line, so a long file can stop part-way, and the
                    // entries added so far are kept.
                    if (cancelled) {
                        break;
                    } else if (line.startsWith("#EXTINF:")) {
                        // #EXTINF:<seconds>,<title> names the entry that follows.
                        entryTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A URL line takes the pending #EXTINF title: "#EXTINF:-1,Night Show"
                        // followed by a URL gives that entry the title "Night Show".
                        tracks.add(new AudioItem(line, entryTitle, null, AudioItem.TrackType.parse(null, line)));
                        // Cleared so that a later entry without its own #EXTINF line does not
                        // reuse this title.
                        entryTitle = "";
                    }
                }
            } catch (IOException e) {
                // The failure is only logged, so expansion continues with the next entry.
                e.printStackTrace();
            }
        }

        /** Constructed, and addTracks has not started. */
        public boolean isPending() {
            // started is set when addTracks begins and is never cleared, so a finished expander is
            // not pending.
            return !started;
        }

        /** Inside addTracks. */
        public boolean isRunning() {
            return running;
        }

        /** Called from the main thread; addTracks stops before its next entry. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // id takes precedence over key; if both are null, the id stays null and the folder
            // stays "".
            playlist.id = id != null ? id : key;
            if (playlist.id != null && playlist.id.indexOf('/') >= 0) {
                // The folder is the part before the first '/', for example "radio" for
                // "radio/jazz".
                playlist.folder = playlist.id.substring(0, playlist.id.indexOf('/'));
            }
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.expandPolicy = expandPolicy;
            // Null modes leave the Playlist defaults, OFF and SEQUENTIAL.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            playlist.category = category;
            playlist.station = station;
            playlist.genre = genre;
            playlist.language = language;
            playlist.trackType = trackType;
            playlist.skippedTitlePrefix = skippedTitlePrefix;
            playlist.maintainPlaylistFiles = maintainPlaylistFiles;
            playlist.overridePreexistingGroupStatus = overridePreexistingGroupStatus;
            playlist.description = description;
            playlist.author = author;
            playlist.coverArt = coverArt;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.items.addAll(tracks);
            // An empty result keeps currentIndex -1 and timestamp 0, and that 0 makes a later
            // PlaylistStore stamp the save with the current time.
            if (!tracks.isEmpty()) {
                playlist.currentIndex = 0;
                playlist.timestamp = System.currentTimeMillis();
            }
            return playlist;
        }
    }

    /**
     * The JSON file behind a manager's LOAD and SAVE, in the app's files directory. It runs on the
     * manager's worker thread; the manager may set CANCELLED from the main thread at any time, and
     * that state is never overwritten.
     */
    public static class PlaylistStore {
        public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on the main thread is seen by the worker between its
         * steps.
         */
        public volatile StoreState state = StoreState.IDLE;
        /** After load: the file's timestamp in ms. Before save: the playlist's, or now if it has none. */
        public long timestamp;

        /**
         * JSON text built once by the snapshot constructor; changes made to the playlist
         * afterwards are not saved.
         */
        private String snapshot;
        /**
         * Set only when load reaches its end without returning early on cancellation.
         */
        private Playlist loaded;

        public PlaylistStore() {
        }

        /** Takes a snapshot of the playlist for save. */
        public PlaylistStore(Playlist playlist) {
            // A playlist that was never given a timestamp (0) is saved with the current time.
            timestamp = playlist.timestamp != 0 ? playlist.timestamp : System.currentTimeMillis();
            Map<String, Object> meta = new LinkedHashMap<String, Object>();
            meta.put("category", playlist.category);
            meta.put("station", playlist.station);
            meta.put("genre", playlist.genre);
            meta.put("language", playlist.language);
            meta.put("trackType", playlist.trackType);
            meta.put("skippedTitlePrefix", playlist.skippedTitlePrefix);
            meta.put("maintainPlaylistFiles", playlist.maintainPlaylistFiles);
            meta.put("overridePreexistingGroupStatus", playlist.overridePreexistingGroupStatus);
            meta.put("description", playlist.description);
            meta.put("author", playlist.author);
            meta.put("coverArt", playlist.coverArt);
            meta.put("creator", playlist.creator);
            meta.put("info", playlist.info);
            meta.put("annotation", playlist.annotation);
            meta.put("image", playlist.image);
            List<Object> items = new ArrayList<Object>();
            for (AudioItem item : playlist.items) {
                Map<String, Object> entry = new LinkedHashMap<String, Object>();
                entry.put("url", item.url);
                entry.put("title", item.title);
                entry.put("description", item.description);
                // The track type is stored as its lower-case enum name, which load passes back to
                // TrackType.parse.
                entry.put("type", item.streamInfo.name().toLowerCase(Locale.US));
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.add(new JSONObject(entry));
            }
            Map<String, Object> file = new LinkedHashMap<String, Object>();
            file.put("version", 1);
            file.put("timestamp", timestamp);
            file.put("id", playlist.id);
            file.put("title", playlist.title);
            file.put("folder", playlist.folder);
            file.put("ownerClassName", playlist.ownerClassName);
            file.put("expandPolicy", playlist.expandPolicy == null ? null : playlist.expandPolicy.name());
            file.put("repeatMode", playlist.repeatMode.name());
            file.put("shuffleMode", playlist.shuffleMode.name());
            // currentIndex is saved as it is, -1 included; load restores it only if it is valid
            // for the loaded items.
            file.put("currentIndex", playlist.currentIndex);
            file.put("meta", new JSONObject(meta));
            file.put("items", new JSONArray(items));
            snapshot = new JSONObject(file).toString();
        }

        /**
         * Throws FileNotFoundException for a missing file, and IOException for any other read
         * error or a malformed file. Returns early once cancelled.
         */
        public void load(Context c, String filename) throws IOException {
            // A store that is already CANCELLED stays CANCELLED, because setState skips the
            // change.
            setState(StoreState.LOADING);
            try {
                String text = readText(c.openFileInput(filename));
                // Cancellation is checked only once, after the read; if it comes later, parsing
                // runs to the end and setState keeps CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject file = new JSONObject(text);
                Playlist playlist = new Playlist();
                // Required keys use the throwing getters, so a missing timestamp, mode, meta or
                // items key raises JSONException, which is reported as IOException with state
                // FAILED.
                playlist.timestamp = file.getLong("timestamp");
                playlist.id = string(file, "id");
                playlist.title = string(file, "title");
                playlist.folder = string(file, "folder");
                playlist.ownerClassName = string(file, "ownerClassName");
                // expandPolicy may be absent or null, which leaves the field null, as it was
                // saved.
                if (!file.isNull("expandPolicy")) {
                    playlist.expandPolicy = ExpandPolicy.valueOf(file.getString("expandPolicy"));
                }
                playlist.repeatMode = RepeatMode.valueOf(file.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(file.getString("shuffleMode"));
                JSONObject meta = file.getJSONObject("meta");
                playlist.category = string(meta, "category");
                playlist.station = string(meta, "station");
                playlist.genre = string(meta, "genre");
                playlist.language = string(meta, "language");
                playlist.trackType = string(meta, "trackType");
                playlist.skippedTitlePrefix = string(meta, "skippedTitlePrefix");
                playlist.maintainPlaylistFiles = meta.getBoolean("maintainPlaylistFiles");
                playlist.overridePreexistingGroupStatus = meta.getBoolean("overridePreexistingGroupStatus");
                playlist.description = string(meta, "description");
                playlist.author = string(meta, "author");
                playlist.coverArt = string(meta, "coverArt");
                playlist.creator = string(meta, "creator");
                playlist.info = string(meta, "info");
                playlist.annotation = string(meta, "annotation");
                playlist.image = string(meta, "image");
                JSONArray items = file.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    String url = string(entry, "url");
                    AudioItem item = new AudioItem(url, string(entry, "title"), string(entry, "description"),
                            AudioItem.TrackType.parse(entry.getString("type"), url));
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    item.year = string(entry, "year");
                    playlist.items.add(item);
                }
                // An out-of-range index, for example 5 for three items, is ignored by
                // setCurrentIndex and leaves -1.
                playlist.setCurrentIndex(file.getInt("currentIndex"));
                timestamp = playlist.timestamp;
                loaded = playlist;
            } catch (JSONException e) {
                setState(StoreState.FAILED);
                // Wrapping keeps IOException as load's only checked exception, with the JSON error
                // attached as its cause.
                throw new IOException(e);
            } catch (IOException e) {
                setState(StoreState.FAILED);
                throw e;
            }
            setState(StoreState.DONE);
        }

        private static String string(JSONObject object, String name) throws JSONException {
            // A missing key and a JSON null both read as a Java null.
            return object.isNull(name) ? null : object.getString(name);
        }

        /** The loaded list, or null if none was loaded. */
        public Playlist buildPlaylist(Context c) {
            // Null before load, after a failed load, and when the load was cancelled before
            // parsing.
            return loaded;
        }

        /** Writes a temporary file and renames it, so the file is replaced whole or not at all. */
        public void save(Context c, String filename) throws IOException {
            setState(StoreState.SAVING);
            try {
                // The temporary file sits beside the target in the same directory, so the rename
                // stays within one file system.
                File temp = new File(c.getFilesDir(), filename + ".tmp");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(snapshot.getBytes("UTF-8"));
                } finally {
                    // Closed before the rename, so that all bytes reach the file first.
                    out.close();
                }
                if (!temp.renameTo(new File(c.getFilesDir(), filename))) {
                    throw new IOException("Cannot rename " + temp);
                }
            } catch (IOException e) {
                setState(StoreState.FAILED);
                throw e;
            }
            setState(StoreState.DONE);
        }

        private void setState(StoreState newState) {
            // CANCELLED is never replaced: no later LOADING, SAVING, DONE or FAILED overwrites it.
            if (state != StoreState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == StoreState.IDLE;
        }

        public boolean isRunning() {
            // Both working states count as running; DONE, FAILED and CANCELLED do not.
            return state == StoreState.LOADING || state == StoreState.SAVING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }
    }
}
