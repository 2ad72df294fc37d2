/*
 * Keeps an in-memory map of audio cache entries keyed by URI, starts downloads for those URIs, and
 * hands maps to separate loader, saver and updater services to read and write cache files.
 * Requests arrive as onStartCommand actions or as direct calls through the binder. Results come
 * back as local broadcasts, which four inner receivers turn into map updates, changes to the
 * pending-download set and the foreground count, and outgoing AudioCache broadcasts. The receivers
 * and the request methods share currentFile, loadingFile, savingFile, queuedLoad, the change and
 * save timestamps, and a static filename-to-map registry. startSave puts a map into that registry
 * before starting the saver, and a LOADED reply is answered by reading the map back from it. A
 * load of a file that is being saved waits until the saver replies, and the foreground
 * notification stays up until the download count falls back to zero.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service driven by intent actions and as a CacheSession whose public
 * methods act on whichever map is current, so each such method first checks cacheMap for null,
 * which it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheSession {

    /**
     * Capacity handed to every AudioCacheMap this class creates, and exposed to other code through
     * cacheCapacity().
     */
    private static final int CACHE_CAPACITY = 1024;

    /**
     * Name of the active cache file. It is the default FILENAME for SAVE_CACHE and LOAD_CACHE, the
     * target of saveIfNeeded, and the AUDIO_CACHE_FILENAME stamped on each download so that
     * downloader replies can be matched to it. It changes only in switchCache.
     */
    String currentFile = "";
    /**
     * File of the load this service started. LOADED, CANCELLED and ERROR replies naming any other
     * file are ignored, and an empty value means no load is running.
     */
    private String loadingFile;
    /**
     * File of the save in progress. startSave will not start a second save of the same name, and
     * load() queues a request for it rather than reading a half-written file.
     */
    private String savingFile;
    /**
     * At most one deferred load, run by the saver receiver once savingFile's save ends in any way.
     */
    private String queuedLoad = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set to the current time on each status change and on each adopted load. Compared with
     * lastSaveTime to decide whether the map needs writing.
     */
    private long lastChangeTime;
    /**
     * Moves only on a SAVED reply, and then to the time that save began, not to the time it ended.
     */
    private long lastSaveTime;
    /**
     * Stamped in startSave and copied into lastSaveTime when the matching SAVED reply arrives.
     */
    private long saveStartTime;
    /**
     * URIs whose download this service is following. Allocated on the first add and dropped back
     * to null when it empties, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Foreground reference count: raised once per download() that starts the downloader and
     * lowered by onDownloadFinished. Clamped at zero there, so surplus finish events cannot drive
     * it negative.
     */
    private int downloadCount;
    /**
     * Built once and reused, so each progress update changes only the text and bar of the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Turns the map's delete results into DELETED broadcasts or ERROR broadcasts with a formatted
     * message. It is attached to each map the service adopts and detached in onDestroy.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(final String cacheKey, final String filePath, final boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(cacheKey, filePath);
            }
            else {
                AudioCacheService.this.broadcastError(cacheKey, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Starts as a fresh map so the binder methods work before any file is loaded. Later replaced
     * by switchCache or mergeCache, and set to null by onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);

    /**
     * Optional outside observer, told of each status change after the local broadcast has gone
     * out. Null means no observer.
     */
    private CacheSession.CacheStatusListener listener;
    /**
     * Attached to each map the service adopts. Each status change therefore marks the cache as
     * changed, which is what later makes hasChanged and saveIfNeeded write the file.
     */
    private CacheSession.CacheStatusListener internalListener = new CacheSession.CacheStatusListener() {
        @Override
        public final void onStatusChanged(final String cacheKey, final CacheItem.CacheState newState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(cacheKey, newState);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(cacheKey, newState);
            }
        }
    };

    /**
     * Handles the saver's three replies. Each one is acted on only when it names the file in
     * savingFile. All three clear savingFile and then start any queued load, but only SAVED
     * advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A reply for an older or unrelated save does not match savingFile and is dropped,
                // so it neither clears the running save nor releases the queue.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    // Changes made after this save started are not in it and still count.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    // Must be cleared before load() is called below; otherwise load() would see
                    // the same file still saving and queue it again instead of starting the
                    // loader.
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedLoad != null && AudioCacheService.this.queuedLoad.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.queuedLoad);
                        AudioCacheService.this.queuedLoad = "";
                    }
                }
            }
            else {
                if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    final String fileName = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                    if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        AudioCacheService.this.savingFile = "";
                        if (AudioCacheService.this.queuedLoad != null && AudioCacheService.this.queuedLoad.length() > 0) {
                            AudioCacheService.this.load(AudioCacheService.this.queuedLoad);
                            AudioCacheService.this.queuedLoad = "";
                        }
                    }
                }
                else {
                    // An ERROR reply carries no message here, so the generic error broadcast with
                    // an empty FILE goes out.
                    if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        final String fileName = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                        if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.savingFile = "";
                            if (AudioCacheService.this.queuedLoad != null && AudioCacheService.this.queuedLoad.length() > 0) {
                                AudioCacheService.this.load(AudioCacheService.this.queuedLoad);
                                AudioCacheService.this.queuedLoad = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. The MERGE_AND_DELETE extra marks a load of some other file whose
     * entries are to be folded into the current map and whose file is then removed. Without that
     * extra, the reply is for the load started by load() and is matched against loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // The merge path does not check loadingFile. mergeCache itself refuses an
                    // empty name and the current file, and returns false when the registry holds
                    // no map for the name, in which case nothing is broadcast.
                    if (intent.getBooleanExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeCache(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // Only the load this service started swaps the map, and its file becomes the
                        // active one. Passing true merges the in-memory entries into the loaded map,
                        // so items added before the load finished are kept.
                        if (fileName.equals(AudioCacheService.this.loadingFile)) {
                            AudioCacheService.this.switchCache(fileName, true);
                            // A load that was queued behind a save for this same file is now
                            // satisfied, so it is dropped rather than run a second time.
                            if (fileName.equals(AudioCacheService.this.queuedLoad)) {
                                AudioCacheService.this.queuedLoad = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            // Cleared last, after the switch and the broadcast, so that a load()
                            // of the same file made during the switch is still treated as a
                            // duplicate.
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A merge source that is missing is recorded as not found in preferences, so
                // hasNotFound later reports true for it. A null name is ignored by markNotFound.
                if (intent.getBooleanExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
            else {
                // An ERROR for a merge load is dropped silently. An ERROR for the tracked load
                // ends it with the generic error broadcast.
                if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    final String fileName = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                    if (!intent.getBooleanExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which the downloader receiver starts to record
     * downloads that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    // Autoplay is honoured here as well, using the extras the downloader receiver
                    // copied into the updater intent.
                    if (intent.getBooleanExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent that has been cancelled is ignored, so the
                                // DOWNLOADED broadcast still goes out.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only a key still in the pending set lowers the download count. A reply for a
                    // key this service is not following is broadcast but leaves the foreground
                    // count alone.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.onDownloadFinished();
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else {
                // CANCELLED and ERROR from the updater only release the pending key and count. The
                // map is not touched, because the entry belongs to another file.
                if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    final String key = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                    if ((key != null) && (key.length() > 0) && AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
                else {
                    if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        final String key = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                        if ((key != null) && (key.length() > 0) && AudioCacheService.this.isPending(key)) {
                            AudioCacheService.this.removePending(key);
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. A reply is applied to the current map when it was
     * stamped with the active file or when its URI already has an entry here; downloads for other
     * files are passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // True only for a download stamped with the active file. For example, with currentFile
            // "a.cache", a reply stamped "a.cache" gives true. A reply stamped "b.cache" gives
            // false and is handled here only if the URI already has an entry in the map.
            final boolean forCurrent = fileName != null && fileName.equals(AudioCacheService.this.currentFile);
            if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || AudioCacheService.this.cacheMap.hasEntry(fromUri)) {
                        final String toFile = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The URI is marked pending without raising the download count; the count
                        // is raised only in download(). A URI added here becomes a no-op for a
                        // later download() call, which returns true at once.
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        AudioCacheService.this.addPending(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toFile);
                    }
                }
            }
            if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrent || AudioCacheService.this.cacheMap.hasEntry(uri)) {
                        final String toFile = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // Marks the entry as holding a finished file and moves it to DOWNLOADED.
                        // The DOWNLOADED state change also stamps lastChangeTime through the
                        // listener.
                        AudioCacheService.this.cacheMap.setMerged(uri, true);
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before removePending, because removing the URI would make isPending
                        // false and the count would never be lowered for it.
                        final boolean ending = forCurrent || AudioCacheService.this.isPending(uri);
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, toFile);
                        if (ending) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                    if (!forCurrent) {
                        // Downloads for another cache file are recorded into that file by the updater
                        final String file = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The updater intent is built only when the cache file name, the URI and
                        // the target path are all non-empty, since it needs all three to record
                        // the item.
                        if (fileName != null && fileName.length() > 0 && uri != null && uri.length() > 0 && file != null && file.length() > 0) {
                            final Intent updateIntent = new Intent("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including any AUTOPLAY flag and
                                // PendingIntent, and then sets the file name, key and path under
                                // the updater's own extra names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", uri);
                            updateIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", file);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Starts a separate if/else chain. Action strings are distinct, so at most one branch
            // in the whole method runs for any broadcast.
            if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || AudioCacheService.this.cacheMap.hasEntry(fromUri)) {
                        final long progress = intent.getLongExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                        final String toFile = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        String filename = "";
                        if (toFile != null) {
                            // Shows only the last path segment of the target, for example
                            // "song.mp3" for "/data/cache/song.mp3".
                            filename = AudioCacheService.fileNameOf(toFile);
                        }
                        final Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id that startForeground used, so progress updates replace
                        // the foreground notification instead of adding another one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else {
                if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (forCurrent || AudioCacheService.this.cacheMap.hasEntry(fromUri)) {
                            // The entry moves to CANCELLED. The pending key and count are released
                            // only for downloads this service was following, or for ones stamped
                            // with the active file.
                            AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                            if (forCurrent || AudioCacheService.this.isPending(fromUri)) {
                                AudioCacheService.this.removePending(fromUri);
                                AudioCacheService.this.onDownloadFinished();
                            }
                        }
                    }
                }
                else {
                    if ("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                        final String fromUri = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0) {
                            if (forCurrent || AudioCacheService.this.cacheMap.hasEntry(fromUri)) {
                                AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                                final String errorMessage = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                                // A non-empty message from the downloader is passed on under the
                                // ERROR_MESSAGE extra, with the URI as FILE. Otherwise the generic
                                // error goes out with an empty FILE.
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    final Intent errorIntent = new Intent();
                                    errorIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    errorIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
                                    errorIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
                                    AudioCacheService.this.localManager.sendBroadcast(errorIntent);
                                }
                                else {
                                    AudioCacheService.this.broadcastError();
                                }
                                if (forCurrent || AudioCacheService.this.isPending(fromUri)) {
                                    AudioCacheService.this.removePending(fromUri);
                                    AudioCacheService.this.onDownloadFinished();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    LocalBroadcastManager localManager;

    /**
     * Sets up everything later calls depend on: the local broadcast manager, the notification
     * manager, the notification channel, a live map and the four receivers. Each receiver is
     * registered only when its field is null, so it is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // From API 26 on, notifications need a channel. The id "audio_cache" must match the one
        // getNotificationBuilder uses, and the low importance with no lights, vibration or badge
        // keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the shared EMPTY_MAP placeholder, is replaced with a fresh map so that
        // state changes have somewhere to go.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.CACHE_CAPACITY, this.deleteCallback);
        }
        // Without this listener, status changes on the starting map would neither be broadcast nor
        // mark the cache as changed.
        this.cacheMap.listener = this.internalListener;
        if (this.downloaderReceiver == null) {
            final IntentFilter downloaderIntentFilter = new IntentFilter("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localManager.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter saverIntentFilter = new IntentFilter("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localManager.registerReceiver(this.saverReceiver, saverIntentFilter);
                // No save can be in progress for a new registration, so stale state from an
                // earlier lifetime cannot block a save or queue a load.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter loaderIntentFilter = new IntentFilter("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            final IntentFilter updaterIntentFilter = new IntentFilter("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localManager.registerReceiver(this.updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so that no reply arrives during teardown. Then a final save
     * runs if needed, and the map is detached and released.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFile before saveIfNeeded lets startSave write currentFile even if an
            // earlier save of that file never replied.
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Has to run while cacheMap is still set, because startSave skips a null map.
        this.saveIfNeeded();
        if (this.cacheMap != null) {
            // The map may still be held in the static registry, so its callbacks are cleared to
            // stop it calling into this destroyed service.
            this.cacheMap.listener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START only brings the service up, SET_ITEM is accepted
     * without any effect, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            if (action.equals("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFile. If both are empty, save
                // and load do nothing.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                // With ONLY_IF_CHANGED set, the save is skipped unless a change happened after the
                // last save began. Without the flag, the save always starts.
                if (!intent.getBooleanExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || this.hasChanged()) {
                    this.save(filename);
                }
            }
            else {
                if (action.equals("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                    if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                        filename = currentFile;
                    }
                    this.load(filename);
                }
                else {
                    if (!action.equals("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
                        if (action.equals("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
                            final String fromUri = intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                            final boolean overwrite = intent.getBooleanExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                            final boolean autoplay = intent.getBooleanExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            this.download(fromUri, overwrite, autoplay, autoplayIntent);
                        }
                        else {
                            if (action.equals("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
                                this.delete(intent.getStringExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
                            }
                        }
                    }
                }
            }
        }
        // The system is not asked to recreate the service with a null intent after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Shows the downloading notification and keeps the service in the foreground while downloads
     * run.
     */
    private void startForegroundNotification(final Notification notification) {
        // Every download() call that starts the downloader raises the count. onDownloadFinished
        // lowers it again.
        ++this.downloadCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * every client has unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Creates the set on first use. Adding a URI that is already there leaves a single entry.
     */
    private void addPending(final String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Dropping the set once it is empty keeps isPending to a null check in the idle case.
     */
    private void removePending(final String key) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(key);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * False for a null key and whenever nothing is pending.
     */
    final boolean isPending(final String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    // Leaves the foreground state once no download is running any more
    private void onDownloadFinished() {
        --this.downloadCount;
        if (this.downloadCount <= 0) {
            this.downloadCount = 0;
            this.saveIfNeeded();
            this.stopForeground(true);
        }
    }

    /**
     * Both timestamps start at 0, so a newly created service reports no change until a status
     * change or an adopted load stamps lastChangeTime.
     */
    private boolean hasChanged() {
        // A change at time 1000 after a save started at 900 gives true. lastSaveTime only moves
        // when a SAVED reply for savingFile arrives.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Always targets currentFile. With an empty currentFile, or with a save of that file still
     * running, startSave does nothing.
     */
    private void saveIfNeeded() {
        if (this.hasChanged()) {
            this.startSave(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Tells listeners that download() found the file already present, giving the path it is stored
     * under.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toFile) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toFile);
        this.localManager.sendBroadcast(localIntent);
    }

    /**
     * Sent for downloads finished here and for those the updater recorded into another cache file.
     */
    final void broadcastDownloaded(final String fromUri, final String toFile) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toFile);
        this.localManager.sendBroadcast(localIntent);
    }

    /**
     * Sent by the map's delete callback and by delete() after a file is removed.
     */
    final void broadcastDeleted(final String fromUri, final String toFile) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toFile);
        this.localManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloading(final String fromUri, final String toFile) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toFile);
        this.localManager.sendBroadcast(localIntent);
    }

    /**
     * Uses the same FILENAME extra name as the saver's replies, so listeners read the file name
     * the same way.
     */
    void broadcastSaved(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.localManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.localManager.sendBroadcast(localIntent);
    }

    /**
     * The new state goes out as the enum constant's name, for example "DOWNLOADING", under STATUS,
     * with the URI under FILE.
     */
    private void broadcastStatusChange(final String fromUri, final CacheItem.CacheState newState) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", newState.name());
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
        this.localManager.sendBroadcast(localIntent);
    }

    /**
     * ERROR with a message and the URI or path it concerns.
     */
    final void broadcastError(final String fromUri, final String message) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
        this.localManager.sendBroadcast(localIntent);
    }

    /**
     * ERROR without ERROR_MESSAGE and with an empty FILE. Used when a reply gives nothing more
     * specific.
     */
    final void broadcastError() {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        this.localManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.localManager.sendBroadcast(localIntent);
    }

    /**
     * Channel id "audio_cache" matches the channel created in onCreate. setOnlyAlertOnce and
     * setOngoing keep repeated progress updates from alerting again and keep the notification from
     * being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Ignores an empty name and a repeat of the load already in flight. Example: while "a" is
     * saving, load("a") only sets queuedLoad to "a". When the saver's reply arrives, savingFile is
     * cleared and load("a") starts the loader.
     */
    final void load(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            // A load of the file that is being saved waits until the save has ended.
            if (filename.equals(this.savingFile)) {
                this.queuedLoad = filename;
                return;
            }
            // The loader is given only the file name. Its LOADED reply is matched against
            // loadingFile, which is set just before the service starts.
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            this.loadingFile = filename;
            this.startService(intent);
            if (filename.equals(this.queuedLoad)) {
                this.queuedLoad = "";
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    final void save(final String filename) {
        this.startSave(filename, this.cacheMap);
    }

    /**
     * The map goes into the static registry under the file name before the saver starts, and
     * saveStartTime is taken here so that a later SAVED reply moves lastSaveTime to the start of
     * this save.
     */
    private void startSave(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cache);
            intent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            this.savingFile = filename;
            this.saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so it can run even when the app is in the
            // background on API 26 and above.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the registry's map for the file the current map and the file the current file. If the
     * registry has no map, a new empty map is registered and adopted and a load is started; the
     * merge flag is not used in that case.
     */
    final void switchCache(final String filename, final boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(AudioCacheService.cacheCapacity(), this.deleteCallback);
            this.cacheMap = newCache;
            this.cacheMap.listener = this.internalListener;
            putCache(filename, this.cacheMap);
            this.load(filename);
        }
        else {
            newCache.deleteCallback = this.deleteCallback;
            newCache.listener = this.internalListener;
            // With merge set, current entries are copied into the incoming map, skipped when both
            // are the same object so a map is never merged into itself.
            if (merge && this.cacheMap != null && newCache != this.cacheMap) {
                newCache.mergeFrom(this.cacheMap);
            }
            this.cacheMap = newCache;
        }
        this.currentFile = filename;
    }

    // Takes over a cache loaded from another file and removes that file afterwards
    private boolean mergeCache(final String filename) {
        // Refuses an empty name and the current file, so the active cache file is never the one
        // deleted below.
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFile)) {
            final AudioCacheMap newCache = AudioCacheService.getCache(filename);
            if (newCache != null) {
                newCache.deleteCallback = this.deleteCallback;
                newCache.listener = this.internalListener;
                // Current entries are merged into the loaded map, which then becomes the current
                // map and is re-registered under currentFile. If currentFile is empty, putCache
                // skips the registration.
                if (newCache != this.cacheMap && this.cacheMap != null) {
                    newCache.mergeFrom(this.cacheMap);
                }
                this.cacheMap = newCache;
                putCache(this.currentFile, this.cacheMap);
                final File file = this.getFileStreamPath(filename);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(final boolean success) {
                        }
                    })).execute(new String[] { filePath });
                }
                markNotFound(this, filename);
                removeCache(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(final String url) {
        return this.download(url, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or newly queued.
     * Returns false when there is no map, the URL is null or empty, or caching is disabled in
     * CacheSettings, and then nothing is started.
     */
    public final boolean download(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent intent) {
        if (this.isPending(url)) {
            return true;
        }
        if (this.cacheMap != null && url != null && url.length() > 0) {
            // With overwrite false, an entry whose recorded file still exists is set to READY and
            // reported as already cached. If the file has gone, the request falls through and
            // downloads again.
            if (!overwrite && this.cacheMap.hasFile(url)) {
                final String targetFile = this.cacheMap.getPath(url);
                if (new File(targetFile).exists()) {
                    this.cacheMap.setState(url, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(url, targetFile);
                    return true;
                }
            }
            if (CacheSettings.isEnabled()) {
                this.cacheMap.setState(url, CacheItem.CacheState.QUEUED);
                final File dir = new File(this.cacheMap.getDirectory());
                if (!dir.exists()) {
                    // The directory is created only if missing, so the downloader can write the
                    // temp file into it.
                    dir.mkdirs();
                }
                // The entry's path is switched to a temp path, and that is what the downloader
                // receives as TO_PATH and reports back in its broadcasts.
                final String tempPath = this.cacheMap.getTempPath(url);
                this.cacheMap.setPath(url, tempPath);
                final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
                downloaderIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", this.cacheMap.getPath(url));
                downloaderIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                downloaderIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                downloaderIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloaderIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", intent);
                }
                downloaderIntent.putExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Started only once a download is really queued, so an early return leaves no
                // notification and no count behind.
                this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                this.startService(downloaderIntent);
                // Added after the downloader has started. The later DOWNLOADING broadcast adds the
                // same URI again, which leaves a single entry in the set.
                this.addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when there is nothing to delete: no map, an empty URI, caching disabled, or no
     * file recorded for the URI. Otherwise it returns true at once, before the asynchronous delete
     * has finished or failed.
     */
    public final boolean delete(final String uri) {
        if (this.cacheMap == null || uri == null || uri.length() <= 0 || !CacheSettings.isEnabled() || !this.cacheMap.hasFile(uri)) {
            return false;
        }
        final String filePath = this.cacheMap.getPath(uri);
        // An empty recorded path leaves the entry untouched, although true is still returned.
        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onResult(final boolean success) {
                        if (success) {
                            // The entry stays in the map. Only its merged flag is cleared and its
                            // state reset to READY, unless the service has been destroyed meanwhile.
                            if (AudioCacheService.this.cacheMap != null) {
                                AudioCacheService.this.cacheMap.setMerged(uri, false);
                                AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.READY);
                            }
                            AudioCacheService.this.broadcastDeleted(uri, filePath);
                        }
                        else {
                            AudioCacheService.this.broadcastError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                })).execute(filePath);
            }
            else {
                this.cacheMap.setMerged(uri, false);
                this.cacheMap.setState(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Returns an empty string rather than null when there is no map, so callers can test the
     * length.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (this.cacheMap != null) {
            directory = this.cacheMap.getDirectory();
        }
        return directory;
    }

    /**
     * Passes through to the current map. Does nothing once the service has been destroyed.
     */
    public final void setProgress(final String uri, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    public final void setProgress(final String uri, final int progress, final CacheItem.CacheState newState) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress, newState);
        }
    }

    public final void setMerged(final String uri, final boolean merged) {
        if (this.cacheMap != null) {
            this.cacheMap.setMerged(uri, merged);
        }
    }

    public final void setState(final String uri, final CacheItem.CacheState newState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(uri, newState);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(final String uri) {
        return this.cacheMap != null && this.cacheMap.hasEntry(uri);
    }

    public final boolean hasFile(final String uri) {
        return this.cacheMap != null && this.cacheMap.hasFile(uri);
    }

    /**
     * Returns an empty string when there is no map. Otherwise returns whatever path the map holds
     * for the URI.
     */
    public final String getFilePath(final String uri) {
        String filePath = "";
        if (this.cacheMap != null) {
            filePath = this.cacheMap.getPath(uri);
        }
        return filePath;
    }

    public final String getFileName(final String uri) {
        String fileName = "";
        if (this.cacheMap != null) {
            fileName = this.cacheMap.getFileName(uri);
        }
        return fileName;
    }

    /**
     * Cuts at the last '/', and falls back to the last '\' only when the path has no '/'. For
     * example, "/x/y/song.mp3" gives "song.mp3", "song.mp3" comes back unchanged, and null gives
     * "".
     */
    static String fileNameOf(final String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            return path.substring(slash + 1);
        }
        return path;
    }

    static int cacheCapacity() {
        return CACHE_CAPACITY;
    }

    /**
     * Reads the flag that markNotFound writes. For example, "a.cache" is looked up under the key
     * "notfound_a.cache" in preferences named after this class's simple name. An empty name gives
     * false.
     */
    static boolean hasNotFound(final Context context, final String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        final SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        return preferences != null && preferences.getBoolean("notfound_" + filename, false);
    }

    /**
     * apply() writes in the background, so a hasNotFound call made right afterwards still sees the
     * value through the same preferences object.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Shared by every instance of the service and by other classes through the public static
     * methods. It is a ConcurrentHashMap created on the first put, so getCache returns null until
     * something has been registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a file name. A null map removes the name instead, and an empty or null
     * name is ignored.
     */
    public static void putCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cache != null) {
                    AudioCacheService.cacheMaps.put(filename, cache);
                }
                else {
                    removeCache(filename);
                }
            }
        }
    }

    /**
     * Null for an empty name, for an unregistered name and before the registry exists.
     */
    public static AudioCacheMap getCache(final String filename) {
        return (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) ? AudioCacheService.cacheMaps.get(filename) : null;
    }

    /**
     * Removing a name that is not present has no effect.
     */
    private static void removeCache(final String filename) {
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
            AudioCacheService.cacheMaps.remove(filename);
        }
    }
}
