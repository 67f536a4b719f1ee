/*
 * Shows one playlist as a track list with a bar of player controls, drives a bound AudioService
 * through start intents, and mirrors the service's state from local broadcasts. On create it
 * either builds the playlist straight from resource arrays or asks Audio589656_PlaylistManager to
 * load a saved JSON copy; if no usable copy exists it asks the manager to expand the arrays, and
 * the manager's broadcasts then replace the playlist field and hand it to the service. onStart
 * binds the player service and registers three receivers, and onStop unregisters them and unbinds,
 * so UI updates from broadcasts arrive only between those two calls. Row context menus play a
 * track, open a track-info dialog filled by background metadata tasks, share a text line, manage
 * cached copies, or set a track as a system sound after a write-settings step and a
 * storage-permission step. Shuffle and repeat choices are stored in shared preferences and pushed
 * to both the shown playlist and the service's playlist.
 */
package com.talnolix.balkisee;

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

public class Audio589656  extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
    /**
     * -1 means the label resource is not resolved yet; onCreate fills it from
     * AppLabel.getAppNameResId, and both share paths pass it to AppLabel.getAppName for their
     * fallback "listening to" text.
     */
    int appNameResId = -1;

    /**
     * Static, so one helper serves every instance of this class; isParentReachable asks it whether
     * the parent screen is reachable under the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * In the track context menu the group id picks the action in onContextItemSelected, while the
     * item id carries the row position, so two groups can hold items with the same id without
     * clashing.
     */
    private final static int CONTEXT_MENU_GROUP_RINGTONES = 1;
    private final static int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private final static int CONTEXT_MENU_GROUP_ALARM_CLOCK = 3;
    private final static int CONTEXT_MENU_GROUP_SHARE = 4;
    private final static int CONTEXT_MENU_GROUP_ADD_TO_CACHE = 11;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_GROUP_CANCEL = 13;
    private final static int CONTEXT_MENU_GROUP_PLAY = 14;
    private final static int CONTEXT_MENU_GROUP_RESUME = 15;
    private final static int CONTEXT_MENU_GROUP_PAUSE = 16;
    private final static int CONTEXT_MENU_GROUP_STOP = 17;
    private final static int CONTEXT_MENU_GROUP_FROM_BEGINNING = 18;
    private final static int CONTEXT_MENU_GROUP_DELETE = 19;
    private final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids for the managed dialog path (showDialog, onCreateDialog, onPrepareDialog):
     * DIALOG_PROGRESS is shown while track metadata is fetched, and showTrackInfo removes it and
     * shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The three sound codes double as permission request codes and as the pending sound type;
     * onRequestPermissionsResult and ensureStoragePermissionThenSetSound map each one back to a
     * RingtoneManager type. The write-settings screen result comes back under code 50, which
     * differs from all three.
     */
    private static final int SET_RINGTONE_REQUEST_CODE_RINGTONE = 1;
    private static final int SET_RINGTONE_REQUEST_CODE_NOTIFICATION = 2;
    private static final int SET_RINGTONE_REQUEST_CODE_ALARM = 3;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * -1 means no set-sound request is waiting. pendingSoundIndex holds the row index, not the
     * sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * The pair is set together when a set-sound request starts and put back to -1 together when
     * the user declines or cancels a prompt or when a permission answer has been handled.
     */
    private int pendingSoundIndex = -1;

    /**
     * onStart refreshes this from PodcastPreferences.getPlayerType each time the activity becomes
     * visible.
     */
    private StreamType playerType = StreamType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a quick series of shuffle or repeat
     * messages updates one toast's text instead of creating a new toast per click.
     */
    private Toast toast = null;

    /**
     * Both tint values start as a fixed ARGB color and are replaced by applyThemeColors;
     * primaryColor tints the transport controls, time labels and active indicators, secondaryColor
     * the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; both skip their work while it is null.
     */
    private View trackInfoView;

    /**
     * serviceBound is set by the connection callback, serviceBindRequested as soon as bindService
     * is called; onStart checks both so it does not issue a second bind while one is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * All five start true. The first four gate the ringtone, notification, alarm and share entries
     * in the row context menu and are checked again when an entry is chosen; shareOptionEnabled
     * decides whether the share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Text and scroll offset of the track-info dialog, written by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate so the managed dialog can be refilled with the
     * same content after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose metadata is being fetched; it is saved as a parcelable so a fetch interrupted by
     * recreation restarts when the progress dialog is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    PendingTask trackInfoTask;
    /**
     * URL of the last live stream that returned no statistics; isNewHtml compares against it so
     * that stream is not queried again. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
     * fills the track-info dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Result of Playlist.isExpandable for this activity's track arrays; when true the playlist
     * comes from the manager's JSON file, is saved back on stop, and the refresh action is kept.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first row once both the playlist and the service are present; consumed
     * by onServiceConnected or refreshPlaylistAdapter, and onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Visibility the blinker applies on its next tick: true shows the current-time label, false
     * hides it, and each tick flips it.
     */
    private boolean blinkState = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; metadata callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshPending records that the refresh animation was asked for before refreshMenuItem
     * existed; needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at
     * all.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. Broadcast handlers and onServiceConnected can swap in
     * another instance, so code reads the field at each use rather than holding on to it.
     */
    private Playlist playlist;

    /**
     * Set by playerConnection from the binder and cleared in onDestroy; most player actions return
     * early or fall back to local changes while it is null.
     */
    private AudioService audioService;
    /**
     * Cache service fields are filled by cacheConnection; cacheConnectionState is dropped when
     * that connection is lost.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheConnectionState cacheConnectionState;

    /**
     * Background cache reconciliation task; onStop cancels it with interruption allowed and clears
     * the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Obtained in onCreate; the three receivers are registered with it in onStart and unregistered
     * in onStop, so they only hear broadcasts sent through this local manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Views are looked up lazily with findViewById and cached; onStop clears trackTitleView and
     * seekBar so they are found again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Row to play once the service connects, taken from the "AutoPlayTrack" intent extra; -1 means
     * no request, and it is put back to -1 once handled.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Last text given to setTrackTitleText, saved across recreation; several paths compare it with
     * the no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;

    /**
     * Last toolbar swatch color, applied as the background of the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    /**
     * On connect, takes the service from the binder, refreshes the player bar, then reconciles
     * playlists: a service with no tracks receives this playlist without starting, a service
     * holding matching tracks has its instance adopted here, and a service holding other tracks is
     * left alone. A pending autoplay request is served last.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceReference.get() may yield null, which is why every later step checks
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before reconciliation so the bar first reflects whatever the service already
            // holds.
            updatePlayerUi();

            // Restarts the blinking time label when the service is already paused on this playlist
            // at connect time.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // Empty service: hand it this playlist with playOnLoad off so it loads without
                // starting playback by itself.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                else if (playlist.matches(svcPlaylist))
                {
                    // Matching tracks: adopt the service's own instance so current index and
                    // playback state shown in the list are the service's, and point the adapter at
                    // the same instance.
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);

                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // An explicit row from the launch intent wins over the generic first-track
                // request; both flags are cleared so the play happens once. Example: launched with
                // AutoPlayTrack 3, playTrack(3) runs and the index goes back to -1.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from the modes the service
            // reports.
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            updateShuffleIndicator(shuffleMode);
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service first merges entries from "audio_cache.dat" and then switches
     * to this activity's own "Audio589656_cache.dat" file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.switchTo("Audio589656_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheConnectionState is tied to the cache connection and is dropped with it.
            cacheConnectionState = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing toggles until setCurrentTimeText has located the label; the flag flips only
            // together with a visibility change, so the two stay in step.
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: moves the bar and label to the current
     * position and reposts itself through the bar. updatePlayerUi starts it, and it stops by not
     * reposting.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position; the label then shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Reposting only while playing ends the loop on pause or stop; the next
                    // Playing state restarts it through updatePlayerUi.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio589656_activity_title);
    }

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Loads the content ad into contentAdLayout after the base class has handled the delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up controls and the list, restores dialog and refresh state from the bundle, then picks
     * how to get the playlist: if the manager is idle, start a load for expandable arrays or build
     * directly from resources; if it is busy, only restore flags and wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589656_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the music_controls layout, so the transport buttons found
            // below exist only after this inflation.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            // onToolbarSwatchReady finds that root as R.id.music_controls and casts it to
            // LinearLayout, so the layout's root must carry that id and type for the swatch color
            // to apply.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        // Each transport and indicator button routes to onClick, which dispatches on the view id.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Prev button
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Next button
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Shuffle indicator
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Repeat indicator
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; this and later code use recyclerView without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        // Item changes do not alter the RecyclerView's own size, so it can skip remeasuring itself
        // when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; later creations of the same object keep the value.
        if (appNameResId == -1)
        {
            appNameResId = AppLabel.getAppNameResId(this);
        }

        boolean trackInfoPending = false;

        // Restores the state written by onSaveInstanceState; keys must match exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved in-flight fetch counts as track info pending, which later makes the playlist
            // load use a zero maximum age.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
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
            if (statusText != null)
            {
                // Restoring the title here keeps status or error text visible across recreation
                // before the service reconnects.
                setTrackTitleText(statusText);
            }

            // refreshPending travels under "StartProgressWhenActionReady" so a refresh animation
            // that was running resumes once the menu exists.
            refreshPending  = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The row to start once the service connects; -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this activity starts the work itself;
        // otherwise the manager's broadcast will deliver the playlist.
        if (!Audio589656_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589656_track_types, R.array.Audio589656_track_files);

            if (playlistExpandable)
            {
                // Expandable playlists can be refreshed, so the refresh item is kept in the
                // options menu.
                needRefreshAction = true;

                // one day
                long age = 86400000L;
                // While the track-info dialog is showing or pending, the load is sent with a
                // maximum age of 0 instead of 86400000 ms.
                if (showingTrackInfo || trackInfoPending)
                {
                    age = 0;
                }
                // Result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver.
                startPlaylistLoad(age);
            }
            else
            {
                // Non-expandable arrays: the playlist is built here from the files, titles,
                // descriptions and types arrays, with the stored shuffle and repeat modes, and
                // shown at once without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio589656/playlist_1028702_879380_589656";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio589656_track_files, R.array.Audio589656_track_titles, R.array.Audio589656_track_descriptions, R.array.Audio589656_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeSetting();
                resourceExpander.repeatMode = getRepeatModeSetting();
                // Records this activity's class name in the playlist it builds.
                resourceExpander.ownerClassName = this.getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes these flags; after recreation the restored values
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589656_track_types, R.array.Audio589656_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the progress action while an expand is running; PLAYLIST_EXPANDED or an expand
            // error stops it.
            if (Audio589656_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // use for default volume controls (music)

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Records the display rotation in the field declared just below, leaving -1 when no
        // display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // can call it again with a concrete color.
        applyThemeColors(-1);
    }

    /**
     * Display rotation seen in onCreate; -1 when unknown.
     */
    private int rotation = -1;

    /**
     * Mirrors service broadcasts onto the player bar, but only while this playlist is the one the
     * service holds, so playback started from another screen leaves this bar alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive())
            {
                // Not the visible playlist
                return;
            }

            if ("com.talnolix.balkisee.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.talnolix.balkisee.extra.STATE");
                intent.getIntExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for an
                // unknown name and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing: show the new title and the pause button, stop blinking and reset
                    // the time to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String trackTitle = audioService.getTrackTitle();
                            setTrackTitleText(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // The bar may have been cleared by onStop, so it is looked up again before
                        // resetting.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Clears the title unless it already shows the no_track text, so that
                        // message stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    // Playing: updatePlayerUi sets the bar's range and time labels and restarts
                    // the once-a-second progress loop.
                    case Playing:
                    {
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        resetBlink();
                    }
                    break;

                    // Paused: show the play button and blink the current time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the row marking the playing track follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.talnolix.balkisee.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Moves the bar and label to the position sent in the broadcast, 0 when the
                    // extra is missing.
                    int position = intent.getIntExtra("com.talnolix.balkisee.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.talnolix.balkisee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string; while the service is stopped, other text
                // is replaced by an empty title unless no_track is already shown, matching the
                // Stopped branch.
                String nowPlaying = intent.getStringExtra("com.talnolix.balkisee.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack))
                        {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitleText(nowPlaying);
            }
            else if ("com.talnolix.balkisee.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.talnolix.balkisee.broadcast.ERROR".equals(action))
            {
                // Errors take the title slot, and statusText then holds the error text until
                // another title replaces it.
                String errorText = intent.getStringExtra("com.talnolix.balkisee.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the set-sound service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.talnolix.balkisee.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.talnolix.balkisee.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles playlist manager results: loaded and expanded playlists replace the shown one with
     * the stored shuffle and repeat modes, a failed load falls back to expansion, and an expansion
     * result or expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean startPlayback = false;

            if ("com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds one matching the playlist being replaced, meaning the service should take
                // the new instance.
                startPlayback = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // Modes are read from preferences before the swap so the loaded file's modes
                // cannot override the user's choice.
                Playlist.RepeatMode prevRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode prevShuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio589656_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // Carries the service's current position over to the new instance before the
                    // adapter and indicators are refreshed.
                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    // A loaded playlist is written back through the manager; the expand branch
                    // omits this because its request already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    // When the service should follow this playlist, it gets the new instance
                    // starting from index 0.
                    if (startPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so expand from the resource arrays; the expansion result
                // comes back as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            }
            else if ("com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                startPlayback = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode prevRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode prevShuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio589656_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (startPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.talnolix.balkisee.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        // Load and save errors change nothing here; an expand error only ends the
                        // refresh animation.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives pl to the service. If the service holds a different instance with different tracks,
     * nothing changes; with matching tracks, the playing position is copied into pl first, then
     * the service's playback state, and finally pl replaces the service's playlist.
     */
    private void attachPlaylistToService(Playlist pl)
    {
        if (audioService != null && pl != null)
        {
            // With no service playlist there is nothing to carry over, so pl is handed over
            // directly.
            Playlist apl = audioService.getPlaylist();

            if (apl != null)
            {
                // if pl != apl, but the playing track is found in pl, reset the play index in pl
                Playlist.checkState();
                // Both callers pass the field playlist, so this asks whether the service already
                // holds that very instance.
                if (!apl.isSameAs(playlist))
                {
                    // Different tracks: leave the service's playlist in place and do not hand pl
                    // over.
                    if (!apl.matches(pl))
                    {
                        return;
                    }

                    // Example: the service's index is 4 but its row 4 is not the item actually
                    // playing; the playing item is searched in pl by item, then by URL, and if
                    // found at 2, pl's index becomes 2.
                    int pos = apl.getCurrentIndex();
                    if (pos == -1 || !AudioItem.isSameTrack(apl.getItem(pos), audioService.getCurrentItem()))
                    {
                        // If the current index does not point to the playing item, find it
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            pos = pl.indexOf(curItem);
                            if (pos == -1)
                            {
                                pos = pl.indexOf(curItem.url);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }

                    // pl's index changes only when isValidIndex accepts the found position, so a
                    // failed search leaves it as it was.
                    if (pl.isValidIndex(pos))
                    {
                        pl.setCurrentIndex(pos);
                    }
                }

                // Copied even when the service already holds this instance, so the list rows show
                // the service's state.
                pl.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist, the same instance, or matching tracks;
            // startIndex is reset to 0 each time.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * Managed dialogs are created once per id and reused, while onPrepareDialog refills them each
     * time they are shown. The track-info dialog clears showingTrackInfo on OK or cancel; the
     * progress dialog's cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated without a parent because the AlertDialog hosts it; kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })

                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })

                    .create();
            }

            // Indeterminate spinner shown while track metadata is fetched; the fetch itself starts
            // in onPrepareDialog.
            case DIALOG_PROGRESS:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel stops the fetch with interruption allowed and forgets the row, so
                        // recreation will not restart it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Removing the managed dialog makes the next showDialog build a fresh
                            // one instead of reusing this one.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dlg;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the track-info dialog it fills the visible sections from the saved fields; for the
     * progress dialog it starts the metadata fetch, which means a restored progress dialog
     * restarts the fetch for the saved row.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // A restored dialog with no data is left untouched.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title falls back to the track_has_no_title text.
                    String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    textView.setText(title);
                }

                // Artist, album, year, statistics and description each have a heading, a separator
                // line and a text view: all three are shown when the value is non-empty and set
                // GONE otherwise. showTrackInfo fills artist, album and year with empty strings,
                // so after a fetch those three sections are hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The restored scroll offset is applied in a posted runnable, after the
                        // dialog content has been laid out and has a height to scroll within.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case DIALOG_PROGRESS:
            {
                // No row to fetch: the dialog is removed in a posted runnable, after this prepare
                // call has returned.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                    return;
                }

                // Live streams are queried only when their URL is not the one last known to return
                // no statistics; otherwise the dialog opens at once with just the title.
                if (item.streamInfo.isLive())
                {
                    boolean newHtml = isNewHtml(item.url);

                    if (!newHtml)
                    {
                        // No file
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        // Kept while the fetch runs so onSaveInstanceState can save it and a
                        // recreated activity restarts the fetch.
                        pendingTrackInfoItem = item;

                        TrackInfoListener liveListener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo trackData)
                            {
                                showTrackInfo(item, trackData);
                            }
                        };

                        // The task reports through the listener, which goes to showTrackInfo;
                        // keeping it in trackInfoTask lets cancel and onDestroy stop it.
                        MetadataTask fetchTask = new MetadataTask(liveListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.url);
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;

                    TrackInfoListener fetchCompleteListener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(ShoutcastInfo trackData)
                        {
                            showTrackInfo(item, trackData);
                        }
                    };

                    // Bundled files are read from the APK's assets; any other non-live item is
                    // fetched from its URL.
                    if (item.isAsset())
                    {
                        AssetMetadataTask fetchAssetTask = new AssetMetadataTask(fetchCompleteListener);
                        trackInfoTask = fetchAssetTask;

                        try
                        {
                            String filePath = item.url;

                            // The playlist's folder prefixes the asset path when set; example:
                            // folder "audio" and url "a.mp3" open "audio/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder))
                            {
                                filePath = playlist.folder + "/" + filePath;
                            }

                            // AssetManager.openFd throws IOException for a missing asset or one
                            // stored compressed, which lands in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            fetchAssetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // On failure the fetch state is cleared and the dialog opens with the
                            // title only, posted like the other completions.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote files are fetched from their URL.
                        RemoteMetadataTask fetchTask = new RemoteMetadataTask(fetchCompleteListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.url);
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Ignores null or empty messages; reuses one lazily made toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false, so such live
     * items open with the title only.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Completion point for every metadata path: clears the fetch state at once, then posts the
     * dialog work to the handler so removeDialog and showDialog run on the handler's thread
     * whichever thread called.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo trackData)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            final AudioItem itm = item;
            final ShoutcastInfo trkData = trackData;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String title;
                    String shoutcast;
                    String artist = "";
                    String album = "";
                    String year = "";

                    // The value from ShoutcastInfo.empty() means "no data"; then only the title
                    // is shown.
                    if (trkData != null && trkData != ShoutcastInfo.empty())
                    {
                        // With statistics, the stream description follows the title after a blank
                        // line, and five lines are joined with the platform line separator:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        String nl = System.getProperty("line.separator");

                        String desc = trkData.getDescription();
                        title = (desc.length() > 0 ? (itm.title + nl + nl + desc) : itm.title);

                        // Any non-zero online value counts as online.
                        String status = trkData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                            trkData.currentListeners, trkData.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trkData.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trkData.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trkData.bitrate);
                        shoutcast = status + nl + listeners + nl + peakListeners + nl + maxListeners + nl + bitrate;
                    }
                    else
                    {
                        title = itm.title;
                        shoutcast = "";
                    }

                    // Fields are set before showDialog because onPrepareDialog reads them to fill
                    // the sections.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    // The description section shows the item's own description, not the stream's.
                    trackInfoDescription = itm.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // trackInfoScrollY was reset to 0 above, so a newly opened dialog starts at
                    // the top.
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that gave no statistics is not queried again.
                    if (isNewHtml(itm.url) && itm.streamInfo.isLive() && trkData == ShoutcastInfo.empty())
                    {
                        lastBadHtml = itm.url;
                    }
                }
            });
        }
    }

    /**
     * Asks the manager to load the saved JSON copy, passing the file name and the maximum age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long age)
    {
        String filename = "Audio589656_playlist.json";

        Intent intent = new Intent("com.talnolix.balkisee.Audio589656.PlaylistManager.action.LOAD", null, this, Audio589656_PlaylistManager.class);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService(intent);
    }

    /**
     * Asks the manager to expand the resource arrays. A fresh playlist with this activity's key,
     * AUTOMATIC policy and stored modes is placed in the manager's static slot before the service
     * starts; the array resource ids and file name travel as extras.
     */
    private void startPlaylistExpand()
    {
        // The intent is built on the application context rather than the activity.
        Intent intent = new Intent("com.talnolix.balkisee.Audio589656.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589656_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio589656/playlist_1028702_879380_589656";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = this.getClass().getName();

        Playlist pl = expander.build();
        Audio589656_PlaylistManager.setLoadedPlaylist(pl);

        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589656_track_files);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589656_track_titles);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589656_track_descriptions);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589656_track_types);

        String filename = "Audio589656_playlist.json";

        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILENAME", filename);
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an expand error arrives, or until onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the playlist into the existing one; then scrolls to the saved list position and serves
     * a pending autoplay when the service is present.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this,
                this, this,
                playlist,
                R.layout.audio_list_row_audio589656));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Per-activity preferences; "listIndex" is written by savePlaybackState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay pending?
        if (playlist != null && audioService != null)
        {
            boolean playPending = false;

            // A pending row is played only while the service is preparing, or is paused on a
            // playlist other than this one; otherwise the request is dropped. Either way the index
            // is reset and the flag cleared.
            if (autoPlayTrackIndex >= 0)
            {
                boolean selectedPlaylistIsServicePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !selectedPlaylistIsServicePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                playPending = true;
            }
            else if (autoPlayPending)
            {
                boolean selectedPlaylistIsServicePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !selectedPlaylistIsServicePlaylist))
                {
                    playTrack(0);
                }

                playPending = true;
            }

            if (playPending)
            {
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preference file "com.talnolix.balkisee.AudioActivity" holds REPEAT_MODE and
     * PLAYLIST_MODE, separate from the per-activity file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.talnolix.balkisee.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    /**
     * Stored repeat mode, OFF when none is stored. A stored name that is not a RepeatMode constant
     * makes valueOf throw; the playlist and service fallbacks below apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }

            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as the repeat setting, defaulting to SEQUENTIAL and stored under
     * "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getShuffleModeSetting()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index; commit writes synchronously before onPause returns.
     * playlist.playbackState must be non-null.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used throughout: true only when the service exists and its playlist matches the one
     * shown here.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned; from
     * API 23 the system is asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Refreshes the player type, binds the player service with BIND_AUTO_CREATE, registers each
     * receiver once, then redraws the player bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindService gets a START action and player type 0; the binder arrives later in
        // playerConnection.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.talnolix.balkisee.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Null checks stop double registration; onStop nulls the fields so the next onStart
        // registers again.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talnolix.balkisee.broadcast.STATE_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.POSITION_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.TRACK_CHANGED");
            filter.addAction("com.talnolix.balkisee.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talnolix.balkisee.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talnolix.balkisee.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the bar right away, even before the service has connected.
        updatePlayerUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For expandable playlists the manager's stored status decides: EXPANDED starts a new
     * expansion, SAVED reloads the file with a one-day maximum age, and other statuses leave
     * things as they are.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio589656_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // one day
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the dialog's scroll offset is captured from the
     * live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds the player service, unregisters all three receivers, drops cached
     * views and stops the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is busy saving or expanding.
        if (playlistExpandable && !Audio589656_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling here keeps the background pass from running against a stopped activity.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again. A pending or lost
        // connection is unbound too.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting these views makes the next lookup find them again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch before the activity goes; the bundle has already been
     * written, so a fetch in flight is still restarted on recreation.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Puts the current playlist into the manager's static slot, then starts the SAVE action with
     * the file name; PLAYLIST_SAVED brings no change here.
     */
    private void savePlaylist()
    {
        String filename = "Audio589656_playlist.json";

        Intent intent = new Intent("com.talnolix.balkisee.Audio589656.PlaylistManager.action.SAVE", null, this, Audio589656_PlaylistManager.class);
        intent.putExtra("com.talnolix.balkisee.PlaylistManager.extra.FILENAME", filename);
        Audio589656_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Two modes: with no service or a different playlist, the bar is disabled and reset to zero
     * with the no_track title; otherwise it is enabled, ranged to the track's duration, given the
     * current time and title, started polling when playing, and given a seek listener.
     */
    private void updatePlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isPlaylistActive())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                resetBlink();

                // Update the visible state (show current track)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                // Without a loaded track the bar stays enabled at zero.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown text only when no title view is cached,
                    // no text is set, or the no_track text is shown, so an error or status message
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitleText(trackTitle);
                    }

                    String currentTime = "0:00";
                    String duration = "0:00";

                    // -1 means no position or duration; the labels then keep 0:00.
                    int cur = audioService.getPosition();
                    if (cur != -1)
                    {
                        seekBar.setProgress(cur);

                        currentTime = TimeFormatter.format(cur);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTime);

                    int ttl = audioService.getDuration();
                    if (ttl != -1)
                    {
                        duration = TimeFormatter.format(ttl);
                    }

                    setTotalTimeText(duration);

                    // Starts the once-a-second polling loop.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener on each call; only user drags seek, and only while this playlist
                // is active, though the label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Play or pause is shown from the service's current state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Only acts once the time label is known; stops blinking and leaves the label visible.
     */
    private void resetBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Playing counts only when this playlist is active; exactly one of the play and pause buttons
     * is visible. Example: service playing another playlist, so play shows and pause hides.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlaylistActive();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitleText(String trackTitle)
    {
        // Stored even when the view cannot be found, so the text is saved and restored.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * OFF uses the repeat icon in the secondary color; ONE_TRACK the repeat-one icon in the
     * primary color; ALL_TRACKS the repeat icon in the primary color. mode must be non-null
     * because switching on a null enum throws.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                }
                break;

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                }
                break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the secondary color; SHUFFLE only recolors the current
     * icon with the primary color. mode must be non-null.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageView imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by BUTTON_POSITIVE or BUTTON_NEGATIVE;
     * a back press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * -1 means no swatch, leaving the controls background untouched; the secondaryColor parameter,
     * which hides the field of that name, becomes the new primary tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The primary tint comes from the argument or, for -1, from the toolbar theme's primary text
     * color, keeping the old value when there is no toolbar theme. The secondary tint is derived
     * from the primary through ThemeUtils.deriveSecondaryColor, or equals the primary without a
     * toolbar theme.
     */
    private void applyThemeColors(int secondaryColorIn)
    {
        // -1 means: take the color from the toolbar theme
        if (secondaryColorIn == -1)
        {
            int toolbarTheme = ThemeUtils.getToolbarThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = secondaryColorIn;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getToolbarThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.deriveSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView btn = findViewById(R.id.play);
        if (btn != null)
        {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.pause);
        if (btn != null)
        {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        btn = findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.next);
        if (btn != null)
        {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            // Indicators start in the secondary tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to the primary tint when a mode is on.
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Marks the row current in the shown playlist, then, when the adapter has an item at that row
     * and the service exists, hands the playlist over and starts the play action with TRACK_INDEX.
     * Without a service nothing is sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // recyclerView must be set, as onCreate guarantees.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                // playOnLoad off because the play intent below starts playback itself.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.talnolix.balkisee.extra.TRACK_INDEX", index);

                startService(intent);

                // Forgetting the title view makes the next title update find it again.
                trackTitleView = null;

                // Not yet bound: bind with the same play intent and let onServiceConnected redraw;
                // bound: redraw now.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Dispatches control clicks by view id. Play hands this playlist to the service at its current
     * index; pause and stop send service actions; previous and next use the service when this
     * playlist is active and otherwise only move the shown index; the indicators toggle shuffle
     * and cycle repeat.
     */
    @Override
    public void onClick(View source)
    {
        if (source == null)
        {
            return;
        }

        int id = source.getId();

        if (id == R.id.play)
        {
            if (audioService == null)
            {
                return;
            }

            // The service is given this playlist on every play, so play switches the service over
            // from any other playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = (playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.talnolix.balkisee.extra.TRACK_INDEX", index);
            intent.putExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);

            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return;
        }

        if (id == R.id.pause)
        {
            if (audioService == null)
            {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);

            return;
        }

        if (id == R.id.stop)
        {
            if (audioService == null)
            {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);

            return;
        }

        // Inactive playlist: moves the shown index and redraws the rows without starting playback.
        if (id == R.id.prev)
        {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
        if (id == R.id.indicator_shuffle)
        {
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }

        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();

            String message = null;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            setRepeatMode(repeatMode, message);
            return;
        }

    }

    /**
     * Negative positions are ignored; RecyclerView reports NO_POSITION as -1.
     */
    @Override
    public void onTrackClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the group id names the action and the item id carries the row position.
     * The track-info entry appears only for a real item, and the ringtone entry only on devices
     * with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
        {
            if (playlist == null || !playlist.isValidIndex(position))
            {
                return;
            }

            AudioItem rowData = playlist.getItem(position);

            if (rowData != null)
            {
                menu.setHeaderTitle(rowData.title);

                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONES, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM_CLOCK, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reads the row from the item id and the action from the group id; an id of -1 goes to the
     * base class. Actions that cannot run break out and still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item = null;

        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            // Stores the row and shows the progress dialog; onPrepareDialog then starts the
            // metadata fetch for it.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    item = playlist.getItem(position);

                    if (item != null)
                    {
                        item.streamInfo.isLive();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                return true;
            }

            // Write-settings grant first, storage grant second; each branch ends in setAsSound
            // once both are held.
            case CONTEXT_MENU_GROUP_RINGTONES:
            {
                if (!ringtoneMenuEnabled)
                {
                    break;
                }

                // Setting a system sound needs two grants in turn: write-settings first, then
                // storage. position, the row index, travels on as pendingSoundIndex.
                if (canWriteSettings())
                {
                    ensureStoragePermissionThenSetSound(SET_RINGTONE_REQUEST_CODE_RINGTONE, position);
                    return true;
                }
                else
                {
                    requestWriteSettingsThenSetSound(SET_RINGTONE_REQUEST_CODE_RINGTONE, position);
                    return true;
                }
            }

            case CONTEXT_MENU_GROUP_NOTIFICATION:
            {
                if (!notificationMenuEnabled)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    ensureStoragePermissionThenSetSound(SET_RINGTONE_REQUEST_CODE_NOTIFICATION, position);
                    return true;
                }
                else
                {
                    requestWriteSettingsThenSetSound(SET_RINGTONE_REQUEST_CODE_NOTIFICATION, position);
                    return true;
                }
            }

            case CONTEXT_MENU_GROUP_ALARM_CLOCK:
            {
                if (!alarmMenuEnabled)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    ensureStoragePermissionThenSetSound(SET_RINGTONE_REQUEST_CODE_ALARM, position);
                }
                else
                {
                    requestWriteSettingsThenSetSound(SET_RINGTONE_REQUEST_CODE_ALARM, position);
                }

                return true;
            }

            // Shares a "listening to" line built from the row, falling back to the app name when
            // the built text is empty.
            case CONTEXT_MENU_GROUP_SHARE:
            {
                if (!shareMenuEnabled)
                {
                    break;
                }

                Intent intent = null;
                item = null;
                String listeningTo = "";

                if (playlist != null)
                {
                    item = playlist.getItem(position);

                    if (item != null)
                    {
                        listeningTo = buildNowPlayingText(item);
                        if (listeningTo.length() == 0)
                        {
                            listeningTo = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                    }
                    else // Invalid item
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else // No playlist
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }

                return true;
            }

            // Only downloadable, non-live items are cached. A PLAY intent for this row and
            // playlist is wrapped in a PendingIntent so the cache service can start playback when
            // the download finishes, and a second PendingIntent carries a load request for the
            // saved playlist.
            case CONTEXT_MENU_GROUP_ADD_TO_CACHE:
            {
                if (playlist == null)
                {
                    break;
                }

                item = playlist.getItem(position);
                if (item == null)
                {
                    break;
                }

                if (!item.isDownloadable())
                {
                    break;
                }

                if (item.streamInfo.isLive())
                {
                    break;
                }

                // Fresh request codes from RequestCodes.next keep separate PendingIntents from
                // being merged, since the system matches them by request code and intent and
                // ignores extras.
                int requestCode = RequestCodes.next();
                Playlist pl = playlist;
                String title = item.title;

                // Intent that starts playback once the download is complete
                Intent playIntent = new Intent("com.talnolix.balkisee.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.talnolix.balkisee.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.talnolix.balkisee.extra.PLAYER_TYPE", 0);

                if (pl != null)
                {
                    playIntent.putExtra("com.talnolix.balkisee.extra.PLAYLIST_ID", pl.id);
                }

                // The manager's key prefix lets the receiver of this intent identify this
                // activity's playlist.
                playIntent.putExtra("com.talnolix.balkisee.extra.PLAYLIST_MANAGER_PREFIX", Audio589656_PlaylistManager.getKeyPrefix());

                if (title != null && !title.isEmpty())
                {
                    playIntent.putExtra("com.talnolix.balkisee.extra.TITLE", title);
                }

                Intent loadIntent = Audio589656_PlaylistManager.newLoadIntent(this, "Audio589656_playlist.json");
                playIntent.putExtra("com.talnolix.balkisee.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (autoplayIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // The bound cache service is called directly; otherwise a DOWNLOAD start intent
                // carries the URL and the autoplay PendingIntent.
                if (audioCacheService != null)
                {
                    audioCacheService.download(item.url, false, true, autoplayIntent);
                }
                else
                {
                    Intent intent = new Intent("com.talnolix.balkisee.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.talnolix.balkisee.extra.FROM_URI", item.url);
                    intent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY", true);
                    intent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY_INTENT", autoplayIntent);

                    startService(intent);
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Same checks as caching but without autoplay; falls back to a DOWNLOAD start intent
            // when the cache service is not bound.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
            {
                if (playlist == null)
                {
                    break;
                }

                item = playlist.getItem(position);
                if (item == null)
                {
                    break;
                }

                if (!item.isDownloadable())
                {
                    break;
                }

                if (item.streamInfo.isLive())
                {
                    break;
                }

                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(item.url);
                    return true;
                }

                Intent intent = new Intent("com.talnolix.balkisee.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.talnolix.balkisee.extra.FROM_URI", item.url);
                intent.putExtra("com.talnolix.balkisee.extra.AUTOPLAY", false);

                startService(intent);
                return true;
            }

            // Cancelling requires the bound cache service; there is no intent fallback.
            case CONTEXT_MENU_GROUP_CANCEL:
            {
                if (playlist == null || audioCacheService == null)
                {
                    break;
                }

                item = playlist.getItem(position);

                if (item == null)
                {
                    break;
                }

                audioCacheService.cancelDownload(item.url);
                return true;
            }

            // Behaves exactly like tapping the row.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_RESUME:
            {
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Applies only when this playlist is the service's and the row can play; the pause
            // action then acts on whatever the service is playing.
            case CONTEXT_MENU_GROUP_PAUSE:
            {
                if (audioService == null)
                {
                    break;
                }

                if (playlist == null || !playlist.matches(audioService.getPlaylist()))
                {
                    break;
                }

                if (!playlist.canPlay(position))
                {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }

            case CONTEXT_MENU_GROUP_STOP:
            {
                if (audioService == null)
                {
                    break;
                }

                if (playlist == null || !playlist.matches(audioService.getPlaylist()))
                {
                    break;
                }

                if (!playlist.canPlay(position))
                {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);

                return true;
            }

            // Seeks the service to the start when this playlist is active and the row can play,
            // and resets the cached progress for the row's URL to 0 when the cache service is
            // bound; rows are redrawn if anything changed.
            case CONTEXT_MENU_GROUP_FROM_BEGINNING:
            {
                if (audioService == null || playlist == null)
                {
                    break;
                }

                boolean canPlay = playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position);
                boolean updated = false;

                if (canPlay)
                {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                    }

                    updated = true;
                }
                else if (audioCacheService != null)
                {
                    // Not the active playlist: only the stored progress is reset.
                    audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                    updated = true;
                }

                if (updated)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                return true;
            }

            // Deletes the cached copy through the bound service or a DELETE start intent.
            case CONTEXT_MENU_GROUP_DELETE:
            {
                if (playlist == null)
                {
                    break;
                }

                item = playlist.getItem(position);
                if (item == null)
                {
                    break;
                }

                if (audioCacheService != null)
                {
                    audioCacheService.delete(item.url);
                    return true;
                }

                Intent intent = new Intent("com.talnolix.balkisee.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.talnolix.balkisee.extra.FROM_URI", item.url);

                startService(intent);
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached after a break: the selection is reported as handled even when nothing was done.
        return true;
    }

    /**
     * Records the pending request, explains why, and on OK opens the system write-settings screen
     * for this package; the return lands in onActivityResult under
     * MANAGE_WRITE_SETTINGS_REQUEST_CODE, where the storage step resumes. Decline or cancel clears
     * the pending pair.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingSoundIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talnolix.balkisee"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingSoundIndex = -1;
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingSoundIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Second step. With storage already granted it sets the sound at once and clears the pending
     * pair. Otherwise it asks the system, after an explanation dialog when the system wants one,
     * and keeps the pair for onRequestPermissionsResult.
     */
    private void ensureStoragePermissionThenSetSound(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingSoundIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The pending code doubles as the request code, so the answer maps
                                // back to the right sound type.
                                ActivityCompat.requestPermissions(
                                    Audio589656.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingSoundIndex = -1;
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingSoundIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(Audio589656.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},

                requestCode);

            return;
        }

        // Codes other than the three sound codes do nothing here.
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST_CODE_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_RINGTONE_REQUEST_CODE_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_RINGTONE_REQUEST_CODE_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingSoundIndex = -1;
        return;
    }

    /**
     * The write-settings grant is read from canWriteSettings rather than from resultCode; when
     * granted and a request is pending, the storage step continues.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE)
        {
            if (!canWriteSettings())
            {
                pendingRequestCode = -1;
                pendingSoundIndex = -1;
            }
            else
            {
                if (pendingRequestCode != -1 && pendingSoundIndex != -1)
                {
                    ensureStoragePermissionThenSetSound(pendingRequestCode, pendingSoundIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the SET_RINGTONE_* constants sent by
     * ensureStoragePermissionThenSetSound, and pendingSoundIndex still holds the row index. Other
     * codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST_CODE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case SET_RINGTONE_REQUEST_CODE_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case SET_RINGTONE_REQUEST_CODE_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clears the pending pair for every request code, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingSoundIndex = -1;
    }

    /**
     * Requires external storage mounted ("mounted" is Environment.MEDIA_MOUNTED), a playlist and a
     * valid row; rejects live streams, and rejects ringtones on devices without telephony. Then it
     * hands the item, the playlist folder and the sound type to SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        String extStorageState = Environment.getExternalStorageState();

        if ("mounted".equals(extStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.streamInfo.isLive())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        if (!hasTelephony())
                        {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            {
                                // Block non-cellular device users from setting ringtones
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }

                    // The service reports back through the broadcasts that SetRingtoneReceiver is
                    // registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talnolix.balkisee.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.talnolix.balkisee.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.talnolix.balkisee.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else // Unable to get selected item
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else // No playlist
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else // External storage is not writeable
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; other values throw
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    /**
     * Formats "title (artist, album, year)", dropping missing parts and the brackets when none
     * exist, then appends the URL for remote items; with no title the URL is used instead.
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String name = "";
        String artist;
        String album;
        String year;

        boolean haveArtist = false;
        boolean haveAlbum = false;
        boolean haveYear = false;

        if (item != null)
        {
            name = item.title;
            if (name != null && name.length() > 0)
            {
                artist = item.artist;
                album = item.album;
                year = item.year;

                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    name += (" (");

                    if (haveArtist)
                    {
                        name += artist;

                        if (haveAlbum)
                        {
                            name += (", " + album);
                        }

                        if (haveYear)
                        {
                            name += (", " + year);
                        }
                    }
                    else if (haveAlbum)
                    {
                        name += album;

                        if (haveYear)
                        {
                            name += (", " + year);
                        }
                    }
                    else if (haveYear)
                    {
                        name += year;
                    }

                    name += ")";
                }

                if (item.isRemote())
                {
                    if (name.length() > 0)
                    {
                        name += " ";
                    }

                    name += item.url;
                }
            }
            else
            {
                // With no title, the URL is used, or an empty string when it is null or empty.
                name = item.url;

                if (name != null && name.length() > 0)
                {
                    name = item.url;
                }
                else
                {
                    name = "";
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Before the menu item exists, refreshPending stays true, and onCreateOptionsMenu starts
     * the animation once the item is there. The flag is saved as "StartProgressWhenActionReady".
     */
    private void startRefreshAnimation()
    {
        refreshPending = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
    }

    /**
     * Clearing the flag stops a later onCreateOptionsMenu from restarting the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Keeps the share item in the action bar when enabled, otherwise removes it; keeps the refresh
     * item only when needRefreshAction is set and then starts a pending animation now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Manually remove the Share menu item
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;

            // Manually remove the Refresh menu item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before each display, checks the submenu entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int id = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                    }
                    break;

                    default:
                        break;
                }

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left with result false are offered to the base class too, which decides the final
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            // Shows a no_current_track toast only.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the list position, then asks the manager to expand again with the animation
            // running.
            case R.id.refresh:
            {
                savePlaybackState();
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Prefers the service's current track, giving "listening to" plus the title and, for
            // remote items, the URL; otherwise the shown playlist's current item; falls back to
            // the app name.
            case R.id.share:
            {
                String listeningTo = "";
                String trackTitle = "";

                if (audioService != null && audioService.hasTrack())
                {
                    trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningTo = buildNowPlayingText(currentItem);
                    }
                }

                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);
                break;
            }

            // Returns false after changing the mode so the base class also sees the selection.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            // Without a playlist the item is left to the base class.
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;
            }

            default:
                result = false;
                break;
        }

        if (!result)
        {
            if (super.onOptionsItemSelected(item))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Sets the mode on the shown playlist and on the service's playlist, shuffling each when
     * SHUFFLE. The service's list is shuffled separately only if its contents differ from the
     * shown one; the same instance therefore gets shuffled once. The mode is then stored and
     * drawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null)
        {
            pl = audioService.getPlaylist();
        }

        if (pl != null)
        {
            pl.shuffleMode = mode;

            // Shuffle the service playlist unless it has the same contents as the one shown here
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !pl.contentEquals(playlist)))
            {
                pl.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the new mode is on disk before any message
                // appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the shown playlist through its field; the
     * mode is stored and drawn whether or not either exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Background pass that reconciles cache entries with the shown playlist and the service's
     * state, returning whether rows need redrawing. The activity field must be set before execute,
     * since doInBackground dereferences it; the loop checks isCancelled for each row.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio589656 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Any state change made for a row sets this, and onPostExecute then redraws the list.
            boolean updateView = false;

            if (activity.playlist != null)
            {
                if (activity.audioCacheService != null)
                {
                    // Wi-Fi gates whether pinned and downloaded entries are kept; general
                    // connectivity gates starting queued downloads.
                    boolean isWifi = NetworkState.isWifiConnected();
                    boolean isConnected = NetworkState.isAvailable();
                    boolean validPlayingIndex = false;

                    // Without a service only the entries are repaired: a pinned entry goes through
                    // setCompleted false unless on Wi-Fi with its file present; a downloaded entry
                    // goes through setCompleted true on Wi-Fi with its file present, and is reset
                    // to NONE otherwise.
                    if (activity.audioService == null)
                    {
                        int count = activity.playlist.size();

                        for (int i = 0; i < count && !isCancelled(); ++i)
                        {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.url;

                                if (activity.audioCacheService.contains(uri))
                                {
                                    boolean entryUpToDate = false;

                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                    if (cacheItem.pinned)
                                    {
                                        boolean allowPin = isWifi;

                                        if (allowPin && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File cachedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (cachedFile.exists())
                                            {
                                                entryUpToDate = true;
                                            }
                                        }

                                        if (!entryUpToDate)
                                        {
                                            activity.audioCacheService.setCompleted(uri, false);
                                            updateView = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Off Wi-Fi the entry is reset to NONE even when its file
                                        // exists.
                                        boolean autoPin = isWifi;

                                        if (autoPin && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File cachedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (cachedFile.exists())
                                            {
                                                entryUpToDate = true;
                                            }
                                        }

                                        if (autoPin && entryUpToDate)
                                        {
                                            activity.audioCacheService.setCompleted(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        updateView = true;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // With a service the same repair runs, plus queued items start downloading
                        // when connected, stale PLAYING or STREAMING rows become STOPPED, and the
                        // playing row takes STREAMING, PLAYING or PAUSED from the service.
                        validPlayingIndex = activity.playlist.matches(activity.audioService.getPlaylist());

                        // When the service plays another playlist, playingItem stays
                        // AudioItem.empty() and validPlayingIndex is false, which keeps every row
                        // out of the playing branch below.
                        AudioItem playingItem = AudioItem.empty();

                        if (validPlayingIndex)
                        {
                            playingItem = activity.audioService.getCurrentItem();
                        }

                        int count = activity.playlist.size();

                        for (int i = 0; i < count && !isCancelled(); ++i)
                        {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null)
                            {
                                String uri = item.url;
                                boolean isPlayingItem = item.isSameTrack(playingItem);

                                if (activity.audioCacheService.contains(uri))
                                {
                                    boolean entryUpToDate = false;
                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                    if (cacheItem.pinned)
                                    {
                                        boolean allowPin = isWifi;

                                        if (allowPin && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File cachedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (cachedFile.exists())
                                            {
                                                entryUpToDate = true;
                                            }
                                        }

                                        if (!entryUpToDate)
                                        {
                                            activity.audioCacheService.setCompleted(uri, false);
                                            updateView = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean autoPin = isWifi;

                                        if (autoPin && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File cachedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (cachedFile.exists())
                                            {
                                                entryUpToDate = true;
                                            }
                                        }

                                        if (autoPin && entryUpToDate)
                                        {
                                            activity.audioCacheService.setCompleted(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        updateView = true;
                                    }

                                    if (isConnected && cacheItem.state == CacheItem.CacheState.QUEUED)
                                    {
                                        if (item.isDownloadable() && !item.streamInfo.isLive())
                                        {
                                            activity.audioCacheService.downloadFile(item.url);
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                                        cacheItem.state == CacheItem.CacheState.STREAMING)
                                    {
                                        // Only the row the service is playing keeps a playing or
                                        // streaming state.
                                        if (!validPlayingIndex || !isPlayingItem)
                                        {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            updateView = true;
                                        }
                                    }
                                }

                                if (validPlayingIndex && isPlayingItem)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        }
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    }
                                    else
                                    {
                                        // A playing row that is neither playing nor paused, for
                                        // example one still preparing, keeps its state and does
                                        // not force a redraw.
                                        continue;
                                    }

                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            }

            return updateView;
        }

        /**
         * Unboxes the Boolean result and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean updateView = (boolean)result;

            if (!isCancelled())
            {
                // Update the visible state (show current track)
                if (updateView && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
