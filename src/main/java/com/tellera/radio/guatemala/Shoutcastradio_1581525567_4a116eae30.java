/*
 * Displays a radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService for downloads and cached files. onStart binds the audio
 * service and registers local broadcast receivers, and onStop unbinds and unregisters them, so
 * these receivers update the controls only while the screen is started. The playlist is either
 * built directly from resource arrays in onCreate or loaded and expanded by the playlist manager
 * service, whose broadcasts PlaylistManagerReceiver handles. syncServicePlaylist and the service
 * connection keep the activity's playlist and the service's playlist on the same current track.
 * Context menu and dialog callbacks handle track info queries, downloads, ringtones and sharing,
 * and onSaveInstanceState and onCreate carry their state across recreation.
 */
package com.tellera.radio.guatemala;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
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
 * Radio screen: shows the station playlist and controls playback through
 * the audio service.
 */
public class Shoutcastradio_1581525567_4a116eae30 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * As an int, 0xFFFFFFFF equals -1, so the accentColor == -1 check in onCreate is true on every
	 * creation and replaces this value with DisplayNames.getDefault(this). The result is later
	 * passed to DisplayNames.getName to build the fallback share text.
	 */
	int accentColor = 0xFFFFFFFF;

	/**
	 * Parent activity checker
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * showTrackInfo calls removeDialog(3) and showDialog(2) with literal numbers, so these two ids
	 * must keep the values 2 and 3 for that method to reach the right dialogs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The item whose track info is being fetched. onContextItemSelected sets it before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), onPrepareDialog reads it to start the query, and
	 * showTrackInfo, the cancel listener, the IOException path and onDestroy clear it.
	 * onSaveInstanceState writes it as "GettingTrackInfo", so a query that was running is
	 * restarted after recreation.
	 */
	AudioItem pendingItem;

	/**
	 *  Used by both track info dialogs (regular and getting info)
	 */
	TrackInfoTask backgroundTask;

	/** Compared against stream URLs before their status is queried. */
	volatile String lastBadHtml;

	/**
	 * Updates the player controls from the audio service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action handled below comes from the audio service through the local
			// broadcaster that onStart registers this receiver with.
			String action = intent.getAction();

			// When the service is playing some other playlist, its broadcasts are ignored so this
			// screen's controls never show another list's state.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// The state extra carries an enum constant name that is parsed with valueOf, so a
			// missing extra throws NullPointerException and an unknown name throws
			// IllegalArgumentException.
			if ("com.tellera.radio.guatemala.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.tellera.radio.guatemala.extra.STATE");
				intent.getIntExtra("com.tellera.radio.guatemala.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
				case Stopped:
					// seekBar is set to null in onStop, so it is looked up again here before being
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					// The blinker may have stopped while the time view was invisible, so the view
					// is forced visible after stopping it.
					if (timeBlinker != null && currentTimeView != null) {
						timeBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it is not the "no track" placeholder, so that
					// placeholder stays on screen after a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Preparing:
					if (audioService != null) {
						// While preparing, the service's now-playing text is shown, and the pause
						// button appears because playback has been requested.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (timeBlinker != null && currentTimeView != null) {
						timeBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					break;

				case Paused:
					// A pause shows the play button and starts the blinker, which flashes the
					// current time until another state stops it.
					updatePlayPauseButtons(false);
					if (timeBlinker != null) {
						timeBlinker.start();
					}
					break;

				case Playing:
					// updateNowPlayingUi refreshes the time and, while playing, schedules the
					// once-a-second seekRunnable loop.
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (timeBlinker != null && currentTimeView != null) {
						timeBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				default:
					break;
				}

				// The rows are redrawn after each state change so per-item playing or paused
				// indicators follow the service. recyclerView is assigned in onCreate and is used
				// here without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.tellera.radio.guatemala.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and is passed to both the seek bar and
					// TimeFormatter.format unchanged.
					int seekPosition = intent.getIntExtra(
							"com.tellera.radio.guatemala.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra(
							"com.tellera.radio.guatemala.extra.SEEK_POSITION",
							0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.tellera.radio.guatemala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.tellera.radio.guatemala.extra.NOW_PLAYING_TEXT");
				// A null or empty text is replaced by the "no track" placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					// While the service is stopped, any non-empty text blanks the title unless the
					// placeholder is already shown. For example, after a stop has cleared the
					// title to "", a late text "Artist - Song" is turned into "" and the title
					// stays blank.
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.tellera.radio.guatemala.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignored
			}
			else if ("com.tellera.radio.guatemala.broadcast.ERROR".equals(action)) {

				// Only a non-null error message replaces the title; an error broadcast without the
				// message extra leaves the title unchanged.
				String errorText = intent.getStringExtra(
						"com.tellera.radio.guatemala.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both broadcasts are currently ignored
			String action = intent.getAction();
			if (!"com.tellera.radio.guatemala.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.tellera.radio.guatemala.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Picks up the playlist when the playlist manager has loaded, expanded
	 * or failed to expand it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// A loaded playlist replaces the current one and is saved; the expanded branch below
			// does the same without saving, because expandPlaylist already asks the manager to
			// save after expanding.
			if ("com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// This check uses the old playlist, before it is replaced, to decide whether the
				// service is on this list. A service with no playlist at all also counts as
				// playing this list.
				boolean playingThisList = (
						audioService != null &&
						(
								audioService.getPlaylist() == null
								||  audioService.getPlaylist().matches(playlist)
						));

				// getRepeatMode always returns OFF, so a loaded list starts with repeat off, while
				// the shuffle mode is carried over from the current playlist, the service or
				// SEQUENTIAL, in that order.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				// The manager hands the playlist over through a static getter; a null result
				// leaves the playlist and the UI unchanged.
				Playlist newList = Shoutcastradio_1581525567_4a116eae30_PlaylistManager.getPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					// Syncing with the service before refreshing the view lets the list show the
					// current index and playback state that the service already has.
					syncServicePlaylist(playlist);

					// Update the user interface and save the playlist state

					refreshPlaylistView();
					savePlaylist();

					// When the service was on this list or had no list, it is given the new list
					// explicitly, even in the case where syncServicePlaylist returned early
					// without handing it over.
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					// The list view has just been rebuilt, so a paused track gets its time blinker
					// started again.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is expanded again from the resource
				// arrays, which also starts the refresh animation.
				expandPlaylist();
			} else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playingThisList = (
						audioService != null &&
						(
								audioService.getPlaylist() == null
								||  audioService.getPlaylist().matches(playlist)
						)
				);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist newList = Shoutcastradio_1581525567_4a116eae30_PlaylistManager.getPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);

					// Update the user interface

					refreshPlaylistView();

					// If necessary, update the audio service list
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops after every expansion broadcast, even when the
				// manager's getter returned no playlist.
				stopRefreshAnimation();
			} else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.tellera.radio.guatemala.PlaylistManager.extra.STATUS");
				if (message != null) {
					// The status extra is an enum constant name. Only ERROR_EXPANDING stops the
					// refresh animation; any other error status leaves it running.
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(message);
					switch(playlistStatus) {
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
	 * Brings the cache state of each playlist item in line with the
	 * cached files and the audio service, in the background.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Must be assigned before execute; doInBackground and onPostExecute read it without a null
		 * check.
		 */
		Shoutcastradio_1581525567_4a116eae30 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Becomes true when any cache entry is changed, which tells onPostExecute to redraw
			// the list.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Read once per run; it decides whether entries left QUEUED are queued for
				// download again.
				boolean download = ConnectivityUtil.canDownload();
				if (activity.audioService != null) {
					// The current track only counts as current when the service is on this
					// playlist; otherwise the empty item is used, which the item comparisons below
					// test against.
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (playingThisPlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					}
					else {
						currentTrack = AudioItem.empty();
					}
					int n = activity.playlist.size();
					for (int j = 0; j < n; ++j) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(j);
						if (item == null) {
							continue;
						}
						String url = item.url;
						boolean currentItem = item.matches(currentTrack);
						// Only URLs the cache service already knows are reconciled; other items
						// keep no cache state.
						if (activity.audioCacheService.contains(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A saved entry keeps its saved flag only while the file is still on
							// disk.
							if (cacheItem.saved) {
								if (!activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setSaved(url, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setSaved(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
							// The status is read from the entry fetched at the top of the loop,
							// before the updates made just above.
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued downloads are requeued only when downloading is currently
							// allowed, and never for live streams or items that are not
							// downloadable.
							if (download && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.url);
								}
							}
							else if (status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) {
								// A PLAYING or STREAMING mark on any item that is not the
								// service's current track of this playlist is downgraded to
								// STOPPED.
								if (!playingThisPlaylist || !currentItem) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}
						// For the current track the status follows the service: STREAMING when
						// playing a stream, PLAYING when playing otherwise, PAUSED when paused.
						// When the service is neither playing nor paused the loop continues and
						// leaves the status as it is.
						if (playingThisPlaylist && currentItem) {
							boolean streaming = false;
							boolean playing = false;
							boolean paused = false;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									streaming = true;
								}
								else {
									playing = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								paused = true;
							}
							else {
								continue;
							}
							if (streaming) {
								activity.audioCacheService.setStatus(
										url,
										CacheItem.CacheStatus.STREAMING);
								changed = true;
							}
							else if (playing) {
								activity.audioCacheService.setStatus(
										url,
										CacheItem.CacheStatus.PLAYING);
								changed = true;
							}
							else if (paused) {
								activity.audioCacheService.setStatus(
										url,
										CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the saved/downloaded reconciliation runs,
					// and no playing statuses are touched.
					int n = activity.playlist.size();
					for (int j = 0; j < n; ++j) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(j);
						if (item == null) {
							continue;
						}
						String url = item.url;
						if (activity.audioCacheService.contains(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.saved) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									// A saved entry whose file still exists needs no change.
									continue;
								}
								activity.audioCacheService.setSaved(url, false);
							}
							else {
								// Entries that are neither saved nor DOWNLOADED are left as they
								// are.
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setSaved(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Update the playlist view when checking cache status is done.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled run does not redraw, even when it had already changed entries.
			if (isCancelled()) {
				return;
			}
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
			return;
		}
	}

	/**
	 * Set while the activity is retaining its instance for a configuration change.
	 */
	private boolean retainingConfig;
	/**
	 * True when the resource arrays need the playlist manager to expand them. It decides whether
	 * onStop saves the playlist and whether onRestart reloads or expands it, and it survives
	 * recreation through the "PlaylistIsExpandable" key.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * audioBound is set by the connection callback and bindPending as soon as bindService is
	 * called. onStop unbinds when either is set, so a bind still in flight is undone too.
	 */
	private boolean audioBound = false;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcaster;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Keeps onStart from calling bindService a second time before the first connection arrives.
	 */
	private boolean bindPending = false;
	private boolean cacheBound;
	private AudioCacheControl cacheHandle;
	/**
	 * These four flags start false. While false, onCreateItemContextMenu adds no ringtone,
	 * notification, alarm or share entries and onContextItemSelected ignores those groups.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;
	/**
	 * -1 means no request is pending. Otherwise these hold the menu group (1 ringtone, 2
	 * notification, 3 alarm) and the list position while a permission dialog or the system
	 * settings screen is open, so the result callbacks can finish the job.
	 */
	private int permissionRequestCode = -1;
	private int permissionRingtoneType = -1;
	/**
	 * Default tint for the player controls until applyToolbarColors finds a theme text color;
	 * accentTint copies this starting value when the instance is created.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentTint = themeColor;
	private int toolbarColor;
	/**
	 * -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Toggled by each run of the blinker; false means the next run hides the time view.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so the runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask syncTask;
	/**
	 * True only on a fresh launch that did not come from a notification; it asks for track 0 to be
	 * played once the service and playlist are both ready.
	 */
	private boolean autoPlayFirst;
	/**
	 * The "AutoPlayTrack" intent extra, or -1 for none. It takes precedence over autoPlayFirst and
	 * is reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when the refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation and it survives recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is true only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * The last title passed to setTrackTitle. It is kept even when no title view exists, so
	 * onSaveInstanceState can store it and onCreate can show it again.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * One toast is reused by showToast so a new message replaces the shown one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * True while the track info dialog is open. It and the trackInfo fields below are written to
	 * the saved state, so the dialog content comes back after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes from the binder's service reference; the null checks that
			// follow cover the case where that reference yields null.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			audioBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			// If the service already holds a non-empty playlist that matches this one, the
			// activity adopts the service's instance so both share one object; if the service
			// holds none or an empty one, it receives this playlist. A non-empty service playlist
			// for another list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy of this playlist
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// A track requested by the intent wins over playing the first track, and both
				// flags are cleared so the autoplay happens only once. With no playlist yet,
				// refreshPlaylistView performs the autoplay later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; the audioService reference is kept until onDestroy clears
			// it.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			// Both cache file names are set again on every connect, before any other use of the
			// cache service in this class.
			audioCacheService.setIndexFile("audio_cache.dat");
			audioCacheService.setPlaylistCacheFile("Shoutcastradio_1581525567_4a116eae30_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 *  Flashes the current time while paused.
	 */
	private DelayedRunner timeBlinker = new DelayedRunner(
			new Runnable() {

				@Override
				public void run() {
					// Each run flips the time view: with timeBlinkOn false the view is hidden and
					// the flag becomes true, so the next run shows it again.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
						timeBlinkOn = !timeBlinkOn;
					}
				}
			}
			);

	/**
	 * Update the seekbar or currentTimeView once a second while playing
	 */
	private Runnable seekRunnable = new Runnable() {

		@Override
		public void run() {
			// The loop stops on its own when the service is gone; it reschedules itself every 1000
			// ms only while the service reports playing.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekProgress = audioService.getPosition();
				// A position of -1 means the service has none; the seek bar gets -1 and the time
				// reads "0:00".
				if (seekProgress != -1) {
					seekBar.setProgress(seekProgress);
					setTimeText(TimeFormatter.format(seekProgress));
				}
				else {
					seekBar.setProgress(seekProgress);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Rescheduled on the seek bar, which exists here; the branch below uses the
					// time view instead.
					seekBar.postDelayed(seekRunnable, 1000L);
				}
			}
			else {
				int seekProgress = audioService.getPosition();
				if (seekProgress != -1) {
					setTimeText(TimeFormatter.format(seekProgress));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(seekRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Cancel any track info query still running
	 */
	@Override
	public void onDestroy() {
		// The running track info task is cancelled with interruption allowed, and the pending item
		// and service reference are dropped before the base class finishes destruction.
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Save the list position when leaving the screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position, player state and current index are written every time the screen is
		// left, so restoreScrollPosition can return to the same row.
		savePlaylistState();
		// retainingConfig is set again only when onRetainCustomNonConfigurationInstance runs for a
		// configuration change.
		retainingConfig = false;
	}

	/**
	 * Fill in the track info dialog, or start the query behind the
	 * "getting track info" dialog.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dlg) {
		super.onPrepareDialog(dialogId, dlg);
		// DIALOG_TRACK_INFO fills in the view from the trackInfo fields; DIALOG_GETTING_TRACK_INFO
		// starts the background query for pendingItem.
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			// When the flag is off or the view was not inflated, the dialog is shown with whatever
			// text it already holds.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the displayed text to either the track title
				// or, if empty, the string "No title"
				TextView titleText = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				// For each of the five sections, the heading, divider and text are shown only for
				// a non-empty value and set to GONE otherwise, so empty sections take no space.
				if (titleText != null) {
					titleText.setText(
							trackInfoTitle != null &&
							trackInfoTitle.length() > 0 ?
									trackInfoTitle :
										getString(R.string.track_has_no_title));
				}
				// Hide the artist headings, divider and artist text if
				// the artist text is empty
				if (true) {
					View heading = trackInfoView.findViewById(
							R.id.artist_heading);
					View divider = trackInfoView.findViewById(
							R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(
							R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else { // Hide components
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				// Hide the album headings, divider and album text if
				// the album text is empty
				if (true) {
					View heading = trackInfoView.findViewById(
							R.id.album_heading);
					View divider = trackInfoView.findViewById(
							R.id.album_line);
					TextView text = (TextView) trackInfoView.findViewById(
							R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else { // Hide components
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				// Hide the year headings, divider and year text if
				// the year text is empty
				if (true) {
					View heading = trackInfoView.findViewById(
							R.id.year_heading);
					View divider = trackInfoView.findViewById(
							R.id.year_line);
					TextView text = (TextView) trackInfoView.findViewById(
							R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else { // Hide components
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				// Hide the shoutcast headings, divider and shoutcast text if
				// the shoutcast text is empty
				if (true) {
					View heading = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					View divider = trackInfoView.findViewById(
							R.id.shoutcast_line);
					TextView text = (TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else { // Hide components
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				// Hide the description headings, divider and description text if
				// the description text is empty
				if (true) {
					View heading = trackInfoView.findViewById(
							R.id.description_heading);
					View divider = trackInfoView.findViewById(
							R.id.description_line);
					TextView text = (TextView) trackInfoView.findViewById(
							R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Restoring the scroll offset is posted so it runs after the
							// description text has been laid out; trackInfoScrollY comes from the
							// saved state, or 0 for a new query.
							ScrollView scroller = (ScrollView) trackInfoView.findViewById(
									R.id.scrollview);
							if (scroller != null) {
								final ScrollView scrollView = scroller;
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else { // Hide components
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				return;
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem currentItem = pendingItem;
			// Without a pending item there is nothing to query, which can happen after recreation;
			// the dialog removal is posted so it runs after this prepare call has returned.
			if (currentItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}
			final AudioItem item = currentItem;
			// Live streams: query the stream status
			if (currentItem.type.isLiveStream()) {
				String castUrl = currentItem.url;
				if (isDifferentHtml(castUrl)) {
					pendingItem = currentItem;

					TrackResolver task = new TrackResolver(
							new TrackResolver.ResolverListener() {
								@Override
								public void onTaskComplete(TrackInfo2 result) {
									showTrackInfo(item, result);
								}
							});
					// The task is kept in backgroundTask so the progress dialog's cancel listener
					// and onDestroy can cancel it.
					backgroundTask = task;
					task.execute(new String[]{castUrl});
					return;
				}
				showTrackInfo(currentItem, TrackInfo2.empty());
				return;
			}
			// Otherwise read the track's own information
			pendingItem = currentItem;
			ShoutcastPoller2.OnShoutcastStreamQueryListener listener =
					new ShoutcastPoller2.OnShoutcastStreamQueryListener() {
						@Override
						public void onShoutcastStreamQuery(TrackInfo2 info) {
							showTrackInfo(item, info);
						}
					};
					// Asset tracks are read from an asset file descriptor. A non-empty playlist
					// folder is prefixed, so folder "music" and URL "a.mp3" open "music/a.mp3".
					if (currentItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						backgroundTask = task;
						try {
							// The file has to be in the assets folder to find it
							String trackPath = currentItem.url;
							String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)){
								trackPath = assetFolder + "/" + trackPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
							return;
						} catch (IOException ex) {
							// If the asset cannot be opened, the query state is cleared and the
							// dialog removal and error toast are posted to the UI handler.
							ex.printStackTrace();
							backgroundTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(
												Shoutcastradio_1581525567_4a116eae30.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG)
												.show();
									}
								});
							}
							return;
						}
					}
					// Any other item is queried by its URL with ShoutcastPoller2, and its result
					// reaches showTrackInfo through the same listener.
					ShoutcastPoller2 task = new ShoutcastPoller2(listener);
					backgroundTask = task;
					task.execute(new String[]{currentItem.url});
					break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved when the screen stops, unless the manager reports a save
		// already in progress.
		if (playlistExpandable && !Shoutcastradio_1581525567_4a116eae30_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding also covers a bind still pending, and both flags are reset so the next onStart
		// binds again.
		if (this.audioBound || this.bindPending) {
			unbindService(this.audioConnection);
			this.audioBound = false;
			this.bindPending = false;
		}
		// Each receiver field is set to null after unregistering, which lets onStart register a
		// fresh receiver.
		if (this.audioServiceReceiver != null) {
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These cached views are looked up again lazily; a null trackTitleView also lets
		// updateNowPlayingUi rewrite the title on the next start.
		trackTitleView = null;
		seekBar = null;
		// Stopping also clears progressWhenReady, so a recreated menu does not restart the
		// animation.
		stopRefreshAnimation();
	}

	/** Handles the player control clicks */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and starts it at the playlist's current
				// index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(
						audioService.getActionPlay(),
						null,
						this,
						audioService.getClass());
				intent.putExtra(
						"com.tellera.radio.guatemala.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra(
						"com.tellera.radio.guatemala.extra.PLAYER_TYPE",
						3);
				startService(intent);
				sendPlayerEvent();
				getActivityTitleForAnalytics();
			}
			return;
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getActionPause(),
						null,
						this,
						audioService.getClass()));
			}
			return;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getActionStop(),
						null,
						this,
						audioService.getClass()));
			}
			return;
		}
		else if (id == R.id.prev) {

			// If the audio service playlist is not this playlist,
			// just adjust this playlist.
			if (!this.isPlayingThisPlaylist()) {
				// While the service is on another playlist or unbound, previous and next only move
				// this list's selection and redraw it, without starting playback.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
				return;
			}
			// audioService is non-null here because isPlayingThisPlaylist returned true, which
			// requires it.
			startService(new Intent(
					audioService.getActionPrevious(),
					null,
					this,
					audioService.getClass()));
			return;
		}
		else if (id == R.id.next) {
			if (!this.isPlayingThisPlaylist()) {
				if (playlist != null) {
					playlist.next(Playlist.Trigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
				return;
			}
			startService(new Intent(
					audioService.getActionNext(),
					null,
					this,
					audioService.getClass()));
			return;
		}
		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as shuffle on, so the toggle switches it to
			// SEQUENTIAL.
			Playlist.PlaylistMode playlistMode = getPlaylistMode();
			if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
				String s = getString(R.string.audio_shuffle_is_on);
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, s);
			} else {
				String s = getString(R.string.audio_shuffle_is_off);
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, s);
			}
		} else if (id == R.id.indicator_repeat) {

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or no
			// repeat mode it is treated as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF :
				String s = getString(R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, s);
			break;
			case ONE_TRACK :
				s = getString(R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, s);
				break;
			case ALL_TRACKS :
				s = getString(R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, s);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1581525567_4a116eae30_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base activity's onCreate runs first, so the content view set there is in place for
		// the lookups below.
		super.onCreate(savedInstanceState);
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1581525567_4a116eae30_activity_title);
		ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (mediaControlsStub != null) {
			// The player controls are inflated into the stub; an inflated id of -1 (View.NO_ID)
			// keeps the id from the inflated layout.
			mediaControlsStub.setLayoutResource(R.layout.radio_controls);
			mediaControlsStub.setInflatedId(-1);
			View mediaControls = mediaControlsStub.inflate();
			if (mediaControls == null) {
				mediaControlsStub.setVisibility(View.GONE);
			}
		}
		// Each control is looked up only if not already cached and wired to onClick only if
		// present in the layout.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// The layout must contain the recycler view; it is used without null checks here and in
		// the receivers and click handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Because the field starts at 0xFFFFFFFF, which is -1, this always replaces it with the
		// default from DisplayNames.
		if (accentColor == -1) {
			accentColor = DisplayNames.getDefault(this);
		}

		// Restore some values, if the savedInstanceState is non-null
		String statusTextAtStart = null;
		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			// Restore dialog info
			this.showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			// Restores the URL whose stream query last returned no info, so it is not queried
			// again after recreation.
			this.lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");
			// A track info query was running; it is restarted
			pendingItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A pending item means a query was running; it makes the playlist load below ignore
			// cached data (max age 0).
			if (pendingItem != null) {
				haveTrackInfo = true;
			}

			// Restore UI components and variables
			this.trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY",
					0);
			statusTextAtStart = savedInstanceState.getString(
					"StatusText");
			// The saved title is shown right away, before the service connects.
			if (statusTextAtStart != null) {
				setTrackTitle(statusTextAtStart);
			}
			this.progressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// "AutoPlayTrack" picks a track to play once ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of the first track happens only on a fresh start, not on recreation and not
		// when opened from a notification.
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		// Either have the playlist manager load (or expand) the playlist,
		// or build it directly from the resources.
		if (!Shoutcastradio_1581525567_4a116eae30_PlaylistManager.isInitialized(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Shoutcastradio_1581525567_4a116eae30_track_types,
					R.array.Shoutcastradio_1581525567_4a116eae30_track_files);
			if (playlistExpandable) {
				this.needRefresh = true;
				// The manager is asked to load the saved playlist. The maximum age is 0 when a
				// track info dialog was open or pending, otherwise AlarmManager.INTERVAL_DAY,
				// which is 86,400,000 ms.
				loadPlaylist(showingTrackInfo ||
						haveTrackInfo ? 0L :
							AlarmManager.INTERVAL_DAY);
			}
			else {
				// A playlist that needs no expansion is built right here from the resource arrays,
				// with repeat OFF and the class name as its id, and shown at once.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Shoutcastradio_1581525567_4a116eae30/radio_playlist_21";
				Playlist.PlaylistExpander tracks = expander.loadTracks(
						this,
						R.array.Shoutcastradio_1581525567_4a116eae30_track_files,
						R.array.Shoutcastradio_1581525567_4a116eae30_track_titles,
						R.array.Shoutcastradio_1581525567_4a116eae30_track_descriptions,
						R.array.Shoutcastradio_1581525567_4a116eae30_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.playlistMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			// With the manager already initialized, expandability is recomputed only on a fresh
			// start; on recreation it comes from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Shoutcastradio_1581525567_4a116eae30_track_types,
						R.array.Shoutcastradio_1581525567_4a116eae30_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion already in progress gets its refresh animation back.
			if (Shoutcastradio_1581525567_4a116eae30_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is read only when a default display is returned; otherwise it stays -1.
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
    	case DIALOG_TRACK_INFO:
    		// The view is kept in trackInfoView so onPrepareDialog can fill it and
    		// onSaveInstanceState can read its scroll offset.
    		this.trackInfoView = LayoutInflater.from(this).inflate(
    				R.layout.audio_track_info,
    				null);
    		return new AlertDialog.Builder(this)
    		        .a(R.string.track_info_dialog_title)
    		        .setView(trackInfoView)
    		        .a(new DialogInterface.OnClickListener() {
    		        	@Override
    		        	public void onClick(DialogInterface dialog, int which) {
    		        		// Closing or cancelling the dialog clears showingTrackInfo, so it is
    		        		// not restored after recreation.
    		        		showingTrackInfo = false;
    		        	}
    		        })
    		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
    		        	@Override
	        			public void onCancel(DialogInterface dialog) {
	        				showingTrackInfo = false;
	        			}
    		        }
    		                )
    		        .create();
    	case DIALOG_GETTING_TRACK_INFO:
    		ProgressDialog dlg = new ProgressDialog(this);
    		dlg.setMessage(getString(R.string.getting_track_info));
    		dlg.setIndeterminate(true);
    		dlg.setOnCancelListener(
    				new DialogInterface.OnCancelListener() {
    					@Override
    					public void onCancel(DialogInterface dialog) {
    						// Cancelling stops the running query and removes the dialog, so the
    						// next showDialog creates a fresh one; with no task running, only the
    						// cancel itself happens.
    						if (backgroundTask != null) {
    							backgroundTask.cancel(true);
    							backgroundTask = null;
    							pendingItem = null;
    							removeDialog(DIALOG_GETTING_TRACK_INFO);
    						}
    					}
    				}
    				);
    		return dlg;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destruction as a configuration change; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Bind the audio service and register the receivers */
	@Override
	public void onStart() {
		super.onStart();

		// The playback mode is read from preferences on every start.
		this.playerType = PodcastPreferences.getPlaybackMode(this);

		// Bind once per start. BIND_AUTO_CREATE creates the service if it is not running, and the
		// START intent carries the player type extra.
		if (!audioBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent(
					"com.tellera.radio.guatemala.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra(
					"com.tellera.radio.guatemala.extra.PLAYER_TYPE",
					3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The five audio service actions are registered with the default category, matching
			// the AudioServiceReceiver branches.
			IntentFilter filter = new IntentFilter(
					"com.tellera.radio.guatemala.broadcast.STATE_CHANGED");
			filter.addAction("com.tellera.radio.guatemala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.tellera.radio.guatemala.broadcast.POSITION_CHANGED");
			filter.addAction("com.tellera.radio.guatemala.broadcast.TRACK_CHANGED");
			filter.addAction("com.tellera.radio.guatemala.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcaster.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.tellera.radio.guatemala.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.tellera.radio.guatemala.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcaster.registerReceiver(
						setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// All five playlist manager actions go to PlaylistManagerReceiver, including
			// PLAYLIST_SAVED, which it leaves alone.
			IntentFilter filter = new IntentFilter(
					"com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcaster.registerReceiver(
						playlistManagerReceiver,
						filter);
			}
		}

		// If the service is still bound from before, the controls are refreshed now; otherwise the
		// connection callback does it.
		updateNowPlayingUi();
	}

	/**
	 * Show the current track title, time and play/pause state when the
	 * service is playing this playlist.
	 */
	private void updateNowPlayingUi() {
		// Nothing is updated unless the bound service is on this playlist.
		if (audioService != null && this.isPlayingThisPlaylist()) {
			boolean trackPresent = audioService.hasTrack();
			if (trackPresent) {
				// The title is rewritten only when the cached view is null, as after onStop or
				// playTrack, so a title set by a broadcast is not replaced.
				if (this.trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekProgress = audioService.getPosition();
				if (seekProgress != -1) {
					setTimeText(TimeFormatter.format(seekProgress));
				}
				else {
					setTimeText("0:00");
				}
				// While playing, this starts the seekRunnable loop, which then reschedules itself
				// each second.
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(seekRunnable, 1000L);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			// The buttons follow the service's isPlaying result.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 *  Whether the playlist playing in the media player matches the playlist
	 *  that's displayed.
	 */
	private boolean isPlayingThisPlaylist() {
		// True only when both the service and this playlist exist and the playlist matches the one
		// the service holds.
		return (audioService != null && playlist != null
				&& playlist.matches(
						this.audioService.getPlaylist()));
	}

	/**
	 * Save the current scroll position, player state and current track.
	 */
	private void savePlaylistState() {
		int listIndex = 0;
		if (this.layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION (-1), as in an empty list, is
			// stored as 0.
			listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// getPreferences is this activity's own preferences file, distinct from the shared
			// file that getPrefs returns.
			SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.state.name());
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}
					// commit writes synchronously before the screen is left.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is stored only when a query is running; onCreate treats its presence as
		// "restart the query".
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is refreshed only while the dialog is open; otherwise the key is not
		// written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroller = this.trackInfoView.findViewById(
					R.id.scrollview);
			if (scroller != null) {
				this.trackInfoScrollY = scroller.getScrollY();
				outState.putInt(
						"TrackInfoScrollY",
						this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString(
				"TrackInfoAlbum",
				this.trackInfoAlbum);
		outState.putString(
				"TrackInfoArtist",
				this.trackInfoArtist);
		outState.putString(
				"TrackInfoYear",
				this.trackInfoYear);
		outState.putString(
				"TrackInfoShoutcast",
				this.trackInfoShoutcast);
		outState.putString(
				"TrackInfoDescription",
				this.trackInfoDescription);
		outState.putBoolean(
				"StartProgressWhenActionReady",
				this.progressWhenReady);
		outState.putBoolean(
				"NeedRefreshAction",
				needRefresh);
		outState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable);

		outState.putString(
				"StatusText",
				statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
		// expansion, and a SAVED status a load that accepts data up to one day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Shoutcastradio_1581525567_4a116eae30_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int baseColor, int textColor) {
		// -1 means no base color was found, and the controls keep their background.
		if (baseColor != -1) {
			this.toolbarColor = baseColor;
			LinearLayout mediaControls =  (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(this.toolbarColor);
			}
		}
		// textColor may be -1, in which case applyToolbarColors looks up the theme color.
		applyToolbarColors(textColor);
	}

	/**
	 * Tint the player controls; -1 takes the color from the toolbar theme.
	 */
	private void applyToolbarColors(int textColor) {
		// -1 means no text color was given. The toolbar theme's text color is used when the theme
		// attribute resolves; otherwise themeColor keeps its previous value, initially 0xDFFFFFFF.
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(
					this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(
								this,
								themeId));
				this.themeColor = textColor;
			}
		}
		else {
			this.themeColor = textColor;
		}

		// accentTint starts from themeColor and is replaced by the themed tint when a toolbar
		// theme exists.
		accentTint = themeColor;
		int customThemeId = ThemeUtils.getThemeResId(
				this,
				R.attr.toolbar_theme);
		if (customThemeId != 0) {
			accentTint = ThemeUtils.getTintColor(
					ThemeUtils.getThemedContext(
							this,
							customThemeId),
							themeColor
					);
		}

		// The play, pause and stop icons get themeColor through SRC_IN, which keeps each icon's
		// shape and replaces its color; the title and time text get the same color.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(
					themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(
					themeColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(
					themeColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.radio_list_options_menu,
				menu);
		// The share item is shown as a permanent action only when showShareAction is set;
		// otherwise it is removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is only kept for an expandable playlist.
		if (needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base activity's three-argument overload finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Playlist.PlaylistMode playlistMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (id) {
		// The shuffle cases leave handled false, so after changing the mode these items are also
		// passed to the superclass.
		case R.id.shuffle_mode_on :
			playlistMode = Playlist.PlaylistMode.SHUFFLE;
			setPlaylistMode(playlistMode, null);
			break;
		case R.id.shuffle_mode_off :
			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			setPlaylistMode(playlistMode, null);
			break;
		// Repeat changes are applied and reported as handled only when a playlist exists.
		case R.id.repeat_mode_off :
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single :
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all :
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.refresh :
			// The scroll position is saved before expanding, because the refreshed list is
			// scrolled back to it.
			savePlaylistState();
			expandPlaylist();
			sendPlayerEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track :
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.share:
			String description = "";

			// When the service has a track, the share text is "listening to" with its now-playing
			// title, unless that title is empty or the placeholder, followed by the URL when the
			// current item is remote.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(
								getString(R.string.no_track))) {
					description = getString(
							R.string.listening_to,
							title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.url;
				}
			}
			else {
				// Without a service track, the playlist's current item is described, when there is
				// one.
				if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					description = describeNowPlaying(playlist.getCurrentItem());
				}
			}
			// An empty description falls back to "listening to" with the name that DisplayNames
			// derives from accentColor.
			if (description.length() == 0) {
				description = getString(R.string.listening_to,
						DisplayNames.getName(this, this.accentColor));

			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService( new Intent(
						audioService.getActionStop(),
						null,
						this,
						audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Return the playlist's shuffle mode
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		// Priority: the displayed playlist's mode, then the service's mode, then SEQUENTIAL. A
		// playlist whose mode is null returns null.
		Playlist.PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playlistMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Force the change of track title
	 *
	 * @param statusText The text to display
	 */
	private void setTrackTitle(String statusText) {
		// statusText is kept even when no title view exists, so it can be saved and restored.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setTimeText(String timeText) {
		// The view is looked up once and cached; onStop does not clear this cache.
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Make sure external storage may be written, asking for it if needed,
	 * then set the ringtone, notification or alarm sound.
	 */
	@SuppressLint("NewApi")
	private void requestRingtonePermission(int requestCode, int position) {
		// The request is stored first, because the permission dialog and the runtime permission
		// result arrive later and read these fields.
		permissionRequestCode = requestCode;
		permissionRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog explains the request first; only its
			// positive button asks for the permission, and any other outcome clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Shoutcastradio_1581525567_4a116eae30.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionRingtoneType = -1;
									break;
								default:
									permissionRequestCode = -1;
									permissionRingtoneType = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// With the permission already granted, the request code picks the type at once: 1
			// ringtone, 2 notification, 3 alarm; any other code does nothing. The pending request
			// is then cleared.
			switch (requestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionRingtoneType = -1;
		}
	}

	/**
	 * Ask the user to allow changing system settings; the answer comes
	 * back in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		// The pending request is stored so onActivityResult can continue with the storage
		// permission once the user returns from settings.
		permissionRequestCode = requestCode;
		permissionRingtoneType = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The positive button opens the system screen for changing settings
							// for this app's package; request code 50 is what onActivityResult
							// checks.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.tellera.radio.guatemala"));
							startActivityForResult(intent, 50);
							break;
						default:
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRingtoneType = -1;
					}
				});
	}

	/**
	 * Ringtone type is one of the constants from RingtoneManager.
	 */
	@SuppressLint("NewApi")
	private void setRingtone(int itemIndex, int ringtoneType) {
		// The checks run in order, and each failure shows a toast and stops: storage not mounted,
		// no playlist, invalid index or null item, live stream, and a ringtone on a device with no
		// phone radio.
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(itemIndex)) {
			item = playlist.getItem(itemIndex);
		}
		if (item == null) {
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (!isPhone() && ringtoneType ==
				RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		// The item, the playlist folder and the RingtoneManager type are handed to
		// SetRingtoneService, which reports back through the broadcasts SetRingtoneReceiver
		// listens for.
		Intent intent = new Intent(
				this,
				SetRingtoneService.class);

		intent.putExtra(
				"com.tellera.radio.guatemala.SetRingtoneService.AUDIO_ITEM",
				item);
		intent.putExtra(
				"com.tellera.radio.guatemala.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra(
				"com.tellera.radio.guatemala.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);
		startService(intent);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		// TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION have names; any other type throws, so
		// TYPE_ALL (7) raises "Invalid type: 7".
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * Handles context menu selections
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		// The group id selects the action and the item id carries the list position, as added by
		// onCreateItemContextMenu; an item id of -1 goes straight to the superclass.
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		AudioItem audioItem;
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (groupId) {
		case 1: // Ringtone
			if (ringtoneAllowed) {
				// On API 23 and above, the system settings permission is requested first;
				// otherwise the storage permission path runs directly.
				if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
					requestWriteSettingsPermission(1, itemId);
				}
				else {
					requestRingtonePermission(1, itemId);
				}
			}
			break;
		case 2: // notification
			if (notificationAllowed) {
				if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
					requestWriteSettingsPermission(2, itemId);
				}
				else {
					requestRingtonePermission(2, itemId);
				}
			}
			break;
		case 3: // alarm
			if (alarmAllowed) {
				if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
					requestWriteSettingsPermission(3, itemId);
				}
				else {
					requestRingtonePermission(3, itemId);
				}
			}
			break;
		case 4: // Share
			if (shareAllowed) {
				// Sharing uses describeNowPlaying for the chosen row and the same DisplayNames
				// fallback as the share menu item when the description is empty.
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String description =
								describeNowPlaying(audioItem);
						if (description.length() == 0) {
							description = getString(R.string.listening_to,
									DisplayNames.getName(
									this, this.accentColor));

						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 11: // Download and play when done
			// Download-and-play builds a PendingIntent that starts AudioService playing this
			// position. It carries the playlist id, the manager prefix, the title when non-empty,
			// and a nested PendingIntent that reloads the playlist file.
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					String url = audioItem.url;
					// IdGenerator.next gives each PendingIntent its own request code, so an
					// earlier one with different extras is not returned in its place when flags
					// are 0.
					int requestCode = IdGenerator.next();
					Playlist currentList = playlist;
					String trackTitle = audioItem.title;

					Intent autoplayIntent = new Intent(
							"com.tellera.radio.guatemala.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					autoplayIntent.putExtra(
							"com.tellera.radio.guatemala.extra.TRACK_INDEX",
							itemId);
					autoplayIntent.putExtra(
							"com.tellera.radio.guatemala.extra.PLAYER_TYPE",
							3);
					if (currentList != null) {
						autoplayIntent.putExtra(
								"com.tellera.radio.guatemala.extra.PLAYLIST_ID",
								currentList.id);
					}
					autoplayIntent.putExtra(
							"com.tellera.radio.guatemala.extra.PLAYLIST_MANAGER_PREFIX",
							Shoutcastradio_1581525567_4a116eae30_PlaylistManager.getPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						autoplayIntent.putExtra(
								"com.tellera.radio.guatemala.extra.TITLE",
								trackTitle);
					}
					Intent loadPlaylistIntent =
							Shoutcastradio_1581525567_4a116eae30_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1581525567_4a116eae30_playlist.json");
					autoplayIntent.putExtra(
							"com.tellera.radio.guatemala.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
									this,
									IdGenerator.next(),
									loadPlaylistIntent,
									0));

					PendingIntent pendingIntent = PendingIntent.getService(
							this,
							requestCode,
							autoplayIntent,
							0);
					if (pendingIntent != null) {
						// With the cache service bound, the download is requested directly;
						// otherwise a DOWNLOAD intent with AUTOPLAY true and the pending intent
						// starts the cache service.
						if (audioCacheService != null) {
							audioCacheService.download(
									url,
									false,
									true,
									pendingIntent);
						}
						else {
							intent = new Intent(
									"com.tellera.radio.guatemala.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.tellera.radio.guatemala.extra.FROM_URI",
									url);
							intent.putExtra(
									"com.tellera.radio.guatemala.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"com.tellera.radio.guatemala.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						sendPlayerEvent();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;
		case 12: // Download
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Queueing a download is skipped for live streams and items that are not
					// downloadable.
					if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.url);
						}
						else {
							intent = new Intent(
									"com.tellera.radio.guatemala.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.tellera.radio.guatemala.extra.FROM_URI",
									audioItem.url);
							intent.putExtra(
									"com.tellera.radio.guatemala.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
			}
			break;
		case 13: // Cancel download, if cache service is present
			if (playlist != null) {
				// Cancelling needs a bound cache service; without one nothing happens.
				if (audioCacheService != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(
								audioItem.url);
					}
				}
			}
			break;
		case 14:
		case 15:
			// Groups 14 and 15 both play the chosen position.
			playTrack(itemId);
			sendPlayerEvent();
			getActivityTitleForAnalytics();
			break;
		case 16: // Pause
			if (audioService != null) {
				// Pause and stop act only when the service is on this playlist and the chosen row
				// is its current track; otherwise no intent is sent.
				if (isPlayingThisPlaylist() &&
						playlist.isCurrent(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(
							audioService.getActionPause(),
							null,
							this,
							audioService.getClass());
				}
			}
			if (intent != null) {
				startService(intent);
			}
			break;
		case 17: // Stop
			if (audioService != null) {
				if (isPlayingThisPlaylist() &&
						playlist.isCurrent(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(
							audioService.getActionStop(),
							null,
							this,
							audioService.getClass());
				}
			}
			if (intent != null) {
				startService(intent);
			}
			break;
		case 18: // Remove the cached file, releasing the track first if it is current
			if (audioService != null && playlist != null) {
				boolean needsUiUpdate = false;
				// The current track is released from the player before its cached file is removed.
				if (this.isPlayingThisPlaylist() && playlist.isCurrent(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.releaseTrack();
					if (audioCacheService != null) {
						audioCacheService.remove(playlist.getTrackUrl(itemId), 0);
					}
					needsUiUpdate = true;
				}
				else {
					if (audioCacheService != null) {
						audioCacheService.remove(playlist.getTrackUrl(itemId), 0);
						needsUiUpdate = true;
					}
				}
				if (needsUiUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // Delete
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Without a bound cache service the deletion is sent as a DELETE intent to the
					// cache service.
					if (audioCacheService != null) {
						audioCacheService.delete(audioItem.url);
					}
					else {
						intent = new Intent(
								"com.tellera.radio.guatemala.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.tellera.radio.guatemala.extra.FROM_URI",
								audioItem.url);
						startService(intent);
					}
				}
			}
			break;
		case 6: // Track info
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// The item is stored before showDialog, because onPrepareDialog reads
					// pendingItem to start the query.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private boolean isPhone() {
		// A device counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a
		// missing telephony service also counts as a phone.
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null &&
				telephonyManager.getPhoneType() ==
				TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return isPhone;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Show a text in the shared toast
	 *
	 * @param text The text to display in the toast
	 */
	private void showToast(String text) {
		// Null or empty text shows nothing; otherwise the shared toast's text is replaced and
		// shown again.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * @return true if the app may change system settings
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {

		// Below API 23 there is no runtime settings permission, so writing is always allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Return a summary description of a track, in the following format:
	 * [title] ([album], [artist], [year]) [source url, if remote],
	 * wrapped in the "listening to" text, or "" when nothing describes it.
	 *
	 * @param item The track to describe
	 * @return The description
	 */
	private String describeNowPlaying(AudioItem item) {
		// For title "Song", album "", artist "Band" and year "1999" the text is "Song (Band,
		// 1999)"; with no album, artist or year it is just "Song". A remote item adds a space and
		// its URL. Without a title the URL alone is used.
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					String nowPlaying = title + " (";
					if (haveAlbum) {
						nowPlaying += album;
						if (haveArtist) {
							nowPlaying += ", " + artist;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					}
					else {
						if (haveArtist) {
							nowPlaying += artist;
							if (haveYear) {
								nowPlaying += ", " + year;
							}
						}
						else {
							if (haveYear) {
								nowPlaying += year;
							}
						}
					}
					nowPlaying += ")";
					title = nowPlaying;
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				shareText = title;
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					shareText = item.url;
				}
			}
		}

		// A non-empty description is wrapped in the "listening to" string; an empty one is
		// returned as "", so callers can apply their own fallback.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
	}

	/**
	 * Called when list items are clicked
	 */
	@Override
	public void onItemClick(int itemPosition) {
		// Negative positions are ignored; any other position plays that track.
		if (itemPosition < 0) {
			return;
		}

		// Otherwise, play the track
		playTrack(itemPosition);
		sendPlayerEvent();
		getActivityTitleForAnalytics();
		return;
	}

	/**
	 * Build the context menu of a list item
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu entries are built only for valid positions. Track info appears only for a non-null
		// item, and the ringtone entry also requires a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Play a track
	 *
	 * @param itemPosition The track number
	 */
	private void playTrack(int itemPosition) {
		if (playlist != null) {
			// The current index is set before looking up the item, so the list highlights the
			// track even when the service is not bound yet.
			playlist.setCurrentIndex(itemPosition);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemPosition) : null;
		if (item != null && audioService != null) {
			// The service receives this playlist and a PLAY intent with the position; clearing
			// trackTitleView lets updateNowPlayingUi write the new title.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(
					audioService.getActionPlay(),
					null,
					this,
					audioService.getClass());
			intent.putExtra(
					"com.tellera.radio.guatemala.extra.TRACK_INDEX",
					itemPosition);
			startService(intent);
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind, and the connection callback
			// refreshes the controls instead.
			if (!audioBound) {
				bindPending = true;
				bindService(
						intent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names of the classes this activity treats as its parents come from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the system settings screen. If writing is now allowed
		// and a request is pending, the storage permission step runs next; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
					requestRingtonePermission(permissionRequestCode, permissionRingtoneType);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Have the playlist manager save the active playlist
	 */
	private void savePlaylist() {

		Intent intent = new Intent(
				"com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.action.SAVE",
				null,
				this,
				Shoutcastradio_1581525567_4a116eae30_PlaylistManager.class);
		// The playlist is handed to the manager through its static setter before the service
		// starts, and the manager writes it to the JSON file named in the extra.
		intent.putExtra(
				"com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1581525567_4a116eae30_playlist.json");
		Shoutcastradio_1581525567_4a116eae30_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.action.LOAD",
				null,
				this,
				Shoutcastradio_1581525567_4a116eae30_PlaylistManager.class);
		intent.putExtra(
				"com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1581525567_4a116eae30_playlist.json");
		// maxAge is in milliseconds; 0 rejects any cached copy, and AlarmManager.INTERVAL_DAY
		// accepts one up to a day old.
		intent.putExtra(
				"com.tellera.radio.guatemala.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private static String sendPlayerEvent() {
		// Lowercasing the activity type gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Expand the playlist using a background service.  Show an animation on the menu item.
	 */
	private void expandPlaylist() {
		// The application context is used so the request does not hold this activity.
		Intent intent = new Intent(
				"com.tellera.radio.guatemala.Shoutcastradio_1581525567_4a116eae30.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Shoutcastradio_1581525567_4a116eae30_PlaylistManager.class);
		// The playlist built from the expander's settings is handed to the manager with the same
		// path, modes and id that onCreate uses for a directly built list.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Shoutcastradio_1581525567_4a116eae30/radio_playlist_21";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playlistMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Shoutcastradio_1581525567_4a116eae30_PlaylistManager.setPlaylist(expander.build());
		// The four resource array ids tell the manager what to expand, and SAVE_AFTER_EXPANDING
		// makes it save the result, so the PLAYLIST_EXPANDED branch does not save again.
		intent.putExtra(
				"com.tellera.radio.guatemala.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1581525567_4a116eae30_track_files);
		intent.putExtra(
				"com.tellera.radio.guatemala.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1581525567_4a116eae30_track_titles);
		intent.putExtra(
				"com.tellera.radio.guatemala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1581525567_4a116eae30_track_descriptions);
		intent.putExtra(
				"com.tellera.radio.guatemala.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1581525567_4a116eae30_track_types);
		intent.putExtra(
				"com.tellera.radio.guatemala.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1581525567_4a116eae30_playlist.json");
		intent.putExtra(
				"com.tellera.radio.guatemala.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The animation stops when the manager sends PLAYLIST_EXPANDED or an ERROR carrying
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private static Playlist.RepeatMode getRepeatMode() {
		// Always OFF, so every loaded or expanded playlist starts with repeat off.
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the
	 * service's current track selected in it.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			// When the service holds a playlist that differs from the displayed one but matches
			// the new list, the service's current track is located in the new list.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebug();
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.matches(newList)) {
						// A service playlist for another list is left on the service untouched,
						// and the method returns without handing over the new list.
						return;
					}
					// The service's own index is reused as is when it still points at the
					// service's current item. Otherwise the item is searched in the new list by
					// item and then by URL. For example, if the service's item sits at index 4 of
					// the new list, the new list's current index becomes 4; a miss gives -1 and no
					// index is set.
					int listIndex = servicePlaylist.getCurrentIndex();
					if (listIndex == -1
							|| !AudioItem.same(
							servicePlaylist.getItem(listIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							listIndex = newList.indexOf(item);
							if (listIndex == -1) {
								listIndex = newList.indexOfUrl(item.url);
							}
						}
						else {
							listIndex = -1;
						}
					}
					if (newList.isValidIndex(listIndex)) {
						newList.setCurrentIndex(listIndex);
					}
				}
				// The new list takes the service's playback state so its rows show the right
				// state.
				newList.state = audioService.getState();
			}
			// With no service playlist, or after the index sync, the service always receives the
			// new list.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call and only given the new playlist afterwards, so
		// the view keeps one adapter.
		if (recyclerView.getAdapter() ==  null) {
			AudioListAdapter listAdapter =
					new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_shoutcastradio_1581525567_4a116eae30);
			recyclerView.setAdapter(listAdapter);

		}
		else {
			AudioListAdapter listAdapter =
					(AudioListAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position is restored on every refresh.
		restoreScrollPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		// A requested track plays only when the service is stopped, or paused on another playlist;
		// the request is dropped either way.
		if (autoPlayTrack >= 0) {
			boolean sameRadio = playlist.matches(this.audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && sameRadio == false)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayFirst) {
			boolean sameRadio = (playlist.matches(this.audioService.getPlaylist()));
			if ((audioService.isStopped() ||
					(audioService.isPaused() && sameRadio == false))) {
				playTrack(0);
			}
		}
		else {
			return;
		}
		autoPlayFirst = false;
	}

	/**
	 * Start the refresh animation, or remember to start it once the
	 * menu item exists.
	 */
	private void startRefreshAnimation() {
		// If the menu item exists, its action view is expanded now; otherwise progressWhenReady
		// makes onCreateOptionsMenu start the animation later.
		boolean startWhenReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		progressWhenReady = startWhenReady;
	}

	/** Stop the refresh animation
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Restore the saved scroll position.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs =
				this.getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			// The position saved by savePlaylistState, or 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		boolean permissionGranted;
		// Codes 1, 2 and 3 continue the ringtone, notification and alarm requests when the first
		// result is granted; an empty result counts as denied. The pending request is cleared for
		// every code.
		switch (requestCode) {
		case 1:
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				setRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				setRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				setRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}

	private void showTrackInfo(AudioItem item, final TrackInfo2 info) {
	    // The query is finished, so its state is cleared at once; the dialog work is posted to the
	    // UI handler because the callback may arrive from a background task.
	    this.pendingItem = null;
	    this.backgroundTask = null;
	    if (this.handler != null) {
	      final AudioItem finalItem = item;
	      handler.post(new Runnable() {
	        @SuppressWarnings("deprecation")
	        @Override
			public void run() {
	          // Removes the "getting track info" dialog (id 3) before the filled track info dialog
	          // (id 2) is shown.
	          removeDialog(3);
	          String shoutcast;
	          if ((info != null) && (info != TrackInfo2.empty()))
	          {

	            String newLine = System.getProperty("line.separator");
	            // With a song title the dialog title is the item title, two line separators and
	            // the song title; otherwise the item title alone.
	            if (info.getSongTitle().length() > 0)
	              Shoutcastradio_1581525567_4a116eae30.this.trackInfoTitle = (finalItem.title +
	                newLine + newLine + info.getSongTitle());
	            else {
	              Shoutcastradio_1581525567_4a116eae30.this.trackInfoTitle = finalItem.title;
	            }
	            // The status block lists online or offline (status 0 means offline), current and
	            // unique listeners, peak and maximum listeners, and the bitrate, one per line.
	            shoutcast = getString(info.status == 0 ?
	              R.string.metadata_status_offline :
	              R.string.metadata_status_online) +
	              newLine +
	              getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine +
	              getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine +
	              getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine +
	              getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
	          }
	          else {
	            Shoutcastradio_1581525567_4a116eae30.this.trackInfoTitle = finalItem.title;
	            shoutcast = "";
	            // A query without info records the URL in lastBadHtml, so the next request for
	            // that live stream skips the query.
	            Shoutcastradio_1581525567_4a116eae30.this.lastBadHtml = finalItem.url;
	          }
	          Shoutcastradio_1581525567_4a116eae30.this.trackInfoShoutcast = shoutcast;
	          // Artist, album and year are cleared and the description comes from the item, so
	          // those sections are hidden and the new dialog starts scrolled to the top.
	          Shoutcastradio_1581525567_4a116eae30.this.trackInfoArtist = "";
	          Shoutcastradio_1581525567_4a116eae30.this.trackInfoAlbum = "";
	          Shoutcastradio_1581525567_4a116eae30.this.trackInfoYear = "";
	          Shoutcastradio_1581525567_4a116eae30.this.trackInfoDescription = finalItem.description;
	          Shoutcastradio_1581525567_4a116eae30.this.trackInfoScrollY = 0;
	          Shoutcastradio_1581525567_4a116eae30.this.showingTrackInfo = true;
	          showDialog(2);
	        }
	      });
	    }
	  }

	private boolean isDifferentHtml(String url) {
		// A null URL also returns false, which leads to the empty info being shown without a
		// query.
		return (url != null && !url.equals(this.lastBadHtml));
	}

	private boolean cachedFileExists(String fileName) {
		// True only for a non-empty name whose file exists at the path the bound cache service
		// gives; without a bound cache service it is false.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The mode is set on both the displayed playlist and the service's playlist, which may be the
	 * same object, and saved as "PLAYLIST_MODE" in the shared preferences file.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
		}
		Playlist playlistOnService = null;
		if (audioService != null) {
			playlistOnService = audioService.getPlaylist();
		}
		if (playlistOnService != null) {
			playlistOnService.playlistMode = playlistMode;
		}

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						playlistMode.name());
				editor.commit();
			}
		}
		// The options menu passes null here, so only the toolbar toggles show a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the repeat mode through its setter, the displayed playlist directly, and
	 * the mode is saved as "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(
			String dialogText,
			DialogInterface.OnClickListener okAction,
			DialogInterface.OnCancelListener cancelAction) {

		// The same listener gets every button outcome and tells them apart by its which argument;
		// cancelling with back or outside the dialog goes to cancelAction instead.
		new AlertDialog.Builder(this)
		.b(dialogText)
		.a(okAction)
		.b(okAction)
		.setOnCancelListener(cancelAction)
		.create()
		.show();
	}

	/** Update the play/pause button icons
	 *
	 * @param playing True to show pause button, false to show play button
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and the service is on this playlist; in every
		// other case the play button shows.
		boolean playingThisPlaylist =
				(playing &&
						this.isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A fixed, private shared preferences file holds the shuffle and repeat modes, distinct
		// from the per-activity file used for the scroll position.
		return this.getSharedPreferences(
				"com.tellera.radio.guatemala.AudioActivity",
				android.content.Context.MODE_PRIVATE);
	}

}
