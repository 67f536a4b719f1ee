/*
 * Robolectric tests of the Audio589648 screen. @Before launches it through Host with AsyncTask
 * work running inline, and @After tears it down; each test drives views, menus or the context menu
 * and then checks AudioService through Host.audioService(), the toasts, the saved preferences or
 * the started intents. Host.run() follows every step before its effect is read.
 */
package com.talnolix.balkisee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs with the Host.ManagedDialogs shadow in place, which the track-info dialog checks
 * rely on across a recreate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Audio589648Test {
    /**
     * The Robolectric application, used to inspect started services and to grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio589648> controller;
    private Audio589648 screen;

    @Before
    public void launch() {
        // Runs each AsyncTask on the calling thread, so track-info results exist before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Host.launch(Audio589648.class);
        screen = controller.get();
    }

    @After
    public void finish() {
        // Drives the activity through pause, stop and destroy, then calls Host.run() once more
        // after the teardown.
        controller.pause().stop().destroy();
        Host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lays the list out and returns the row at position. */
    private View row(int position) {
        // Laying the list out is needed because RecyclerView creates no view holders until it is
        // measured and laid out; without it, findViewHolderForAdapterPosition returns null.
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an entry of the row's context menu, as the framework does after a long press. */
    private void contextMenu(int position, int entry) {
        // Calls the screen's onCreateTrackContextMenu directly, the call that the adapter's
        // long-press listener makes, instead of a real long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their displayed title string.
            if (menu.getItem(i).getTitle().equals(screen.getString(entry))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached only when no entry carries that title.
        throw new AssertionError("no context menu entry " + screen.getString(entry));
    }

    private void playRow(int position) {
        // A click on the laid-out row goes through the adapter's click listener.
        row(position).performClick();
        Host.run();
    }

    private AudioService.PlaybackState state() {
        return Host.audioService().getPlaybackState();
    }

    /** The title view of the track-info dialog that shows now. */
    private TextView trackInfoTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must belong to the current activity, which after a recreate is the new one.
        assertSame(screen, dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.title_text);
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrack() {
        assertEquals("Audio", screen.getSupportActionBar().getTitle());
        // The adapter reports two rows, one per track.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        // Before anything plays, the title line shows the no_track string.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        // Rows are zero-based, so position 1 is "Track 2".
        playRow(1);

        assertEquals(AudioService.PlaybackState.Playing, state());
        assertEquals("Track 2", Host.audioService().getCurrentItem().title);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theButtonsAndTheSeekBarDriveTheService() {
        // Play with nothing chosen starts the first track.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, state());
        assertEquals("Track 1", text(R.id.track_title));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, state());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals("Track 2", Host.audioService().getCurrentItem().title);
        assertEquals("Track 2", text(R.id.track_title));

        click(R.id.prev);
        assertEquals("Track 1", Host.audioService().getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as with a drag, and the service is then expected to be at 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Host.run();
        assertEquals(600, Host.audioService().getPosition());

        // Stop is checked last because it leaves the service Stopped.
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, state());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleAndAreKept() {
        // The screen keeps its modes in this preferences file, with the enum names as values.
        SharedPreferences prefs = screen.getSharedPreferences("com.talnolix.balkisee.AudioActivity", Context.MODE_PRIVATE);

        // Shuffle toggles: each tap flips it, shows a toast and saves SHUFFLE or SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Repeat cycles from its starting mode OFF through ONE_TRACK and ALL_TRACKS back to OFF,
        // one step per tap.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // Besides being saved, the mode reaches the service.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsShareAndStop() {
        // Playing first gives the share text a current track.
        playRow(0);

        // clickMenuItem returns true only when the options menu holds R.id.share.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the listening_to string with the current title filled in.
        assertEquals(screen.getString(R.string.listening_to, "Track 1"), share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, state());
    }

    @Test
    public void contextTrackInfoShowsTheTrackAndSurvivesARecreate() {
        // Position 1 is "Track 2"; Host.run() lets the inline info task and the dialog finish.
        contextMenu(1, R.string.audio_context_menu_track_info);
        Host.run();
        TextView title = trackInfoTitle();
        View info = title.getRootView();
        assertEquals("Track 2", title.getText().toString());
        assertEquals("One second at 660 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // controller.get() returns the new activity after recreate, so screen must be fetched
        // again.
        controller.recreate();
        screen = controller.get();
        Host.run();
        // The dialog shows again for the same track on the new activity.
        assertEquals("Track 2", trackInfoTitle().getText().toString());
    }

    @Test
    public void contextNotificationSoundStartsSetRingtoneServiceOnceStorageIsGranted() {
        // External storage must read as mounted before the screen will ask for the storage grant.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // Without WRITE_EXTERNAL_STORAGE, the first pick only requests the grant and starts no
        // service.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());

        // Once granted, picking the same entry again starts the service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // The extra keys are spelled out here because the service's constants are private.
        AudioItem item = started.getParcelableExtra("com.talnolix.balkisee.SetRingtoneService.AUDIO_ITEM");
        assertEquals("track1.mp3", item.url);
        // The folder is the screen's class name and the url a bare asset name, so the service
        // opens the asset "Audio589648/track1.mp3".
        assertEquals("Audio589648", started.getStringExtra("com.talnolix.balkisee.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra("com.talnolix.balkisee.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void contextShareSendsTheTrack() {
        // Sharing from the context menu needs no playing track.
        contextMenu(1, R.string.audio_context_menu_share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only checks that the title appears in the text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Track 2"));
    }
}
