/*
 * Foreground IntentService that handles SET_DOWNLOADED requests one at a time on its worker
 * thread. It finds the index (a registered map, the file, or a new map), marks the key as
 * downloaded at the given path, and writes the whole index back. The outcome goes out as a local
 * broadcast with the request's extras copied in. Requests with any other action are dropped
 * without a reply.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) into the cache file AUDIO_CACHE_FILENAME, which is not
 * the one AudioCacheService has in use, and answers with SAVED, CANCELLED or ERROR. The answers
 * carry all extras of the request, KEY, PATH and the autoplay ones among them.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    /**
     * Set when the service is stopped before its work is done.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // AudioCacheService starts this service with startForegroundService.
        this.startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // These requests return before any broadcast, so a sender waiting for an answer gets none
        // for them.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String answer = "ERROR";
        if (this.cancelled) {
            answer = "CANCELLED";
        }
        else if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                final File file = this.getFileStreamPath(filename);
                // A map registered under the name is updated in place; otherwise the file is read,
                // or a new index begun when there is none.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.readFrom(file, AudioCacheService.cacheCapacity());
                    }
                    catch (FileNotFoundException e) {
                        // A missing file starts an empty index with the shared capacity. Any other
                        // read error, such as a bad version or a corrupt file, ends in ERROR and
                        // leaves the file as it was.
                        cache = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
                    }
                }
                // Path first, then the cached flag, then the state. Each setter notifies the map's
                // listener, so a listener on a registered map sees the path already set when
                // DOWNLOADED arrives.
                cache.setPath(key, path);
                cache.setMerged(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                // A registered map is written too, so file and memory agree once SAVED is sent.
                // AudioCacheMap's file lock keeps this write apart from AudioCacheSaver's.
                cache.writeTo(file);
                answer = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent(BROADCAST + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
