/*
 * Two ways to play remote tracks; PodcastPreferences reads the stored name.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How remote tracks are played: streamed, or from a downloaded copy.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
