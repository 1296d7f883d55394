/*
 * Lists the load, expand and save phases of a playlist manager, with their outcomes: done, stale,
 * missing, failed or cancelled.
 */
package com.pelvitix.mclan.elyna.app;

/**
 * The status of a playlist manager, stored in its preferences and sent with its broadcasts.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVED
}
