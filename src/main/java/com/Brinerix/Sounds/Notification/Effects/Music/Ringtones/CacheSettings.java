/*
 * A holder that cannot be instantiated; its isEnabled check always returns true.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Whether tracks may be kept in the download cache. The app offers no setting to turn it off.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isEnabled() {
        return true;
    }
}
