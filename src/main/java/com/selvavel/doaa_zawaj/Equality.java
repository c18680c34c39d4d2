/*
 * Null-safe equality helper, used by AudioService to compare now-playing texts.
 */
package com.selvavel.doaa_zawaj;

public final class Equality {
    /** Null-safe equals: two nulls are equal. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
