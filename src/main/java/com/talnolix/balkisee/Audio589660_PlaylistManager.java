package com.talnolix.balkisee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each request on one worker thread, in arrival order, except CANCEL, which onStartCommand
 * acts on at once. The status of each step is persisted so any context can query it through
 * loadStatus().
 */
public class Audio589660_PlaylistManager extends IntentService {
	// These actions must be handled by this service.
	private final static String LOAD_ACTION =
			getActionPrefix() + "action.LOAD";
	private final static String EXPAND_ACTION =
			getActionPrefix() + "action.EXPAND";
	private final static String SAVE_ACTION =
			getActionPrefix() + "action.SAVE";
	private final static String CANCEL_ACTION =
			getActionPrefix() + "action.CANCEL";

	// Shared preferences file and key holding the status of the last operation.
	private final static String PREFERENCES_NAME =
			"com.talnolix.balkisee.Audio589660.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";

	// One day.
	private final static long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	private android.support.v4.content.LocalBroadcastManager
		broadcaster;
	/**
	 * Volatile because onStartCommand runs on the main thread and writes these while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
	// The currently loaded playlist, accessible to all activities.
	private static Playlist currentPlaylist;

	private final static class Keys {
		final static String FILENAME =
				"com.talnolix.balkisee.PlaylistManager.extra.FILENAME";
		final static String MAX_AGE_MILLISECS =
				"com.talnolix.balkisee.PlaylistManager.extra.MAX_AGE_MILLISECS";
		final static String FILES_RES_ID =
				"com.talnolix.balkisee.PlaylistManager.extra.FILES_RES_ID";
		final static String TITLES_RES_ID =
				"com.talnolix.balkisee.PlaylistManager.extra.TITLES_RES_ID";
		final static String DESCRIPTIONS_RES_ID =
				"com.talnolix.balkisee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		final static String TRACK_TYPES_RES_ID =
				"com.talnolix.balkisee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		final static String SAVE_AFTER_EXPANDING =
				"com.talnolix.balkisee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		final static String SAVED =
				"com.talnolix.balkisee.Audio589660.PlaylistManager.broadcast.PLAYLIST_SAVED";
		final static String ERROR =
				"com.talnolix.balkisee.Audio589660.PlaylistManager.broadcast.ERROR";
		final static String NOT_LOADED =
				"com.talnolix.balkisee.Audio589660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

		final static String LOADED =
				"com.talnolix.balkisee.Audio589660.PlaylistManager.broadcast.PLAYLIST_LOADED";
		final static String EXPANDED =
				"com.talnolix.balkisee.Audio589660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		final static String PLAYLIST_ID =
				"com.talnolix.balkisee.PlaylistManager.extra.PLAYLIST_ID";
		final static String STATUS =
				"com.talnolix.balkisee.PlaylistManager.extra.STATUS";
	}

	/**
	 * A constructor is required, and must call the super
	 * IntentService(String) constructor with a name for the worker thread.
	 */
	public Audio589660_PlaylistManager() {
		super("Audio589660_PlaylistManager");
	}

	/**
	 * Factory method making the Intent for loading a playlist file.
	 * Sets the maxAge to 0, so the file is loaded regardless of its age.
	 *
	 * @param context the context creating the intent
	 * @param filename the file containing the playlist 
	 * @return properly constructed intent
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio589660_PlaylistManager.class);
		intent.putExtra(Keys.FILENAME, filename);
		// 0 disables the age check; without this extra, onHandleIntent falls back to one day.
		intent.putExtra(Keys.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * If the file exists, is not too old and no error occurs, the loaded Playlist object
	 * is returned and passed to the AudioService. Otherwise null is returned.
	 *
	 * @param filename Filename in local storage.
	 * @param maxAge The maximum age of the file in milliseconds; 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;

		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Taken before loading, so the age is measured from when the load started, not
				// when it finished.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// Returns null; a failed load stores ERROR_LOADING and a cancelled one leaves the
				// status. onHandleIntent picks the broadcast from the cancel flags and status.
				if (store.isCancelled() || store.hasFailed()) {
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				long age = now - store.timestamp;
				// For example, a timestamp 30 minutes old gives age 1,800,000 ms, under the
				// 86,400,000 ms default, so the file is used. A timestamp in the future gives a
				// negative age and counts as stale whenever maxAge > 0.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else {
					result = store.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before the LOADED broadcast goes out.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the last persisted status, so it works from any context even when no request is
	 * running. valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;

		// Retrieve the status of our last playlist operation.
		SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			String strStatus = preferences.getString(STATUS_KEY, defaultStatus.name());
			status = PlaylistStatus.valueOf(strStatus);
		}

		return status;
	}

	/**
	 * @return The common prefix of all actions
	 */
	public static String getActionPrefix() {
		return "com.talnolix.balkisee.Audio589660.PlaylistManager.";
	}

