/*
 * Background task that hands a bundled sound's descriptor region to MediaMetadataRetriever and
 * closes the descriptor whether or not that works. It then reads the metadata through the base
 * class's readMetadata. The result, which is null when the data source is rejected, reaches the
 * callback on the main thread through onPostExecute.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled sound through its asset file descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Audio477105.InfoCallback callback;

    public AssetInfoTask(Audio477105.InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because the descriptor covers the whole package
            // file in which the asset is stored, not only the asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            // The file is no media the retriever can read: the dialog shows the playlist's info.
            e.printStackTrace();
            release(retriever);
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readMetadata(retriever);
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        callback.onInfo(metadata);
    }
}
