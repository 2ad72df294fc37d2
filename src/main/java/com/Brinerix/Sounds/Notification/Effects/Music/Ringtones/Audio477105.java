package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own TrackAdapter
 * listener, so row taps arrive in onTrackClick and row long-presses build their menu in
 * onCreateTrackMenu. Both paths pass the track's playlist position, which the rest of the class
 * uses as the key for every per-track action.
 */
public class Audio477105 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener {
	// Brings the cache states of the playlist's tracks in line with the files on storage and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection right after construction and before execute(). doInBackground
		 * reads it without a null check, so a new task must have this field set before it runs.
		 */
		Audio477105 activity;

		/**
		 * Runs on a worker thread and returns a Boolean that is true when any cache entry was
		 * rewritten. With the audio service bound, it also copies the service's play state onto
		 * the current track's entry and stops entries that were left marked as playing. Without
		 * the service, only the file checks run. It returns false when either the playlist or the
		 * cache service is missing.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Read once before the loop, so one storage check covers every track in this pass.
				String externalStorageState = Environment.getExternalStorageState();
				// Reading cached files needs only one of these states, unlike isStorageMounted, which
				// accepts only MEDIA_MOUNTED.
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				// Also read once, so the policy cannot change partway through the playlist.
				boolean canDownload = DownloadPolicy.canDownload();
				if (activity.audioService != null) {
					// active is true only when the service is playing this screen's playlist. The
					// play-state updates further down need this to be true.
					boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current;
					if (active) {
						current = activity.audioService.getCurrentItem();
					} else {
						// When another playlist is active, the current item's value does not
						// matter, because every later use of isCurrent is combined with active.
						current = AudioItem.empty();
					}
					int count = activity.playlist.size();
					changed = false;
					// A cancel stops the loop early and returns the partial flag. onPostExecute
					// then ignores it because the task is cancelled.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent;
							if (current != null && track.uri != null && current.uri != null) {
								// Both URIs are normalized and then compared without regard to
								// case, so two spellings that differ only in letter case count as
								// the same track. A null URI on either side means the track is not
								// current.
								isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
							} else {
								isCurrent = false;
							}
							// Tracks with no cache entry skip the file checks but can still be
							// marked PLAYING, STREAMING or PAUSED by the block below.
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// An entry flagged as cached is unmerged when its file is gone
									// or storage cannot be read. This keeps the list from offering
									// a local copy that cannot be opened.
									if (!(storageReadable && fileExists(activity, cacheItem.filePath))) {
										activity.cacheService.setMerged(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download is merged when its file exists and is
									// readable, and reset to NONE otherwise. In both cases the row
									// has to be redrawn.
									if (storageReadable && fileExists(activity, cacheItem.filePath)) {
										activity.cacheService.setMerged(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads restart here only when DownloadPolicy allows
								// it, and only for cacheable tracks that are not live streams.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.source.isLive()) {
										activity.cacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
									// An entry still marked PLAYING or STREAMING is set to STOPPED
									// when its playlist is no longer active or it is no longer the
									// current track. This clears leftover play markers from
									// earlier sessions.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while the service plays, PAUSED while it is paused. Other service
							// states leave the entry as it is.
							if (active && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service there is no current track to compare against, so
					// only the file checks from the branch above are repeated.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(storageReadable && fileExists(activity, cacheItem.filePath))) {
										activity.cacheService.setMerged(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && fileExists(activity, cacheItem.filePath)) {
										activity.cacheService.setMerged(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Autoboxed to Boolean. onPostExecute casts it back.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The adapter is redrawn once, on the main thread, and only when the pass changed
			// something and was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Position of this class in the activity_000_classes array, found in onCreate, and -1 when it
	 * is not listed. Share texts use it through ActivityNames as a fallback label.
	 */
	int classIndex = -1;
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState saves it, onPrepareDialog
	 * reapplies it, and it is reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * trackTitle through trackDescription are the text of the info dialog. setTrackInfo and
	 * InfoCallback fill them, they are saved with the instance state, and onPrepareDialog hides
	 * any section whose text is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The track whose info is being fetched. A non-null value makes onPrepareDialog for the
	 * progress dialog start a fetch. It is saved as a parcelable, so a recreated activity starts
	 * the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The last live-stream URI whose stats fetch returned nothing. Opening info for that URI again
	 * skips the network and shows empty stats. It is volatile, so a write from one thread is seen
	 * by other threads.
	 */
	volatile String lastFailedStatsUri;
	/**
	 * Created in the static initializer at the end of the class and used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentHelper parentHelper;
	private static boolean initialized = true;
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	/**
	 * True only on a fresh start that did not come from a notification. The first service
	 * connection or playlist-view refresh that can autoplay starts track 0 and then clears it.
	 */
	private boolean shouldAutoPlay;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * pendingRequestCode and pendingTrackPosition hold a ringtone request (code 1 to 3 and the
	 * track position) while a permission prompt or the system settings screen is open. Both are -1
	 * when nothing is pending, and each exit path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Set in onRetainCustomNonConfigurationInstance while a configuration change recreates the
	 * activity, and cleared again in onPause.
	 */
	private boolean configChanging;
	private AudioService audioService;
	/**
	 * serviceBound is set in the connection callback, and serviceBindRequested is set when the
	 * bind is sent. Together they stop onStart from binding twice while a bind is still pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private Playlist playlist;
	/**
	 * The refresh action's menu item. It is null until the options menu is created, and stays null
	 * when needRefresh is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Keeps the refresh item in the options menu. It is true when the playlist comes from the
	 * playlist manager rather than from the resource arrays.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	/**
	 * Records that the refresh spinner was requested before its menu item existed.
	 * onCreateOptionsMenu then starts the spinner and clears the flag.
	 */
	private boolean startProgressWhenReady;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread with the activity. Posts to it therefore run on the UI thread,
	 * including those made from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSession cacheSession;
	private Audio477105.CacheSyncTask cacheSyncTask;
	/**
	 * secondaryColor and accentColor keep these initial values until applyThemeColors runs at the
	 * end of onCreate and again when the toolbar swatch arrives.
	 */
	private int secondaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track position from the AutoPlayTrack extra, or -1. It is consumed once by the service
	 * connection or by refreshPlaylistView, whichever first finds both playlist and service.
	 */
	private int autoPlayTrack = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private View trackInfoView;
	/**
	 * The last text given to setTrackTitle, even when the view was not found. It is saved with the
	 * instance state so the title survives recreation.
	 */
	private String statusText;
	/**
	 * True while the info dialog is meant to be visible. Both dialog exits clear it, and a
	 * recreated activity uses it to refill the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Called once the audio service bind completes. The order matters: the UI is refreshed first,
	 * then the playlists are reconciled, and only then does autoplay run, so that it plays from
	 * the agreed playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service behind a reference whose get() may yield null. Every
			// later step therefore checks audioService again.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isQueueActive()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					startBlink(Audio477105.this);
				}
			}
			// If the service already holds a non-empty playlist that matches ours, the activity
			// adopts the service's instance so both share one object and one current track. If the
			// service's playlist is empty, ours is handed over. A different non-empty playlist in
			// the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.matches(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				}
				// A track requested through the intent takes precedence over the fresh-start
				// autoplay of track 0. Each request is cleared after one use, so a reconnection
				// does not replay it.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					playTrackAt(0);
					shouldAutoPlay = false;
				}
			}
			// Icons are refreshed after the service is known, because getShuffleMode and
			// getRepeatMode can fall back to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Called once the cache service bind completes. It makes audio_cache.dat the service's current
	 * cache, starts a merge of this screen's own cache file, then launches a fresh CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			String cacheName = "audio_cache.dat";
			if (cacheName.length() > 0) {
				// Four cases: with no map loaded, audio_cache.dat is loaded; if it is already
				// current, nothing happens; if the current name is empty, it is switched with
				// true; otherwise the current map is stored and saved under its own name before
				// switching with false, so the previous file's entries are written out first.
				if (cacheService.cacheMap == null) {
					cacheService.switchCache(cacheName, false);
				} else if (cacheName.equals(cacheService.currentFile)) {
					// already in use
				} else if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
					cacheService.switchCache(cacheName, true);
				} else {
					AudioCacheService.putCache(cacheService.currentFile, cacheService.cacheMap);
					cacheService.save(cacheService.currentFile);
					cacheService.switchCache(cacheName, false);
				}
			}
			String filename = "Audio477105_cache.dat";
			// The per-screen cache file is handed to AudioCacheLoader with MERGE_AND_DELETE. This
			// is skipped when hasNotFound returns true or the file is already the current key.
			if (filename.length() > 0 && !AudioCacheService.hasNotFound(cacheService, filename) && !filename.equals(cacheService.currentFile)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
				intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
			// A new task is created on each connection, because an AsyncTask runs only once.
			// onStop cancels the previous one.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio477105.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Cleared together with the binding flag. cacheService itself keeps its reference.
			cacheSession = null;
		}
	};
	/**
	 * Each run flips the current-time label between visible and invisible. startBlink posts it
	 * while paused, and resetBlink calls reset and makes the label visible again.
	 */
	private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second and re-posts itself only while the service is
	 * playing. After a pause or stop the chain ends until refreshPlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Returning without re-posting ends the polling once the service reference is gone.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int curPos = audioService.getPosition();
				if (curPos != -1) {
					seekBar.setProgress(curPos);
					String posValue = TimeFormat.format(curPos);
					setCurrentTime(posValue);
				} else {
					// A position of -1 means the service has none. ProgressBar clamps the value to
					// its lower bound, and the label shows 0:00.
					seekBar.setProgress(curPos);
					String posValue = "0:00";
					setCurrentTime(posValue);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * In SHUFFLE mode only the tint changes to the accent colour and the drawable already set is
	 * kept. Every other mode sets the plain shuffle drawable with the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, keeping both in the
	 * same shuffle order when possible. It then updates the icon, stores the mode under
	 * PLAYLIST_MODE, and shows the toast only when one is given. Menu choices pass null, so they
	 * change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean preserveOrder = false;
				// The local shuffle order is reused when the service list is null or empty, or has
				// exactly as many items. For example, a local order of 5 entries with a service
				// list of 5 is copied, while a service list of 7 is shuffled on its own.
				if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					// A new list is made, so later reshuffles of either playlist do not change the
					// other's order.
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					preserveOrder = true;
				}
				if (!preserveOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name. loadShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new mode at once.
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the
	 * accent colour, and OFF or any other mode with the secondary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtil.getThemeColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, refreshes the icon, and stores the
	 * enum name under REPEAT_MODE for loadRepeatMode. The toast appears only for a non-empty
	 * message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * One listener serves both buttons, and tells them apart by the which argument. The cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok, listener);
		alertBuilder.setNegativeButton(android.R.string.cancel, listener);
		alertBuilder.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * Play and pause are shown exclusively. Pause appears only when the caller reports activity
	 * and this playlist is the service's queue. Both buttons are looked up lazily because onStop
	 * clears nothing here but refreshPlaybackUi may run before onCreate found them.
	 */
	private void updatePlayButtons(boolean active) {
		boolean playing = active && isQueueActive();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position;
	 * onContextItemSelected decodes both. Nothing is added for an invalid position. The track-info
	 * entry needs a non-null item, and the ringtone entry is hidden on devices without telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The four download entries appear only for cacheable tracks that are not live
			// streams, the same test that CacheSyncTask uses before restarting a queued download.
			if (item != null && item.isCacheable() && !item.source.isLive()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			// The playback entries are always offered. Pause, stop and reset act only when the
			// position is the current track of the active playlist.
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
		}
	}

