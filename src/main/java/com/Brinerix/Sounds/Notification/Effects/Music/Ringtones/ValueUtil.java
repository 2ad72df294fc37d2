/*
 * Holds a single null-safe equality check.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

public final class ValueUtil {

    private ValueUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    public static boolean equal(Object a, Object b) {
        // When a is not null, the result is whatever a's own equals returns.
        return a == null ? b == null : a.equals(b);
    }
}
