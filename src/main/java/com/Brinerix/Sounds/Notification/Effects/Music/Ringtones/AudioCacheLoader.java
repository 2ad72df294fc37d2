/*
 * IntentService that handles requests one at a time on its worker thread. For each request it
 * reads the index file named by the filename extra, using the capacity from
 * AudioCacheService.cacheCapacity, and registers the map under that name unless the service has
 * been stopped in the meantime. The outcome is sent as a local broadcast whose action is BROADCAST
 * followed by the answer word.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the file FILENAME of the app's files folder, registers it with
 * AudioCacheService.putCache under that name, and answers with LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR. The answers carry FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.Brinerix.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String BROADCAST = PREFIX + "AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /**
     * Set when the service is stopped before its work is done.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        // ERROR stays the answer for an empty or missing filename, and for any read failure other
        // than a missing file, such as a wrong version or a truncated file.
        String answer = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                final AudioCacheMap cache = AudioCacheMap.readFrom(this.getFileStreamPath(filename), AudioCacheService.cacheCapacity());
                // Checked after the read, so a map finished after the service was stopped is not
                // registered.
                if (this.cancelled) {
                    answer = "CANCELLED";
                }
                else {
                    AudioCacheService.putCache(filename, cache);
                    answer = "LOADED";
                }
            }
            catch (FileNotFoundException e) {
                answer = "FILE_NOT_FOUND";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent(BROADCAST + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets a receiver match the reply to its request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