	/**
	 * requestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and is also used as the
	 * permission request code. position is the track's playlist position. Both wait in
	 * the pending fields until a callback uses or clears them.
	 */
	private void requestStorageThenSave(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;
		// Storage write permission is checked first. Only when it is already granted does the save
		// start here; otherwise the request waits in the pending fields.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the app's own explanation is shown first.
			// Only its OK button sends the real permission request, and any other outcome drops
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the field rather than the parameter, so it passes whatever
							// request is pending when the button is pressed.
							ActivityCompat.requestPermissions(Audio477105.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// The result arrives in onRequestPermissionsResult under the same code, which maps
				// it to a ringtone type there.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Maps the code to a RingtoneManager type, for example 2 to TYPE_NOTIFICATION. Any
			// code other than 1 to 3 starts nothing, and the pending fields are cleared in every
			// case.
			switch (requestCode) {
			case 1:
				startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startRingtoneService(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateTrackMenu. An id of -1 marks an item
		// that did not come from the track menu and goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handled = false;
		// Each listed group reports the item as handled, even when its flag is off or a
		// precondition fails and nothing happens.
		switch (item.getGroupId()) {
		case 1: // set ringtone
			if (ringtoneMenuEnabled) {
				// Saving a sound needs two permissions in turn. The write-settings grant is
				// checked first, and if it is missing, the system screen's result comes back
				// through onActivityResult code 50, which continues with the storage step.
				if (canWriteSettings()) {
					requestStorageThenSave(1, position);
				} else {
					requestWriteSettingsThenSave(1, position);
				}
			}
			handled = true;
			break;
		case 2: // set notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSave(2, position);
				} else {
					requestWriteSettingsThenSave(2, position);
				}
			}
			handled = true;
			break;
		case 3: // set alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSave(3, position);
				} else {
					requestWriteSettingsThenSave(3, position);
				}
			}
			handled = true;
			break;
		case 4: // share
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String text = buildTrackLabel(audioItem);
						if (text.length() == 0) {
							// Used when the item yields an empty label; the share then names the
							// screen instead of the track.
							text = getString(R.string.listening_to, ActivityNames.get(this, classIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			handled = true;
			break;
		case 6: // track info
			if (playlist != null) {
				AudioItem itemInfo = playlist.getItem(position);
				if (itemInfo != null) {
					pendingTrackItem = itemInfo;
					// Dialog 3 is the progress dialog. Its onPrepareDialog reads pendingTrackItem
					// and starts the matching info fetch.
					showDialog(3);
				}
			}
			handled = true;
			break;
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
					// Each PendingIntent gets its own request code from UniqueIds. Otherwise the
					// system could treat intents with equal request code and action as the same
					// one and reuse an earlier track's extras.
					int requestCode = UniqueIds.nextId();
					String itemTitle = audioItem.title;
					// The PLAY intent fires when the download completes. It carries the position,
					// the playlist id, the manager prefix, the title if any, and a PendingIntent
					// that starts the manager's load of Audio477105_playlist.json.
					Intent svcIntent = new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this, AudioService.class);
					svcIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
					svcIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						svcIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", playlist.id);
					}
					svcIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio477105_PlaylistManager.getPackagePrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						svcIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", itemTitle);
					}
					Intent loadIntent = Audio477105_PlaylistManager.createLoadIntent(this, "Audio477105_playlist.json");
					svcIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.nextId(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, svcIntent, 0);
					if (autoplayIntent != null) {
						// With the cache service bound, the download is asked for directly.
						// Otherwise a DOWNLOAD intent starts AudioCacheService with the same URI,
						// autoplay flag and PendingIntent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent intent = new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
							intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			handled = true;
			break;
		case 12: // download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						Intent intent = new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		case 13: // cancel download
			// A cancel needs the bound service and a loaded map. Only a QUEUED or DOWNLOADING
			// entry sends the cancel to FileDownloader, along with the current time and the
			// current cache file name.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					String uri = audioItem.uri;
					if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
						CacheItem.CacheState state = cacheService.cacheMap.getItem(uri).state;
						if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
							Intent intent = new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
							intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
							intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
							intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
							cacheService.startService(intent);
						}
					}
				}
			}
			handled = true;
			break;
		case 14: // play track
		// Groups 14 and 15 start the same track. onCreateTrackMenu only adds 14.
		case 15: // play track
			playTrackAt(position);
			handled = true;
			break;
		case 16: // pause
			// Pause, and stop below, affect the service only when this playlist is active and the
			// position is its current track. Any other row does nothing.
			if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))) {
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case 17: // stop
			if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))) {
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case 18: // reset playback position
			// For the current track of the active playlist, playback seeks to 0 and the saved
			// progress is cleared too. For any other track, only the saved progress is cleared,
			// which needs the cache service. The list is redrawn when either case applied.
			if (audioService != null && playlist != null) {
				boolean updated = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					updated = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			handled = true;
			break;
		case 19: // delete cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Without a bound service, the delete is sent as an intent, which starts
					// AudioCacheService if it is not running.
					if (cacheService != null) {
						cacheService.delete(audioItem.uri);
					} else {
						Intent intent = new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		}
		if (handled) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private static boolean fileExists(Audio477105 activity, String filePath) {
		// Returns false when the cache service is unbound or the path is null or empty.
		return activity.cacheService != null && filePath != null && filePath.length() > 0 && new File(filePath).exists();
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the system write-settings screen. If permission is now granted and
		// a request is pending, the storage step resumes with the stored code and position;
		// otherwise the request is dropped. The base class sees every result.
		switch (requestCode) {
		case 50: // manage write settings
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					requestStorageThenSave(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View widget) {
		if (widget != null) {
			int widgetId = widget.getId();
			// Play hands the whole playlist to the service and starts its current index, or index
			// 0 when there is no playlist.
			if (widgetId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
					intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (widgetId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (widgetId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (widgetId == R.id.prev) {
				// When this playlist is active, previous and next go to the service, which then
				// broadcasts the change. Otherwise only the local cursor moves and the list is
				// redrawn, without any playback.
				if (isQueueActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (widgetId == R.id.next) {
				if (isQueueActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (widgetId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap always turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (widgetId == R.id.indicator_repeat) {
				// Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
				// own toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The order matters: controls and the list are set up before the playlist is built, because
	 * refreshPlaylistView needs recyclerView. Saved state is restored before the load decision,
	 * because maxAge depends on the track-info flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio477105_activity_title);
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its layout instead of taking one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			// A null root hides the stub, so no empty controls area remains.
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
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
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so it can skip a relayout of itself.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Compares the full class name with package name plus a dot plus each array entry. For
		// example, an entry Audio477105 matches only when the class sits directly in the app's
		// package. If nothing matches, classIndex stays -1.
		if (classIndex == -1) {
			String[] classNamesArray = this.getResources().getStringArray(R.array.activity_000_classes);
			String thisClass = getClass().getName();
			String thisPackage = this.getPackageName() + ".";
			int size = classNamesArray.length;
			int i = 0;
			while (true) {
				if (i < size) {
					if (thisClass.equals(thisPackage + classNamesArray[i])) {
						classIndex = i;
						break;
					}
					++i;
				} else {
					classIndex = -1;
					break;
				}
			}
		}
		// true while the track info dialog is shown or its data is still being fetched
		boolean trackInfoActive = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			// Restores lastFailedStatsUri, which onSaveInstanceState writes under the key
			// LastBad7Html.
			lastFailedStatsUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoActive = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status back into the title view at once, before the service reconnects
			// and may update it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is planned only for a fresh launch. A recreated activity, or one opened from a
		// notification, keeps whatever the service is doing.
		shouldAutoPlay = (savedInstanceState == null && !fromNotification);
		// While the manager is already loading or expanding, no new request is sent. A fresh start
		// only computes whether a refresh action is needed, and the spinner is shown only for an
		// expansion. Each result then arrives as a broadcast.
		if (Audio477105_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this);
				needRefresh = playlistExpandable;
			}
			if (Audio477105_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// A playlist that needs no expansion is built synchronously from four parallel
			// resource arrays, which are read index by index. One that does is loaded from the
			// saved file in the background.
			playlistExpandable = Playlist.needsExpansion(this);
			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id that expandPlaylist gives its builder.
				builder.id = "Audio477105/playlist_0";
				builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.LOADER;
				Resources resources = getResources();
				builder.setTracks(
						resources.getStringArray(R.array.Audio477105_track_files),
						resources.getStringArray(R.array.Audio477105_track_titles),
						resources.getStringArray(R.array.Audio477105_track_descriptions),
						resources.getStringArray(R.array.Audio477105_track_types));
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				// Modes come from preferences through getShuffleMode and getRepeatMode, while
				// playlist is still null.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			} else {
				needRefresh = true;
				// The saved playlist may be a day old. 0 is passed instead while track info is shown
				// or being fetched.
				long maxAge = 0;
				if (!showingTrackInfo && !trackInfoActive) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			}
		}
		// Hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);
		WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to derive the accent colour from the toolbar theme.
		// onToolbarSwatchReady later passes a real colour.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: the system calls this once per id until removeDialog(id), and calls
	 * onPrepareDialog before every show. That is why a new fetch or a cancel removes dialog 3, so
	 * it is built afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 2: // info dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both exits clear the flag, so a recreated activity does not reopen the
					// dialog.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3: // progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// A cancel stops the fetch, forgets the pending track and removes the dialog. All of
			// this happens only while a task exists; otherwise the dialog simply closes.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String valTitle = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
						titleView.setText(valTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descText = trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descHeading != null) {
							descHeading.setVisibility(View.VISIBLE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.VISIBLE);
						}
						if (descText != null) {
							descText.setText(trackDescription);
							descText.setVisibility(View.VISIBLE);
							final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posted so the scroll runs after the dialog's layout pass, when
								// the ScrollView has content to move through.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeading != null) {
							descHeading.setVisibility(View.GONE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.GONE);
						}
						if (descText != null) {
							descText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams are asked for listener stats only when the uri differs from
				// lastFailedStatsUri. Otherwise the dialog opens at once with empty stats.
				boolean isLive = item.source.isLive();
				// Live streams ask UriInfoTask for listener stats. Other tracks read their tags
				// with AssetInfoTask or StreamInfoTask, and all three report back through
				// callbacks.
				if (isLive) {
					if (isNewStatsUri(item.uri)) {
						pendingTrackItem = item;
						UriInfoCallback callback = new UriInfoCallback(this, item);
						UriInfoTask uriInfoTask = new UriInfoTask(callback);
						trackInfoTask = uriInfoTask;
						uriInfoTask.execute(new String[] {item.uri});
					} else {
						ListenerStats stats = ListenerStats.empty();
						showTrackInfoDialog(item, stats);
					}
				} else {
					pendingTrackItem = item;
					InfoCallback callback = new InfoCallback(this, item);
					// Asset paths are prefixed with the playlist's audio folder when it is set.
					// For example, folder sounds and URI bell.mp3 open sounds/bell.mp3.
					if (item.isAssetTrack()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String path = item.uri;
							String folderName = playlist.audioFolder;
							if (folderName != null && !"".equals(folderName)) {
								path = folderName + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
					}
				}
			} else if (handler != null) {
				// Dialog 3 was prepared with nothing pending, for example restored after its fetch
				// ended. The stale dialog is removed through a posted runnable.
				handler.post(new ClearInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share item is shown in the toolbar when there is room and gets its
		// icon; otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only while needRefresh is true. If a spinner was requested before
		// the menu existed, it starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Runs before each display of the menu and checks the submenu entries that match the current
	 * shuffle and repeat modes, so a mode changed from the buttons is reflected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem shuffleModeChoice = null;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeChoice = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleModeChoice = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleModeChoice != null) {
					shuffleModeChoice.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();
			if (repeatModeMenu != null) {
				MenuItem repeatModeChoice = null;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					repeatModeChoice = repeatModeMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					repeatModeChoice = repeatModeMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					repeatModeChoice = repeatModeMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					repeatModeChoice = repeatModeMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (repeatModeChoice != null) {
					repeatModeChoice.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The repeat choices need a playlist. Without one they stay unhandled and go to the base
		// class.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		// The shuffle choices leave handled false, so after changing the mode the item still goes
		// to the base class.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so refreshPlaylistView can scroll back
			// to it when the expanded playlist arrives.
			saveListScroll();
			expandPlaylist();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			String text = "";
			// The share text prefers the service's track: its title, unless it is the no_track
			// placeholder, plus the URI for remote items. It falls back to the local current
			// track, then to the screen's name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem curItem = audioService.getCurrentItem();
				if (curItem != null) {
					if (curItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += curItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildTrackLabel(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ActivityNames.get(this, classIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// This is the intent variable declared under the share case. Cases of one switch
				// share a single scope, so assigning it here is valid even when that case did not
				// run.
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause, so the list position survives leaving the screen.
		saveListScroll();
		configChanging = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestStorageThenSave, and pendingTrackPosition holds the track
		// position stored there.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every result code, so a later, unrelated result cannot start a stale
		// ringtone request.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for manager-backed playlists: the ad is refreshed, and the manager's saved status
		// decides the next step. EXPANDED expands again, SAVED reloads the file if it is at most a
		// day old, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio477105_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the teardown as a configuration change. onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedStatsUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing. Otherwise the field keeps
		// the last value, which is saved only in this branch.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) {
					trackInfoScrollY = scroll.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read on every start, so a change made in another screen applies when this one returns.
		playerMode = PodcastPreferences.getPlayerMode(this);
		// Each bind or registration is guarded by its flag or null field. A repeated onStart
		// therefore does not double it, and onStop resets each guard.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed. The connection callbacks arrive
			// later on the main thread.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before the connection callback. It shows the state for whatever audioService
		// reference is still held, or the idle state when there is none.
		refreshPlaybackUi();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background colour of -1 leaves the controls bar as it is. The text colour still goes
		// to applyThemeColors, where -1 means the toolbar theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager service to load the saved playlist file if it is not older than the given
	 * age. A zero age is passed while track info is active. The result comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers an expansion.
	 */
	private void loadPlaylist(long maxMilliseconds) {
		Intent loadIntent = new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.action.LOAD", null, this, Audio477105_PlaylistManager.class);
		loadIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio477105_playlist.json");
		loadIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Expands the refresh item's action view at once if the item exists. Otherwise the request is
	 * stored for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Stores the request, then explains why the app needs the system write-settings permission. OK
	 * opens that settings page for this app's package with request code 50, and any other outcome
	 * drops the pending request.
	 */
	private void requestWriteSettingsThenSave(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.Brinerix.Sounds.Notification.Effects.Music.Ringtones"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The manager receives a playlist shell with id, modes and class name, plus the four resource
	 * array ids to fill it from. It saves the result to Audio477105_playlist.json afterwards. The
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio477105_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio477105/playlist_0";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio477105_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477105_track_files);
		expandIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477105_track_titles);
		expandIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477105_track_descriptions);
		expandIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477105_track_types);
		expandIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio477105_playlist.json");
		expandIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * The manager saves whatever setCurrentPlaylist last received, so the playlist must be set
	 * before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.action.SAVE", null, this, Audio477105_PlaylistManager.class);
		intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio477105_playlist.json");
		Audio477105_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio477105_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return Audio477105.parentHelper.checkParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True only when both objects exist and the service's playlist matches this screen's.
	 * Broadcasts and controls use it to ignore playback of other playlists.
	 */
	private boolean isQueueActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the title is saved and restored
		// correctly.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager types used here.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int labelRes = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(labelRes);
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid position, a non-live track, and
	 * telephony when the type is a ringtone. Success hands the item, audio folder and type to
	 * SetRingtoneService. Each failure shows one toast, formatted with the type's name where its
	 * message needs it.
	 */
	private void startRingtoneService(int position, int ringtoneType) {
		int toastMessage = 0;
		String toastString = null;
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLive()) {
						toastMessage = R.string.unable_to_set_live_stream;
						toastString = getString(toastMessage, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				} else {
					toastMessage = R.string.error_could_not_get_selected_item;
				}
			} else {
				toastMessage = R.string.error_no_playlist;
			}
		} else {
			toastMessage = R.string.unable_to_set_no_external_storage;
			toastString = getString(toastMessage, getRingtoneTypeName(ringtoneType));
		}
		// Messages without a type argument are resolved here. Live-stream and storage errors were
		// formatted above.
		if (toastString == null) {
			toastString = getString(toastMessage);
		}
		Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
	}

	private SharedPreferences getAppPreferences() {
		// Shuffle and repeat modes live in this named file, separate from the activity's own
		// getPreferences file that holds the list position.
		return getSharedPreferences("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns OFF when nothing is stored, and null only when the preferences object is null.
	 * valueOf throws if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	/**
	 * The stored mode wins. The playlist's mode, then the service's, then OFF are used only when
	 * loadRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	/**
	 * Same order as getRepeatMode: the stored mode first, then the playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void restoreListScroll() {
		// Scrolls to the stored row, defaulting to 0. Until the layout manager exists, it does
		// nothing.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible. The playlist's
			// player state and current index are written alongside it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The seek bar is looked up again each time because onStop clears the field. For an active
	 * queue, the bar and labels follow the service and polling starts while playing. Otherwise the
	 * controls are reset to the idle state and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isQueueActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was not looked up yet, no status
					// exists, or the status is the no_track placeholder. A now-playing text
					// already shown is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int curPos = audioService.getPosition();
					String posValue = "0:00";
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						posValue = TimeFormat.format(curPos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(posValue);
					int dur = audioService.getDuration();
					posValue = "0:00";
					// A duration of -1 means none is known yet, so the total label shows 0:00.
					if (dur != -1) {
						posValue = TimeFormat.format(dur);
					}
					setTotalTime(posValue);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this playlist is active. The
						// time label follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isQueueActive()) {
								audioService.seekTo(progress);
							}
							String posValue = TimeFormat.format(progress);
							setCurrentTime(posValue);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.reset();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void playTrackAt(int position) {
		// The local cursor moves first, and the item is taken from the adapter. If the adapter has
		// no item at that position, nothing is sent to the service.
		if (playlist != null) {
			playlist.setCurrent(position);
		}
		TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				// The service is given this whole playlist and asked to play the position. Without
				// a service reference, the tap only moves the local cursor.
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the view makes refreshPlaybackUi's title condition true, so the new
				// track's title replaces the old one.
				trackTitleView = null;
				if (serviceBound) {
					refreshPlaybackUi();
				} else {
					serviceBindRequested = true;
					// Not yet bound: the play intent doubles as the bind intent, and the
					// connection callback later refreshes the UI.
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED adopts the playlist, hands it to the service and saves
	 * it. NOT_LOADED starts an expansion. EXPANDED adopts the playlist like LOADED but does not
	 * save, and hides the spinner. An ERROR carrying ERROR_EXPANDING hides the spinner, and SAVED
	 * is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist. It is also true when the service holds no playlist yet.
				boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio477105_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The modes stored in preferences override whatever the loaded playlist
					// carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(Audio477105.this, playlist);
					refreshPlaylistView();
					refreshIcons(Audio477105.this);
					// The loaded playlist is written back through the manager right away.
					savePlaylist();
					if (isActive) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					refreshPlaybackUi();
					// A paused queue restarts the blinking time label after the reload.
					if (audioService != null && isQueueActive()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startBlink(Audio477105.this);
						}
					}
				}
			} else if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio477105_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(Audio477105.this, playlist);
					refreshPlaylistView();
					refreshIcons(Audio477105.this);
					if (isActive) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// Hidden even when no playlist came back, so the spinner does not keep running.
				hideRefreshAction();
			} else if (!"com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
				if (error != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	/**
	 * The adapter is created once and then only given the new playlist. After restoring the scroll
	 * position, pending autoplay runs if both playlist and service exist. A pending track is
	 * consumed even when it is not played, while the fresh-start flag is cleared only on this
	 * path.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
		} else {
			TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean activeQueue = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads hasQueue() || (isPaused() &&
				// !activeQueue).
				if (audioService.hasQueue() || audioService.isPaused() && !activeQueue) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (shouldAutoPlay) {
				boolean activeQueue = playlist.matches(audioService.getPlaylist());
				if (audioService.hasQueue() || audioService.isPaused() && !activeQueue) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			shouldAutoPlay = false;
		}
	}

	private static void refreshIcons(Audio477105 activity) {
		activity.updateShuffleIcon(activity.getShuffleMode());
		activity.updateRepeatIcon(activity.getRepeatMode());
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return true;
		} else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created lazily with empty text; later messages only replace the text on this one
			// toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int textColor) {
		// -1 derives the accent from the toolbar theme's resource, darkened. If no toolbar theme
		// is set, the accent keeps its previous value.
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtil.darkenColor(ThemeUtil.themeResource(this, toolbarThemeId));
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		// The secondary colour equals the accent colour unless a toolbar theme exists, in which
		// case it is a blend of the theme resource and the accent. Shuffle and repeat icons use
		// it, and every other control uses the accent.
		secondaryColor = accentColor;
		int toolbarThemeId = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtil.blendColors(ThemeUtil.themeResource(this, toolbarThemeId), accentColor);
		}
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
		TextView timeText = findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(accentColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView durationText = findViewById(R.id.time_total);
		if (durationText != null) {
			durationText.setTextColor(accentColor);
		}
	}

	private static void resetSeekBar(Audio477105 audio) {
		// Looks the seek bar up if onStop cleared it, then sets it and the time label back to
		// zero.
		if (audio.seekBar == null) {
			audio.seekBar = audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTime("0:00");
	}

	/**
	 * Only MEDIA_MOUNTED, meaning writable, counts here. Saving a ringtone needs to write, unlike
	 * CacheSyncTask, which only reads.
	 */
	private static boolean isStorageMounted() {
		String mountState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(mountState);
	}

	private static void startBlink(Audio477105 audio) {
		if (audio.blinker != null) {
			BlinkScheduler scheduler = audio.blinker;
			// The scheduled flag prevents a second post while a blink is already pending.
			if (!scheduler.scheduled) {
				scheduler.handler.postDelayed(scheduler.runnable, scheduler.interval);
				scheduler.scheduled = true;
			}
		}
	}

	/**
	 * Hands the loaded playlist to the service while keeping its current track. If the service
	 * already holds a playlist that differs from ours, the loaded one is handed over only if it
	 * matches the service's, and its current index is chosen from the playing item. Without a
	 * service playlist, it is handed over directly.
	 */
	private static void applyPlaylist(Audio477105 audioActivity, Playlist loadedPlaylist) {
		if (audioActivity.audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioActivity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Treated as equal when it is the same object, or when every listed field matches
				// in ValueUtil.equal. In that case the current index is not searched for.
				boolean equal = audioActivity.playlist == servicePlaylist;
				Playlist playlist = null;
				if (!equal && audioActivity.playlist != null) {
					playlist = audioActivity.playlist;
					equal = ValueUtil.equal(servicePlaylist.updateMode, playlist.updateMode);
					equal = equal && ValueUtil.equal(servicePlaylist.id, playlist.id);
					equal = equal && ValueUtil.equal(servicePlaylist.sourceClassName, playlist.sourceClassName);
					equal = equal && ValueUtil.equal(servicePlaylist.audioFolder, playlist.audioFolder);
					equal = equal && ValueUtil.equal(servicePlaylist.shuffleMode, playlist.shuffleMode);
					equal = equal && ValueUtil.equal(servicePlaylist.titles, playlist.titles);
					equal = equal && ValueUtil.equal(servicePlaylist.repeatMode, playlist.repeatMode);
					equal = equal && ValueUtil.equal(servicePlaylist.descriptions, playlist.descriptions);
					equal = equal && ValueUtil.equal(servicePlaylist.items, playlist.items);
					equal = equal && ValueUtil.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
				}
				if (!equal) {
					// A service playing some other playlist keeps it, and the method returns
					// without handing over the loaded one.
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					int idx = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when its item is the track being played, so
					// a service at index 3 gives the loaded playlist index 3. Otherwise the
					// playing item is searched for in the loaded list.
					if (idx == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(idx), audioActivity.audioService.getCurrentItem())) {
						AudioItem item = audioActivity.audioService.getCurrentItem();
						idx = -1;
						if (item != null) {
							// look for the same item first, then for a track with the same uri
							if (loadedPlaylist.items != null) {
								int size = loadedPlaylist.items.size();
								for (int n = 0; n < size; n++) {
									if (item.equals(loadedPlaylist.items.get(n))) {
										idx = n;
										break;
									}
								}
							}
							if (idx == -1) {
								String uri = item.uri;
								if (loadedPlaylist.items != null && uri != null) {
									int size = loadedPlaylist.items.size();
									for (int n = 0; n < size; n++) {
										if (uri.equalsIgnoreCase(loadedPlaylist.items.get(n).uri)) {
											idx = n;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, or one outside the loaded list, leaves the loaded playlist's
					// current track unchanged.
					if (loadedPlaylist.isValidIndex(idx)) {
						loadedPlaylist.setCurrent(idx);
					}
				}
				// The loaded playlist takes the service's player state so its rows show the right
				// status.
				loadedPlaylist.playerState = audioActivity.audioService.getState();
			}
			audioActivity.audioService.setPlaylist(loadedPlaylist);
			audioActivity.audioService.trackIndex = 0;
		}
	}

	private boolean canWriteSettings() {
		// Before Android M, WRITE_SETTINGS was granted at install, so only M and later need the
		// runtime check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The fetch state is cleared at once so no further cancel or save acts on it. The dialog swap
	 * is posted through handler so it runs on the main thread, after the progress dialog is
	 * removed.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(Audio477105.this, item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private static void setTrackInfo(Audio477105 activity, AudioItem item, ListenerStats stats) {
		String shoutcastText = "";
		// Compared by identity, so only the shared ListenerStats.empty() object counts as having
		// no stats.
		if (stats != null && stats != ListenerStats.empty()) {
			String eol = System.getProperty("line.separator");
			activity.trackTitle = item.title;
			if (stats != null && stats.getStreamTitle().length() > 0) {
				// The stream title is appended after two line separators. For example, item title
				// Radio and stream title Song give Radio, a blank line, then Song.
				activity.trackTitle += eol + eol + stats.getStreamTitle();
			}
			// Any non-zero state reads as online. The listener, peak, maximum and bitrate lines
			// follow, each on its own line.
			shoutcastText = activity.getString(stats.state != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastText += eol;
			shoutcastText += activity.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.totalListeners);
			shoutcastText += eol;
			shoutcastText += activity.getString(R.string.metadata_peak_listeners, stats.peakListeners);
			shoutcastText += eol;
			shoutcastText += activity.getString(R.string.metadata_max_listeners, stats.maxListeners);
			shoutcastText += eol;
			shoutcastText += activity.getString(R.string.metadata_bitrate, stats.bitrate);
		} else {
			activity.trackTitle = item.title;
			shoutcastText = "";
		}
		activity.trackShoutcast = shoutcastText;
		// Stats info never has artist, album or year, so those fields are cleared and
		// onPrepareDialog hides their sections. The description always comes from the item.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackDescription = item.description;
	}

	/**
	 * A null URI counts as not new, so the dialog opens with empty stats instead of fetching.
	 */
	private boolean isNewStatsUri(String uri) {
		return uri != null && !uri.equals(lastFailedStatsUri);
	}

	/**
	 * Builds the title, followed by whichever of artist, album and year are present in brackets,
	 * then the URI for remote items. For example, title Bell, artist A and year 2001 with no album
	 * give Bell (A, 2001). Without a title, the URI alone is used. The result is always wrapped in
	 * the listening_to string, and a null item yields an empty argument.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				trackTitle = title;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saved only for manager-backed playlists, and skipped while the manager is loading or
		// expanding.
		if (playlistExpandable && !Audio477105_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelled before the cache service is unbound, because the task reads cacheService and
		// the activity's playlist.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next refresh looks both views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference dropped here, not in onStop, so these
		// survive a stop and restart of the screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Ignores every broadcast while the service is playing another playlist. Otherwise, state
	 * changes update the buttons, seek bar, blink and title and then redraw the list. Position
	 * changes move the bar, now-playing text sets the title, and an error shows its message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isQueueActive()) {
				return;
			}
			if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
				// valueOf throws when the STATE extra is missing or names no PlayerState constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					resetBlink();
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// A paused player keeps its position and blinks the time label until a later state
				// calls resetBlink.
				case Paused:
					updatePlayButtons(false);
					startBlink(Audio477105.this);
					break;
				case Stopped:
					resetSeekBar(Audio477105.this);
					updatePlayButtons(false);
					resetBlink();
					// After a stop, a real title is blanked. The no_track placeholder is left as
					// it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String posValue = TimeFormat.format(pos);
					setCurrentTime(posValue);
				}
			} else if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Text that arrives while the player
				// is stopped and a real title is shown blanks the title instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	// Receives the results of SetRingtoneService; neither result is acted on.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the metadata that AssetInfoTask or StreamInfoTask read for item, and swaps the
	 * progress dialog for the info dialog. Tags the track lacks fall back to the playlist's info.
	 */
	static final class InfoCallback {
		private final Audio477105 activity;
		private final AudioItem item;

		InfoCallback(Audio477105 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * metadata holds title, artist, album and year, or is null when the track could not be
		 * read.
		 */
		void onInfo(String[] metadata) {
			// Cleared before the dialogs change, so a later cancel or state save does not act on
			// this finished fetch.
			activity.trackInfoTask = null;
			activity.pendingTrackItem = null;
			activity.removeDialog(3);
			// First sets the item's title and description and clears the other fields. Tag values
			// then override them: the title only when non-empty, while artist, album and year are
			// taken as given. Null or empty values hide their sections.
			setTrackInfo(activity, item, ListenerStats.empty());
			if (metadata != null) {
				if (metadata[0] != null && metadata[0].length() > 0) {
					activity.trackTitle = metadata[0];
				}
				activity.trackArtist = metadata[1];
				activity.trackAlbum = metadata[2];
				activity.trackYear = metadata[3];
			}
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Receives the listener stats that UriInfoTask fetched for a live item. A stream whose stats
	 * page failed is remembered in lastFailedStatsUri and shown with empty stats.
	 */
	static final class UriInfoCallback {
		private final Audio477105 activity;
		private final AudioItem item;

		UriInfoCallback(Audio477105 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * A null result records the URI in lastFailedStatsUri, so the next info request for that
		 * stream skips the network, and the dialog shows empty stats.
		 */
		void onStats(ListenerStats stats) {
			if (stats == null) {
				activity.lastFailedStatsUri = item.uri;
				stats = ListenerStats.empty();
			}
			activity.showTrackInfoDialog(item, stats);
		}
	}

	// Posted when a bundled sound's file could not be opened: the progress dialog goes and a
	// toast names the track.
	static final class AssetErrorRunnable implements Runnable {
		private final Audio477105 activity;
		private final AudioItem item;

		AssetErrorRunnable(Audio477105 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			activity.showToast(activity.getString(R.string.unable_to_get_track_info, item.title));
		}
	}

	// Posted when the progress dialog is prepared with no track pending, e.g. restored after the
	// fetch ended: the stale dialog goes.
	static final class ClearInfoRunnable implements Runnable {
		private final Audio477105 activity;

		ClearInfoRunnable(Audio477105 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	static {
		// Runs once when the class loads, so isParentReachable always has a helper.
		parentHelper = new AndromoActivity.ParentHelper();
	}

}
