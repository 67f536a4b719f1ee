package com.talnolix.balkisee;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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

    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order of the item indices while shuffled. */
    private List<Integer> order = null;
    private int currentIndex = -1;

    /**
     * True if the arrays hold a "playlist" entry with a file, which a manager must expand.
     */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        try {
            String[] types = c.getResources().getStringArray(typesArrayRes);
            String[] files = c.getResources().getStringArray(filesArrayRes);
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
        if (items.isEmpty() || (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)) {
            return;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) + step;
        if (position < 0 || position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = (position + playOrder.size()) % playOrder.size();
        }
        currentIndex = playOrder.get(position);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size()) {
            return order;
        }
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
            if (i != currentIndex) {
                newOrder.add(i);
            }
        }
        Collections.shuffle(newOrder);
        if (isValidIndex(currentIndex)) {
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; item != null && i < items.size(); i++) {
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
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (AudioItem item : items) {
            Integer count = counts.get(item.url);
            counts.put(item.url, count == null ? 1 : count + 1);
        }
        for (AudioItem item : other.items) {
            Integer count = counts.get(item.url);
            if (count == null || count == 0) {
                return false;
            }
            counts.put(item.url, count - 1);
        }
        return true;
    }

    /**
     * Builds a Playlist from a screen's track arrays.
     */
    public static class PlaylistExpander {
        private final Context context;
        private final String title;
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

        public PlaylistExpander(Context context) {
            this.context = context;
            this.title = "";
        }

        public PlaylistExpander withResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                String type = i < types.length ? types[i] : null;
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : null, AudioItem.TrackType.parse(type, files[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : key;
            if (playlist.id != null && playlist.id.indexOf('/') >= 0) {
                playlist.folder = playlist.id.substring(0, playlist.id.indexOf('/'));
            }
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.expandPolicy = expandPolicy;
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
            if (!tracks.isEmpty()) {
                playlist.currentIndex = 0;
                playlist.timestamp = System.currentTimeMillis();
            }
            return playlist;
        }
    }
}
