/*
 * Drives the Audio589659 screen under Robolectric and checks what a user would see: the playlist
 * spinner and rows, the player buttons, the shuffle and repeat toggles, the options and row
 * context menus, and the dialogs they open. Each test launches the screen through Host, which
 * binds a real AudioService and delivers every service start the screen makes. Helpers such as
 * click and leave call Host.run after each action, so those starts and any results posted to the
 * main looper have landed before the assertions run. Playlist events are observed through local
 * broadcasts, and saved state is read back from the app's files and preferences.
 */
package com.talnolix.balkisee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Audio589659Test {
    /**
     * Playlist actions and broadcasts are named by this prefix plus "action." or "broadcast." and
     * a suffix, so record() and the held action in the first test build their names from it.
     */
    private static final String MANAGER = "com.talnolix.balkisee.Audio589659.PlaylistManager.";
    /**
     * SetRingtoneService names its extras with this prefix followed by the key, for example
     * RINGTONE + "AUDIO_ITEM".
     */
    private static final String RINGTONE = "com.talnolix.balkisee.SetRingtoneService.";
    /**
     * The titles, in order, that the expanded or reloaded playlist shows in the tests below.
     */
    private static final List<String> ROWS = Arrays.asList("Tone 1", "Tone 2", "Tone 3");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are replaced by every launch(), so after leave() and launch() they refer to the
     * new screen rather than the destroyed one.
     */
    private ActivityController<Audio589659> controller;
    private Audio589659 screen;

    /** Track-info tasks run when started; their results still arrive through the main looper. */
    @Before
    public void setUp() {
        // With doInBackground running inline on the calling thread, only the main looper decides
        // when results appear, and Host.run idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Ends the screen, so its receivers do not outlive the test. */
    @After
    public void release() {
        // held is static, so a test that stops at a start must not leave later tests waiting at
        // the same action.
        Host.held = null;
        // leave() may already have destroyed the screen, and the check avoids driving a destroyed
        // activity through its lifecycle again.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() {
        controller = Host.launch(Audio589659.class);
        screen = controller.get();
    }

    /** Leaves the screen, which saves the list. */
    private void leave() {
        controller.pause().stop().destroy();
        // Delivers the service starts made during teardown and idles the main looper, so the saved
        // list exists before the next launch or file read.
        Host.run();
    }

    /**
     * Returns a live list that grows in arrival order as the named playlist broadcasts come in; it
     * must be called before the action whose broadcasts it should catch.
     */
    private List<String> record(String... broadcasts) {
        final List<String> received = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : broadcasts) {
            filter.addAction(MANAGER + "broadcast." + broadcast);
        }
        // An intent that carries CATEGORY_DEFAULT only matches a filter that lists it, while
        // intents with no category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips both prefixes, so an action ending in "broadcast.PLAYLIST_LOADED" is
                // recorded as "PLAYLIST_LOADED".
                received.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()));
            }
        }, filter);
        return received;
    }

    private boolean spinnerShows() {
        // The refresh item's action view is expanded while the playlist is loading, and that
        // expanded view is what this helper treats as the spinner.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    /**
     * Reads only the children the RecyclerView has laid out, in screen order, not the adapter's
     * item count, so an empty list means nothing is shown yet.
     */
    private List<String> rows() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // position must be on screen or this throws.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View view) {
        view.performClick();
        // Performing the click alone only queues the service starts it causes; Host.run delivers
        // them so the assertions see their effects.
        Host.run();
    }

    private void click(int id) {
        click(screen.findViewById(id));
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean showsPause() {
        // Requires both conditions, so a play button that is merely hidden still counts as not
        // showing pause.
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    /** Long-presses the row and returns the titles of its context menu. */
    private List<String> contextMenu(int position) {
        // The long press opens an alert dialog whose list adapter holds the MenuItems of the row's
        // context menu.
        row(position).performLongClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks the row's context menu entry with this text, as a tap on it does. */
    private void contextAction(int position, int textRes) {
        // The index is looked up in the menu as built right now, because entries such as the
        // ringtone one depend on the phone type.
        int index = contextMenu(position).indexOf(screen.getString(textRes));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private String sharedText() {
        // getNextStartedActivity consumes the recorded intent, so each call sees the next activity
        // the screen started.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertSetsNotificationSound(String url) {
        // Only checks that the start was requested; Host.run is never called here, so the ringtone
        // service itself does not run.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        assertEquals(url, ((AudioItem) start.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).url);
        // The default of -1 makes a missing extra fail the assertion instead of passing by
        // accident.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
    }

    @Test
    public void firstStartShowsTheSpinnerThenTheExpandedList() {
        // Host.run stops at the expand start and leaves it queued, so launch() returns with the
        // playlist still loading.
        Host.held = MANAGER + "action.EXPAND";
        launch();
        assertTrue(spinnerShows());
        assertEquals(0, rows().size());

        Host.held = null;
        // Clearing held lets Host.run deliver the queued expansion and every start after it.
        Host.run();
        assertFalse(spinnerShows());
        assertEquals(ROWS, rows());
    }

    @Test
    public void secondStartLoadsTheSavedListWithoutExpanding() {
        // Recording starts before the first launch, so the list holds both launches' events: with
        // no saved file the first launch reports NOT_LOADED then EXPANDED, and the second, after
        // leave() saved the list, reports only LOADED.
        List<String> received = record("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED");
        launch();
        leave();
        launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), received);
        assertEquals(ROWS, rows());
    }

    @Test
    public void aListSavedMoreThanADayAgoIsExpandedAgain() throws Exception {
        launch();
        leave();
        File file = new File(app.getFilesDir(), "Audio589659_playlist.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A timestamp of 1 ms after the epoch makes the saved list far more than a day old, which
        // forces expansion even though the file exists.
        Files.write(file.toPath(), saved.put("timestamp", 1L).toString().getBytes(StandardCharsets.UTF_8));
        // Registered after the rewrite, so only the second launch's broadcasts are recorded.
        List<String> received = record("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED");

        launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), received);
        assertEquals(ROWS, rows());
    }

    @Test
    public void refreshExpandsAgain() {
        launch();
        // Kept so that assertNotSame can prove the refresh installed a new Playlist object rather
        // than reusing the old one.
        Playlist before = Host.audioService().getPlaylist();
        // clickMenuItem does not run Host, so the expansion stays queued and the spinner is still
        // visible.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinnerShows());

        Host.run();
        assertFalse(spinnerShows());
        assertNotSame(before, Host.audioService().getPlaylist());
        assertEquals(ROWS, rows());
    }

    @Test
    public void rowTapPlaysTheTrack() {
        launch();
        // Position 1 is the second row, "Tone 2".
        click(row(1));
        assertTrue(Host.audioService().isPlaying());
        assertEquals("Tone 2", title());
        assertTrue(showsPause());
    }

    @Test
    public void buttonsAndSeekBarDriveTheService() {
        launch();
        // Play with no track chosen starts the first track, "Tone 1".
        click(R.id.play);
        assertEquals("Tone 1", title());
        click(R.id.next);
        assertEquals("Tone 2", title());
        click(R.id.prev);
        assertEquals("Tone 1", title());
        click(R.id.pause);
        assertTrue(Host.audioService().isPaused());
        assertFalse(showsPause());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag by the user would report;
        // 500 ms is within the 1000 ms length Host gives every source.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.run();
        assertEquals(500, Host.audioService().getPosition());
        click(R.id.stop);
        assertTrue(Host.audioService().isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        launch();
        // The screen keeps both modes in these preferences, so each click is also checked for what
        // it stores.
        SharedPreferences prefs = app.getSharedPreferences("com.talnolix.balkisee.AudioActivity", Context.MODE_PRIVATE);
        // Pairs of stored value and toast text, in click order: the first click turns shuffle on
        // and the second turns it off again.
        String[] shuffle = {"SHUFFLE", "Shuffle is on", "SEQUENTIAL", "Shuffle is off"};
        for (int i = 0; i < shuffle.length; i += 2) {
            click(R.id.indicator_shuffle);
            assertEquals(shuffle[i + 1], ShadowToast.getTextOfLatestToast());
            assertEquals(shuffle[i], prefs.getString("PLAYLIST_MODE", null));
        }
        // Three clicks go through ONE_TRACK, then ALL_TRACKS, then back to OFF, and the service's
        // repeat mode must follow each stored value.
        String[] repeat = {"ONE_TRACK", "Repeating the current song", "ALL_TRACKS", "Repeating all songs", "OFF", "Repeat is off"};
        for (int i = 0; i < repeat.length; i += 2) {
            click(R.id.indicator_repeat);
            assertEquals(repeat[i + 1], ShadowToast.getTextOfLatestToast());
            assertEquals(repeat[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(repeat[i], Host.audioService().getRepeatMode().name());
        }
    }

    @Test
    public void optionsShareAndStop() {
        launch();
        click(row(0));
        // The share intent is recorded the moment the activity is started, so no Host.run is
        // needed before it is read.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 1", sharedText());

        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.run();
        assertTrue(Host.audioService().isStopped());
        assertFalse(showsPause());
    }

    @Test
    public void contextTrackInfoShowsTitleAndDescription() {
        launch();
        // The info comes from a track-info task whose result is posted to the main looper, and
        // Host.run delivers it before the dialog is read.
        contextAction(0, R.string.audio_context_menu_track_info);
        Host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone 1", text(dialog, R.id.title_text));
        assertEquals("One second at 440 Hz", text(dialog, R.id.description_text));
    }

    @Test
    public void contextNotificationSoundStartsTheRingtoneService() {
        // Mounted storage and a granted storage permission let the sound be set at once, with no
        // prompt in between.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        contextAction(1, R.string.audio_context_menu_notification_sound);
        assertSetsNotificationSound("tone_2.mp3");
    }

    /** The app's "modify system settings" switch. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void withoutGrantsTheSoundWaitsForSettingsThenStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the settings switch denied and no storage permission, the screen must ask for both,
        // settings first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextAction(2, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The switch is turned on before the result comes back, as it would be after the user
        // changed it in settings.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Nothing is started while the storage permission request is still open.
        assertNull(shadowOf(app).peekNextStartedService());

        // Delivers the grant as the system would, which lets the pending sound for row 2,
        // "tone_3.mp3", go ahead.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSetsNotificationSound("tone_3.mp3");
    }

    @Test
    public void ringtoneIsOfferedOnlyWithAPhone() {
        launch();
        // Robolectric's default telephony reports a phone, so the ringtone entry is offered here.
        assertTrue(contextMenu(0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        // Closing the first menu means the next long press opens a new dialog, built with the
        // phone type set below.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), contextMenu(0));
    }

    @Test
    public void contextShareSendsTheTrack() {
        launch();
        contextAction(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 3", sharedText());
    }

    @Test
    public void recreateBringsTheTrackInfoBack() {
        launch();
        contextAction(0, R.string.audio_context_menu_track_info);
        Host.run();
        // recreate() destroys the screen and builds a new one; the ManagedDialogs shadow lets the
        // dialog be restored on the new instance.
        controller.recreate();
        Host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The restored dialog must belong to the new activity, not the destroyed one.
        assertSame(controller.get(), dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
        assertEquals("Tone 1", text(dialog, R.id.title_text));
        assertEquals("One second at 440 Hz", text(dialog, R.id.description_text));
    }
}
