/*
 * Named states for loading, expanding and saving a playlist: one for each step in progress and
 * others for how it ended.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The state of the playlist manager's last operation. Its name is kept in preferences and carried
 * in the manager's broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
