/*
 * Deletes each given path on a worker thread and then passes one combined result to the callback
 * on the main thread. One undeletable file makes the whole result false.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Starts true, so a call with no paths reports success.
        boolean success = true;
        for (final String path : paths) {
            final File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                // The loop still goes on, so the other files are deleted even after one fails.
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // The callback may be null, and then the deletion runs without any report.
        if (this.callback != null) {
            this.callback.onResult(success);
        }
    }
}
