/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. A load reads a cached playlist file if it is young enough; an
 * expand takes the playlist kept in the static shared slot and builds a larger one from
 * string-array resources, optionally saving it; a save writes the shared playlist to a file. Each
 * step writes a PlaylistStatus to shared preferences, so other components can poll it through
 * readStatus, isLoading, isExpanding and isSaving. A cancel intent is caught in onStartCommand on
 * the main thread and stops the current loader or expander through volatile fields.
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

public class Shoutcastradio_1581525566_e7949f0011_PlaylistManager extends IntentService {
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Public
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -  Actions:
	// Loading
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	// Expanding
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	// Saving
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	// Cancel
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	
	
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - -  Broadcasts:
	// Loaded
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() 
			+ "broadcast.PLAYLIST_LOADED";

	// Not loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() 
			+ "broadcast.PLAYLIST_NOT_LOADED";
	// Expanded
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() 
			+ "broadcast.PLAYLIST_EXPANDED";

	// Saved
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() 
			+ "broadcast.PLAYLIST_SAVED";
	// Error
	public static final String BROADCAST_ERROR = getPackagePrefix()
			+ "broadcast.ERROR";
	
	
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -  Extra keys:
	// Filename
	public static final String EXTRA_FILENAME = 
			"com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME";

	// Max age (for loading)
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Files resource id (for expanding)
	public static final String EXTRA_FILES_RES_ID = 
			"com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID";
	
	// Titles resource id (for expanding)
	public static final String EXTRA_TITLES_RES_ID = 
			"com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID";
	
	// Descriptions resource id (for expanding)
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Track types resource id (for expanding)
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Save after expanding
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Status
	public static final String EXTRA_STATUS = 
			"com.tellera.radio.guatemala.PlaylistManager.extra.STATUS";
	
	// PlaylistId
	public static final String EXTRA_PLAYLIST_ID = 
			"com.tellera.radio.guatemala.PlaylistManager.extra.PLAYLIST_ID";
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Private
	
	
	// Shared playlist
	private static Playlist sharedPlaylist;
	
