/*
 * Bound and started service that owns one MediaPlayer and a Playlist queue. Commands go through
 * onStartCommand. A PLAY of another playlist fires the client's load PendingIntent and waits until
 * the playlist manager posts that playlist back through the static onPlaylistLoaded, which reaches
 * the live instance on the main thread. startTrack picks the data source and prepares
 * asynchronously, and onPrepared starts playback. Every state change passes through setState,
 * which mirrors the state into the playlist, broadcasts it, and moves the service into or out of
 * the foreground.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: a bundled asset, the audio cache's copy of a
 * remote track, or the remote uri as a stream. Clients bind to it (action START) and steer it with
 * the actions of the get...Action() methods; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Paused can be reached while still preparing, and Preparing is also used for a resume that
     * comes before preparation ends.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.";

    private static class Actions {
        public static final String PLAY = PREFIX + "audio.action.PLAY";
        public static final String PAUSE = PREFIX + "audio.action.PAUSE";
        public static final String STOP = PREFIX + "audio.action.STOP";
        public static final String NEXT = PREFIX + "audio.action.NEXT";
        public static final String PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    }

    private static class Extras {
        public static final String TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
        public static final String PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
        public static final String PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
        public static final String PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
        public static final String STATE = PREFIX + "extra.STATE";
        public static final String NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
        public static final String SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
        public static final String ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    }

    private static class Broadcasts {
        public static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
        public static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
        public static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
        public static final String ERROR = PREFIX + "broadcast.ERROR";
    }

    /**
     * onCreate registers the channel and buildNotification posts to it under this same id.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The index of the cache map that AudioCacheService registers for the screen.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running instance, for the playlist manager's static calls. Set in onCreate, cleared in
     * onDestroy.
     */
    private static AudioService instance;

    /**
     * The track a pending auto-start plays once its playlist arrives; clients reset it to 0 with
     * setAutoStart(false) when they hand over a playlist themselves.
     */
    public int trackIndex;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * The track loaded into the player; null while stopped.
     */
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next reset or release; getPosition, getDuration, seekTo
     * and resume check it because those calls are valid only on a prepared MediaPlayer.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Given by clients as PLAYER_TYPE on bind or PLAY and sent back in every STATE_CHANGED
     * broadcast; the service never reads it otherwise.
     */
    private int playerType;
    /**
     * Set while a PLAY waits for its playlist; playlistArrived starts the track only while this is
     * still set and the ids match.
     */
    private boolean autoStart;
    /**
     * The id of the playlist a PLAY waits for after it sent its PLAYLIST_LOAD_INTENT.
     */
    private String pendingPlaylistId;
    private LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Without the extra, the previous value is kept.
            playerType = intent.getIntExtra(Extras.PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From API 26, notifications need a channel; this one is the playback notification's own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the ongoing notification without sound; badges, lights and
            // vibration are turned off as well.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        // Cleared only when it still points here, so a newer instance that already took its place
        // stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (Actions.PLAY.equals(action)) {
            playerType = intent.getIntExtra(Extras.PLAYER_TYPE, playerType);
            // -1 means no index was given; play then uses the playlist's current track.
            int index = intent.getIntExtra(Extras.TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(Extras.PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(Extras.PLAYLIST_LOAD_INTENT);
            // A track of another playlist is played once the manager has loaded that playlist and
            // handed it over through onPlaylistLoaded.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                trackIndex = index;
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (Actions.PAUSE.equals(action)) {
            pause();
        } else if (Actions.STOP.equals(action)) {
            stop();
        } else if (Actions.NEXT.equals(action)) {
            // NEXT and PREVIOUS act only when the playlist reports a move; otherwise the loaded
            // track is left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (Actions.PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it just to repeat a command.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return Actions.PLAY;
    }

    public String getPauseAction() {
        return Actions.PAUSE;
    }

    public String getStopAction() {
        return Actions.STOP;
    }

    public String getNextAction() {
        return Actions.NEXT;
    }

    public String getPreviousAction() {
        return Actions.PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist as the queue. A track already loaded keeps playing; the next PLAY, NEXT or
     * track end goes by the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Gives the playlist the player's state, so a screen holding the playlist can show
            // whether it plays.
            playlist.playerState = state;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            // Dropping the pending id as well means a playlist that arrives late only refreshes
            // the queue and starts nothing.
            pendingPlaylistId = null;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The loaded track's title, its uri when it has none, or the no_track text while stopped.
     */
    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean hasQueue() {
        return playlist != null && playlist.size() > 0;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * True while the loaded track is played from its remote uri rather than a bundled or cached
     * file.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * -1 until the loaded track is prepared.
     */
    public int getPosition() {
        if (player != null && prepared) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * -1 until the loaded track is prepared.
     */
    public int getDuration() {
        if (player != null && prepared) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            // The broadcast carries the requested position, sent as soon as the seek is asked for.
            player.seekTo(position);
            Intent intent = new Intent(Broadcasts.POSITION_CHANGED);
            intent.putExtra(Extras.SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Modes live on the playlist, so without a playlist they are not kept; the getters
            // then answer OFF and SEQUENTIAL.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist manager's worker thread once it loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        postPlaylist(playlist);
    }

    /**
     * Called by the playlist manager's worker thread once it expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        postPlaylist(playlist);
    }

    private static void postPlaylist(final Playlist playlist) {
        // Hands the worker thread's call to the main thread, where all player state is changed.
        // instance is read only there, so a playlist arriving after onDestroy is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(playlist);
                }
            }
        });
    }

    /**
     * Starts the track a PLAY waits for when this is its playlist, or refreshes the queue when
     * this is a newer copy of it. The copy takes over the queue's modes and the loaded track.
     */
    private void playlistArrived(Playlist loaded) {
        if (loaded == null || loaded.size() == 0) {
            return;
        }
        // Example: a PLAY for track 2 of playlist "b" stores 2 and "b"; when "b" arrives it
        // becomes the queue, trackIndex goes back to 0 and track 2 plays.
        if (autoStart && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            autoStart = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            int index = trackIndex;
            trackIndex = 0;
            play(index);
        } else if (playlist != null && playlist != loaded && playlist.matches(loaded)) {
            loaded.repeatMode = playlist.repeatMode;
            loaded.shuffleMode = playlist.shuffleMode;
            if (currentItem != null) {
                // The first match wins; if the loaded track is missing from the copy, the copy
                // keeps its own current index.
                for (int n = 0; n < loaded.size(); n++) {
                    if (AudioItem.isSameTrack(loaded.getItem(n), currentItem)) {
                        loaded.setCurrent(n);
                        break;
                    }
                }
            }
            setPlaylist(loaded);
        }
    }

    /**
     * Plays the track at index, or the playlist's current track for -1 (its first one when there
     * is none). The loaded track resumes when paused and plays on when playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // If advancing fails, the index stays negative and reaches getItem; a null item then ends
        // the call without playing.
        if (index < 0 && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            // Without a current track, advancing makes the first one in play order current.
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // A PLAY of the loaded track does not restart it. Since isSameTrack compares uris, the
        // same uri at another position only moves the current index there.
        if (state != PlayerState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrent(index);
            if (state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Loads the track at index into the player and prepares it; onPrepared starts it.
     */
    private void startTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Set before loading, so even a track that fails to load stays current in the playlist.
        playlist.setCurrent(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns the one reused player to its idle state, where a new data source may
            // be set.
            player.reset();
        }
        // Cleared before loading, so position and duration calls answer -1 instead of asking about
        // the old track.
        prepared = false;
        streaming = false;
        currentItem = item;
        try {
            if (item.isAssetTrack()) {
                String path = item.uri;
                // With audioFolder "sounds" and uri "bell.mp3", the asset "sounds/bell.mp3" is
                // opened.
                if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                    path = playlist.audioFolder + "/" + path;
                }
                AssetFileDescriptor afd;
                try {
                    afd = getAssets().openFd(path);
                } catch (IOException e) {
                    fail(getString(R.string.playback_missing_asset, path));
                    return;
                }
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                // A remote track plays from its downloaded copy when the cache has one; otherwise
                // its uri is streamed and streaming is set.
                String cachedPath = getCachedPath(item);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            player.prepareAsync();
        } catch (IOException e) {
            // Thrown by setDataSource or by closing the descriptor; the track fails and no
            // Preparing state is broadcast.
            fail(getString(R.string.playback_unable_to_play, getTitle()));
            return;
        }
        // Broadcast order is state, then TRACK_CHANGED, then the now-playing text, so receivers of
        // the later two already see Preparing.
        setState(PlayerState.Preparing);
        Intent changed = new Intent(Broadcasts.TRACK_CHANGED);
        changed.putExtra(Extras.TRACK_INDEX, index);
        broadcastManager.sendBroadcast(changed);
        Intent text = new Intent(Broadcasts.NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(Extras.NOW_PLAYING_TEXT, getTitle());
        broadcastManager.sendBroadcast(text);
    }

    /**
     * The path of the audio cache's downloaded copy of a remote track, or null.
     */
    static String getCachedPath(AudioItem item) {
        // Only the map registered under CACHE_FILENAME is consulted; while none is registered,
        // every remote track streams.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && item.isCacheable() && cache.hasFile(item.uri)) {
            String path = cache.getPath(item.uri);
            // An entry marked cached but with an empty path still falls back to streaming.
            if (path != null && path.length() > 0) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        if (player != null && prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            // Still preparing: onPrepared starts it.
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        // Paused and Stopped are left unchanged.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // onPrepared leaves a paused track unstarted.
            setState(PlayerState.Paused);
        }
    }

    /**
     * Leaves the foreground and ends the started service; bound clients keep it alive.
     */
    private void stop() {
        if (player != null) {
            // reset rather than release keeps the player for the next track; only onDestroy
            // releases it.
            player.reset();
        }
        prepared = false;
        streaming = false;
        currentItem = null;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Stops and reports the message through an ERROR broadcast, after the Stopped state.
     */
    private void fail(String message) {
        // Stopping first lets clients see Stopped before the ERROR broadcast.
        stop();
        Intent intent = new Intent(Broadcasts.ERROR);
        intent.putExtra(Extras.ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(Broadcasts.STATE_CHANGED);
        intent.putExtra(Extras.STATE, newState.name());
        intent.putExtra(Extras.PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        if (newState == PlayerState.Stopped) {
            // true also removes the playback notification.
            stopForeground(true);
        } else {
            // Calling this again with the same id updates the notification text, for example from
            // playing to paused.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /**
     * The ongoing notification; a tap opens the playlist's screen, marked as opened from here.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getTitle())
                .setContentText(getString(state == PlayerState.Paused ? R.string.playback_paused : R.string.playback_playing))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // A playlist that does not name its screen (an expanded one) opens the app's launcher
        // screen.
        Intent intent;
        if (playlist != null && playlist.sourceClassName != null && playlist.sourceClassName.length() > 0) {
            intent = new Intent();
            intent.setClassName(this, playlist.sourceClassName);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent != null) {
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of a pending intent that already exists;
            // FLAG_IMMUTABLE is added from API 23, where it exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A track paused while preparing is marked prepared but not started; resume starts it
        // later.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * At a track's end the playlist moves by its repeat and shuffle modes; past the last track
     * with repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC marks a move caused by a track's end, while NEXT and play use MANUAL.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.playback_error, getTitle(), what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }
}
