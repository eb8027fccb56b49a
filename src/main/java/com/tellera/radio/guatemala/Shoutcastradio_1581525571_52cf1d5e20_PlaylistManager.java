/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in private SharedPreferences, and reports outcomes through local
 * broadcasts. LOAD reads a saved playlist with PlaylistLoader, checks its age, passes it to
 * AudioService and stores it as the static current playlist. EXPAND builds a new playlist from the
 * current one plus string-array resources whose ids arrive as extras, and can save it afterwards.
 * SAVE writes the current playlist to a file. CANCEL is acted on in onStartCommand on the main
 * thread, through volatile fields that the worker checks after each step.
 */
package com.tellera.radio.guatemala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581525571_52cf1d5e20_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; SAVE and EXPAND read it, and each
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
	 * change them on the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and the error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The maximum age is set to 0, which loadPlaylist treats as accepting a saved playlist of any
	 * age.
	 */
	static Intent createLoadIntent(Context contetc, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, contetc, Shoutcastradio_1581525571_52cf1d5e20_PlaylistManager.class);
		intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	/**
	 * Returns a playlist only when the load finished without cancel or failure and the saved
	 * timestamp is within maxAgeMillis; otherwise it returns null and the status records why.
	 * Example: with the 86,400,000 ms default and a file saved 90,000,000 ms ago, the age check
	 * fails, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return null;
		}
		
		try {
			// The time is sampled before the load, so the age is measured from the start of the
			// request.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns null and leaves the status at LOADING, as set by the
			// caller.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// A timestamp in the future gives a negative age, which is rejected unless
				// maxAgeMillis is not positive.
				long age = now - loader.timestamp;
				
				// a non-positive maximum age accepts any saved playlist
				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
					p = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before the caller sends the PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(p);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		

		return p;
	}

	/**
	 * Reads the status last persisted by any instance, or UNKNOWN when none was stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		// This preferences name must match the one in saveStatus, or the static queries never see
		// updates.
		SharedPreferences prefs = context.getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525571_52cf1d5e20.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(status);
			}
		}
		
		return s;
	}

	public static String getActionPrefix() {
		return "com.tellera.radio.guatemala.Shoutcastradio_1581525571_52cf1d5e20.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		 currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast;
	 * success ends with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);	
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader field lets CANCEL reach the saving loader, while onDestroy leaves
		// it alone as long as the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each transition is written through to preferences, so other components calling the static
	 * queries see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.tellera.radio.guatemala.Shoutcastradio_1581525571_52cf1d5e20.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra reads the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
			Intent intent = new Intent();
			
			intent.setAction(getActionPrefix() + "broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
			
			if (filename != null) {
				intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filename);
			}

			if (playlistId != null) {
				intent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}			
			
			broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean r = false;
		
		PlaylistStatus s = readStatus(context);
		
		r = (s == PlaylistStatus.EXPANDING);
		
		return r;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean r = false;
		
		PlaylistStatus s = readStatus(context);
		
		// EXPANDING also counts as loading here.
		r = (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
		
		return r;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean r = false;
		
		PlaylistStatus s = readStatus(context);
		
		// EXPANDING also counts as saving here.
		r = (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
		
		return r;
	}

	public Shoutcastradio_1581525571_52cf1d5e20_PlaylistManager() {
		super(Shoutcastradio_1581525571_52cf1d5e20_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcast methods use this manager, so they depend on onCreate having run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running loader is marked cancelled unless a save is in progress, which lets a save
		// finish.
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarted() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( (expander != null) && (expander.isStarted() || expander.isRunning()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
					
				final String filePath = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
				
				// Falls back to 24 hours (86,400,000 ms) when the extra is absent;
				// createLoadIntent always supplies 0.
				final long maxAgeMillis = intent.getLongExtra("com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000L);
	
				Playlist loadedPlaylist = null;
				if ( (filePath != null) && (!"".equals(filePath)) ) {
					loadedPlaylist = loadPlaylist(filePath, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);	
					return;
				}
				
				// Checked after the load because a CANCEL can arrive on the main thread while
				// loadPlaylist is running.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
					
				} else if (loadedPlaylist != null) {
			
					if (loadedPlaylist != null) {
						Intent loadIntent = new Intent();
						
						loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The current playlist is set before the broadcast, so receivers can fetch
						// it through getCurrentPlaylist.
						setCurrentPlaylist(loadedPlaylist);
						
						loadIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filePath);
						loadIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							
						broadcastManager.sendBroadcast(loadIntent);
					}
				} else {
						
						Intent loadIntent = new Intent();
						
						loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING.
						loadIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.STATUS", status.name());
						loadIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME", filePath);
							
						broadcastManager.sendBroadcast(loadIntent);
					}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a playlist from an earlier load, expand or setCurrentPlaylist;
				// without one it ends with ERROR_EXPANDING and no ids.
				Playlist basePlaylist = getCurrentPlaylist();
				String playlistId = (basePlaylist != null) ? basePlaylist.id : null;
				
				Playlist p = null;
	
				if (basePlaylist != null) {

					// All four array ids must be supplied, because 0 is not a valid resource id
					// and getStringArray throws for it.
					int filesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filePath = intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfter = (("".equals(filePath)) ? false : intent.getBooleanExtra("com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								String[] files, titles, descriptions;
								String[] trackTypes = null;
								
								// The expander gets only the id and title, so the remaining
								// metadata is copied below to carry it into the expanded playlist.
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (expander != null) {
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
									
									expander.creator = basePlaylist.creator;
									expander.image = basePlaylist.image;
									expander.annotation = basePlaylist.annotation;
									
									expander.info = basePlaylist.info;
									
									p = expander.addTracks(files, titles, descriptions, trackTypes).build();	
								}
							}
						}
					}
					
					// A cancel that arrives during addTracks ends here, reporting the id captured
					// before expansion.
					if ( (expander != null) && (expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);		
						return;
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(p);
						
						if (p != null) {
							Intent expandIntent = new Intent();
							
							expandIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the current one, so later SAVE and
							// EXPAND requests use it.
							setCurrentPlaylist(p);
							
							expandIntent.putExtra("com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID", p.id);
								
							broadcastManager.sendBroadcast(expandIntent);
						}
						
						// The save runs on the same thread after the broadcast, and its SAVED or
						// ERROR_SAVING status overwrites EXPANDED.
						if (saveAfter) {
							savePlaylist(p, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);		
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);		
				}		
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// The CANCEL intent is still passed to super below and queued, where
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
