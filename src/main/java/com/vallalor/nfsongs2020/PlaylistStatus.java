/*
 * Names the states a playlist manager moves through while loading, expanding or saving its
 * playlist.
 */
package com.vallalor.nfsongs2020;

/**
 * Where a playlist manager stands with its playlist; stored by name in the manager's preferences.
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
