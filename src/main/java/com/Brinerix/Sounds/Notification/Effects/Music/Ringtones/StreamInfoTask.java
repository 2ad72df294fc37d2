/*
 * Runs a MediaMetadataRetriever on the first parameter, a track URI, in doInBackground, then
 * passes the resulting array, or null on failure, to the callback.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its URI.
 */
public class StreamInfoTask extends TrackInfoTask<String, String[]> {

    private final Audio477105.InfoCallback callback;

    public StreamInfoTask(Audio477105.InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is read; the empty header map sends the request with no extra
            // headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // Unreachable or unreadable: the dialog shows the playlist's info.
            e.printStackTrace();
            release(retriever);
            return null;
        }
        return readMetadata(retriever);
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        // The callback must accept null, which arrives whenever setDataSource failed.
        callback.onInfo(metadata);
    }
}
