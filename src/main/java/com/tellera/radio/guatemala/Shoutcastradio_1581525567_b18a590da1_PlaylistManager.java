package com.tellera.radio.guatemala;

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
 * IntentService that runs LOAD, SAVE and EXPAND requests one at a time on a worker thread. Results
 * go out as local broadcasts, and every status change is also written to shared preferences so
 * other components can read it with readStatus.
 */
public class Shoutcastradio_1581525567_b18a590da1_PlaylistManager extends IntentService {
	// action constants
	private static final String ACTION_LOAD = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager.action.CANCEL";
	
	// broadcast action constants
	private static final String PLAYLIST_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager.broadcast.ERROR";
	
	// broadcast extras constants
	private static final String EXTRA_FILENAME = "com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast Intent Extra which stores the current status of PlaylistManager.
	 */
	private static final String EXTRA_STATUS = "com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	
	/**
	 * Key prefix used for PlaylistManager keys.
	 */
	public static String getKeyPrefix() {
		return "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager.";
	}
	
	/**
	 * Shared Preferences file in which the status is saved.
	 */
	private static final String PREFS_NAME = "com.tellera.radio.guatemala.Shoutcastradio_1581525567_b18a590da1.PlaylistManager";

	/**
	 * The Shared Preferences key to use to save the status.
	 */
	private static final String STATUS = "STATUS";
	
	// Most recently loaded or expanded playlist
	private static Playlist currentPlaylist;

	/**
	 * Holds the last value passed to setStatus. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// set when a cancel request arrives
	private volatile boolean cancelled;
	/**
	 * Replaced on every load, save and expand, so a cancel or onDestroy reaches whichever one is
	 * in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 loads the file whatever its timestamp. Without this extra, onHandleIntent
	 * applies its 24-hour default.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1581525567_b18a590da1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public Shoutcastradio_1581525567_b18a590da1_PlaylistManager() {
		super("Shoutcastradio_1581525567_b18a590da1_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. In the
	 * cancelled case the status is left at LOADING. The time is sampled before load,
	 * so the time spent loading does not count toward the age.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, path);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;

					// A maxAgeMillis of 0 or less always loads the playlist.
					// Otherwise the playlist is stale
					// if its age is negative
					// or greater than maxAgeMillis.
					if (maxAgeMillis <= 0l || (ageMillis >= 0l && ageMillis <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before the PLAYLIST_LOADED
						// broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the status from Shared Prefs.
	 * 
	 * @param c
	 *            the ContextWrapper to use (typically a Service or an Activity)
	 * @return the PlaylistStatus at the last time it was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// A missing key gives UNKNOWN. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pm = c.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		
		if (pm != null) {
			if (pm.contains(STATUS)) {
				// previous status exists in Shared Prefs
				status = PlaylistStatus.valueOf(pm.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	/**
	 * Utility method to save the currentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Shoutcastradio_1581525567_b18a590da1_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Utility method to return the currentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Utility method to returns true if the current status is PlaylistStatus.EXPANDING.
	 * 
	 * @param c
	 *            the ContextWrapper to use (typically a Service or an Activity)
	 * @return true if the current status is Expanding
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Utility method to returns true if the current status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING.
	 * 
	 * @param c
	 *            the ContextWrapper to use (typically a Service or an Activity)
	 * @return true if the current status is Loading
	 */
	static boolean isLoading(ContextWrapper c) {
		// EXPANDING counts as both loading and saving, so while an expand runs isLoading and
		// isSaving both return true.
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Utility method to returns true if the current status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING.
	 * 
	 * @param c
	 *            the ContextWrapper to use (typically a Service or an Activity)
	 * @return true if the current status is Saving
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to run. Only a load that is running or pending is marked
		// CANCELLED.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Loads the playlist from the given file.
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so even a request that
				// fails at once passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is 24 hours, used when the intent carries no max age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loadPlaylist returns. A cancel that arrives
					// mid-load therefore discards any playlist that was read and reports
					// CANCELLED_LOADING through the ERROR broadcast.
					if (cancelled 
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// Reached without a cancel. EXTRA_STATUS then carries NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent problemIntent = new Intent();
						problemIntent
								.setAction(PLAYLIST_NOT_LOADED);
						problemIntent.addCategory(Intent.CATEGORY_DEFAULT);
						problemIntent.putExtra(EXTRA_STATUS, status.name());												
						problemIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(problemIntent);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// Expands the current playlist from string array resources
			// and optionally saves the result.
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Absent ids default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for id 0.
					int filesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded;
					
					// A cancel received before this intent was handled skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						sendErrorBroadcast((String) null, playlist.id);
						expanded = null;
						return;
					}
					else {
						if (playlist != null) {
							Resources res = getResources();
							
							if (res != null) {
								expander = new Playlist.PlaylistExpander(
										playlist.id,
										playlist.title
									);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The expander is built from id and title only, so the rest of
									// the metadata is copied across to keep it in the expanded
									// playlist.
									expander.creator = playlist.creator;
									expander.info = playlist.info;
									expander.annotation = playlist.annotation;
									expander.image = playlist.image;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								else {
									expanded = null;
								}
							}
							else {
								expanded = null;
							}
						}
						else {
							expanded = null;
						}
					}
					
					// This is checked before the result, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						sendErrorBroadcast((String) null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Called before currentPlaylist is replaced by the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Runs after PLAYLIST_EXPANDED is sent, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// resave the playlist in expanded form
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						sendErrorBroadcast((String) null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					sendErrorBroadcast((String) null, (String) null);
				}
			}

			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so the stored status is on disk before
	 * the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(STATUS, status);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void saveStatus(String pref, PlaylistStatus status) {
		SharedPreferences pm = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the status set just before the call. Filename and playlist id are added
	 * only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent problemIntent = new Intent();
		problemIntent.setAction(
				ERROR);

		problemIntent.addCategory(Intent.CATEGORY_DEFAULT);
		problemIntent.putExtra(EXTRA_STATUS, status.name());												
		
		if (filename != null) {
			problemIntent.putExtra(EXTRA_FILENAME, filename);									
		}
		
		if (playlistId != null) {
			problemIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);									
		}
		
		broadcastManager.sendBroadcast(problemIntent);		
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			sendErrorBroadcast(filename, null);
			return;
		}

		// The loader is replaced with one built from the playlist. While status is SAVING,
		// onDestroy does not cancel it.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent savedIntent = new Intent();
			savedIntent.setAction(PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			savedIntent.putExtra(EXTRA_FILENAME, filename);									
			
			broadcastManager.sendBroadcast(savedIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);

			sendErrorBroadcast(filename, null);
		}
	}
}
