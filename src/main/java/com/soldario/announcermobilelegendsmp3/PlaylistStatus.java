package com.soldario.announcermobilelegendsmp3;

/**
 * The step a playlist manager is at. The managers store name() in their preferences and read it
 * back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Stored by name(): renaming or removing a constant makes valueOf throw on a stored value.
     */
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
