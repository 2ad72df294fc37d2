/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through in-process local broadcasts. LOAD reads a file through
 * Playlist.Loader into the static currentPlaylist. EXPAND builds a new playlist from that one plus
 * four string-array resources and can then save it. SAVE writes currentPlaylist to a file. Every
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, which the
 * static helpers read from any context. EXPAND and SAVE need currentPlaylist set first, by LOAD or
 * setCurrentPlaylist, while CANCEL is acted on in onStartCommand rather than from the queue.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio477105_PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by CANCEL; the load and expand paths check it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and save, and kept in a field so the main thread can mark it CANCELLED
     * while the worker is using it.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Static, so it outlives this service instance for as long as the process lives, and is shared
     * with callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent for startService, aimed at this class, with the max age set
     * to 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Actions.LOAD, null, context, Audio477105_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the same preferences file that persistStatus writes and returns UNKNOWN when no status
     * has been stored yet; valueOf would throw for a string that names no constant, but only
     * name() values are ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(Prefs.STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Prefs.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager.";
    }

    private static class Actions {
        public static final String LOAD = getPackagePrefix() + "action.LOAD";
        public static final String SAVE = getPackagePrefix() + "action.SAVE";
        public static final String EXPAND = getPackagePrefix() + "action.EXPAND";
        public static final String CANCEL = getPackagePrefix() + "action.CANCEL";
    }

    private static class Extras {
        /**
         * Extras keys use their own literal prefix rather than getPackagePrefix(), so senders must
         * take the keys from this class.
         */
        public static final String PREFIX = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
        public static final String FILENAME = PREFIX + "FILENAME";
        public static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
        public static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
        public static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
        public static final String STATUS = PREFIX + "STATUS";
        public static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
    }

    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static class Broadcasts {
        public static final String PREFIX = getPackagePrefix() + "broadcast.";
        public static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
        public static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
        public static final String ERROR = PREFIX + "ERROR";
    }

    private static class Prefs {
        public static final String STATUS = "STATUS";
    }

    public Audio477105_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio477105_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.Loader.LoaderState.PENDING
                || loader.state == Playlist.Loader.LoaderState.RUNNING)) {
            loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        // An expander that is pending or running is cancelled whatever the status.
        if (expander != null && (expander.state == Playlist.Expander.ExpanderState.PENDING
                || expander.state == Playlist.Expander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed on unchanged; onHandleIntent checks for null.
        if (intent == null) return super.onStartCommand(null, flags, startId);
        String action = intent.getAction();
        // CANCEL is acted on here, on the main thread, because queued intents run one after
        // another, so a queued cancel would only run after the current load or expand had
        // finished.
        if (Actions.CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.Loader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf leads to onDestroy, which cancels again and quits the worker looper, so
            // queued intents that have not started are dropped.
            stopSelf();
        }
        // The cancel intent is still queued as well, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // Without this extra the limit is one day; createLoadIntent passes
                // 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is reported as ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // An expander left over from an earlier EXPAND that was cancelled also counts
                // here, and the load is then reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // The service was cancelled while the playlist was loading.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent successIntent = new Intent();
                    successIntent.setAction(Broadcasts.PLAYLIST_LOADED);
                    // IntentFilter matching needs every category of the intent to be in the
                    // filter, so receivers must add CATEGORY_DEFAULT to their filters.
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on success; loadPlaylist has already set
                    // the status to FRESH.
                    currentPlaylist = playlist;
                    successIntent.putExtra(Extras.FILENAME, filename);
                    successIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(successIntent);
                } else {
                    Intent notFoundIntent = new Intent();
                    notFoundIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                    notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notFoundIntent.putExtra(Extras.STATUS, status.name());
                    notFoundIntent.putExtra(Extras.FILENAME, filename);
                    broadcastManager.sendBroadcast(notFoundIntent);
                }
            } else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                playlistId = playlist.id;
                // A missing extra gives 0, which is never a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it, so all four ids are needed.
                int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Extras.FILENAME);
                // Only an empty filename turns saving off; a null filename with the flag set still
                // gives true, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) &&
                        intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
                Playlist expanded;
                // When already cancelled, no expander is created and the error is broadcast here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                } else {
                    expanded = playlist != null ? expand(playlist, filesResId, titlesResId, descriptionsResId,
                            trackTypesResId) : null;
                }
                if (expander != null && expander.isCancelled()) {
                    // The expander was cancelled while it was running.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    // After success the status goes to EXPANDED, AudioService is told,
                    // currentPlaylist is replaced and the broadcast goes out, and only then does
                    // an optional save move the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent successIntent = new Intent();
                    successIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    successIntent.putExtra(Extras.PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(successIntent);
                    if (saveAfterExpand) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Actions.SAVE.equals(action)) {
                // SAVING also stops onDestroy from cancelling the loader that savePlaylist
                // creates.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
            } else if (Actions.CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply a playlist for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or FAILED loader yields null and leaves the status unchanged.
                if (!loader.isCancelled() && loader.state != Playlist.Loader.LoaderState.FAILED) {
                    long age = now - loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future.
                    if (maxAgeMillis > 0 && (age < 0  || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to come before the
                // general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The new Expander is stored in the field before the slow track work so CANCEL or onDestroy
     * can cancel it; it takes the source's id, source and metadata, and its tracks come from the
     * four arrays.
     */
    private Playlist expand(Playlist source, final int filesResId, final int namesResId,
                            final int descriptionsResId, final int trackTypesResId) {
        Resources resources = getResources();
        // A null return makes the caller report ERROR_EXPANDING unless the expander was cancelled.
        if (resources == null) return null;
        expander = new Playlist.Expander(source.id, source.source);
        final String[] files = resources.getStringArray(filesResId);
        final String[] names = resources.getStringArray(namesResId);
        final String[] descriptions = resources.getStringArray(descriptionsResId);
        final String[] trackTypes = resources.getStringArray(trackTypesResId);
        expander.title = source.title;
        expander.description = source.description;
        expander.iconUrl = source.iconUrl;
        expander.artist = source.artist;
        return expander.setTracks(files, names, descriptions, trackTypes).toPlaylist();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a new Loader that replaces the field, and onDestroy leaves it
        // running because the status is SAVING.
        loader = new Playlist.Loader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before persisting, so a broadcast sent after this call carries the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(Prefs.STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.Audio477105.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to disk before returning, which is acceptable here because
                // setStatus is reached only from the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra carries whatever status is current, so callers set it first; for example an
     * empty filename on LOAD gives STATUS "ERROR_LOADING" with FILENAME "".
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status.name());
        // Null values are left out rather than put as null extras.
        if (filename != null) {
            intent.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
