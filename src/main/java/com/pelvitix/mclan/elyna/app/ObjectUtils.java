/*
 * Offers one static equality check that treats two nulls as equal and otherwise defers to the
 * first argument's equals.
 */
package com.pelvitix.mclan.elyna.app;

/**
 * Small object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
