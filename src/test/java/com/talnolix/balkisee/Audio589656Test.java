/*
 * Robolectric tests of Audio589656 that start it through Host and follow each action to its
 * effect. Rows are reached by laying the RecyclerView out, and context-menu entries through the
 * row's own createContextMenu, so the adapter's listener is exercised too. Grants and storage
 * state are set per test, and ringtone requests are read back from the next started service. After
 * every tap, Host.run() runs before the assertions.
 */
package com.talnolix.balkisee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio589656 as the launcher starts it: its rows, the controls, the menus and the track-info dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Audio589656Test {
    /**
     * Common prefix of SetRingtoneService's private extra keys.
     */
    private static final String SOUND = "com.talnolix.balkisee.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio589656> controller;
    private Audio589656 screen;

    @Before
    public void launch() {
        // Track-info fetches run at once instead of on a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Host.launch(Audio589656.class);
        screen = controller.get();
    }

    @After
    public void close() {
        // Unlike Audio589648Test, teardown does not call Host.run() afterwards.
        controller.pause().stop().destroy();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // 1080x1920 leaves room for both rows, so no row is scrolled off.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        // Child index equals adapter position only while every row is on screen and none is
        // scrolled away, which holds for these two rows.
        return recycler.getChildAt(position);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-press menu of the row: picks the entry with the given title. */
    private void contextItem(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Building the menu from the row goes through the adapter's OnCreateContextMenuListener
        // and then into the screen.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                // The screen must report that it handled the entry.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                // Runs whatever the selection posted to the main looper, such as the dialog or a
                // permission request.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleRes));
    }

    private void allowWriteSettings() {
        // Sets the WRITE_SETTINGS app op to allowed for this app's uid, so a write-settings check
        // passes.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
    }

    /** The SetRingtoneService start the screen made: the item's url, its folder and the sound type. */
    private String ringtoneRequest() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra(SOUND + "AUDIO_ITEM");
        // Example result: "Audio589656/sound2.mp3 " followed by the int value of
        // TYPE_NOTIFICATION; -1 would mean the type extra is missing.
        return intent.getStringExtra(SOUND + "AUDIO_FOLDER") + "/" + item.url + " "
                + intent.getIntExtra(SOUND + "RINGTONE_TYPE", -1);
    }

    @Test
    public void opensWithTheTitleAndOneRowPerTrack() {
        assertEquals("Sounds", screen.getSupportActionBar().getTitle());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Sound 1", text(row(0), R.id.row_title));
        assertEquals("One second at 550 Hz", text(row(1), R.id.row_description));
        // The decor view is searched because track_title is outside the list.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void aRowTapPlaysThatTrack() {
        // Position 1 plays "Sound 2".
        row(1).performClick();
        Host.run();

        assertTrue(Host.audioService().isPlaying());
        assertEquals("Sound 2", Host.audioService().getCurrentItem().title);
        assertEquals("Sound 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void theButtonsDriveTheServiceAndTheSeekBarSeeks() {
        AudioService service = Host.audioService();
        row(0).performClick();
        Host.run();

        // A track must be playing before pause and play can be checked.
        tap(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play));
        tap(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause));
        tap(R.id.next);
        assertEquals("Sound 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        tap(R.id.prev);
        assertEquals("Sound 1", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats this as a user seek to 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.run();
        assertEquals(500, service.getPosition());

        tap(R.id.stop);
        assertTrue(service.isStopped() && shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatCycleShowAndKeepTheirModes() {
        // Read through the application, not the activity, since both reach the same preferences
        // file.
        SharedPreferences prefs = app.getSharedPreferences("com.talnolix.balkisee.AudioActivity", Context.MODE_PRIVATE);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // The three taps run from the starting mode OFF to ONE_TRACK, then ALL_TRACKS, then back
        // to OFF.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            // Each step is checked three ways: the toast, the saved name and the service's mode.
            assertEquals(modes[i], Host.audioService().getRepeatMode().name());
        }
    }

    @Test
    public void optionsShareTheTrackAndStop() {
        row(0).performClick();
        Host.run();
        ShadowActivity shadow = shadowOf(screen);

        // Share needs the track started above for its text.
        shadow.clickMenuItem(R.id.share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Sound 1", share.getStringExtra(Intent.EXTRA_TEXT));

        shadow.clickMenuItem(R.id.stop);
        Host.run();
        assertTrue(Host.audioService().isStopped() && shown(R.id.play));
    }

    @Test
    public void contextTrackInfoShowsTheTitleAndDescription() {
        // No Host.run() is needed: contextItem idles the main looper and track-info tasks run
        // inline.
        contextItem(0, R.string.audio_context_menu_track_info);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sound 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("One second at 330 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void contextNotificationSoundStartsTheRingtoneService() {
        // Both grants and a mounted storage state are set first, so the pick goes straight to the
        // service.
        allowWriteSettings();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        contextItem(1, R.string.audio_context_menu_notification_sound);
        // Row 1 is sound2.mp3 in the Audio589656 asset folder.
        assertEquals("Audio589656/sound2.mp3 " + RingtoneManager.TYPE_NOTIFICATION, ringtoneRequest());
    }

    @Test
    public void withoutTheStorageGrantTheNotificationSoundAsksForItFirst() {
        allowWriteSettings();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Only the write-settings op is allowed here, so the pick stops at the storage request.
        contextItem(0, R.string.audio_context_menu_notification_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Nothing is started until the grant arrives.
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric delivers no answer to the request, so the test calls the result callback
        // itself with the request's own code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The grant completes the pick that was waiting, for row 0's sound1.mp3.
        assertEquals("Audio589656/sound1.mp3 " + RingtoneManager.TYPE_NOTIFICATION, ringtoneRequest());
    }

    @Test
    public void contextShareSendsThatTrack() {
        // Row 1 gives "Listening to Sound 2".
        contextItem(1, R.string.audio_context_menu_share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Sound 2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRecreateBringsTheTrackInfoDialogBack() {
        contextItem(1, R.string.audio_context_menu_track_info);

        // Host.run() after the recreate lets the new activity show the dialog again.
        controller.recreate();
        Host.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must belong to the new activity, not the one that was destroyed.
        assertTrue(controller.get() != screen && dialog.getOwnerActivity() == controller.get());
        assertEquals("Sound 2", text(dialog.getWindow().getDecorView(), R.id.title_text));
        // The recreated dialog still shows row 1's description.
        assertEquals("One second at 550 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }
}