	// Shared playlist
	static Playlist getSharedPlaylist() {
		// Static, so the playlist outlives one service instance; within this class it is written
		// by the loaded and expanded broadcasts and read by the expand and save actions.
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	// Prefix of the action and broadcast names
	public static String getPackagePrefix() {
		// Every ACTION_ and BROADCAST_ constant is built from this prefix during class
		// initialisation, so senders and receivers must use these constants rather than literal
		// strings.
		return "com.tellera.radio.guatemala.Shoutcastradio_1581525566_e7949f0011.PlaylistManager.";
	}

	// Status of the current operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Cancelled flag
	private volatile boolean cancelled;
	
	// Loader
	private volatile Playlist.PlaylistLoader loader;
	
	// Expander
	private volatile Playlist.PlaylistExpander expander;
	
	// Local broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	
	
	
	/**
	 * A max age of 0 makes loadPlaylist accept the cached file whatever its age, unlike the
	 * one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null, 
				context, 
				Shoutcastradio_1581525566_e7949f0011_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	

	    public Shoutcastradio_1581525566_e7949f0011_PlaylistManager() {
	        // IntentService uses this name for its worker thread.
	        super("Shoutcastradio_1581525566_e7949f0011_PlaylistManager");
	    }

	    @Override
		public void onCreate() {
			super.onCreate();
			
			// Set before any intent is handled, because every broadcast helper sends through it.
			broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
			
		}

		@Override
		public void onDestroy() {

			// A loader that is saving is left to finish; only a loader that is still loading is
			// marked cancelled.
			if (status != PlaylistStatus.SAVING) {
				if (loader != null && (loader.isActive() || loader.isStopping()) ) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
			
			// An expander that is running or finished is cancelled, so a result it produced is
			// reported as cancelled rather than expanded.
			if (expander != null && (expander.isRunning() || expander.isFinished()) ) {
				expander.cancel();
			}

			
			super.onDestroy();
		}
		
	    @Override
	    protected void onHandleIntent(final Intent intent) {
	        // IntentService passes intents here one at a time, so a load, expand and save queued
	        // together run in order and never overlap.
	        if (intent != null) {
	            final String action = intent.getAction();
	            
	            if (ACTION_LOAD.equals(action)) {
	            	
	            	// Written before the load starts, so isLoading reports true to other
	            	// components while the file is read.
	            	setStatus(PlaylistStatus.LOADING);
	            	
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Default max age: one day
	            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);

	            	// A null or empty filename fails at once with ERROR_LOADING and no loader is
	            	// created.
	            	if (filename != null && !("".equals(filename))) {
		            	
		            	final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
		            	
		            	// Checked only after loadPlaylist returns, because a cancel from
		            	// onStartCommand can set these flags while the load is in progress.
		            	if (cancelled || (loader != null && loader.isCancelled()) 
		            			|| (expander != null && expander.isCancelled())) {
		            		setStatus(PlaylistStatus.CANCELLED_LOADING);
		            		broadcastError(filename, null);
		            	} else {
		            		
		            		// A null result here means loadPlaylist set STALE, NOT_FOUND or
		            		// ERROR_LOADING, and that status travels in the not-loaded broadcast.
		            		if (loadedPlaylist != null) {
		            			broadcastPlaylistLoaded(loadedPlaylist, filename);
		            		} else {
		            			broadcastPlaylistNotLoaded(filename);
		            		}
		            	}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            		broadcastError(filename, null);
	            	}
	            } else if (ACTION_EXPAND.equals(action)) {
	            	
	            	setStatus(PlaylistStatus.EXPANDING);
	            	
	            	final Playlist loadedPlaylist = getSharedPlaylist();

            		// Expanding needs a playlist already placed in the shared slot by an earlier
            		// load or expand; otherwise ERROR_EXPANDING is broadcast with no filename or
            		// id.
            		if (loadedPlaylist != null) {
            			
		            	final String playlistId = loadedPlaylist.playlistId;
		            	Playlist newlyExpandedPlaylist = null;
		            	
		            	// Each resource id extra defaults to 0 when the intent does not carry it.
		            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            	// A null filename passes the empty-string test, so saving then depends
		            	// only on the boolean extra, and savePlaylist reports ERROR_SAVING for it.
		            	final boolean saveAfterExpanding = !("".equals(filename)) 
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
		            	
		            	// A cancel received before the expander exists ends the request here with
		            	// the playlist id in the error broadcast.
		            	if (cancelled) {
		            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            		broadcastError(null, loadedPlaylist.playlistId);
		            		return;
		            	} else {
		            		final Playlist plist = loadedPlaylist;
		            		
		            		if (plist != null) {
		            			Resources res = getResources();
		            			
			            		if (res != null) {
	
			            			expander = new Playlist.PlaylistExpander(
			            	            plist.playlistId,
			            	            plist.playlistName
			            	        );
			            			
			            			if (expander != null) {
	
				                        final String[] files = res.getStringArray(
												filesResId);
		
				                        final String[] titles = res.getStringArray(
												titlesResId);
		
				                        final String[] descriptions = res.getStringArray(
												descriptionsResId);
		
				                        final String[] trackTypes = res.getStringArray(
												trackTypesResId);
		
			            	            // The expander starts from the current playlist's entries
			            	            // before withEntries receives the four resource arrays.
			            	            expander.files = plist.files;
			            	            expander.titles = plist.titles;
			            	            expander.descriptions = plist.descriptions;
			            	            expander.trackTypes = plist.trackTypes;
				                        
				                        newlyExpandedPlaylist = expander.withEntries(
												files, titles, descriptions, trackTypes)
				                        								.build();
		            				}
	
			            		}
		            		}
		            	}
		            	
	
		            	// Cancellation wins over a built result: if cancel() ran during the build,
		            	// the new playlist is not published.
		            	if (expander != null && expander.isCancelled()) {
		            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            		broadcastError(null, playlistId);
		            	} else if (newlyExpandedPlaylist != null) {
		            		
		            		setStatus(PlaylistStatus.EXPANDED);
							// The audio service receives the expanded playlist before the
							// broadcast, and the broadcast also puts it in the shared slot.
							AudioService.onPlaylistExpanded(newlyExpandedPlaylist);
		            		
		            		broadcastPlaylistExpanded(newlyExpandedPlaylist);
		            		
		            		// Save after expanding, if required
		            		if (saveAfterExpanding) {
		            			// Saving runs only after the expanded broadcast has been sent, so
		            			// listeners see EXPANDED followed by SAVING and then SAVED or
		            			// ERROR_SAVING.
		            			savePlaylist(newlyExpandedPlaylist, filename);
		            		}
		            	} else {
		            		
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, playlistId);
		            		
		            	}
		            	
            		} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, null);
	            	}
	            	
	            } else if (ACTION_SAVE.equals(action)) {
	            	setStatus(PlaylistStatus.SAVING);
	            	// Saves whatever is in the shared slot; savePlaylist itself reports
	            	// ERROR_SAVING when the slot is empty.
	            	savePlaylist(getSharedPlaylist(),
							intent.getStringExtra(EXTRA_FILENAME));
	            	
	            } else if (ACTION_CANCEL.equals(action)) {
	            	// Cancelling is handled in onStartCommand
	            	
	            }
	        }
	    }

	    
	    @Override
	    public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    	// Runs on the main thread as soon as an intent arrives, so a cancel reaches the
	    	// running loader or expander without waiting in the worker queue.
	    	if (intent != null) {
				if (ACTION_CANCEL.equals(intent.getAction())) {
					this.cancelled = true;
	            	
	            	Playlist.PlaylistLoader loader = this.loader;
	            	
	            	if (loader != null) {
	            		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	            	}
	            	
	            	Playlist.PlaylistExpander expander = this.expander;

	        		if (expander != null) {
	            		expander.cancel();
	            	}

                    // After stopSelf, onDestroy repeats the cancellation for a loader that is
                    // loading and for any running or finished expander.
                    stopSelf();
	            	
				}
	    	}
	    	
	        // Every intent, cancel included, is still queued by the superclass; a queued cancel
	        // does nothing in onHandleIntent.
	        return super.onStartCommand(intent, flags, startId);
	    }
	    
	    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
	    	Playlist playlist = null;
	    	
        	boolean loadFromCache = false;
        	
        	// Stored in the field so onStartCommand and onDestroy can cancel it while load() is
        	// running.
        	this.loader = new Playlist.PlaylistLoader();
        	
        	if (loader != null) {
            	try {
            		// Taken before load(), so the time spent loading does not count toward the
            		// file's age.
            		final long now = System.currentTimeMillis();
            		
            		loader.load(this, filename);

	            	// A cancelled load returns null without changing status.
	            	if (!loader.isCancelled() && !loader.isFailed()) {
	            		final long fileAge = now - loader.timestamp;
	            		// With the default max age of 86,400,000 ms, a file written 2 hours
	            		// earlier has an age of 7,200,000 and is accepted as FRESH; one written 2
	            		// days earlier (172,800,000) is STALE, as is a timestamp in the future,
	            		// which gives a negative age.
	            		loadFromCache = (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis));

		            	if (loadFromCache) {
		            		// Read from file
		            		playlist = loader.read(this);
		            		setStatus(PlaylistStatus.FRESH);

		            		// The audio service is notified only for a playlist read from the
		            		// cache, not for a stale one.
		            		AudioService.onPlaylistLoaded(playlist);
		            	} else {
		            		setStatus(PlaylistStatus.STALE);
		            	}
	            	} else if (loader.isFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
            	} catch (FileNotFoundException fnfe) {
            		setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            
            return playlist;
	    }

	    
	    // The status remains in the shared prefs after the service stops
	    private void setStatus(final PlaylistStatus newStatus) {
	    	// The field feeds the EXTRA_STATUS of later broadcasts, so the status must be set
	    	// before a broadcast is sent.
	    	this.status = newStatus;
	    	
	    	writeStatus("STATUS", newStatus);
	    }
	    
	    static PlaylistStatus readStatus(final ContextWrapper context) {
	    	PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
	    	
	    	// The preferences name must match the one in writeStatus; a missing key reads as
	    	// UNKNOWN.
	    	SharedPreferences prefs = context.getSharedPreferences(
	                "com.tellera.radio.guatemala.Shoutcastradio_1581525566_e7949f0011.PlaylistManager",
	                Context.MODE_PRIVATE
	        );
	    	
	    	if (prefs != null) {
	    		if (prefs.contains("STATUS")) {
	    			newStatus = PlaylistStatus.valueOf(
	    					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    		}
	    	}

	    	
	    	return newStatus;
	    }

	    // Returns true if a load or expand operation is in progress
	    static boolean isLoading(final ContextWrapper context) {
	    	final PlaylistStatus localStatus = readStatus(context);
	    	// EXPANDING also counts as loading, since an expand replaces the shared playlist.
	    	return localStatus == PlaylistStatus.LOADING
	    			|| localStatus == PlaylistStatus.EXPANDING;
	    }

		// Returns true if an expand operation is in progress
		static boolean isExpanding(final ContextWrapper context) {
			final PlaylistStatus localStatus = readStatus(context);
			return localStatus == PlaylistStatus.EXPANDING;
		}
	    
	    // Returns true if a save or expand operation is in progress
	    static boolean isSaving(final ContextWrapper context) {
	    	final PlaylistStatus localStatus = readStatus(context);
	    	// EXPANDING also counts as saving, since an expand may end with a save.
	    	return localStatus == PlaylistStatus.SAVING
	    			|| localStatus == PlaylistStatus.EXPANDING;
	    }

	    private void writeStatus(final String key, final PlaylistStatus status) {
	    	SharedPreferences prefs = getSharedPreferences(
	                "com.tellera.radio.guatemala.Shoutcastradio_1581525566_e7949f0011.PlaylistManager",
	                Context.MODE_PRIVATE
	        );
	    	
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		
	    		if (editor != null) {
	    			editor.putString(key, status.name());
	    			
	    			// commit() writes synchronously, so a readStatus call made after setStatus
	    			// returns sees the new value.
	    			editor.commit();
	    		}
	    	}
	    }

	    private void savePlaylist(final Playlist playlist, final String filename) {
	    	boolean saved = false;
	    	
	    	// Null or empty filenames and an empty shared slot skip saving and fall through to
	    	// ERROR_SAVING.
	    	if (playlist != null && filename != null && !("".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);

				// Replaces the load loader in the field; onDestroy checks for the SAVING status so
				// that this loader is not marked cancelled.
				this.loader = new Playlist.PlaylistLoader(playlist);

				if (loader != null) {
					try {
						loader.save(this, filename);

						setStatus(PlaylistStatus.SAVED);
						
						saved = true;

						broadcastPlaylistSaved(filename);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
	    	}

	    	// Reached both on rejected input and on an IOException from save().
	    	if (!saved) {
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	    	}
	    	
	    }
	    
	    // Broadcasts

	    // Broadcast loaded
	    private void broadcastPlaylistLoaded(final Playlist loadedPlaylist, final String filename) {
	    	Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The shared slot is filled before sending, so receivers that call getSharedPlaylist
			// get the playlist named in the broadcast.
			setSharedPlaylist(loadedPlaylist);
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
			
	        broadcastManager.sendBroadcast(intent);
	    }
	    
	    // Broadcast not loaded
	    private void broadcastPlaylistNotLoaded(final String filename) {
	    	Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the status that explains the failure, for example STALE or NOT_FOUND.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			
	        broadcastManager.sendBroadcast(intent);
	    }
	    
	    // Broadcast expanded
	    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
	    	Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			if (expandedPlaylist != null) {
				setSharedPlaylist(expandedPlaylist);
				intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
			}
			
	        broadcastManager.sendBroadcast(intent);
	    }
	    
	    // Broadcast playlist saved
	    private void broadcastPlaylistSaved(final String filename) {
	    	Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			
	        broadcastManager.sendBroadcast(intent);
	    }
	    
	    
	    // Broadcast error
	    private void broadcastError(final String filename, final String playlistId) {
	    	Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The filename and playlist id are added only when known; a receiver must handle
			// either being absent.
			intent.putExtra(EXTRA_STATUS, status.name());
			
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}

			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}

	        broadcastManager.sendBroadcast(intent);
	    }

		    
}
