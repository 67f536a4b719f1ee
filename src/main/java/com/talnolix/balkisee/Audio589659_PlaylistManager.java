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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio589659_PlaylistManager extends IntentService {

    //=========== Running State

    /// Current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//=========== Constants

	private static final String ACTION_LOAD = "com.talnolix.balkisee.Audio589659.PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE = "com.talnolix.balkisee.Audio589659.PlaylistManager.action.SAVE";

	private static final String ACTION_EXPAND = "com.talnolix.balkisee.Audio589659.PlaylistManager.action.EXPAND";

	private static final String ACTION_CANCEL = "com.talnolix.balkisee.Audio589659.PlaylistManager.action.CANCEL";

	private static final String PREFIX = "com.talnolix.balkisee.Audio589659." + "PlaylistManager.";

	/// Prefix of the intent extras; it has no "Audio589659." part.
	private static final String EXTRA_PREFIX = "com.talnolix.balkisee.PlaylistManager.extra.";

	protected static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	public static final String PlaylistSaved_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String PlaylistLoaded_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String PlaylistExpanded_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String PlaylistNotLoaded_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String Error_BROADCAST = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/// The shared preferences name to use for storing the status.
	private static final String SHARED_PREFS = PREFIX.substring(0, PREFIX.length() - 1);

	private static final String STATUS_KEY = "STATUS";

	//=========== State

	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistStore fileTask;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelRequested;

	/// The currently loaded Playlist object.
	private static Playlist loadedPlaylist;

    //=========== Constructor

    public Audio589659_PlaylistManager() {
        super("Audio589659_PlaylistManager");
    }

	//=========== Package Static Methods

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Get status.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
				PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {

		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {

		return loadedPlaylist;
	}

	//==== Status methods

	static boolean isExpanding(ContextWrapper context) {

		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//=========== Public Methods

	public static String getPrefix() {
		return PREFIX;
	}

	//=========== Package Static Factory Methods

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component, so only this service receives the intent.
		Intent result = new Intent(ACTION_LOAD, null, context, Audio589659_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent uses a default of one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	//=========== Instance Methods

	//==== Playlist Management Methods

	/**
	 * Load a Playlist from the named file.
	 * @param filename
	 * @return Playlist on success, null on error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while the
		// load runs.
		this.fileTask = new Playlist.PlaylistStore();
		if (fileTask != null) {
			PlaylistStatus newStatus = null;
			try {
				long nowMillis = System.currentTimeMillis();

				fileTask.load(this, filename);
				// A cancelled load does not throw. newStatus stays null, so the status remains
				// whatever the caller set; a failed one that does not throw stores ERROR_LOADING.
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					//== Successfully loaded from file...

					// Check age.
					long ageMillis = (nowMillis - fileTask.timestamp);
					// A file timestamp in the future counts as stale too. Example: with a max age
					// of 86400000 and a file written 90000000 ms ago, the status becomes STALE and
					// the method returns null.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) ||
						 (ageMillis > maxAgeMillis))) {
						newStatus = PlaylistStatus.STALE;
					} else {
						result = fileTask.buildPlaylist(this);
						// FRESH is stored before AudioService is told, so readers of the status
						// already see the new state.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (fileTask.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException ignored) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (newStatus != null) {
				setStatus(newStatus);
			}
		}

		return result;
	}
	/**
	 * Save a Playlist object into the named file.
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.fileTask = new Playlist.PlaylistStore(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(PlaylistSaved_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					// Returning here keeps a successful save off the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

		return;
	}

	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast ERROR.
	 * @param filename public file name
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(Error_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus must be called before this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	//=========== Overridden Instance Methods

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		//==== Cancel fileTask if desired.

		// A save operation is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((fileTask != null) && (fileTask.isRunning() || fileTask.isPending())) {
				fileTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		//==== Cancel playlist item expansion if desired.

		// Cancel the playlist expansion operation if desired.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService runs one intent at a time on its worker thread; a later intent waits until
	 * this one returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			//==== Load Playlist

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Check for cancellation request.
					if (cancelRequested || ((fileTask != null) && fileTask.isCancelled()) || (
						expander != null) && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PlaylistLoaded_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling getLoadedPlaylist
							// get the new playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {

						//== In the case that no playlist could be loaded...
						Intent broadcast = new Intent();
						broadcast.setAction(PlaylistNotLoaded_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);

					}
				}            // Is filename valid?
			}                // Load Playlist

			//==== Expand Playlist

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once, so this run keeps the same playlist even if another
				// thread replaces it.
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					Playlist expanded = null;
					String oldPlaylistID = oldPlaylist.id;

					// Get string array resource ids.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still allows saveAfter; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

					//== Check for a cancellation request.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) {

								//== Do the expansion.

								this.expander = new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.title);
								if (expander != null) {
								    
									String[] files = res.getStringArray(filesResID);
									String[] titles = res.getStringArray(titlesResID);
									String[] descriptions = res.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);
									expander.description = oldPlaylist.description;
									expander.author = oldPlaylist.author;
									expander.genre = oldPlaylist.genre;
									expander.coverArt = oldPlaylist.coverArt;
									expander.ownerClassName = oldPlaylist.ownerClassName;
									expanded = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}        // Does oldPlaylist exist?
					}

					//== Check for a cancellation request.

					// Check for cancellation request.
                    if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistID);

						// Do nothing more.
						return;
					}

					//== Handle the expanded playlist.

					// Did the expansion succeed?
					if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistID);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
						//== Broadcast expanded Playlist.

						// Make sure one exists.
						if (expanded != null) {

							//== Broadcast playlist.
							Intent broadcast = new Intent();
							broadcast.setAction(PlaylistExpanded_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, for the same reason as on load.
							loadedPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						//== Save expanded playlist as applicable.

						// Check to see if we need to save.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					}    // Did the expansion succeed?
				} else {

					// Broadcast expansion error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}        // Does oldPlaylist exist?
			}        // Expand Playlist

			//==== Save Playlist

			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments pass its check.
				setStatus(PlaylistStatus.SAVING);

				Playlist p = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}            // Save Playlist

			//==== Cancel some ongoing task

			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}    // Valid intent?
	}

	/**
	 * Runs on the main thread as soon as an intent arrives. A cancel therefore takes effect while
	 * a queued load or expansion is still running, rather than after it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Never cleared; stopSelf below ends this instance.
			this.cancelRequested = true;

			// Kill the file task if we have one.
            if (fileTask != null) {
				fileTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}

			// Cancel the expansion if we have one.
			if (expander != null) {
				expander.cancel();
			}

			// Stop the service.
			stopSelf();
		}

		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
