/*
 * Shared base for AsyncTasks that report no progress, giving subclasses one metadata read and a
 * retriever release that swallows its IOException.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info for the screen's info dialog. The screen keeps the
 * running one to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Returns title, artist, album and year of the source set on the retriever (each null when
     * the source has no such tag) and releases the retriever.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // The finally releases the retriever even when an extract call throws, so callers must not
        // use it again after this returns.
        try {
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // The failure is printed, not rethrown, so a read that already succeeded still returns
            // its values.
            e.printStackTrace();
        }
    }
}