	/**
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio589660_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		// A null or empty file name is reported as ERROR_SAVING with a broadcast instead of being
		// attempted.
		if (playlist == null || file == null || "".equals(file)) {
			// No playlist or no file: Can't save.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Store Playlist object in local storage.
			store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					store.save(this, file);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that we saved a playlist.
					Intent broadcast = new Intent();
					broadcast.setAction(Keys.SAVED);
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Keys.FILENAME, file);
					broadcaster.sendBroadcast(broadcast);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so any broadcast sent after this call finds the new status
	 * already stored for loadStatus().
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save the status of the last operation in persistent storage. See loadStatus().
		SharedPreferences preferences =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String file, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Keys.ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which operation failed.
		broadcast.putExtra(Keys.STATUS, status.name());
		if (file != null) {
			broadcast.putExtra(Keys.FILENAME, file);
		}
		if (playlistId != null) {
			broadcast.putExtra(Keys.PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish; only other store work is cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Depending on the action, it loads a playlist from local storage, expands the
	 * current playlist from string array resources, or saves the current playlist.
	 * <p>
	 * Optionally, save the expanded playlist to the local playlist file.
	 *
	 * Results are reported via local broadcasts.
	 *
	 * @param intent As generated by {@link #newLoadIntent(Context, String)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Keys.FILENAME);
				final long maxAge = intent.getLongExtra(Keys.MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS_DEFAULT);

				Playlist result = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					result = loadPlaylist(filename, maxAge);

					// Any of the three cancel sources turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled
							&& (store == null || !store.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								// Broadcast that we loaded a playlist.
								Intent broadcast = new Intent();
								broadcast.setAction(Keys.LOADED);
								broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling
								// getCurrentPlaylist() see the new playlist.
								setCurrentPlaylist(result);
								broadcast.putExtra(Keys.FILENAME, filename);
								broadcast.putExtra(Keys.PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(Keys.NOT_LOADED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(Keys.STATUS, status.name());
							broadcast.putExtra(Keys.FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Local snapshot, so the rest of this request uses one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist playlist = null;
					final String playlistId = current.id;
					// A missing id extra gives 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int filesResId =
							intent.getIntExtra(Keys.FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(Keys.TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(Keys.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(Keys.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Keys.FILENAME);
					// Saving needs the flag and a non-empty name; a null name passes here and
					// savePlaylist then reports ERROR_SAVING.
					final boolean reallySaveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(Keys.SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander =
									new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String files[] =
										resources.getStringArray(filesResId);
								String titles[] =
										resources.getStringArray(titlesResId);
								String descriptions[] =
										resources.getStringArray(descriptionsResId);
								String trackTypes[] =
										resources.getStringArray(trackTypesResId);
								expander.creator = current.creator;
								expander.info = current.info;
								expander.annotation = current.annotation;
								expander.image = current.image;
								expander.ownerClassName = current.ownerClassName;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expansion is reported even if
					// a playlist came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify AudioService again, passing the playlist as it was before expanding.
						AudioService.onPlaylistExpanded(current);

						if (playlist != null) {
							// Broadcast that we expanded a playlist.
							Intent broadcast = new Intent();
							broadcast.setAction(Keys.EXPANDED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(Keys.PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (reallySaveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				final String filename =
						intent.getStringExtra(Keys.FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 *
	 * Handles cancel requests right away, before the worker thread gets to them.
	 *
	 * @return the result of the super class' implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread for every start request, so a cancel reaches running work
		// without waiting for the queue.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;

			// Stop any running load, save or expansion.
			if (store != null) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stop the service while servicing this request, don't wait for idle.
			stopSelf();
		}

		// The CANCEL intent is still queued here and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
