/*
 * A holder that cannot be instantiated; its canDownload check always returns true.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Whether queued downloads may start. The app sets no limit, so they always may.
 */
final class DownloadPolicy {

    private DownloadPolicy() {
    }

    static boolean canDownload() {
        return true;
    }
}
