/*
 * Runs an audio playlist screen. The track list is shown in a RecyclerView, and playback happens
 * in AudioService, which the activity binds in onStart and drives by sending action intents
 * through startService. Service events come back as local broadcasts handled by
 * AudioServiceReceiver. Audio589648_PlaylistManager loads, expands and saves the playlist off
 * screen, handing results over through its static loaded-playlist slot and PLAYLIST_* broadcasts.
 * Context-menu choices lead to a track info dialog, sharing, cache actions or setting a system
 * sound; setting a sound passes through a write-settings grant and a storage permission before
 * SetRingtoneService is started. The fields playlist and audioService are read throughout, and
 * most service calls first check that both exist and that their playlists match.
 */
package com.talnolix.balkisee;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the track click and context menu
 * listener that refreshList hands to TrackListAdapter. So row taps, row context menus and
 * control-bar buttons all land in methods of this class.
 */
public class Audio589648 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    //region Implement methods and properties specific to activity

    private static boolean enabled = true;

    /**
     * Holds -1 until onCreate resolves it through AppLabel.getAppNameResId. Both share paths use
     * it to fill "listening to" with the app name when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Returns the activity_000_classes string array; the base activity receives it through this
     * override.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589648_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static activityHelper, passing "material" as the key to test.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbarColor of -1 means no toolbar color was supplied, so the stored color and the
     * control bar background stay as they are. The theme color is applied in every case; when it
     * is -1, applyThemeColor resolves one from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Set player control bar background color to match toolbar color
            LinearLayout playerControls = findViewById(R.id.music_controls);
            // The control bar may not exist if the music_controls stub failed to inflate in
            // onCreate.
            if (playerControls != null) {
                playerControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply theme color directly to player controls
        applyThemeColor(themeColor);
    }

    /**
     * The layout loaded here must contain R.id.recycler, because onCreate calls
     * recyclerView.setHasFixedSize with no null check.
     */
    @Override
    protected void setContentView() {
        // Load the content view
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so a single helper instance is shared by every Audio589648 instance.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    //endregion

    //region Track click methods

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        // playTrack moves the playlist cursor first and then asks AudioService to play that index;
        // nothing is sent when the service is not yet bound.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }
    //endregion

    //region Track context menu methods

    private static final int TRACK_CONTEXT_MENU_RINGTONE = 0x1;
    /**
     * These values are the group ids of the context menu items, while each item's id is the track
     * position. onContextItemSelected switches on the group id and reads the position from the
     * item id. onCreateTrackContextMenu adds only the info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int TRACK_CONTEXT_MENU_NOTIFICATION = 0x2;
    private static final int TRACK_CONTEXT_MENU_ALARM = 0x3;
    private static final int TRACK_CONTEXT_MENU_SHARE = 0x4;
    private static final int TRACK_CONTEXT_MENU_TRACK_INFO = 0x6;
    private static final int TRACK_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 0xb;
    private static final int TRACK_CONTEXT_MENU_DOWNLOAD = 0xc;
    private static final int TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD = 0xd;
    private static final int TRACK_CONTEXT_MENU_PLAY = 0xe;
    private static final int TRACK_CONTEXT_MENU_RESUME = 0xf;
    private static final int TRACK_CONTEXT_MENU_PAUSE = 0x10;
    private static final int TRACK_CONTEXT_MENU_STOP = 0x11;
    private static final int TRACK_CONTEXT_MENU_RESET = 0x12;
    private static final int TRACK_CONTEXT_MENU_DELETE = 0x13;

    /**
     * The three sound codes serve as runtime permission request codes and as pendingPermRequest
     * values, so onRequestPermissionsResult can pick the sound type from the code alone.
     * REQUEST_WRITE_SETTINGS is the activity result code for the system write-settings screen and
     * is kept apart from 1 to 3 so onActivityResult cannot mistake it for a sound request.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Adds nothing when there is no playlist or the position is out of range, leaving the menu
     * empty. The header shows the track title when the item exists; otherwise a generic title is
     * used and the info entry is left out.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio: hasTelephony reports false when the
            // phone type is PHONE_TYPE_NONE.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(TRACK_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(TRACK_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(TRACK_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(TRACK_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The track whose info is being fetched. It is saved under "GettingTrackInfo" so a recreated
     * activity can resume the lookup, and it is cleared by showTrackInfo, by cancelling the
     * progress dialog and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    PendingTask pendingTask;

    /**
     * The item id is the track position, and -1 marks an item that did not come from this list, so
     * the base class handles it. Groups that finish with break (download-and-play and play/resume)
     * fall through to the analytics calls after the switch. Every other handled group returns true
     * even when nothing was done, for instance when the playlist is null.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The lookup is driven by the dialog: showDialog(TRACK_INFO_DIALOG_PROGRESS) leads to
            // onPrepareDialog, which reads pendingItem and starts the right metadata task. For
            // that reason pendingItem must be set before showDialog is called.
            case TRACK_CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null) {
                        clickedItem.streamInfo.isLive();

                        // Save the item, it'll be needed by dialog preparation
                        pendingItem = clickedItem;

                        // Show a progress dialog until track info is retrieved
                        showDialog(TRACK_INFO_DIALOG_PROGRESS);
                    }
                }
                return true;
            }
            // Ringtone, notification and alarm share one flow. On API 23 and later the system
            // write-settings grant comes first, then the storage permission, then setItemAsSound.
            // The request code selects the sound type, and the position travels with it in
            // pendingPermRequest and pendingSoundIndex.
            case TRACK_CONTEXT_MENU_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // Below API 23 canWriteSettings is always true, so the flow goes straight to
                    // the storage permission.
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                    }
                }
                return true;
            }
            case TRACK_CONTEXT_MENU_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                    }
                }
                return true;
            }
            case TRACK_CONTEXT_MENU_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                    }
                }
                return true;
            }
            case TRACK_CONTEXT_MENU_SHARE: {
                if (shareMenuEnabled) {
                    // Starts empty, so the intent is built only when an item is found; a missing
                    // item or playlist produces a toast and no share.
                    String shareBody = "";
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            shareBody = describeTrack(shareItem);
                            if (shareBody.length() == 0) {
                                // When describeTrack gives nothing, the app name fills
                                // the share text.
                                shareBody = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
                            }
                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Only downloadable, non-live tracks qualify. The play request is wrapped in a
            // PendingIntent and handed to the cache service together with the track URL, either
            // through the bound audioCacheService or, when it is not bound, as a DOWNLOAD intent
            // with AUTOPLAY true. Either way the cache service holds the play request to fire
            // later.
            case TRACK_CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.streamInfo.isLive()) {
                        // A fresh request code from RequestCodes.next() is used for each
                        // PendingIntent, so this play intent and the load intent below never share
                        // a code.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = clickedItem.title;
                        Intent playIntent = new Intent("com.talnolix.balkisee.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.talnolix.balkisee.extra.TRACK_INDEX", position);
                        // Player type 0 is passed here, as it is in onClick and onStart.
                        playIntent.putExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.talnolix.balkisee.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The playlist manager prefix and id let the service find the playlist
                        // this activity uses.
                        playIntent.putExtra("com.talnolix.balkisee.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589648_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.talnolix.balkisee.extra.TITLE", title);
                        }
                        // The load intent for Audio589648_playlist.json is attached as a
                        // PendingIntent extra of the play intent.
                        Intent loadIntent = Audio589648_PlaylistManager.createLoadIntent(this, "Audio589648_playlist.json");
                        playIntent.putExtra("com.talnolix.balkisee.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent could be created, a toast reports that the audio
                        // service could not be started and no download begins.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.talnolix.balkisee.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talnolix.balkisee.extra.FROM_URI", clickedItem.url);
                                downloadIntent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            // Leaving the switch with break, rather than return, sends this action
                            // through the analytics calls at the end of the method.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // A download without playback: the bound service is called directly, otherwise a
            // DOWNLOAD intent is sent with AUTOPLAY false and no play intent.
            case TRACK_CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.streamInfo.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(clickedItem.url);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.talnolix.balkisee.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.talnolix.balkisee.extra.FROM_URI", clickedItem.url);
                        serviceIntent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            }
            case TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; when it is not bound, the choice is
                // consumed and nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem currItem = playlist.getItem(position);
                    if (currItem != null) {
                        audioCacheService.cancelDownload(currItem.url);
                        return true;
                    }
                }
                return true;
            }
            // Play and resume share one path through playTrack, followed by the analytics calls
            // after the switch.
            case TRACK_CONTEXT_MENU_PLAY:
            case TRACK_CONTEXT_MENU_RESUME: {
                playTrack(position);
                break;
            }
            case TRACK_CONTEXT_MENU_PAUSE: {
                // Pause applies only when this screen's playlist is the one the service holds and
                // the chosen row is its current track; otherwise the choice is consumed without
                // effect.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    // startIndex and playOnLoad are reset before the pause action is sent, the
                    // same preparation playTrack does before a play.
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            case TRACK_CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            // For the service's current track this seeks to 0 and clears the stored cache
            // progress. For any other track only the cache progress is cleared, which needs the
            // cache service. Either change sets requiresUpdate so the list redraws the row.
            case TRACK_CONTEXT_MENU_RESET: {
                if (audioService != null && playlist != null) {
                    boolean requiresUpdate = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                        }
                        requiresUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                        requiresUpdate = true;
                    }
                    if (requiresUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy through the bound service, or through a DELETE intent to
            // AudioCacheService when not bound.
            case TRACK_CONTEXT_MENU_DELETE: {
                if (playlist != null) {
                    AudioItem currItem = playlist.getItem(position);
                    if (currItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(currItem.url);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.talnolix.balkisee.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        serviceIntent.putExtra("com.talnolix.balkisee.extra.FROM_URI", currItem.url);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Report analytics event for playback started from the context menu
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }
    //endregion

    //region Dialog methods

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the legacy showDialog and onCreateDialog mechanism: 2 is the finished info dialog
     * and 3 is the progress dialog shown while info is fetched.
     */
    private static final int TRACK_INFO_DIALOG_PROGRESS = 3;

    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog so a rotation keeps the description in place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, drawn by onPrepareDialog and saved and
     * restored across recreation; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog; onPrepareDialog looks up every section in it, so it must come
     * from the same dialog instance.
     */
    private View trackInfoView;
    /**
     * Set true by showTrackInfo just before showDialog and false when the info dialog is dismissed
     * with OK or cancelled; onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The platform calls this the first time an id is shown and reuses the dialog afterwards. That
     * is why the progress dialog is dropped with removeDialog once it is done, so the next lookup
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {

                // Inflate dialog layout for track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Create a dialog to display track info
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag here keeps a later recreation from reopening
                                // the dialog from saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case TRACK_INFO_DIALOG_PROGRESS: {

                // Create a progress status dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back or an outside touch while fetching cancels the running task and clears
                // pendingItem, so the lookup is not saved and restarted on recreation. The dialog
                // is then removed so a later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {

                            // Cancel a pending metadata task, if one is running
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The same listener is attached to both buttons; it tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. The cancel listener covers back and outside touches,
     * which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okOnClickListener)
                .setNegativeButton(android.R.string.cancel, okOnClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Runs before every showing of a dialog, so this is where the cached info dialog gets the
     * current trackInfo values.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The view check covers a prepare call before onCreateDialog has inflated the
                // layout.
                if (showingTrackInfo &&
                        trackInfoView != null) {

                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown or hidden together.
                    // GONE, rather than INVISIBLE, lets the sections below move up into the freed
                    // space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album follows the same visibility rule as artist.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year follows the same visibility rule.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // The stream statistics block built by fillTrackInfo; it is empty for
                    // non-stream tracks, so this section stays hidden for them.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Only the description can be long, so the saved scroll offset is reapplied
                    // only when it is visible.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; scrolling before layout has no content height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case TRACK_INFO_DIALOG_PROGRESS: {
                // Copied into a final local so the listener below can reach the item after
                // pendingItem has been cleared.
                final AudioItem clickedItem = pendingItem;
                if (clickedItem != null) {
                    boolean isLiveStream =  clickedItem.streamInfo.isLive();

                    // Handle live streaming station
                    if (isLiveStream) {

                        // If file hasn't changed, re-display it immediately
                        if (isNewHtml(clickedItem.url)) {
                            // isNewHtml is false when the URL equals lastHtml, which showTrackInfo
                            // sets after a live stream returned ShoutcastInfo.empty(). A stream
                            // already known to give no statistics skips MetadataTask and shows the
                            // dialog right away; any other live URL is queried.
                            pendingItem = clickedItem;

                            // Start an asynchronous task
                            MetadataTask task = new MetadataTask(new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                    // The listener shows clickedItem; the task reports only the
                                    // stream info.
                                    showTrackInfo(clickedItem, shoutcastInfo);
                                }
                            });
                            // Stored before execute so a cancel from the progress dialog can reach
                            // the task.
                            pendingTask = task;
                            task.execute(new String[]{clickedItem.url});
                        }
                        else {

                            // Just show the html dialog
                            showTrackInfo(clickedItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = clickedItem;

                        // Determine if the track is local to app or app cache
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(clickedItem, shoutcastInfo);
                            }
                        };
                        // App assets are read through an AssetFileDescriptor, other tracks through
                        // their URL. The asset path is the playlist folder joined to the item URL:
                        // folder "tracks" and URL "a.mp3" open "tracks/a.mp3", while a null or
                        // empty folder opens "a.mp3" as is.
                        if (clickedItem.isAsset()) {

                            // Create an asynchronous task to get track info
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {

                                // Get track info for local track
                                String localPath = clickedItem.url;
                                String folder = playlist.folder;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    localPath = folder + "/" + localPath;
                                }
                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed in the package.
                                AssetFileDescriptor afd = getAssets().openFd(localPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the pending state is cleared at once and the dialog
                                // swap is posted, showing the info with no stream statistics.
                                pendingTask = null;
                                pendingItem = null;

                                // Just show the html dialog
                                if (handler != null) {
                                    // Posted to the handler so the progress dialog is removed
                                    // after the current showDialog call has finished preparing it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Hide the progress dialog
                                            removeDialog(TRACK_INFO_DIALOG_PROGRESS);

                                            showTrackInfo(clickedItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {

                            // Create an asynchronous task
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{clickedItem.url});
                        }
                    }
                }
                else {
                    // With no pending item, for example after a recreation that saved none, the
                    // progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Hide the progress dialog
                                removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    //endregion

    //region Broadcast receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless isPlaybackActive reports that the service holds this
         * screen's playlist, so events about another screen's playlist never touch this UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }
            else
            if ("com.talnolix.balkisee.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.talnolix.balkisee.extra.STATE");
                intent.getIntExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, which throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Preparing shows the pause button, stops any blinking, resets the
                        // position to 0:00 and takes the title from the service.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // A null title or one already reading no_track is left alone; any other
                        // title is blanked.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlayerUi sets duration, position and title and restarts the
                        // one-second progress updates.
                        updatePlayerUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and makes the elapsed time blink through
                        // blinker.
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.talnolix.balkisee.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlayerUi sets from getDuration.
                    int position = intent.getIntExtra("com.talnolix.balkisee.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.talnolix.balkisee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.talnolix.balkisee.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label. While the service is stopped and the
                // title shows something other than no_track, incoming text is replaced by "" so a
                // stopped player keeps a blank title.
                if (text == null ||
                        text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else
            if ("com.talnolix.balkisee.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("com.talnolix.balkisee.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String error = intent.getStringExtra("com.talnolix.balkisee.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for it.
     */
    private static boolean isCachedFile(Audio589648 activity, String filename) {
        return activity.audioCacheService != null &&
                filename != null &&
                filename.length() > 0 &&
                new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk, the network state and
     * the service's current track, off the main thread. The activity field must be set before
     * execute. The Boolean result says whether any entry changed, and onPostExecute uses it to
     * redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio589648 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                // Keeping cached files requires Wi-Fi, while starting queued downloads needs only
                // some network.
                boolean cacheAllowed = NetworkState.isWifiConnected();
                boolean downloadAllowed = NetworkState.isAvailable();
                // With the service bound the loop also updates play states; without it, the second
                // loop below handles only pinned and downloaded entries.
                if (activity.audioService != null) {
                    boolean matched = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the playlists differ, AudioItem.empty() stands in for the current item,
                    // so trackIsCurrent compares each track against that placeholder.
                    AudioItem current = matched ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n &&
                            !isCancelled(); ++i) {
                        AudioItem currItem = activity.playlist.getItem(i);
                        if (currItem != null) {
                            String trackUrl = currItem.url;
                            boolean trackIsCurrent = currItem.isSameTrack(current);
                            if (activity.audioCacheService.contains(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // A pinned entry is marked not completed when Wi-Fi is off or its
                                // file is gone.
                                if (cacheItem.pinned) {
                                    if (!cacheAllowed ||
                                        !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(trackUrl, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry stays completed only with Wi-Fi
                                    // and an existing file, and is reset to NONE otherwise; both
                                    // outcomes mark the list dirty.
                                    if (cacheAllowed &&
                                        isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(trackUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // The state is read from the CacheItem fetched at the start of
                                // this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when a network is available,
                                // but only for downloadable, non-live tracks.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (currItem.isDownloadable() && !currItem.streamInfo.isLive()) {
                                        activity.audioCacheService.downloadFile(currItem.url);
                                    }
                                }
                                else
                                if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is set to STOPPED.
                                    if (!matched || !trackIsCurrent) {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped service leaves its entry as it
                            // is.
                            if (matched && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service there is no current track, so only the pinned
                    // and downloaded rules apply.
                    for (int i = 0, n = activity.playlist.size(); i < n &&
                            !isCancelled(); ++i) {
                        AudioItem currItem = activity.playlist.getItem(i);
                        if (currItem != null) {
                            String trackUrl = currItem.url;
                            if (activity.audioCacheService.contains(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.pinned) {
                                    if (!cacheAllowed ||
                                        !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(trackUrl, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed &&
                                        isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(trackUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the task was not cancelled, something changed and the view
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            if (!isCancelled() &&
                dirty &&
                activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the playlist left in the manager's static slot, reapply the
     * saved modes, merge it with the service and redraw the list; only LOADED saves it afterwards.
     * NOT_LOADED falls back to expanding, and an expanding error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either holds no playlist or holds one matching
                // the current one. Service null gives false, service playlist null gives true, a
                // matching playlist gives true, and a different one gives false.
                boolean wasPlaying = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));
                // The modes are read before the swap so the new playlist takes the user's current
                // choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio589648_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's current track over into the new list
                    // before the service receives it.
                    mergePlaylist(Audio589648.this, playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();
                    // Only a service already on this playlist is switched to the new instance.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update UI and blink the time while paused
                    updatePlayerUi();
                    // Blinking resumes when the service is paused on this playlist.
                    if (audioService != null &&
                            isPlaybackActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded playlist, the list is rebuilt through
                // expandPlaylist.
                expandPlaylist();
                return;
            } else if ("com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio589648_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(Audio589648.this, playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even if the manager left no playlist in its slot.
                stopRefreshProgress();
            } else if ("com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.talnolix.balkisee.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status that is not an
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expanding error ends the refresh animation; loading and saving
                        // errors are ignored here.
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talnolix.balkisee.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talnolix.balkisee.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //endregion

    //region Overridden activity methods

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The system write-settings screen returns no useful result code, so the grant is checked
        // again through canWriteSettings. When granted, the flow continues to the storage
        // permission with the saved code and position. When refused, both pending fields are
        // cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingSoundIndex != -1) {
                    requestSoundPermission(pendingPermRequest, pendingSoundIndex);
                }
            }
            else {
                pendingPermRequest = -1;
                pendingSoundIndex = -1;
            }
        }
        // The base class receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands the service this screen's playlist and starts at its current index, or at 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talnolix.balkisee.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, rewind is sent to it. Otherwise only the
                // playlist cursor moves back and the list redraws to show the new current row.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // The same rule as prev, with skip sent to the service or the cursor advanced with
                // AdvanceReason.MANUAL.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589648_activity_title);

        // Load the playback controls
        ViewStub musicControls = findViewById(R.id.music_controls);
        // The stub is inflated with the music_controls layout; setInflatedId(ViewStub.NO_ID) keeps
        // whatever id that layout's root declares.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View playView = musicControls.inflate();
            if (playView == null) {
                musicControls.setVisibility(LinearLayout.GONE);
            }
        }
        // The buttons are cached in fields because updatePlayControls toggles their visibility
        // often.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // To improve performance if the layout doesn't change
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        // Use a layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet resolved.
        if (appNameResId == -1) {
            // Resolved once and then kept in the field.
            appNameResId = AppLabel.getAppNameResId(this);
        }

        boolean infoDisplayed;
        // Restores what onSaveInstanceState wrote, under the same keys. infoDisplayed becomes true
        // when the info dialog was showing or a lookup was still pending, and that changes how the
        // playlist is loaded below.
        if (savedInstanceState != null) {
            infoDisplayed = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoDisplayed;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem lets the progress dialog, when the platform shows it again,
            // restart the lookup in onPrepareDialog.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoDisplayed = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is reapplied at once so the bar does not flash an empty title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags decide whether the refresh menu item exists and whether its animation
            // resumes when the menu is created.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            infoDisplayed = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. refreshList or onServiceConnected starts a
            // requested track and then resets this to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Restore playlist data if any
        if (!Audio589648_PlaylistManager.isLoadingOrExpanding(this)) {
            // Skipped while the manager is already loading or expanding, since its broadcast will
            // deliver the playlist. An expandable playlist is loaded from its saved file with a
            // maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms, or with 0 when a track info
            // dialog is being restored.
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio589648_track_types,
                                            R.array.Audio589648_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                loadPlaylist(!showingTrackInfo && !infoDisplayed ? 24 * 60 * 60 * 1000 : 0); // Set to 24 hours
            }
            else {
                // A non-expandable playlist is built straight from the resource arrays, with no
                // service round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used in expandPlaylist, so both routes build playlists under one
                // identity.
                builder.key = "Audio589648/playlist_1028702_879380_589648";

                // Load the built-in playlist metadata
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                                      R.array.Audio589648_track_files,
                                      R.array.Audio589648_track_titles,
                                      R.array.Audio589648_track_descriptions,
                                      R.array.Audio589648_track_types);

                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();

                // Remember the playlist class, for service events
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // With the manager busy, the expandable flags are recomputed only on a fresh start,
            // since a recreation restored them from the bundle; the spinner resumes if an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio589648_track_types,
                                                R.array.Audio589648_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio589648_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load live ads if present
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Save display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded in displayRotation; -1 remains when no display is available.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize theme color from the toolbar theme
        applyThemeColor(-1);
    }

    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist cursor moves even when nothing can be played. The item comes from the adapter,
     * so a position the adapter does not have, or an unbound service, sends nothing. After the
     * play intent the service is bound with the same intent if needed, or the UI is refreshed at
     * once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = trackAdapter != null ? trackAdapter.getItem(position) : null;
        if (item != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.talnolix.balkisee.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // Bind to service if necessary
            if (!serviceBound) {
                // Marking the bind as started stops onStart from binding a second time before the
                // connection arrives.
                bindStarted = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Prepare to add menu items to the menu.
        MenuInflater inflater = getMenuInflater();

        // Add menu items to the menu resource.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle share menu item
        if (showShareMenu) {
            // The share item is pinned to the toolbar with its share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is offered only when needRefresh is set. If a refresh was started before the
        // menu existed, refreshPending records that and the animation starts now.
        if (needRefresh) {
            // The reference is kept so startRefreshProgress and stopRefreshProgress can expand and
            // collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Return result
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a late metadata result from touching a destroyed activity; the pending
        // item and service reference are dropped with it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item left unhandled here goes to the base class; the method returns false only when
        // both decline it. The repeat items count as handled only with a playlist, and the shuffle
        // items never set handled, so their result comes from the base class.
        boolean handled = false;
        String message;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                message = "";
                // The share text is the service's title unless it is empty or reads no_track,
                // followed by the URL for a remote track. Without a service track, the playlist's
                // current item is formatted by describeTrack. The app name is the last
                // fallback.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    // For a remote current item the URL follows the title: a title "Song" and a
                    // URL u give the listening_to text for "Song", a space, then u. With no usable
                    // title, the message is the URL alone.
                    String title = audioService.getTrackTitle();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                // The stop entry counts as handled even when the service is not bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Save current list state before expanding the playlist
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        if (!handled &&
                !super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the list position and track current even if the process is
        // later killed.
        super.onPause();

        // Save list position and current track index so they can be restored 
        savePlaybackState();
        
        // Reset after the base pause; onRetainCustomNonConfigurationInstance sets it true when a
        // configuration change keeps the instance.
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Prepare shuffleMode submenu
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored shuffle mode so the menu reflects the
        // current choice.
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem sMenuItem = 
                        shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                                    R.id.shuffle_mode_off :
                                                    R.id.shuffle_mode_on);
                if (sMenuItem != null) {
                    sMenuItem.setChecked(true);
                }
            }
        }

        // Prepare repeatMode submenu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts with OFF so any mode other than ONE_TRACK or ALL_TRACKS checks the off
                // entry.
                int repeatOptionId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem rMenuItem = repeatMenu.findItem(repeatOptionId);
                if (rMenuItem != null) {
                    rMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults ) {
        // The code is the one passed to requestPermissions, so it selects the sound type, while
        // pendingSoundIndex still holds the track position. Both pending fields are cleared after
        // every result, granted or not and for any code, so an answer is never applied twice.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:{
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    setItemAsSound(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION:{
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    setItemAsSound(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM:{
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    setItemAsSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes this class did not issue go to the base class, though the pending fields
                // below are still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset request info
        pendingPermRequest = -1;
        pendingSoundIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status expands again and a SAVED
        // status reloads with the 86,400,000 ms age limit; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio589648_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is in progress, so a restored activity sees null otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is up; otherwise
        // the value from the last save is written again.
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from podcast preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind AudioService if not already bound
        if (!serviceBound && !bindStarted) {
            // bindStarted is set before bindService so a second onStart does not bind again while
            // the connection is still pending.
            bindStarted = true;
            Intent startIntent = new Intent("com.talnolix.balkisee.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver to update the UI on playback events
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and nulls the field, so there is one registration per start and stop cycle.
            IntentFilter filter = new IntentFilter("com.talnolix.balkisee.broadcast.STATE_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.POSITION_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.TRACK_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The constructor always returns an object, so this check always passes.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for ringtone set notifications
        if (setRingtoneReceiver == null) {
            // Ringtone results are received, though the receiver takes no action on them.
            IntentFilter filter = new IntentFilter("com.talnolix.balkisee.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talnolix.balkisee.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for playlist management notifications
        if (playlistReceiver == null) {
            // The filter covers the five PlaylistManagerReceiver actions.
            IntentFilter filter = new IntentFilter("com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update player UI if state is available
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Kick off a service to save the current playlist
        if (playlistExpandable &&
            !Audio589648_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache refresh is cancelled so it does not report back to a stopped activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind AudioService, also while its connection is still pending or after it was lost
        if (serviceBound || bindStarted) {
            // Both flags are cleared after unbinding, which lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindStarted = false;
        }

        // Unregister the receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up references
        titleView = null;
        // The seek bar reference is dropped, and the Stopped handler and updatePlayerUi look it up
        // again.
        seekBar = null;

        // Always stop animating progress spinner when stopping
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    //endregion

    //region Save and restore state

    boolean retainingInstance;

    /**
     * Stores the first fully visible row under "listIndex", using 0 when none is fully visible,
     * along with the playlist's playback state name and current index. refreshList scrolls back to
     * "listIndex". commit writes synchronously, so the values are on disk before the activity goes
     * further into the background.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // Save list position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Save player state and track index
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    //endregion

    //region Utility methods

    private static void mergePlaylist(Audio589648 activity, Playlist updateList) {
        // Gives the service the new playlist while keeping the service's track current in it. When
        // the service holds no playlist, the new one is set directly. When the service's playlist
        // is not the activity's current instance but matches the new list, the current index is
        // carried over. When it matches neither, the method returns and leaves the service
        // unchanged.
        if (activity.audioService != null &&
                updateList != null) {
            Playlist previousPlaylist = activity.audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.checkState();
                // A previous playlist that is the activity's own instance skips the index search
                // and only copies the playback state.
                if (!previousPlaylist.isSameAs(activity.playlist)) {
                    if (previousPlaylist.matches(updateList)) {

                        // Get current track index into the previous playlist
                        int previousTrackIndex = previousPlaylist.getCurrentIndex();

                        // If the track index is invalid or the items don't match
                        if (previousTrackIndex == -1 ||
                            !AudioItem.isSameTrack(previousPlaylist.getItem(previousTrackIndex), activity.audioService.getCurrentItem())) {

                            // Find the service's current track in the updated playlist
                            AudioItem current = activity.audioService.getCurrentItem();
                            if (current != null) {
                                previousTrackIndex = updateList.indexOf(current);
                                if (previousTrackIndex == -1) {
                                    previousTrackIndex = updateList.indexOf(current.url);
                                }
                            } else {
                                previousTrackIndex = -1;
                            }
                        }
                        // An index of -1, or one outside the new list, leaves the list's own
                        // current index in place.
                        if (updateList.isValidIndex(previousTrackIndex)) {
                            updateList.setCurrentIndex(previousTrackIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The new list takes the service's playback state so rows show the right status.
                updateList.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(updateList);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Non-empty stream info, compared by reference with ShoutcastInfo.empty(), puts the stream
     * description under the title and builds five statistic lines: status, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;

        // Shoutcast streams get their metadata listed
        if (info != null &&
            info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Title "T" with description "D" gives "T", two line separators, then "D"; an empty
            // description leaves just "T".
            trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getDescription()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem updatedItem, final ShoutcastInfo shoutcastInfo) {
        // The pending state is cleared at once, so a save before the posted work runs no longer
        // records a lookup in progress.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was created on the thread that built the activity, so the dialog work
            // runs there whichever thread the task listener used.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Hide the progress dialog
                    removeDialog(TRACK_INFO_DIALOG_PROGRESS);

                    fillTrackInfo(updatedItem, shoutcastInfo);
                    // A new dialog starts at the top rather than at a previously saved offset.
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // A live stream that gave no statistics is not queried again.
                    if (isNewHtml(updatedItem.url) && updatedItem.streamInfo.isLive() &&
                            shoutcastInfo == ShoutcastInfo.empty()) {
                        // Recording the URL makes the next info request for this stream show the
                        // dialog without querying it.
                        lastHtml = updatedItem.url;
                    }
                }
            });
        }
    }

    /**
     * Null gives false, and any URL other than lastHtml gives true: with lastHtml "a", "b" is new
     * and "a" is not.
     */
    private boolean isNewHtml(String url) {
        boolean isNewHtml = false;
        if (url != null &&
                !url.equals(lastHtml)) {
            isNewHtml = true;
        }
        return isNewHtml;
    }

    /**
     * Records the code and position first, because the dialog path and onRequestPermissionsResult
     * both read them later. With storage permission already granted, the sound is set immediately
     * and the pending fields are cleared. Otherwise a rationale dialog or a direct request
     * follows, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestSoundPermission(int requestCode, int position) {
        pendingPermRequest = requestCode;
        pendingSoundIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses the stored pendingPermRequest as its
                                        // code, so the result callback can tell the sound type.
                                        ActivityCompat.requestPermissions(Audio589648.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears both pending fields so no later result
                                        // acts on them.
                                        pendingPermRequest = -1;
                                        pendingSoundIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingSoundIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The code picks the RingtoneManager type to apply.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermRequest = -1;
            pendingSoundIndex = -1;
        }
    }

    private void setItemAsSound(int position, int type) {
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range position yields null, which shows the could-not-get-item toast.
                AudioItem clickedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (clickedItem != null) {
                    // Live streams cannot become system sounds.
                    if (clickedItem.streamInfo.isLive()) {
                        Toast.makeText(Audio589648.this, 
                                       getString(R.string.unable_to_set_live_stream, 
                                       getSoundTypeName(type)), 
                                       Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // A ringtone needs a phone radio, while notification and alarm sounds are
                        // allowed on any device.
                        if (hasTelephony() ||
                                type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder used to
                            // resolve asset paths, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talnolix.balkisee.SetRingtoneService.AUDIO_ITEM", clickedItem);
                            intent.putExtra("com.talnolix.balkisee.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.talnolix.balkisee.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);

                        }
                        else {
                            Toast.makeText(this, 
                                           R.string.unable_to_set_ringtone_on_wifi, 
                                           Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                } else {
                    Toast.makeText(Audio589648.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio589648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value; the
     * callers in this class pass only those three.
     */
    private String getSoundTypeName(int type) {
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(typeName);
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available, and a phone type of
        // PHONE_TYPE_NONE gives false.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // The write-settings grant exists from API 23 on; older versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Saves the code and position, then asks for confirmation. OK opens the system write-settings
     * screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult continues from
     * there. Cancel, back or an outside touch clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermRequest = requestCode;
        pendingSoundIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                permissionIntent.setData(Uri.parse("package:com.talnolix.balkisee"));
                                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermRequest = -1;
                                pendingSoundIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingSoundIndex = -1;
                    }
                });
    }
    //endregion

    // Set in AppBar for playlist refresh support
    private MenuItem refreshMenuItem;
    /**
     * True only for expandable playlists; it decides whether the refresh menu item is kept, and it
     * is saved across recreation.
     */
    private boolean needRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced by the manager's list on load or expand and by the service's instance in
     * onServiceConnected when the two match.
     */
    private Playlist playlist;

    /**
     * Also saved across recreation; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * A request to start the playlist from its first track once the service is ready; refreshList
     * and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    private boolean refreshPending;

    /**
     * Also clears refreshPending, so a later menu creation does not start the animation again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Without a menu item yet, refreshPending records the request so that onCreateOptionsMenu
     * can start the animation later. The flag is also saved across recreation.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * The adapter is created once and afterwards only given the current playlist, which keeps the
     * RecyclerView's existing adapter. The list then scrolls to the row savePlaybackState stored.
     * Finally any autoplay request is served when the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(Audio589648.this,
                                                         Audio589648.this,
                                                         Audio589648.this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio589648));
        } else {
            TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int scrollIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Start a requested track unless the service is busy with this playlist
        if (playlist != null &&
                audioService != null) {

            // If an autostart track has been requested, it takes precedence
            if (autoPlayTrack >= 0) {
                // A requested track starts only when the service is stopped, or paused on another
                // playlist, so active playback on this list is not interrupted. The request is
                // consumed whether it started or not.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                        !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            // Otherwise, start the playlist if requested
            else {
                // Without a pending start the method returns before autoPlayPending is cleared,
                // which has no effect since it is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                        !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preferences file named for the audio activity, holding REPEAT_MODE and PLAYLIST_MODE; any
     * code that opens the same name shares these values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.talnolix.balkisee.AudioActivity", Context.MODE_PRIVATE);
    }

    private void applyThemeColor(int themeColor) {
        // -1 asks for the color to come from the toolbar theme's primary text color. If no toolbar
        // theme is set, the previous themeColor stays.
        if (themeColor == -1) {
            int iconTheme = ThemeUtils.getToolbarThemeResId(this, R.attr.toolbar_theme);
            if (iconTheme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, iconTheme));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        // iconColor starts as the theme color and, with a toolbar theme, becomes the secondary
        // color derived from it. It tints the shuffle and repeat icons in their off state.
        iconColor = this.themeColor;
        int iconTheme = ThemeUtils.getToolbarThemeResId(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            iconColor = ThemeUtils.deriveSecondaryColor(ThemeUtils.createThemedContext(this, iconTheme), this.themeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores the mode name
     * under REPEAT_MODE. A null or empty message shows no toast, which is how the menu path stays
     * quiet.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name wins, defaulting to OFF when none is stored, and valueOf throws for a stored
     * name that is not a RepeatMode. The playlist, service and OFF fallbacks are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * OFF uses the plain repeat icon in iconColor, and ONE_TRACK the repeat-one icon in
     * themeColor. For ALL_TRACKS the colorPrimary filter set first is replaced by the themeColor
     * filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = themeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColorAttr(
                            Audio589648.this,
                            R.attr.colorPrimary
                    ));
                    tintColor = themeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works like getRepeatMode, with the name stored under PLAYLIST_MODE and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shuffles the activity's playlist on SHUFFLE. The service's playlist gets the same mode, but
     * is shuffled only when it is not contentEquals to the activity's list or when there is no
     * activity list. The mode is then stored and the icon updated.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                        !audioServicePlaylist.contentEquals(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in iconColor. SHUFFLE keeps the current drawable and tints
     * it with themeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = iconColor;
                    break;
                }
                case SHUFFLE: {
                    tintColor = themeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A single Toast is reused, so quick toggles replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio589648.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to read Audio589648_playlist.json if it is newer than maxAgeMillis; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.talnolix.balkisee.Audio589648.PlaylistManager.action.LOAD", null, this, Audio589648_PlaylistManager.class);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILENAME", "Audio589648_playlist.json");
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used, so the request is not tied to this activity instance.
        Intent intent = new Intent("com.talnolix.balkisee.Audio589648.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589648_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio589648/playlist_1028702_879380_589648";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // Remember the playlist class, for service events
        builder.ownerClassName = getClass().getName();

        // Hand the empty playlist to the playlist manager for expanding
        Audio589648_PlaylistManager.setLoadedPlaylist(builder.build());

        // The resource array ids tell the manager where the files, titles, descriptions and types
        // come from. After expanding, it saves to the named file and broadcasts PLAYLIST_EXPANDED.
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589648_track_files);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589648_track_titles);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589648_track_descriptions);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589648_track_types);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILENAME",
                "Audio589648_playlist.json");
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Kick off the service to expand the playlist
        startService(intent);

        // Animate the refresh menu item while expanding
        startRefreshProgress();
    }

    /**
     * Hands the current playlist over through the same static slot and sends only the file name in
     * the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talnolix.balkisee.Audio589648.PlaylistManager.action.SAVE", null, this, Audio589648_PlaylistManager.class);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILENAME", "Audio589648_playlist.json");
        Audio589648_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Flips on every blinker tick, so the elapsed time alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Each run toggles the current-time view; stopBlinking stops the blinker and leaves the view
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Adds the album, artist and year in parentheses when present. Title "T", no album, artist "B"
     * and year "1999" give "T (B, 1999)". Remote items get a space and the URL appended. With no
     * title the URL alone is used, and with neither the message is empty. The result is always
     * passed through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                    title.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String yearString = item.year;
                boolean hasAlbum = albumTitle != null &&
                        albumTitle.length() > 0;
                boolean hasArtist = artistName != null &&
                        artistName.length() > 0;
                boolean hasYear = yearString != null &&
                        yearString.length() > 0;
                if (hasAlbum ||
                        hasArtist ||
                        hasYear) {
                    String albumAndArtistString = title + " (";
                    if (hasAlbum) {
                        albumAndArtistString += albumTitle;
                        if (hasArtist) {
                            albumAndArtistString += ", " + artistName;
                        }
                        if (hasYear) {
                            albumAndArtistString += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        albumAndArtistString += artistName;
                        if (hasYear) {
                            albumAndArtistString += ", " + yearString;
                        }
                    } else if (hasYear) {
                        albumAndArtistString += yearString;
                    }
                    title = albumAndArtistString + ")";
                }
                message = item.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + item.url :
                        title;
            } else if (item.url != null &&
                    item.url.length() > 0) {
                message = item.url;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * The URL of the last live stream that gave no statistics. It is saved under "LastBad7Html"
     * and compared by isNewHtml. volatile makes a write by one thread visible to reads on another.
     */
    volatile String lastHtml;

    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 in both fields means no sound request is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingSoundIndex = -1;
    private StreamType playerType = StreamType.STREAM;

    private TextView titleView;
    /**
     * Mirrors the last title set through setTrackTitle, even before the view exists; it is saved
     * across recreation and compared against no_track in several places.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * The text is stored before the view lookup, so statusText stays current even when the layout
     * has no title view.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * True only with a bound service and a local playlist matching the service's playlist; it is
     * the gate for most UI updates and service commands.
     */
    private boolean isPlaybackActive() {

        // Only playlist equality is checked
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayerUi() {

        // Looked up on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, which puts the positions from the
                    // service and the POSITION_CHANGED extra on the same scale.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when there is none yet or it
                    // reads no_track, so an error message already shown is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String currentTime = "0:00";
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows 0:00 and an empty bar.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        totalTime = TimeFormatter.format(totalPosition);
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        // Starts the one-second loop of progressRunnable, which keeps reposting
                        // itself while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, so the progress updates from the service do
                // not loop back into seekTo. The time label follows the drag even when playback is
                // not active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser &&
                                audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                // With no active playback the bar is disabled and cleared, the title shows
                // no_track and the list redraws to drop any row status.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                String timeText = "0:00";
                setCurrentTimeText(timeText);
                setTotalTimeText(timeText);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Update the track status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only while playing on this screen's playlist; exactly one of the two
     * buttons is visible.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showPause = isPlaying &&
                isPlaybackActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    private void stopBlinking() {
        // Runs only once the current-time view has been found; it then stops the blinker and makes
        // the time visible again.
        if (blinker != null &&
                currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    private int toolbarColor;
    /**
     * Starting value for both colors until applyThemeColor resolves the theme.
     */
    private int themeColor = -536870913;
    private int iconColor = -536870913;
    /**
     * bindStarted is set when bindService is called and serviceBound when the connection arrives.
     * onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound;
    private boolean bindStarted;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service comes from the binder's reference; the later steps check audioService
            // for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update UI and blink the time while paused
            updatePlayerUi();
            if (audioService != null &&
                    isPlaybackActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            /*
             * Set the playlist and resume UI after re-creation
             */
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives this screen's list without
                // starting playback.
                if (audioPlaylist == null ||
                    audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.matches(audioPlaylist)) {
                    // A matching service playlist replaces the local instance, so both sides share
                    // the list, its current index and its modes.
                    playlist = audioPlaylist;

                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);

                    // Set the adapter's playlist, which may have been restored
                    TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.setPlaylist(audioPlaylist);
                    }
                }

                // A requested track takes precedence over starting the playlist from the top, and
                // both requests are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed now that getShuffleMode and getRepeatMode can fall back to
            // the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Only serviceBound is cleared; bindStarted stays set, so onStart does not bind again
            // while onStop still unbinds.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Binding loads the shared audio_cache.dat and merges it, then switches the service to
            // this screen's own Audio589648_cache.dat file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Save audio caches in application-specific files
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.switchTo("Audio589648_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            cacheBound = false;
            // The cache connection state is dropped together with the connection.
            cacheConnectionState = null;
        }
    };
    private boolean cacheBound;
    /**
     * The running cache refresh, cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheTask;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheConnectionState cacheConnectionState;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Each flag enables one context menu entry, and onContextItemSelected checks it again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown or removed.
     */
    private boolean showShareMenu = true;

    /**
     * Created when the activity is constructed, so posted work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Pushes the service position into the bar and time label and reposts itself every 1000 ms
     * while playing. A position of -1 shows 0:00, and the bar clamps -1 to 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);

                    String timeText = TimeFormatter.format(progress);

                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(progress);

                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Track requested for autoplay by the launching intent
    private int autoPlayTrack = -1;
    /**
     * The display rotation recorded in onCreate; -1 remains when no display was found.
     */
    private int displayRotation = -1;

}
