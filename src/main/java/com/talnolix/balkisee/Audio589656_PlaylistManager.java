/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It records
 * each step's status in shared preferences and reports results through local broadcasts.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistStore held in loader, while EXPAND feeds the loaded playlist plus string-array
 * resources into a Playlist.PlaylistExpander. The loaded playlist sits in a static field, so
 * EXPAND and SAVE act on whatever the last successful LOAD or EXPAND stored. CANCEL is caught in
 * onStartCommand on the main thread, which flags the active store or expander before stopping the
 * service.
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

public class Audio589656_PlaylistManager extends IntentService {
	// actions handled by this service and broadcasts sent by it
	public static final String ACTION_LOAD =
		"com.talnolix.balkisee.Audio589656.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
		"com.talnolix.balkisee.Audio589656.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
		"com.talnolix.balkisee.Audio589656.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
		"com.talnolix.balkisee.Audio589656.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ERROR =
		"com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.talnolix.balkisee.Audio589656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_STATUS =
		"com.talnolix.balkisee.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILENAME =
		"com.talnolix.balkisee.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
		"com.talnolix.balkisee.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.talnolix.balkisee.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.talnolix.balkisee.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.talnolix.balkisee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.talnolix.balkisee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_IN_MILLISECS =
		"com.talnolix.balkisee.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.talnolix.balkisee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String KEY_PREFIX =
		"com.talnolix.balkisee.Audio589656.PlaylistManager.";
	
	/**
	 * Shared preferences file holding KEY_STATUS; setStatus writes it and readStatus reads it, so
	 * other components can check progress without binding to the service.
	 */
	private static final String PREFS_NAME =
		"com.talnolix.balkisee.Audio589656.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; setLoadedPlaylist writes it after a
	 * successful LOAD or EXPAND, and SAVE saves whatever it holds.
	 */
	private static Playlist playlist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set the store's
	 * state to CANCELLED while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistStore loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL request on the main thread; the worker checks it after a load finishes and
	 * before an expand starts.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it for
	 * EXTRA_STATUS, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio589656_PlaylistManager() {
		super("Audio589656_PlaylistManager");
	}
	
	// Creates an intent for action LOAD of the given file, with no staleness check.
	static Intent newLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio589656_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Passing 0 turns off the age check; without this extra onHandleIntent would fall back to
		// its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}
	
	// Loads the playlist from the given file. If the maximum age is 0 or less no staleness
	// check is done; otherwise a file that is too old (or dated in the future) gives null
	// and the status STALE.
	private Playlist loadPlaylist(String playlistFilename, long maxAgeInMillisecs) {
		Playlist pl = null;
		
		loader = new Playlist.PlaylistStore();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load doesn't add to the file's age:
				// with timeBeforeLoad 10000, timestamp 4000 and a maximum of 5000, the age is 6000
				// and the result is STALE. A timestamp later than timeBeforeLoad gives a negative
				// age, which is also rejected.
				long timeBeforeLoad = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// If the load is cancelled or fails without throwing, pl stays null. A cancel leaves
				// the status as the caller set it; a failure stores ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = timeBeforeLoad - loader.timestamp;
					if (maxAgeInMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillisecs)) {
						pl = loader.buildPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist here, before onHandleIntent sends
						// its loaded broadcast.
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}

				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio589656_PlaylistManager.playlist = playlist;
	}
	
	// Saves the playlist to the given file and broadcasts the result.
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Starts as true, so a null playlist or a null or empty filename skips the save and ends
		// in ERROR_SAVING with an error broadcast.
		boolean errorOccurred = true;

		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistStore(playlist);
			

			if (loader != null) {
				try {
					loader.save(this, filename);
					
					// saved successfully -- so update the status to reflect that
					setStatus(PlaylistStatus.SAVED);
					errorOccurred = false;
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		if (errorOccurred) {
			// The status must be set before broadcastError, because the broadcast copies the
			// status field into EXTRA_STATUS.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// update both the playlist manager object and the shared preferences with the new status
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so readStatus in any component sees the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return playlist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast in this class goes through this manager, so it must be set up here
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled; a pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives a one-day limit (86400000 ms); newLoadIntent always sets 0
				// instead.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS,
					86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked before the result, so a cancel wins even when
					// loadPlaylist built a playlist and has already told AudioService about it.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(intent2);
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist stored, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = getLoadedPlaylist();
				String playlistId = null;
				if (inputPlaylist != null) {
					playlistId = inputPlaylist.id;
					// The four array resource ids are read here and passed to addTracks in the
					// order files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that isn't empty. A null filename
					// passes this check, but savePlaylist then rejects it with ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist new_playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlistId = inputPlaylist.id;
						broadcastError(null, playlistId);
						return;
					} else {
						if (inputPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the id, title and settings of the input
								// playlist, so the expanded playlist keeps them.
								expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
									expander.trackType = inputPlaylist.trackType;
									expander.skippedTitlePrefix = inputPlaylist.skippedTitlePrefix;
									expander.maintainPlaylistFiles = inputPlaylist.maintainPlaylistFiles;
									expander.overridePreexistingGroupStatus = inputPlaylist.overridePreexistingGroupStatus;
									expander.ownerClassName = inputPlaylist.ownerClassName;
									new_playlist = expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
								}
							}
						}
					}
					
					// Checked after the build, because a CANCEL arriving in onStartCommand can
					// cancel the expander while addTracks or build is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (new_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the input playlist, and gets it before the new one
						// replaces it as the loaded playlist.
						AudioService.onPlaylistExpanded(inputPlaylist);
						
						if (new_playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(new_playlist);
							intent2.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
							
							broadcastManager.sendBroadcast(intent2);
						}
						
						// The save runs on the same worker thread after the expanded broadcast,
						// moving the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (save) {
							savePlaylist(new_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always works on the statically held playlist; a null one, from no earlier
				// load or expand, ends in ERROR_SAVING.
				Playlist playlistToSave = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without an id stops the service even if other intents are still queued,
				// and onDestroy then repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
