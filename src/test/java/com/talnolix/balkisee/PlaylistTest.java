/*
 * Robolectric tests of Playlist's navigation, shuffling, comparison and resource checks. Each list
 * is built through PlaylistExpander from bare file names plus three empty string arrays. walk
 * records the current index after every next or previous call, so one assertion covers a whole
 * sequence of moves. Tests change repeatMode and shuffleMode directly on the list between walks,
 * so each walk starts where the previous one stopped.
 */
package com.talnolix.balkisee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application, used both to expand playlists and to read array resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist playlist(String key, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The key is set before the list is built. listsCompareByIdIdentityAndContent shows that
        // lists built with the same key match and lists with different keys do not.
        expander.key = key;
        // The shuffle test reaches indices 0 to 4 from five names, so each name becomes one track.
        return expander.addTracks(files, new String[0], new String[0], new String[0]).build();
    }

    private static List<AudioItem> items(Playlist list) {
        // Copies the tracks in index order, so comparing two such lists checks both content and
        // order.
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getItem(i));
        }
        return items;
    }

    /** The current index after each step; a positive step is next(reason), a negative one previous(). */
    private static List<Integer> walk(Playlist list, Playlist.AdvanceReason reason, int... steps) {
        List<Integer> indices = new ArrayList<Integer>();
        for (int step : steps) {
            if (step > 0) {
                list.next(reason);
            } else {
                list.previous();
            }
            // Recorded after every step, so there is one entry per step, including steps that stop
            // at an end or wrap around.
            indices.add(list.getCurrentIndex());
        }
        return indices;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("Audio589648/list", "a", "b", "c");
        assertEquals(0, list.getCurrentIndex());
        // With the default repeat mode both directions stop at the ends. From 0, three nexts give
        // 1, 2, 2 and three previous calls give 1, 0, 0.
        assertEquals(List.of(1, 2, 2, 1, 0, 0), walk(list, Playlist.AdvanceReason.MANUAL, 1, 1, 1, -1, -1, -1));
        // Starting from the 0 left by the walk above, automatic advance also stops at the last
        // track under the default mode.
        assertEquals(List.of(1, 2, 2), walk(list, Playlist.AdvanceReason.AUTOMATIC, 1, 1, 1));

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK holds an automatic advance on the current track, so index 1 stays 1.
        assertEquals(List.of(1, 1), walk(list, Playlist.AdvanceReason.AUTOMATIC, 1, 1));
        // A manual next still moves on from 1 to 2, and then stops at the end as before.
        assertEquals(List.of(2, 2), walk(list, Playlist.AdvanceReason.MANUAL, 1, 1));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways. From 2, next gives 0, then previous wraps back to 2 and then
        // goes to 1.
        assertEquals(List.of(0, 2, 1), walk(list, Playlist.AdvanceReason.AUTOMATIC, 1, -1, -1));
    }

    @Test
    public void shuffleKeepsIndicesAndTheCurrentItem() {
        Playlist list = playlist("Audio589648/list", "a", "b", "c", "d", "e");
        List<AudioItem> items = items(list);
        list.setCurrentIndex(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Both modes are set before shuffle is called. The assertions show that shuffling changes
        // only the play order.
        list.shuffle();

        // The index order that getItem reads is unchanged, and so is the current index.
        assertEquals(items, items(list));
        assertEquals(2, list.getCurrentIndex());
        // One round of the play order visits every other track once and comes back.
        Set<Integer> visited = new HashSet<Integer>(walk(list, Playlist.AdvanceReason.MANUAL, 1, 1, 1, 1));
        // Four manual nexts from index 2 reach each of the other four tracks once. A set is
        // compared because the order is random.
        assertEquals(Set.of(0, 1, 3, 4), visited);
        // The fifth next returns to 2 because ALL_TRACKS wraps the play order.
        assertEquals(List.of(2), walk(list, Playlist.AdvanceReason.MANUAL, 1));
    }

    @Test
    public void listsCompareByIdIdentityAndContent() {
        Playlist list = playlist("Audio589648/list", "a", "b", "b");
        Playlist reloaded = playlist("Audio589648/list", "b", "a", "b");
        Playlist other = playlist("Audio589656/list", "a", "b", "a");

        // matches holds for a reload with the same key even though the track order differs.
        assertTrue(list.matches(reloaded));
        // A different key fails, as does null. Two default-constructed lists do not match each
        // other either.
        assertFalse(list.matches(other) || list.matches(null) || new Playlist().matches(new Playlist()));
        assertTrue(list.isSameAs(list));
        // isSameAs is identity, so a separately built list with the same key is not the same.
        assertFalse(list.isSameAs(reloaded));
        // Here contentEquals treats a,b,b and b,a,b as equal. Both a,b,a under another key and the
        // shorter a,b fail.
        assertTrue(list.contentEquals(reloaded));
        assertFalse(list.contentEquals(other) || list.contentEquals(playlist("Audio589648/list", "a", "b")));
    }

    @Test
    public void isExpandableReadsTheTypesThenTheFiles() {
        // The type array comes first and the file array second. Swapping them gives false, as does
        // resource id 0.
        assertTrue(Playlist.isExpandable(context, R.array.Audio589659_track_types, R.array.Audio589659_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio589659_track_files, R.array.Audio589659_track_types));
        assertFalse(Playlist.isExpandable(context, 0, 0));
    }
}
