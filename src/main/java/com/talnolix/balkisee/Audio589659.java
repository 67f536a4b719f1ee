/*
 * Drives an audio playlist screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback, and keeps the seek bar, title, time labels and the play, pause, shuffle and repeat
 * controls in step through local broadcasts. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio589659_PlaylistManager, whose broadcasts swap in the new
 * list and merge it with what the service plays. Track context menus set sounds after a
 * settings-then-storage permission chain, share text, show a track info dialog fed by background
 * metadata tasks, and start cache downloads. onStart binds and registers receivers, and onStop
 * saves, unbinds and unregisters.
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
 * Implements the click, track-click and track-context-menu callbacks itself, so the same instance
 * is passed three times to TrackListAdapter in refreshPlaylistView. Most state lives in fields
 * shared between lifecycle callbacks, broadcast receivers, service connections and posted
 * runnables, all of which run on the main thread except PlaylistCacheTask.doInBackground.
 */
public class Audio589659 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
    private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the "material" parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    /**
     * Stays -1 until onCreate resolves the app name resource; the share actions pass it to
     * AppLabel.getAppName for the fallback "listening to" text.
     */
    int appNameResId = -1;

    /**
     * Set from onToolbarSwatchReady when the toolbar palette gives a background colour, and
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Sound request waiting on a permission step: the code is 1 for ringtone, 2 for notification
     * and 3 for alarm, and the index is a playlist position. Both are -1 when nothing is pending.
     * They are set before any dialog or system request so that the dialog buttons,
     * onActivityResult and onRequestPermissionsResult can finish or drop the same request.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundIndex = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

	private boolean playlistExpandable;

    private Toast toast = null;
    
    /**
     * Both colours start out equal; applyThemeColors replaces them from the toolbar theme or
     * swatch, with the inactive one faded for the shuffle and repeat indicators.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true when the connection arrives. bindRequested turns true as soon as
	 * bindService is called, so a second onStart or playTrackAt does not bind again before the
	 * connection is delivered. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindRequested = false;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready; cleared in
	 * onCreate and after it is used.
	 */
	private boolean playFirstPending;
	
	/**
	 * needRefresh keeps the refresh menu item for expandable playlists. refreshPending records
	 * that the refresh spinner was asked for before the menu existed, so onCreateOptionsMenu can
	 * show it later. Both survive configuration changes through the instance state bundle.
	 */
	private boolean needRefresh;
	private boolean refreshPending;
	private MenuItem refreshItem;
	
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnectionState cacheConnectionState;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Switches for the per-track context menu entries; onCreateTrackContextMenu adds an entry only
	 * when its flag is set, and onContextItemSelected checks the flag again before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Blinks the current-time label while playback is paused: each tick flips its visibility and
     * the flag, so the label alternates between shown and hidden. stopBlinking halts it and forces
     * the label visible.
     */
    private boolean blinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Last text put in the title view. It is kept even when the view is missing, saved in the
     * instance state, and compared with the "no track" string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    
    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY = 3;

    /**
     * Created with the activity on the main thread, so runnables posted here from metadata
     * callbacks run on the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    
    /**
     * Polls the service once a second. Each run reads the position, moves the seek bar and the
     * current-time label, and reposts itself after 1000 ms only while the service is playing, so
     * polling ends by itself on pause or stop and updatePlaybackUi starts it again. For example, a
     * position of 65000 ms is passed to TimeFormatter for the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    
                    // A position of -1 means the service has none to report, so the label falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * played once the service connects or the playlist view is refreshed, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for a track: the title, then artist, album and year in parentheses,
     * joined by ", " and leaving out empty parts. For example, title "Song" with only album "Live"
     * gives "Song (Live)", and artist "A" with year "Y" gives "Song (A, Y)". A remote item also
     * gets a space and its URL appended. Without a title only the URL is used, and the result is
     * always passed through the listening_to format.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                StringBuilder s = new StringBuilder(item.title);
                String info1 = item.artist;
                String info2 = item.album;
                String info3 = item.year;
                
                boolean hasInfo1 = (info1 != null && info1.length() > 0);
                boolean hasInfo2 = (info2 != null && info2.length() > 0);
                boolean hasInfo3 = (info3 != null && info3.length() > 0);

                // The parentheses are added only when at least one of the three details is
                // present, so a bare title stays as it is.
                if (hasInfo1 || hasInfo2 || hasInfo3) {
                    s.append(" (");
                    
                    if (hasInfo1) {
                        s.append(info1);
                        
                        if (hasInfo2) {
                            s.append(", " + info2);
                        }
                        
                        if (hasInfo3) {
                            s.append(", " + info3);
                        }
                    } else if (hasInfo2) {
                        s.append(info2);
                        
                        if (hasInfo3) {
                            s.append(", " + info3);
                        }
                    } else if (hasInfo3) {
                        s.append(info3);
                    }
                    
                    s.append(")");
                }
               
                nowPlaying = s.toString();
                
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    
                    nowPlaying += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                nowPlaying = item.url;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * Final step of the set-sound chain, after write-settings access. With storage write
     * permission it applies the sound at once; otherwise it shows a rationale dialog or asks the
     * system directly. Either way the result reaches onRequestPermissionsResult under the same
     * request code.
     */
    private void applySoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundIndex = position;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
            case 1:
                // Set as ringtone
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // Set as notification sound
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Set as alarm sound
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            // Cleared only when the sound was applied here; on the permission paths the pending
            // values stay set so that the permission result can still find the track.
            pendingRequestCode = -1;
            pendingSoundIndex = -1;
        } else {
            // The rationale dialog appears only when the platform says the user has denied the
            // permission before; its OK button repeats the system request and cancel or back drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestCode so that
                                    // onRequestPermissionsResult maps the grant back to ringtone,
                                    // notification or alarm.
                                    ActivityCompat.requestPermissions(Audio589659.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingSoundIndex = -1;
                                    break;
                                }
                            }
                    
                        },
                        
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis limits how
     * old that file may be, and onCreate passes 0 when track info is being restored. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast at PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.talnolix.balkisee.Audio589659.PlaylistManager.action.LOAD", null, this, Audio589659_PlaylistManager.class);
        loadIntent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILENAME", "Audio589659_playlist.json");
        loadIntent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    
    /**
     * The metadata task running behind the busy dialog and the track it was started for. The busy
     * dialog's cancel and onDestroy cancel the task, and pendingItem is saved in the instance
     * state so a recreated activity knows a track info request was in progress.
     */
    PendingTask pendingTask;
    AudioItem pendingItem;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and they are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;
    
    /**
     * Vertical scroll offset of the track info dialog, read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    
    /**
     * URL of the last live stream that gave no statistics. Track info for that same URL skips the
     * network fetch, and the value is saved in the instance state under "LastBad7Html".
     */
    volatile String lastHtml;
    
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and onCreate
     * uses it to choose the maximum playlist age.
     */
    boolean showingTrackInfo;
    
    /**
     * Result callback for all three metadata tasks. It clears pendingTask and pendingItem first,
     * so a later busy-dialog cancel or onDestroy no longer touches the finished task. The dialog
     * work is posted to uiHandler so it runs on the main thread whichever thread delivers the
     * result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        
        if (uiHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String shoutcast = "";

                    // The busy dialog goes first so that the track info dialog replaces it rather
                    // than opening on top of it.
                    removeDialog(DIALOG_BUSY);
                    
                    // Compared by reference, so only the exact instance from ShoutcastInfo.empty()
                    // counts as having no data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        
                        // Any stream description follows the title after a blank line, for example
                        // "Radio" then an empty line then "Late show".
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of stream statistics: online status, current and unique
                        // listeners, peak, maximum, then bitrate.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
                                sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + 
                                sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + 
                                sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + 
                                sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    
                    // Artist, album and year are cleared on each call, so those dialog sections
                    // stay hidden; only title, stream statistics and the item's description can
                    // appear.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog makes the activity call onPrepareDialog, which copies the fields
                    // above into the dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    
                    // A live stream that gave no statistics is not queried again.
                    if (isHtmlChanged(item.url) && item.streamInfo.isLive() && info == ShoutcastInfo.empty()) {
                        lastHtml = item.url;
                    }
                }
            };
            
            uiHandler.post(r);
        }
    }

    /**
     * Paints the shuffle indicator: SHUFFLE keeps the current drawable and uses the active colour,
     * while SEQUENTIAL and any other mode reset the icon and use the inactive colour.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        
        if (ib != null) {
            int iconColor = inactiveIconColor;
            
            switch (mode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = inactiveIconColor;
                break;
            case SHUFFLE:
                iconColor = activeIconColor;
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = inactiveIconColor;
                ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    
                return;
            }
            
            ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, repaints
     * the indicator, saves the mode as "PLAYLIST_MODE" and shows an optional toast. Turning
     * shuffle on reorders the activity's list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = (audioService != null ? audioService.getPlaylist() : null);

        if (p != null) {
            p.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list has the same contents as the one just shuffled, it is
                // not reshuffled, which keeps one shuffle per toggle; a list with other contents
                // is reshuffled.
                boolean hasSameItems = (playlist != null ? p.contentEquals(playlist) : false); 

                if (!hasSameItems) {
                    p.shuffle();
                }
            }
        }
        
        updateShuffleButton(mode);
        
        // getShuffleMode reads this value back, so the mode outlives the activity and is applied
        // to any playlist loaded or expanded later.
        SharedPreferences prefs = getAppPreferences();
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Paints the repeat indicator: ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain
     * repeat icon, both in the active colour, while OFF and any other mode get the plain icon in
     * the inactive colour.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        
        if (image != null) {
            int iconColor = inactiveIconColor;
            
            switch (mode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = inactiveIconColor;
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconColor = activeIconColor;
                break;
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                iconColor = activeIconColor;
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = inactiveIconColor;
                
                image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    
                return;
            }
            
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, repaints the indicator,
     * saves it as "REPEAT_MODE" for getRepeatMode and shows an optional toast. The menu items pass
     * a null text, so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatButton(mode);

        SharedPreferences prefs = getAppPreferences();
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Shows pause while playing and play otherwise, but only counts as playing when the service is
     * on this activity's playlist. For example, a service playing another screen's list leaves the
     * play button here visible. The buttons are looked up lazily because onStop never clears them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingPodcastCurrentPlaylist());
        
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastHtml. A null URL gives false, so a live item
     * without a URL is never fetched and gets empty stream info at once.
     */
    private boolean isHtmlChanged(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * First step of the set-sound chain when the app may not change system settings. OK opens this
     * app's page in the system write-settings screen with request code 50, and onActivityResult
     * then resumes with the stored code and index; cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingSoundIndex = position;
        
        final String settingsMsg = getString(R.string.write_settings_permission_request);
        
        showPermissionDialog(
                settingsMsg,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.talnolix.balkisee"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingSoundIndex = -1;
                            break;
                        }
                    }
            
                },
                
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundIndex = -1;
                    }
                }
        );

    }

    /**
     * Hands a freshly loaded list to the service without losing its place. When the service holds
     * another list object that matches the fresh one, the current track is carried over: the
     * service list's index is used if it still points at the playing item, otherwise the playing
     * item is searched in the fresh list by item and then by URL. When the service's list matches
     * neither, the method returns and the service keeps its list. The service's playback state is
     * copied before the swap.
     */
    private void mergePlaylist(Playlist freshPlaylist) {
        if (audioService != null && freshPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            
            if (p != null) {
                Playlist.checkState();
            
                if (!p.isSameAs(playlist)) {
                    if (!p.matches(freshPlaylist)) {
                        return;
                    }
                    
                    int index = p.getCurrentIndex();
                    
                    // For example, if the service list says index 4 but item 4 is not what is
                    // playing, the search may find the playing item at index 2 of the fresh list,
                    // and that index is applied; only a valid index is applied, otherwise the
                    // fresh list keeps its own.
                    if (index == -1 || !AudioItem.isSameTrack(p.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        
                        AudioItem item = audioService.getCurrentItem();
                        
                        if (item != null) {
                            index = freshPlaylist.indexOf(item);
                            
                            if (index == -1) {
                                index = freshPlaylist.indexOf(item.url);
                            }
                        }
                    }
                    
                    if (freshPlaylist.isValidIndex(index)) {
                         freshPlaylist.setCurrentIndex(index);
                    }
                }
                
                freshPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(freshPlaylist);
            // The start index is reset on every hand-over, as the other places that give the
            // service a playlist also do.
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused, so quick repeated actions such as toggling shuffle replace the
     * text shown instead of queuing several toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Keeps statusText in step with the title view; the view is looked up lazily and is cleared in
     * onStop and playTrackAt.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Derives the control colours. A value of -1 takes the contrast colour of the toolbar theme,
     * any other value is used as the active colour, and the inactive colour is a fade of the
     * toolbar colour toward the active one when a toolbar theme exists. Playback buttons, title
     * and time labels get the active colour; shuffle and repeat start with the inactive one until
     * their update methods repaint them.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.getToolbarThemeResId(this, R.attr.toolbar_theme);
            
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.contrastColor(ThemeUtils.resolveColorRes(this, toolbarTheme));
                activeIconColor = iconColor;
            }
        } else {
            activeIconColor = iconColor;
        }

        // Without a toolbar theme the inactive colour stays equal to the active one, so the
        // indicators then look the same whether on or off.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getToolbarThemeResId(this, R.attr.toolbar_theme);
        
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.fade(ThemeUtils.resolveColorRes(this, toolbarTheme), activeIconColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position holds an item, that the item is not a live stream and, for ringtones only, that the
     * device has phone service; each failure ends with a toast. Otherwise SetRingtoneService does
     * the work from the item, the playlist folder and the ringtone type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                
                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        // A live stream can't be used as a sound.
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, soundTypeName);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        
                        return;
                    }

                    // Notification and alarm sounds are still allowed on a device without
                    // telephony; only the ringtone is refused.
                    if (!hasPhoneService()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    
                    // The result comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent startIntent = new Intent(this, SetRingtoneService.class);

                    startIntent.putExtra("com.talnolix.balkisee.SetRingtoneService.AUDIO_ITEM", item);
                    startIntent.putExtra("com.talnolix.balkisee.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("com.talnolix.balkisee.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(startIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(ringtoneType);
            
            String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The total-time view is looked up on first use and cached.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * On connection it takes the service from the binder, syncs the playback UI and restarts the
     * blink if this list is paused. It then reconciles playlists: an empty service gets this list
     * without autoplay, and a service list that matches this one replaces the activity's copy so
     * both share the same object. Finally it plays any pending autoplay or first track and
     * repaints the shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            
            updatePlaybackUi();
            
            if (audioService != null && isPlayingPodcastCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    // Adopting the service's instance keeps the current index and playback state
                    // the service is using; a service list that does not match is left alone.
                    if (playlist.matches(p)) {
                        playlist = p;

                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        
                        TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                
                // An explicit autoplay track wins over playFirstPending, and both are cleared once
                // either has been used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The shared cache file is merged in before switching to this screen's own cache file, so its
     * entries are folded into the file that the cache service then uses.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.switchTo("Audio589659_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionState = null;
        }
    };
    
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other type throws, and the only callers
     * pass the ringtone, notification or alarm types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(stringId);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Mirrors the service's broadcasts into the UI. Every broadcast is ignored while the service
     * plays a list other than this activity's, so another screen's playback does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type;

            if (!isPlayingPodcastCurrentPlaylist()) {
                return;
            }
            
            if ("com.talnolix.balkisee.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.talnolix.balkisee.extra.STATE");
                
                type = intent.getIntExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);
                
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(name);
                
                switch (playbackState) {
                // The pause button is shown as soon as preparing starts, and the seek bar and time
                // are reset for the new track.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // The seek bar is looked up again here because onStop sets the field to null.
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    
                    // The title is cleared on stop unless it already reads "no track".
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    
                    break;
                case Playing:
                    // Start or continue progress bar.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    
                    if (blinker != null) {
                        blinker.start();
                    }
                    
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talnolix.balkisee.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.talnolix.balkisee.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.talnolix.balkisee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.talnolix.balkisee.extra.NOW_PLAYING_TEXT");

                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Once stopped, the title is cleared unless it already shows "No track".
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }

                setTrackTitle(msg);
            } else if ("com.talnolix.balkisee.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.talnolix.balkisee.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.talnolix.balkisee.extra.ERROR_MESSAGE");
                
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED put the new list in place with
     * the stored shuffle and repeat modes and merge it with the service; NOT_LOADED starts an
     * expansion from resources; an expansion error or result hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.talnolix.balkisee.Audio589659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it asks whether the
                // service still holds the old list, or none, and so should move to the new one.
                boolean serviceTakesList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the list through a static field rather than in the intent
                // extras.
                Playlist p = Audio589659_PlaylistManager.getLoadedPlaylist();

                if (p != null) {
                    playlist = p; 
                    
                    // The loaded file may carry other modes, so the ones saved in preferences are
                    // applied on top.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode; 
                    
                    mergePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    
                    // Saves the merged list back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    savePlaylist();
                    
                    if (serviceTakesList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updatePlaybackUi();
                    
                    if (audioService != null && isPlayingPodcastCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.talnolix.balkisee.Audio589659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.talnolix.balkisee.Audio589659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without saving here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean serviceTakesList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio589659_PlaylistManager.getLoadedPlaylist();

                if (p != null) {
                    playlist = p; 
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode; 
                    
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    
                    if (serviceTakesList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // The spinner is hidden even when no list came back.
                hideRefreshAction();
            } else if ("com.talnolix.balkisee.Audio589659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talnolix.balkisee.Audio589659.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.talnolix.balkisee.PlaylistManager.extra.STATUS");
                
                if (statusName != null) {
                    // An unknown status name makes valueOf throw; only an expansion error changes
                    // the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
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

    /**
     * The manager reads the list to save from the static loaded-playlist slot, so
     * setLoadedPlaylist must run before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.talnolix.balkisee.Audio589659.PlaylistManager.action.SAVE", null, this, Audio589659_PlaylistManager.class);
        
        saveIntent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILENAME", "Audio589659_playlist.json");
        
        Audio589659_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Fills the managed dialogs each time they are shown. For track info it copies the stored
	 * fields into the inflated view, showing or hiding each section's heading, divider and text
	 * together. For the busy dialog it starts the metadata task that matches pendingItem, and that
	 * task later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
		    if (showingTrackInfo && trackInfoView != null) {
		        TextView titleText = trackInfoView.findViewById(R.id.title_text);

		        if (titleText != null) {
		            // An empty title falls back to the "track has no title" string.
		            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
		        
                // Artist, album, year, stream and description sections all follow this pattern:
                // shown with their text when the value is non-empty, hidden entirely when it is
                // empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
		        TextView text = trackInfoView.findViewById(R.id.artist_text);
		        
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		            if (heading != null) {
		                heading.setVisibility(View.VISIBLE);
		            }
		            
		            if (line != null) {
		                line.setVisibility(View.VISIBLE);
                    }
		            
		            if (text != null) {
		                text.setText(trackInfoArtist);
		                text.setVisibility(View.VISIBLE);
                    }
		        } else {
		            if (heading != null) {
		                heading.setVisibility(View.GONE);
                    }
		            
		            if (line != null) {
		                line.setVisibility(View.GONE);
                    }
		            
		            if (text != null) {
		                text.setVisibility(View.GONE);
                    }
                }
		        
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it happens after the dialog has laid out the new
                        // text; scrolling at once would act on the old height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
		    }
		} else if (id == DIALOG_BUSY && pendingItem != null) {
		    // The busy dialog was opened from the track info context item with pendingItem set;
		    // the item is held in a final local for the task callbacks.
		    final AudioItem item = pendingItem;

		    // Live streams query the stream's own statistics unless this URL already gave none.
		    if (item.streamInfo.isLive()) {
                if (isHtmlChanged(item.url)) {
                    pendingItem = item;
                    
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(ShoutcastInfo result) {
                            showTrackInfo(item, result);
                        }
                        
                    };
                    
                    MetadataTask fetcher = new MetadataTask(listener);
                    pendingTask = fetcher;
                    fetcher.execute(item.url);
                } else {
                    // A URL already known to give no statistics shows the dialog at once with
                    // empty info.
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                pendingItem = item;
                
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(ShoutcastInfo result) {
                        showTrackInfo(item, result);
                    }
                };
                
                // Bundled tracks are read from the app's assets. A playlist folder is prefixed, so
                // folder "music" and URL "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    
                    try {
                        String path = item.url;
                        String folder = playlist.folder;
                        
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        
                        // openFd throws when the asset is missing or cannot be opened as a file
                        // descriptor; that case clears the pending state and reports the track as
                        // not found.
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_BUSY);

                                    Toast.makeText(Audio589659.this, getString(R.string.audio_track_not_found, item.url), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        
                        return;
                    }
                } else {
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    pendingTask = task;
                    task.execute(item.url);
                }
            }
		} else if (id == DIALOG_BUSY) {
		    // Reached without a pending item; the dialog is closed with a posted runnable so its
		    // removal happens after showDialog has finished preparing it.
		    if (uiHandler != null) {
		        uiHandler.post(new Runnable() {
		            @Override
		            public void run() {
                        removeDialog(DIALOG_BUSY);
                        
                        Toast.makeText(Audio589659.this, getString(R.string.internal_error), Toast.LENGTH_LONG).show();
                    }
                });
		    }
		}
	}
	
	/**
	 * Row tap from TrackListAdapter; negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
	    if (position < 0) {
	        return;
	    }

        playTrackAt(position);

        String eventName = getEventName();
        String eventDetail = getActivityTitleForAnalytics();
	}

    /**
     * Moves the playlist to the track, hands the list to the service without autoplay on load, and
     * sends a play intent with the track index. The item is taken from the adapter, so with no
     * adapter or no service nothing is sent apart from the index change. When the service is not
     * bound yet, the same intent is used to bind, and onServiceConnected then refreshes the UI.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null); 
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            
            playIntent.putExtra("com.talnolix.balkisee.extra.TRACK_INDEX", position);
            
            startService(playIntent);

            // The title view is looked up again on the next update, so the new track's title goes
            // to the current view.
            trackTitleView = null;
            
            if (!serviceBound) {
                bindRequested = true;
                
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id is the track position, which is how
     * onContextItemSelected gets both back. Group 6 opens track info; groups 1 to 4 are ringtone,
     * notification, alarm and share, and the ringtone entry needs phone service as well as its
     * flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
                
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
	
	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist. It then scrolls to
	 * the position saved by savePlaylistPosition and uses up any pending autoplay request.
	 */
	private void refreshPlaylistView() {
	    if (playlistView == null) {
	        return;
	    }
	    
        if (playlistView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_audio589659;
            
            playlistView.setAdapter(new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    layoutId));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
            
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // The list position is kept in this activity's own preferences, apart from the shared file
        // that holds shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}
		
		// A pending track is played only when the service is preparing, or paused on another list.
		// For example, autoPlayTrack 2 with the service paused on another screen's list plays
		// track 2 here, while a service that is already playing is left alone. Either way the
		// request is cleared.
		if (playlist != null && audioService != null) {
	        if (autoPlayTrack >= 0) {
	            boolean sameList = playlist.matches(audioService.getPlaylist());

	            if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
	            }
	            
                autoPlayTrack = -1;
	        } else if (playFirstPending) {
	            boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                // Leave it as it is.
                return;
            }
            
            playFirstPending = false;
        }
	}

    /**
     * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.talnolix.balkisee.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist, to the service. Previous
     * and next go through the service when it plays this list, and otherwise only move the local
     * playlist index and redraw the rows. Shuffle toggles between sequential and shuffled, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.talnolix.balkisee.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    String eventName = getEventName();
                    String eventDetail = getActivityTitleForAnalytics();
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
                if (isPlayingPodcastCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPodcastCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id carrying the track position;
     * unknown groups and a position of -1 go to the superclass. Set-sound entries first need
     * write-settings access and then storage permission, share builds text with
     * describeNowPlaying, and the remaining groups start or cancel cache downloads or control
     * playback of the chosen track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int groupId = item.getGroupId();
        int position = item.getItemId();
        
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        
        switch (groupId) {
            case 1:
                if (showRingtoneOption) {
                    // Without write-settings access the request waits for the settings screen;
                    // with it, the storage permission step runs next.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    int msgId = 0;
    
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
    
                        if (audioItem != null) {
                            String text = describeNowPlaying(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
                            }
                            
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            msgId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msgId = R.string.error_no_playlist;
                    }
                    
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                }
                
                break;
            // Opens the busy dialog; its preparation starts the metadata fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null) {
                        boolean isLive = audioItem.streamInfo.isLive();
                        
                        pendingItem = audioItem;
                        
                        showDialog(DIALOG_BUSY);
                    }
                }
                
                break;
            // Download then play: builds a play intent for AudioService carrying the track index,
            // playlist id, manager prefix and title, plus a PendingIntent that reloads this
            // playlist. Live streams and items that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                        int requestCode = RequestCodes.next();
    
                        Playlist downloadPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        
                        Intent audioIntent = new Intent("com.talnolix.balkisee.audio.action.PLAY", null, this, AudioService.class);
                        
                        audioIntent.putExtra("com.talnolix.balkisee.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);
                        
                        if (downloadPlaylist != null) {
                            audioIntent.putExtra("com.talnolix.balkisee.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }
                        
                        audioIntent.putExtra("com.talnolix.balkisee.extra.PLAYLIST_MANAGER_PREFIX", Audio589659_PlaylistManager.getPrefix());

                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            audioIntent.putExtra("com.talnolix.balkisee.extra.TITLE", audioTitle);
                        }
                        
                        Intent loadIntent = Audio589659_PlaylistManager.createLoadIntent(this, "Audio589659_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent,  0);
                        audioIntent.putExtra("com.talnolix.balkisee.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the cache service is started with a DOWNLOAD intent that
                            // carries the same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.talnolix.balkisee.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talnolix.balkisee.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY_INTENT", pendingIntent);
                                
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String eventDetail = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                
                break;
            // Download only, with no autoplay; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.talnolix.balkisee.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.talnolix.balkisee.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY", false);
                            
                            startService(downloadIntent);
                        }
                    }
                }
                
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                
                break;
            case 14:
            case 15:
                playTrackAt(position);

                String eventName = getEventName();
                String eventDetail = getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this list and the chosen track can
            // play; otherwise they do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean canPause = playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position);
                    
                    if (canPause) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                    
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean canStop = playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position);
                    
                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                    
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                
                break;
            // Restarts a track from the beginning. When the service plays this list, playback
            // seeks to 0 and the cached progress is reset; otherwise only the cached progress is
            // reset, which needs the cache service. Rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean dirty = false;
                   
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                    
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                        }
                        
                        dirty = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(position), 0);

                            dirty = true;
                        }
                    }
                    
                    if (dirty) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                break;
            // Deletes the cached file, directly through the bound cache service or by starting it
            // with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.talnolix.balkisee.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.talnolix.balkisee.extra.FROM_URI", audioItem.url);
                            
                            startService(deleteIntent);
                        }
                    }
                }
                
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    /**
     * Sets up the controls and the list, restores the dialog, title and refresh state from the
     * bundle, and reads an autoplay track from the intent. When the playlist manager is idle, an
     * expandable playlist is loaded from its saved file and any other playlist is built at once
     * from resource arrays. When the manager is busy, its pending broadcast is awaited instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589659_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The RecyclerView must exist in audio_main; later code dereferences playlistView without
        // a null check.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppLabel.getAppNameResId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pendingItem means a track info fetch was interrupted, which also counts as
            // track info pending.
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Keys match those written in onSaveInstanceState.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // The manager is not loading or expanding, so this activity decides how the playlist is
        // obtained.
        if (!Audio589659_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589659_track_types, R.array.Audio589659_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A cached playlist is accepted for a day unless track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays under the same key, owner and modes as expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio589659/playlist_1028702_879380_589659";

                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio589659_track_files,
                        R.array.Audio589659_track_titles,
                        R.array.Audio589659_track_descriptions,
                        R.array.Audio589659_track_types);

                tracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // With the manager busy, expandability is computed again only on a fresh start; after
            // recreation the restored flags are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio589659_track_types, R.array.Audio589659_track_files);
            }

            if (Audio589659_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the colours come from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyThemeColors(-1);
    }

    /**
     * The track info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill
     * it. Closing it by OK or cancel clears showingTrackInfo. The busy dialog is an indeterminate
     * spinner whose cancel stops the metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        case DIALOG_BUSY:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling with no task running leaves the dialog to the default cancel handling.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_BUSY);
                    }
                }
            });

            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as a toolbar action when enabled and keeps the refresh item only for expandable
     * playlists. When showRefreshAction ran before the menu existed, refreshPending brings the
     * spinner back now that the item does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction) {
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
        
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass overload that takes the inflater; the false argument
        // goes to that helper.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task so its result does not arrive after the activity is gone,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio589659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material"); //$NON-NLS-1$
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * access was granted and a request is still pending, the storage permission step runs next;
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 50) {
	        if (canWriteSettings()) {
	            if (pendingRequestCode != -1 && pendingSoundIndex != -1) {
	                applySoundWithPermission(pendingRequestCode, pendingSoundIndex);
	            }
	        } else {
	            pendingRequestCode = -1;
	            pendingSoundIndex = -1;
	        }
	    }

	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A background colour of -1 means the swatch had none, so only the icon colours are updated.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
		
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			
			LinearLayout layout = findViewById(R.id.music_controls);
			
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(primaryColor);
	}

	/**
	 * Items handled here return true; anything else, including the shuffle submenu entries, also
	 * goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Playlist.ShuffleMode shuffleMode;
	    Playlist.RepeatMode repeatMode;
	    String msg;
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list position is saved before expansion so the rebuilt list can scroll back to it.
		case R.id.refresh:
		    savePlaylistPosition();
		    
		    expandPlaylist();
		    
	        String eventName = getEventName();
	        String eventDetail = getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
		    if (playlist != null) {
		        msg = null;
		        repeatMode = Playlist.RepeatMode.OFF;
		        setRepeatMode(repeatMode, msg);
		        handled = true;
		    }

		    break;
		case R.id.repeat_mode_single:
		    if (playlist != null) {
		        msg = null;
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, msg);
                handled = true;
		    }

		    break;
		case R.id.repeat_mode_all:
            if (playlist != null) {
                msg = null;
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, msg);
                handled = true;
            }

		    break;
		// With a track in the service, shares its title, skipping the "no track" placeholder, and
		// adds the URL for remote items; otherwise it describes the playlist's current item. When
		// both give nothing, a generic line naming the app is shared.
		case R.id.share:
		    String text = "";
		    
		    if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text += getString(R.string.listening_to, title);
                }
                
                AudioItem currentItem = audioService.getCurrentItem();
                
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    
                    text += currentItem.url;
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
            }
            
            if (text.length() == 0) {
                // Nothing is playing, so share a generic suggestion.
                text = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
            }
            
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

            handled = true;
		    break;
		case R.id.shuffle_mode_on:
	        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            msg = null;
	        setShuffleMode(shuffleMode, msg);
		    break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            msg = null;
            setShuffleMode(shuffleMode, msg);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
            
            handled = true;
            break;
		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		} else
			return true;
	}
	
	/**
	 * Saving the position here means it is stored even if the process is killed after leaving the
	 * screen.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        
        savePlaylistPosition();
        
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
	}

    /**
     * After the activity comes back, an expandable playlist checks the manager's last status:
     * EXPANDED expands again, and SAVED reloads the saved file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio589659_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here pair with the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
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

    /**
     * Binds to AudioService once, then registers the three local receivers. Each receiver is
     * created only when its field is null, so a repeated onStart does not register twice; onStop
     * unregisters them and nulls the fields. The UI is synced at the end, because playback may
     * have changed while the activity was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent bindIntent = new Intent("com.talnolix.balkisee.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);

            // The bind intent carries player type 0, the same value the play button uses.
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talnolix.balkisee.broadcast.STATE_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.POSITION_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.TRACK_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talnolix.balkisee.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talnolix.balkisee.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talnolix.balkisee.Audio589659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talnolix.balkisee.Audio589659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talnolix.balkisee.Audio589659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talnolix.balkisee.Audio589659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talnolix.balkisee.Audio589659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds and unregisters. The seek bar and title references are dropped, so later
     * updates look the views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio589659_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    
    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        
        item = menu.findItem(R.id.shuffle_mode);
        
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            
            if (submenu != null) {
                int resId;
                
                Playlist.ShuffleMode mode = getShuffleMode();
                
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                
                item = submenu.findItem(resId);
                
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                
                Playlist.RepeatMode mode = getRepeatMode();
                
                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }

                item = submenu.findItem(id);
                
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 are those sent by applySoundWithPermission. A grant applies the sound to the
     * stored index, a denial does nothing, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
            }
            
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
            }
            
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingSoundIndex = -1;
    }
    
    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives.
     */
    private boolean isFileCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (listIndex == -1) {
                listIndex = 0;
            }
     
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True when the service is bound and holds a list matching this activity's; most UI updates
     * are gated on it.
     */
    private boolean isPlayingPodcastCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default. A stored name that is not a
     * ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; 
            }
        }
        
        return mode;
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default. A stored name that is not a RepeatMode makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF; 
            }
        }
        
        return mode;
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to the playlist file. The outcome comes back as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner stays up until then.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.talnolix.balkisee.Audio589659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589659_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio589659/playlist_1028702_879380_589659";
        
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        
        expander.ownerClassName = getClass().getName();
        
        Playlist p = expander.build();

        // The unexpanded list, with this screen's key, modes and owner class, is placed in the
        // static slot for the manager to fill.
        Audio589659_PlaylistManager.setLoadedPlaylist(p);
        
        expandIntent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589659_track_files);
        expandIntent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589659_track_titles);
        expandIntent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589659_track_descriptions);
        expandIntent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589659_track_types);
            
        expandIntent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILENAME", "Audio589659_playlist.json");
        expandIntent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(expandIntent);
        
        showRefreshAction();
    }

    /**
     * Before API 23 apps need no special access to change system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        
        return canWriteSettings;
    }
    
    /**
     * No TelephonyManager counts as having phone service; only a reported phone type of NONE
     * counts as not having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view, which shows progress while the playlist is
     * expanding.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        
        // Without a menu item yet, remember to show it once the menu is created.
        refreshPending = (refreshItem == null);
    }
    
    /**
     * Collapses the spinner and clears refreshPending, so a later menu creation does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        
        refreshPending = false;
    }

    /**
     * Rebuilds the playback UI from the service. When the service plays this list, the seek bar is
     * enabled with the track duration as its maximum, the title is filled if it is missing or
     * reads "no track", position and total time are set, polling starts if playing, and user drags
     * seek the service. Otherwise everything resets to 0:00 and "no track" and the rows are
     * redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null) {
		    if (audioService != null && isPlayingPodcastCurrentPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // An existing title such as an error message is kept; only a missing title or
                    // the "no track" placeholder is replaced.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    
                    int position = audioService.getPosition();
                    
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // A new listener is installed on each call; only changes made by the user seek, so
                // the poller's own progress updates do not loop back into the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPodcastCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}
    }

    /**
     * The blinker is stopped only when the time view is known, and the label is then left visible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * Reconciles the cache service's entries with the files on disk and the service's playback in
	 * the background, then redraws the list when anything changed. Cancelling it, as onStop does,
	 * stops the loops between tracks and skips the redraw.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
	    Audio589659 activity;
	    
        @Override
        protected void onPostExecute(Boolean modified) {
            if (!isCancelled()) {
                if (modified) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A cached file counts as present only while Wi-Fi is connected, and queued
                // downloads start only while a mobile connection is up.
                boolean cacheAllowed = NetworkState.isWifiConnected();
                boolean downloadAllowed = NetworkState.isMobileConnected();
                
                if (activity.audioService != null) {
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no track here matches it.
                    boolean isActiveList = activity.playlist.matches(activity.audioService.getPlaylist());
                    
                    AudioItem currentItem = (
                            isActiveList ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty());
                    
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                
                                // Pinned entries are marked incomplete when their file is not
                                // present.
                                if (item.pinned) {
                                    boolean exists = (cacheAllowed && activity.isFileCached(item.fileName));
                                    
                                    if (!exists) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        modified = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is confirmed as completed when
                                    // its file is present and reset to NONE when it is not.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (cacheAllowed && activity.isFileCached(item.fileName));
                                        
                                        if (fileExists) {
                                            activity.audioCacheService.setCompleted(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    boolean downloadable = (audioItem.isDownloadable() && !audioItem.streamInfo.isLive());

                                    if (downloadable) {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActiveList || !isCurrentItem)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            
                            // The current track's state follows the service: streaming or playing
                            // while it plays, paused while it is paused.
                            if (isActiveList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback states are left as
                    // they are.
                    int n = activity.playlist.size();
                    
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        
                        if (audioItem != null) {
                            String url = audioItem.url;
                            
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                
                                if (item.pinned) {
                                    boolean exists = (cacheAllowed && activity.isFileCached(item.fileName));
                                    
                                    if (!exists) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        modified = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (cacheAllowed && activity.isFileCached(item.fileName));
                                        
                                        if (fileExists) {
                                            activity.audioCacheService.setCompleted(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            
            // The flag reaches onPostExecute, which redraws the rows only when it is true.
            return modified;
        }
	    
        @Override
        protected void onCancelled() {
        }
	}
}
