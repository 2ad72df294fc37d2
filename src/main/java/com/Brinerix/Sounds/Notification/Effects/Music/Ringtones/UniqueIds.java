/*
 * Hands out increasing int ids from one counter shared across the process.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

public final class UniqueIds {
    private static final AtomicInteger next = new AtomicInteger(1);

    private UniqueIds() {
    }

    /**
     * A new number on each call for as long as the process lives, used as PendingIntent request
     * codes.
     */
    public static int nextId() {
        // Atomic, so concurrent callers never get the same value; past Integer.MAX_VALUE the count
        // wraps to negatives.
        return next.getAndIncrement();
    }
}
