/*
 * Declares only a nested listener, which is told a cache key and the state it entered.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A holder of cache states, such as AudioCacheService.
 */
public interface CacheSession {

    interface CacheStatusListener {
        void onStatusChanged(String cacheKey, CacheItem.CacheState newState);
    }
}
