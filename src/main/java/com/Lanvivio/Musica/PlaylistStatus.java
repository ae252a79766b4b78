/*
 * Values come in phases: loading ends FRESH, STALE, NOT_FOUND, ERROR or CANCELLED, expanding ends
 * EXPANDED, ERROR or CANCELLED, and saving ends SAVED or ERROR.
 */
package com.Lanvivio.Musica;

/**
 * The state of a playlist manager's last job. The managers store its name in their shared
 * preferences, so the names must not change.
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
