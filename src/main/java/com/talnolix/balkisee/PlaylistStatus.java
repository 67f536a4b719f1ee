/*
 * Fourteen states in three groups, loading, saving and expanding, plus UNKNOWN; saving has no
 * cancelled state, while loading and expanding each have one.
 */
package com.talnolix.balkisee;

/**
 * Where a playlist manager's LOAD, SAVE or EXPAND request stands. The names are kept in the
 * managers' preferences and sent in their STATUS broadcasts, so they must never change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
