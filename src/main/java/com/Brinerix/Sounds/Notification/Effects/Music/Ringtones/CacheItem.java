/*
 * A plain mutable record of one track's cache state whose public fields callers read and write
 * directly. A new item is not cached, is in state NONE, has an empty path and has progress zero.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The cache entry of one track: its state, the path of its file, whether that file holds the
 * whole download (cached), and the stored playback position (progress).
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    /**
     * A new item each time, so a caller changing it changes no shared state.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
