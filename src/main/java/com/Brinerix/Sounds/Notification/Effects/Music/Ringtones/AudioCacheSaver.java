/*
 * Foreground IntentService that persists the in-memory index. For each request it looks up the map
 * AudioCacheService registered under the filename and writes it to the file of the same name
 * through AudioCacheMap.writeTo. It then broadcasts locally an action made of BROADCAST and SAVED,
 * CANCELLED or ERROR, with all of the request's extras copied in. It also builds the ongoing
 * notification that AudioCacheUpdater shows during its own foreground phase.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.putCache) to that file in
 * the app's files folder, and answers with SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String BROADCAST = PREFIX + "AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /**
     * Set when the service is stopped before its work is done.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // AudioCacheService starts this service with startForegroundService.
        this.startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing filename or a name with no registered map gives null; nothing is written and
        // the answer stays ERROR.
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String answer = "ERROR";
        // A stop takes precedence over everything else: once cancelled, the request writes
        // nothing.
        if (this.cancelled) {
            answer = "CANCELLED";
        }
        else if (cache != null) {
            try {
                cache.writeTo(this.getFileStreamPath(filename));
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

    /**
     * The notification of the cache's foreground services, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(final Service service) {
        // Ongoing, so the user cannot swipe it away while the index is being written.
        return new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.cache_updating_index))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
