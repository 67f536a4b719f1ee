/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. It records each stage's PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers
 * without a service instance. A load reads a file through Playlist.PlaylistStore and rejects it
 * when older than a maximum age. An expand builds a new playlist from the currently loaded one
 * plus string-array resources and can chain a save. A save writes the loaded playlist. The loaded
 * playlist sits in a static field shared across instances, and cancel intents are acted on in
 * onStartCommand on the main thread, because the worker handles intents one at a time.
 */
package com.talnolix.balkisee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589648_PlaylistManager extends IntentService {
    public static final String EXTRA_FILENAME = "com.talnolix.balkisee.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.talnolix.balkisee.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.talnolix.balkisee.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.talnolix.balkisee.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnolix.balkisee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.talnolix.balkisee.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.talnolix.balkisee.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnolix.balkisee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnolix.balkisee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String ACTION_LOAD = "com.talnolix.balkisee.Audio589648.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.talnolix.balkisee.Audio589648.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.talnolix.balkisee.Audio589648.PlaylistManager.action.CANCEL";
    
    public static final String ACTION_EXPAND = "com.talnolix.balkisee.Audio589648.PlaylistManager.action.EXPAND";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.ERROR";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talnolix.balkisee.Audio589648.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String PREFS_NAME = "com.talnolix.balkisee.Audio589648.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";
    
    /**
     * Static, so it outlives any single service instance. Successful loads and expands set it, as
     * does setLoadedPlaylist; saves and expands read it.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing in this class ever clears it.
     */
    private volatile boolean cancelled;
    
    /**
     * Kept in a field, and volatile, so onStartCommand and onDestroy can cancel a store operation
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
     * read it, so updateStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    public Audio589648_PlaylistManager() {
        super("Audio589648_PlaylistManager");
    }
    
    /**
     * Create an Intent that when sent to this service wil load the named playlist.
     * @param context  our context
     * @param filename  file name of playlist to load, null or an empty string will cause an ERROR to show after running this service.
     * @return  Intent for this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
        // the extra gets the 24-hour default in onHandleIntent.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio589648_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return result;
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Assigned to the field before loading so a concurrent cancel can reach this store.
        loader = new Playlist.PlaylistStore();
        
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {                
                    // A failed load stores ERROR_LOADING; after a cancel the status is left as
                    // the caller set it. onHandleIntent decides what to broadcast.
                    if (loader.hasFailed()) {
                        this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: with maxAge 86400000 and a stored timestamp 25 hours old, age exceeds
                // maxAge, so the status becomes STALE and null is returned. A timestamp in the
                // future (negative age) is treated as stale too.
                long age = now - loader.timestamp;
                if (maxAge > 0 &&
                    (age < 0 || age > maxAge)) {
                    this.updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.buildPlaylist(this);
                
                this.updateStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent publishes it
                // as the loaded playlist and broadcasts.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error; the
                // result stays null.
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Only this service writes the key, always with name(), so valueOf gets a constant name.
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null &&
                settings.contains(PREFS_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getPrefix() {
        // The shared-preferences name followed by a dot.
        return PREFS_NAME+'.';
    }    
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast carrying the filename, if any.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            this.updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                this.updateStatus(PlaylistStatus.SAVED);
                // send a broadcast that a playlist was saved.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException, since a successful save returns inside the try.
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Saves the status in persistent storage so that it can be read by other callers.
     */
    private void updateStatus(PlaylistStatus status) {
        // commit writes synchronously, so a readStatus call elsewhere sees the new status as soon
        // as this returns.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason for the error, taken from the status that the caller has just set.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Use this to access the currently loaded Playlist.
     * @return  the currently loaded playlist, or null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the field, so any component with a
        // ContextWrapper can use them.
        return PlaylistStatus.EXPANDING.equals(readStatus(context));
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING.equals(status) ||
               PlaylistStatus.EXPANDING.equals(status);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING.equals(status) ||
               PlaylistStatus.EXPANDING.equals(status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop loader and expander and then call super
        if (status != PlaylistStatus.SAVING) { 
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding is true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, loads older than 86400000 ms (24 hours) are rejected as
                // stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);

                if (filename == null ||
                    "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Any cancellation, whether by the flag, the store or the expander, overrides the
                // status set by loadPlaylist with CANCELLED_LOADING and sends an error broadcast.
                if (!cancelled &&
                    (loader == null ||
                     !loader.isCancelled()) &&
                    (expander == null ||
                     !expander.isCancelled())) {
                    if (playlist != null) {
                                                
                        if (playlist != null) {
                            // send a broadcast that a playlist was loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes the shared loaded playlist before the
                            // broadcast, so receivers can fetch it with getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // send a broadcast that a playlist was not loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the shared loaded playlist; with none loaded it ends with
                // ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // Each extra names a string-array resource; the four arrays give, by index, the
                // files, titles, descriptions and track types of the added tracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A missing filename is not the empty string, so the save flag is still read;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedList = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander copies the source playlist's id, title and metadata, so
                        // the expanded list keeps the same id.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] typesStrings = res.getStringArray(trackTypesResId);
                            expander.category = playlist.category;
                            expander.station = playlist.station;
                            
                            expander.genre = playlist.genre;
                            expander.language = playlist.language;
                            expander.ownerClassName = playlist.ownerClassName;
                            // addTracks returns the expander itself, so build() runs on the same
                            // object and yields the expanded playlist.
                            expandedList = expander.addTracks(files, titles, descriptions, typesStrings).build();
                        }
                    }
                }
                if (expander != null &&
                    expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    if (expandedList != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the original playlist, before the loaded playlist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedList != null) {
                            // send a broadcast that a playlist was expanded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // the expanded list becomes the loaded playlist
                            loadedPlaylist = expandedList;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The chained save runs on the same worker thread, moving the status from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,  playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before savePlaylist checks its inputs, so
                // isSavingOrExpanding is true even for a save that then fails at once.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Runs on the main thread as each intent arrives, so a cancel takes effect while an
        // earlier intent is still being handled. stopSelf with no start id stops the service even
        // if other intents are waiting.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued by super; when it reaches onHandleIntent, nothing more
        // is done with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
